/*
 * Both calls take no arguments and return nothing; the host decides what they do.
 */
package unnamed

/**
 * Host of the Green Apes fragment: opens the Green Apes app for the connection and forgets the
 * username received from it.
 */
interface GreenApesIntegrationListener {
    fun onConnectRequested()

    fun clearUsername()
}
