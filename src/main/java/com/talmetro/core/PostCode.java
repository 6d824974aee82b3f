package com.talmetro.core;

/**
 * POST Code definitions for CBE BIOS.
 * These codes are displayed in LEDs and available at memory 0xFE.
 * 
 * Format:
 *   0x01-0x0F: Power sequence
 *   0x10-0x1F: CPU checks
 *   0x20-0x2F: Memory checks
 *   0x30-0x3F: Video checks
 *   0x40-0x4F: Keyboard checks
 *   0x50-0x5F: Sound checks
 *   0x60-0x6F: Disk checks
 *   0x70-0x7F: BIOS loading
 *   0x80-0x8F: Boot sequence
 *   0xA0-0xAF: Runtime
 *   0xE0-0xEF: Warnings
 *   0xF0-0xFF: Fatal errors
 */
public enum PostCode {
    // Power sequence (0x01-0x0F)
    POWER_ON(0x01),

    // CPU checks (0x10-0x1F)
    CPU_DETECTED(0x10),
    CPU_OK(0x11),
    CPU_FAIL(0x12),

    // Memory checks (0x20-0x2F)
    MEM_DETECTED(0x20),
    MEM_OK(0x21),
    MEM_FAIL(0x22),

    // Video checks (0x30-0x3F)
    VIDEO_DETECTED(0x30),
    VIDEO_OK(0x31),
    VIDEO_FAIL(0x32),

    // Keyboard checks (0x40-0x4F)
    KBD_DETECTED(0x40),
    KBD_OK(0x41),
    KBD_FAIL(0x42),

    // Sound checks (0x50-0x5F)
    SND_DETECTED(0x50),
    SND_OK(0x51),
    SND_FAIL(0x52),

    // Disk checks (0x60-0x6F)
    DISK_DETECTED(0x60),
    DISK_OK(0x61),
    DISK_FAIL(0x62),

    // BIOS loading (0x70-0x7F)
    BIOS_LOADING(0x70),
    BIOS_OK(0x71),
    BIOS_FAIL(0x72),
    BIOS_CPU(0x73),
    BIOS_RAM(0x74),
    BIOS_GPU(0x75),
    BIOS_KBD(0x76),
    BIOS_SND(0x77),
    BIOS_DONE(0x78),

    // Boot sequence (0x80-0x8F)
    BOOT_LOAD(0x80),
    BOOT_OK(0x81),

    // Runtime (0xA0-0xAF)
    RUNTIME(0xA0),

    // Warnings (0xE0-0xEF)
    WARNING(0xE0),

    // Fatal errors (0xF0-0xFF)
    FATAL(0xF0);

    public final int code;

    PostCode(int code) {
        this.code = code;
    }

    /**
     * LED status register bits (0xFC).
     */
    public static final int LED_PWR = 0x01;   // Power on
    /**
     * Each LED is a distinct bit, so several can be ORed into the status byte at 0xFC.
     */
    public static final int LED_CPU = 0x02;   // CPU active
    public static final int LED_MEM = 0x04;   // Memory access
    public static final int LED_VID = 0x08;   // Video activity
    public static final int LED_KBD = 0x10;   // Keyboard activity
    public static final int LED_SND = 0x20;   // Sound activity
    public static final int LED_DSK = 0x40;   // Disk activity
    public static final int LED_CLK = 0x80;   // Clock beat

    /**
     * Memory-mapped I/O addresses.
     */
    public static final int LED_STATUS_ADDR = 0xFC;
    public static final int KBD_STATUS_ADDR = 0xFA;
    public static final int KBD_DATA_ADDR = 0xFB;
    public static final int SND_BEEP_ADDR = 0xF9;
    public static final int ERROR_CODE_ADDR = 0xFD;
    public static final int POST_CODE_ADDR = 0xFE;
    public static final int DISK_SECTOR_ADDR = 0xB0;
    public static final int DISK_READY_ADDR = 0xB1;
    public static final int DISK_DATA_BASE = 0xB2;
    public static final int BIOS_TRIGGER = 0xF7;

    /**
     * GPU addresses in memory.
     */
    public static final int GPU_OUT_CHAR = 0xC0;

    /**
     * Device hardware table base.
     */
    public static final int DEVICE_TABLE_BASE = 0xD0;

    /**
     * BIOS info area base address.
     */
    public static final int BIOS_INFO_BASE = 0xE0;

    /**
     * Get the component LED bit for a POST code.
     */
    public static int componentLed(int postCode) {
        // The high nibble picks the component, e.g. 0x42 gives 4 and so LED_KBD. Only bits 4 to 7
        // count, so 0x142 maps the same as 0x42.
        int category = (postCode >> 4) & 0xF;
        switch (category) {
            case 0x0: return LED_PWR;
            case 0x1: return LED_CPU;
            case 0x2: return LED_MEM;
            case 0x3: return LED_VID;
            case 0x4: return LED_KBD;
            case 0x5: return LED_SND;
            case 0x6: return LED_DSK;
            case 0x7: // specific based on low nibble
                // BIOS loading codes light a component by low nibble: 0x73 to 0x78 give CPU, MEM,
                // VID, KBD, SND and DSK in that order, while 0x70 to 0x72 light nothing.
                int sub = postCode & 0xF;
                switch (sub) {
                    case 0x3: return LED_CPU;
                    case 0x4: return LED_MEM;
                    case 0x5: return LED_VID;
                    case 0x6: return LED_KBD;
                    case 0x7: return LED_SND;
                    case 0x8: return LED_DSK;
                    default: return 0;
                }
            // Boot codes 0x80 to 0x8F light the disk LED.
            case 0x8: return LED_DSK;
            // Runtime codes light the clock beat bit.
            case 0xA: return LED_CLK;
            case 0xE: return 0; // Warnings don't light components
            case 0xF: return 0; // Fatal errors
            // Categories 0x9, 0xB, 0xC and 0xD have no component and return 0.
            default: return 0;
        }
    }

    /**
     * Get human-readable description of a POST code.
     */
    public static String describe(int code) {
        // 0x00 is described here though no enum constant has it. Codes 0x73 to 0x78 fall to the
        // default.
        switch (code) {
            case 0x00: return "Idle";
            case 0x01: return "Power on";
            case 0x10: return "CPU detected";
            case 0x11: return "CPU OK";
            case 0x12: return "CPU FAIL";
            case 0x20: return "Memory detected";
            case 0x21: return "Memory OK";
            case 0x22: return "Memory FAIL";
            case 0x30: return "Video detected";
            case 0x31: return "Video OK";
            case 0x32: return "Video FAIL";
            case 0x40: return "Keyboard detected";
            case 0x41: return "Keyboard OK";
            case 0x42: return "Keyboard FAIL";
            case 0x50: return "Sound detected";
            case 0x51: return "Sound OK";
            case 0x52: return "Sound FAIL";
            case 0x60: return "Disk detected";
            case 0x61: return "Disk OK";
            case 0x62: return "Disk FAIL";
            case 0x70: return "BIOS loading";
            case 0x71: return "BIOS OK";
            case 0x72: return "BIOS FAIL";
            case 0x80: return "Boot loader";
            case 0x81: return "Boot OK";
            case 0xA0: return "Runtime";
            case 0xE0: return "WARNING";
            case 0xF0: return "FATAL";
            default:
                // Lower-case and unpadded, e.g. 0x5 gives "Code 0x5" and 0x73 gives "Code 0x73".
                return "Code 0x" + Integer.toHexString(code);
        }
    }
}
