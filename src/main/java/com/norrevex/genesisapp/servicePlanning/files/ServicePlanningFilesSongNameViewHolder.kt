/*
 * Binds a song-name row of the files list, showing the song's name and, when the song has one, its
 * artist.
 */
package com.norrevex.genesisapp.servicePlanning.files

import androidx.core.view.isVisible
import com.norrevex.genesisapp.databinding.ServicePlanningFilesSongNameItemBinding

class ServicePlanningFilesSongNameViewHolder(
    val binding: ServicePlanningFilesSongNameItemBinding
) : ServicePlanningFilesListAdapter.ViewHolder(binding.root) {

    fun setItem(song: ServicePlanningFilesListItem.SongName) {
        binding.servicePlanningFilesSongNameText.text = song.name
        binding.servicePlanningFilesSongArtistText.text = song.artist
        // An empty artist hides its view, which covers a song whose author was null, because
        // SongName.fromApi turns that into an empty string.
        binding.servicePlanningFilesSongArtistText.isVisible = song.artist.isNotEmpty()
    }
}
