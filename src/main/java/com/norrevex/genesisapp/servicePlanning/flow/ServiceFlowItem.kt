/*
 * Models one service flow item as it comes back from the server and as it is handed between
 * screens in a Parcel. Every field is nullable and defaults to null, so any part of the item can
 * be absent. All the nested types use @Parcelize except File, which writes and reads its own
 * parcel by hand. For File, the order of fields in writeToParcel and in its Parcel constructor
 * must therefore stay exactly the same.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One item of an event's service flow: an activity (or a divider heading), its song with keys, song map and
 * files, and the people who lead it, in the event eventID. startTimeFormatted is yyyy-MM-dd'T'HH:mm:ss.
 */
@Parcelize
data class ServiceFlowItem(
    val id: Long? = null,
    val eventID: Long? = null,
    val startTimeFormatted: String? = null,
    val eventStartsHere: Boolean? = null,
    val activity: Activity? = null,
    val activityNote: String? = null,
    val song: Song? = null,
    val songKey: String? = null,
    val endingKey: String? = null,
    val song_map: List<SongMapPart>? = null,
    val responsible: String? = null,
    val ledBy: LedBy? = null,
    val associations: List<Association>? = null
) : Parcelable {

    /**
     * When is_divider is true, the item is a divider heading rather than an activity, and
     * divider_color holds its colour as a string.
     */
    @Parcelize
    data class Activity(
        val id: Long? = null,
        val activityName: String? = null,
        val divider_color: String? = null,
        val is_divider: Boolean? = null
    ) : Parcelable

    /**
     * The song played at this item. Its files list is parcelled through File's own CREATOR, not
     * through generated code.
     */
    @Parcelize
    data class Song(
        val songID: Long? = null,
        val songName: String? = null,
        val songAuthor: String? = null,
        val songArtist: String? = null,
        val hymnNumber: String? = null,
        val songTempo: String? = null,
        val meter: String? = null,
        val songCapo: String? = null,
        val songNotes: String? = null,
        val streamURL: String? = null,
        val purchaseURL: String? = null,
        val spotify_uri: String? = null,
        val files: List<File>? = null
    ) : Parcelable

    @Parcelize
    data class SongMapPart(
        val short_name: String? = null,
        val part_name: String? = null,
        val lyrics: String? = null
    ) : Parcelable

    @Parcelize
    data class LedBy(
        val id: Long? = null,
        val name: String? = null,
        val image: String? = null
    ) : Parcelable

    /** A person (user), an assigned person (eventAssignment) or a role that takes part in the item. */
    @Parcelize
    data class Association(
        val note: String? = null,
        val user: User? = null,
        val eventAssignment: EventAssignment? = null,
        val role: Role? = null
    ) : Parcelable

    /**
     * An assignment of a person to the event, with the assigned person in user.
     */
    @Parcelize
    data class EventAssignment(
        val id: Long? = null,
        val user: User? = null
    ) : Parcelable

    @Parcelize
    data class User(
        val id: Long? = null,
        val name: String? = null,
        val photo: String? = null
    ) : Parcelable

    @Parcelize
    data class Role(
        val roleID: Long? = null,
        val roleName: String? = null
    ) : Parcelable

    /**
     * Implements Parcelable by hand. Adding, removing or reordering a field means changing both
     * writeToParcel and the Parcel constructor in step.
     */
    data class File(
        val fileType: String? = null,
        val endingKey: String? = null,
        val fileUrl: String? = null,
        val startKey: String? = null,
        val description: String? = null,
        val fileName: String? = null,
        val id: Int? = null,
        val masterFileId: Long? = null,
        val size: Int? = null
    ) : Parcelable {

        /** Reads in the order writeToParcel writes; a nullable number is a 0/1 flag, then the value. */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt().let { if (it == 0) null else parcel.readInt() },
            parcel.readInt().let { if (it == 0) null else parcel.readLong() },
            parcel.readInt().let { if (it == 0) null else parcel.readInt() }
        )

        /**
         * Writes the six strings first. For each nullable number it then writes a presence flag, 1
         * if present and 0 if null, and writes the value only when it is present. For example, id
         * = 7, masterFileId = null and size = 1024 are written after the strings as 1, 7, 0, 1,
         * 1024.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(fileType)
            parcel.writeString(endingKey)
            parcel.writeString(fileUrl)
            parcel.writeString(startKey)
            parcel.writeString(description)
            parcel.writeString(fileName)
            parcel.writeInt(if (id == null) 0 else 1)
            id?.let { parcel.writeInt(it) }
            parcel.writeInt(if (masterFileId == null) 0 else 1)
            // masterFileId is a Long, so it is written with writeLong and the constructor reads it
            // with readLong. Mixing those calls up would shift every read that follows.
            masterFileId?.let { parcel.writeLong(it) }
            parcel.writeInt(if (size == null) 0 else 1)
            size?.let { parcel.writeInt(it) }
        }

        /**
         * The contents hold no file descriptors, so this returns 0.
         */
        override fun describeContents(): Int = 0

        /**
         * Because the companion is named CREATOR, the class gets the static CREATOR field that
         * Parcel looks up when it rebuilds a File.
         */
        companion object CREATOR : Parcelable.Creator<File> {
            override fun createFromParcel(parcel: Parcel): File = File(parcel)

            /**
             * The array starts with every slot null; Parcel fills the slots as it reads the files.
             */
            override fun newArray(size: Int): Array<File?> = arrayOfNulls(size)
        }
    }
}
