package unnamed;

import java.util.Objects;

import org.apache.commons.lang3.function.FailableIntConsumer;

public final class FailableIntConsumers<E extends Throwable> {
    static {
        FailableIntConsumer nop = FailableIntConsumer.NOP;
    }

    public static FailableIntConsumer andThen(final FailableIntConsumer failableIntConsumer, final FailableIntConsumer failableIntConsumer2) {
        Objects.requireNonNull(failableIntConsumer2);
        return new ComposedIntConsumer(failableIntConsumer, failableIntConsumer2);
    }

    public static void acceptBoth(FailableIntConsumer failableIntConsumer, FailableIntConsumer failableIntConsumer2, int value) throws Throwable {
        failableIntConsumer.accept(value);
        failableIntConsumer2.accept(value);
    }

    public static void doNothing(int n) throws Throwable {
    }

    public static <E extends Throwable> FailableIntConsumer<E> nop() {
        return FailableIntConsumer.NOP;
    }
}
