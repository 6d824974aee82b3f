package com.talmetro.core;

/**
 * Types de modules/plugins supportés par le VM CBE.
 */
public enum ModuleType {
    /**
     * The ids must stay unique. fromId returns the first match and throws on ids it does not know.
     */
    CPU((byte) 0x00),
    RAM((byte) 0x01),
    DISK((byte) 0x02),
    GPU((byte) 0x03),
    BIOS((byte) 0x04),
    KBD((byte) 0x05),
    SND((byte) 0x06),
    DATA_ONLY((byte) 0x07);

    private final byte id;

    ModuleType(byte id) {
        this.id = id;
    }

    public byte getId() {
        return id;
    }

    /**
     * Retourne le type de module correspondant à un identifiant binaire.
     */
    public static ModuleType fromId(byte id) {
        for (ModuleType t : ModuleType.values()) {
            if (t.id == id) return t;
        }
        throw new IllegalArgumentException("Unknown ModuleType id: " + id);
    }
}
