/*
 * Clears AppStorage's private static instance field by reflection, then initializes it again with
 * the current test's Application and returns that new storage.
 */
package unnamed

import org.robolectric.RuntimeEnvironment

/**
 * Robolectric starts a new Application for every test while statics live on: AppStorage, a process-wide
 * singleton, is made anew for the test's Application (as a new process would).
 */
fun freshStorage(): AppStorage {
    AppStorage::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return AppStorage.initialize(RuntimeEnvironment.getApplication())
}
