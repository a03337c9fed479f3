/*
 * Orders LinkPlay values by quality, highest first, by swapping the compared arguments.
 */
package xyz.pridatra.esp.anime.view

import java.util.Comparator

import xyz.pridatra.esp.anime.model.LinkPlay

class LinkPlayComparator : Comparator<LinkPlay> {
    override fun compare(o1: LinkPlay, o2: LinkPlay): Int {
        return compareValues(o2.quality, o1.quality)
    }
}
