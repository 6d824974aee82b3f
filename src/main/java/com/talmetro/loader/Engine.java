/*
 * Hosts an emulated machine: it loads CPU, RAM, GPU, keyboard, sound, disk and BIOS modules from
 * source or compiled files, wires each onto one SimpleBus and keeps them in a load-ordered list.
 * For a compiled CPU, its working-memory byte array is cached and used as the shared IO area.
 * runDiagnostics identifies the devices, writes a device table, POST codes, LEDs, a boot program
 * and display text into that memory, and may copy a kernel sector over it. run and step then
 * execute opcodes and react to changes in the IO ports between instructions: sound, BIOS trigger,
 * GPU character and disk sector. POST code or LED changes go out to registered listeners.
 */
package com.talmetro.loader;

import com.talmetro.core.ModuleInstance;
import com.talmetro.core.ModuleType;
import com.talmetro.core.OpcodeResult;
import com.talmetro.core.PostCode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host engine: loads module binaries, runs fetch-decode-execute, manages BIOS self-test.
 */
public class Engine {

    /**
     * Turns a path into a ModuleInstance, either from source through load or from a compiled file
     * through loadCompiled.
     */
    private final ModuleLoader loader;
    private final SimpleBus bus;
    /**
     * Holds every loaded module in load order, including replaced ones. The lookups for compiled
     * CPU, keyboard and sound modules scan this list and return the first match.
     */
    private final List<ModuleInstance> modules;

    private ModuleInstance cpu;
    private ModuleInstance ram;
    private SourceModuleLoader.GpuModuleInstance sourceGpu;
    private CompiledModuleLoader.CompiledGpuInstance compiledGpu;
    private SourceModuleLoader.KbdModuleInstance sourceKbd;
    private SourceModuleLoader.SndModuleInstance sourceSnd;
    private ModuleInstance disk;
    private ModuleInstance bios;

    /**
     * Cleared by reset and set by the first step call, so step runs diagnostics only once after
     * each reset. run does not use this flag.
     */
    private boolean diagnosticsRan = false;
    private int ioCounter = 0;

    /**
     * Start of the BIOS display text in working memory. The boot program from writeBiosProgram is
     * 22 bytes long and fills addresses 0x00 to 0x15, so the text begins directly after it.
     */
    private static final int BIOS_DISPLAY_ADDR = 0x16;
    /**
     * Upper limit on the number of text bytes buildDisplayText copies, not counting the
     * terminating zero.
     */
    private static final int BIOS_DISPLAY_MAX = 153;

    // Cached references
    private byte[] workingMemory = null;
    private ModuleInstance kbdModule = null;
    private ModuleInstance sndModule = null;

    private CompiledModuleLoader.CompiledCpuInstance compiledCpu = null;

    /** Listener for POST code changes. */
    public interface PostListener {
        void onPostChange(int postCode, int statusLeds, String description);
    }

    /**
     * A copy-on-write list, so a listener can be added while notifyPostIfChanged is iterating over
     * the listeners without affecting that pass.
     */
    private final List<PostListener> postListeners = new CopyOnWriteArrayList<>();
    /**
     * Starts at -1, outside the 0 to 255 range that peek returns, so the first notifyPostIfChanged
     * call always reaches the listeners.
     */
    private int lastPostCode = -1;
    private int lastLeds = -1;

    public void addPostListener(PostListener l) { postListeners.add(l); }

    /**
     * Cached ports, the keyboard and the sound module are read only through these fields, so each
     * CPU, KBD or SND load and each reset refreshes them.
     */
    private void refreshCache() {
        this.compiledCpu = getCompiledCpu();
        // Only a compiled CPU supplies working memory. With a source CPU this stays null, poke,
        // peek and fetchByte fall back to module reads and writes, and the IO port handling in run
        // and step is skipped.
        this.workingMemory = compiledCpu != null ? compiledCpu.getWorkingMemory() : null;
        this.kbdModule = getKbdModule();
        this.sndModule = getSndModule();
    }

    public Engine() {
        this.loader = new ModuleLoader();
        this.bus = new SimpleBus();
        this.modules = new ArrayList<>();
    }

    // === MODULE LOADING ===

    public void loadCpu(Path path) throws ModuleLoadException {
        // Each loader follows the same order: init with the bus, register the module under its
        // name, then append it to the list. Loading again replaces the field but leaves the
        // earlier module in the list.
        this.cpu = loader.load(path);
        cpu.init(bus);
        bus.registerDevice(cpu.getName(), cpu);
        modules.add(cpu);
        refreshCache();
    }

    public void loadCompiledCpu(Path path) throws ModuleLoadException {
        this.cpu = loader.loadCompiled(path);
        cpu.init(bus);
        bus.registerDevice(cpu.getName(), cpu);
        modules.add(cpu);
        refreshCache();
    }

    public void loadRam(Path path, int startAddress) throws ModuleLoadException {
        this.ram = loader.load(path);
        ram.init(bus);
        bus.registerDevice(ram.getName(), ram);
        // Maps the RAM module onto the bus at startAddress with a fixed 0x100-byte window,
        // whatever size peekRamSize reports later.
        bus.attach(ram.getName(), startAddress, 0x100);
        modules.add(ram);
    }

    public void loadCompiledRam(Path path, int startAddress) throws ModuleLoadException {
        this.ram = loader.loadCompiled(path);
        ram.init(bus);
        bus.registerDevice(ram.getName(), ram);
        bus.attach(ram.getName(), startAddress, 0x100);
        modules.add(ram);
    }

    public void loadGpu(Path path) throws ModuleLoadException {
        ModuleInstance m = loader.load(path);
        m.init(bus);
        bus.registerDevice(m.getName(), m);
        modules.add(m);
        // A ClassCastException results if the source file does not produce a GPU instance, and by
        // then the module is already registered and in the list.
        this.sourceGpu = (SourceModuleLoader.GpuModuleInstance) m;
    }

    public void loadCompiledGpu(Path path) throws ModuleLoadException {
        ModuleInstance m = loader.loadCompiled(path);
        m.init(bus);
        bus.registerDevice(m.getName(), m);
        modules.add(m);
        this.compiledGpu = (CompiledModuleLoader.CompiledGpuInstance) m;
    }

    public void loadKbd(Path path) throws ModuleLoadException {
        ModuleInstance m = loader.load(path);
        m.init(bus);
        bus.registerDevice(m.getName(), m);
        modules.add(m);
        // A source keyboard is kept in its own field, and that field takes priority over compiled
        // keyboards in pushKey, getKbdModule and hasKbd.
        if (m instanceof SourceModuleLoader.KbdModuleInstance) {
            this.sourceKbd = (SourceModuleLoader.KbdModuleInstance) m;
        } else if (m instanceof CompiledModuleLoader.CompiledKbdInstance) {
            // compiled keyboards are looked up from the module list
        }
        refreshCache();
    }

    /**
     * Load a compiled KBD module.
     */
    public void loadCompiledKbd(Path path) throws ModuleLoadException {
        ModuleInstance m = loader.loadCompiled(path);
        m.init(bus);
        bus.registerDevice(m.getName(), m);
        modules.add(m);
        refreshCache();
    }

