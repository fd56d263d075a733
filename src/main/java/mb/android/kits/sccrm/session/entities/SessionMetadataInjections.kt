/*
 * Holds the Moshi that NetComponent.inject sets; reading it before inject throws.
 */
package mb.android.kits.sccrm.session.entities

import com.squareup.moshi.Moshi

/** What [mb.android.kits.sccrm.NetComponent.inject] gives [SessionMetadata]. */
abstract class SessionMetadataInjections {
    lateinit var moshi: Moshi
}
