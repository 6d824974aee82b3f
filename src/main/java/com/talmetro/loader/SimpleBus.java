/*
 * Routes byte and 16-bit reads and writes to registered devices by address range. Each address is
 * turned into an offset inside the device's window, and bank 0 is always used. It also keeps a
 * cycle counter and can reset every registered device. A device must be registered by name before
 * attach can map it.
 */
package com.talmetro.loader;

import com.talmetro.core.Bus;
import com.talmetro.core.ModuleInstance;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Простейшая реализация шины.
 * Хранит сопоставление адресов модулям.
 */
public class SimpleBus implements Bus {
    
    /**
     * Keyed by base address, so attaching again at the same base replaces the earlier mapping;
     * iteration follows insertion order.
     */
    private final Map<Integer, BusMapping> mappings = new LinkedHashMap<>();
    private final Map<String, ModuleInstance> devices = new LinkedHashMap<>();
    private long clockCycle = 0;
    
    @Override
    public byte read(int address) {
        // Reads from unmapped addresses return 0, and writes to them are dropped.
        BusMapping mapping = findMapping(address);
        if (mapping != null) {
            int localAddr = address - mapping.baseAddress;
            byte[] data = mapping.device.readData(0, localAddr, 1);
            return (data != null && data.length > 0) ? data[0] : 0;
        }
        return 0;
    }
    
    @Override
    public void write(int address, byte data) {
        BusMapping mapping = findMapping(address);
        if (mapping != null) {
            int localAddr = address - mapping.baseAddress;
            mapping.device.writeData(0, localAddr, new byte[]{data});
        }
    }
    
    @Override
    public int readWord(int address) {
        // Words are little-endian: 0x34 at address and 0x12 at address+1 read as 0x1234. Each byte
        // is routed separately, so one word may span two devices.
        int low = read(address) & 0xFF;
        int high = read(address + 1) & 0xFF;
        return (high << 8) | low;
    }
    
    @Override
    public void writeWord(int address, int value) {
        write(address, (byte) (value & 0xFF));
        write(address + 1, (byte) ((value >> 8) & 0xFF));
    }
    
    @Override
    public long clock() {
        return clockCycle;
    }
    
    @Override
    public long tick() {
        return ++clockCycle;
    }
    
    @Override
    public void attach(String deviceName, int baseAddress, int size) {
        ModuleInstance dev = devices.get(deviceName);
        // An unknown device name is ignored without error.
        if (dev != null) {
            mappings.put(baseAddress, new BusMapping(dev, baseAddress, size));
        }
    }
    
    public void registerDevice(String name, ModuleInstance device) {
        devices.put(name, device);
    }
    
    @Override
    public ModuleInstance getDevice(String name) {
        return devices.get(name);
    }
    
    @Override
    public void reset() {
        clockCycle = 0;
        for (ModuleInstance dev : devices.values()) {
            dev.reset();
        }
    }
    
    private BusMapping findMapping(int address) {
        // A linear scan in insertion order, so where ranges overlap, the earliest inserted mapping
        // wins.
        for (BusMapping m : mappings.values()) {
            if (address >= m.baseAddress && address < m.baseAddress + m.size) {
                return m;
            }
        }
        return null;
    }
    
    private static class BusMapping {
        final ModuleInstance device;
        final int baseAddress;
        final int size;
        
        BusMapping(ModuleInstance device, int baseAddress, int size) {
            this.device = device;
            this.baseAddress = baseAddress;
            this.size = size;
        }
    }
}
