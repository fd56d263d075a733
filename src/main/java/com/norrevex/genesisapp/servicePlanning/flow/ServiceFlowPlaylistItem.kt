/*
 * Models one playable song of a service flow and lets it cross Android component boundaries as a
 * Parcelable. Instances are built by one of two fromApi factories, each mapping a different API
 * response shape onto the same fields and normalising missing values. writeToParcel and CREATOR
 * must agree field for field, because a parcel has no field names. toMusicPlayerTrack turns a
 * finished item into the player's track type, so screens that list songs can hand them straight to
 * playback.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import android.os.Parcel
import android.os.Parcelable
import com.norrevex.fmskit.utils.KitUtils
import com.norrevex.genesisapp.servicePlanning.ServicePlanningAssignmentResponse
import com.norrevex.genesisapp.servicePlanning.musicPlayer.MusicPlayerTrack
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

sealed class ServiceFlowPlaylistItem : Parcelable {

    class ServiceFlowPlaylistDetails(
        val id: Long,
        val time: String? = null,
        val songName: String? = null,
        val authorName: String? = null,
        val startSongKey: String? = null,
        val endSongKey: String? = null,
        var fileInfo: ServiceFlowItem.File? = null
    ) : ServiceFlowPlaylistItem() {

        /**
         * Values are written in constructor order: id, time, songName, authorName, startSongKey,
         * endSongKey, then the optional file. createFromParcel reads them back positionally, so
         * adding, removing or reordering a field here must be mirrored there.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(id)
            dest.writeString(time)
            dest.writeString(songName)
            dest.writeString(authorName)
            dest.writeString(startSongKey)
            dest.writeString(endSongKey)
            // A leading int marks whether a File follows, because a nested Parcelable cannot
            // itself be written as null. The reader needs that int to know whether to parse one.
            if (fileInfo == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                fileInfo?.writeToParcel(dest, flags)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ServiceFlowPlaylistDetails> {
                override fun createFromParcel(parcel: Parcel): ServiceFlowPlaylistDetails {
                    // Fields are read in the order writeToParcel wrote them. For the trailing
                    // flag, 0 gives a null fileInfo and any other value parses a File from the
                    // rest of the parcel.
                    return ServiceFlowPlaylistDetails(
                        id = parcel.readLong(),
                        time = parcel.readString(),
                        songName = parcel.readString(),
                        authorName = parcel.readString(),
                        startSongKey = parcel.readString(),
                        endSongKey = parcel.readString(),
                        fileInfo = if (parcel.readInt() == 0) null else ServiceFlowItem.File.CREATOR.createFromParcel(
                            parcel
                        )
                    )
                }

                override fun newArray(size: Int): Array<ServiceFlowPlaylistDetails?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * A missing id becomes 0, and missing song name, author or key texts become empty
             * strings. After this path, only the time depends on parsing. The start time is read
             * as a universal date-time, reformatted with the dialog pattern and lowercased. If the
             * conversion returns null, the !! throws a NullPointerException.
             */
            fun fromApi(
                apiValue: ServiceFlowItem,
                file: ServiceFlowItem.File
            ): ServiceFlowPlaylistDetails {
                return ServiceFlowPlaylistDetails(
                    id = apiValue.id ?: 0,
                    time = KitUtils.convertStringToDate(
                        apiDate = apiValue.startTimeFormatted,
                        dateFormatType = KitUtils.DateFormatType.DATE_TIME_UNIVERSAL
                    )!!.getFormattedDateTime().lowercase(),
                    songName = apiValue.song?.songName.orEmpty(),
                    authorName = apiValue.song?.songAuthor.orEmpty(),
                    startSongKey = apiValue.songKey.orEmpty(),
                    endSongKey = apiValue.endingKey.orEmpty(),
                    fileInfo = file
                )
            }

            /**
             * This overload leaves time null and copies the response's File field by field into a
             * ServiceFlowItem.File. It converts id and size to Int and masterFileID to Long; null
             * inputs stay null through the safe calls. As in the other overload, a missing songID
             * becomes 0.
             */
            fun fromApi(
                apiValue: ServicePlanningAssignmentResponse.ServicePlanningDetails.Files.SongFile,
                file: ServicePlanningAssignmentResponse.ServicePlanningDetails.Files.File
            ): ServiceFlowPlaylistDetails {
                return ServiceFlowPlaylistDetails(
                    id = apiValue.songID ?: 0,
                    time = null,
                    songName = apiValue.songName.orEmpty(),
                    authorName = apiValue.songAuthor.orEmpty(),
                    startSongKey = apiValue.startKey.orEmpty(),
                    endSongKey = apiValue.endingKey.orEmpty(),
                    fileInfo = ServiceFlowItem.File(
                        fileType = file.fileType,
                        endingKey = file.endingKey,
                        fileUrl = file.fileUrl,
                        startKey = file.startKey,
                        description = file.description,
                        fileName = file.fileName,
                        id = file.id?.toInt(),
                        masterFileId = file.masterFileID?.toLong(),
                        size = file.size?.toInt()
                    )
                )
            }

            /**
             * Locale.US fixes month and day names and AM/PM markers, so the text does not change
             * with the device language.
             */
            private fun Date.getFormattedDateTime() =
                SimpleDateFormat(
                    KitUtils.DateFormatType.SERVICE_PLANNING_DIALOG_TIME_UNIVERSAL.format,
                    Locale.US
                ).format(this)
        }

        /**
         * With no fileInfo, the track gets empty url and filename strings rather than nulls.
         */
        fun toMusicPlayerTrack(): MusicPlayerTrack = MusicPlayerTrack(
            name = this.songName.orEmpty(),
            artist = this.authorName.orEmpty(),
            url = this.fileInfo?.fileUrl.orEmpty(),
            filename = this.fileInfo?.fileName.orEmpty()
        )
    }
}
