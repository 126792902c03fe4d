/*
 * Tests the server side of config sync with a dedicated server run from a temporary directory and
 * test peers joining as clients. A joining peer first gets a SyncConfigsS2CPacket and reaches play
 * only after answering with ConfigSyncCompleteC2SPacket; play does both steps. The tests change
 * shared state such as ExampleCommonConfig and KittyConfigConfig, so each one puts back the values
 * it changed. Log lines are checked through the console.
 */
package uwu.serenity.kittyconfig

import java.util.UUID
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.reflect.full.declaredFunctions
import kotlin.reflect.jvm.isAccessible
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

import com.mojang.authlib.GameProfile
import net.minecraft.Connection
import net.minecraft.class_2960
import uwu.serenity.example.ExampleCommonConfig
import uwu.serenity.example.ExampleWorldConfig
import uwu.serenity.example.runServer
import uwu.serenity.kittyconfig.minecraft.KittyConfigRegistry
import uwu.serenity.kittyconfig.minecraft.config.KittyConfigConfig
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSyncCompleteC2SPacket
import uwu.serenity.kittyconfig.minecraft.sync.ConfigUpdateErrorsC2SPacket
import uwu.serenity.kittyconfig.minecraft.sync.EditConfigC2SPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.ConfigEditFailedS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.ConfigEditSuccessS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.FailedPermissionCheckS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.QuarantinedConfigsS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.SyncConfigsS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.UpdateConfigS2CPacket
import uwu.serenity.kittyconfig.validation.Severity

