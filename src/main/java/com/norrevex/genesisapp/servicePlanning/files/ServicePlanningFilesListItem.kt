package com.norrevex.genesisapp.servicePlanning.files

import androidx.annotation.DrawableRes
import com.norrevex.genesisapp.R
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse.ServicePlanningDetails.Files

/** Rows of an event's files: a category header, a song's name, a file, or the hint of an empty category. */
sealed class ServicePlanningFilesListItem {

    data class CategoryHeader(val fileTypeTitle: String) : ServicePlanningFilesListItem()

    data class SongName(val name: String, val artist: String) : ServicePlanningFilesListItem() {
        companion object {
            fun fromApi(song: Files.SongFile) = SongName(song.songName.orEmpty(), song.songAuthor.orEmpty())

            fun fromApi(song: ServicePlanningFilesResponse.Song) = SongName(song.songName, song.songAuthor)
        }
    }

    /** A file; [songInfo] is its song's, null for a file of the event itself. */
    data class File(
        val fileName: String?,
        val fileUrl: String?,
        val fileType: String?,
        val songInfo: SongName?
    ) : ServicePlanningFilesListItem() {

        /** Audio plays in the music player, video and links open in a browser, any other file is downloaded. */
        val fileHandlerType: ServicePlanningFileHandler.Type
            get() = when (fileType) {
                "audio" -> ServicePlanningFileHandler.Type.MusicPlayer
                "video", "link" -> ServicePlanningFileHandler.Type.Browser
                else -> ServicePlanningFileHandler.Type.Download
            }

        @get:DrawableRes
        val iconResource: Int
            get() = when (fileHandlerType) {
                ServicePlanningFileHandler.Type.MusicPlayer -> R.drawable.ic_file_audio
                ServicePlanningFileHandler.Type.Browser -> R.drawable.ic_file_link
                ServicePlanningFileHandler.Type.Download -> R.drawable.ic_file_download
            }

        companion object {
            fun fromApi(songFile: Files.SongFile?, fileData: Files.File) =
                File(fileData.fileName, fileData.fileUrl, fileData.fileType, songFile?.let { SongName.fromApi(it) })

            fun fromApi(song: ServicePlanningFilesResponse.Song?, fileData: ServicePlanningFilesResponse.FileDetails) =
                File(fileData.fileName, fileData.fileUrl, fileData.fileType, song?.let { SongName.fromApi(it) })
        }
    }

    data class EmptyCategory(val emptyTextHint: String) : ServicePlanningFilesListItem()
}
