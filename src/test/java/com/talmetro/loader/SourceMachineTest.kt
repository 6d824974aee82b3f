/*
 * Tests that load machines from module folders. module writes a module.json and any extra files
 * into a temporary folder, and cpu uses it to build a four-instruction CPU. The tests run a small
 * program to halt and run it again after reset. They also check that keyboard input and a disk
 * read reach their memory ports, and that ModuleLoader reports the right message for each folder
 * it cannot load.
 */
package com.talmetro.loader

import java.nio.file.Files
import java.nio.file.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SourceMachineTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun module(name: String, json: String, vararg files: Pair<String, ByteArray>): Path {
        val dir = tmp.root.toPath().resolve(name)
        Files.createDirectories(dir)
        Files.writeString(dir.resolve("module.json"), json)
        for ((path, bytes) in files) {
            // Parent folders are created first so that nested paths such as
            // instructions/01-lda.json can be written.
            Files.createDirectories(dir.resolve(path).parent)
            Files.write(dir.resolve(path), bytes)
        }
        return dir
    }

    /**
     * The ops strings are joined with commas into the instruction's semantics array.
     */
    private fun inst(opcode: Int, vararg ops: String) =
        """{"opcode": $opcode, "semantics": [${ops.joinToString()}]}""".toByteArray()

    /**
     * Opcodes 1 to 4 are load a, load b, add and store, which the ROM below uses. ${'$'} puts a
     * literal $next into the JSON. The extra files are added after these, so a test can supply a
     * ROM or a bad instruction.
     */
    private fun cpu(vararg extra: Pair<String, ByteArray>) = module(
        "cpu", """{"name": "src-cpu", "module_type": "cpu", "memory_size": 256}""",
        "registers.json" to """{"a": 0, "b": 0, "pc": 0, "sp": 128}""".toByteArray(),
        "instructions/01-lda.json" to inst(1, """{"op": "load_imm", "to": "a", "value": "${'$'}next"}"""),
        "instructions/02-ldb.json" to inst(2, """{"op": "load_imm", "to": "b", "value": "${'$'}next"}"""),
        "instructions/03-add.json" to inst(3, """{"op": "add", "from": "b", "to": "a"}"""),
        "instructions/04-sta.json" to inst(4, """{"op": "store", "from": "a", "to": "${'$'}next"}"""),
        "microcode/bus.json" to """{"read": [1, 2]}""".toByteArray(),
        *extra,
    )

    @Test
    fun sourceMachineRunsItsRomToHaltAndAgainAfterReset() {
        // a = 40; b = 2; a += b; mem[0x40] = a; halt
        val rom = byteArrayOf(1, 40, 2, 2, 3, 4, 0x40, 0xFF.toByte())
        // Each of the seven module kinds is loaded from its own folder, and the disk gets a
        // 1024-byte image in banks/disk.bin.
        val engine = Engine()
        engine.loadCpu(cpu("roms/boot.bin" to rom))
        engine.loadRam(module("ram", """{"name": "src-ram", "module_type": "ram", "bank_size": 256}"""), 0)
        engine.loadGpu(module("gpu", """{"name": "src-gpu", "module_type": "gpu"}"""))
        engine.loadKbd(module("kbd", """{"name": "src-kbd", "module_type": "kbd"}"""))
        engine.loadSnd(module("snd", """{"name": "src-snd", "module_type": "snd"}"""))
        engine.loadBios(module("bios", """{"name": "src-bios", "module_type": "bios"}"""))
        engine.loadDisk(module("disk", """{"name": "src-disk", "module_type": "disk"}""", "banks/disk.bin" to ByteArray(1024)))
        // Diagnostics report 256 bytes of RAM, the bank_size of the one RAM module.
        assertTrue(engine.runDiagnostics().contains("RAM:256B"))

        // Two passes show that reset leaves the machine ready to run the ROM again. Each pass
        // counts 5 instructions, the four from the table plus the halt. Register a holds 40 + 2 =
        // 42 (0x2a), and the byte at 0x40 returns to 0 after reset.
        repeat(2) {
            val result = engine.run()
            assertTrue(result.halted)
            assertEquals(5, result.instructionsExecuted)
            assertTrue(result.state, result.state.contains("a = 0x2a (42)") && result.state.contains("b = 0x2 (2)"))
            assertEquals(42, engine.peek(0x40))
            engine.reset()
            assertEquals(0, engine.peek(0x40))
        }
    }

    @Test
    fun aKeyboardLoadedAfterTheCpuIsPolledAndADiskSectorLeavesThePortsAlone() {
        val engine = Engine()
        engine.loadCompiledCpu(Path.of("src/main/assets/plugins/tiny-cpu.cbeplugin"))
        engine.loadKbd(module("kbd", """{"name": "src-kbd", "module_type": "kbd"}"""))
        engine.loadDisk(module("disk", """{"name": "src-disk", "module_type": "disk"}""", "banks/disk.bin" to ByteArray(1024) { 0x41 }))
        // The key is pushed before any step. One step is enough for the keyboard, loaded after the
        // CPU, to put 'H' at port 0xFB.
        engine.pushKey('H'.code)
        val regs = engine.createRegisters()
        engine.step(regs)
        assertEquals('H'.code, engine.peek(0xFB))
        // a = 1; [0xB0] = a: the program asks for sector 1.
        listOf(0x02, 1, 0x0A, 0xB0).forEachIndexed { i, b -> engine.poke(0x40 + i, b) }
        // The program is poked in at 0x40 and pc is pointed there, so two steps run the load and
        // then the store to 0xB0.
        regs.write("pc", 0x40)
        repeat(2) { engine.step(regs) }
        // Every byte of the disk is 0x41, so 0x41 at 0xB2 shows that the sector read arrived.
        // Ports 0xC0, 0xF7 and 0xF9 must stay 0.
        assertEquals(0x41, engine.peek(0xB2))
        for (port in listOf(0xC0, 0xF7, 0xF9)) assertEquals(0, engine.peek(port))
    }

    @Test
    fun moduleLoaderRefusesWhatItCannotLoad() {
        // Each case reaches a different refusal: a missing path, an unknown file type, no
        // module.json, a bad module_type, a CPU without registers.json, and an instruction file
        // without an opcode.
        fun error(path: Path) = assertThrows(ModuleLoadException::class.java) { ModuleLoader().load(path) }.message!!
        assertTrue(error(tmp.root.toPath().resolve("absent")).startsWith("Path does not exist"))
        assertTrue(error(tmp.newFile("cpu.zip").toPath()).startsWith("Unknown module file format"))
        assertTrue(error(tmp.newFolder("empty").toPath()).startsWith("Missing module.json"))
        // These two messages are matched whole; the others are matched only by their start.
        assertEquals("Unknown module_type: fpu", error(module("fpu", """{"module_type": "fpu"}""")))
        assertEquals("CPU module missing registers.json", error(module("bare", """{"module_type": "cpu"}""")))
        val noOpcode = cpu("instructions/05-bad.json" to """{"mnemonic": "BAD"}""".toByteArray())
        assertTrue(error(noOpcode).startsWith("Instruction missing opcode"))
    }
}
