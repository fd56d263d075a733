/*
 * Shows a music player for a list of tracks passed in the fragment arguments, forwarding button
 * and seek-bar input to MusicPlayerViewModel and drawing what its flows emit. newInstance packs
 * the tracks into a bundle, and onCreate reads them back and calls init before any view exists.
 * onViewCreated then wires the listeners and starts collecting the current track, loading state,
 * play icon and seek-bar state against the view lifecycle. Controls start dimmed and disabled and
 * follow the loading state after that. Pausing or hiding the screen pauses playback.
 */
package com.norrevex.genesisapp.servicePlanning.musicPlayer

import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Toast
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.viewModels
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.databinding.FragmentServiceFlowMusicPlayerScreenBinding
import com.norrevex.genesisapp.models.Config
import com.norrevex.genesisapp.shared.GenesisBaseFragment
import com.norrevex.genesisapp.utils.ConstraintGroupUtils
import com.norrevex.genesisapp.utils.LifecycleUtils.collectLatestOnCreate

class MusicPlayerScreen : GenesisBaseFragment() {
    private val playerViewModel: MusicPlayerViewModel by viewModels()
    private var binding: FragmentServiceFlowMusicPlayerScreenBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments bundle the view model is never initialised. With a bundle that lacks
        // the list, the throw below makes creation fail.
        arguments?.let { bundle ->
            val tracks =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    bundle.getParcelableArrayList(MUSIC_LIST, MusicPlayerTrack::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    bundle.getParcelableArrayList<MusicPlayerTrack>(MUSIC_LIST)
                }
            playerViewModel.init(tracks ?: throw IllegalArgumentException("Missing tracks list argument."))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = FragmentServiceFlowMusicPlayerScreenBinding.inflate(inflater, container, false)
        return binding?.root
    }

    /**
     * Playback is paused before the base class handles the pause or hide, so it stops whichever of
     * the two caused the call.
     */
    override fun onPausedOrHidden() {
        playerViewModel.pauseMusicPlayer()
        super.onPausedOrHidden()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Until loadingMusicPlayerState emits ENABLE, the grouped views stay at alpha 0.5 and do
        // not respond to input.
        setViewEnabled(false)
        applyThemeIcons()
        binding?.apply {
            playPauseButton.setOnClickListener {
                playerViewModel.playPauseClicked()
            }
            nextButton.setOnClickListener { playerViewModel.nextClicked() }
            previousButton.setOnClickListener { playerViewModel.previousClicked() }
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Only drags by the user seek. The seekbarState observer sets progress in
                    // code, which also calls this listener but with fromUser false, so those
                    // updates are not sent back to the view model.
                    if (fromUser) {
                        playerViewModel.seekTo(progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            })

            setObservers()
        }
    }

    private fun setObservers() {
        playerViewModel.currentTrack.collectLatestOnCreate(viewLifecycleOwner) { playerTrackInfo ->
            binding?.apply {
                // A null track leaves the previously shown file, song and artist text in place.
                playerTrackInfo?.let { track ->
                    txtFileName.text = track.filename
                    txtSongName.text = track.name
                    txtAuthorName.text = track.artist
                }
            }
        }
        playerViewModel.loadingMusicPlayerState.collectLatestOnCreate(viewLifecycleOwner) { state ->
            when (state) {
                MusicPlayerViewModel.MusicPlayerViewState.ENABLE -> setViewEnabled(true)
                MusicPlayerViewModel.MusicPlayerViewState.DISABLE -> setViewEnabled(false)
                MusicPlayerViewModel.MusicPlayerViewState.ERROR -> showErrorState()
            }
        }

        playerViewModel.playIconState.collectLatestOnCreate(viewLifecycleOwner) { iconState ->
            val iconRes =
                when (iconState) {
                    MusicPlayerViewModel.PlayIconState.PAUSE_LIGHT -> R.drawable.ic_player_pause_light
                    MusicPlayerViewModel.PlayIconState.PAUSE_DARK -> R.drawable.ic_player_pause_dark
                    MusicPlayerViewModel.PlayIconState.PLAY_LIGHT -> R.drawable.ic_player_play_light
                    MusicPlayerViewModel.PlayIconState.PLAY_DARK -> R.drawable.ic_player_play_dark
                }
            binding?.playPauseButton?.setImageResource(iconRes)
        }

        playerViewModel.seekbarState.collectLatestOnCreate(viewLifecycleOwner) { state ->
            binding?.seekBar?.apply {
                // Max is set before progress because SeekBar clamps progress to the current max.
                // For example, with an old max of 100 and a new state of max 300 and progress 150,
                // setting progress first would clamp it to 100.
                max = state.maxDuration
                progress = state.currentProgress
            }
            binding?.currentTimeDuration?.text = state.elapsedTimeText
            binding?.totalTimeDuration?.text = state.totalDurationText
        }
    }

    private fun showErrorState() {
        // The error state re-enables the whole group at full alpha, then disables and dims only
        // play/pause and the seek bar, so the other grouped controls such as next and previous
        // stay usable.
        setViewEnabled(true)
        binding?.apply {
            playPauseButton.apply {
                isEnabled = false
                alpha = 0.5f
            }
            seekBar.apply {
                isEnabled = false
                alpha = 0.5f
            }
        }
        Toast.makeText(requireContext(), R.string.corrupted_song_error, Toast.LENGTH_LONG).show()
    }

    private fun setViewEnabled(isEnable: Boolean) {
        binding?.apply {
            // Set the alpha value for all the views in a group and update their values to clickable views
            ConstraintGroupUtils.setAlphaForAll(grpDisableViews, if (isEnable) 1f else 0.5f)
            ConstraintGroupUtils.setEnabledForAll(grpDisableViews, isEnable)
        }
    }

    private fun applyThemeIcons() {
        binding?.apply {
            seekBar.apply {
                // The unplayed track uses the theme's secondary text colour, and the played part
                // and the thumb use the action colour. SRC_ATOP recolours the thumb while keeping
                // its shape.
                progressBackgroundTintList =
                    ColorStateList.valueOf(Config.themeColors.secondaryTextColor)
                progressTintList =
                    ColorStateList.valueOf(Config.themeColors.actionColor)
            }
            seekBar.thumb.colorFilter =
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Config.themeColors.actionColor, BlendModeCompat.SRC_ATOP)
        }
    }

    companion object {
        private const val MUSIC_LIST = "MUSIC_LIST"

        fun newInstance(musicList: List<MusicPlayerTrack>): MusicPlayerScreen {
            return MusicPlayerScreen().apply {
                arguments =
                    Bundle().apply {
                        // The list is copied into an ArrayList because putParcelableArrayList
                        // requires one. It is stored under the same MUSIC_LIST key that onCreate
                        // reads.
                        putParcelableArrayList(MUSIC_LIST, ArrayList(musicList))
                    }
            }
        }
    }
}
