/*
 * Two ways to register a suspending producer of R: tied to a SignalSource or fed from a
 * ValueSource.
 */
package unnamed

interface FlowBuilder<R> {

    fun produce(scope: SignalSource, block: suspend () -> R)

    fun <Q> produceFrom(
        source: ValueSource<out Q>,
        block: suspend (Q) -> R
    )
}
