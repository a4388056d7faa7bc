package app.init

/** Stand-in for the shared common library's start-up wrapper: nothing to set up here. */
object CommonWrapper {
    fun init() {}
}
