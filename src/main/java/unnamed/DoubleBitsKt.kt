package unnamed

// combines 26 high bits and 27 low bits into a double in [0, 1)
inline fun fromParts(hi26: Int, low27: Int): Double {
    // The factor is 2^-53; the largest sum, 2^53 - 1, stays below 1.
    return (((hi26.toLong() shl 27) + low27) * 1.1102230246251565E-16)
}
