/*
 * Base Runnable for a background request that announces its start and its result. run broadcasts
 * "action_task_started" locally, calls performRequest on the thread that runs it, then either
 * gives the response straight to each registered TaskListener or broadcasts "action_task_finished"
 * with the tag, response and owner. Subclasses supply the tag and the request and can add extras
 * to either broadcast.
 */
package unnamed

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import it.fenvivo.generic.rest.response.base.Response
import java.lang.ref.WeakReference

abstract class LocalBroadcastTask(ctx: Context) : Runnable {

    companion object

    /**
     * Held weakly so a queued task does not keep an activity or fragment context alive; once
     * collected, the broadcasts are skipped.
     */
    private val contextRef = WeakReference<Context>(ctx)

    protected val context: Context?
        get() = contextRef.get()


    private fun broadcastFinished(response:Response?)
    {
        val intent = Intent("action_task_finished")
        intent.putExtra("extra_task_tag",getTaskTag())
        intent.putExtra("extra_response",response)
        intent.putExtra("extra_task_owner",owner)
        addFinishExtras(intent)
        // If the context has been collected, the finished broadcast is silently skipped.
        contextRef.get()?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
    }


    protected open fun addStartExtras(intent:Intent) {
    }


    protected open fun addFinishExtras(intent: Intent) {
    }


    private fun broadcastStarted() {
        val intent = Intent("action_task_started")
        intent.putExtra("extra_task_tag",getTaskTag())
        intent.putExtra("extra_task_owner",owner)
        addStartExtras(intent)
        contextRef.get()?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
    }


    abstract fun getTaskTag() : String


    abstract fun performRequest() : Response?

    override fun run() {
        broadcastStarted()
        val response  = performRequest()
        // When listeners is set, no finished broadcast is sent at all, so receivers never see the
        // result; an empty list means nobody is told.
        if(listeners!=null) listeners!!.forEach { it.onTaskFinished(getTaskTag(),response) }
        else broadcastFinished(response)
    }

    interface TaskListener {
        fun onTaskFinished(taskTag:String, response: Response?)
    }

    /**
     * Null by default, which selects the broadcast path in run.
     */
    var listeners:ArrayList<TaskListener>?=null

    /** Who started the task (BaseFragment.launchTask names the fragment), sent with its broadcasts. */
    var owner:String?=null

}
