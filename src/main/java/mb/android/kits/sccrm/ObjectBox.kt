package mb.android.kits.sccrm

import io.objectbox.BoxStore
import mb.android.kits.sccrm.session.MyObjectBox

/**
 * The kit's ObjectBox store, opened on first use in the application's files. It stays open for the process; a
 * store that was closed is opened again.
 */
object ObjectBox {
    private var opened: BoxStore? = null

    val store: BoxStore
        @Synchronized get() = opened?.takeUnless { it.isClosed }
            ?: MyObjectBox.builder().androidContext(SimpleChurchApplication.application).build().also { opened = it }
}
