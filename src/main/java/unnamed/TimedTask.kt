/*
 * Runnable carrying a submission time and task context, defaulting to 0 and
 * SchedulerDefaults.defaultTaskContext.
 */
package unnamed

abstract class TimedTask constructor(
    @JvmField var submissionTime: Long,
    @JvmField var taskContext: TaskContext
) : Runnable {

    constructor(): this(0L, SchedulerDefaults.defaultTaskContext)
}
