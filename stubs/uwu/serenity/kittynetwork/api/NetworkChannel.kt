// Small working replacement for the kittynetwork library's channel: it registers packets and their
// handlers, sends each packet as its index and its encoding on the channel's payload frames, and
// runs the handler on the side's main thread (MAIN) or the connection's own thread (NETWORK).
package uwu.serenity.kittynetwork.api

import kotlinx.serialization.serializer

import com.mojang.authlib.GameProfile
import net.minecraft.Connection
import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer
import uwu.serenity.kittynetwork.api.configuration.ConfigurationContext
import uwu.serenity.kittynetwork.api.configuration.ConfigurationTask
import uwu.serenity.kittynetwork.api.type.PacketType
import uwu.serenity.kittynetwork.serialization.readSerializable
import uwu.serenity.kittynetwork.serialization.writeSerializable

/**
 * Marks a packet that is encoded with its kotlinx serializer.
 */
annotation class Packet

enum class HandlerThread {
    MAIN,
    NETWORK
}

object PlayerLookup {
    /**
     * The players that reached play.
     */
    fun all(server: MinecraftServer): List<class_3222> = server.players.toList()
}

class NetworkChannel(val id: class_2960, val version: Int, register: NetworkChannel.() -> Unit) {
    @PublishedApi
    internal class Entry<T : Any>(val type: PacketType<T>, val thread: HandlerThread, val handle: (Connection, T) -> Unit)

    private val entries = mutableListOf<Entry<*>>()

    init {
        register()
        Connection.RECEIVERS[id.toString()] = ::receive
    }

    @PublishedApi
    internal fun <T : Any> add(type: PacketType<T>, thread: HandlerThread, handle: (Connection, T) -> Unit) {
        entries += Entry(type, thread, handle)
    }

    fun registerConfigurationTask(task: (MinecraftServer, GameProfile) -> ConfigurationTask) {
        MinecraftServer.CONFIGURE += { server, connection ->
            val created = task(server, connection.profile!!)
            connection.tasks[created.key] = { with(created) { ConfigurationContext.Server(connection).run() } }
        }
    }

    fun <T : Any> registerConfigurationS2C(type: PacketType<T>, thread: HandlerThread, handler: (ConfigurationContext.Client, T) -> Unit) =
        add(type, thread) { connection, packet -> handler(ConfigurationContext.Client(connection), packet) }

    inline fun <reified T : Any> registerConfigurationC2S(thread: HandlerThread, noinline handler: (ConfigurationContext.Server, T, MinecraftServer) -> Unit) =
        add(packetType<T>(), thread) { connection, packet -> handler(ConfigurationContext.Server(connection), packet, connection.server!!) }

    fun <T : Any> registerPlayS2C(type: PacketType<T>, thread: HandlerThread, handler: (T) -> Unit) =
        add(type, thread) { _, packet -> handler(packet) }

    inline fun <reified T : Any> registerPlayS2C(thread: HandlerThread, noinline handler: (T) -> Unit) =
        registerPlayS2C(packetType<T>(), thread, handler)

    fun <T : Any> registerPlayC2S(type: PacketType<T>, thread: HandlerThread, handler: (T, MinecraftServer, class_3222) -> Unit) =
        add(type, thread) { connection, packet -> handler(packet, connection.server!!, connection.player!!) }

    inline fun <reified T : Any> registerPlayC2S(thread: HandlerThread, noinline handler: (T, MinecraftServer, class_3222) -> Unit) =
        registerPlayC2S(packetType<T>(), thread, handler)

    fun sendToPlayer(player: class_3222, packet: Any) = send(player.connection, packet)

    fun sendToServer(packet: Any) = send(class_310.method_1551().connection!!, packet)

    fun broadcast(players: Collection<class_3222>, packet: Any) {
        val data = encode(packet)
        players.forEach { it.connection.send(id.toString(), data) }
    }

    internal fun send(connection: Connection, packet: Any) = connection.send(id.toString(), encode(packet))

    private fun encode(packet: Any): ByteArray {
        val index = entries.indexOfFirst { it.type.clazz == packet.javaClass }
        @Suppress("UNCHECKED_CAST")
        val type = entries[index].type as PacketType<Any>
        val buf = class_2540().method_10804(index)
        with(type) { packet.encode(buf) }
        return buf.toByteArray()
    }

    internal fun decode(data: ByteArray): Pair<Entry<*>, Any> {
        val buf = class_2540(data)
        val entry = entries[buf.method_10816()]
        return entry to entry.type.decode(buf)
    }

    private fun receive(connection: Connection, data: ByteArray) {
        val (entry, packet) = decode(data)
        @Suppress("UNCHECKED_CAST")
        val handle = { (entry as Entry<Any>).handle(connection, packet) }
        if (entry.thread == HandlerThread.MAIN) connection.mainThread.execute(handle) else handle()
    }

    @PublishedApi
    internal inline fun <reified T : Any> packetType() = object : PacketType<T> {
        override val clazz = T::class.java

        override fun decode(buf: class_2540) = buf.readSerializable(serializer<T>())

        override fun T.encode(buf: class_2540) = buf.writeSerializable(serializer<T>(), this)
    }
}