    /**
     * Load a SND module from source.
     */
    public void loadSnd(Path path) throws ModuleLoadException {
        ModuleInstance m = loader.load(path);
        m.init(bus);
        bus.registerDevice(m.getName(), m);
        modules.add(m);
        if (m instanceof SourceModuleLoader.SndModuleInstance) {
            this.sourceSnd = (SourceModuleLoader.SndModuleInstance) m;
        }
        refreshCache();
    }

    /**
     * Load a compiled SND module.
     */
    public void loadCompiledSnd(Path path) throws ModuleLoadException {
        ModuleInstance m = loader.loadCompiled(path);
        m.init(bus);
        bus.registerDevice(m.getName(), m);
        modules.add(m);
        refreshCache();
    }

    public void loadBios(Path path) throws ModuleLoadException {
        this.bios = loader.load(path);
        bios.init(bus);
        bus.registerDevice(bios.getName(), bios);
        modules.add(bios);
    }

    public void loadCompiledBios(Path path) throws ModuleLoadException {
        this.bios = loader.loadCompiled(path);
        bios.init(bus);
        bus.registerDevice(bios.getName(), bios);
        modules.add(bios);
    }

    public ModuleInstance getBios() { return bios; }

    public void loadDisk(Path path) throws ModuleLoadException {
        this.disk = loader.load(path);
        disk.init(bus);
        bus.registerDevice(disk.getName(), disk);
        modules.add(disk);
    }

    public void loadCompiledDisk(Path path) throws ModuleLoadException {
        this.disk = loader.loadCompiled(path);
        disk.init(bus);
        bus.registerDevice(disk.getName(), disk);
        modules.add(disk);
    }

    public ModuleInstance getDisk() { return disk; }

    /**
     * Sends the key to the source keyboard when one is loaded, otherwise to the first compiled
     * keyboard in load order. With neither present the key is dropped.
     */
    public void pushKey(int keyCode) {
        if (sourceKbd != null) {
            sourceKbd.pushKey(keyCode);
        } else {
            CompiledModuleLoader.CompiledKbdInstance ck = getCompiledKbd();
            if (ck != null) ck.pushKey(keyCode);
        }
    }

    public SourceModuleLoader.GpuModuleInstance getSourceGpu() { return sourceGpu; }
    public CompiledModuleLoader.CompiledGpuInstance getCompiledGpu() { return compiledGpu; }
    public CompiledModuleLoader.CompiledCpuInstance getCompiledCpu() {
        // Returns the first compiled CPU in load order, which refreshCache uses to pick the
        // working memory. A later compiled CPU therefore does not replace the cached memory.
        for (ModuleInstance m : modules) {
            if (m instanceof CompiledModuleLoader.CompiledCpuInstance) return (CompiledModuleLoader.CompiledCpuInstance) m;
        }
        return null;
    }
    /**
     * refreshCache caches this result for run and step, so the keyboard they poll is fixed until
     * the next load or reset.
     */
    public ModuleInstance getKbdModule() {
        if (sourceKbd != null) return sourceKbd;
        for (ModuleInstance m : modules) {
            if (m instanceof CompiledModuleLoader.CompiledKbdInstance) return m;
        }
        return null;
    }
    public ModuleInstance getSndModule() {
        if (sourceSnd != null) return sourceSnd;
        for (ModuleInstance m : modules) {
            if (m instanceof CompiledModuleLoader.CompiledSndInstance) return m;
        }
        return null;
    }
    public SourceModuleLoader.KbdModuleInstance getSourceKbd() { return sourceKbd; }
    public CompiledModuleLoader.CompiledKbdInstance getCompiledKbd() {
        for (ModuleInstance m : modules) {
            if (m instanceof CompiledModuleLoader.CompiledKbdInstance) return (CompiledModuleLoader.CompiledKbdInstance) m;
        }
        return null;
    }
    public SourceModuleLoader.SndModuleInstance getSourceSnd() { return sourceSnd; }
    public CompiledModuleLoader.CompiledSndInstance getCompiledSnd() {
        for (ModuleInstance m : modules) {
            if (m instanceof CompiledModuleLoader.CompiledSndInstance) return (CompiledModuleLoader.CompiledSndInstance) m;
        }
        return null;
    }
    /**
     * A GPU counts as present only through the two typed fields, while keyboard and sound also
     * count compiled modules found by scanning the list.
     */
    public boolean hasGpu() { return sourceGpu != null || compiledGpu != null; }
    public boolean hasKbd() { return sourceKbd != null || getCompiledKbd() != null; }
    public boolean hasSnd() { return sourceSnd != null || getCompiledSnd() != null; }

    public ModuleInstance getCpu() { return cpu; }
    public ModuleInstance getRam() { return ram; }
    /**
     * Returns a new list each time, so callers can change it without altering the engine's own
     * list.
     */
    public List<ModuleInstance> getModules() { return new ArrayList<>(modules); }
    public SimpleBus getBus() { return bus; }

    // === PROGRAM LOADING ===

    public void loadProgram(byte[] program) {
        // Writes the program at offset 0 of the RAM module when one is loaded, otherwise into the
        // CPU module. Nothing is written when neither is loaded.
        if (ram != null) {
            ram.writeData(0, 0, program);
        } else if (cpu != null) {
            cpu.writeData(0, 0, program);
        }
    }

    // === EXECUTION ===

    public void reset() {
        // Resets the bus before the modules. refreshCache then runs after the CPU reset, so the
        // cached working memory and device references are taken from the reset state.
        bus.reset();
        if (cpu != null) cpu.reset();
        if (ram != null) ram.reset();
        clearGPU();
        if (sourceKbd != null) sourceKbd.clear();
        diagnosticsRan = false;
        ioCounter = 0;

        // Refresh cache
        refreshCache();

        // Reset IO ports
        if (workingMemory != null) {
            // Sets the ports that run and step compare between instructions: disk marked ready, no
            // pending GPU character, and sector 0. The first instruction therefore starts from
            // known port values.
            workingMemory[PostCode.DISK_READY_ADDR] = 1;
            workingMemory[PostCode.GPU_OUT_CHAR] = 0;
            workingMemory[PostCode.DISK_SECTOR_ADDR] = 0;
        }
    }

    /** Write a byte to CPU working memory, or to the CPU/RAM module when there is none. */
    public void poke(int address, int value) {
        // When working memory exists it is the only target. The value keeps its low 8 bits, so
        // 0x1FF stores 0xFF, and an out-of-range address is ignored without falling back to the
        // modules.
        if (workingMemory != null) {
            if (address >= 0 && address < workingMemory.length) {
                workingMemory[address] = (byte) (value & 0xFF);
            }
            return;
        }
        // Without working memory the byte goes to the CPU module if there is one, otherwise to
        // RAM, never to both.
        if (cpu != null) {
            byte[] b = new byte[]{(byte) (value & 0xFF)};
            cpu.writeData(0, address, b);
        } else if (ram != null) {
            byte[] b = new byte[]{(byte) (value & 0xFF)};
            ram.writeData(0, address, b);
        }
    }

    public int peek(int address) {
        // An address outside working memory reads as 0, the same result fetchByte gives, so
        // execution beyond the array sees zero opcodes.
        if (workingMemory != null) {
            if (address >= 0 && address < workingMemory.length) {
                return workingMemory[address] & 0xFF;
            }
            return 0;
        }
        // Falls through to the RAM module when the CPU module returns null or an empty array, and
        // gives 0 when neither module returns data.
        if (cpu != null) {
            byte[] b = cpu.readData(0, address, 1);
            if (b != null && b.length > 0) return b[0] & 0xFF;
        }
        if (ram != null) {
            byte[] b = ram.readData(0, address, 1);
            if (b != null && b.length > 0) return b[0] & 0xFF;
        }
        return 0;
    }

