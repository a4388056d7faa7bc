package tools.diagnostics.log.event

import android.util.Log

/** Stand-in for the diagnostics event log service: events are only logged, nothing is uploaded. */
object EventLog {
    fun record(event: String) {
        Log.i("EventLog", event)
    }
}
