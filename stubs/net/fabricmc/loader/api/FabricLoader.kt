// Stand-in for Fabric Loader: the start sets the side and the config folder.
package net.fabricmc.loader.api

import java.nio.file.Path

import net.fabricmc.api.EnvType

class FabricLoader(val environmentType: EnvType, val configDir: Path) {
    companion object {
        lateinit var current: FabricLoader

        @JvmStatic
        fun getInstance() = current
    }
}
