/*
 * Result of running one opcode: the number of cycles it consumed and whether execution should
 * halt. ok and halt build the two cases, and InstructionExecutor only ever returns ok.
 */
package com.talmetro.core;

public class OpcodeResult {
    private final boolean halt;
    private final int cyclesConsumed;

    public OpcodeResult(boolean halt, int cyclesConsumed) {
        this.halt = halt;
        this.cyclesConsumed = cyclesConsumed;
    }

    public static OpcodeResult ok(int cycles) {
        return new OpcodeResult(false, cycles);
    }

    public static OpcodeResult halt(int cycles) {
        return new OpcodeResult(true, cycles);
    }

    public boolean isHalt() {
        return halt;
    }

    public int getCyclesConsumed() {
        return cyclesConsumed;
    }
}
