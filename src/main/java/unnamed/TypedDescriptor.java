package unnamed;

public interface TypedDescriptor extends kotlin.reflect.jvm.internal.impl.descriptors.a {
    @Override
    DescriptorOwner b_4();

    ValueType getType();
}
