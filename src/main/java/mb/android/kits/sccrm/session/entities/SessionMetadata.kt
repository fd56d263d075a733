/*
 * Keeps the session's Metadata in memory, mirrors each change into a MutableStateFlow for
 * observers, and persists it as JSON in an ObjectBox box so it survives restarts. The init block
 * restores the first stored row, set replaces the stored rows with at most one new wrapper, and
 * clear empties both memory and storage. The other functions only read the cached value: display
 * terms fall back to string resources when no metadata is loaded, and most permission checks grant
 * admins everything and deny when data is missing.
 */
package mb.android.kits.sccrm.session.entities

import android.app.Application

import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.interactions.InteractionViewType
import com.squareup.moshi.JsonAdapter

import io.objectbox.Box

import kotlinx.coroutines.flow.MutableStateFlow

import mb.android.kits.sccrm.ObjectBox
import mb.android.kits.sccrm.SimpleChurchApplication
import mb.android.kits.sccrm.checkin.net.response.Metadata
import mb.android.kits.sccrm.network.moshi.CoercedLongArray

object SessionMetadata : SessionMetadataInjections() {
    private val context: Application = SimpleChurchApplication.application
    private val box: Box<MetadataWrapper> = ObjectBox.store.boxFor(MetadataWrapper::class.java)
    /**
     * Must be declared before init runs, because restoring a value in init goes through the
     * instance setter, which writes here.
     */
    val state = MutableStateFlow<Metadata?>(null)
    private val moshiAdapter: JsonAdapter<Metadata>

    private var instance: Metadata? = null
        set(value) {
            field = value
            state.value = value
        }

    init {
        // The injected moshi instance is read on the next line, so injection has to happen first.
        SimpleChurchApplication.netComponent.inject(this)
        moshiAdapter = moshi.adapter(Metadata::class.java)

        // Restore the metadata persisted by the last session, if any
        box.all.firstOrNull()?.let {
            instance = moshiAdapter.fromJson(it.stringValue)
        }
    }

    fun get(): Metadata? = instance

    fun set(instance: Metadata?) {
        this.instance = instance
        // Removing before putting keeps at most one row, which is what init's firstOrNull expects;
        // a null argument leaves storage empty.
        box.removeAll()
        instance?.let {
            box.put(
                MetadataWrapper(0L, moshiAdapter.toJson(instance))
            )
        }
    }

    fun clear() {
        instance = null
        box.removeAll()
    }

    /**
     * Each display-term function prefers the server-supplied term and uses the bundled string when
     * the metadata or that term is null.
     */
    fun displayTermGroup(plural: Boolean = false): String {
        if (plural) {
            return instance?.displayTerms?.groups ?: context.getString(R.string.displayTermGroups)
        } else {
            return instance?.displayTerms?.group ?: context.getString(R.string.displayTermGroup)
        }
    }

    fun displayTermMember(plural: Boolean = false): String {
        if (plural) {
            return instance?.displayTerms?.members ?: context.getString(R.string.displayTermMembers)
        } else {
            return instance?.displayTerms?.member ?: context.getString(R.string.displayTermMember)
        }
    }

    fun displayTermState(): String {
        return instance?.displayTerms?.state ?: context.getString(R.string.displayTermState)
    }

    fun displayTermZip(): String {
        return instance?.displayTerms?.zipcode ?: context.getString(R.string.displayTermZip)
    }

    fun displayTermCategory(plural: Boolean = false): String {
        if (plural) {
            return instance?.displayTerms?.categories ?: context.getString(R.string.displayTermCategories)
        } else {
            return instance?.displayTerms?.category ?: context.getString(R.string.displayTermCategory)
        }
    }

    fun displayTermCampus(plural: Boolean = false): String {
        if (plural) {
            return instance?.displayTerms?.campuses ?: context.getString(R.string.displayTermCampuses)
        } else {
            return instance?.displayTerms?.campus ?: context.getString(R.string.displayTermCampus)
        }
    }

    fun admin(): Boolean {
        return instance?.permissions?.isAdmin == true
    }

    fun canViewNonDirectoryMembers(): Boolean {
        // Any non-empty viewMembers grant counts here, whichever groups it names.
        return admin() || instance?.permissions?.perms?.viewMembers?.notEmpty() == true
    }

    /**
     * Passes for admins, an all flag, or a listed id; with values [4, 7] and all false, group 7
     * passes and group 9 fails.
     */
    fun canViewGroupMembers(groupId: Long): Boolean {
        return admin()
                || instance?.permissions?.perms?.viewMembers?.all == true
                || instance?.permissions?.perms?.viewMembers?.values?.contains(groupId) == true
    }

    fun canAddNewMembers(): Boolean {
        return admin() || instance?.permissions?.perms?.addEditMembers?.notEmpty() == true
    }

    fun directoryEnabled(): Boolean {
        return instance?.permissions?.directoryEnabled == true
    }

    fun viewMembers(): CoercedLongArray? {
        return instance?.permissions?.perms?.viewMembers
    }

    fun canViewInteractions(): Boolean {
        return hasInteractionsPermission(InteractionViewType.view)
    }

    fun canAssignInteractions(): Boolean {
        return hasInteractionsPermission(InteractionViewType.assign)
    }

    fun canLogInteractions(): Boolean {
        return hasInteractionsPermission(InteractionViewType.log)
    }

    /**
     * Checks in order: admin, a non-empty all-types grant for viewType, then per-type grants. With
     * per-type entries {3: empty, 5: non-empty}, type 3 gives false, but a null type gives true
     * because any non-empty entry suffices.
     */
    fun hasInteractionsPermission(viewType: InteractionViewType, interactionType: Int? = null): Boolean {
        if (admin()) return true

        val perms = instance?.permissions?.perms
        val interactionTypesAll = perms?.allInteractionTypes(viewType)
        if (perms != null && interactionTypesAll != null && interactionTypesAll.notEmpty()) {
            return true
        } else {
            if (interactionType != null) {
                val interactionPermGroups = perms?.perInteractionType(viewType)?.get(interactionType)
                if (perms != null && interactionPermGroups != null && interactionPermGroups.notEmpty()) {
                    return true
                }
            } else {
                // forEach is inline, so this return true exits hasInteractionsPermission itself,
                // not just the lambda.
                perms?.perInteractionType(viewType)?.forEach {
                    if (it.value.notEmpty()) return true
                }
            }
        }
        return false
    }

    fun hasAttendancePermission(): Boolean {
        return admin()
                || instance?.permissions?.perms?.addEditAttendance?.notEmpty() == true
    }
}
