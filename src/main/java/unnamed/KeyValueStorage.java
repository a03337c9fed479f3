/*
 * A small typed key-value store contract, plus a placeholder implementation for use before the
 * real store exists.
 */
package unnamed;

public interface KeyValueStorage {
    boolean delete(String str);

    <T> T get(String str, T t);

    <T> boolean put(String str, T t);

    /**
     * Every operation throws IllegalStateException, so any call made before a built store replaces
     * this one fails at once; the return statements after each throw are never reached.
     */
    public static class UnbuiltStorage implements KeyValueStorage {
        public final void throwNotBuiltException() {
            throw new IllegalStateException("Hawk is not built. Please call build() and wait the initialisation finishes.");
        }

        @Override
        public <T> boolean put(String str, T t) {
            throwNotBuiltException();
            return false;
        }

        @Override
        public <T> T get(String str, T t) {
            throwNotBuiltException();
            return null;
        }

        @Override
        public boolean delete(String str) {
            throwNotBuiltException();
            return false;
        }
    }
}
