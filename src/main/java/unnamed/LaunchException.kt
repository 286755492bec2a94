package unnamed

/** An update that could not be launched. */
class LaunchException(message: String) : Exception(message)