    public int getPostCode() { return peek(PostCode.POST_CODE_ADDR); }
    public int getLedStatus() { return peek(PostCode.LED_STATUS_ADDR); }
    public int getErrorCode() { return peek(PostCode.ERROR_CODE_ADDR); }

    /**
     * Listeners are told only when the POST code or the LED byte differs from the last notified
     * pair, so repeated emits of the same code are not reported twice.
     */
    private void notifyPostIfChanged() {
        int code = getPostCode();
        int leds = getLedStatus();
        if (code != lastPostCode || leds != lastLeds) {
            lastPostCode = code;
            lastLeds = leds;
            String desc = PostCode.describe(code);
            for (PostListener l : postListeners) {
                l.onPostChange(code, leds, desc);
            }
        }
    }

    /**
     * In run, the keyboard is copied into working memory and the IO ports are re-read on
     * iterations 0, 4, 8 and so on. Between those iterations the before-values come from the
     * previous instruction's after-values.
     */
    private static final int KBD_POLL_INTERVAL = 4;

    /**
     * The program is only written when memory has at least 0x19 bytes. Its return value,
     * BIOS_DISPLAY_ADDR, is the first byte after the 22 program bytes, and 0 is returned when
     * nothing was written.
     */
    private int writeBiosProgram(byte[] mem) {
        if (mem.length < 0x19) return 0;
        int p = 0;
        // Small boot program placed at the start of working memory
        mem[p++] = 0x09; mem[p++] = 0x00; mem[p++] = 0x02; mem[p++] = 0x16;
        mem[p++] = 0x0A; mem[p++] = 0x07; mem[p++] = 0x0B; mem[p++] = 0x16;
        mem[p++] = 0x08; mem[p++] = 0x0D; mem[p++] = 0x14;
        mem[p++] = 0x0A; mem[p++] = (byte)0xC0; mem[p++] = 0x0B;
        mem[p++] = 0x07; mem[p++] = 0x0F;
        mem[p++] = 0x0A; mem[p++] = 0x07; mem[p++] = 0x0C;
        mem[p++] = 0x06; mem[p++] = 0x0C;
        mem[p++] = 0x14;
        // runDiagnostics passes BIOS_DISPLAY_ADDR itself to buildDisplayText, so this return value
        // is not used there.
        return BIOS_DISPLAY_ADDR;
    }

    /**
     * Builds the boot screen text as space-indented lines ending in newlines, copies it into
     * memory at addr followed by a zero terminator, clears memory up to DISK_SECTOR_ADDR and
     * returns the address after the terminator. For example, 100 text bytes at 0x16 fill 0x16 to
     * 0x79, put the zero at 0x7A and return 0x7B.
     */
    private int buildDisplayText(byte[] mem, int addr,
                                 String cpuName, int ramSizeVal, String gpuName,
                                 boolean hasKbd, boolean hasSnd, String biosName,
                                 int diskSize, int diskSectors, boolean diskBootable,
                                 boolean missing, int cpuFreq, float cpuTdp,
                                 int ramErrors, int vramSize) {
        StringBuilder sb = new StringBuilder();

        // BIOS header
        sb.append(" CBE BIOS v1.0  (c) 2026\n");
        // Separator
        sb.append(" =======================\n");

        // CPU info
        String info = cpuName != null ? cpuName : "*NONE*";
        // Integer division truncates the frequency, so 3,500,000 Hz shows as 3MHz, and a frequency
        // of 0 or below adds nothing.
        if (cpuFreq > 0) info += " " + (cpuFreq / 1_000_000) + "MHz";
        // The cast truncates the TDP, so 6.8 shows as 6W.
        if (cpuTdp > 0) info += " " + (int) cpuTdp + "W";
        line(sb, info);

        // RAM + VRAM
        String ramStr = "RAM:" + ramSizeVal + "B";
        if (ramErrors > 0) ramStr += " E:" + ramErrors;
        else ramStr += " OK";
        ramStr += "  VRAM:" + vramSize + "B";
        line(sb, ramStr);

        // Device list (disk, kbd, snd)
        String devLine = "";
        if (disk != null) devLine += "DSK:" + diskSize + "B  ";
        if (hasKbd) devLine += "KBD OK  ";
        if (hasSnd) devLine += "SPK OK";
        if (!devLine.isEmpty()) line(sb, devLine.trim());

        // BIOS name + boot status
        biosName = biosName != null ? biosName : "*NONE*";
        if (missing) {
            line(sb, biosName);
            line(sb, "*** WARNING ***");
        } else {
            String status = diskBootable ? "BOOTABLE" : "OK";
            line(sb, biosName + "  " + status);
        }

        // getBytes uses the platform default charset, so non-ASCII names may take more than one
        // byte per character and count toward the 153-byte limit.
        byte[] bytes = sb.toString().getBytes();
        // First the text is capped at BIOS_DISPLAY_MAX bytes.
        int count = Math.min(bytes.length, BIOS_DISPLAY_MAX);
        // Keeps one byte free for the terminator, so the zero written at addr + count always fits
        // inside mem.
        if (count > mem.length - addr - 1) count = mem.length - addr - 1;
        for (int i = 0; i < count; i++) {
            mem[addr + i] = bytes[i];
        }
        mem[addr + count] = 0;
        // Clears any leftover text from an earlier, longer screen up to the disk sector port. If
        // the terminator already lies at or beyond that port, the loop does nothing.
        for (int i = addr + count + 1; i < PostCode.DISK_SECTOR_ADDR; i++) {
            mem[i] = 0;
        }
        return addr + count + 1;
    }

    /**
     * Adds the one-space indent and the line break that every screen line carries.
     */
    private static void line(StringBuilder sb, String s) {
        sb.append(' ').append(s).append('\n');
    }

    private byte[] getCpuMemory() {
        return workingMemory;
    }

