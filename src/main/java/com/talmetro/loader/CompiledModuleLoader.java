/*
 * Reads a compiled module image from a file or byte array, checks its fixed little-endian header
 * with a CRC32, and then decodes up to five sections: JSON metadata, a JSON opcode table, a JSON
 * microcode table, raw handler bytes and a binary table of data banks. The module type byte in the
 * header picks which nested instance class is built, not the metadata's module_type field. The
 * nested classes model the devices: a CPU that runs opcodes against its own 64 KB working memory,
 * a text-mode GPU whose screen lives in data bank 0, a keyboard queue, a rate-limited beeper, a
 * BIOS info holder, a sector-addressed disk and a RAM bank holder.
 */
package com.talmetro.loader;

import com.talmetro.core.Bus;
import com.talmetro.core.CbePluginConstants;
import com.talmetro.core.CompileMode;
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;

/**
 * Загружает .cbeplugin (бинарный формат, little-endian)
 * 
 * Формат заголовка:
 * Magic (8B) "CBE_PLUG"
 * Version (4B) + Flags (4B)
 * ModuleType (1B) + CompileMode (1B)
 * Offsets table (offset + length, 4B each): Metadata, Opcode, Microcode, Handler, Data
 * HeaderChecksum (4B, CRC32 of the preceding 58 bytes)
 */
public class CompiledModuleLoader {
    
    /**
     * Only an IOException from reading the file is wrapped in a ModuleLoadException that names the
     * path; exceptions from parse are passed on as they are.
     */
    public ModuleInstance load(Path file) throws ModuleLoadException {
        try {
            byte[] data = Files.readAllBytes(file);
            return parse(data);
        } catch (IOException e) {
            throw new ModuleLoadException("Failed to read .cbeplugin: " + file, e);
        }
    }
    
    public ModuleInstance loadFromBytes(byte[] data) throws ModuleLoadException {
        return parse(data);
    }
    
