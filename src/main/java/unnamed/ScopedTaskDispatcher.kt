/*
 * Runs Runnables on a coroutine scope after an optional delay and keeps one pending Job per task
 * so that cancel can stop it. schedule builds a lazy job, records it and only then starts it; the
 * job removes its own entry when it finishes.
 */
package unnamed

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

internal open class ScopedTaskDispatcher(
  private val coroutineScope: CoroutineScope,
) : TaskDispatcherBase() {
  constructor(coroutineContext: CoroutineContext) : this(CoroutineScope(coroutineContext))

  private val pendingTasks = ConcurrentHashMap<Runnable, Job>()

  /**
   * Cancelling a task that is unknown or already finished does nothing.
   */
  override fun cancel(task: Runnable) {
    pendingTasks.remove(task)?.cancel()
  }

  override fun schedule(
    task: Runnable,
    delayMillis: Long,
  ) {
    val job =
      coroutineScope.launch(start = CoroutineStart.LAZY) {
        try {
          if (delayMillis > 0) {
            delay(delayMillis)
          }
          // A failing task does not fail the job
          runCatching {
            if (task is SuspendableRunnable) {
              task.runSuspend(coroutineContext)
            } else {
              task.run()
            }
          }
        } finally {
          // Only this run's own entry: a newer job for the same task stays scheduled
          runCatching { pendingTasks.remove(task, coroutineContext.job) }
        }
      }

    // Scheduling the same task again replaces its entry; after that, cancel reaches only the newer
    // job.
    pendingTasks[task] = job
    job.start()
  }
}
