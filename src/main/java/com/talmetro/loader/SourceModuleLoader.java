/*
 * Reads a module directory's module.json, picks the device kind from its module_type field and
 * builds the matching in-memory device, filling it from optional files next to it: register
 * defaults, instruction JSON files, bus.json microcode tables and .bin images. load is the public
 * entry point; it turns the config into ModuleMetadata, then hands off to a per-type builder that
 * uses shared helpers for JSON reading, directory listing and lenient typed lookups with defaults.
 * The nested classes hold each device's live state: CPU memory seeded from ROM images and restored
 * on init and reset, a text-mode VRAM grid with a cursor and dirty flag, a bounded key queue
 * reached through two data addresses, a rate-limited beeper, a BIOS info string and a
 * sector-addressed disk image.
 */
package com.talmetro.loader;

import com.talmetro.core.Bus;
import com.talmetro.core.Instruction;
import com.talmetro.core.InstructionExecutor;
import com.talmetro.core.ModuleInstance;
import com.talmetro.core.ModuleMetadata;
import com.talmetro.core.ModuleType;
import com.talmetro.core.OpcodeResult;
import com.talmetro.core.PostCode;
import com.talmetro.core.Registers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Loads CBE modules from source directories.
 * Each module directory contains a module.json plus
 * type-specific files (e.g. registers.json and instruction files for CPUs).
 */
public class SourceModuleLoader {

    /**
     * Lädt ein Modul aus einem Quellverzeichnis.
     *
     * @param dir Pfad zum Modul-Verzeichnis (enthält module.json)
     * @return ModuleInstance
     */
    public ModuleInstance load(Path dir) throws ModuleLoadException {
        // module.json is required for every type; the error carries the absolute path, so a
        // relative dir is still identifiable in the message.
        Path moduleJson = dir.resolve("module.json");
        if (!Files.exists(moduleJson)) {
            throw new ModuleLoadException("Missing module.json in " + dir.toAbsolutePath());
        }

        // The type must be parsed before the metadata because ModuleMetadata stores it; the switch
        // then picks the loader, and each loader reads its own keys from the same config map.
        Map<String, Object> config = readJson(moduleJson);
        ModuleType type = parseModuleType(config);
        ModuleMetadata metadata = parseMetadata(config, type);

        return switch (type) {
            case CPU  -> loadCpu(dir, metadata, config);
            case RAM  -> loadRam(dir, metadata, config);
            case GPU  -> loadGpu(dir, metadata, config);
            case KBD  -> loadKbd(dir, metadata, config);
            case SND  -> loadSnd(dir, metadata, config);
            case BIOS -> loadBios(dir, metadata, config);
            case DISK -> loadDisk(dir, metadata, config);
            // Any ModuleType constant without its own arm above ends here as a load failure.
            default -> throw new ModuleLoadException("Unsupported module type: " + type);
        };
    }

    /**
     * Every field falls back when absent: name "unknown", arch "generic", version 1, tdp 0,
     * frequency 0, so a module.json holding only module_type still yields complete metadata.
     */
    private ModuleMetadata parseMetadata(Map<String, Object> config, ModuleType type) {
        String name = getString(config, "name", "unknown");
        String arch = getString(config, "arch", "generic");
        // getInt accepts numbers or numeric strings: "version": "3" gives 3, while "version":
        // "3.5" fails parseInt and falls back to 1; a JSON number 3.5 gives 3 through intValue.
        int version = getInt(config, "version", 1);
        // tdp is taken only from a JSON number; a quoted "65" is ignored and yields 0, unlike the
        // integer fields that also parse strings.
        float tdp = getFloat(config, "tdp", 0);
        int freq = getInt(config, "frequency", 0);
        return new ModuleMetadata(name, arch, type, version, tdp, freq);
    }

