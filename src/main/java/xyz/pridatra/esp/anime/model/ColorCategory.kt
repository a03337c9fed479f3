/*
 * Holds a background and a text color as two ints and writes them to a Parcel in that order; the
 * private factory reads them back in the same order.
 */
package xyz.pridatra.esp.anime.model

import android.os.Parcel
import android.os.Parcelable

data class ColorCategory(
        val bgColor: Int,
        val textColor: Int
) : Parcelable{
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.bgColor)
        dest.writeInt(this.textColor)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ColorCategory> = object : Parcelable.Creator<ColorCategory> {
            override fun createFromParcel(source: Parcel): ColorCategory = ColorCategory(source)
            override fun newArray(size: Int): Array<ColorCategory?> = arrayOfNulls(size)
        }
    }
}

private fun ColorCategory(source: Parcel): ColorCategory {
    // Arguments are evaluated left to right, so the first int read becomes bgColor.
    return ColorCategory(source.readInt(), source.readInt())
}
