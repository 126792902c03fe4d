// Stand-in for Minecraft's packet buffer: read from the bytes it was given, written to a new array.
package net.minecraft

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

class class_2540(bytes: ByteArray = ByteArray(0)) {
    private val written = ByteArrayOutputStream()
    private val output = DataOutputStream(written)
    private val input = DataInputStream(ByteArrayInputStream(bytes))

    fun toByteArray(): ByteArray = written.toByteArray()

    fun method_10804(value: Int) = apply {
        var rest = value
        while (rest and 0x7F.inv() != 0) {
            output.writeByte(rest and 0x7F or 0x80)
            rest = rest ushr 7
        }
        output.writeByte(rest)
    }

    /**
     * Unlike Minecraft's buffer, this stub sets no cap. The game throws on a VarInt longer than
     * five bytes and on a byte array that is too long.
     */
    fun method_10816(): Int {
        var value = 0
        var shift = 0
        while (true) {
            val byte = input.readUnsignedByte()
            value = value or (byte and 0x7F shl shift)
            if (byte and 0x80 == 0) return value
            shift += 7
        }
    }

    fun method_10813(bytes: ByteArray) = apply {
        method_10804(bytes.size)
        output.write(bytes)
    }

    fun method_10795(): ByteArray = ByteArray(method_10816()).also(input::readFully)

    fun method_10814(text: String) = method_10813(text.toByteArray())

    fun method_19772() = String(method_10795())

    fun writeBoolean(value: Boolean) = apply { output.writeBoolean(value) }

    fun readBoolean() = input.readBoolean()
}
