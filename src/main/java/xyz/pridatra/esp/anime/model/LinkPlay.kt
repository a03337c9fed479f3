/*
 * LinkPlay describes one stream source with its request headers, subtitle data and flags, and can
 * probe the remote size of its link. updateFileSize gets the byte count from fetchFileSize and
 * stores it in megabytes. The Parcel methods write fifteen fields in declaration order, and the
 * private LinkPlay(Parcel) reads them back in the same order.
 */
package xyz.pridatra.esp.anime.model

import android.os.Parcel
import android.os.Parcelable
import unnamed.Logger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

data class LinkPlay(
        val link: String,
        val label: String,
        val quality: Int = 720,
        var fileSize: Int = 0,
        var cookie: String = "",
        var referer: String = "",
        val isEmbed: Boolean = false,
        val range: String = "",
        var subtitle: String = "",
        var origin: String = "",
        var subtitleType: String = "",
        val isDub: Boolean = false,
        val isSlow: Boolean = false,
        var userAgent: String = "",
        val type: String = "mp4"
) : Parcelable {

    @Throws(IOException::class)
    fun updateFileSize() {
        // Only links starting with "http" are probed, which includes https; other links keep their
        // current fileSize.
        if (link.startsWith("http")) {
            // contentLength is -1 when the server sends no length, so only positive results
            // replace fileSize. 1048576 is 1024*1024, so 5,000,000 bytes becomes 4 after integer
            // division.
            fetchFileSize().takeIf { it > 0 }?.run {
                fileSize = this / 1048576
            }
            Logger.log("fileSize", label)
        }
    }

    @Throws(IOException::class)
    fun fetchFileSize(): Int {
        // The cast throws ClassCastException for a non-HTTP scheme; each header is added only when
        // its field is non-empty.
        val httpsURLConnection = URL(link).openConnection() as HttpURLConnection
        if (referer.isNotEmpty()) {
            httpsURLConnection.addRequestProperty("Referer", referer)
        }
        if (origin.isNotEmpty()) {
            httpsURLConnection.addRequestProperty("Origin", origin)
        }
        if (userAgent.isNotEmpty()) {
            httpsURLConnection.addRequestProperty("User-Agent", userAgent)
        }
        // HEAD asks only for headers, so the length is known without downloading the body.
        httpsURLConnection.requestMethod = "HEAD"
        httpsURLConnection.connect()
        return httpsURLConnection.contentLength
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.link)
        dest.writeString(this.label)
        dest.writeInt(this.quality)
        // fileSize and the other var fields are parceled with their current values, so a probed
        // size survives the round trip.
        dest.writeInt(this.fileSize)
        dest.writeString(this.cookie)
        dest.writeString(this.referer)
        dest.writeInt(if (this.isEmbed) 1 else 0)
        dest.writeString(this.range)
        dest.writeString(this.subtitle)
        dest.writeString(this.origin)
        dest.writeString(this.subtitleType)
        dest.writeInt(if (this.isDub) 1 else 0)
        dest.writeInt(if (this.isSlow) 1 else 0)
        dest.writeString(this.userAgent)
        dest.writeString(this.type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LinkPlay> = object : Parcelable.Creator<LinkPlay> {
            override fun createFromParcel(source: Parcel): LinkPlay = LinkPlay(source)
            override fun newArray(size: Int): Array<LinkPlay?> = arrayOfNulls(size)
        }
    }
}

private fun LinkPlay(source: Parcel): LinkPlay {
    return LinkPlay(
            source.readString()!!,
            source.readString()!!,
            source.readInt(),
            source.readInt(),
            source.readString()!!,
            source.readString()!!,
            source.readInt() != 0,
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readInt() != 0,
            source.readInt() != 0,
            source.readString()!!,
            source.readString()!!
    )
}