    /**
     * The relative ByteBuffer reads below take header fields strictly in order, so moving any get
     * or getInt shifts every later field. Section offsets are absolute positions in the whole
     * array.
     */
    private ModuleInstance parse(byte[] data) throws ModuleLoadException {
        // This size check keeps the fixed header reads inside the array; each section's bounds are
        // checked separately further down.
        if (data.length < CbePluginConstants.HEADER_SIZE) {
            throw new ModuleLoadException("File too small for valid .cbeplugin");
        }
        
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        
        byte[] magicBytes = new byte[8];
        buf.get(magicBytes);
        String magic = new String(magicBytes, StandardCharsets.US_ASCII);
        // The first 8 bytes are decoded as ASCII and compared before any other field is used.
        if (!magic.equals(CbePluginConstants.MAGIC)) throw new ModuleLoadException("Invalid magic: expected CBEPLUGIN, got " + magic);
        
        // version and flags are not used anywhere else in this method.
        int version = buf.getInt();
        int flags = buf.getInt();
        ModuleType type = ModuleType.fromId(buf.get());
        CompileMode mode = CompileMode.fromId(buf.get());
        
        // Five offset/length pairs follow the two type bytes. With the 8-byte magic, the two
        // 4-byte fields and the two type bytes, they fill 58 bytes before the checksum field.
        int metaOff = buf.getInt();
        int metaSize = buf.getInt();
        int opcodeOff = buf.getInt();
        int opcodeSize = buf.getInt();
        int microOff = buf.getInt();
        int microSize = buf.getInt();
        int handlerOff = buf.getInt();
        int handlerSize = buf.getInt();
        int dataOff = buf.getInt();
        int dataSize = buf.getInt();
        int checksum = buf.getInt();
        
        CRC32 crc = new CRC32();
        // The CRC covers the bytes before CbePluginConstants.OFF_CHECKSUM. CRC32.getValue returns
        // an unsigned 32-bit value in a long, so it is cast to int to match the stored field,
        // which was read with getInt.
        crc.update(data, 0, CbePluginConstants.OFF_CHECKSUM);
        if ((int) crc.getValue() != checksum) {
            throw new ModuleLoadException("Checksum mismatch");
        }
        
        // Metadata is the only section that accepts offset 0. With a zero or negative size the
        // bounds check is skipped, and parseMetadata returns default metadata.
        if (metaSize > 0) {
            checkSection("Metadata", metaOff, metaSize, data.length);
        }
        ModuleMetadata metadata = parseMetadata(data, metaOff, metaSize);
        
        Map<Integer, Instruction> instructions = new HashMap<>();
        // For the remaining sections, an offset of 0 or a non-positive size means the section is
        // absent and the empty value stays; for example, opcodeOff 0 with opcodeSize 120 still
        // gives an empty instruction map.
        if (opcodeOff > 0 && opcodeSize > 0) {
            checkSection("Opcode", opcodeOff, opcodeSize, data.length);
            instructions = parseOpcodeTable(data, opcodeOff, opcodeSize);
        }
        
        Map<String, byte[]> microcode = new HashMap<>();
        if (microOff > 0 && microSize > 0) {
            checkSection("Microcode", microOff, microSize, data.length);
            microcode = parseMicrocodeTable(data, microOff, microSize);
        }
        
        byte[] handlerBytecode = new byte[0];
        if (handlerOff > 0 && handlerSize > 0) {
            checkSection("Handler", handlerOff, handlerSize, data.length);
            // copyOfRange makes a new array, so the handler bytes do not share storage with the
            // file buffer.
            handlerBytecode = Arrays.copyOfRange(data, handlerOff, handlerOff + handlerSize);
        }
        
        byte[][] dataBanks = new byte[0][];
        if (dataOff > 0 && dataSize > 0) {
            checkSection("Data", dataOff, dataSize, data.length);
            dataBanks = parseDataSection(data, dataOff, dataSize);
        }
        
        // A display reads its VRAM from bank 0, so a declared but unfilled bank 0 cannot load.
        if (type == ModuleType.GPU && dataBanks.length > 0 && dataBanks[0] == null) {
            throw new ModuleLoadException("GPU data section leaves bank 0 (VRAM) unfilled");
        }
        // The header's type byte drives this switch, so DATA_ONLY, and any other type without a
        // case here, is rejected.
        return switch (type) {
            case CPU -> new CompiledCpuInstance(metadata, instructions, microcode, handlerBytecode, dataBanks);
            case RAM -> new CompiledRamInstance(metadata, dataBanks, microcode);
            case GPU -> new CompiledGpuInstance(metadata, dataBanks, microcode);
            case KBD -> new CompiledKbdInstance(metadata);
            case SND -> new CompiledSndInstance(metadata);
            case BIOS -> new CompiledBiosInstance(metadata);
            case DISK -> new CompiledDiskInstance(metadata, dataBanks);
            default -> throw new ModuleLoadException("Unsupported compiled module type: " + type);
        };
    }
    
    /**
     * The sum is widened to long so a large offset plus size cannot wrap negative and pass; for
     * example, 2,000,000,000 + 500,000,000 is compared as 2,500,000,000 against total.
     */
    private static void checkSection(String name, int off, int size, int total) throws ModuleLoadException {
        if (off < 0 || size < 0 || (long) off + size > total) {
            throw new ModuleLoadException(name + " section out of bounds: offset " + off + ", size " + size);
        }
    }
    
    private ModuleMetadata parseMetadata(byte[] data, int off, int len) {
        // The default uses the five-argument constructor, while the parsed path below also passes
        // a frequency.
        if (len <= 0) return new ModuleMetadata("unknown", "generic", ModuleType.DATA_ONLY, 1, 0.0F);
        String json = new String(data, off, len, StandardCharsets.UTF_8);
        return metadataFromJson(json);
    }
    
