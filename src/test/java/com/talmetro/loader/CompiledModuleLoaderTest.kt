/*
 * Checks that CompiledModuleLoader refuses damaged copies of shipped .cbeplugin files and reports
 * a specific message for each. Every copy changes one thing in a real file, so only the intended
 * check can fail.
 */
package com.talmetro.loader

import com.talmetro.core.CbePluginConstants.HEADER_SIZE
import com.talmetro.core.CbePluginConstants.OFF_CHECKSUM
import com.talmetro.core.CbePluginConstants.OFF_DATA_OFF
import com.talmetro.core.CbePluginConstants.OFF_OPCODE_LEN
import com.talmetro.core.CbePluginConstants.OFF_OPCODE_OFF
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CompiledModuleLoaderTest {
    private val shipped = File("src/main/assets/plugins/tiny-cpu.cbeplugin").readBytes()

    private fun loadError(bytes: ByteArray): String =
        assertThrows(ModuleLoadException::class.java) { CompiledModuleLoader().loadFromBytes(bytes) }.message!!

    @Test
    fun corruptCopiesOfAShippedFileAreRefused() {
        assertTrue(loadError(shipped.copyOf().also { it[0] = 'X'.code.toByte() }).startsWith("Invalid magic"))
        // Changing a header byte without recomputing the CRC fails the checksum test.
        assertEquals("Checksum mismatch", loadError(shipped.copyOf().also { it[OFF_OPCODE_LEN] = (it[OFF_OPCODE_LEN] + 1).toByte() }))
        // Opcode section pushed past the end, with the header checksum made to match again.
        val outOfBounds = shipped.copyOf().also {
            val buf = ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN)
            // The opcode offset is set to the file size, and the CRC over the header bytes before
            // OFF_CHECKSUM is rewritten, so only the bounds check fails.
            buf.putInt(OFF_OPCODE_OFF, it.size)
            buf.putInt(OFF_CHECKSUM, CRC32().apply { update(it, 0, OFF_CHECKSUM) }.value.toInt())
        }
        assertTrue(loadError(outOfBounds).startsWith("Opcode section out of bounds"))
        // HEADER_SIZE − 1 bytes is one byte short of a complete header.
        assertEquals("File too small for valid .cbeplugin", loadError(shipped.copyOf(HEADER_SIZE - 1)))
        // A display whose data section leaves its VRAM bank unfilled (bank 0 declared 0 bytes long).
        val noVram = File("src/main/assets/plugins/vga-display.cbeplugin").readBytes().also {
            val buf = ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN)
            // The data section lies outside the CRC range, which ends at OFF_CHECKSUM, so the
            // header still passes its check.
            buf.putInt(buf.getInt(OFF_DATA_OFF) + 4, 0)
        }
        assertTrue(loadError(noVram).startsWith("GPU data section"))
    }
}
