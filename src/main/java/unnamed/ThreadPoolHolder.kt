/*
 * Lazily creates one executor shared by every caller, with double-checked locking on the
 * ThreadPoolExecutor class object.
 */
package unnamed

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ThreadPoolHolder {

	companion object {

		private var executor: ThreadPoolExecutor? = null

		private val CPU_COUNT = Runtime.getRuntime().availableProcessors()

		/**
		 * With 4 processors, the core size is 5 and the maximum is 9. Threads above the core size
		 * stop after 10 seconds idle.
		 */
		private val CORE_POOL_SIZE = CPU_COUNT + 1

		private val MAX_POOL_SIZE = CPU_COUNT * 2 + 1

		fun getExecutor(): ThreadPoolExecutor {
				if (executor == null) {
					synchronized(ThreadPoolExecutor::class.java) {
						if (executor == null) {
							executor = ThreadPoolExecutor(
								CORE_POOL_SIZE,
								MAX_POOL_SIZE,
								10,
								TimeUnit.SECONDS,
								LinkedBlockingQueue()
							)
						}
					}
				}
				return executor!!
			}

	}
}
