package unnamed

/** The newest launchable update that has no failed launch (the rows come newest first). */
internal class UpdateSelectionPolicy : SelectionPolicy {
    override fun select(updates: List<UpdateRecord>): UpdateRecord? = updates.firstOrNull { it.failedLaunchCount == 0 }
}
