package mb.android.kits.sccrm

import android.app.Application
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import mb.android.kits.sccrm.network.moshi.CoerceLongArrayAdapter
import mb.android.kits.sccrm.network.moshi.CoercePermissionsAdapter
import mb.android.kits.sccrm.session.entities.SessionMetadataInjections

/**
 * The church CRM kit's Application base: it hands the running application and the kit's [NetComponent] to the
 * kit's singletons.
 */
abstract class SimpleChurchApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        @JvmStatic
        lateinit var application: Application
            private set

        @JvmStatic
        val netComponent: NetComponent by lazy { NetComponent() }
    }
}

/** Hands the kit's network pieces to the objects that need them. */
class NetComponent {
    private val moshi: Moshi = Moshi.Builder()
        .add(CoerceLongArrayAdapter())
        .add(CoercePermissionsAdapter())
        .add(KotlinJsonAdapterFactory())
        .build()

    fun inject(target: SessionMetadataInjections) {
        target.moshi = moshi
    }
}
