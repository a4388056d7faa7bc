package tunnel.core.engine.process

/** Stand-in for the tunnel engine's native process pool: no process is started, so [onFail] is never called. */
class ProcessPool(val onFail: () -> Unit) {
    fun stop() {}
}
