package tunnel.core.engine

/** Stand-in for the tunnel engine's list of its native executables (none run here). */
object ProcessNames {
    /** Executable names of the engine's own helper processes; no process of this machine has them. */
    val names: Set<String> = setOf("libtun2socks.so", "libsslocal.so", "libacl-dispatcher.so")
}
