/*
 * Runs a Callable inside a FutureTask that stores the returned value in result; the finally block
 * counts down the one-count latch even when the call throws.
 */
package unnamed

import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask

class AsyncResult<T>(callable: Callable<T>) {

        private var result: T? = null

        private var latch: CountDownLatch? = CountDownLatch(1)

        init {
            FutureTask<Void> {
                try {
                    result = callable.call()
                } finally {
                    latch?.countDown()
                }
                null
            }.run {
                com.facebook.b.m().execute(this)
            }
        }
    }
