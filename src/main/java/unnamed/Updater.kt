package unnamed

/** Follows the controller's update state once started: a new update that finished loading is launched by a reload. */
class Updater {
    private var delegate: UpdateDelegate? = null
    private var started = false

    fun setDelegate(delegate: UpdateDelegate) {
        this.delegate = delegate
    }

    fun start() {
        started = true
    }

    fun notifyState(state: UpdateDelegate.State) {
        val delegate = delegate ?: return
        if (!started || state != UpdateDelegate.State.NEW_UPDATE_LOADED) return
        delegate.reload(object : UpdateDelegate.Callback {
            override fun onSuccess() = Logger.info("Updater", "Reloaded with the new update")
            override fun onFailure(error: Exception) = Logger.warn("Updater", "Reload failed: ${error.message}")
        })
    }
}
