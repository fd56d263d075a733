/*
 * The check-in metadata the CRM server sends, as Moshi reads it. The coercing adapters read each
 * permission list as either "ALL" or numbers. The two lookup methods of Perms pick, for an
 * interaction view type, the all-types list or the per-type map, so callers can treat view, assign
 * and log alike.
 */
package mb.android.kits.sccrm.checkin.net.response

import com.norrevex.genesisapp.interactions.InteractionViewType
import mb.android.kits.sccrm.network.moshi.CoercePermissionsType
import mb.android.kits.sccrm.network.moshi.CoercedLongArray

/** The signed-in user's check-in metadata from the CRM server: permissions and the church's display terms. */
data class Metadata(
    val permissions: Permissions?,
    val displayTerms: DisplayTerms?
) {
    /**
     * The flags are false when the JSON omits them, and perms is read through the
     * [CoercePermissionsType] qualifier rather than the default adapter.
     */
    data class Permissions(
        val isAdmin: Boolean = false,
        val directoryEnabled: Boolean = false,
        @CoercePermissionsType val perms: Perms?
    ) {
        /** Group ids per permission; the interaction ones for all interaction types and per type id. */
        data class Perms(
            val viewMembers: CoercedLongArray,
            val addEditMembers: CoercedLongArray,
            val addEditAttendance: CoercedLongArray,
            val viewInteractionsAllTypes: CoercedLongArray?,
            val viewInteractionsPerType: Map<Int, CoercedLongArray>,
            val editInteractionsAllTypes: CoercedLongArray?,
            val editInteractionsPerType: Map<Int, CoercedLongArray>,
            val assignInteractionsAllTypes: CoercedLongArray?,
            val assignInteractionsPerType: Map<Int, CoercedLongArray>,
            val logInteractionsAllTypes: CoercedLongArray?,
            val logInteractionsPerType: Map<Int, CoercedLongArray>
        ) {
            /**
             * This when has no else branch and covers view, assign and log; a type added to
             * InteractionViewType needs a branch here and in perInteractionType.
             */
            fun allInteractionTypes(viewType: InteractionViewType): CoercedLongArray? = when (viewType) {
                InteractionViewType.view -> viewInteractionsAllTypes
                InteractionViewType.assign -> assignInteractionsAllTypes
                InteractionViewType.log -> logInteractionsAllTypes
            }

            /**
             * Keys are interaction type ids: for log, logInteractionsPerType[3] holds the group
             * ids for type 3.
             */
            fun perInteractionType(viewType: InteractionViewType): Map<Int, CoercedLongArray> = when (viewType) {
                InteractionViewType.view -> viewInteractionsPerType
                InteractionViewType.assign -> assignInteractionsPerType
                InteractionViewType.log -> logInteractionsPerType
            }
        }
    }

    /** The church's own words for these things; a missing one falls back to the app's. */
    data class DisplayTerms(
        val group: String? = null,
        val groups: String? = null,
        val member: String? = null,
        val members: String? = null,
        val state: String? = null,
        val zipcode: String? = null,
        val category: String? = null,
        val categories: String? = null,
        val campus: String? = null,
        val campuses: String? = null
    )
}
