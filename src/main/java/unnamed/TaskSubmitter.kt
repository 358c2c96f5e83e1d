package unnamed

import java.util.concurrent.Future

/**
 * Runs the runnable on the shared executor, which must be set beforehand or this throws.
 */
fun submit2(runnable: Runnable): Future<*> {
    return MyExecutor.executor!!.submit(runnable)
}
