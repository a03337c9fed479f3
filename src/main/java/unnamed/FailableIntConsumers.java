/*
 * Static helpers for Commons Lang FailableIntConsumer. andThen builds a ComposedIntConsumer from
 * two consumers, acceptBoth runs two consumers on one value in order, and nop returns the
 * library's shared no-op consumer.
 */
package unnamed;

import java.util.Objects;

import org.apache.commons.lang3.function.FailableIntConsumer;

public final class FailableIntConsumers<E extends Throwable> {
    static {
        FailableIntConsumer nop = FailableIntConsumer.NOP;
    }

    public static FailableIntConsumer andThen(final FailableIntConsumer firstConsumer, final FailableIntConsumer secondConsumer) {
        // Only the second consumer is checked, so a null second argument fails here when the
        // consumers are combined, not when the result is first used.
        Objects.requireNonNull(secondConsumer);
        return new ComposedIntConsumer(firstConsumer, secondConsumer);
    }

    public static void acceptBoth(FailableIntConsumer firstConsumer, FailableIntConsumer secondConsumer, int value) throws Throwable {
        // The second consumer runs only if the first returns normally; a Throwable from the first
        // skips it.
        firstConsumer.accept(value);
        secondConsumer.accept(value);
    }

    public static void doNothing(int n) throws Throwable {
    }

    public static <E extends Throwable> FailableIntConsumer<E> nop() {
        return FailableIntConsumer.NOP;
    }
}
