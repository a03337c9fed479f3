/*
 * Episode describes one playable entry with its links and round-trips through a Parcel.
 * writeToParcel emits the fields in declaration order, nesting each LinkPlay after a count, and
 * the private Episode(Parcel) consumes them in that exact sequence.
 */
package xyz.pridatra.esp.anime.model

import android.os.Parcel
import android.os.Parcelable

data class Episode(
        val id: String,
        val title: String,
        val url: String = "",
        val links: MutableList<LinkPlay> = mutableListOf(),
        val data: String? = null,
        val isDub: Boolean = false,
        val season: Int = 0,
        val year: String = ""
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeString(this.title)
        dest.writeString(this.url)
        // The count tells the reader how many nested LinkPlay records follow; an empty list writes
        // 0 and nothing else.
        dest.writeInt(this.links.size)
        for (link in this.links) {
            link.writeToParcel(dest, flags)
        }
        // data may be null and is read back without a null assertion, unlike the other strings,
        // which throw if read as null.
        dest.writeString(this.data)
        // Stored as 1 or 0; the reader treats any nonzero int as true.
        dest.writeInt(if (this.isDub) 1 else 0)
        dest.writeInt(this.season)
        dest.writeString(this.year)
    }

    override fun describeContents(): Int {
        return 0
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Episode> = object : Parcelable.Creator<Episode> {
            override fun createFromParcel(parcel: Parcel) = Episode(parcel)

            override fun newArray(size: Int): Array<Episode?> = arrayOfNulls(size)
        }
    }
}

private fun Episode(
        source: Parcel,
) = Episode(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        arrayListOf<LinkPlay>().also { list ->
            val linkPlaySize = source.readInt()
            for (it in 0 until linkPlaySize) {
                list.add(LinkPlay.CREATOR.createFromParcel(source))
            }
        },
        source.readString(),
        source.readInt() != 0,
        source.readInt(),
        source.readString()!!
)
