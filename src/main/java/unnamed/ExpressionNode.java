/*
 * Expression that exposes its type plus known, constant and literal flags.
 */
package unnamed;

public interface ExpressionNode
        extends Expression {
    boolean isKnown();

    boolean isConst();

    ExpressionType<?> getType();

    boolean isLiteral();
}
