/*
 * TaskKt adds suspend entry points to Task that return null until a subclass overrides them. Its
 * companion keeps byte counters shared by every instance. accumulateAndPostProgress only posts
 * once overAllBytesRead and overAllTotalSize are set.
 */
package com.welvavex.util.android.task

import com.welvavex.common.util.StreamProgressTracker
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope

abstract class TaskKt<T : TaskResult<*>>(
    taskName: String?,
    taskIdGenerator: TaskIdGenerator?,
    taskResultStore: TaskResultStore<T>?
) : Task<T>(taskName, taskIdGenerator, taskResultStore) {

    open suspend fun runSuspendTask(coroutineScope: CoroutineScope): T? {
        return null
    }

    open suspend fun runSuspendTaskWithoutScope(): T? {
        return null
    }

    companion object {
        var overAllTotalSize: AtomicLong? = null
        var overAllBytesRead: AtomicLong? = null

        // True if a live task of the given simple class name has no result yet
        @JvmStatic
        fun isTaskRunning(className: String?): Boolean {
            if (LIVE_TASKS.isNotEmpty()) {
                val foundInLiveTasks =
                    LIVE_TASKS.values
                        .filter { it::class.simpleName == className }
                foundInLiveTasks.forEach {
                    if (it.result == null) {
                        return true
                    }
                }
            }
            return false
        }

        private const val byteIncrementer = 1000000L
        private var lastByteCount: Long = 0
        private var startBytes: Long = 0

        // Adds the bytes to the overall count and posts progress once more than byteIncrementer bytes have passed
        @Synchronized
        fun accumulateAndPostProgress(
            bytes: Long,
            streamProgressTracker: StreamProgressTracker?
        ) {
            // A null counter yields 0, so nothing is posted.
            val currentBytes = overAllBytesRead?.addAndGet(bytes) ?: 0
            // The count fell below the last posted mark, so the threshold restarts from zero.
            if (currentBytes < lastByteCount) lastByteCount = 0
            val total = overAllTotalSize?.get() ?: 0
            // For example, lastByteCount 0 and currentBytes 1000001 posts, while 1000000 does not.
            if (total > 0 && currentBytes - lastByteCount > byteIncrementer) {
                lastByteCount = currentBytes
                // With startBytes 0, currentBytes 2000000 and total 8000000, progress is 25.
                val progress : Int = (startBytes + currentBytes).times(100).div(total).toInt()
                streamProgressTracker?.postSuspendProgress(progress)
            }
        }
    }
}