    /**
     * Identifies all connected devices and runs BIOS diagnostics.
     * Returns system info string.
     */
    public String runDiagnostics() {
        StringBuilder info = new StringBuilder();
        info.append("CBE v0.1 | ");

        byte[] mem = getCpuMemory();

        // --- CPU ---
        String cpuName = cpu != null ? cpu.getMetadata().getName() + " (" + cpu.getMetadata().getArch() + ")" : null;
        int cpuFreq = cpu != null ? cpu.getMetadata().getMaxFrequency() : 0;
        float cpuTdp = cpu != null ? cpu.getMetadata().getTdp() : 0;

        // --- RAM ---
        int ramSizeVal = ram != null ? peekRamSize(ram) : 0;
        // The RAM test uses the size found by probing. Only its error count is used, and it shows
        // as E:n instead of OK on the screen.
        PostRamTest ramTest = ram != null ? testRam(ram, ramSizeVal) : null;
        int ramErrors = ramTest != null ? ramTest.errors : 0;

        // --- GPU ---
        String gpuName = null;
        int vramSize = 0;
        if (sourceGpu != null) {
            gpuName = sourceGpu.getMetadata().getName();
            // The VRAM size shown is the length of the GPU's VRAM array.
            vramSize = sourceGpu.getVram().length;
        } else if (compiledGpu != null) {
            gpuName = compiledGpu.getMetadata().getName();
            vramSize = compiledGpu.getVram().length;
        }

        // --- Keyboard & Sound ---
        boolean hasKbd = hasKbd();
        boolean hasSnd = hasSnd();

        // --- BIOS ---
        String biosName = bios != null ? bios.getName() : null;

        // --- Disk ---
        int diskSize = 0;
        boolean diskBootable = false;
        int diskSectors = 0;
        if (disk != null) {
            if (disk instanceof SourceModuleLoader.DiskModuleInstance) {
                SourceModuleLoader.DiskModuleInstance sd = (SourceModuleLoader.DiskModuleInstance) disk;
                diskSize = sd.getSectorSize();
                diskSectors = sd.getSectorCount();
            } else if (disk instanceof CompiledModuleLoader.CompiledDiskInstance) {
                CompiledModuleLoader.CompiledDiskInstance cd = (CompiledModuleLoader.CompiledDiskInstance) disk;
                diskSize = cd.getSectorSize();
                diskSectors = cd.getSectorCount();
            }
            // Check boot signature (last 2 bytes of sector 0)
            try {
                // A disk counts as bootable when sector 0 ends in the bytes 0x55, 0xAA. Any
                // exception while reading leaves it not bootable without stopping diagnostics.
                byte[] sector0 = readDiskSector(0);
                if (sector0.length >= 2 && sector0[sector0.length-2] == 0x55 && sector0[sector0.length-1] == (byte)0xAA) {
                    diskBootable = true;
                }
            } catch (Exception e) {}
        }

        // === WRITE STATUS TO IO BUFFER ===
        // Device count and list at 0xD0
        int deviceCount = 0;
        // Seven device kinds at most can be listed, so eight slots are enough. Every listed device
        // gets status 0.
        int[] devTypes = new int[8];
        int[] devStatus = new int[8];
        if (cpu != null) { devTypes[deviceCount] = ModuleType.CPU.ordinal(); devStatus[deviceCount] = 0; deviceCount++; }
        if (ram != null) { devTypes[deviceCount] = ModuleType.RAM.ordinal(); devStatus[deviceCount] = 0; deviceCount++; }
        if (disk != null) { devTypes[deviceCount] = ModuleType.DISK.ordinal(); devStatus[deviceCount] = 0; deviceCount++; }
        if (sourceGpu != null || compiledGpu != null) { devTypes[deviceCount] = ModuleType.GPU.ordinal(); devStatus[deviceCount] = 0; deviceCount++; }
        if (hasKbd) { devTypes[deviceCount] = ModuleType.KBD.ordinal(); devStatus[deviceCount] = 0; deviceCount++; }
        if (hasSnd) { devTypes[deviceCount] = ModuleType.SND.ordinal(); devStatus[deviceCount] = 0; deviceCount++; }
        if (bios != null) { devTypes[deviceCount] = ModuleType.BIOS.ordinal(); devStatus[deviceCount] = 0; deviceCount++; }

        if (mem != null) {
            // The table is a count byte at DEVICE_TABLE_BASE followed by type-ordinal and status
            // byte pairs. With CPU, RAM and GPU loaded, the count is 3 and the pairs fill base+1
            // to base+6.
            mem[PostCode.DEVICE_TABLE_BASE] = (byte) deviceCount;
            for (int i = 0; i < deviceCount; i++) {
                int idx = PostCode.DEVICE_TABLE_BASE + 1 + i*2;
                // A pair whose second byte would reach BIOS_INFO_BASE is skipped, so the table
                // never overwrites the info bytes. The count byte still includes skipped devices.
                if (idx+1 < PostCode.BIOS_INFO_BASE) {
                    mem[idx] = (byte) (devTypes[i] & 0xFF);
                    mem[idx+1] = (byte) (devStatus[i] & 0xFF);
                }
            }
            // Set BIOS status in IO buffer
            mem[PostCode.DISK_READY_ADDR] = 1; // READY
        }

        // Clear status LEDs
        if (mem != null) {
            // LEDs are cleared before the POST sequence because emitPost only ORs component bits
            // in, so the bits left afterwards show the components found in this pass.
            mem[PostCode.LED_STATUS_ADDR] = 0; // status leds
        }

        // === POST CODES ===
        emitPost(PostCode.POWER_ON.code);
        // POWER_ON always comes first and BIOS_DONE always comes last. The codes in between
        // reflect which devices are present, and CPU_FAIL replaces BIOS_CPU when no CPU is loaded.
        emitPost(cpu != null ? PostCode.BIOS_CPU.code : PostCode.CPU_FAIL.code);
        if (ram != null) emitPost(PostCode.BIOS_RAM.code);
        if (disk != null) emitPost(PostCode.DISK_OK.code);
        if (sourceGpu != null || compiledGpu != null) emitPost(PostCode.BIOS_GPU.code);
        if (hasKbd) emitPost(PostCode.BIOS_KBD.code);
        if (hasSnd) emitPost(PostCode.BIOS_SND.code);
        emitPost(PostCode.BIOS_DONE.code);

        // === BUILD INFO STRING ===
        info.append("CPU:").append(cpu != null ? cpu.getMetadata().getName() : "none").append(" ");
        info.append("RAM:").append(ram != null ? ramSizeVal+"B" : "none").append(" ");
        info.append("DSK:").append(disk != null ? diskSize+"B" : "none").append(" ");
        info.append("GPU:").append(gpuName != null ? "yes" : "none").append(" ");
        info.append("KBD:").append(hasKbd ? "yes" : "no").append(" ");
        info.append("SND:").append(hasSnd ? "yes" : "no");
        String systemInfo = info.toString().trim();

        // The same string is handed to the BIOS module, where getSystemInfo reads it back.
        if (bios instanceof SourceModuleLoader.BiosModuleInstance) {
            ((SourceModuleLoader.BiosModuleInstance) bios).setSystemInfo(systemInfo);
        } else if (bios instanceof CompiledModuleLoader.CompiledBiosInstance) {
            ((CompiledModuleLoader.CompiledBiosInstance) bios).setSystemInfo(systemInfo);
        }
        // Write system info to IO buffer
        if (mem != null) {
            byte[] infoBytes = systemInfo.getBytes();
            // Only the first 16 bytes of the info string are copied, and no terminator is added,
            // so longer text is cut short.
            for (int i = 0; i < 16 && i < infoBytes.length; i++) {
                mem[PostCode.BIOS_INFO_BASE + i] = infoBytes[i];
            }
        }

        // === EXECUTION ===
        boolean missing = (cpu == null || ram == null || disk == null || (sourceGpu == null && compiledGpu == null) || !hasKbd || !hasSnd);

        // The boot program, the screen and any kernel load need both working memory and a CPU.
        // Otherwise only the GPU error text is shown.
        if (mem != null && cpu != null) {
            // Write BIOS program and data to working memory
            writeBiosProgram(mem);

            // Write display text
            clearGPU();
            // The display text starts at the address where the boot program ends, and the GPU is
            // cleared first so the program's output starts on a blank screen.
            buildDisplayText(mem, BIOS_DISPLAY_ADDR, cpuName, ramSizeVal, gpuName,
                    hasKbd, hasSnd, biosName, diskSize, diskSectors, diskBootable,
                    missing, cpuFreq, cpuTdp, ramErrors, vramSize);

            if (missing) {
                // Writes WARNING straight into memory without emitPost, so it sets no LED bit.
                // Listeners learn of it at the next notifyPostIfChanged call, such as the one run
                // makes right after diagnostics.
                mem[PostCode.POST_CODE_ADDR] = (byte) PostCode.WARNING.code;
            } else {
                emitPost(PostCode.BOOT_OK.code);

                // Load kernel from disk if BOOTABLE
                if (diskBootable && diskSectors > 1) {
                    // Loads sector 1 only when the disk has more than one sector and all devices
                    // are present.
                    byte[] kernelSector = readDiskSector(1);
                    if (kernelSector != null && kernelSector.length > 0) {
                        // Sector 1 is copied from address 0 and overwrites the boot program just
                        // written. With a 512-byte sector, it may also overwrite the display text
                        // and IO area up to the length of memory.
                        int kernelLen = Math.min(kernelSector.length, mem.length);
                        for (int i = 0; i < kernelLen; i++) {
                            mem[i] = kernelSector[i];
                        }
                        emitPost(PostCode.BOOT_LOAD.code);
                    }
                }
            }
        } else {
            // Reached when there is no CPU or no working memory, and it writes text only when a
            // GPU is loaded.
            if (hasGpu()) {
                clearGPU();
                outputToGPU("CBE BIOS v1.0\n");
                outputToGPU("ERROR: No CPU loaded\n");
            }
        }

        return systemInfo;
    }

