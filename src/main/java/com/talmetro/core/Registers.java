package com.talmetro.core;

import java.util.Set;

/**
 * A view over the CPU registers.
 */
public interface Registers {
    /**
     * Read a register value.
     * @param name Register name.
     * @return Register value.
     */
    int read(String name);

    /**
     * Write a register value.
     * @param name Register name.
     * @param value Value to store.
     */
    void write(String name, int value);

    /** Reset all registers. */
    void reset();

    /** Names of the registers. */
    Set<String> names();
}
