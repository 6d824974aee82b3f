package com.talmetro.loader;

/**
 * Thrown when a module folder or a .cbeplugin file cannot be read or is not valid.
 */
public class ModuleLoadException extends Exception {

    public ModuleLoadException(String message) {
        super(message);
    }

    public ModuleLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
