/*
 * Serializable description of a module: its name, an architecture string, ModuleType, version
 * number, tdp and maximum frequency, all fixed when it is constructed.
 */
package com.talmetro.core;

import java.io.Serializable;

public class ModuleMetadata implements Serializable {
    /**
     * Java serialization compares this id when reading objects back, so it must change whenever
     * the serialized fields change incompatibly.
     */
    private static final long serialVersionUID = 2L;
    private final String name;
    private final String arch;
    private final ModuleType type;
    private final int version;
    private final float tdp;
    private final int maxFrequency;

    /**
     * The five-argument form sets maxFrequency to 0.
     */
    public ModuleMetadata(String name, String arch, ModuleType type, int version, float tdp) {
        this(name, arch, type, version, tdp, 0);
    }

    public ModuleMetadata(String name, String arch, ModuleType type, int version, float tdp, int maxFrequency) {
        this.name = name;
        this.arch = arch;
        this.type = type;
        this.version = version;
        this.tdp = tdp;
        this.maxFrequency = maxFrequency;
    }

    public String getName() {
        return name;
    }

    public String getArch() {
        return arch;
    }

    public ModuleType getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public float getTdp() {
        return tdp;
    }

    public int getMaxFrequency() {
        return maxFrequency;
    }

}
