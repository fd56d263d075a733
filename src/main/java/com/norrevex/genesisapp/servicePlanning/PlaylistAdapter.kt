/*
 * Lists an event's playlist files. Each row is a ServiceFlowPlaylistDetailsViewHolder created with
 * songClickedListener, and binding hands the row's item to setItem. setServicePlanningPlayList
 * swaps the list as a whole and redraws every row.
 */
package com.norrevex.genesisapp.servicePlanning

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norrevex.genesisapp.databinding.ServicePlanningPlaylistItemBinding
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowPlaylistDetailsViewHolder
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowPlaylistItem.ServiceFlowPlaylistDetails

/** The event's playlist: one row per audio file; tapping its play icon reports the row's position. */
class PlaylistAdapter(
    private val songClickedListener: (Int, ServiceFlowPlaylistDetails) -> Unit,
) : RecyclerView.Adapter<ServiceFlowPlaylistDetailsViewHolder>() {

    private var playList = listOf<ServiceFlowPlaylistDetails>()

    fun setServicePlanningPlayList(list: List<ServiceFlowPlaylistDetails>) {
        playList = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = playList.size

    /**
     * The listener is handed to each holder once, at creation; binding only changes the item the
     * holder shows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ServiceFlowPlaylistDetailsViewHolder(
        ServicePlanningPlaylistItemBinding.inflate(LayoutInflater.from(parent.context), parent, false),
        songClickedListener
    )

    override fun onBindViewHolder(holder: ServiceFlowPlaylistDetailsViewHolder, position: Int) =
        holder.setItem(playList[position])
}
