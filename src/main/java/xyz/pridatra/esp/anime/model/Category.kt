/*
 * Category bundles an id, a title, a color pair and a source enum, and flattens them to a Parcel
 * field by field. The private top-level Category(Parcel) reads the fields back in the same order,
 * so both sides must change together.
 */
package xyz.pridatra.esp.anime.model

import android.os.Parcel
import android.os.Parcelable
import xyz.pridatra.esp.anime.api.AnimeSource

data class Category(
        val id: String,
        val title: String,
        val color: ColorCategory,
        val animeSource: AnimeSource
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeString(this.title)
        this.color.writeToParcel(dest, flags)
        // Stored by enum name; valueOf on read throws IllegalArgumentException if the name no
        // longer matches a constant.
        dest.writeString(this.animeSource.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Category> = object : Parcelable.Creator<Category> {
            override fun createFromParcel(source: Parcel): Category = Category(source)
            override fun newArray(size: Int): Array<Category?> = arrayOfNulls(size)
        }
    }
}

private fun Category(source: Parcel): Category {
    return Category(
            source.readString()!!,
            source.readString()!!,
            ColorCategory.CREATOR.createFromParcel(source),
            AnimeSource.valueOf(source.readString()!!))
}
