package unnamed


public fun intersectTypes(types: List<dp3>): dp3 {
    return when (types.size) {
        // An empty list is a caller error and throws IllegalStateException.
        0 -> error("Expected some types")
        1 -> types.single()
        else -> {
            var hasErrorType = false
            var hasFlexibleType = false
            val lowerBounds = types.map {
                hasErrorType = hasErrorType || og1.a(it)
                when (it) {
                    is l53 -> it
                    is xq0 -> {
                        // This returns from intersectTypes itself, not just the map lambda, so
                        // that one type becomes the whole result.
                        if (yd0.a(it)) return it
                        hasFlexibleType = true
                        it.P0()
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            // Any error type among the inputs turns the result into an error type.
            if (hasErrorType) return tg0.j("Intersection of error types: $types")
            if (!hasFlexibleType) return TypeIntersector.a.c(lowerBounds)

            // With a flexible input, lower and upper bounds are intersected separately and then
            // joined by KotlinTypeFactory.d.
            val upperBounds = types.map { cr0.d(it) }
            val intersector = TypeIntersector.a
            KotlinTypeFactory.d(intersector.c(lowerBounds), intersector.c(upperBounds))
        }
    }
}
