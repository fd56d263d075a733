/*
 * Renders the led-by details list, which setLedByUserList replaces whole. Header rows and person
 * rows each have their own typed view holder. A person's picture is loaded through ImageUtils,
 * with the avatar drawable as the fallback.
 */
package com.norrevex.genesisapp.servicePlanning

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.LedByUserListHeaderItemBinding
import com.norrevex.genesisapp.databinding.LedByUserListItemBinding
import com.norrevex.genesisapp.helpers.ImageUtils

/**
 * Layout resource ids serve as the view type constants; they are distinct because they name
 * different layouts.
 */
private const val TYPE_HEADER: Int = R.layout.led_by_user_list_header_item
private const val TYPE_USER: Int = R.layout.led_by_user_list_item

/** The led-by details list: section headers, then each person's picture, name and note. */
class LedByUserListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var ledByUserList = listOf<LedByUserListItem>()

    fun setLedByUserList(list: List<LedByUserListItem>) {
        ledByUserList = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = ledByUserList.size

    override fun getItemViewType(position: Int) = when (ledByUserList[position]) {
        is LedByUserListItem.Header -> TYPE_HEADER
        is LedByUserListItem.LedByUserDetails -> TYPE_USER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(LedByUserListHeaderItemBinding.inflate(inflater, parent, false))
            else -> UserViewHolder(LedByUserListItemBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = ledByUserList[position]) {
            is LedByUserListItem.Header -> (holder as HeaderViewHolder).binding.txtHeaderTitle.text = item.title
            is LedByUserListItem.LedByUserDetails -> (holder as UserViewHolder).binding.apply {
                txtUserName.text = item.userName
                txtUserNote.text = item.userNote
                // A null or empty note hides its view, so no blank line is left under the name.
                txtUserNote.isVisible = !item.userNote.isNullOrEmpty()
                // Called on every bind so a reused holder never keeps the previous person's
                // picture. A null or empty URL sets the placeholder directly, without a Picasso
                // request.
                ImageUtils.loadProfileImage(imgUser, item.userProfileUrl, R.drawable.ic_service_flow_details_avatar)
            }
        }
    }

    class HeaderViewHolder(val binding: LedByUserListHeaderItemBinding) : RecyclerView.ViewHolder(binding.root)

    class UserViewHolder(val binding: LedByUserListItemBinding) : RecyclerView.ViewHolder(binding.root)
}
