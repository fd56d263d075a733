/*
 * Tests SessionMetadata, which keeps the signed-in person's check-in Metadata in memory, in its
 * state value and as one ObjectBox row. It answers display terms and permission questions from
 * that data. The volunteer fixture uses listed ids, "ALL", an empty list and per-interaction-type
 * keys, so each grant form is checked. Without metadata, the checked permissions are refused and
 * terms fall back to the app's own words. An admin is granted everything even with an empty perms
 * object.
 */
package mb.android.kits.sccrm.session.entities

import com.norrevex.genesisapp.interactions.InteractionViewType
import mb.android.kits.sccrm.ObjectBox
import mb.android.kits.sccrm.ObjectBoxNative
import mb.android.kits.sccrm.checkin.net.response.Metadata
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
class SessionMetadataTest {
    @Before
    fun setUp() {
        assumeTrue(ObjectBoxNative.loads)
        // Clearing before each test keeps metadata from an earlier test out of the no-metadata
        // checks.
        SessionMetadata.clear()
    }

    /**
     * The result is forced non-null, so a body of JSON null throws here instead of passing null
     * on.
     */
    private fun metadata(json: String): Metadata = SessionMetadata.moshi.adapter(Metadata::class.java).fromJson(json)!!

    private val volunteer = """{"permissions":{"isAdmin":false,"directoryEnabled":true,"perms":{
        "view members":[5,9],"add/edit members":[],"add/edit attendance":"ALL",
        "view interactions - 7":[1],"assign interactions - all types":"ALL","log interactions - 3":[]}},
        "displayTerms":{"group":"Circle","groups":"Circles"}}"""

    private fun storedRows() = ObjectBox.store.boxFor(MetadataWrapper::class.java).all

    @Test
    fun setPersistsOneRowThatReadsBackAndClearEmptiesIt() {
        val admin = metadata("""{"permissions":{"isAdmin":true,"perms":{}}}""")
        val volunteerMetadata = metadata(volunteer)
        SessionMetadata.set(admin)
        // The second set replaces the first; storedRows().single() below fails if both rows were
        // kept.
        SessionMetadata.set(volunteerMetadata)

        assertEquals(volunteerMetadata, SessionMetadata.get())
        assertEquals(volunteerMetadata, SessionMetadata.state.value)
        // what the next start restores
        assertEquals(volunteerMetadata, metadata(storedRows().single().stringValue))

        SessionMetadata.clear()
        assertNull(SessionMetadata.get())
        assertNull(SessionMetadata.state.value)
        assertTrue(storedRows().isEmpty())
    }

    @Test
    fun displayTermsFallBackToTheAppsWords() {
        assertEquals("Group", SessionMetadata.displayTermGroup())
        assertEquals("Campuses", SessionMetadata.displayTermCampus(plural = true))

        SessionMetadata.set(metadata(volunteer))
        assertEquals("Circle", SessionMetadata.displayTermGroup())
        assertEquals("Circles", SessionMetadata.displayTermGroup(plural = true))
        // The fixture names only group terms, so the member term falls back to the app's "Members"
        // while the group terms come from the church.
        assertEquals("Members", SessionMetadata.displayTermMember(plural = true))
        assertEquals("Zip code", SessionMetadata.displayTermZip())
    }

    @Test
    fun listedIdsAllAndPerInteractionTypeGrants() {
        SessionMetadata.set(metadata(volunteer))

        assertFalse(SessionMetadata.admin())
        assertTrue(SessionMetadata.directoryEnabled())
        assertTrue(SessionMetadata.canViewGroupMembers(5))
        // Group 6 is not among the listed ids 5 and 9.
        assertFalse(SessionMetadata.canViewGroupMembers(6))
        assertTrue(SessionMetadata.canViewNonDirectoryMembers())
        // "add/edit members" is an empty list, which grants nothing.
        assertFalse(SessionMetadata.canAddNewMembers())
        assertTrue(SessionMetadata.hasAttendancePermission())

        // View is granted for type 7 only, through "view interactions - 7"; type 8 has no entry.
        assertTrue(SessionMetadata.hasInteractionsPermission(InteractionViewType.view, 7))
        assertFalse(SessionMetadata.hasInteractionsPermission(InteractionViewType.view, 8))
        assertTrue(SessionMetadata.canViewInteractions())
        // Assign is granted for any type, here 8, through "assign interactions - all types":
        // "ALL".
        assertTrue(SessionMetadata.hasInteractionsPermission(InteractionViewType.assign, 8))
        // The only log grant is "log interactions - 3" with an empty list, so logging is refused.
        assertFalse(SessionMetadata.canLogInteractions())
    }

    @Test
    fun adminMayDoAllAndNoMetadataNothing() {
        assertFalse(SessionMetadata.hasAttendancePermission())
        assertFalse(SessionMetadata.canViewGroupMembers(5))
        assertFalse(SessionMetadata.canViewInteractions())

        SessionMetadata.set(metadata("""{"permissions":{"isAdmin":true,"perms":{}}}"""))
        assertTrue(SessionMetadata.hasAttendancePermission())
        assertTrue(SessionMetadata.canViewGroupMembers(5))
        assertTrue(SessionMetadata.canAddNewMembers())
        assertTrue(SessionMetadata.canLogInteractions())
    }
}
