package uwu.serenity.kittyconfig.minecraft

import org.slf4j.LoggerFactory

import uwu.serenity.kittyconfig.ConfigIO
import uwu.serenity.kittyconfig.minecraft.config.KittyConfigConfig
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync

object KittyConfigMc {
    private val logger = LoggerFactory.getLogger("KittyConfig")

    /**
     * The mod's own config is loaded first, so the edit permissions are in place before anyone
     * joins.
     */
    fun init() {
        ConfigIO.load(KittyConfigConfig)
        // The channel registers its packets when it is created, which must happen before any
        // connection.
        ConfigSync.CHANNEL
    }

    /**
     * Both go to the same "KittyConfig" logger as ConfigIO.
     */
    fun info(message: String, vararg args: Any?) = logger.info(message, *args)

    fun error(message: String, vararg args: Any?) = logger.error(message, *args)
}