    // === GPU OUTPUT ===

    private void outputToGPU(String str) {
        // When both a source and a compiled GPU are loaded, only the source GPU receives the text.
        // clearGPU uses the same priority.
        if (sourceGpu != null) {
            sourceGpu.writeString(str);
        } else if (compiledGpu != null) {
            compiledGpu.writeString(str);
        }
    }

    private void clearGPU() {
        if (sourceGpu != null) {
            sourceGpu.clear();
        } else if (compiledGpu != null) {
            compiledGpu.clear();
        }
    }

    private static String dotPad(String name, int totalWidth) {
        StringBuilder sb = new StringBuilder(name);
        while (sb.length() < totalWidth) sb.append('.');
        return sb.toString();
    }

    // === DISK ===

    private byte[] readDiskSector(int lba) {
        // Reads through whichever disk type is loaded. Any other disk, or no disk, yields 512 zero
        // bytes, so callers always get a non-null array.
        if (disk instanceof SourceModuleLoader.DiskModuleInstance) {
            return ((SourceModuleLoader.DiskModuleInstance) disk).readSector(lba);
        } else if (disk instanceof CompiledModuleLoader.CompiledDiskInstance) {
            return ((CompiledModuleLoader.CompiledDiskInstance) disk).readSector(lba);
        }
        return new byte[512];
    }

    // === SYSTEM INFO / POST ===

    public String getSystemInfo() {
        // Returns null when no BIOS is loaded or the BIOS is of neither known type.
        if (bios instanceof SourceModuleLoader.BiosModuleInstance) {
            return ((SourceModuleLoader.BiosModuleInstance) bios).getSystemInfo();
        }
        if (bios instanceof CompiledModuleLoader.CompiledBiosInstance) {
            return ((CompiledModuleLoader.CompiledBiosInstance) bios).getSystemInfo();
        }
        return null;
    }

    /**
     * Records a POST step: the code's low byte goes to POST_CODE_ADDR and the component's LED bit
     * is added to the LED byte. Listeners are then told if either value changed.
     */
    private void emitPost(int postCode) {
        if (workingMemory != null) {
            // Without working memory nothing is stored. notifyPostIfChanged then reads the code
            // through the CPU or RAM module.
            workingMemory[PostCode.POST_CODE_ADDR] = (byte) (postCode & 0xFF);
            // A code with no component LED returns 0, and the LED byte is then left unchanged.
            int ledBit = PostCode.componentLed(postCode);
            if (ledBit != 0) {
                int currentLeds = workingMemory[PostCode.LED_STATUS_ADDR] & 0xFF;
                workingMemory[PostCode.LED_STATUS_ADDR] = (byte) (currentLeds | ledBit);
            }
        }
        notifyPostIfChanged();
    }

    // === POST HELPERS ===

    private static class PostRamTest {
        /**
         * Carries the probed size with the error count, although runDiagnostics reads only the
         * error count.
         */
        final int size;
        final int errors;
        PostRamTest(int size, int errors) { this.size = size; this.errors = errors; }
    }

    /**
     * Tests RAM with the byte patterns 0x55, 0xAA, 0xFF and 0x00, then a walking single bit, over
     * up to 24 sample addresses. Each sample's original byte is restored afterwards. It returns
     * null when there is no RAM, the module is not typed RAM, or the size is not positive.
     */
    private PostRamTest testRam(ModuleInstance ram, int ramSize) {
        if (ram == null) return null;
        if (ram.getMetadata().getType() != ModuleType.RAM) return null;
        if (ramSize <= 0) return null;
        int errors = 0;

        // Address 0 is checked first by writing 0xAA and restoring the old byte. Only when it
        // keeps 0xAA does the full pattern test run, otherwise the result carries zero errors.
        byte[] orig = ram.readData(0, 0, 1);
        if (orig == null || orig.length == 0) return new PostRamTest(ramSize, 0);

        ram.writeData(0, 0, new byte[]{(byte)0xAA});
        byte[] check = ram.readData(0, 0, 1);
        ram.writeData(0, 0, new byte[]{orig[0]});

        if (check == null || check.length == 0 || check[0] != (byte)0xAA) {
            return new PostRamTest(ramSize, 0);
        }

        // Test strategic addresses
        int[] addrs = new int[24];
        int idx = 0;
        // The samples are the first 8 addresses, mid-3 to mid+4 and the last 8. For 256 bytes this
        // gives 0 to 7, 125 to 132 and 248 to 255. For small sizes the ranges overlap and some
        // addresses are tested more than once.
        for (int i = 0; i < 8 && i < ramSize; i++) addrs[idx++] = i;
        int mid = ramSize / 2;
        for (int k = -3; k <= 4; k++) {
            int addr = mid + k;
            if (addr >= 0 && addr < ramSize && idx < addrs.length) addrs[idx++] = addr;
        }
        // idx is capped at the array length, so at most 24 addresses are collected.
        for (int k = Math.max(0, ramSize - 8); k < ramSize && idx < addrs.length; k++) addrs[idx++] = k;
        int testCount = idx;

        // The bytes are saved before any pattern is written, so the restore at the end puts back
        // the original contents rather than the last test pattern.
        byte[] saved = new byte[testCount];
        for (int k = 0; k < testCount; k++) {
            byte[] d = ram.readData(0, addrs[k], 1);
            saved[k] = d.length > 0 ? d[0] : 0;
        }

        // Test patterns
        byte[] patterns = {0x55, (byte)0xAA, (byte)0xFF, 0x00};
        // Each sample is written and read back once per pattern, and any mismatch or empty read
        // counts as one error. With 24 samples this step can count up to 96 errors.
        for (byte pat : patterns) {
            for (int k = 0; k < testCount; k++) {
                ram.writeData(0, addrs[k], new byte[]{pat});
                byte[] readBack = ram.readData(0, addrs[k], 1);
                if (readBack.length == 0 || readBack[0] != pat) errors++;
            }
        }

        // Walking ones test
        for (int bit = 0; bit < 8; bit++) {
            byte pat = (byte)(1 << bit);
            // The walking-bit test uses only the first 8 samples, which are addresses 0 to 7 when
            // the RAM has at least 8 bytes, and adds up to 64 more errors.
            for (int k = 0; k < Math.min(testCount, 8); k++) {
                ram.writeData(0, addrs[k], new byte[]{pat});
                byte[] readBack = ram.readData(0, addrs[k], 1);
                if (readBack.length == 0 || readBack[0] != pat) errors++;
            }
        }

        // Restore
        for (int k = 0; k < testCount; k++) {
            ram.writeData(0, addrs[k], new byte[]{saved[k]});
        }

        return new PostRamTest(ramSize, errors);
    }