/**
 * A dedicated server from the start, with test peers joining it as clients.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServerTest {
    private val console = Console
    private val directory = createTempDirectory()
    /**
     * Port 0 lets the server take a free port, which join reads back from server.port.
     */
    private val server = runServer(directory, 0)

    private fun join(name: String) = Peer.join(server.port, name)

    private fun play(name: String) = join(name).apply {
        expect<SyncConfigsS2CPacket>()
        send(ConfigSyncCompleteC2SPacket(emptyMap()))
        assertEquals(Connection.PLAY, expect<String>())
    }

    @Test
    fun `the server starts the mod and its plugin registers the configs`() {
        // Starting the server alone must already have saved the library's own config in the config
        // folder.
        assertTrue(directory.resolve("config/kittyconfig.json5").exists())
        assertSame(KittyConfigConfig, KittyConfigRegistry["kittyconfig"])
        // KittyConfigConfig has no SyncToClient, so only the two example configs are synced.
        assertEquals(setOf(ExampleCommonConfig, ExampleWorldConfig), KittyConfigRegistry.configsToSync.keys)
    }

    @Test
    fun `configs are written with defaults and comments, and read back with their errors reported`() {
        val file = directory.resolve("config/example/common.json5")
        // The validator's comment sits above favouriteBlock, and catBiome is written as a plain
        // id.
        assertContains(file.readText(), "catBiome: \"plains\",\n    // Must be a valid resource location\n    favouriteBlock: \"minecraft:stone\"")
        file.writeText("{ favouriteBlock: \"Bad Block\", catBiome: \"kitty:meadow\", maxCats: 5 }")
        ConfigIO.load(ExampleCommonConfig)
        // The bad value is logged as an error, yet the other two values from the same file are
        // applied.
        console.waitFor("favouriteBlock: [ERROR] Bad Block is not a valid resource location")
        assertEquals(class_2960.method_12829("kitty:meadow"), ExampleCommonConfig.catBiome)
        assertEquals(5, ExampleCommonConfig.maxCats)

        // Deletes the file and restores the defaults so later tests start from the example's
        // values.
        file.deleteExisting()
        ExampleCommonConfig.favouriteBlock = "minecraft:stone"
        ExampleCommonConfig.maxCats = 3
    }

    @Test
    fun `a joining player gets the synced configs and plays once it answers`() {
        val bob = join("bob")
        val sync = bob.expect<SyncConfigsS2CPacket>()
        assertEquals(setOf("example/common", "example/world"), sync.configs.keys)
        // With the default permission settings, bob may not edit.
        assertFalse(sync.canEdit)
        bob.send(ConfigSyncCompleteC2SPacket(emptyMap()))
        assertEquals(Connection.PLAY, bob.expect<String>())
    }

    @Test
    fun `client errors disconnect only for configs that ask for it`() {
        val errors = listOf(ConfigSync.Error(Severity.ERROR, "path", "broken"))
        val carol = join("carol")
        carol.expect<SyncConfigsS2CPacket>()
        carol.send(ConfigSyncCompleteC2SPacket(mapOf("example/world" to errors)))
        // example/world does not set disconnectOnError, so its errors are logged and play goes on.
        assertEquals(Connection.PLAY, carol.expect<String>())
        carol.send(ConfigUpdateErrorsC2SPacket("example/world", errors))
        console.waitFor("Config sync error on client carol")
        // The reload sends an update, and errors reported for example/common, which sets
        // disconnectOnError, close the connection.
        server.reload()
        carol.expect<UpdateConfigS2CPacket>()
        carol.send(ConfigUpdateErrorsC2SPacket("example/common", errors))
        carol.expect<Closed>()

        val dave = join("dave")
        dave.expect<SyncConfigsS2CPacket>()
        dave.send(ConfigSyncCompleteC2SPacket(mapOf("example/common" to errors)))
        // The close reason lists each error as path, severity and message.
        assertContains(dave.expect<Closed>().reason, "path: [ERROR] broken")
    }

    @Test
    fun `a reload resyncs, and a config loaded again is broadcast`() {
        val erin = play("erin")
        server.reload()
        // A reload sends one update for each synced config in no fixed order, hence the set.
        assertEquals(setOf("example/common", "example/world"), List(2) { erin.expect<UpdateConfigS2CPacket>().id }.toSet())
        ConfigIO.load(ExampleWorldConfig)
        // Loading one config again broadcasts only that config.
        assertEquals("example/world", erin.expect<UpdateConfigS2CPacket>().id)
    }

    @Test
    fun `edits need permission, are checked, and are broadcast`() {
        val frank = play("frank")
        val edit = EditConfigC2SPacket("example/common", bytesWith(ExampleCommonConfig) { ExampleCommonConfig.maxCats = 9 })
        frank.send(edit)
        // Without permission the edit is refused.
        frank.expect<FailedPermissionCheckS2CPacket>()

        KittyConfigConfig.allowedPlayers = listOf("frank")
        frank.send(edit)
        frank.expect<ConfigEditSuccessS2CPacket>()
        // An accepted edit is answered first, then broadcast as an update, and the server's value
        // becomes 9.
        assertEquals("example/common", frank.expect<UpdateConfigS2CPacket>().id)
        assertEquals(9, ExampleCommonConfig.maxCats)

        frank.send(EditConfigC2SPacket("example/common", bytesWith(ExampleCommonConfig) { ExampleCommonConfig.favouriteBlock = "Bad Block" }))
        val failed = frank.expect<ConfigEditFailedS2CPacket>()
        assertEquals(listOf(ConfigSync.Error(Severity.ERROR, "favouriteBlock", "Bad Block is not a valid resource location")), failed.errors)
        // A failing edit is answered with its errors, and the server keeps the old favouriteBlock.
        assertEquals("minecraft:stone", ExampleCommonConfig.favouriteBlock)

        KittyConfigConfig.allowedPlayers = emptyList()
        ExampleCommonConfig.maxCats = 3
    }

    @Test
    fun `the allowed list wins, the denied list beats the level, and -1 is the operator level`() {
        // The check is private, so reflection calls it with the server and a profile for bob.
        val isAllowedToEdit = ConfigSync::class.declaredFunctions.single { it.name == "isAllowedToEdit" }.apply { isAccessible = true }
        val bob = GameProfile(UUID.randomUUID(), "bob")
        fun allowed(level: Int, allowed: List<String>, denied: List<String>): Boolean {
            KittyConfigConfig.requiredPermissionLevel = level
            KittyConfigConfig.allowedPlayers = allowed
            KittyConfigConfig.deniedPlayers = denied
            return isAllowedToEdit.call(ConfigSync, server, bob) as Boolean
        }
        // With -1 and empty lists, bob is refused; at level 0 he is allowed; the denied list beats
        // level 0; the allowed list beats the denied list.
        assertFalse(allowed(-1, emptyList(), emptyList()))
        assertTrue(allowed(0, emptyList(), emptyList()))
        assertFalse(allowed(0, emptyList(), listOf("bob")))
        assertTrue(allowed(-1, listOf("bob"), listOf("bob")))
        // Puts the default settings back for later tests.
        allowed(-1, emptyList(), emptyList())
    }

    @Test
    fun `quarantined configs are announced and left out of a sync`() {
        val gina = play("gina")
        // Quarantining sends the whole quarantined set to players already playing.
        ConfigSync.setQuarantine(ExampleWorldConfig)
        assertEquals(setOf("example/world"), gina.expect<QuarantinedConfigsS2CPacket>().ids)
        val sync = join("hank").expect<SyncConfigsS2CPacket>()
        assertEquals(setOf("example/common"), sync.configs.keys)
        // A new join gets the quarantined config's id but not its data.
        assertEquals(setOf("example/world"), sync.quarantined)
        server.reload()
        // Quarantining again marks the end of the resync
        ConfigSync.setQuarantine(ExampleWorldConfig)
        // Collects packets up to the quarantine announcement; the resync between them holds only
        // example/common's update.
        val resynced = generateSequence { gina.expect<Any>() }.takeWhile { it !is QuarantinedConfigsS2CPacket }.toList()
        assertEquals(listOf("example/common"), resynced.map { (it as UpdateConfigS2CPacket).id })
        ConfigSync.clearQuarantine(ExampleWorldConfig)
        // Clearing the quarantine announces the set, now empty.
        assertEquals(emptySet(), gina.expect<QuarantinedConfigsS2CPacket>().ids)
    }
}
