package executor

import java.util.concurrent.ThreadFactory

enum class ThreadPoolType { UNRESTRICTED_POOL_SIZE, RESTRICTED_POOL_SIZE, SCHEDULED_POOL }

fun newThreadFactory(name: String) = ThreadFactory { runnable -> Thread(runnable, name) }