    private ModuleType parseModuleType(Map<String, Object> config) throws ModuleLoadException {
        // A null default marks an absent key; a non-string value such as 5 becomes "5" through
        // toString and is then rejected by valueOf.
        String typeStr = getString(config, "module_type", null);
        if (typeStr == null) {
            throw new ModuleLoadException("Missing 'module_type' in module.json");
        }
        try {
            // Upper-casing makes the JSON side case-insensitive, so "cpu" and "Cpu" both resolve
            // to CPU; valueOf's IllegalArgumentException becomes a ModuleLoadException naming the
            // raw text.
            return ModuleType.valueOf(typeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new ModuleLoadException("Unknown module_type: " + typeStr);
        }
    }

    // -----------------------------------------------------------------------
    // CPU loading
    // -----------------------------------------------------------------------

    private ModuleInstance loadCpu(Path dir, ModuleMetadata metadata,
                                    Map<String, Object> config) throws ModuleLoadException {
        // registers.json
        Path registersFile = dir.resolve("registers.json");
        // registers.json is the only mandatory CPU file; the instructions, microcode and roms
        // directories are all optional.
        if (!Files.exists(registersFile)) {
            throw new ModuleLoadException("CPU module missing registers.json");
        }
        // The map keeps the register order of the file and is kept by the instance to rebuild
        // registers on init.
        Map<String, Integer> regDefaults = parseRegisters(registersFile);

        // instructions
        Path instructionsDir = dir.resolve("instructions");
        Map<Integer, Instruction> instructions = new HashMap<>();
        // Files are read in sorted name order and keyed by opcode, so when two files declare the
        // same opcode the later name wins, e.g. 20_b.json replaces 10_a.json.
        if (Files.isDirectory(instructionsDir)) {
            List<Path> instFiles = listJsonFiles(instructionsDir);
            for (Path f : instFiles) {
                Instruction inst = parseInstruction(f);
                instructions.put(inst.getOpcode(), inst);
            }
        }

        // microcode (optional)
        Path microcodeDir = dir.resolve("microcode");
        Map<String, byte[]> microcodes = new HashMap<>();
        if (Files.isDirectory(microcodeDir)) {
            loadMicrocodes(microcodeDir, microcodes);
        }

        // roms (optional)
        Path romsDir = dir.resolve("roms");
        List<byte[]> romBanks = new ArrayList<>();
        if (Files.isDirectory(romsDir)) {
            loadRoms(romsDir, romBanks);
        }

        // memory_size defaults to 256 bytes; ROM data beyond this size is cut off by the
        // CpuModuleInstance constructor.
        int memorySize = getInt(config, "memory_size", 256);

        return new CpuModuleInstance(metadata, regDefaults, instructions,
                microcodes, romBanks, memorySize);
    }

    // -----------------------------------------------------------------------
    // RAM loading
    // -----------------------------------------------------------------------

    private ModuleInstance loadRam(Path dir, ModuleMetadata metadata,
                                    Map<String, Object> config) throws ModuleLoadException {
        // RAM is bankCount zero-filled banks of bankSize bytes each; the defaults give a single
        // 256-byte bank.
        int bankSize = getInt(config, "bank_size", 256);
        int bankCount = getInt(config, "bank_count", 1);

        byte[][] banks = new byte[bankCount][bankSize];

        // load bank files if present
        Path banksDir = dir.resolve("banks");
        if (Files.isDirectory(banksDir)) {
            List<Path> bankFiles = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(banksDir, "*.bin")) {
                for (Path p : stream) bankFiles.add(p);
            } catch (IOException e) {
                throw new ModuleLoadException("Failed to list banks", e);
            }
            // Sorting is lexicographic, so bank10.bin comes before bank2.bin; the i-th sorted file
            // fills banks[i], and files beyond bank_count are not read.
            Collections.sort(bankFiles);
            for (int i = 0; i < Math.min(bankFiles.size(), bankCount); i++) {
                try {
                    byte[] data = Files.readAllBytes(bankFiles.get(i));
                    // At most bankSize bytes are copied: a 300-byte file keeps its first 256 bytes
                    // in a 256-byte bank, and a shorter file leaves the rest of the bank zero.
                    System.arraycopy(data, 0, banks[i], 0, Math.min(data.length, bankSize));
                } catch (IOException e) {
                    throw new ModuleLoadException("Failed to read bank: " + bankFiles.get(i), e);
                }
            }
        }

        // controller microcode
        Path controllerDir = dir.resolve("controller");
        Map<String, byte[]> microcodes = new HashMap<>();
        // RAM microcode sits one level deeper than for CPU and GPU, under controller/microcode; if
        // either directory is missing the map stays empty.
        if (Files.isDirectory(controllerDir)) {
            Path mcDir = controllerDir.resolve("microcode");
            if (Files.isDirectory(mcDir)) {
                loadMicrocodes(mcDir, microcodes);
            }
        }

        return new RamModuleInstance(metadata, banks, microcodes);
    }

