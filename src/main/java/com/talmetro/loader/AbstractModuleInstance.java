package com.talmetro.loader;

import com.talmetro.core.Bus;
import com.talmetro.core.ModuleInstance;
import com.talmetro.core.ModuleMetadata;

import java.util.Arrays;

/**
 * Base implementation for module instances with memory-mapped data storage.
 * Extend this class to create custom devices.
 *
 * Example - Simple LED Device:
 * <pre>
 * public class LedDevice extends AbstractModuleInstance {
 *     private final boolean[] leds = new boolean[8];
 *
 *     public LedDevice(ModuleMetadata metadata) {
 *         super(metadata, 1, 1);
 *     }
 * }
 * </pre>
 */
public abstract class AbstractModuleInstance implements ModuleInstance {

    protected final ModuleMetadata metadata;
    /**
     * Any bank may be null. Reads of a null bank return zeros and writes to it are dropped.
     */
    protected final byte[][] dataBanks;

    public AbstractModuleInstance(ModuleMetadata metadata, int dataBankCount, int bankSize) {
        this.metadata = metadata;
        this.dataBanks = new byte[dataBankCount][bankSize];
    }

    
    public AbstractModuleInstance(ModuleMetadata metadata, byte[][] preAllocatedBanks) {
        this.metadata = metadata;
        // The given array is kept as is, so the caller and this instance share the same banks.
        this.dataBanks = preAllocatedBanks;
    }

    
    public AbstractModuleInstance(ModuleMetadata metadata) {
        this.metadata = metadata;
        // With no banks every read returns zeros and every write is ignored.
        this.dataBanks = new byte[0][];
    }

    @Override
    public ModuleMetadata getMetadata() {
        return metadata;
    }

    @Override
    public String getName() {
        return metadata.getName();
    }

    @Override
    public void init(Bus bus) {
        // Override in subclass if needed
    }

    @Override
    public void reset() {
        // Override in subclass if needed
    }

    @Override
    public void destroy() {
        // Override in subclass if needed
    }

    @Override
    public byte[] readData(int bankIndex, int offset, int length) {
        if (bankIndex < 0 || bankIndex >= dataBanks.length) {
            // A bad bank or offset yields zeros of the full requested length.
            return new byte[length];
        }

        byte[] bank = dataBanks[bankIndex];
        if (bank == null) {
            return new byte[length];
        }

        if (offset >= bank.length) {
            return new byte[length];
        }

        // Reads near the end come back short: bank 16, offset 12, length 8 returns 4 bytes.
        int actualLength = Math.min(length, bank.length - offset);
        return Arrays.copyOfRange(bank, offset, offset + actualLength);
    }

    @Override
    public void writeData(int bankIndex, int offset, byte[] data) {
        if (bankIndex < 0 || bankIndex >= dataBanks.length) {
            return;
        }

        byte[] bank = dataBanks[bankIndex];
        if (bank == null || offset >= bank.length) {
            return;
        }

        // Writes past the end are cut off: 8 bytes at offset 12 of a 16-byte bank store only 4.
        int copyLength = Math.min(data.length, bank.length - offset);
        System.arraycopy(data, 0, bank, offset, copyLength);
    }
}
