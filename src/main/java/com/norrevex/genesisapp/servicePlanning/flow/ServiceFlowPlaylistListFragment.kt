/*
 * Shows the songs of the current service event as a list and starts playback when one is tapped.
 * It observes the playlist state on a view model shared with the host activity. An error state
 * replaces the list with its message, and a success state fills the adapter. A tap asks that view
 * model for a list ordered from the tapped position, converts each entry to a MusicPlayerTrack and
 * hands the tracks to the host activity's player.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.norrevex.fmskit.network.CallState
import com.norrevex.genesisapp.databinding.FragmentServiceFlowSongsPlaylistListBinding
import com.norrevex.genesisapp.servicePlanning.PlaylistAdapter
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventActivity
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventPagerViewModel
import com.norrevex.genesisapp.shared.GenesisBaseFragment
import com.norrevex.genesisapp.utils.LifecycleUtils.collectLatestOnCreate

class ServiceFlowPlaylistListFragment : GenesisBaseFragment() {

    companion object {
        fun newInstance() = ServiceFlowPlaylistListFragment()
    }

    /**
     * Scoped to the activity, so this fragment reads the same playlist and current event as the
     * activity's other screens.
     */
    private val viewmodel by activityViewModels<ServicePlanningEventPagerViewModel>()

    private var binding: FragmentServiceFlowSongsPlaylistListBinding? = null

    /**
     * Only the position is used, because playback reorders the view model's list by index rather
     * than by the tapped item.
     */
    val songClickedListener =
        { position: Int, item: ServiceFlowPlaylistItem.ServiceFlowPlaylistDetails ->
            playMusicFromAttachments(position)
        }

    /**
     * songClickedListener must be declared above this line. Properties initialise in order, and
     * otherwise the adapter would receive a listener that has not been set yet.
     */
    private val playlistAdapter = PlaylistAdapter(songClickedListener)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentServiceFlowSongsPlaylistListBinding.inflate(
            inflater,
            container,
            false
        )
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setObservers()
    }

    private fun setObservers() {
        // Collection is tied to the view's lifecycle owner rather than the fragment's, so updates
        // stop once the view is destroyed. A Loading state leaves whatever is currently shown
        // unchanged.
        viewmodel.playlistSongList.collectLatestOnCreate(viewLifecycleOwner) { state ->
            when (state) {
                is CallState.Loading -> {
                }

                is CallState.Error -> {
                    binding?.let {
                        it.rvServiceFlowPlayList.visibility = View.GONE
                        it.txtEmptyView.visibility = View.VISIBLE
                        it.txtEmptyView.text = state.error
                    }
                }

                is CallState.Success -> {
                    setViewDetails(state.data)
                }
            }
        }
    }

    private fun setViewDetails(songList: List<ServiceFlowPlaylistItem.ServiceFlowPlaylistDetails>?) {
        binding?.let {
            it.rvServiceFlowPlayList.visibility =
                if (songList.orEmpty().isNotEmpty()) View.VISIBLE else View.GONE
            // A null list hides both the list and the empty view
            it.txtEmptyView.visibility =
                if (songList?.isEmpty() == true) View.VISIBLE else View.GONE
            // The adapter is attached only when there are songs, so an empty or null list never
            // creates rows.
            if (songList.orEmpty().isNotEmpty()) {
                it.rvServiceFlowPlayList.adapter = playlistAdapter
                playlistAdapter.setServicePlanningPlayList(songList.orEmpty())
            }
            it.txtEventDate.text = viewmodel.currentEvent.value?.dateWithYear
        }
    }

    private fun playMusicFromAttachments(position: Int) {
        // The cast throws a ClassCastException if this fragment is hosted by any other activity.
        val activity = (this.activity as ServicePlanningEventActivity)
        // With no current event, the player receives an empty date string.
        val eventDate = viewmodel.currentEvent.value?.dateWithYear ?: ""
        // Each rearranged entry becomes a track through toMusicPlayerTrack, so entries without
        // file info produce tracks with empty url and filename.
        viewmodel.getRearrangeMusicList(position).map { details ->
            details.toMusicPlayerTrack()
        }.let {
            activity.setServiceFlowMusicPlayerFragment(eventDate, it)
        }
    }
}
