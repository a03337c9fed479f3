package unnamed


public interface TypedDescriptor2 {
    public val containingClass: ku0?
        get() {
            // Error classes have no usable name
            val descriptor = DescriptorUtilsKt.f(this)?.takeUnless { tg0.r(it) }
            // Null when f finds nothing or finds an error class.
            return descriptor?.let { DescriptorUtilsKt.e(it) }
        }

    public val annotations: Map<a22, cz<*>>
    public val source: c73
    public val type: mg1
}
