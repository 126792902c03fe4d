package uwu.serenity.example

import net.minecraft.class_2960

import uwu.serenity.kittyconfig.Config
import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.minecraft.LevelConfig
import uwu.serenity.kittyconfig.minecraft.SyncToClient
import uwu.serenity.kittyconfig.minecraft.ValidResourceLocation

/**
 * The example mod's global config; a client that can't apply it is disconnected.
 */
@SyncToClient(disconnectOnError = true)
@Config("example/common")
object ExampleCommonConfig : KittyConfig {
    /**
     * The check is what makes a value such as "Bad Block" fail when read; the value itself is
     * still set.
     */
    @ValidResourceLocation
    var favouriteBlock = "minecraft:stone"

    /**
     * The !! makes the object fail to initialise if the id does not parse.
     */
    var catBiome: class_2960 = class_2960.method_12829("plains")!!

    /**
     * The tests take 3 as the client's own value after leaving a server or a quarantine.
     */
    var maxCats = 3
}

/**
 * The example mod's per-world config.
 */
@SyncToClient
@LevelConfig
@Config("example/world")
object ExampleWorldConfig : KittyConfig {
    var catSpawnChance = 0.25
}
