package com.talmetro.core;

/**
 * Modes de compilation supportés pour les modules/plugins CBE.
 */
public enum CompileMode {
    /**
     * The ids must stay unique, because fromId returns the first match.
     */
    FULL((byte) 0x00),
    HYBRID((byte) 0x01),
    PACK_ONLY((byte) 0x02);

    private final byte id;

    CompileMode(byte id) {
        this.id = id;
    }

    public byte getId() {
        return id;
    }

    /**
     * Retourne le mode correspondant à un identifiant binaire.
     */
    public static CompileMode fromId(byte id) {
        // An unknown id throws IllegalArgumentException and never returns null.
        for (CompileMode m : CompileMode.values()) {
            if (m.id == id) return m;
        }
        throw new IllegalArgumentException("Unknown CompileMode id: " + id);
    }
}
