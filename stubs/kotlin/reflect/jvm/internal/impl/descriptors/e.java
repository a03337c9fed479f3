// Stand-in for the obfuscated descriptor interface "e" of the app's shrunk kotlin-reflect copy
// (the real kotlin-reflect has no such class).
package kotlin.reflect.jvm.internal.impl.descriptors;

public interface e {
}
