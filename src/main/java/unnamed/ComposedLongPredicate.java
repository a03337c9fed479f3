/*
 * Combines two long predicates into one. test hands both of them, with the value, to
 * FailableLongPredicates.testComposed. and, or and negate wrap this instance through the same
 * helper class, so the result can be combined again.
 */
package unnamed;

import org.apache.commons.lang3.function.FailableLongPredicate;

public final class ComposedLongPredicate implements FailableLongPredicate {
    public final FailableLongPredicate first;
    public final FailableLongPredicate second;

    public ComposedLongPredicate(FailableLongPredicate firstPredicate, FailableLongPredicate secondPredicate) {
        first = firstPredicate;
        second = secondPredicate;
    }

    @Override
    public FailableLongPredicate and(FailableLongPredicate predicate) {
        return FailableLongPredicates.and(this, predicate);
    }

    @Override
    public FailableLongPredicate negate() {
        return FailableLongPredicates.negate(this);
    }

    @Override
    public FailableLongPredicate or(FailableLongPredicate predicate) {
        return FailableLongPredicates.or(this, predicate);
    }

    /**
     * testComposed decides how first and second are combined; any Throwable either of them raises
     * passes out of this method unchanged.
     */
    @Override
    public final boolean test(long j) throws Throwable {
        return FailableLongPredicates.testComposed(first, second, j);
    }
}
