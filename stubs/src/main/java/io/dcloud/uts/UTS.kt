/*
 * Stand-in for the uni-app UTS runtime, which the host app brings and no registry serves: only
 * the members that the plugin parts call.
 */
package io.dcloud.uts

/** A JS array: a list with push, length and index access. */
class UTSArray<T> : ArrayList<T>() {
    val length: Int
        get() = size

    fun push(item: T): Int {
        add(item)
        return size
    }
}

/** A JS object: values by key. */
class UTSJSONObject {
    private val values = LinkedHashMap<String, Any?>()

    operator fun get(key: String): Any? = values[key]

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }
}

/** A new empty object, as the `{}` literal of a page's script. */
fun _uO(): UTSJSONObject = UTSJSONObject()

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}

/** JS Number.prototype.toString(radix): a whole value has no fraction, 3.0 gives "3". */
fun Any?.toString(radix: Int): String {
    if (this is Number) {
        val value = toDouble()
        if (value == Math.floor(value) && !value.isInfinite()) {
            return java.lang.Long.toString(value.toLong(), radix)
        }
    }
    // A number with a fraction comes back in decimal whatever the radix, unlike JS, where
    // (2.5).toString(2) gives "10.1".
    return this.toString()
}
