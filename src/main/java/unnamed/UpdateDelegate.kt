/*
 * Gives the Updater the controller's update state and launch data, plus the calls that load,
 * reload and report launches; reload answers through Callback.
 */
package unnamed

/** What the controller lets its [Updater] see and do. */
interface UpdateDelegate {
    enum class State { IDLE, NEW_UPDATE_LOADING, NEW_UPDATE_LOADED }

    interface Callback {
        fun onSuccess()
        fun onFailure(error: Exception)
    }

    val state: State
    val checkOnLaunch: String
    val launchAttempts: Int

    fun loadNewUpdate()
    fun reload(callback: Callback)
    fun onLaunchSucceeded()
    fun onLaunchFailed()
    fun rethrowLaunchError(error: Exception)
}
