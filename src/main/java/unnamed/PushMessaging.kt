/*
 * Persists the subscribed topics as a string set in private preferences, behind one lazily built
 * instance per process.
 */
package unnamed

import android.content.Context

/**
 * The app's push topics. Firebase/HMS messaging is a host service, so this plain stand-in keeps
 * the topics the app subscribes to in its preferences, where the host can read them.
 */
class PushMessaging private constructor(context: Context) {

    /**
     * Holding the application context keeps the singleton from pinning the context that first
     * created it.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Topics subscribed so far. */
    val topics: Set<String>
        get() = prefs.getStringSet(KEY_TOPICS, emptySet())!!.toSet()

    /** Adds the topic; subscribing twice to the same topic keeps one entry. */
    @Synchronized
    fun subscribeToTopic(topic: String) {
        // Writes a new set made of the stored topics plus this one, so the set read from
        // preferences is never changed in place. apply saves asynchronously.
        prefs.edit().putStringSet(KEY_TOPICS, topics + topic).apply()
    }

    companion object {
        private const val PREFS_NAME = "push_messaging"
        private const val KEY_TOPICS = "key_topics"

        @Volatile
        private var instance: PushMessaging? = null

        fun getInstance(context: Context): PushMessaging {
            // Double-checked locking: the volatile field is read without the lock. Only a null
            // result takes the lock and checks again, so concurrent first calls build one
            // instance.
            return instance ?: synchronized(PushMessaging::class.java) {
                instance ?: PushMessaging(context).also { instance = it }
            }
        }
    }
}
