package com.mellador.payment.sdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Runs work on the main thread or in the background.
 */
object DelayedExecutor {
    private val main = Handler(Looper.getMainLooper())
    // Daemon threads, so pending polls never keep the process alive.
    private val pool = Executors.newScheduledThreadPool(4) { r -> Thread(r, "payment-sdk").apply { isDaemon = true } }

    fun runOnMainThread(fn: () -> Unit) { main.post(fn) }

    fun execute(fn: () -> Unit) { pool.execute(fn) }

    // Main thread after ms milliseconds.
    fun schedule(ms: Long, fn: () -> Unit) { main.postDelayed(fn, ms) }

    // Background, every `seconds` seconds (first run after one period) until the future is cancelled.
    fun scheduleRepeating(seconds: Long, fn: () -> Unit): ScheduledFuture<*> =
        pool.scheduleWithFixedDelay(fn, seconds, seconds, TimeUnit.SECONDS)

    // Loads in the background, then hands the result (null if loading threw) to the main thread.
    fun <T> execute(task: TaskCallback<T>) {
        execute {
            val result = runCatching { task.load() }.getOrNull()
            runOnMainThread { task.onResult(result) }
        }
    }

    fun <A, B> execute(task: TaskRunner<A, B>) {
        execute {
            val result = runCatching { task.run() }.getOrNull()
            val tokens = runCatching { task.loadTokens() }.getOrNull()
            runOnMainThread { task.onResult(result, tokens) }
        }
    }

    interface TaskCallback<T> {
        fun load(): T?
        fun onResult(result: T?)
    }

    interface TaskRunner<A, B> {
        fun run(): A?
        fun loadTokens(): B?
        fun onResult(result: A?, tokens: B?)
    }
}
