/*
 * Serves attendance groups from the CRM server and keeps the last remote answer in ObjectBox as
 * the offline copy; a failed remote fetch falls back to that copy.
 */
package com.norrevex.genesisapp.attendance

import com.norrevex.genesisapp.helpers.Logging
import com.norrevex.genesisapp.services.ChurchCrmSession
import java.io.IOException
import mb.android.kits.sccrm.ObjectBox
import mb.android.kits.sccrm.session.SessionUser
import retrofit2.HttpException

interface AttendanceRepository {
    /** The groups of [groupIds] (all groups when null), from the CRM server, or from the store when not [remoteFetch]. */
    suspend fun getGroups(groupIds: List<Int>?, remoteFetch: Boolean): List<AttendanceGroup>

    class Impl : AttendanceRepository {
        private val box get() = ObjectBox.store.boxFor(AttendanceGroup::class.java)

        override suspend fun getGroups(groupIds: List<Int>?, remoteFetch: Boolean): List<AttendanceGroup> {
            if (!remoteFetch) return box.all.filter { groupIds == null || it.groupId in groupIds }
            // Without a CRM session the result is empty, not the stored copy.
            val sessionId = SessionUser.sessionId() ?: return emptyList()
            val groups = try {
                // Ids are sent comma-joined, e.g. [3, 7] as "3,7"; null sends no ids filter.
                ChurchCrmSession.api.groups(sessionId, groupIds?.joinToString(",")).data
            } catch (e: IOException) {
                Logging.logException(e)
                // The recursive call with remoteFetch false reads the store and returns at once.
                return getGroups(groupIds, remoteFetch = false)
            } catch (e: HttpException) {
                Logging.logException(e)
                return getGroups(groupIds, remoteFetch = false)
            }
            // The store holds just what this fetch returned.
            box.store.runInTx {
                box.removeAll()
                box.put(groups)
            }
            return groups
        }
    }
}
