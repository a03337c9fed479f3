package unnamed

object TypeRefinerUtils {
    /**
     * A single key instance, returned unchanged by getTypeRefinerKey.
     */
    private val typeRefinerKey: Key<Provider<TypeRefiner>> = Key("KotlinTypeRefiner")

    fun getTypeRefinerKey(): Key<Provider<TypeRefiner>> = typeRefinerKey

    /**
     * Keeps input order and size; an empty input gives an empty list.
     */
    fun refineTypes(refiner: TypeRefiner, types: Iterable<KotlinType>): List<KotlinType> = types.map { refiner.refineType(it) }
}
