// Stand-ins for Fabric Loader's entrypoint interfaces and sides.
package net.fabricmc.api

interface ModInitializer {
    fun onInitialize()
}

interface ClientModInitializer {
    fun onInitializeClient()
}

enum class EnvType {
    CLIENT,
    SERVER
}
