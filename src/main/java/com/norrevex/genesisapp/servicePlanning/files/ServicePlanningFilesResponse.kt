/*
 * Holds a server response of event files, songs with their own attached files, and a record count,
 * flattened into an Android Parcel by hand. Every type writes its fields in a fixed order in
 * writeToParcel and reads them back in the same order in its Parcel constructor, so the two sides
 * must always change together. Nullable Long fields go out as an int flag, 0 for null or 1
 * followed by the value. Lists go out as a count followed by each element's own output. The outer
 * response delegates to FileList, which delegates to FileDetails and Song, and Song delegates
 * again to FileDetails.
 */
package com.norrevex.genesisapp.servicePlanning.files

import android.os.Parcel
import android.os.Parcelable

data class ServicePlanningFilesResponse(
    val `data`: FileList = FileList(),
    val totalRecords: Long = 0
) : Parcelable {
    /**
     * Reads the nested FileList first and totalRecords second, mirroring writeToParcel at the
     * bottom of the class.
     */
    constructor(parcel: Parcel) : this(
        FileList.CREATOR.createFromParcel(parcel),
        parcel.readLong()
    ) {
    }

    data class FileList(
        val eventFiles: List<FileDetails> = listOf(),
        val songFiles: List<Song> = listOf()
    ) : Parcelable {
        constructor(parcel: Parcel) : this(
            (mutableListOf<FileDetails>().apply {
                // The count written by writeToParcel decides how many FileDetails records are
                // consumed; a count of 2 reads two complete records before the song count is read.
                repeat(parcel.readInt()) {
                    add(FileDetails.CREATOR.createFromParcel(parcel))
                }
            }),
            (mutableListOf<Song>().apply {
                repeat(parcel.readInt()) {
                    add(Song.CREATOR.createFromParcel(parcel))
                }
            }),
        ) {
        }

        /**
         * The layout is the event count, each event file, the song count, then each song. An empty
         * list writes only a 0, which the reader turns back into an empty list.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(eventFiles.size)
            eventFiles.forEach {
                it.writeToParcel(parcel, flags)
            }
            parcel.writeInt(songFiles.size)
            songFiles.forEach {
                it.writeToParcel(parcel, flags)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Naming the companion CREATOR gives the class the static CREATOR field that Android's
         * Parcel uses when rebuilding the object; the enclosing constructor also calls it
         * directly.
         */
        companion object CREATOR : Parcelable.Creator<FileList> {
            override fun createFromParcel(parcel: Parcel): FileList {
                return FileList(parcel)
            }

            override fun newArray(size: Int): Array<FileList?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class FileDetails(
        val endingKey: String? = null,
        val startKey: String? = null,
        val description: String? = null,
        val fileExtension: String? = null,
        val fileId: Long? = null,
        val fileName: String = "",
        val fileType: String? = null,
        val fileUrl: String? = null,
        val id: Long? = null,
        val masterFileID: String? = null,
        val serviceID: Long? = null,
        val size: Long? = null,
        val stream: Long? = null,
        val uploadDateTime: String? = null
    ) : Parcelable {
        /**
         * The arguments follow the constructor's parameter order, which writeToParcel also
         * follows. Each nullable Long reads its flag first: a flag of 1 reads the following long,
         * while 0 reads nothing more and yields null. fileName uses !! because writeToParcel
         * always writes a non-null name there; a null in that slot would throw.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt().let { if (it == 0) null else parcel.readLong() },
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readInt().let { if (it == 0) null else parcel.readLong() },
            parcel.readString(),
            parcel.readInt().let { if (it == 0) null else parcel.readLong() },
            parcel.readInt().let { if (it == 0) null else parcel.readLong() },
            parcel.readInt().let { if (it == 0) null else parcel.readLong() },
            parcel.readString()
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(endingKey)
            parcel.writeString(startKey)
            parcel.writeString(description)
            parcel.writeString(fileExtension)
            // The flag comes before the value so the reader knows whether a long follows. A fileId
            // of 42 writes 1 then 42, and null writes only 0.
            if (fileId == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeLong(fileId)
            }
            parcel.writeString(fileName)
            parcel.writeString(fileType)
            parcel.writeString(fileUrl)
            if (id == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeLong(id)
            }
            parcel.writeString(masterFileID)
            if (serviceID == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeLong(serviceID)
            }
            if (size == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeLong(size)
            }
            if (stream == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeLong(stream)
            }
            // uploadDateTime is the last field, so the next record in a list starts right after
            // it.
            parcel.writeString(uploadDateTime)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<FileDetails> {
            override fun createFromParcel(parcel: Parcel): FileDetails {
                return FileDetails(parcel)
            }

            override fun newArray(size: Int): Array<FileDetails?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class Song(
        val endingKey: String = "",
        val files: List<FileDetails> = listOf(),
        val songID: Long? = null,
        val songName: String = "",
        val startKey: String = "",
        val songAuthor: String = ""
    ) : Parcelable {
        /**
         * The four String fields use !! because their types are non-null and writeToParcel writes
         * them as given, so a null read means the stream is out of step.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            mutableListOf<FileDetails>().apply {
                repeat(parcel.readInt()) {
                    add(FileDetails.CREATOR.createFromParcel(parcel))
                }
            },
            parcel.readInt().let { if (it == 0) null else parcel.readLong() },
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(endingKey)
            // The file count precedes the entries, so the reader loop knows how many nested
            // FileDetails to consume before it reaches the songID flag.
            parcel.writeInt(files.size)
            files.forEach {
                it.writeToParcel(parcel, flags)
            }
            if (songID == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeLong(songID)
            }
            parcel.writeString(songName)
            parcel.writeString(startKey)
            parcel.writeString(songAuthor)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Song> {
            override fun createFromParcel(parcel: Parcel): Song {
                return Song(parcel)
            }

            override fun newArray(size: Int): Array<Song?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The nested lists are written before totalRecords, matching the read order in the Parcel
     * constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        data.writeToParcel(parcel, flags)
        parcel.writeLong(totalRecords)
    }

    /**
     * Returning 0 marks the flattened form as holding no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ServicePlanningFilesResponse> {
        override fun createFromParcel(parcel: Parcel): ServicePlanningFilesResponse {
            return ServicePlanningFilesResponse(parcel)
        }

        override fun newArray(size: Int): Array<ServicePlanningFilesResponse?> {
            return arrayOfNulls(size)
        }
    }
}
