package mb.android.kits.sccrm.session

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

import mb.android.kits.sccrm.ObjectBox
import mb.android.kits.sccrm.directory.net.response.GetPersonResponse

/**
 * Allows access to the currently logged-in user. Model objects exist for the user itself, and the session ID. An
 * instance of the user will be stored in an object box. All properties can be accessed
 * at any time without needing to provide context as [ObjectBox.store] is always available.
 */
object SessionUser {
    /**
     * This scope is never cancelled, so it lives as long as the process.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val moshiAdapter = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter(GetPersonResponse::class.java)
    private val userBox = ObjectBox.store.boxFor(UserWrapper::class.java)
    private val sessionIdBox = ObjectBox.store.boxFor(SessionIdWrapper::class.java)

    private val sessionId = MutableStateFlow<String?>(null)
    /**
     * Eagerly starts this collection before the init block loads the stored id. The mapped value
     * is updated asynchronously on IO, so it can briefly read false. loggedIn() reads sessionId
     * directly and does not lag.
     */
    val loggedIn: StateFlow<Boolean> = sessionId.map { it != null }.stateIn(scope, SharingStarted.Eagerly, false)

    private var userInstance: GetPersonResponse?

    init {
        // Only the first row is used, and set() keeps at most one. Stored JSON that no longer
        // parses throws while this object is first initialised.
        userInstance = userBox.all.firstOrNull()?.let { moshiAdapter.fromJson(it.stringValue) }
        sessionId.value = sessionIdBox.all.firstOrNull()?.value
    }

    /**
     * Gets the currently logged-in user information. If there is none we return null
     *
     * @returns The [GetPersonResponse] object of the currently loggged in user or null.
     */
    fun get(): GetPersonResponse? {
        return userInstance
    }

    /**
     * Take an instance of a [GetPersonResponse] that represents a user's information, and store it in the model of
     * this class. Replaces any previous instance set.
     *
     * @param instance The [GetPersonResponse] to store.
     */
    fun set(instance: GetPersonResponse?) {
        userInstance = instance

        // Clearing before put keeps the box to one row. A null instance leaves it empty.
        userBox.removeAll()

        if (instance != null) {
            userBox.put(UserWrapper(stringValue = moshiAdapter.toJson(instance)))
        }
    }

    /**
     * Get the session id of the currently logged-in user. Returns null if they are not logged-in.
     *
     * @returns The session ID of the currently logged-in user, or null when there is none.
     */
    fun sessionId(): String? {
        return sessionId.value
    }

    /**
     * Sets the session ID of the currently logged-in user. If we've successfully logged in, this should be set to the
     * session ID gotten back. To clear, please use [clear] instead.
     *
     * @param sessionId The session id of the currently logged-in user.
     */
    fun setSessionId(sessionId: String?) {
        // Skips the box rewrite when the id is unchanged, including null to null.
        if (sessionId == this.sessionId.value) {
            return
        }

        this.sessionId.value = sessionId

        sessionIdBox.removeAll()

        if (sessionId != null) {
            sessionIdBox.put(SessionIdWrapper(value = sessionId))
        }
    }

    /**
     * Clears current user information. To be called upon logging out.
     */
    fun clear() {
        // Clears memory and both boxes directly rather than through setSessionId.
        userInstance = null
        userBox.removeAll()
        sessionId.value = null
        sessionIdBox.removeAll()
    }

    /**
     * Gets the person id (uid) of the currently logged-in user. If there is none we return null.
     *
     * @returns The person id (uid) of the currently logged-in user or null.
     */
    fun uid(): Long? {
        return userInstance?.data?.uid
    }

    /**
     * Get whether the user is logged in (has a valid session ID).
     *
     * @return Whether the user is logged-in.
     */
    fun loggedIn(): Boolean {
        return sessionId.value != null
    }

    /**
     * Get the display name of the user formatted as "PREFERRED_NAME LNAME" or "FNAME LNAME". Preferred name is used
     * unless [usePreferred] is set to false.
     *
     * @param usePreferred Whether we want to use a preferred name for this user. If not set, the actual name of the
     *                     user (fname/lname) is used.
     * @param firstNameOnly Whether we only want to use the first name of the user (won't put LNAME after).
     */
    fun displayName(usePreferred: Boolean = true, firstNameOnly: Boolean = false): String {
        val firstName: String = if (usePreferred) {
            userInstance?.data?.preferredName ?: ""
        } else { "" }

        // A blank or missing preferred name, or usePreferred = false, falls back to fname. For
        // example, preferredName "Sam" with lname "Lee" gives "Sam Lee". A blank preferredName
        // with fname "Samuel" gives "Samuel Lee", or "Samuel" with firstNameOnly.
        return firstName.ifBlank {
            userInstance?.data?.fname ?: ""
        } + if (firstNameOnly) "" else userInstance?.data?.lname?.let { " $it" }.orEmpty()
    }
}
