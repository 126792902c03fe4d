// Stand-in for Fabric API's event: the host calls the registered listeners where the game fires it.
package net.fabricmc.fabric.api.event

import java.util.concurrent.CopyOnWriteArrayList

class Event<T> {
    val listeners: MutableList<T> = CopyOnWriteArrayList()

    fun register(listener: T) {
        listeners += listener
    }
}
