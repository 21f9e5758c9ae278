package global

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ThreadUtils {
    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private val pool: ExecutorService by lazy { Executors.newCachedThreadPool() }
    fun getExecutor(): ExecutorService = pool
}
