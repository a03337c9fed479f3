/*
 * Holds one donation pack and carries it between components as a Parcelable made of four strings.
 */
package xyz.pridatra.esp.anime.view

import android.os.Parcel
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class DonatePack(
        val id: String,
        val title: String,
        val price: String,
        val icon: String
) : Parcelable {
    // Written by hand: the kotlin-parcelize compiler plugin that @Parcelize needs is not in this build.
    override fun describeContents() = 0

    /**
     * The field order here is the contract that createFromParcel depends on.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(price)
        dest.writeString(icon)
    }

    companion object CREATOR : Parcelable.Creator<DonatePack> {
        override fun createFromParcel(source: Parcel) =
            DonatePack(source.readString()!!, source.readString()!!, source.readString()!!, source.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<DonatePack>(size)
    }
}
