/*
 * Contract for a pluggable emulated device: init receives the shared Bus, and executeOpcode runs
 * one opcode against the registers and bus, returning the cycles used and a halt flag.
 */
package com.talmetro.core;

public interface ModuleInstance {
    void init(Bus bus);

    OpcodeResult executeOpcode(int opcode, Registers regs, Bus bus);

    /**
     * Lecture de données du plugin.
     */
    byte[] readData(int offsetOctets, int tailleElementOctets, int quantite);

    /**
     * Écriture de données du plugin.
     */
    void writeData(int offsetOctets, int tailleElementOctets, byte[] donnees);

    String getName();

    void reset();

    void destroy();

    ModuleMetadata getMetadata();

    byte[] getMicrocode(String mnemonic);
}
