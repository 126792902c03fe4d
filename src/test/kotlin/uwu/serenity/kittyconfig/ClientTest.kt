/*
 * Tests the client side of config sync by booting the example mod as a client and letting a test
 * peer on a loopback socket stand in for the server. Each test joins, sends server packets, and
 * checks the client's answers, its config values and its chat lines on the console. Leaving puts
 * the client's own values back, which the following tests rely on. The per-class lifecycle shares
 * one instance, so boot runs once for all tests.
 */
package uwu.serenity.kittyconfig

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

import net.fabricmc.api.EnvType
import net.minecraft.Connection
import net.minecraft.class_310
import uwu.serenity.example.ExampleCommonConfig
import uwu.serenity.example.ExampleWorldConfig
import uwu.serenity.example.boot
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSyncCompleteC2SPacket
import uwu.serenity.kittyconfig.minecraft.sync.ConfigUpdateErrorsC2SPacket
import uwu.serenity.kittyconfig.minecraft.sync.EditConfigC2SPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.ConfigEditFailedS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.ConfigEditSuccessS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.ConfigSyncClient
import uwu.serenity.kittyconfig.minecraft.sync.client.FailedPermissionCheckS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.QuarantinedConfigsS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.SyncConfigsS2CPacket
import uwu.serenity.kittyconfig.minecraft.sync.client.UpdateConfigS2CPacket
import uwu.serenity.kittyconfig.validation.Severity

/**
 * A client from the start, joining a test peer that stands as the server.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClientTest {
    private val console = Console
    /**
     * The temporary directory is the game directory, so boot writes the configs under its config
     * folder.
     */
    private val directory = createTempDirectory().also { boot(EnvType.CLIENT, it) }
    /**
     * Port 0 lets the system pick a free port, which join reads back as localPort.
     */
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val client = class_310.method_1551()

    private fun join(): Peer {
        client.connect(socket.localPort, "alice")
        // The first thing the peer reads from a new client must be the login step.
        return Peer(socket.accept()).apply { assertEquals(Connection.LOGIN, expect<String>()) }
    }

    private fun Peer.leave() {
        connection.disconnect("Kicked")
        // Waits until the client has dropped the connection, so the next test starts disconnected.
        await { client.connection == null }
    }

    private fun Peer.update(change: () -> Unit) {
        send(UpdateConfigS2CPacket("example/common", bytesWith(ExampleCommonConfig, change)))
    }

    @Test
    fun `synced configs are applied and checked, and the client answers with the errors`() {
        val server = join()
        val common = bytesWith(ExampleCommonConfig) {
            ExampleCommonConfig.maxCats = 8
            ExampleCommonConfig.favouriteBlock = "Bad Block"
        }
        // A config the client does not know comes back as a single warning instead of stopping the
        // sync.
        server.send(SyncConfigsS2CPacket(mapOf("example/common" to common, "other/config" to ByteArray(0)), emptySet(), false))
        val errors = server.expect<ConfigSyncCompleteC2SPacket>().errors
        assertEquals("favouriteBlock", errors.getValue("example/common").single().path)
        assertEquals(Severity.WARNING, errors.getValue("other/config").single().severity)
        // The bad favouriteBlock is reported, yet maxCats from the same data is still applied.
        assertEquals(8, ExampleCommonConfig.maxCats)
        server.leave()
    }

    @Test
    fun `an update that fails its checks is reported to the server`() {
        val server = join()
        server.update { ExampleCommonConfig.favouriteBlock = "Bad Block" }
        assertEquals("favouriteBlock", server.expect<ConfigUpdateErrorsC2SPacket>().errors.single().path)
        server.leave()
    }

    @Test
    fun `an edit is sent with the client's values and its answers show in English`() {
        val server = join()
        // Moves the peer to the play step and waits until field_1724 is set before the edit is
        // sent.
        server.connection.send(Connection.PLAY, ByteArray(0))
        await { client.field_1724 != null }
        ExampleCommonConfig.maxCats = 6
        ConfigSyncClient.editServerConfig(ExampleCommonConfig)
        // The edit carries the client's current values, with maxCats at 6.
        assertContentEquals(bytesWith(ExampleCommonConfig) {}, server.expect<EditConfigC2SPacket>().newData)

        server.send(FailedPermissionCheckS2CPacket)
        console.waitFor("[CHAT] You are not allowed to edit this server's configs")
        server.send(ConfigEditSuccessS2CPacket)
        console.waitFor("[CHAT] The server accepted the config edit")
        val serverData = bytesWith(ExampleCommonConfig) { ExampleCommonConfig.maxCats = 4 }
        server.send(ConfigEditFailedS2CPacket("example/common", serverData, listOf(ConfigSync.Error(Severity.ERROR, "maxCats", "too many"))))
        console.waitFor("[CHAT] The server rejected the config edit:")
        console.waitFor("maxCats: [ERROR] too many")
        // A rejected edit applies the server's data, so maxCats becomes 4 rather than staying at
        // 6.
        assertEquals(4, ExampleCommonConfig.maxCats)

        server.leave()
        // Reloads the client's file so the edited value does not carry into later tests.
        ConfigIO.load(ExampleCommonConfig)
    }

    @Test
    fun `quarantined configs fall back to the client's own values`() {
        val server = join()
        server.update { ExampleCommonConfig.maxCats = 8 }
        await { ExampleCommonConfig.maxCats == 8 }
        server.send(QuarantinedConfigsS2CPacket(setOf("example/common")))
        // 3 is the value in the client's own file, written at boot from the default.
        await { ExampleCommonConfig.maxCats == 3 }
        server.leave()
    }

    @Test
    fun `leaving a server restores the client's own values`() {
        val server = join()
        server.update { ExampleCommonConfig.maxCats = 8 }
        await { ExampleCommonConfig.maxCats == 8 }
        server.leave()
        assertEquals(3, ExampleCommonConfig.maxCats)
    }

    @Test
    fun `per-world configs are skipped while connected to a remote server`() {
        val server = join()
        directory.resolve("config/example/world.json5").writeText("{ catSpawnChance: 0.5 }")
        ConfigIO.load(ExampleWorldConfig)
        // While connected to a remote server the load keeps 0.25; after leaving, the same file
        // gives 0.5.
        assertEquals(0.25, ExampleWorldConfig.catSpawnChance)
        server.leave()
        ConfigIO.load(ExampleWorldConfig)
        assertEquals(0.5, ExampleWorldConfig.catSpawnChance)
    }
}