    /**
     * Returns the largest candidate whose last address keeps a byte written to it (the byte is
     * then restored) and whose address 0 returns one byte. A read past the end returns zeros, so
     * only the write tells them apart. It falls back to 256 when none does.
     */
    private static int peekRamSize(ModuleInstance ram) {
        // The default of 256 is kept when no candidate passes.
        int size = 256;
        // Candidates are tried in ascending order and each pass overwrites size, so the largest
        // passing candidate wins. If a module keeps writes only below 256 bytes, 64, 128 and 256
        // pass and 512 fails, giving 256.
        for (int sz : new int[]{64, 128, 256, 512, 1024, 4096, 8192, 16384, 32768, 65536}) {
            byte[] b = ram.readData(0, sz - 1, 1);
            if (b != null && b.length == 1) {
                byte[] b0 = ram.readData(0, 0, 1);
                ram.writeData(0, sz - 1, new byte[]{(byte) ~b[0]});
                byte[] b1 = ram.readData(0, sz - 1, 1);
                ram.writeData(0, sz - 1, b);
                // A candidate also needs address 0 to return exactly one byte. The last byte must
                // read back as the bitwise complement of its original value, and that original is
                // written back before this check.
                if (b0 != null && b0.length == 1 && b1 != null && b1.length == 1 && b1[0] == (byte) ~b[0]) {
                    size = sz;
                }
            }
        }
        return size;
    }

    // === RUN / STEP ===

    public RunResult run() {
        // Public entry point. It runs until the CPU reports a halt.
        return runUnlimited();
    }

    private RunResult runUnlimited() {
        if (cpu == null) {
            return new RunResult(false, 0, "No CPU loaded");
        }
        // Starts with fresh registers: pc 0 and sp 128, the same as the default 0x80. Diagnostics
        // run before the first fetch, so the boot program or the loaded kernel is what executes.
        SimpleRegisters regs = new SimpleRegisters(getRegDefaults());
        regs.write("pc", 0);
        regs.write("sp", 128);
        int executed = 0;
        runDiagnostics();
        notifyPostIfChanged();

        LoopDetector loopDetector = new LoopDetector();

        int kbdPollCounter = 0;
        int sndBefore = 0, biosBefore = 0;
        int gpuBefore = 0, diskBefore = 0;
        // The keyboard is fixed for the whole run. A keyboard loaded while running is not polled
        // until the next run call.
        ModuleInstance kbdInst = kbdModule;

        while (true) {
            executed++;

            int pc = regs.read("pc");
            // pc is advanced before the opcode runs, so the CPU sees pc already past the opcode
            // and can read any operands from there or set pc for a jump.
            int opcode = fetchByte(pc);
            regs.write("pc", pc + 1);

            loopDetector.record(pc);

            // kbdPollCounter starts at 0, so the first instruction always does a full poll.
            boolean fullPoll = (kbdPollCounter % KBD_POLL_INTERVAL == 0);
            kbdPollCounter++;

            // Snapshot IO ports on a full poll
            if ((fullPoll || sndBefore == -1) && workingMemory != null) {
                // On a full poll the before-values are re-read from memory. A host poke made
                // between polls is then not mistaken for a change made by an instruction.
                sndBefore = workingMemory[PostCode.SND_BEEP_ADDR] & 0xFF;
                biosBefore = workingMemory[PostCode.BIOS_TRIGGER] & 0xFF;
                gpuBefore = workingMemory[PostCode.GPU_OUT_CHAR] & 0xFF;
                diskBefore = workingMemory[PostCode.DISK_SECTOR_ADDR] & 0xFF;
            }

            // KBD pull: merge hardware buffer into shared IO (only on full poll)
            if (fullPoll && kbdInst != null && workingMemory != null) {
                // Copies the keyboard module's status and data bytes into the matching addresses
                // of working memory, where the CPU program reads them.
                byte[] kbStatus = kbdInst.readData(0, PostCode.KBD_STATUS_ADDR, 1);
                byte[] kbData = kbdInst.readData(0, PostCode.KBD_DATA_ADDR, 1);
                if (kbStatus != null && kbStatus.length > 0) {
                    int prevStatus = workingMemory[PostCode.KBD_STATUS_ADDR] & 0xFF;
                    workingMemory[PostCode.KBD_STATUS_ADDR] = kbStatus[0];
                    // Auto-acknowledge when the status went from non-zero to 0
                    if (prevStatus != 0 && (kbStatus[0] & 0xFF) == 0) {
                        // When the module's status drops from non-zero to zero, the module is told
                        // to acknowledge right away.
                        if (kbdInst instanceof SourceModuleLoader.KbdModuleInstance) {
                            ((SourceModuleLoader.KbdModuleInstance) kbdInst).acknowledge();
                        } else if (kbdInst instanceof CompiledModuleLoader.CompiledKbdInstance) {
                            ((CompiledModuleLoader.CompiledKbdInstance) kbdInst).acknowledge();
                        }
                    }
                }
                if (kbData != null && kbData.length > 0) {
                    workingMemory[PostCode.KBD_DATA_ADDR] = kbData[0];
                }
            }

            // The opcode runs against the same bus and register set on every iteration. Its result
            // supplies the cycle count and the halt flag.
            OpcodeResult result = cpu.executeOpcode(opcode, regs, bus);

            // Detect BIOS IO changes AFTER instruction execution
            int sndAfter = 0, biosAfter = 0, gpuAfter = 0, diskAfter = 0;
            // The IO ports are read after execution, so only changes made by this instruction, or
            // since the last snapshot, trigger actions.
            if (workingMemory != null) {
                sndAfter = workingMemory[PostCode.SND_BEEP_ADDR] & 0xFF;
                biosAfter = workingMemory[PostCode.BIOS_TRIGGER] & 0xFF;
                gpuAfter = workingMemory[PostCode.GPU_OUT_CHAR] & 0xFF;
                diskAfter = workingMemory[PostCode.DISK_SECTOR_ADDR] & 0xFF;
            } else {
                // Without working memory the after-values equal the before-values, so no IO action
                // can fire.
                sndAfter = sndBefore;
                biosAfter = biosBefore;
                gpuAfter = gpuBefore;
                diskAfter = diskBefore;
            }

            // KBD auto-acknowledge when the status port reads 0
            if (kbdInst != null && workingMemory != null &&
                (workingMemory[PostCode.KBD_STATUS_ADDR] & 0xFF) == 0) {
                // Once the CPU program has cleared the status port to zero, the keyboard is
                // acknowledged after each instruction, as long as the status stays zero.
                if (kbdInst instanceof SourceModuleLoader.KbdModuleInstance) {
                    ((SourceModuleLoader.KbdModuleInstance) kbdInst).acknowledge();
                } else if (kbdInst instanceof CompiledModuleLoader.CompiledKbdInstance) {
                    ((CompiledModuleLoader.CompiledKbdInstance) kbdInst).acknowledge();
                }
            }

            // === SND: detect beep ===
            if (sndAfter != sndBefore) {
                // Any change to the beep port gives one beep, whatever the new value. The source
                // sound module takes priority over a compiled one.
                if (sourceSnd != null) sourceSnd.beep();
                else if (sndModule instanceof CompiledModuleLoader.CompiledSndInstance)
                    ((CompiledModuleLoader.CompiledSndInstance) sndModule).beep();
            }

            // === BIOS: re-run diagnostics on callback ===
            if (biosAfter != biosBefore) {
                // A change to the trigger port runs the whole diagnostics pass again. This
                // rewrites the device table, the boot program and the screen, and may reload the
                // kernel, all in the middle of the run.
                runDiagnostics();
            }

            // === GPU: show text on change ===
            if (gpuAfter != gpuBefore) {
                // The new byte of port 0xC0 is printed as one character. The port is then cleared,
                // so writing the same character again is a change and prints again.
                outputToGPU(String.valueOf((char)gpuAfter));
                // gpuAfter is also set to 0, so the next iteration compares against the cleared
                // port rather than the printed character.
                workingMemory[PostCode.GPU_OUT_CHAR] = 0;
                gpuAfter = 0;
            }

            // === DISK: load sector into RAM on change ===
            if (diskAfter != diskBefore && disk != null && workingMemory != null) {
                // The new value of port 0xB0 is used as the sector number, and at most 14 bytes
                // are copied. The window is 0xB2..0xBF, so it stops below the GPU port at 0xC0 and
                // leaves the device list, the info bytes and the ports above it alone.
                byte[] sectorData = readDiskSector(diskAfter);
                // Copies no more bytes than fit between DISK_DATA_BASE and the GPU port, and marks
                // the disk ready even when the sector is empty or the disk type is unknown.
                int copyLen = Math.min(sectorData.length, PostCode.GPU_OUT_CHAR - PostCode.DISK_DATA_BASE);
                for (int i = 0; i < copyLen; i++) {
                    workingMemory[PostCode.DISK_DATA_BASE + i] = sectorData[i];
                }
                workingMemory[PostCode.DISK_READY_ADDR] = 1; // DISK_STAT = READY
            }

            // Tick the bus once per consumed cycle
            long cycles = result.getCyclesConsumed();
            // The bus ticks once per cycle the instruction reports, so an instruction reporting 3
            // cycles gives 3 ticks. Zero or negative counts give no tick.
            if (cycles > 0) {
                for (long c = 0; c < cycles; c++) bus.tick();
            }

            // Catches POST or LED changes written by the CPU program itself, not just those from
            // emitPost.
            notifyPostIfChanged();

            // The halt check comes after IO handling and ticking, so a halting instruction's port
            // writes still take effect before the state is dumped.
            if (result.isHalt()) {
                return new RunResult(true, executed, dumpState(regs));
            }

            // The after-values become the next iteration's before-values, which is all that
            // non-poll iterations compare against.
            sndBefore = sndAfter;
            biosBefore = biosAfter;
            gpuBefore = gpuAfter;
            diskBefore = diskAfter;

        }
    }

