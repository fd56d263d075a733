/*
 * Opens service-planning files in one of three ways: an external viewer through a view intent, the
 * event screen's music player, or the system download manager. The two public openFile overloads
 * choose the route and pass it to private helpers. The overload for a flow item decides by its
 * audio file type, and the one for a list file decides by its Type. Missing text fields become
 * empty strings before they reach the player or the browser.
 */
package com.norrevex.genesisapp.servicePlanning.files

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.URLUtil
import android.widget.Toast
import com.norrevex.genesisapp.GenesisAppApplication
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.servicePlanning.eventPager.ServicePlanningEventActivity
import com.norrevex.genesisapp.servicePlanning.flow.ServiceFlowItem
import com.norrevex.genesisapp.servicePlanning.musicPlayer.MusicPlayerTrack

class ServicePlanningFileHandler {

    /**
     * Chosen per list file; the openFile overload that takes a ServicePlanningFilesListItem.File
     * switches on this value.
     */
    enum class Type {
        Browser,
        Download,
        MusicPlayer
    }

    fun openFile(activity: Activity, item: ServiceFlowItem, file: ServiceFlowItem.File) {
        // Only the exact string "audio" goes to the player; any other file type, null included,
        // goes to the browser.
        if (file.fileType == "audio") {
            // A single track whose title and artist come from the flow item's song, not from the
            // file.
            openMusicPlayer(activity, listOf(MusicPlayerTrack(
                item.song?.songName ?: "",
                item.song?.songArtist ?: "",
                file.fileUrl ?: "",
                file.fileName ?: ""
            )))
        } else {
            openBrowser(activity, file.fileUrl ?: "")
        }
    }

    fun openFile(activity: Activity, file: ServicePlanningFilesListItem.File) {
        when (file.fileHandlerType) {
            Type.Browser -> openBrowser(activity, file.fileUrl ?: "")
            Type.MusicPlayer -> openMusicPlayer(activity, listOf(MusicPlayerTrack(
                file.songInfo?.name ?: "",
                file.songInfo?.artist ?: "",
                file.fileUrl ?: "",
                file.fileName ?: ""
            )))
            Type.Download -> downloadFile(activity, file)
        }
    }

    private fun openBrowser(activity: Activity, url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        // guessUrl adds a scheme when one is missing, so a bare host such as example.com becomes
        // an http link.
        intent.data = Uri.parse(URLUtil.guessUrl(url))
        if (intent.data == null) {
            Toast.makeText(activity, "Unable to open invalid link.", Toast.LENGTH_SHORT).show()
            return
        }

        // If no installed app can handle the view intent, a toast is shown instead of a crash.
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "There is no web browser available to open the link.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Does nothing unless the activity is a ServicePlanningEventActivity, which shows the tracks
     * in its music player fragment.
     */
    private fun openMusicPlayer(activity: Activity, tracks: List<MusicPlayerTrack>) {
        (activity as? ServicePlanningEventActivity)?.run {
            setServiceFlowMusicPlayerFragment(musicList = tracks)
        }
    }

    private fun downloadFile(activity: Activity, file: ServicePlanningFilesListItem.File) {
        val uri = Uri.parse(file.fileUrl)
        val request = DownloadManager.Request(uri)
        request.setTitle(file.fileName)
        request.setDescription(activity.getString(R.string.downloading))
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            file.fileName
        )
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // If the service from the application object is not a DownloadManager, nothing is enqueued
        // and no message appears.
        val dm = GenesisAppApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        dm?.enqueue(request)
    }
}
