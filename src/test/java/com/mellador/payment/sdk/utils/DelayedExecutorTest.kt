/*
 * Runs under Robolectric to check that a task scheduled with DelayedExecutor.scheduleRepeating
 * keeps repeating until it cancels its own future, after which no further run occurs.
 */
package com.mellador.payment.sdk.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class DelayedExecutorTest {

    @Test
    fun repeatingTaskPollsUntilItCancelsItself() {
        val runs = AtomicInteger()
        val stopped = CountDownLatch(1)
        lateinit var task: ScheduledFuture<*>
        // The way TokenVerifier polls: keep going until the task cancels itself.
        task = DelayedExecutor.scheduleRepeating(1L) {
            if (runs.incrementAndGet() == 2) {
                task.cancel(false)
                stopped.countDown()
            }
        }
        assertTrue(stopped.await(5, TimeUnit.SECONDS))
        // The 1.5 s wait gives any extra run time to happen, so a count still at 2 shows the
        // cancel held.
        Thread.sleep(1500)
        assertEquals(2, runs.get())
    }
}
