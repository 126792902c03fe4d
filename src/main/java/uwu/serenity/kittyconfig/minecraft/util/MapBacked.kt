package uwu.serenity.kittyconfig.minecraft.util

import kotlin.properties.ReadOnlyProperty

/**
 * A read-only property computed once per receiver and kept in a backing map.
 */
fun <R : Any, T> mapBacked(compute: (R) -> T): ReadOnlyProperty<R, T> {
    // Receivers are held strongly, so an entry stays for the life of the property.
    val values = HashMap<R, T>()
    // compute runs under the lock, so each receiver is computed at most once.
    return ReadOnlyProperty { receiver, _ -> synchronized(values) { values.getOrPut(receiver) { compute(receiver) } } }
}
