package com.norrevex.genesisapp.servicePlanning

import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowItem

/** Rows of the led-by details screen: section headers and the people (or roles) who lead a service flow item. */
sealed class LedByUserListItem {

    data class Header(val title: String) : LedByUserListItem() {
        companion object {
            fun fromApi(title: String) = Header(title)
        }
    }

    /** A person or a role; id is -1 when the server gave none. */
    data class LedByUserDetails(
        val id: Long,
        val userName: String?,
        val userProfileUrl: String? = null,
        val userNote: String? = null,
    ) : LedByUserListItem() {
        companion object {
            /** A person named directly on the item, with the association's note. */
            fun fromApi(association: ServiceFlowItem.Association) = fromApi(association.user, association.note)

            fun fromApi(user: ServiceFlowItem.User?, note: String?) =
                LedByUserDetails(user?.id ?: -1, user?.name, user?.photo, note)

            /** A role with nobody assigned to it: shown by the role's name, without a picture. */
            fun fromApi(role: ServiceFlowItem.Role?, note: String?) =
                LedByUserDetails(role?.roleID ?: -1, role?.roleName, null, note)

            /** The responsible person of the item, pictured by its led-by image. */
            fun fromApi(id: Long?, responsible: String, image: String?) =
                LedByUserDetails(id ?: -1, responsible, image)
        }
    }
}
