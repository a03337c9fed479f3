/*
 * A serializable holder for one anime entry, with seven optional string fields that all default to
 * null.
 */
package xyz.pridatra.esp.anime.view.fdata.model

import java.io.Serializable

data class AnimeF(
    var id: String? = null,
    var img: String? = null,
    var title: String? = null,
    var link: String? = null,
    var author: String? = null,
    var des: String? = null,
    var rate: String? = null,
) : Serializable
