/*
 * Base for a node tied to one job: it is always active, has no parent handle, and on detach hands
 * itself back to the job.
 */
package unnamed

abstract class AbstractJobNode<out J : JobContract>(
	@JvmField
	val job: J
) : JobBase(), JobHandle, JobCallback {

    override fun detachFromJob() {
		(this.job as kotlinx.coroutines.JobSupport).M(this)
	}

	override fun getParentHandle(): kotlinx.coroutines.t? {
		return null
	}

	override val isActive: Boolean
		get() = true
}