    // -----------------------------------------------------------------------
    // GPU loading
    // -----------------------------------------------------------------------

    private ModuleInstance loadGpu(Path dir, ModuleMetadata metadata,
                                    Map<String, Object> config) throws ModuleLoadException {
        // The defaults describe an 80 by 25 text screen, and 2000 equals 80 * 25, one byte per
        // cell.
        int vramSize = getInt(config, "vram_size", 2000);
        int rows = getInt(config, "rows", 25);
        int cols = getInt(config, "cols", 80);

        // VRAM is a single bank; writeChar, scroll and readString all address it as row * cols +
        // col.
        byte[][] vram = new byte[1][vramSize];

        // load vram bank if present
        Path banksDir = dir.resolve("banks");
        if (Files.isDirectory(banksDir)) {
            List<Path> bankFiles = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(banksDir, "*.bin")) {
                for (Path p : stream) bankFiles.add(p);
            } catch (IOException e) {
                throw new ModuleLoadException("Failed to list VRAM banks", e);
            }
            // Only one .bin file is used, the first the directory stream returns; this list is not
            // sorted, so with several files the choice follows the file system's listing order.
            if (!bankFiles.isEmpty()) {
                    try {
                        byte[] data = Files.readAllBytes(bankFiles.get(0));
                        System.arraycopy(data, 0, vram[0], 0, Math.min(data.length, vramSize));
                    } catch (IOException e) {
                        throw new ModuleLoadException("Failed to read VRAM", e);
                    }
            }
        }

        Path microcodeDir = dir.resolve("microcode");
        Map<String, byte[]> microcodes = new HashMap<>();
        if (Files.isDirectory(microcodeDir)) {
            loadMicrocodes(microcodeDir, microcodes);
        }

