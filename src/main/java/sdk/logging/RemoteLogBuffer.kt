/*
 * Collects remote log entries for one SDK instance and writes them to its repository in batches.
 * log passes each call to a single background thread, which builds the entry under lock and calls
 * flushBuffer once 30 entries have built up. flushBuffer moves the buffered entries into
 * pendingQueue as one batch, and scheduleFlush drains that queue on the instance's task handler.
 */
package sdk.logging

import java.util.concurrent.atomic.AtomicBoolean
import utils.TimeUtils
import android.content.Context
import app.core.ComponentProvider
import model.SdkInstance
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import logs.LogData
import logs.LogEntry
import logs.LogEntryData

internal class RemoteLogBuffer(
    private val context: Context,
    private val sdkInstance: SdkInstance
) {

    private val logBuffer = Collections.synchronizedList(mutableListOf<LogEntry>())

    private val lock = Any()

    /**
     * Counts entries added since the last flush, and is reset together with the buffer clear.
     */
    private var pendingCount = 0

    /**
     * A single thread, so entries are built and added in the order log was called.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private val pendingQueue: LinkedBlockingQueue<List<LogEntry>> = LinkedBlockingQueue()

    private val isFlushing = AtomicBoolean(false)

    fun log(
        level: Int,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    ) {
        val runnable = Runnable {
            addLogEntry(level, message, logData, throwable)
        }
        executor.submit(runnable)
    }

    private fun addLogEntry(
        level: Int,
        message: String,
        logData: List<LogData>,
        throwable: Throwable?
    ) {
        synchronized(lock) {
            try {
                if (message.isBlank()) {
                    return
                }
                // Unknown levels are named "verbose"; the stack trace is empty for a null
                // throwable or for one whose cause chain holds an UnknownHostException.
                val entry = LogEntry(
                    level = LogLevelNames.names[level] ?: "verbose",
                    time = TimeUtils.getCurrentTimeStamp(),
                    data = LogEntryData(
                        message,
                        logData,
                        LogUtils.getStackTraceString(throwable)
                    )
                )
                logBuffer += entry
                // Reaching 30 flushes. flushBuffer takes lock again, which synchronized allows on
                // the same thread.
                pendingCount++
                if (pendingCount == 30) {
                    flushBuffer()
                }
            } catch (_: Throwable) {
            }
        }
    }

    fun flushBuffer() {
        // flushBuffer can also be called from outside the lock, so the copy and clear take it to
        // stay atomic with addLogEntry.
        val copy = synchronized(lock) {
            ArrayList(logBuffer).also {
                pendingCount = 0
                logBuffer.clear()
            }
        }
        // An empty buffer still queues an empty batch.
        pendingQueue.put(copy)
        val isCurrentlyFlushing = isFlushing.get()
        if (isCurrentlyFlushing.not()) {
            scheduleFlush()
        }
    }

    private fun scheduleFlush() {
        try {
            val runnable = Runnable {
                try {
                    isFlushing.set(true)
                    var copy = pendingQueue.poll()
                    while (copy != null) {
                        ComponentProvider.getRepository(context, sdkInstance)
                            .updateLogs(copy)
                        copy = pendingQueue.poll()
                    }
                } catch (_: Throwable) {
                }
                // Cleared even when a write fails, so a later flushBuffer can schedule a new
                // drain.
                isFlushing.set(false)
            }
            sdkInstance.taskHandler.addTaskToQueue(runnable)
        } catch (_: Throwable) {
        }
    }
}
