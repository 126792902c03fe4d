package uwu.serenity.example

import java.nio.file.Path
import kotlin.io.path.Path

import io.github.xn32.json5k.Json5
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.EnvType
import net.fabricmc.api.ModInitializer
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.server.MinecraftServer

import uwu.serenity.kittyconfig.ConfigIO
import uwu.serenity.kittyconfig.KittyConfig
import uwu.serenity.kittyconfig.minecraft.KittyConfigRegistry
import uwu.serenity.kittyconfig.minecraft.sync.ConfigSync
import uwu.serenity.kittyconfig.minecraft.sync.client.ConfigSyncClient

// The start: the host's part (what Fabric and the game do to load the mod), then a dedicated
// server, a client or singleplayer, each with a console.

@Serializable
private class ModMetadata(val schemaVersion: Int, val id: String, val version: String, val entrypoints: Map<String, List<String>>)

/**
 * Throws if the resource is missing from the classpath.
 */
private fun resource(name: String) = ModMetadata::class.java.classLoader.getResource(name)!!.readText()

/**
 * Entrypoint classes need a public constructor without arguments.
 */
private fun instance(className: String) = Class.forName(className).getDeclaredConstructor().newInstance()

/**
 * Loads the mod for [side] with its folders under [directory], as Fabric would, then the example
 * mod's configs.
 */
fun boot(side: EnvType, directory: Path) {
    /**
     * Set first, so every entrypoint below runs with this side and config directory.
     */
    FabricLoader.current = FabricLoader(side, directory.resolve("config"))
    val mod = Json5.decodeFromString<ModMetadata>(resource("fabric.mod.json"))
    /**
     * Merged in, so chat messages from the mod show in English.
     */
    class_2561.LANGUAGE += Json5.decodeFromString<Map<String, String>>(resource("assets/${mod.id}/lang/en_us.json"))
    /**
     * Main entrypoints run before client ones, and client ones only on the client side.
     */
    mod.entrypoints["main"].orEmpty().forEach { (instance(it) as ModInitializer).onInitialize() }
    if (side == EnvType.CLIENT) {
        mod.entrypoints["client"].orEmpty().forEach { (instance(it) as ClientModInitializer).onInitializeClient() }
    }
    /**
     * The example configs load only after every initialiser has run.
     */
    ConfigIO.load(ExampleCommonConfig)
    ConfigIO.load(ExampleWorldConfig)
}

fun runServer(directory: Path, port: Int): MinecraftServer {
    boot(EnvType.SERVER, directory)
    // Port 0 lets the server pick a free port, which callers read back from it.
    return MinecraftServer(directory.resolve("world")).apply { start(port) }
}

fun runClient(directory: Path, port: Int, name: String) {
    boot(EnvType.CLIENT, directory)
    class_310.method_1551().connect(port, name)
}

/**
 * An integrated server in the client, joined by its owner.
 */
fun runSingleplayer(directory: Path, name: String): MinecraftServer {
    // Singleplayer boots the client side; the server runs inside the client.
    boot(EnvType.CLIENT, directory)
    val server = MinecraftServer(directory.resolve("saves/world"), name)
    class_310.method_1551().server = server
    // Port 0 picks a free port, which the client then joins.
    server.start(0)
    class_310.method_1551().connect(server.port, name)
    return server
}

/**
 * Reads console lines until [last] or the end of input; each other line goes to [command] as its
 * word and the config it names.
 */
private fun console(last: String, command: (String, KittyConfig?) -> Unit) {
    // readLine gives null at the end of input, which ends the sequence.
    for (line in generateSequence(::readLine)) {
        val words = line.trim().split(" ")
        // A blank line gives an empty first word, which falls through to the help text.
        if (words[0] == last) return
        // An unknown id, or a second word left empty by a double space, gives a null config.
        command(words[0], words.getOrNull(1)?.let { KittyConfigRegistry[it] })
    }
}

fun main(args: Array<String>) {
    when (args.firstOrNull()) {
        "server" -> {
            // Throws if the port is missing or not a number.
            val server = runServer(Path("run/server"), args[1].toInt())
            console("stop") { word, config ->
                when {
                    word == "reload" -> server.reload()
                    // Config work is handed to the server thread rather than done on the console
                    // thread.
                    word == "load" && config != null -> server.execute { ConfigIO.load(config) }
                    word == "quarantine" && config != null -> server.execute { ConfigSync.setQuarantine(config) }
                    else -> println("Commands: reload, load <config>, quarantine <config>, stop")
                }
            }
            server.stop()
        }
        "client", "singleplayer" -> {
            val client = class_310.method_1551()
            // The name is the last argument in both forms.
            val name = args.last()
            val server = if (args[0] == "client") {
                runClient(Path("run/client-$name"), args[1].toInt(), name)
                null
            } else runSingleplayer(Path("run/singleplayer"), name)
            console("quit") { word, config ->
                if (word == "edit" && config != null) client.execute {
                    // Sends the values in this client's own file
                    ConfigIO.load(config)
                    ConfigSyncClient.editServerConfig(config)
                } else println("Commands: edit <config>, quit")
            }
            // Disconnects before stopping the integrated server; for "client" there is none.
            client.disconnect()
            server?.stop()
        }
        else -> println("Usage: server <port> | client <port> <name> | singleplayer <name>")
    }
}
