package com.talmetro.loader;

/**
 * Static bridge that forwards beep requests to a registered BeepHandler.
 */
public class AudioBridge {
    /**
     * One handler for the whole process. Setting another replaces it, and null turns beeps off.
     */
    private static volatile BeepHandler handler;

    /** Set the beep handler */
    public static void setBeepHandler(BeepHandler h) {
        handler = h;
    }

    /** Trigger a beep if a handler is set */
    public static void beep() {
        // Without a handler a beep does nothing. The field is read once, so a concurrent null
        // set cannot slip between the check and the call.
        BeepHandler h = handler;
        if (h != null) h.beep();
    }
}
