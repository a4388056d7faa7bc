package core.app.base.util.helpers

object ListUtils {

    /** The elements from [from] up to [to] (exclusive), both clamped to the list's bounds. */
    fun <T> slice(list: List<T>, from: Int, to: Int): List<T> {
        val start = from.coerceIn(0, list.size)
        return list.subList(start, to.coerceIn(start, list.size))
    }
}
