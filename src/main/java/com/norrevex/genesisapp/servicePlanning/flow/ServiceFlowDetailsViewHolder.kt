/*
 * Renders one flow detail row with the song name, time, name and an optional start-to-end song key
 * badge, and forwards taps on the row container to the callback supplied by the adapter. setItem
 * does all the binding and calls setSongKeys for the badge. Because holders are recycled, each
 * view's visibility is set on every bind rather than left at a default.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import android.content.res.ColorStateList
import android.view.View

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.ServicePlanningServiceFlowItemBinding
import com.norrevex.genesisapp.models.Config
import com.norrevex.genesisapp.utils.getString

class ServiceFlowDetailsViewHolder(
    val binding: ServicePlanningServiceFlowItemBinding,
    val clickTypeItemListener: (ServiceFlowListItem.ServiceFlowDetails) -> Unit
) : RecyclerView.ViewHolder(binding.root) {

    fun setItem(serviceFlowDetails: ServiceFlowListItem.ServiceFlowDetails) {
        // A null or empty song name sets the view to GONE, so it takes up no space.
        binding.txtServiceFlowSongName.visibility =
            if (serviceFlowDetails.songName?.isNotEmpty() == true) View.VISIBLE else View.GONE

        binding.txtServiceFlowSongName.text = serviceFlowDetails.songName
        binding.txtServiceFlowTime.text = serviceFlowDetails.time
        binding.txtServiceFlowName.text = serviceFlowDetails.name

        setSongKeys(
            startSongKey = serviceFlowDetails.startSongKey,
            endSongKey = serviceFlowDetails.endSongKey
        )

        // The listener is replaced on each bind, so a recycled holder reports the item it was most
        // recently bound to.
        binding.llContainerView.setOnClickListener {
            clickTypeItemListener(serviceFlowDetails)
        }
    }

    private fun setSongKeys(startSongKey: String? = null, endSongKey: String? = null) {
        // For example, start "C" with end null shows the badge with "C" and hides the arrow and
        // end text. When both keys are null or empty, the whole badge is hidden.
        if (!startSongKey.isNullOrBlank() || !endSongKey.isNullOrEmpty()) {
            binding.llSongKey.visibility = View.VISIBLE
            // The badge is tinted with the current theme background color from Config.themeColors.
            binding.llSongKey.backgroundTintList = ColorStateList.valueOf(
                Config.themeColors.backgroundColor
            )

            val isEndSongKeyAvailable = !endSongKey.isNullOrBlank()

            // A null or empty start key falls back to getString(R.string.not_applicable). For
            // example, start null with end "D" shows that text, then an arrow, then "D".
            binding.txtStartSongKey.text = startSongKey.orEmpty().ifEmpty { getString(R.string.not_applicable) }
            binding.txtEndSongKey.text = endSongKey
            binding.imgArrow.isVisible = isEndSongKeyAvailable
            binding.txtEndSongKey.isVisible = isEndSongKeyAvailable
        } else {
            binding.llSongKey.visibility = View.GONE
        }
    }
}
