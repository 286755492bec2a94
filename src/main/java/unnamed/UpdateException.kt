package unnamed

/** A failed check, download or relaunch of an update. */
class UpdateException(message: String) : Exception(message)
