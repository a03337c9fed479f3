/*
 * Orders LinkPlay values by ascending quality, so 360 sorts before 1080.
 */
package xyz.pridatra.esp.anime.view

import java.util.Comparator

import xyz.pridatra.esp.anime.model.LinkPlay

class LinkQualityComparator : Comparator<LinkPlay> {
    override fun compare(
        l1: LinkPlay,
        l2: LinkPlay,
    ): Int = compareValues(-l2.quality, -l1.quality)
}
