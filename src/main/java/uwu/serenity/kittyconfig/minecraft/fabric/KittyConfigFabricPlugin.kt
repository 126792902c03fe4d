/*
 * Binds the shared plugin to Fabric, giving it the loader's config directory and whether the game
 * runs as a client.
 */
package uwu.serenity.kittyconfig.minecraft.fabric

import net.fabricmc.api.EnvType
import net.fabricmc.loader.api.FabricLoader

import uwu.serenity.kittyconfig.minecraft.KittyConfigMcPlugin

@Suppress("UNUSED")
class KittyConfigFabricPlugin : KittyConfigMcPlugin(
    FabricLoader.getInstance().configDir,
    FabricLoader.getInstance().environmentType == EnvType.CLIENT
)
