/*
 * Plays a track list with one MediaPlayer at a time. load releases the previous player, builds a
 * new one for the chosen track and prepares it asynchronously. State flows tell the screen the
 * current track, whether the controls are enabled, which play icon to show and where the seek bar
 * is. Play, pause and seek touch the player only in the ENABLE state, which the prepared listener
 * sets. While a track plays, a coroutine polls its position; pausing, completion, an error or a
 * release cancels that polling.
 */
package com.norrevex.genesisapp.servicePlanning.musicPlayer

import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrevex.genesisapp.models.Config
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import mb.android.kits.kmm.shared.config.model.BaseColorTheme

/**
 * Plays a list of tracks on the platform MediaPlayer, one at a time, from the first. A track starts as soon as
 * it is prepared, unless the player was paused meanwhile; one that can't be loaded puts the player in the error state, from which next and previous
 * still move on.
 */
class MusicPlayerViewModel : ViewModel() {

    /**
     * DISABLE while the track prepares, ENABLE once it is prepared, and ERROR after a load or
     * playback error.
     */
    enum class MusicPlayerViewState { ENABLE, DISABLE, ERROR }

    enum class PlayIconState { PLAY_LIGHT, PLAY_DARK, PAUSE_LIGHT, PAUSE_DARK }

    /** Positions in milliseconds, with the texts shown beside the seek bar (m:ss). */
    data class SeekbarState(val currentProgress: Int, val maxDuration: Int) {
        val elapsedTimeText: String get() = timeText(currentProgress)
        val totalDurationText: String get() = timeText(maxDuration)

        /**
         * Minutes are not wrapped into hours. For example, 125000 ms gives 125000 / 60000 = 2 and
         * 125 % 60 = 5, shown as 2:05, while 3600000 ms shows as 60:00.
         */
        private fun timeText(millis: Int) = "%d:%02d".format(millis / 60_000, millis / 1000 % 60)
    }

    private var tracks: List<MusicPlayerTrack> = emptyList()
    private var trackIndex = 0
    private var mediaPlayer: MediaPlayer? = null
    private var progressJob: Job? = null
    /**
     * A pause clears this flag, so a track that is still preparing does not start by itself. Each
     * load sets it back to true.
     */
    private var playWhenPrepared = true

    private val _currentTrack = MutableStateFlow<MusicPlayerTrack?>(null)
    val currentTrack: StateFlow<MusicPlayerTrack?> = _currentTrack

    private val _loadingMusicPlayerState = MutableStateFlow(MusicPlayerViewState.DISABLE)
    val loadingMusicPlayerState: StateFlow<MusicPlayerViewState> = _loadingMusicPlayerState

    /**
     * Takes its theme from Config when the view model is created, and is recomputed only when the
     * play state changes.
     */
    private val _playIconState = MutableStateFlow(iconState(playing = false))
    val playIconState: StateFlow<PlayIconState> = _playIconState

    private val _seekbarState = MutableStateFlow(SeekbarState(0, 0))
    val seekbarState: StateFlow<SeekbarState> = _seekbarState

    /** Starts the first track; the same list again (the screen created anew) keeps what plays. */
    fun init(tracks: List<MusicPlayerTrack>) {
        // List equality compares the tracks one by one using each track's equals. An equal list
        // therefore keeps the current player and its position.
        if (tracks == this.tracks) return
        this.tracks = tracks
        load(0)
    }

    fun playPauseClicked() {
        val player = mediaPlayer ?: return
        // A player that is still preparing, or that has failed, ignores the tap.
        if (_loadingMusicPlayerState.value != MusicPlayerViewState.ENABLE) return
        if (player.isPlaying) pauseMusicPlayer() else play(player)
    }

    fun nextClicked() {
        // Does nothing on the last track. It still works in the ERROR state, because load builds a
        // fresh player.
        if (trackIndex < tracks.lastIndex) load(trackIndex + 1)
    }

    fun previousClicked() {
        if (trackIndex > 0) load(trackIndex - 1)
    }

    fun seekTo(progress: Int) {
        val player = mediaPlayer ?: return
        if (_loadingMusicPlayerState.value != MusicPlayerViewState.ENABLE) return
        player.seekTo(progress)
        // Shows the new position at once instead of waiting for the next poll.
        _seekbarState.value = SeekbarState(progress, player.duration)
    }

    fun pauseMusicPlayer() {
        val player = mediaPlayer ?: return
        // Cleared even before the track is prepared, so the prepared listener will not start it.
        playWhenPrepared = false
        // Calls pause only on a prepared player that is playing; in every other case only the icon
        // changes.
        if (_loadingMusicPlayerState.value == MusicPlayerViewState.ENABLE && player.isPlaying) player.pause()
        showPaused()
    }

    private fun load(index: Int) {
        // Releasing first means only one player holds media resources at a time, and it also stops
        // the progress polling.
        release()
        trackIndex = index
        // An index out of range leaves no player and keeps the previous track in currentTrack;
        // init with an empty list ends here too.
        val track = tracks.getOrNull(index) ?: return
        _currentTrack.value = track
        _loadingMusicPlayerState.value = MusicPlayerViewState.DISABLE
        _seekbarState.value = SeekbarState(0, 0)
        playWhenPrepared = true
        val player = MediaPlayer()
        mediaPlayer = player
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
        )
        player.setOnPreparedListener {
            _loadingMusicPlayerState.value = MusicPlayerViewState.ENABLE
            _seekbarState.value = SeekbarState(0, it.duration)
            if (playWhenPrepared) play(it)
        }
        // When a track ends, the seek bar stays full and the icon offers play again. The next
        // track is not started.
        player.setOnCompletionListener {
            showPaused()
            _seekbarState.value = SeekbarState(it.duration, it.duration)
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        player.setOnErrorListener { _, _, _ ->
            showError()
            true
        }
        // setDataSource can throw, for example on a bad URL. The player stays assigned, but ERROR
        // keeps play and seek disabled.
        try {
            player.setDataSource(track.url)
            player.prepareAsync()
        } catch (e: Exception) {
            showError()
        }
    }

    private fun play(player: MediaPlayer) {
        player.start()
        _playIconState.value = iconState(playing = true)
        progressJob?.cancel()
        // The loop stops on its own once the player stops playing, and pause and release cancel
        // it.
        progressJob = viewModelScope.launch {
            while (isActive && player.isPlaying) {
                _seekbarState.value = SeekbarState(player.currentPosition, player.duration)
                delay(PROGRESS_INTERVAL_MILLIS)
            }
        }
    }

    private fun showPaused() {
        progressJob?.cancel()
        _playIconState.value = iconState(playing = false)
    }

    private fun showError() {
        showPaused()
        _loadingMusicPlayerState.value = MusicPlayerViewState.ERROR
    }

    private fun release() {
        showPaused()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Frees the player when the screen's owner goes away for good.
     */
    override fun onCleared() {
        release()
    }

    /** The icon shows the action a tap takes: pause while playing, else play; drawn for the theme. */
    private fun iconState(playing: Boolean): PlayIconState {
        // The theme is read on each call, so a changed theme appears the next time the icon
        // updates.
        val dark = Config.themeColors.themeStyle == BaseColorTheme.Dark
        return when {
            playing && dark -> PlayIconState.PAUSE_DARK
            playing -> PlayIconState.PAUSE_LIGHT
            dark -> PlayIconState.PLAY_DARK
            else -> PlayIconState.PLAY_LIGHT
        }
    }

    private companion object {
        /**
         * Polls twice a second, which is enough for the elapsed time to change every second.
         */
        const val PROGRESS_INTERVAL_MILLIS = 500L
    }
}