    /**
     * Executes one instruction with caller-owned registers, handling IO the same way as run. It
     * returns false once the CPU halts, and also returns false with no CPU loaded.
     */
    public boolean step(SimpleRegisters regs) {
        if (cpu == null) return false;
        // Runs diagnostics only before the first step after construction or reset. Unlike run, it
        // does not reset pc, so the caller must start the registers at 0, for example with
        // createRegisters.
        if (!diagnosticsRan) {
            runDiagnostics();
            diagnosticsRan = true;
        }
        // Each call reads the IO ports before and after the instruction, so a change between two
        // calls caused by a poke is not treated as an instruction's effect.
        int pc = regs.read("pc");
        int opcode = fetchByte(pc);
        regs.write("pc", pc + 1);
        ModuleInstance kbdInst = kbdModule;
        int sndBefore = 0, biosBefore = 0, gpuBefore = 0, diskBefore = 0;
        if (workingMemory != null) {
            sndBefore = workingMemory[PostCode.SND_BEEP_ADDR] & 0xFF;
            biosBefore = workingMemory[PostCode.BIOS_TRIGGER] & 0xFF;
            gpuBefore = workingMemory[PostCode.GPU_OUT_CHAR] & 0xFF;
            diskBefore = workingMemory[PostCode.DISK_SECTOR_ADDR] & 0xFF;
        }
        // The keyboard is copied into memory on every step, with no poll interval. Acknowledging
        // happens only after execution, when the status port reads zero.
        if (kbdInst != null && workingMemory != null) {
            byte[] kbStatus = kbdInst.readData(0, PostCode.KBD_STATUS_ADDR, 1);
            byte[] kbData = kbdInst.readData(0, PostCode.KBD_DATA_ADDR, 1);
            if (kbStatus != null && kbStatus.length > 0) workingMemory[PostCode.KBD_STATUS_ADDR] = kbStatus[0];
            if (kbData != null && kbData.length > 0) workingMemory[PostCode.KBD_DATA_ADDR] = kbData[0];
        }
        OpcodeResult result = cpu.executeOpcode(opcode, regs, bus);
        int sndAfter = 0, biosAfter = 0, gpuAfter = 0, diskAfter = 0;
        if (workingMemory != null) {
            sndAfter = workingMemory[PostCode.SND_BEEP_ADDR] & 0xFF;
            biosAfter = workingMemory[PostCode.BIOS_TRIGGER] & 0xFF;
            gpuAfter = workingMemory[PostCode.GPU_OUT_CHAR] & 0xFF;
            diskAfter = workingMemory[PostCode.DISK_SECTOR_ADDR] & 0xFF;
        }
        // KBD auto-acknowledge when the status port reads 0
        if (kbdInst != null && workingMemory != null && (workingMemory[PostCode.KBD_STATUS_ADDR] & 0xFF) == 0) {
            if (kbdInst instanceof SourceModuleLoader.KbdModuleInstance) {
                ((SourceModuleLoader.KbdModuleInstance) kbdInst).acknowledge();
            } else if (kbdInst instanceof CompiledModuleLoader.CompiledKbdInstance) {
                ((CompiledModuleLoader.CompiledKbdInstance) kbdInst).acknowledge();
            }
        }
        if (sndAfter != sndBefore) {
            if (sourceSnd != null) sourceSnd.beep();
            else if (sndModule instanceof CompiledModuleLoader.CompiledSndInstance)
                ((CompiledModuleLoader.CompiledSndInstance) sndModule).beep();
        }
        // A change to the trigger port re-runs diagnostics, but diagnosticsRan stays set, so step
        // does not repeat them at its start.
        if (biosAfter != biosBefore) runDiagnostics();
        if (gpuAfter != gpuBefore) {
            outputToGPU(String.valueOf((char)gpuAfter));
            // Clearing the port lets the next step print the same character again. No after-value
            // needs resetting because the locals end with the call.
            workingMemory[PostCode.GPU_OUT_CHAR] = 0;
        }
        if (diskAfter != diskBefore && disk != null && workingMemory != null) {
            byte[] sectorData = readDiskSector(diskAfter);
            int copyLen = Math.min(sectorData.length, PostCode.GPU_OUT_CHAR - PostCode.DISK_DATA_BASE);
            for (int i = 0; i < copyLen; i++) workingMemory[PostCode.DISK_DATA_BASE + i] = sectorData[i];
            workingMemory[PostCode.DISK_READY_ADDR] = 1;
        }
        long cycles = result.getCyclesConsumed();
        if (cycles > 0) {
            for (long c = 0; c < cycles; c++) bus.tick();
        }
        notifyPostIfChanged();
        // The port effects and ticks of a halting instruction have already been applied when false
        // is returned.
        return !result.isHalt();
    }

