/*
 * Carries one track's name, artist, url and filename as a Parcelable so it can travel in an Intent
 * or Bundle. writeToParcel writes the four strings in declaration order, and CREATOR reads them
 * back in that same order to rebuild the track.
 */
package com.norrevex.genesisapp.servicePlanning.musicPlayer

import android.os.Parcel
import android.os.Parcelable

data class MusicPlayerTrack(
    val name: String,
    val artist: String,
    val url: String,
    val filename: String
) : Parcelable  {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(artist)
        out.writeString(url)
        out.writeString(filename)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MusicPlayerTrack> {
        /**
         * The reads must follow the order used in writeToParcel. Each uses !!, so a null in any
         * slot throws a NullPointerException instead of producing a track.
         */
        override fun createFromParcel(parcel: Parcel): MusicPlayerTrack {
            return MusicPlayerTrack(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<MusicPlayerTrack?> {
            return arrayOfNulls(size)
        }
    }
}
