/*
 * Runs the music player screen under Robolectric, with each track's media faked in
 * ShadowMediaPlayer by its URL. open turns playlist rows into MusicPlayerTrack arguments and
 * round-trips them through a Parcel. It then attaches the screen to a bare activity and drains the
 * main looper. text, playIcon and click read views, and click idles the looper after each tap so
 * that the screen's updates land before the asserts. Media info or exceptions are registered
 * before open, because the first track is already loaded when open returns, as the pause icon and
 * the error toast show.
 */
package com.norrevex.genesisapp.servicePlanning.musicPlayer

import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowItem
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowPlaylistItem.ServiceFlowPlaylistDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.time.Duration

/** The music player screen on Robolectric's MediaPlayer, given its tracks as the playlist hands them on. */
@RunWith(RobolectricTestRunner::class)
class MusicPlayerScreenTest {
    /**
     * Only id, name and URL vary: the file is audio, its id is the row id, and its name is
     * "<id>.mp3", which the file name assert reads back.
     */
    private fun song(id: Long, name: String, url: String) = ServiceFlowPlaylistDetails(
        id, "10:00 am", name, "R. Hale", "G", "A", ServiceFlowItem.File(fileType = "audio", fileUrl = url, fileName = "$id.mp3", id = id.toInt())
    )

    private fun <T : Parcelable> T.throughParcel(creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        // After writing, the position is set back to 0 so the creator reads from the start. The
        // parcel is recycled only after the copy is built.
        writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    /** Opens the screen with its arguments written to a Parcel and read back, as a saved fragment's are. */
    private fun open(songs: List<ServiceFlowPlaylistDetails>): AppCompatActivity {
        val screen = MusicPlayerScreen.newInstance(songs.map { it.toMusicPlayerTrack() })
        val parcel = Parcel.obtain()
        // Writing the Bundle and reading it back with MusicPlayerTrack's class loader makes the
        // screen unparcel its tracks, instead of getting the same objects newInstance stored.
        parcel.writeBundle(screen.arguments)
        parcel.setDataPosition(0)
        screen.arguments = parcel.readBundle(MusicPlayerTrack::class.java.classLoader).also { parcel.recycle() }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, and the idle that follows runs whatever the
        // screen posted while starting up.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Play and pause are compared by the resource id that the button's drawable was created from.
     */
    private fun AppCompatActivity.playIcon() = shadowOf(findViewById<ImageButton>(R.id.playPauseButton).drawable).createdFromResId
    private fun AppCompatActivity.click(id: Int) {
        findViewById<android.view.View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun playsTheTracksInOrderAndStaysAtTheEnds() {
        val first = song(501, "Morning Light", "https://files.example.org/morning-light.mp3")
        val second = song(503, "Steady Ground", "https://files.example.org/steady-ground.mp3")
        // MediaInfo is duration in milliseconds and a preparation delay of 0, so 180000 ms shows
        // as "3:00" and 95000 ms as "1:35".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.fileInfo!!.fileUrl), ShadowMediaPlayer.MediaInfo(180_000, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second.fileInfo!!.fileUrl), ShadowMediaPlayer.MediaInfo(95_000, 0))
        // The playlist rows survive a Parcel with their file, and without one.
        val parcelled = first.throughParcel(ServiceFlowPlaylistDetails.CREATOR)
        // The parcelled row is compared through its track, so fileInfo must survive the Parcel.
        assertEquals(first.toMusicPlayerTrack(), parcelled.toMusicPlayerTrack())
        // A row built without a file reads back with a null fileInfo.
        assertNull(ServiceFlowPlaylistDetails(7, songName = "No file").throughParcel(ServiceFlowPlaylistDetails.CREATOR).fileInfo)

        val activity = open(listOf(parcelled, second))

        assertEquals("Morning Light", activity.text(R.id.txtSongName))
        assertEquals("R. Hale", activity.text(R.id.txtAuthorName))
        assertEquals("501.mp3", activity.text(R.id.txtFileName))
        assertEquals("3:00", activity.text(R.id.totalTimeDuration))
        assertTrue(activity.findViewById<SeekBar>(R.id.seekBar).isEnabled)
        assertEquals(R.drawable.ic_player_pause_light, activity.playIcon())
        // Three seconds of looper time move the shadow player's position, so the current time
        // leaving "0:00" shows that playback is running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(activity.text(R.id.currentTimeDuration) == "0:00")
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        // A user drag (fromUser true) to 65000 shows "1:05", so the bar's progress is in
        // milliseconds.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 65_000, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1:05", activity.text(R.id.currentTimeDuration))

        activity.click(R.id.playPauseButton)
        assertEquals(R.drawable.ic_player_play_light, activity.playIcon())
        // Previous on the first track stays on it and keeps the position at "1:05".
        activity.click(R.id.previousButton)
        assertEquals("Morning Light", activity.text(R.id.txtSongName))
        assertEquals("1:05", activity.text(R.id.currentTimeDuration))

        // Next loads the second track: its own total of 95000 ms is "1:35", and the position
        // starts again at "0:00".
        activity.click(R.id.nextButton)
        assertEquals("Steady Ground", activity.text(R.id.txtSongName))
        assertEquals("1:35", activity.text(R.id.totalTimeDuration))
        assertEquals("0:00", activity.text(R.id.currentTimeDuration))
        // Next on the last track stays there, and previous steps back one.
        activity.click(R.id.nextButton)
        assertEquals("Steady Ground", activity.text(R.id.txtSongName))
        activity.click(R.id.previousButton)
        assertEquals("Morning Light", activity.text(R.id.txtSongName))
    }

    @Test
    fun aTrackThatFailsToLoadShowsTheErrorAndLeavesNextUsable() {
        val broken = song(601, "Broken", "https://files.example.org/broken.mp3")
        val fine = song(602, "Fine", "https://files.example.org/fine.mp3")
        // Preparing the broken URL throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.fileInfo!!.fileUrl), IOException("unreadable"))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fine.fileInfo!!.fileUrl), ShadowMediaPlayer.MediaInfo(60_000, 0))

        val activity = open(listOf(broken, fine))

        assertEquals("Broken", activity.text(R.id.txtSongName))
        // A track that failed to load disables play/pause and the seek bar and shows
        // corrupted_song_error, but next stays enabled.
        assertFalse(activity.findViewById<ImageButton>(R.id.playPauseButton).isEnabled)
        assertFalse(activity.findViewById<SeekBar>(R.id.seekBar).isEnabled)
        assertEquals(activity.getString(R.string.corrupted_song_error), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.findViewById<android.view.View>(R.id.nextButton).isEnabled)

        activity.click(R.id.nextButton)
        assertEquals("Fine", activity.text(R.id.txtSongName))
        assertTrue(activity.findViewById<ImageButton>(R.id.playPauseButton).isEnabled)
        // Moving on from the failed track loads the working one and starts it, so play/pause is
        // enabled again and shows the pause icon.
        assertEquals(R.drawable.ic_player_pause_light, activity.playIcon())
    }
}
