/*
 * Exercises the Moshi adapter for Metadata.Permissions.Perms that the CoercePermissionsType
 * qualifier selects, taken from the Moshi that the kit's net component injects. A permission value
 * is either the string "ALL" or a list of ids, and is read into a CoercedLongArray. Keys ending in
 * " - <number>" gather into per-type maps keyed by that number. Whatever the adapter writes must
 * read back equal.
 */
package mb.android.kits.sccrm.network.moshi

import com.squareup.moshi.JsonAdapter
import mb.android.kits.sccrm.SimpleChurchApplication
import mb.android.kits.sccrm.checkin.net.response.Metadata
import mb.android.kits.sccrm.session.entities.SessionMetadataInjections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoercePermissionsAdapterTest {
    /** The permissions adapter of the Moshi the kit hands out. */
    private val adapter: JsonAdapter<Metadata.Permissions.Perms> =
        object : SessionMetadataInjections() {}.also { SimpleChurchApplication.netComponent.inject(it) }
            .moshi.adapter(Metadata.Permissions.Perms::class.java, CoercePermissionsType::class.java)

    @Test
    fun readsAllListsAndPerTypeKeys() {
        // The body mixes id lists, "ALL", an empty list, a value that is neither, and per-type
        // keys with plain numbers and a leading zero.
        val perms = adapter.fromJson(
            """{"view members":[5,9],"add/edit attendance":"ALL",
               "assign interactions - all types":"ALL","view interactions - all types":[],
               "edit interactions - 07":[3],"view interactions - 2":"nonsense","log interactions - 4":[1,2]}"""
        )!!

        assertEquals(CoercedLongArray(values = listOf(5L, 9L)), perms.viewMembers)
        assertEquals(CoercedLongArray(all = true), perms.addEditAttendance)
        // absent base permissions are empty, absent "all types" ones null
        assertEquals(CoercedLongArray(), perms.addEditMembers)
        assertNull(perms.logInteractionsAllTypes)
        assertEquals(CoercedLongArray(all = true), perms.assignInteractionsAllTypes)
        assertEquals(CoercedLongArray(), perms.viewInteractionsAllTypes)
        // "edit interactions - 07" is filed under type 7, so the leading zero is lost.
        assertEquals(mapOf(7 to CoercedLongArray(values = listOf(3L))), perms.editInteractionsPerType)
        // A value that is neither "ALL" nor a list, here "nonsense", gives an empty grant instead
        // of failing the read.
        assertEquals(mapOf(2 to CoercedLongArray()), perms.viewInteractionsPerType)
        assertEquals(mapOf(4 to CoercedLongArray(values = listOf(1L, 2L))), perms.logInteractionsPerType)
        // With no "assign interactions - <n>" key, the map is empty, not null.
        assertEquals(emptyMap<Int, CoercedLongArray>(), perms.assignInteractionsPerType)
    }

    @Test
    fun writesAllAsTheStringAndPerTypeKeysFromTheirIds() {
        val perms = adapter.fromJson(
            """{"view members":"ALL","add/edit members":[1],"edit interactions - 07":[3],"log interactions - all types":[8]}"""
        )!!

        val json = adapter.toJson(perms)

        // Absent add/edit attendance is written as an empty list, null "all types" grants are left
        // out, and the per-type key is rebuilt from the Int, so "07" comes back as "7".
        assertEquals(
            """{"add/edit attendance":[],"view members":"ALL","add/edit members":[1],""" +
                """"log interactions - all types":[8],"edit interactions - 7":[3]}""",
            json
        )
        assertEquals(perms, adapter.fromJson(json))
        // A null Perms is written as an empty object, not as JSON null.
        assertEquals("{}", adapter.toJson(null))
    }

    @Test
    fun aBodyThatIsNoObjectFailsTheRead() {
        // Any exception type passes; the only requirement is that a top-level array is refused.
        assertThrows(Exception::class.java) { adapter.fromJson("[1,2]") }
    }
}