    private ModuleMetadata metadataFromJson(String json) {
        try {
            // Missing keys fall back one by one: name "unknown", arch "generic", version 1, tdp 0
            // and frequency 0. Any exception, such as a non-numeric version throwing
            // ClassCastException, returns the same defaults as an empty section, so the load does
            // not fail.
            Map<String, Object> map = JsonUtils.parseObject(json);
            String name = map.containsKey("name") ? map.get("name").toString() : "unknown";
            String arch = map.containsKey("arch") ? map.get("arch").toString() : "generic";
            int version = map.containsKey("version") ? ((Number) map.get("version")).intValue() : 1;
            float tdp = map.containsKey("tdp") ? ((Number) map.get("tdp")).floatValue() : 0.0F;
            int frequency = map.containsKey("frequency") ? ((Number) map.get("frequency")).intValue() : 0;
            ModuleType type = ModuleType.DATA_ONLY;
            if (map.containsKey("module_type")) {
                try {
                    // The value is upper-cased first, so "gpu" maps to GPU, and an unknown name
                    // falls back to DATA_ONLY. This value only goes into the metadata; it does not
                    // change which instance class parse builds.
                    type = ModuleType.valueOf(map.get("module_type").toString().toUpperCase());
                } catch (IllegalArgumentException e) {
                    type = ModuleType.DATA_ONLY;
                }
            }
            return new ModuleMetadata(name, arch, type, version, tdp, frequency);
        } catch (Exception e) {
            return new ModuleMetadata("unknown", "generic", ModuleType.DATA_ONLY, 1, 0.0F);
        }
    }
    
