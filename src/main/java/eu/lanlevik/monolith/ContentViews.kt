/*
 * Shared helpers for background work and for posting to the main thread.
 */
package eu.lanlevik.monolith

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private const val TAG = "MonolithContent"

/** Общий однопоточный исполнитель для фоновой работы. */
val decoder: ExecutorService = Executors.newSingleThreadExecutor()

/**
 * Posts work to the main looper.
 */
internal val mainHandler = Handler(Looper.getMainLooper())
