package tasks

import android.content.Context
import java.util.Collections
import java.util.concurrent.Executors
import model.SdkInstance
import task.Task

/** Runs an instance's tasks one after another on a background thread. */
class TaskManager(@Suppress("UNUSED_PARAMETER") context: Context?, private val sdkInstance: SdkInstance) {

    private val tag = "Core_TaskManager"
    private val executor = Executors.newSingleThreadExecutor()
    private val queuedSyncTasks = Collections.synchronizedSet(mutableSetOf<String>())

    /** Queues [task]; false when it is a sync task and one of its name is already queued. */
    fun submit(task: Task): Boolean {
        if (task.isSync && !queuedSyncTasks.add(task.name)) {
            sdkInstance.logger.log { "$tag submit() : ${task.name} already queued" }
            return false
        }
        executor.execute {
            try {
                task.block()
            } catch (t: Throwable) {
                sdkInstance.logger.log(1, t) { "$tag submit() : ${task.name}" }
            } finally {
                if (task.isSync) queuedSyncTasks.remove(task.name)
            }
        }
        return true
    }

    fun submitSync(task: Task) = submit(task)

    fun submit(block: () -> Unit) = submit(Task("TASK", false, block))

    fun execute(block: () -> Unit) = submit(block)

    fun addTaskToQueue(runnable: Runnable) = submit { runnable.run() }
}
