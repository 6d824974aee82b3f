/*
 * Unit tests that run single semantic operations through InstructionExecutor against a
 * SimpleRegisters and a 256-byte memory. exec wraps the given operations as opcode 1 and executes
 * them. Registers, flags and memory therefore carry over from one exec call to the next within a
 * test method. JUnit creates a new instance for each test, so every test starts from fresh state.
 */
package com.talmetro.core

import com.talmetro.loader.SimpleRegisters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class InstructionExecutorTest {
    private val regs = SimpleRegisters()
    private val memory = ByteArray(256)

    private fun op(op: String, from: String? = null, to: String? = null, value: String? = null,
                   condition: String? = null, result: String? = null) =
        Instruction.SemanticOp(op, from, to, value, condition, result)

    /** Runs [ops] as opcode 1, with pc already past the opcode byte. */
    private fun exec(vararg ops: Instruction.SemanticOp) {
        // Builds a one-entry opcode table that maps 1 to an instruction holding ops, then runs
        // opcode 1 on the shared regs and memory.
        InstructionExecutor(mapOf(1 to Instruction(1, "T", null, 1, ops.toList()))).execute(1, regs, null, memory)
    }

    /**
     * Pairs carry with zero, so (1 to 0) means carry set and zero clear.
     */
    private fun flags() = regs.read("carry") to regs.read("zero")

    @Test
    fun arithmeticWrapsToAByteAndSetsCarryAndZero() {
        regs.write("a", 200); regs.write("b", 100)
        exec(op("add", from = "b", to = "a"))
        // 200 + 100 = 300 wraps to 300 − 256 = 44 and sets carry. 128 + 128 = 256 wraps to 0 and
        // sets both carry and zero.
        assertEquals(44, regs.read("a")); assertEquals(1 to 0, flags())
        regs.write("a", 128); regs.write("b", 128)
        exec(op("add", from = "b", to = "a"))
        assertEquals(0, regs.read("a")); assertEquals(1 to 1, flags())
        regs.write("a", 5)
        exec(op("sub", from = "a", to = "imm.7", result = "a"))
        // 5 − 7 borrows: −2 wraps to 254 and sets carry.
        assertEquals(254, regs.read("a")); assertEquals(1 to 0, flags())
        exec(op("cmp", from = "a", to = "imm.254"))
        // cmp sets the flags but leaves a unchanged. 254 − 254 sets zero with no carry, and 254 −
        // 255 borrows and sets carry.
        assertEquals(254, regs.read("a")); assertEquals(0 to 1, flags())
        exec(op("cmp", from = "a", to = "imm.255"))
        assertEquals(1 to 0, flags())
        regs.write("a", 255)
        exec(op("inc", from = "a", to = "a"))
        assertEquals(0, regs.read("a"))
    }

    @Test
    fun loadsAndStoresMoveBytesThroughMemory() {
        memory[10] = 0x30; memory[11] = 0x7F; memory[0x30] = 9
        regs.write("pc", 10)
        // $next reads the byte at pc and advances pc. The load therefore takes 0x30 from address
        // 10, and the store uses 0x7F from address 11 as its target, leaving pc at 12.
        exec(op("load_imm", to = "a", value = "\$next"), op("store", from = "a", to = "\$next"))
        assertEquals(0x30, regs.read("a")); assertEquals(0x30, memory[0x7F].toInt()); assertEquals(12, regs.read("pc"))
        regs.write("p", 0x30)
        // mem[arg.p] addresses memory through register p, and address 0x30 holds 9. copy moves the
        // byte at 48 (0x30) to 49.
        exec(op("load", from = "mem[arg.p]", to = "b"), op("copy", from = "mem[48]", to = "mem[49]"))
        assertEquals(9, regs.read("b")); assertEquals(9, memory[49].toInt())
    }

    @Test
    fun stackOpsGrowDownAndCallReturns() {
        regs.write("sp", 128); regs.write("a", 0x42); regs.write("pc", 0x20)
        exec(op("push", from = "a"))
        // push lowers sp before writing, so sp goes from 128 to 127 and the byte lands at 127. pop
        // reads there and raises sp back to 128.
        assertEquals(127, regs.read("sp")); assertEquals(0x42, memory[127].toInt())
        exec(op("pop", to = "b"))
        assertEquals(128, regs.read("sp")); assertEquals(0x42, regs.read("b"))
        // call's target is the byte at pc; ret resumes after it.
        memory[0x20] = 80
        // call takes its target, 80, from the byte at pc (0x20) and uses one stack byte. ret then
        // restores pc to 0x21, just past that target byte.
        exec(op("call", to = "\$next"))
        assertEquals(80, regs.read("pc")); assertEquals(127, regs.read("sp"))
        exec(op("ret"))
        assertEquals(0x21, regs.read("pc")); assertEquals(128, regs.read("sp"))
    }

    @Test
    fun conditionalJumpsTakeOrSkip() {
        memory[5] = 0x40
        regs.write("zero", 1); regs.write("pc", 5)
        // jcc_imm reads its target from the byte at pc. When the condition holds it jumps to 0x40;
        // otherwise it skips that byte, leaving pc at 6.
        exec(op("jcc_imm", condition = "zero,1"))
        assertEquals(0x40, regs.read("pc"))
        regs.write("zero", 0); regs.write("pc", 5)
        exec(op("jcc_imm", condition = "zero,1"))
        assertEquals(6, regs.read("pc"))
        regs.write("t", 0x77)
        // jcc takes its target from register t. With carry clear, pc stays at 6; with carry set,
        // it becomes 0x77.
        exec(op("jcc", to = "t", condition = "carry,1"))
        assertEquals(6, regs.read("pc"))
        regs.write("carry", 1)
        exec(op("jcc", to = "t", condition = "carry,1"))
        assertEquals(0x77, regs.read("pc"))
        regs.write("pc", 5)
        // jmp_imm jumps to the byte at pc with no condition.
        exec(op("jmp_imm"))
        assertEquals(0x40, regs.read("pc"))
    }

    @Test
    fun unknownOpcodesAndOperationsThrow() {
        val executor = InstructionExecutor(mapOf(1 to Instruction(1, "T", null, 1, listOf(op("fly")))))
        // Opcode 0x2A is not in the table, and the message gives it in lowercase hex. The unknown
        // operation fly is reported as -1, not by its name.
        assertEquals("Unknown opcode: 0x2a",
            assertThrows(IllegalArgumentException::class.java) { executor.execute(0x2A, regs, null, memory) }.message)
        assertEquals("Unknown semantic operation: -1",
            assertThrows(IllegalArgumentException::class.java) { executor.execute(1, regs, null, memory) }.message)
    }
}
