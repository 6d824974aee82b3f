package com.talmetro.core;

/**
 * Centralise les offsets et constantes du header binaire des plugins CBE.
 */
public final class CbePluginConstants {

    private CbePluginConstants() { /* pas d'instanciation */ }

    /**
     * Eight characters, which fill the 8 bytes reserved at OFF_MAGIC.
     */
    public static final String MAGIC = "CBE_PLUG";
    /**
     * Equals OFF_CHECKSUM + 4 (58 + 4 = 62), the end of the last field. A field added after the
     * checksum must move this value too.
     */
    public static final int HEADER_SIZE = 62; // taille du header fixe en octets

    // Offsets de début de chaque champ dans le header
    public static final int OFF_MAGIC           = 0;   // 8 octets
    /**
     * Everything from here on is 4 bytes wide except the two 1-byte fields at 16 and 17, so the
     * following offsets depend on those widths.
     */
    public static final int OFF_VERSION         = 8;   // 4 octets
    public static final int OFF_HEADER_SIZE     = 12;  // 4 octets
    public static final int OFF_MODULE_TYPE     = 16;  // 1 octet
    public static final int OFF_COMPILE_MODE    = 17;  // 1 octet
    /**
     * Each section is an offset/length pair, with the length 4 bytes after its offset.
     */
    public static final int OFF_METADATA_OFF    = 18;  // 4 octets
    public static final int OFF_METADATA_LEN    = 22;  // 4 octets
    public static final int OFF_OPCODE_OFF      = 26;  // 4 octets
    public static final int OFF_OPCODE_LEN      = 30;  // 4 octets
    public static final int OFF_MICROCODE_OFF   = 34;  // 4 octets
    public static final int OFF_MICROCODE_LEN   = 38;  // 4 octets
    public static final int OFF_HANDLER_OFF     = 42;  // 4 octets
    public static final int OFF_HANDLER_LEN     = 46;  // 4 octets
    public static final int OFF_DATA_OFF        = 50;  // 4 octets
    public static final int OFF_DATA_LEN        = 54;  // 4 octets
    public static final int OFF_CHECKSUM        = 58;  // 4 octets
}
