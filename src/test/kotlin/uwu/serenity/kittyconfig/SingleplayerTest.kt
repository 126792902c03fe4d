/*
 * Runs a singleplayer world whose folder already holds a per-world config, then checks three
 * things: the config value is loaded, the owner skips config sync but still joins, and after the
 * client leaves and the server stops the value is back to 0.25.
 */
package uwu.serenity.kittyconfig

import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

import net.minecraft.class_310
import uwu.serenity.example.ExampleWorldConfig
import uwu.serenity.example.runSingleplayer

class SingleplayerTest {
    @Test
    fun `per-world configs come from the running world, and its owner is not synced`() {
        // Touching Console first starts capturing output, so the lines printed during the run can
        // be waited for in order.
        val console = Console
        val directory = createTempDirectory()
        directory.resolve("saves/world/config/example").createDirectories().resolve("world.json5").writeText("{ catSpawnChance: 0.75 }")
        val server = runSingleplayer(directory, "steve")
        assertEquals(0.75, ExampleWorldConfig.catSpawnChance)
        console.waitFor("Player steve is singleplayer owner, skipping config sync")
        console.waitFor("Joined the server as steve")

        class_310.method_1551().disconnect()
        server.stop()
        assertEquals(0.25, ExampleWorldConfig.catSpawnChance)
    }
}
