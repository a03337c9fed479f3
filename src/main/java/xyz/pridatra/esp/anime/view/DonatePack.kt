package xyz.pridatra.esp.anime.view

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelable so a pack can travel in an Intent or Bundle; price stays the raw config string.
 */
@Parcelize
data class DonatePack(
        val id: String,
        val title: String,
        val price: String,
        val icon: String
) : Parcelable
