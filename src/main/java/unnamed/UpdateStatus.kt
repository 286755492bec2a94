package unnamed

/** An update's state, stored in the updates table under [value]. */
enum class UpdateStatus(val value: String) {
    READY("ready"),
    EMBEDDED("embedded"),
    DOWNLOADING("downloading"),
    FAILED("failed"),
    DEVELOPMENT("development");

    companion object {
        fun fromValue(value: String): UpdateStatus = entries.first { it.value == value }
    }
}
