// Stand-in for Fabric API's client connection events.
package net.fabricmc.fabric.api.client.networking.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_310
import net.minecraft.class_634

object ClientPlayConnectionEvents {
    val DISCONNECT = Event<(class_634, class_310) -> Unit>()
}
