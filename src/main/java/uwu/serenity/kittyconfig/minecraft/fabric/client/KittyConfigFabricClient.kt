/*
 * Client-side Fabric entry point whose only job is to tell ConfigSyncClient when the play
 * connection disconnects, through the DISCONNECT event.
 */
package uwu.serenity.kittyconfig.minecraft.fabric.client

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents

import uwu.serenity.kittyconfig.minecraft.sync.client.ConfigSyncClient

class KittyConfigFabricClient : ClientModInitializer {
    override fun onInitializeClient() {
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ ->
            ConfigSyncClient.onLeaveServer()
        }
    }
}
