/*
 * A page remembers the last task factory it launched, so retryLastTask can build and run that task
 * again with the same retry setting. On attach, a page inside a parent sheet is told about it. On
 * each resume, a page that needs the location asks its host through the callbacks it was given.
 */
package unnamed

import android.content.Context
import it.fenvivo.generic.activities.base.BaseActivity
import it.fenvivo.generic.fragments.base.BaseBottomSheetDialogFragment
import java.util.concurrent.Future

/**
 * Base of the pages shown inside a host sheet (BaseBottomSheetFragment), such as the tracker's stop
 * list and stop times: it knows its host, keeps the last task so it can be run again, and asks the
 * host for the location when the page needs it.
 */
abstract class ChildFragmentCallback : BaseBottomSheetDialogFragment() {

    private var hostCallbacks: HostCallbacks? = null
    /**
     * Kept as a factory rather than a task, so each retry gets a newly built task.
     */
    private var lastTask: (() -> LocalBroadcastTask)? = null
    private var lastTaskRetryable = false

    val fragmentContext: Context?
        get() = appContext

    val baseActivity: BaseActivity?
        get() = baseActivityThis

    fun setHostCallbacks(callbacks: HostCallbacks) {
        hostCallbacks = callbacks
    }

    /** Called on attach when the page sits in a host sheet. */
    open fun onParentFragmentAttached(parent: BaseBottomSheetFragment) {
    }

    /** Pages that show things near the user return true. */
    open fun requiresLocation(): Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (parentFragment as? BaseBottomSheetFragment)?.let { onParentFragmentAttached(it) }
    }

    override fun onResume() {
        super.onResume()
        if (requiresLocation()) {
            // Asked on every resume; with no host callbacks set, nothing is asked.
            hostCallbacks?.requestHostAction()
        }
    }

    override fun clearContent() {
    }

    /**
     * Does nothing here; retryLastTask is the way to run a failed task again.
     */
    override fun retryTask(taskTag: String, page: Int) {
    }

    /** Runs the task built by unit and remembers it for retryLastTask. */
    fun launchTaskFromUnit(
        unit: () -> LocalBroadcastTask,
        isRetryable: Boolean = false,
        onNoConnection: ((String, Boolean) -> Unit)? = null
    ): Future<*>? {
        lastTask = unit
        lastTaskRetryable = isRetryable
        return launch(unit, isRetryable, onNoConnection)
    }

    /** Builds and runs the last launched task again; does nothing before the first one. */
    fun retryLastTask() {
        val unit = lastTask ?: return
        // The onNoConnection handler given at launch is not passed on to the retry.
        launch(unit, lastTaskRetryable)
    }

    fun showConnectionError(isRetryable: Boolean, taskTag: String? = "", page: Int = 1) {
        // A null tag is passed on as an empty one.
        onConnectionError(isRetryable, taskTag ?: "", page)
    }

    /** The content is in place: the progress bar goes away. */
    fun updateViewState() {
        hideProgress()
    }
}
