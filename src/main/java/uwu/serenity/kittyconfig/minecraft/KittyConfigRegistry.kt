package uwu.serenity.kittyconfig.minecraft

import java.util.concurrent.ConcurrentHashMap

import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.id

object KittyConfigRegistry {
    /**
     * Keyed by id; a second object with an id already taken is not kept.
     */
    private val configs = ConcurrentHashMap<String, KittyConfig>()
    private val syncedConfigs = ConcurrentHashMap<KittyConfig, SyncToClient>()

    /**
     * The configs that the server sends to clients, with the annotation that asked for it.
     */
    val configsToSync: Map<KittyConfig, SyncToClient> get() = syncedConfigs

    /**
     * A live view of the map, not a copy.
     */
    val all: Collection<KittyConfig> get() = configs.values

    operator fun get(id: String): KittyConfig? = configs[id]

    /**
     * Registers a config the first time it is seen.
     */
    fun tryRegister(config: KittyConfig) {
        // A config already seen by id is left as it was, along with its sync annotation.
        if (configs.putIfAbsent(config.id, config) != null) return
        config.javaClass.getAnnotation(SyncToClient::class.java)?.let { syncedConfigs[config] = it }
    }
}
