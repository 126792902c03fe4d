/*
 * Hooks the shared config logic into Fabric's server lifecycle. Shared setup runs once at mod
 * init, and server start, server stop, world load and data pack content sync each forward to
 * ConfigSync or KittyConfigMcPlugin.
 */
package uwu.serenity.kittyconfig.minecraft.fabric

import net.fabricmc.api.EnvType
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents
import net.fabricmc.loader.api.FabricLoader

import uwu.serenity.kittyconfig.minecraft.KittyConfigMc
import uwu.serenity.kittyconfig.minecraft.KittyConfigMcPlugin
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync

class KittyConfigFabric : ModInitializer {
    override fun onInitialize() {
        KittyConfigMc.init()
        ServerLifecycleEvents.SERVER_STARTED.register(ConfigSync::startServer)
        // Sync shutdown runs before the level configs are unloaded.
        ServerLifecycleEvents.SERVER_STOPPING.register {
            ConfigSync.closeServer()
            KittyConfigMcPlugin.unloadLevelConfigs()
        }
        // This fires for each loaded world, so loadLevelConfigs can run several times per server.
        // The flag tells it whether the game runs in the client environment.
        ServerWorldEvents.LOAD.register { server, _ ->
            KittyConfigMcPlugin.loadLevelConfigs(server, FabricLoader.getInstance().environmentType == EnvType.CLIENT)
        }
        ServerLifecycleEvents.SYNC_DATA_PACK_CONTENTS.register { handler, joined ->
            // Only resync on data pack reloads, not when a player joins
            if (!joined) {
                ConfigSync.resyncConfigs(handler)
            }
        }
    }
}
