// Stand-in for the obfuscated descriptor interface "a" of the app's shrunk kotlin-reflect copy
// (the real kotlin-reflect has no such class).
package kotlin.reflect.jvm.internal.impl.descriptors;

public interface a {
    Object b_4();
}
