package tunnel.core.engine.acl.rule

/** Stand-in for the tunnel engine's ACL choice: the route list in use (none: proxy DNS for all). */
object Acl {
    var route: String? = null
}
