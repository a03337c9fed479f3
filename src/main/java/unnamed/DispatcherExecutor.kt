/*
 * Adapts a coroutine dispatcher to Executor: a runnable is dispatched when isDispatchNeeded says
 * so for an empty context, otherwise it runs at once on the calling thread.
 */
package unnamed

import java.util.concurrent.Executor

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineDispatcher

public class DispatcherExecutor(public val dispatcher: CoroutineDispatcher) : Executor {
  override fun execute(runnable: Runnable) {
    with(dispatcher) {
      if (isDispatchNeeded(EmptyCoroutineContext)) {
        dispatch(EmptyCoroutineContext, runnable)
      } else {
        runnable.run()
      }
    }
  }

  override fun toString(): String = dispatcher.toString()
}
