/*
 * Runs a Runnable; as a fun interface it can be given as a lambda.
 */
package tasks

fun interface TaskExecutor {
    fun execute(runnable: Runnable)
}
