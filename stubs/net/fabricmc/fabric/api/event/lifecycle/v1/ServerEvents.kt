// Stand-ins for Fabric API's server lifecycle and world events.
package net.fabricmc.fabric.api.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

object ServerLifecycleEvents {
    val SERVER_STARTED = Event<(MinecraftServer) -> Unit>()
    val SERVER_STOPPING = Event<(MinecraftServer) -> Unit>()

    /**
     * Fired for each player when data packs are sent: on joining, and on a reload.
     */
    val SYNC_DATA_PACK_CONTENTS = Event<(player: class_3222, joined: Boolean) -> Unit>()
}

object ServerWorldEvents {
    val LOAD = Event<(MinecraftServer, class_3218) -> Unit>()
}