        return new GpuModuleInstance(metadata, vram, microcodes, rows, cols);
    }

    // -----------------------------------------------------------------------
    // KBD loading
    // -----------------------------------------------------------------------

    private ModuleInstance loadKbd(Path dir, ModuleMetadata metadata,
                                    Map<String, Object> config) throws ModuleLoadException {
        // buffer_size sets the capacity of the key queue, 16 by default.
        int bufferSize = getInt(config, "buffer_size", 16);
        return new KbdModuleInstance(metadata, bufferSize);
    }

    // -----------------------------------------------------------------------
    // SND loading
    // -----------------------------------------------------------------------

    private ModuleInstance loadSnd(Path dir, ModuleMetadata metadata,
                                    Map<String, Object> config) throws ModuleLoadException {
        // The sound device takes nothing from dir or config beyond the metadata.
        return new SndModuleInstance(metadata);
    }

    // -----------------------------------------------------------------------
    // BIOS loading
    // -----------------------------------------------------------------------

    private ModuleInstance loadBios(Path dir, ModuleMetadata metadata,
                                     Map<String, Object> config) throws ModuleLoadException {
        // As with sound, the BIOS is built from the metadata alone.
        return new BiosModuleInstance(metadata);
    }

    // -----------------------------------------------------------------------
    // DISK loading
    // -----------------------------------------------------------------------

    private ModuleInstance loadDisk(Path dir, ModuleMetadata metadata,
                                     Map<String, Object> config) throws ModuleLoadException {
        // sector_size here only sizes the blank fallback disk; DiskModuleInstance reads in fixed
        // 512-byte sectors.
        int sectorSize = getInt(config, "sector_size", 512);

        // The disk image is the first .bin file in banks/
        List<byte[]> banks = new ArrayList<>();
        Path banksDir = dir.resolve("banks");
        if (Files.isDirectory(banksDir)) {
            // Every .bin file is read, in sorted order, but only the first becomes the disk image.
            loadRoms(banksDir, banks);
        }
        if (banks.isEmpty()) {
            // With no banks directory or no .bin file the disk is one zeroed block of sector_size
            // bytes, e.g. 512 by default, which getSectorCount reports as 1 sector.
            banks.add(new byte[sectorSize]); // blank disk
        }

        return new DiskModuleInstance(metadata, banks.get(0));
    }

    // -----------------------------------------------------------------------
    // Helper methods
    // -----------------------------------------------------------------------

    private Map<String, Integer> parseRegisters(Path file) throws ModuleLoadException {
        Map<String, Object> json = readJson(file);
        Map<String, Integer> registers = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            // Numbers are truncated by intValue, e.g. 3.9 becomes 3; strings, booleans and nulls
            // become 0 instead of failing the load.
            if (entry.getValue() instanceof Number num) {
                registers.put(entry.getKey(), num.intValue());
            } else {
                registers.put(entry.getKey(), 0);
            }
        }
        return registers;
    }

    private Instruction parseInstruction(Path file) throws ModuleLoadException {
        Map<String, Object> json = readJson(file);

        // -1 marks a missing opcode and any negative value is rejected the same way; a string such
        // as "0x10" fails parseInt and is also treated as missing.
        int opcode = getInt(json, "opcode", -1);
        if (opcode < 0) {
            throw new ModuleLoadException("Instruction missing opcode: " + file);
        }

        String mnemonic = getString(json, "mnemonic", "UNK");

        // args
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> argsRaw = (List<Map<String, Object>>) json.get("args");
        List<Instruction.Arg> args = new ArrayList<>();
        if (argsRaw != null) {
            for (Map<String, Object> a : argsRaw) {
                // Each argument defaults to name "?" and type "reg" when its keys are absent.
                args.add(new Instruction.Arg(getString(a, "name", "?"), getString(a, "type", "reg")));
            }
        }

        // cycles (default: 1)
        int cycles = getInt(json, "cycles", 1);

        // semantic operations (optional):
        // {op, from, to, value, condition, result}
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> semRaw = (List<Map<String, Object>>) json.get("semantics");
        List<Instruction.SemanticOp> semantics = new ArrayList<>();
        if (semRaw != null) {
            for (Map<String, Object> s : semRaw) {
                // All six fields stay strings, or null when absent; a numeric JSON value arrives
                // as its toString text, e.g. "value": 5 becomes "5".
                semantics.add(new Instruction.SemanticOp(
                    getString(s, "op", null),
                    getString(s, "from", null),
                    getString(s, "to", null),
                    getString(s, "value", null),
                    getString(s, "condition", null),
                    getString(s, "result", null)
                ));
            }
        }

        return new Instruction(opcode, mnemonic, args, cycles, semantics);
    }

    /**
     * Entries are added to the caller's map; keys whose value is neither a string nor a list are
     * skipped. List elements are narrowed to one byte each, so [1, 255, 256] gives bytes 01 FF 00,
     * and non-numeric elements are dropped.
     */
    private void loadMicrocodes(Path dir, Map<String, byte[]> microcodes) throws ModuleLoadException {
        // microcodes are read from bus.json: string values as UTF-8, number lists as raw bytes
        Path busFile = dir.resolve("bus.json");
        // A microcode directory without bus.json adds nothing and raises no error.
        if (Files.exists(busFile)) {
            Map<String, Object> json = readJson(busFile);
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                if (entry.getValue() instanceof String s) {
                    microcodes.put(entry.getKey(), s.getBytes(StandardCharsets.UTF_8));
                } else if (entry.getValue() instanceof List<?> list) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    for (Object v : list) {
                        if (v instanceof Number n) baos.write(n.byteValue());
                    }
                    microcodes.put(entry.getKey(), baos.toByteArray());
                }
            }
        }
    }

    /**
     * Each sorted .bin file is appended as its own entry, read whole with no size limit; an I/O
     * failure on any file aborts with a single error for the directory.
     */
    private void loadRoms(Path dir, List<byte[]> romBanks) throws ModuleLoadException {
        try {
            List<Path> romFiles = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.bin")) {
                for (Path p : stream) romFiles.add(p);
            }
            Collections.sort(romFiles);
            for (Path f : romFiles) {
                romBanks.add(Files.readAllBytes(f));
            }
        } catch (IOException e) {
            throw new ModuleLoadException("Failed to load ROMs", e);
        }
    }

    /**
     * The sort gives the CPU loader a stable instruction order, which decides which file wins on
     * duplicate opcodes.
     */
    private List<Path> listJsonFiles(Path dir) throws ModuleLoadException {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.json")) {
            for (Path p : stream) files.add(p);
        } catch (IOException e) {
            throw new ModuleLoadException("Failed to list JSON files in " + dir, e);
        }
        Collections.sort(files);
        return files;
    }

    /**
     * The bytes are decoded as UTF-8 before JsonUtils.parseObject sees them; only IOException is
     * turned into a ModuleLoadException here.
     */
    private Map<String, Object> readJson(Path file) throws ModuleLoadException {
        try {
            String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            return JsonUtils.parseObject(content);
        } catch (IOException e) {
            throw new ModuleLoadException("Failed to read " + file, e);
        }
    }

    /**
     * Any non-null value is rendered with toString, so numbers and booleans are accepted where
     * text is expected; a missing key or JSON null gives def.
     */
    private String getString(Map<String, Object> map, String key, String def) {
        Object v = map.get(key);
        return v != null ? v.toString() : def;
    }

    /**
     * Unparseable text falls back to def without an error, so a malformed field behaves like an
     * absent one.
     */
    private int getInt(Map<String, Object> map, String key, int def) {
        Object v = map.get(key);
        if (v instanceof Number num) return num.intValue();
        if (v != null) {
            try { return Integer.parseInt(v.toString()); } catch (NumberFormatException ignored) {}
        }
        return def;
    }

    /**
     * Strings are not parsed here, unlike getInt.
     */
    private float getFloat(Map<String, Object> map, String key, float def) {
        Object v = map.get(key);
        if (v instanceof Number num) return num.floatValue();
        return def;
    }

    // -----------------------------------------------------------------------
    // Inner instance classes
    // -----------------------------------------------------------------------

    private static class CpuModuleInstance extends AbstractModuleInstance {
        /**
         * Register name to initial value; init builds a new register set from it.
         */
        private final Map<String, Integer> regDefaults;
        private final Map<Integer, Instruction> instructions;
        private final InstructionExecutor executor;
        private final Map<String, byte[]> microcodes;
        /**
         * Memory as it stood right after ROM loading; init and reset clone from it, so program
         * writes never alter the image itself.
         */
        private final byte[] romImage;
        /**
         * Working memory, replaced by a fresh clone on init and reset and set to null by destroy.
         */
        private byte[] memory;
        private SimpleRegisters registers;

        CpuModuleInstance(ModuleMetadata metadata, Map<String, Integer> regDefaults,
                          Map<Integer, Instruction> instructions, Map<String, byte[]> microcodes,
                          List<byte[]> romBanks, int memorySize) {
            super(metadata, 0, 0);
            this.regDefaults = regDefaults;
            this.instructions = instructions;
            // The executor is built once over the same instruction map the instance keeps.
            this.executor = new InstructionExecutor(instructions);
            this.microcodes = microcodes;
            this.memory = new byte[memorySize];
            this.registers = new SimpleRegisters(regDefaults);

            // load ROM banks into memory from start
            int offset = 0;
            // Banks are packed back to back from address 0: with 256 bytes of memory and ROMs of
            // 200 and 100 bytes, the first fills 0..199 and the second only its first 56 bytes at
            // 200..255; later banks copy nothing.
            for (byte[] rom : romBanks) {
                int len = Math.min(rom.length, memory.length - offset);
                System.arraycopy(rom, 0, memory, offset, len);
                offset += len;
            }
            // init and reset start memory again from this image, so the ROMs survive them.
            this.romImage = memory.clone();
        }

        @Override
        public void init(Bus bus) {
            // init replaces the register object, whereas reset calls reset on the existing one;
            // both restore memory from the ROM image.
            this.registers = new SimpleRegisters(regDefaults);
            this.memory = romImage.clone();
        }

        @Override
        public void reset() {
            registers.reset();
            memory = romImage.clone();
        }

        @Override
        public void destroy() {
            memory = null;
            registers = null;
        }

        @Override
        public OpcodeResult executeOpcode(int opcode, Registers regs, Bus bus) {
            // 0xFF is caught before the executor and halts with one cycle, whatever the
            // instruction map holds for it.
            if (opcode == 0xFF) {
                return OpcodeResult.halt(1);
            }
            // The executor gets this instance's working memory array itself, so any writes it
            // makes land in that memory until the next init or reset.
            return executor.execute(opcode, regs, bus, memory);
        }

        @Override
        public byte[] readData(int bank, int offset, int size) {
            if (bank != 0) return new byte[size];
            // Only bank 0 exists; other banks read as size zero bytes. Reads running past the end
            // are shortened, e.g. offset 250 and size 10 on 256 bytes return 6 bytes, and an
            // offset at or past the end returns size zero bytes.
            int actualSize = Math.min(size, memory.length - offset);
            if (actualSize <= 0) return new byte[size];
            return Arrays.copyOfRange(memory, offset, offset + actualSize);
        }

        @Override
        public void writeData(int bank, int offset, byte[] data) {
            if (bank != 0) return;
            // Writes are clipped in the same way: 10 bytes at offset 250 store 6; other banks and
            // offsets past the end are ignored.
            int actualSize = Math.min(data.length, memory.length - offset);
            if (actualSize <= 0) return;
            System.arraycopy(data, 0, memory, offset, actualSize);
        }

        @Override
        public byte[] getMicrocode(String command) {
            // Returns the stored array itself, or null for an unknown command, unlike the RAM and
            // GPU versions, which return copies and empty arrays.
            return microcodes.get(command);
        }

        /**
         * These package-private accessors hand out the live objects, which init and reset replace.
         */
        SimpleRegisters getRegisters() { return registers; }
        byte[] getMemory() { return memory; }
        Map<Integer, Instruction> getInstructions() { return instructions; }
    }

    private static class RamModuleInstance extends AbstractModuleInstance {
        private final Map<String, byte[]> microcodes;

        RamModuleInstance(ModuleMetadata metadata, byte[][] banks, Map<String, byte[]> microcodes) {
            super(metadata, banks);
            this.microcodes = microcodes;
        }

        @Override
        public OpcodeResult executeOpcode(int opcode, Registers regs, Bus bus) {
            // RAM doesn't execute opcodes directly
            return OpcodeResult.ok(1);
        }

        @Override
        public byte[] getMicrocode(String command) {
            byte[] mc = microcodes.get(command);
            // The clone keeps callers from changing the stored table, and an unknown command gives
            // an empty array rather than null.
            return mc != null ? mc.clone() : new byte[0];
        }
    }

    public static class GpuModuleInstance extends AbstractModuleInstance {
        private final Map<String, byte[]> microcodes;
        private final int rows;
        private final int cols;
        /**
         * Column and row where the next character will be written.
         */
        private int cursorX;
        private int cursorY;
        /**
         * Dirty flag set by every method that changes the screen or cursor and cleared only by
         * markClean; it starts true so the first frame is drawn.
         */
        private boolean needsRedraw;
        private long lastRedrawCheck;

        GpuModuleInstance(ModuleMetadata metadata, byte[][] vram,
                          Map<String, byte[]> microcodes, int rows, int cols) {
            super(metadata, vram);
            this.microcodes = microcodes;
            this.rows = rows;
            this.cols = cols;
            this.cursorX = 0;
            this.cursorY = 0;
            this.needsRedraw = true;
        }

        @Override
        public OpcodeResult executeOpcode(int opcode, Registers regs, Bus bus) {
            return OpcodeResult.ok(1);
        }

        @Override
        public byte[] getMicrocode(String command) {
            byte[] mc = microcodes.get(command);
            return mc != null ? mc.clone() : new byte[0];
        }

        public byte[] getVram() {
            // dataBanks comes from the base class; with the loader above it holds the single VRAM
            // bank.
            return dataBanks.length > 0 ? dataBanks[0] : new byte[0];
        }

        public int getRows() { return rows; }
        public int getCols() { return cols; }
        public int getCursorX() { return cursorX; }
        public int getCursorY() { return cursorY; }

        public boolean isDirty() { return needsRedraw; }
        public void markClean() { needsRedraw = false; }

        public void writeChar(char c) {
            if (dataBanks.length == 0) return;
            byte[] vram = dataBanks[0];
            // On 80 columns, cursor (79, 0) writes offset 79 and wraps to (0, 1); wrapping past
            // the last row scrolls and leaves the cursor on the bottom row.
            int offset = cursorY * cols + cursorX;
            // A cell beyond the VRAM array is dropped, and the cursor does not move.
            if (offset >= vram.length) return;
            // Only 7 bits are stored, so 'é' (0xE9) is kept as 0x69.
            vram[offset] = (byte)(c & 0x7F);
            cursorX++;
            if (cursorX >= cols) {
                cursorX = 0;
                cursorY++;
                if (cursorY >= rows) {
                    scroll();
                }
            }
            needsRedraw = true;
        }

        public void writeString(String s) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // A newline moves to the start of the next row without touching a cell; every
                // other character, tab and carriage return included, goes through writeChar and
                // fills a cell.
                if (c == '\n') {
                    cursorX = 0;
                    cursorY++;
                    if (cursorY >= rows) scroll();
                } else {
                    writeChar(c);
                }
            }
            needsRedraw = true;
        }

        public void clear() {
            if (dataBanks.length == 0) return;
            byte[] vram = dataBanks[0];
            // Clear all VRAM to 0 (spaces when rendered as ASCII/chars)
            for (int i = 0; i < vram.length; i++) {
                // Zero is the blank cell that readString renders as a space.
                vram[i] = 0;
            }
            cursorX = 0;
            cursorY = 0;
            needsRedraw = true;
        }

        public void setCursor(int x, int y) {
            // Coordinates are clamped to the grid, e.g. setCursor(100, -3) on 80 by 25 gives (79,
            // 0).
            cursorX = Math.max(0, Math.min(cols - 1, x));
            cursorY = Math.max(0, Math.min(rows - 1, y));
            needsRedraw = true;
        }

        public String readString() {
            if (dataBanks.length == 0) return "";
            byte[] vram = dataBanks[0];
            StringBuilder sb = new StringBuilder();
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    // Reading the full grid needs at least rows * cols bytes of VRAM.
                    int b = vram[row * cols + col] & 0xFF;
                    // Map 0 → space for display (cleared VRAM shows as spaces)
                    if (b == 0) {
                        sb.append(' ');
                    } else {
                        sb.append((char)(b & 0x7F));
                    }
                }
                // Rows are joined by newlines with none after the last, so 80 by 25 yields 25 * 80
                // + 24 = 2024 characters.
                if (row < rows - 1) sb.append('\n');
            }
            return sb.toString();
        }

        private void scroll() {
            if (dataBanks.length == 0) return;
            byte[] vram = dataBanks[0];
            // Move lines up
            for (int row = 0; row < rows - 1; row++) {
                for (int col = 0; col < cols; col++) {
                    // Row r takes row r + 1, so the top line is lost and every other line moves up
                    // by one.
                    vram[row * cols + col] = vram[(row + 1) * cols + col];
                }
            }
            // Clear last line
            for (int col = 0; col < cols; col++) {
                vram[(rows - 1) * cols + col] = 0;
            }
            // The cursor goes to the bottom row while its column is left unchanged.
            cursorY = rows - 1;
            needsRedraw = true;
        }
    }

    public static class KbdModuleInstance extends AbstractModuleInstance {
        private final int bufferSize;
        /**
         * FIFO of key codes, each masked to 8 bits by pushKey, holding at most bufferSize entries.
         */
        private final LinkedBlockingQueue<Integer> keyBuffer;

        KbdModuleInstance(ModuleMetadata metadata, int bufferSize) {
            super(metadata);
            this.bufferSize = bufferSize;
            this.keyBuffer = new LinkedBlockingQueue<>(bufferSize);
        }

        @Override
        public OpcodeResult executeOpcode(int opcode, Registers regs, Bus bus) {
            return OpcodeResult.ok(1);
        }

        @Override
        public byte[] readData(int bank, int offset, int size) {
            byte[] result = new byte[size];
            // The data address peeks at the oldest key without removing it, and the status address
            // reads 1 while a key is waiting; other offsets read as zeros, and the bank is
            // ignored.
            if (offset == PostCode.KBD_DATA_ADDR) {
                Integer k = keyBuffer.peek();
                result[0] = (byte)(k != null ? (k & 0xFF) : 0);
            } else if (offset == PostCode.KBD_STATUS_ADDR) {
                result[0] = (byte)(keyBuffer.isEmpty() ? 0 : 1);
            }
            return result;
        }

        @Override
        public void writeData(int bank, int offset, byte[] data) {
            if (offset == PostCode.KBD_STATUS_ADDR && data != null && data.length > 0) {
                // Writing 0 to the status address consumes the oldest key, so a reader takes the
                // data byte, then writes 0 to status; non-zero writes and other offsets change
                // nothing.
                if ((data[0] & 0xFF) == 0) {
                    keyBuffer.poll();
                }
            }
        }

        @Override
        public byte[] getMicrocode(String command) { return new byte[0]; }

        public void pushKey(int keyCode) {
            // When full, the oldest key is dropped to make room, so the newest keys are kept: a
            // 17th key on a 16-key buffer evicts the first.
            if (keyBuffer.remainingCapacity() == 0) keyBuffer.poll();
            keyBuffer.offer(keyCode & 0xFF);
        }

        public void clear() { keyBuffer.clear(); }
        public int bufferSize() { return bufferSize; }

        /** Returns the number of key codes currently buffered. */
        public int available() { return keyBuffer.size(); }

        /** Acknowledges (removes) the oldest key code from the buffer. */
        public void acknowledge() { keyBuffer.poll(); }
    }

    public static class SndModuleInstance extends AbstractModuleInstance {
        /**
         * System.nanoTime reading of the last accepted beep.
         */
        private long lastBeepNs = 0;
        private int beepCount = 0;

        SndModuleInstance(ModuleMetadata metadata) {
            super(metadata);
        }

        @Override
        public OpcodeResult executeOpcode(int opcode, Registers regs, Bus bus) {
            return OpcodeResult.ok(1);
        }

        @Override
        public byte[] getMicrocode(String command) { return new byte[0]; }

        /** Triggers a single beep through AudioBridge (100ms minimum between beeps). */
        public void beep() {
            long now = System.nanoTime();
            // Calls within 100,000,000 ns of the last accepted beep are dropped and not counted:
            // after a beep at t, one at t + 50 ms is ignored and one at t + 120 ms plays.
            if (now - lastBeepNs < 100_000_000L) return; // min 100ms
            lastBeepNs = now;
            beepCount++;
            AudioBridge.beep();
        }

        /** Returns the total number of beeps since last reset. */
        public int beepCount() { return beepCount; }

        /** Resets beep counter. */
        public void resetCount() { beepCount = 0; }
    }

    public static class BiosModuleInstance extends AbstractModuleInstance {
        /**
         * Text held until setSystemInfo replaces it; the getter below returns it unchanged.
         */
        private String systemInfo = "CBE BIOS v0.1 (no scan yet)";

        BiosModuleInstance(ModuleMetadata metadata) {
            super(metadata);
        }

        @Override
        public OpcodeResult executeOpcode(int opcode, Registers regs, Bus bus) {
            return OpcodeResult.ok(1);
        }

        @Override
        public byte[] getMicrocode(String command) { return new byte[0]; }

        public void setSystemInfo(String info) { this.systemInfo = info; }
        public String getSystemInfo() { return systemInfo; }
    }

    public static class DiskModuleInstance extends AbstractModuleInstance {
        /**
         * The sector size is fixed here, whatever sector_size the module declared.
         */
        private static final int SECTOR_SIZE = 512;
        private final byte[] diskData;

        DiskModuleInstance(ModuleMetadata metadata, byte[] diskData) {
            super(metadata, new byte[][]{diskData});
            // The same array is passed to the base class as its single data bank and kept for
            // sector access.
            this.diskData = diskData;
        }

        /** Returns the number of bytes per sector (always 512). */
        public int getSectorSize() { return SECTOR_SIZE; }

        /** Returns the total number of sectors on this disk. */
        public int getSectorCount() { return diskData.length / SECTOR_SIZE; }

        /** Returns direct reference to the disk data (for byte-seek access). */
        public byte[] getDiskData() { return diskData; }

        /** Reads a sector by index (LBA-style). Returns a zero-filled sector if out of bounds. */
        public byte[] readSector(int lba) {
            // On a 1024-byte disk lba 1 returns bytes 512..1023 and lba 2 a zero sector; a
            // trailing partial sector comes back short, e.g. a 1100-byte disk gives 76 bytes for
            // lba 2 even though getSectorCount reports 2.
            int off = lba * SECTOR_SIZE;
            if (lba < 0 || off >= diskData.length) return new byte[SECTOR_SIZE];
            return Arrays.copyOfRange(diskData, off,
                Math.min(off + SECTOR_SIZE, diskData.length));
        }

        @Override
        public OpcodeResult executeOpcode(int opcode, Registers regs, Bus bus) {
            // Disk access goes through readSector and getDiskData; opcodes only return one cycle.
            return OpcodeResult.ok(1);
        }

        @Override
        public byte[] getMicrocode(String command) { return new byte[0]; }
    }
}