    /**
     * Expects a JSON array of objects. Each object needs a numeric opcode; mnemonic defaults to
     * "UNK", cycles to 1, and args and semantics to empty lists. Entries go into result one at a
     * time, so an exception on a malformed entry ends parsing but keeps the entries already added.
     * A top level that is not an array gives an empty map.
     */
    private Map<Integer, Instruction> parseOpcodeTable(byte[] data, int off, int len) {
        Map<Integer, Instruction> result = new HashMap<>();
        String json = new String(data, off, len, StandardCharsets.UTF_8);
        try {
            Object parsed = JsonUtils.parseValue(json);
            if (parsed instanceof List) {
                List<?> list = (List<?>) parsed;
                for (Object item : list) {
                    if (item instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> m = (Map<String, Object>) item;
                        // The map is keyed by opcode, so a later entry with the same opcode
                        // replaces an earlier one.
                        int opcode = ((Number) m.get("opcode")).intValue();
                        String mnemonic = m.containsKey("mnemonic") ? m.get("mnemonic").toString() : "UNK";
                        int cycles = m.containsKey("cycles") ? ((Number) m.get("cycles")).intValue() : 1;
                        List<Instruction.Arg> args = new ArrayList<>();
                        if (m.containsKey("args")) {
                            for (Object argItem : (List<?>) m.get("args")) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> am = (Map<String, Object>) argItem;
                                // Each arg object must have both name and type. If either is
                                // missing, the exception ends parsing of the whole table.
                                args.add(new Instruction.Arg(am.get("name").toString(), am.get("type").toString()));
                            }
                        }
                        List<Instruction.SemanticOp> semantics = new ArrayList<>();
                        if (m.containsKey("semantics")) {
                            for (Object s : (List<?>) m.get("semantics")) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> sm = (Map<String, Object>) s;
                                // Missing semantic keys become null, not empty strings.
                                semantics.add(new Instruction.SemanticOp(
                                    sm.containsKey("op") ? sm.get("op").toString() : null,
                                    sm.containsKey("from") ? sm.get("from").toString() : null,
                                    sm.containsKey("to") ? sm.get("to").toString() : null,
                                    sm.containsKey("value") ? sm.get("value").toString() : null,
                                    sm.containsKey("condition") ? sm.get("condition").toString() : null,
                                    sm.containsKey("result") ? sm.get("result").toString() : null));
                            }
                        }
                        result.put(opcode, new Instruction(opcode, mnemonic, args, cycles, semantics));
                    }
                }
            }
        } catch (Exception e) {
            // ignore parse errors
        }
        return result;
    }
    
    /**
     * Expects a JSON object that maps command names to either a string, stored as its UTF-8 bytes,
     * or an array of numbers, stored as one byte per number. Other value types are skipped, and a
     * parse error returns whatever was collected so far.
     */
    private Map<String, byte[]> parseMicrocodeTable(byte[] data, int off, int len) {
        Map<String, byte[]> result = new HashMap<>();
        String json = new String(data, off, len, StandardCharsets.UTF_8);
        try {
            Object parsed = JsonUtils.parseValue(json);
            if (parsed instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) parsed;
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    if (entry.getValue() instanceof String) {
                        result.put(entry.getKey(), ((String) entry.getValue()).getBytes(StandardCharsets.UTF_8));
                    } else if (entry.getValue() instanceof List) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        for (Object v : (List<?>) entry.getValue()) {
                            // byteValue keeps only the low 8 bits, so 300 is stored as 44 and -1
                            // as 0xFF. Non-numeric elements are dropped without leaving a gap.
                            if (v instanceof Number) baos.write(((Number) v).byteValue());
                        }
                        result.put(entry.getKey(), baos.toByteArray());
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return result;
    }
    
    /**
     * Binary layout: an int bank count, then for each bank an int size followed by that many
     * bytes. Wrapping with an offset and length starts the buffer at off and limits it to len
     * bytes, so the reads cannot run past the section.
     */
    private byte[][] parseDataSection(byte[] data, int off, int len) {
        if (len < 4) return new byte[0][];
        ByteBuffer buf = ByteBuffer.wrap(data, off, len).order(ByteOrder.LITTLE_ENDIAN);
        int bankCount = buf.getInt();
        // A count outside 1..256 gives no banks at all.
        if (bankCount <= 0 || bankCount > 256) return new byte[0][];
        byte[][] banks = new byte[bankCount][];
        // The loop also stops when fewer than 4 bytes remain for the next size field, and any
        // banks not reached stay null.
        for (int i = 0; i < bankCount && buf.remaining() >= 4; i++) {
            int bankSize = buf.getInt();
            // A bank size outside 1 byte to 1 MiB stops parsing and leaves this bank and all later
            // ones null. A null bank 0 is what the GPU check in parse rejects.
            if (bankSize <= 0 || bankSize > 1024 * 1024) break;
            // The last bank is cut to the bytes that remain; for example, a 12-byte section with
            // count 1 and size 100 gives a 4-byte bank 0.
            banks[i] = new byte[Math.min(bankSize, buf.remaining())];
            buf.get(banks[i]);
        }
        return banks;
    }
    
    // ==================== Compiled Module Instances ====================
    
    /** CPU module from .cbeplugin */
    public static class CompiledCpuInstance extends AbstractModuleInstance {
        private final Map<Integer, Instruction> instructions;
        private final InstructionExecutor executor;
        private final Map<String, byte[]> microcodes;
        private final byte[] workingMemory;
        
        CompiledCpuInstance(ModuleMetadata metadata, Map<Integer, Instruction> instructions,
                             Map<String, byte[]> microcodes, byte[] handlerBytecode, byte[][] dataBanks) {
            super(metadata, dataBanks);
            this.instructions = instructions;
            this.executor = new InstructionExecutor(instructions);
            this.microcodes = microcodes;
            this.workingMemory = new byte[64 * 1024]; // 64 KB working memory
            // Bank 0 is copied into working memory, cut at 64 KB if larger, with the rest left
            // zero if smaller. The copy is separate, so later writes to working memory do not
            // change bank 0.
            if (dataBanks.length > 0 && dataBanks[0] != null) {
                int copyLen = Math.min(dataBanks[0].length, workingMemory.length);
                System.arraycopy(dataBanks[0], 0, workingMemory, 0, copyLen);
            }
        }
        
        /** Expose working memory */
        public byte[] getWorkingMemory() { return workingMemory; }
        
        @Override
        public OpcodeResult executeOpcode(int opcode, Registers regs, Bus bus) {
            // Opcode 0xFF is handled here and never reaches the executor, so a table entry for
            // 0xFF has no effect.
            if (opcode == 0xFF) return OpcodeResult.halt(1);
            return executor.execute(opcode, regs, bus, workingMemory);
        }
        
        @Override
        public byte[] getMicrocode(String command) {
            // Returns a clone so callers cannot change the stored table. An unknown command gives
            // an empty array, never null.
            byte[] mc = microcodes.get(command);
            return mc != null ? mc.clone() : new byte[0];
        }
        
        /**
         * Returns the stored bank array itself, not a copy, or null for an index out of range. An
         * in-range bank can also be null if data parsing stopped before it.
         */
        public byte[] getRawDataBank(int index) {
            if (index >= 0 && index < dataBanks.length) return dataBanks[index];
            return null;
        }
    }
    
    /** RAM from .cbeplugin */
    private static class CompiledRamInstance extends AbstractModuleInstance {
        private final Map<String, byte[]> microcodes;
        
        CompiledRamInstance(ModuleMetadata metadata, byte[][] banks, Map<String, byte[]> microcodes) {
            super(metadata, banks);
            this.microcodes = microcodes;
        }
        
        @Override
        public OpcodeResult executeOpcode(int opcode, Registers regs, Bus bus) {
            // Every opcode is ignored and reported as ok(1); the module's content is only its
            // loaded data banks.
            return OpcodeResult.ok(1);
        }
        
        @Override
        public byte[] getMicrocode(String command) {
            byte[] mc = microcodes.get(command);
            return mc != null ? mc.clone() : new byte[0];
        }
    }
    
    /** GPU from .cbeplugin with VRAM */
    public static class CompiledGpuInstance extends AbstractModuleInstance {
        /**
         * These defaults stay when bank 0 is shorter than 2000 bytes.
         */
        private int rows = 25;   // text lines
        private int cols = 80;   // characters per line
        private final Map<String, byte[]> microcodes;
        private int cursorX, cursorY;
        private boolean needsRedraw;
        
        CompiledGpuInstance(ModuleMetadata metadata, byte[][] banks, Map<String, byte[]> microcodes) {
            super(metadata, banks);
            this.microcodes = microcodes;
            this.cursorX = 0;
            this.cursorY = 0;
            this.needsRedraw = true;
            
            // VRAM is in bank 0, each cell = 1 byte (ASCII)
            // Derive column count from VRAM size if it is at least 80x25
            if (banks.length > 0 && banks[0].length >= 80 * 25) {
                // parse rejects a GPU with a null bank 0, so banks[0] is non-null here. With at
                // least 2000 bytes, rows stays 25 and cols is the integer quotient: a 4000-byte
                // bank gives 160 columns, and a 2010-byte bank gives 80, leaving the last 10 bytes
                // outside the grid.
                rows = 25;
                cols = banks[0].length / rows;
            }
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
        
        /** Get VRAM as byte array (bank 0) */
        public byte[] getVram() {
            // Returns the live bank array, so changes a caller makes show on screen but do not set
            // the dirty flag.
            return dataBanks.length > 0 ? dataBanks[0] : new byte[0];
        }
        
        /** Get rows count */
        public int getRows() { return rows; }
        
        /** Get cols count */
        public int getCols() { return cols; }
        
        /** Get cursor X position */
        public int getCursorX() { return cursorX; }
        
        /** Get cursor Y position */
        public int getCursorY() { return cursorY; }
        
        /** Check if VRAM has changed since last frame */
        public boolean isDirty() { return needsRedraw; }
        
        /** Mark frame as clean (after rendering) */
        public void markClean() { needsRedraw = false; }
        
        /** Write character to VRAM at cursor position */
        public void writeChar(char c) {
            if (dataBanks.length == 0) return;
            byte[] vram = dataBanks[0];
            // Cells are stored row by row, so cursor (3, 2) with 80 columns is offset 163. If the
            // cursor points past the end of VRAM, the character is dropped and the cursor does not
            // move.
            int offset = cursorY * cols + cursorX;
            if (offset >= vram.length) return;
            // Only 7 bits are stored; for example, 'é' (0xE9) becomes 0x69.
            vram[offset] = (byte) (c & 0x7F);
            cursorX++;
            // Passing the last column moves to the start of the next row. Passing the last row
            // scrolls, which leaves the cursor on the bottom row.
            if (cursorX >= cols) {
                cursorX = 0;
                cursorY++;
                if (cursorY >= rows) scroll();
            }
            needsRedraw = true;
        }
        
        /** Write string to VRAM */
        public void writeString(String s) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // A newline only moves the cursor; it writes nothing and does not blank the rest
                // of the line. Every other character, including tab and carriage return, goes
                // through writeChar as an ordinary cell.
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
        
        /** Clear VRAM */
        public void clear() {
            if (dataBanks.length == 0) return;
            byte[] vram = dataBanks[0];
            // Zero bytes read back as spaces in readString.
            for (int i = 0; i < vram.length; i++) vram[i] = 0;
            cursorX = 0;
            cursorY = 0;
            needsRedraw = true;
        }
        
        /** Set cursor position */
        public void setCursor(int x, int y) {
            // Coordinates are clamped into the grid; for example, setCursor(-5, 40) on 80x25
            // becomes (0, 24).
            this.cursorX = Math.max(0, Math.min(cols - 1, x));
            this.cursorY = Math.max(0, Math.min(rows - 1, y));
            needsRedraw = true;
        }
        
        /** Scroll VRAM up by one line */
        private void scroll() {
            if (dataBanks.length == 0) return;
            byte[] vram = dataBanks[0];
            // Each row is copied from the one below, top to bottom, so no row is overwritten
            // before it is read. The bottom row is then zeroed.
            for (int row = 0; row < rows - 1; row++) {
                for (int col = 0; col < cols; col++) {
                    vram[row * cols + col] = vram[(row + 1) * cols + col];
                }
            }
            for (int col = 0; col < cols; col++) {
                vram[(rows - 1) * cols + col] = 0;
            }
            cursorY = rows - 1;
            needsRedraw = true;
        }
        
        /** Read all VRAM as string */
        public String readString() {
            if (dataBanks.length == 0) return "";
            byte[] vram = dataBanks[0];
            StringBuilder sb = new StringBuilder();
            // Rows are joined with newlines, with no newline after the last row. Each 0 byte
            // becomes a space, and other bytes are masked to 7 bits.
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    int b = vram[row * cols + col] & 0xFF;
                    if (b == 0) sb.append(' ');
                    else sb.append((char) (b & 0x7F));
                }
                if (row < rows - 1) sb.append('\n');
            }
            return sb.toString();
        }
    }
    
    /** Keyboard buffer device exposed through the data bank interface */
    public static class CompiledKbdInstance extends AbstractModuleInstance {
        /**
         * Holds at most 32 key codes, oldest first.
         */
        private final LinkedBlockingQueue<Integer> keyBuffer = new LinkedBlockingQueue<>(32);
        
        CompiledKbdInstance(ModuleMetadata metadata) {
            super(metadata);
        }
        
        @Override
        public OpcodeResult executeOpcode(int opcode, Registers regs, Bus bus) {
            return OpcodeResult.ok(1);
        }
        
        @Override
        public byte[] getMicrocode(String command) {
            return new byte[0];
        }
        
        @Override
        public byte[] readData(int bank, int offset, int size) {
            // Only the first byte is filled, and only for the two known register offsets; any
            // other offset, and every byte after the first, reads as zero. Reading KBD_DATA_ADDR
            // peeks and does not consume the key, and an empty buffer reads as 0.
            byte[] result = new byte[size];
            if (offset == PostCode.KBD_DATA_ADDR) {
                // Peek next key (non-destructive)
                Integer k = keyBuffer.peek();
                result[0] = (byte) (k != null ? k & 0xFF : 0);
            } else if (offset == PostCode.KBD_STATUS_ADDR) {
                // 1 if key available, 0 otherwise
                result[0] = (byte) (!keyBuffer.isEmpty() ? 1 : 0);
            }
            return result;
        }
        
        @Override
        public void writeData(int bank, int offset, byte[] data) {
            // Only writing 0 to the status register consumes a key; other values, offsets and
            // empty arrays are ignored. A program therefore reads the data register, then writes 0
            // to status to move on to the next key.
            if (offset == PostCode.KBD_STATUS_ADDR && data != null && data.length > 0 && (data[0] & 0xFF) == 0) {
                // Writing 0 to the ready register acknowledges the key (removes it from the buffer)
                keyBuffer.poll();
            }
        }
        
        /** Push a key code into the buffer, dropping the oldest key when full */
        public void pushKey(int keyCode) {
            // When the buffer is full the oldest key is dropped, so a new key is always accepted.
            // Only the low 8 bits are kept; for example, 0x141 is stored as 0x41.
            if (keyBuffer.remainingCapacity() == 0) keyBuffer.poll();
            keyBuffer.offer(keyCode & 0xFF);
        }
        
        /** Clear buffer */
        public void clear() {
            keyBuffer.clear();
        }
        
        /** Get buffered key count */
        public int available() {
            return keyBuffer.size();
        }
        
        /** Acknowledge (pop) first key in buffer */
        public void acknowledge() {
            // Does nothing when the buffer is empty.
            keyBuffer.poll();
        }
    }
    
    /** Sound device — plays beeps via AudioBridge */
    public static class CompiledSndInstance extends AbstractModuleInstance {
        private long lastBeepNs = 0;
        private int beepCount = 0;
        
        CompiledSndInstance(ModuleMetadata metadata) {
            super(metadata);
        }
        
        @Override
        public OpcodeResult executeOpcode(int opcode, Registers regs, Bus bus) {
            return OpcodeResult.ok(1);
        }
        
        @Override
        public byte[] getMicrocode(String command) {
            return new byte[0];
        }
        
        /** Play a beep (rate-limited) */
        public void beep() {
            // A call within 100 ms of the last accepted beep is ignored and not counted. Only
            // accepted beeps update lastBeepNs, so with calls every 60 ms, t is accepted, t+60 is
            // dropped and t+120 is accepted.
            long now = System.nanoTime();
            // Rate-limit: max 10 beeps/sec
            if (now - lastBeepNs < 100_000_000L) return; // 100ms minimum between beeps
            lastBeepNs = now;
            beepCount++;
            AudioBridge.beep();
        }
        
        /** Total beeps played */
        public int beepCount() { return beepCount; }
    }
    
    /** BIOS device serving system info */
    public static class CompiledBiosInstance extends AbstractModuleInstance {
        /**
         * Initial text, returned until setSystemInfo replaces it.
         */
        private String systemInfo = "CBE BIOS v0.1 (no scan yet)";
        
        CompiledBiosInstance(ModuleMetadata metadata) { super(metadata); }
        
        @Override
        public OpcodeResult executeOpcode(int opcode, Registers regs, Bus bus) {
            return OpcodeResult.ok(1);
        }
        
        @Override
        public byte[] getMicrocode(String command) { return new byte[0]; }
        
        /** Set system info string */
        public void setSystemInfo(String info) { this.systemInfo = info; }
        
        public String getSystemInfo() { return systemInfo; }
    }
    
    /** DISK module from .cbeplugin */
    public static class CompiledDiskInstance extends AbstractModuleInstance {
        private static final int SECTOR_SIZE = 512;
        
        CompiledDiskInstance(ModuleMetadata metadata, byte[][] dataBanks) {
            super(metadata, dataBanks);
        }
        
        @Override
        public OpcodeResult executeOpcode(int opcode, Registers regs, Bus bus) {
            return OpcodeResult.ok(1);
        }
        
        @Override
        public byte[] getMicrocode(String command) { return new byte[0]; }
        
        /** Get sector size in bytes */
        public int getSectorSize() { return SECTOR_SIZE; }
        
        /** Get total number of sectors in the disk image */
        public int getSectorCount() {
            // Integer division drops a trailing partial sector; for example, a 1300-byte image
            // reports 2 sectors.
            return dataBanks.length > 0 && dataBanks[0] != null ? (dataBanks[0].length / SECTOR_SIZE) : 0;
        }
        
        /** Get the raw disk image (bank 0) */
        public byte[] getDiskData() {
            return dataBanks.length > 0 ? dataBanks[0] : new byte[0];
        }
        
        /** Read a sector by LBA (returns a zeroed sector if invalid) */
        public byte[] readSector(int lba) {
            if (lba < 0 || dataBanks.length == 0 || dataBanks[0] == null) return new byte[SECTOR_SIZE];
            // The offset is computed as a long so a large LBA cannot overflow into a negative
            // offset.
            long off = (long) lba * SECTOR_SIZE;
            if (off >= dataBanks[0].length) return new byte[SECTOR_SIZE];
            // A sector that runs past the end of the image is returned short, not padded; for
            // example, LBA 2 of a 1300-byte image gives 276 bytes. An LBA at or past the end, or a
            // missing image, gives 512 zero bytes.
            int end = (int) Math.min(off + SECTOR_SIZE, dataBanks[0].length);
            return Arrays.copyOfRange(dataBanks[0], (int) off, end);
        }
    }
}
