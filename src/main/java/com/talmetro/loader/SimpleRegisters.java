/*
 * Stores named integer registers in a map and keeps the constructor's values as defaults, which
 * reset restores.
 */
package com.talmetro.loader;

import com.talmetro.core.Registers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Простейшая реализация регистров.
 * Использует Map<String, Integer>.
 */
public class SimpleRegisters implements Registers {
    
    private final Map<String, Integer> registers = new LinkedHashMap<>();
    /**
     * A snapshot of the initial values, with null values stored as 0.
     */
    private final Map<String, Integer> defaults = new LinkedHashMap<>();
    
    public SimpleRegisters() {
        this(new LinkedHashMap<>());
    }
    
    public SimpleRegisters(Map<String, Integer> initialValues) {
        if (initialValues != null) {
            for (Map.Entry<String, Integer> e : initialValues.entrySet()) {
                int val = (e.getValue() != null) ? e.getValue() : 0;
                registers.put(e.getKey(), val);
                defaults.put(e.getKey(), val);
            }
        }
    }
    
    @Override
    public int read(String name) {
        Integer val = registers.get(name);
        // An unknown name reads as 0 and is not added.
        return (val != null) ? val : 0;
    }
    
    @Override
    public void write(String name, int value) {
        // Writing a new name creates it, but reset removes it again, because reset restores only
        // the defaults.
        registers.put(name, value);
    }
    
    @Override
    public Set<String> names() {
        // A read-only view of the live key set, so later writes appear in it.
        return Collections.unmodifiableSet(registers.keySet());
    }
    
    @Override
    public void reset() {
        registers.clear();
        registers.putAll(defaults);
    }
}
