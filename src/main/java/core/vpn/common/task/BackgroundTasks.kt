package core.vpn.common.task

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The scope of the SDK's background work. */
object BackgroundTasks {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
