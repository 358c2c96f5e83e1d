package unnamed

import java.util.concurrent.Future

/**
 * Runs the runnable on the shared executor, ThreadPoolHolder's pool (made on first use).
 */
fun submit(runnable: Runnable): Future<*> {
    return ThreadPoolHolder.getExecutor().submit(runnable)
}
