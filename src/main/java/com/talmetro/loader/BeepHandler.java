package com.talmetro.loader;

/**
 * Handler pour déclencher un beep audio
 */
public interface BeepHandler {
    /**
     * Called by AudioBridge.beep on the thread that triggered the beep.
     */
    void beep();
}