    /**
     * Builds the default register set for step, with pc 0 and sp 128, matching what run uses.
     */
    public SimpleRegisters createRegisters() {
        SimpleRegisters r = new SimpleRegisters(getRegDefaults());
        r.write("sp", 128);
        return r;
    }

    // === MEMORY ACCESS ===

    private int fetchByte(int address) {
        // Uses the same addressing as peek. An out-of-range pc fetches opcode 0 rather than
        // throwing.
        if (workingMemory != null) {
            // A negative pc is also out of range and fetches 0.
            if (address < 0 || address >= workingMemory.length) return 0;
            return workingMemory[address] & 0xFF;
        }
        if (cpu != null) {
            byte[] data = cpu.readData(0, address, 1);
            if (data != null && data.length > 0) return data[0] & 0xFF;
        }
        if (ram != null) {
            byte[] data = ram.readData(0, address, 1);
            if (data != null && data.length > 0) return data[0] & 0xFF;
        }
        return 0;
    }

    // === REGISTERS ===

    private Map<String, Integer> getRegDefaults() {
        // LinkedHashMap keeps the registers in insertion order: a, b, c, d, pc, sp, carry, zero.
        // All start at 0 except sp at 0x80.
        Map<String, Integer> defaults = new LinkedHashMap<>();
        defaults.put("a", 0x00);
        defaults.put("b", 0x00);
        defaults.put("c", 0x00);
        defaults.put("d", 0x00);
        defaults.put("pc", 0x00);
        defaults.put("sp", 0x80);
        defaults.put("carry", 0x00);
        defaults.put("zero", 0x00);
        return defaults;
    }

    /**
     * Text shown when a run halts. Each register appears as the hex of its low byte followed by
     * its full decimal value.
     */
    public String dumpState(SimpleRegisters regs) {
        StringBuilder sb = new StringBuilder();
        sb.append("Registers:\n");
        for (String name : regs.names()) {
            sb.append("  ").append(name).append(" = 0x")
                    .append(Integer.toHexString(0xFF & regs.read(name)))
                    .append(" (").append(regs.read(name)).append(")\n");
        }
        // With working memory, it shows bytes 0 to 31 and 0xFC to 0xFF, each limited by the array
        // length.
        if (workingMemory != null) {
            sb.append("Mem[0..31]: ");
            for (int i = 0; i < 32 && i < workingMemory.length; i++) {
                sb.append(String.format("%02X ", workingMemory[i] & 0xFF));
            }
            sb.append("\n");
            sb.append("IO[FC..FF]: ");
            // For memory of 0xFC bytes or fewer, this range is empty and the line stays blank.
            for (int i = 0xFC; i <= 0xFF && i < workingMemory.length; i++) {
                sb.append(String.format("%02X ", workingMemory[i] & 0xFF));
            }
            sb.append("\n");
        } else if (ram != null) {
            sb.append("RAM[0..15]: ");
            // Without working memory, it shows the first 16 RAM bytes, as signed hex values taken
            // from a fresh module read.
            byte[] data = ram.readData(0, 0, 16);
            for (int i = 0; i < data.length; i++) {
                sb.append(String.format("%02X ", data[i]));
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    // === RUN RESULT ===

    public static class RunResult {
        /**
         * True when the run ended because the CPU halted. run returns false only when no CPU is
         * loaded, with 0 instructions.
         */
        public final boolean halted;
        public final int instructionsExecuted;
        public final String state;
        public RunResult(boolean halted, int instructionsExecuted, String state) {
            this.halted = halted;
            this.instructionsExecuted = instructionsExecuted;
            this.state = state;
        }
    }

    // === LOOP DETECTOR ===

    private static class LoopDetector {
        /**
         * A ring buffer of the last 64 fetched pc values. historyIndex points at the slot the next
         * pc will fill.
         */
        private final int[] pcHistory = new int[64];
        private int historyIndex = 0;
        private int historyCount = 0;
        private boolean loopReported = false;
        private int lastPatternLen = 0;

        /**
         * Records one pc and, once at least 8 are stored, checks for a repeating pattern. A new
         * detector is created for each run call.
         */
        synchronized void record(int pc) {
            pcHistory[historyIndex] = pc;
            historyIndex = (historyIndex + 1) % pcHistory.length;
            if (historyCount < pcHistory.length) historyCount++;
            // Fewer than 8 entries are too few for any pattern to be checked.
            if (historyCount >= 8) {
                detectLoop();
            }
        }

        private void detectLoop() {
            // Tries pattern lengths 1 to 8 and stops at the first that matches. A length needs at
            // least four repeats of history before it is checked.
            for (int patternLen = 1; patternLen <= 8; patternLen++) {
                // The length already reported is skipped. Since loopReported stays true, no second
                // report is printed within the same run either way.
                if (patternLen == lastPatternLen) continue;
                if (historyCount < patternLen * 4) continue;
                boolean match = true;
                // Compares each of the last 3*len entries with the entry len earlier, so the last
                // four blocks of len are equal. For len 2 and pcs 10,11,10,11,10,11,10,11, all six
                // checks match.
                for (int i = 0; i < patternLen * 3; i++) {
                    int idx1 = (historyIndex - 1 - i + pcHistory.length) % pcHistory.length;
                    int idx2 = (historyIndex - 1 - i - patternLen + pcHistory.length) % pcHistory.length;
                    if (pcHistory[idx1] != pcHistory[idx2]) { match = false; break; }
                }
                if (match && !loopReported) {
                    lastPatternLen = patternLen;
                    loopReported = true;
                    StringBuilder sb = new StringBuilder();
                    sb.append("[LoopDetector] Infinite loop detected: jump pattern [");
                    for (int i = 0; i < patternLen; i++) {
                        // Prints the last len pcs from oldest to newest, for example [0xa, 0xb]
                        // for the pattern above. Execution is not stopped.
                        int idx = (historyIndex - patternLen + i + pcHistory.length) % pcHistory.length;
                        sb.append("0x").append(Integer.toHexString(pcHistory[idx]));
                        if (i < patternLen - 1) sb.append(", ");
                    }
                    sb.append("] repeats indefinitely. Execution continues.");
                    System.out.println(sb.toString());
                }
                // A match ends the search even after the one report, so longer lengths are not
                // tried once a shorter one has repeated.
                if (match) return;
            }
        }
    }

}
