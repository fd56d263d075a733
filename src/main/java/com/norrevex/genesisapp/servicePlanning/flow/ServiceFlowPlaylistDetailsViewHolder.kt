/*
 * Binds one playlist song row: the song name, the file name and an optional start/end key badge,
 * and forwards taps on the play icon to a callback. setItem runs on every bind and sets each view
 * it touches again, so a recycled holder does not keep the previous song's text. setSongKeys
 * decides whether the badge, its arrow and its end key are shown.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import android.content.res.ColorStateList
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.ServicePlanningPlaylistItemBinding
import com.norrevex.genesisapp.models.Config
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowPlaylistItem.ServiceFlowPlaylistDetails
import com.norrevex.genesisapp.utils.getString

class ServiceFlowPlaylistDetailsViewHolder(
    val binding: ServicePlanningPlaylistItemBinding,
    val songClickedListener: (Int, ServiceFlowPlaylistDetails) -> Unit = { _, _ -> },
) : RecyclerView.ViewHolder(binding.root) {

    fun setItem(musicDetails: ServiceFlowPlaylistDetails) {
        binding.txtSongName.text = musicDetails.songName
        setSongKeys(musicDetails.startSongKey, musicDetails.endSongKey)
        binding.txtFileName.text = musicDetails.fileInfo?.fileName ?: ""

        binding.playSongImage.setOnClickListener {
            // bindingAdapterPosition is read at tap time rather than at bind time, so it reflects
            // moves since binding. It is RecyclerView.NO_POSITION once the item has left the
            // adapter.
            songClickedListener(bindingAdapterPosition, musicDetails)
        }

    }

    private fun setSongKeys(
        startSongKey: String? = null,
        endSongKey: String? = null,
    ) {
        when {
            // The badge hides only when neither key has text. For example, a null start with end
            // "G" keeps it visible, showing the not_applicable string, then an arrow, then "G".
            startSongKey.isNullOrBlank() && endSongKey.isNullOrEmpty() -> {
                binding.llSongKey.visibility = View.GONE
            }

            else -> {
                binding.llSongKey.visibility = View.VISIBLE
                with(binding) {
                    // The tint follows Config's theme background colour and is applied again on
                    // each bind.
                    llSongKey.backgroundTintList =
                        ColorStateList.valueOf(Config.themeColors.backgroundColor)

                    txtStartSongKey.text =
                        startSongKey.let { if (it.isNullOrEmpty()) getString(R.string.not_applicable) else it }
                    txtEndSongKey.text = endSongKey

                    when {
                        // With only a start key, such as "C" and a null end, the arrow and end
                        // text are hidden, so the badge shows just "C".
                        endSongKey.isNullOrBlank() -> {
                            imgArrow.visibility = View.GONE
                            txtEndSongKey.visibility = View.GONE
                        }

                        else -> {
                            imgArrow.visibility = View.VISIBLE
                            txtEndSongKey.visibility = View.VISIBLE
                        }
                    }
                }

            }
        }
    }

}
