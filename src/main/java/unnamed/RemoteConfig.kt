/*
 * Keeps two maps, fetched and active. fetch loads the defaults into fetched and returns a
 * completed task; activate moves them into active; getString reads active, then the defaults, then
 * "". Defaults are read from R.raw.config through AppStorage's context on every call. The public
 * operations synchronise on the single instance.
 */
package unnamed

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import it.fenvivo.generic.R
import org.xms.f.remoteconfig.ExtensionRemoteConfigSettings

/**
 * The app's remote config. Firebase/AGC Remote Config is a host service, so this plain stand-in
 * serves the app's own defaults: "teseo_configs" is the bundled R.raw.config, and a fetch
 * completes at once with those values.
 */
class RemoteConfig private constructor() {

    var configSettings: ExtensionRemoteConfigSettings? = null
        private set

    private val fetched = HashMap<String, String>()
    private val active = HashMap<String, String>()

    fun setConfigSettings(settings: ExtensionRemoteConfigSettings) {
        configSettings = settings
    }

    /**
     * Takes the defaults as the fetched values; nothing is asked of a server. The returned task
     * is already successful.
     */
    @Synchronized
    fun fetch(cacheExpirationSeconds: Long): Task<Void?> {
        fetched.clear()
        fetched.putAll(defaults())
        return Tasks.forResult(null)
    }

    /** Makes the last fetched values the active ones; true when there was something to apply. */
    @Synchronized
    fun activate(): Boolean {
        // Calling activate twice returns true and then false, because the first call empties
        // fetched; active keeps its values.
        if (fetched.isEmpty()) return false
        active.putAll(fetched)
        fetched.clear()
        return true
    }

    /** Active value, else the default, else "" as Remote Config gives for an unknown key. */
    @Synchronized
    fun getString(key: String): String {
        // Before any fetch, teseo_configs still resolves to the raw config through the defaults.
        return active[key] ?: defaults()[key] ?: ""
    }

    private fun defaults(): Map<String, String> {
        // With no context in AppStorage there are no defaults. fetch then leaves fetched empty,
        // activate returns false and getString gives "".
        val ctx = AppStorage.getInstance().ctx ?: return emptyMap()
        return mapOf(KEY_TESEO_CONFIGS to readRawResource(ctx, R.raw.config))
    }

    companion object {
        const val KEY_TESEO_CONFIGS = "teseo_configs"

        @Volatile
        private var instance: RemoteConfig? = null

        fun getInstance(): RemoteConfig {
            return instance ?: synchronized(RemoteConfig::class.java) {
                instance ?: RemoteConfig().also { instance = it }
            }
        }
    }
}
