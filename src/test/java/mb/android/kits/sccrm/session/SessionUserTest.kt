/*
 * Tests SessionUser against a real ObjectBox store. set and setSessionId must each keep exactly
 * one stored row: the user as GetPersonResponse JSON, the session id as its text, so a later start
 * can restore both. clear must empty memory and store alike. displayName joins the preferred or
 * first name with the last name.
 */
package mb.android.kits.sccrm.session

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import mb.android.kits.sccrm.ObjectBox
import mb.android.kits.sccrm.ObjectBoxNative
import mb.android.kits.sccrm.directory.net.response.GetPersonResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionUserTest {
    private val sam = GetPersonResponse(GetPersonResponse.Data(uid = 42, fname = "Samuel", lname = "Lee", preferredName = "Sam"))

    @Before
    fun setUp() {
        // Skips, rather than fails, each test where the ObjectBox native library cannot load;
        // clear then starts every test from an empty store.
        assumeTrue(ObjectBoxNative.loads)
        SessionUser.clear()
    }

    private fun storedUsers() = ObjectBox.store.boxFor(UserWrapper::class.java).all
    private fun storedSessionIds() = ObjectBox.store.boxFor(SessionIdWrapper::class.java).all.map { it.value }

    @Test
    fun setKeepsOneStoredUserAndSessionIdForTheNextStart() {
        // Setting Ann and then Sam checks that the second set replaces the stored row instead of
        // adding a second one.
        SessionUser.set(GetPersonResponse(GetPersonResponse.Data(7, "Ann", "Old", null)))
        SessionUser.set(sam)
        SessionUser.setSessionId("session-1")

        assertEquals(sam, SessionUser.get())
        assertEquals(42L, SessionUser.uid())
        assertTrue(SessionUser.loggedIn())
        // What a new start reads back: one row each, the user's JSON and the session id.
        val reloaded = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            .adapter(GetPersonResponse::class.java).fromJson(storedUsers().single().stringValue)
        assertEquals(sam, reloaded)
        assertEquals(listOf("session-1"), storedSessionIds())

        SessionUser.setSessionId("session-2")
        assertEquals(listOf("session-2"), storedSessionIds())
        // set(null) must delete the stored user row, not keep the previous one.
        SessionUser.set(null)
        assertTrue(storedUsers().isEmpty())
    }

    @Test
    fun clearLogsOutAndEmptiesTheStore() {
        SessionUser.set(sam)
        SessionUser.setSessionId("session-1")

        SessionUser.clear()

        assertNull(SessionUser.get())
        assertNull(SessionUser.sessionId())
        assertFalse(SessionUser.loggedIn())
        assertTrue(storedUsers().isEmpty())
        assertTrue(storedSessionIds().isEmpty())
    }

    @Test
    fun displayNamePrefersThePreferredName() {
        SessionUser.set(sam)
        assertEquals("Sam Lee", SessionUser.displayName())
        assertEquals("Samuel Lee", SessionUser.displayName(usePreferred = false))
        // firstNameOnly still prefers the preferred name.
        assertEquals("Sam", SessionUser.displayName(firstNameOnly = true))

        // A preferred name of only whitespace counts as absent, so the first name is used.
        SessionUser.set(GetPersonResponse(GetPersonResponse.Data(42, "Samuel", "Lee", " ")))
        assertEquals("Samuel Lee", SessionUser.displayName())
    }
}
