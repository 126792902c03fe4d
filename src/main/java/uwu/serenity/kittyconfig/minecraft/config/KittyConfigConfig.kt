package uwu.serenity.kittyconfig.minecraft.config

import uwu.serenity.kittyconfig.Config
import uwu.serenity.kittyconfig.KittyConfig

/**
 * Who may edit the server's configs from a client.
 */
@Config("kittyconfig")
object KittyConfigConfig : KittyConfig {
    /**
     * -1 stands for the server's operator level.
     */
    var requiredPermissionLevel = -1

    /**
     * Names or UUIDs that may always edit.
     */
    var allowedPlayers = listOf<String>()

    /**
     * Names or UUIDs that may never edit, unless they are also allowed.
     */
    var deniedPlayers = listOf<String>()
}
