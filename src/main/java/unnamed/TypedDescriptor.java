/*
 * A Kotlin reflection descriptor for a callable declaration that also exposes its KotlinType and
 * returns its containing declaration as a plain DeclarationDescriptor.
 */
package unnamed;

import kotlin.reflect.jvm.internal.impl.descriptors.CallableDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;

public interface TypedDescriptor extends CallableDescriptor {
    @Override
    DeclarationDescriptor getContainingDeclaration();

    KotlinType getType();
}
