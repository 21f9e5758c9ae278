package task

/** A named job; only one sync task of a name runs or waits at a time. */
class Task(val name: String, val isSync: Boolean, val block: () -> Unit)
