package unnamed

import kotlinx.coroutines.CoroutineScope

/** The coroutine scope a component runs its background work in. */
typealias AppScope = CoroutineScope
