package unnamed

/** Picks the update to launch. */
internal interface SelectionPolicy {
    fun select(updates: List<UpdateRecord>): UpdateRecord?
}
