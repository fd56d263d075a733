package com.norrevex.genesisapp.attendance

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/** A group of the church CRM that attendance is taken for; the last remote fetch is kept in the ObjectBox store. */
@Entity
data class AttendanceGroup(
    @Id var id: Long = 0,
    var groupId: Int = 0,
    var name: String = "",
    var peopleCount: Int = 0
)
