/*
 * Five host callbacks: one reports readiness, the others ask for checked or forced navigation.
 */
package unnamed

/**
 * Host of the splash fragment: the fragment reports readiness and asks for navigation through it.
 */
interface SplashListener {
    fun onReady()

    fun onCheckNavigationCallback()

    fun onCheckNavigationWithoutForce()

    fun onForceNavigationWhenReady()

    fun onForceNavigationCallback()
}
