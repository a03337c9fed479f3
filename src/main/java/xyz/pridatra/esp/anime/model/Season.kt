/*
 * Season pairs an id and a title with an active flag and writes them to a Parcel as two strings
 * and an int; the private Season(Parcel) reads them back in that order.
 */
package xyz.pridatra.esp.anime.model

import android.os.Parcel
import android.os.Parcelable

data class Season(
        val id: String,
        val title: String,
        val active: Boolean
): Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeString(this.title)
        // Stored as 1 or 0; the reader treats any nonzero int as true.
        dest.writeInt(if(this.active) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Season> = object : Parcelable.Creator<Season> {
            override fun createFromParcel(source: Parcel): Season = Season(source)
            override fun newArray(size: Int): Array<Season?> = arrayOfNulls(size)
        }
    }
}

private fun Season(source: Parcel): Season {
    return Season(source.readString()!!, source.readString()!!, source.readInt() != 0)
}
