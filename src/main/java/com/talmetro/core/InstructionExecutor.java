/*
 * Interprets an instruction by running its semantic steps in order against a register file and a
 * flat byte array. execute looks up the Instruction by opcode and builds a CachedSpecs the first
 * time it is used, turning operation strings into integer ids and from/to/result strings into
 * classified SpecInfo. It then calls executeCached once per step. Steps read operands through
 * resolveValueCached or resolveAddressCached and store through writeCached. Any spec that reads
 * $next consumes the byte at pc and advances pc, so the steps must appear in operand order.
 */
package com.talmetro.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Executes microcode-like instruction semantics.
 */
public class InstructionExecutor {
    /**
     * execute passes this as mask to each step, so arithmetic results, copies and register jump
     * targets stay within 0..255.
     */
    private static final int MASK_8BIT = 0xFF;

    // --------------------------------------------------------------------------
    // Semantic operation opcode IDs (IDs internes pour éviter les switch sur String)
    // --------------------------------------------------------------------------
    private static final int OP_NOP       = 0;
    private static final int OP_COPY      = 1;
    private static final int OP_LOAD_IMM  = 2;
    private static final int OP_ADD       = 3;
    private static final int OP_SUB       = 4;
    private static final int OP_CMP       = 5;
    private static final int OP_STORE     = 6;
    private static final int OP_LOAD      = 7;
    private static final int OP_JMP       = 8;
    private static final int OP_JCC       = 9;
    private static final int OP_JMP_IMM   = 10;
    private static final int OP_JCC_IMM   = 11;
    private static final int OP_CALL      = 12;
    private static final int OP_RET       = 13;
    private static final int OP_PUSH      = 14;
    private static final int OP_POP       = 15;
    private static final int OP_INC       = 16;

    /**
     * Operation names are matched case-sensitively; a name not listed here, or a null operation,
     * becomes id -1 in CachedSpecs, and executeCached throws for that id.
     */
    private static final HashMap<String, Integer> OP_IDS = new HashMap<>();
    static {
        OP_IDS.put("nop", OP_NOP);
        OP_IDS.put("copy", OP_COPY);
        OP_IDS.put("load_imm", OP_LOAD_IMM);
        OP_IDS.put("add", OP_ADD);
        OP_IDS.put("sub", OP_SUB);
        OP_IDS.put("cmp", OP_CMP);
        OP_IDS.put("store", OP_STORE);
        OP_IDS.put("load", OP_LOAD);
        OP_IDS.put("jmp", OP_JMP);
        OP_IDS.put("jcc", OP_JCC);
        OP_IDS.put("jmp_imm", OP_JMP_IMM);
        OP_IDS.put("jcc_imm", OP_JCC_IMM);
        OP_IDS.put("call", OP_CALL);
        OP_IDS.put("ret", OP_RET);
        OP_IDS.put("push", OP_PUSH);
        OP_IDS.put("pop", OP_POP);
        OP_IDS.put("inc", OP_INC);
    }

    // --------------------------------------------------------------------------
    // Classification des types de specs (évite startsWith/endsWith au runtime)
    // --------------------------------------------------------------------------
    private static final int SPEC_REG    = 0; // registre: simple string
    private static final int SPEC_MEM    = 1; // mem[addr]: extraction addr
    private static final int SPEC_ARG    = 2; // arg.xxx: nom d'argument
    private static final int SPEC_IMM    = 3; // imm.xxx: valeur immédiate
    private static final int SPEC_INDIR  = 4; // mem[arg.ptr]: indirect via ref
    private static final int SPEC_NEXTPC = 5; // $next

    /**
     * A null or empty spec counts as a register, and so does a mem[ string without the closing
     * bracket. mem[arg.x] is tested before plain mem[...], so it becomes an indirect access.
     * Examples: arg.count gives SPEC_ARG, imm.7 gives SPEC_IMM, mem[16] gives SPEC_MEM,
     * mem[arg.ptr] gives SPEC_INDIR, $next and mem[$next] give SPEC_NEXTPC, and a gives SPEC_REG.
     */
    private static int classifySpec(String spec) {
        if (spec == null || spec.isEmpty()) return SPEC_REG;
        char c = spec.charAt(0);
        if (c == 'a' && spec.startsWith("arg.")) return SPEC_ARG;
        if (c == 'i' && spec.startsWith("imm.")) return SPEC_IMM;
        if (c == 'm' && spec.startsWith("mem[") && spec.endsWith("]")) {
            if (spec.length() > 5 && spec.charAt(4) == 'a'
                    && spec.startsWith("mem[arg.")) return SPEC_INDIR;
            if (spec.equals("mem[$next]")) return SPEC_NEXTPC;
            return SPEC_MEM;
        }
        if (c == '$' && spec.equals("$next")) return SPEC_NEXTPC;
        return SPEC_REG;
    }

    /**
     * value keeps only what later code needs: 16 for mem[16], the text after the four-character
     * prefix for arg.x and imm.x, and ptr for mem[arg.ptr] (substring 8 to length-1). Register and
     * $next specs keep the whole string, which is null when the SemanticOp field was null.
     */
    private static class SpecInfo {
        final int type;
        final String value; // sens variable selon le type

        SpecInfo(String spec) {
            this.type = classifySpec(spec);
            switch (type) {
                case SPEC_MEM:
                    this.value = spec.substring(4, spec.length() - 1);
                    break;
                case SPEC_ARG:
                    this.value = spec.substring(4);
                    break;
                case SPEC_IMM:
                    this.value = spec.substring(4);
                    break;
                case SPEC_INDIR:
                    this.value = spec.substring(8, spec.length() - 1);
                    break;
                default:
                    this.value = spec;
                    break;
            }
        }
    }

    /**
     * Parallel arrays indexed by step number, one slot per SemanticOp, so a step's parsed parts
     * are fetched by index; resultSpecs[i].value is null when the step has no result.
     */
    private static class CachedSpecs {
        final int[] opIds;
        final SpecInfo[] fromSpecs;
        final SpecInfo[] toSpecs;
        final SpecInfo[] resultSpecs;
        final String[] valueSpecs;
        final String[] conditions;

        CachedSpecs(Instruction inst) {
            List<Instruction.SemanticOp> ops = inst.getSemantics();
            int n = ops.size();
            opIds = new int[n];
            fromSpecs = new SpecInfo[n];
            toSpecs = new SpecInfo[n];
            resultSpecs = new SpecInfo[n];
            valueSpecs = new String[n];
            conditions = new String[n];

            for (int i = 0; i < n; i++) {
                Instruction.SemanticOp op = ops.get(i);
                Integer id = OP_IDS.get(op.getOperation());
                opIds[i] = (id != null) ? id : -1;
                fromSpecs[i] = new SpecInfo(op.getFrom());
                toSpecs[i] = new SpecInfo(op.getTo());
                resultSpecs[i] = new SpecInfo(op.getResult());
                valueSpecs[i] = op.getValue();
                conditions[i] = op.getCondition();
            }
        }
    }

    // --------------------------------------------------------------------------
    // Instance
    // --------------------------------------------------------------------------
    private final Map<Integer, Instruction> instructionMap;
    /**
     * Instruction does not override equals or hashCode, so entries match by object identity and
     * one entry is built per distinct Instruction that has been executed.
     */
    private final HashMap<Instruction, CachedSpecs> specCache;

    public InstructionExecutor(Map<Integer, Instruction> instructionMap) {
        this.instructionMap = instructionMap;
        this.specCache = new HashMap<>();
    }

    /**
     * Returns the instruction's fixed cycle count, and the result never signals halt. An opcode
     * missing from instructionMap throws, and the message shows only its low 8 bits (0x1AB prints
     * as ab). If a step throws, for example on bad number text, the earlier steps have already
     * changed registers or memory.
     */
    public OpcodeResult execute(int opcode, Registers regs, Bus bus, byte[] memory) {
        Instruction inst = instructionMap.get(opcode);
        if (inst == null) {
            throw new IllegalArgumentException("Unknown opcode: 0x" + Integer.toHexString(opcode & 0xFF));
        }

        CachedSpecs cached = specCache.get(inst);
        if (cached == null) {
            cached = new CachedSpecs(inst);
            specCache.put(inst, cached);
        }

        for (int i = 0; i < cached.opIds.length; i++) {
            executeCached(cached, i, regs, bus, memory, MASK_8BIT);
        }

        return OpcodeResult.ok(inst.getCycles());
    }

    // --------------------------------------------------------------------------
    // Exécution avec specs pré-parsées (switch sur entier, zéro String.startsWith)
    // --------------------------------------------------------------------------
    private void executeCached(CachedSpecs cached, int idx, Registers regs, Bus bus,
                                byte[] memory, int mask) {
        // add is matched in the outer switch and every other id in the switch under default; the
        // split does not change what any operation does.
        int op = cached.opIds[idx];
        switch (op) {
            // Sums from and to and stores the masked sum with regs.write, under result's value if
            // present, otherwise under to's value, whatever the spec type. carry and zero are
            // always written. Example: 200 + 100 = 300 stores 44 with carry 1 and zero 0; 128 +
            // 128 = 256 stores 0 with carry 1 and zero 1.
            case OP_ADD: {
                int srcVal = resolveValueCached(cached.fromSpecs[idx], regs, memory);
                int dstVal = resolveValueCached(cached.toSpecs[idx], regs, memory);
                int result = srcVal + dstVal;
                int masked = result & mask;
                String resultTo = cached.resultSpecs[idx].value != null
                        ? cached.resultSpecs[idx].value : cached.toSpecs[idx].value;
                if (resultTo != null) regs.write(resultTo, masked);
                regs.write("carry", (result != masked) ? 1 : 0);
                regs.write("zero", (masked == 0) ? 1 : 0);
                break;
            }
            default: {
                switch (op) {
                    case OP_NOP: break;

                    // The source may consume a $next byte; only its low 8 bits reach the
                    // destination, and the flags are untouched.
                    case OP_COPY: {
                        int srcVal = resolveValueCached(cached.fromSpecs[idx], regs, memory);
                        writeCached(cached.toSpecs[idx], srcVal & mask, regs, memory);
                        break;
                    }
                    // Acts only when to is a plain register name, and the immediate comes from the
                    // value string rather than from. $next reads the byte at pc and advances pc by
                    // one even when pc is past memory, in which case the immediate is 0. Any other
                    // text is parsed as a decimal integer, and a null value gives 0.
                    case OP_LOAD_IMM: {
                        SpecInfo to = cached.toSpecs[idx];
                        if (to.type == SPEC_REG && to.value != null) {
                            int immValue;
                            String valSpec = cached.valueSpecs[idx];
                            if (valSpec != null && valSpec.equals("$next")) {
                                int addr = regs.read("pc");
                                if (addr < memory.length) {
                                    immValue = memory[addr] & 0xFF;
                                } else {
                                    immValue = 0;
                                }
                                regs.write("pc", addr + 1);
                            } else if (valSpec != null) {
                                // Fallback : spec non $next (parsing inline)
                                immValue = Integer.parseInt(valSpec.trim());
                            } else {
                                immValue = 0;
                            }
                            regs.write(to.value, immValue & mask);
                        }
                        break;
                    }
                    // Computes from minus to, and carry records a borrow. Example: 3 - 5 = -2
                    // stores 254 with carry 1 and zero 0; 5 - 5 stores 0 with carry 0 and zero 1.
                    case OP_SUB: {
                        int a = resolveValueCached(cached.fromSpecs[idx], regs, memory);
                        int b = resolveValueCached(cached.toSpecs[idx], regs, memory);
                        int result = a - b;
                        int masked = result & mask;
                        String resultTo = cached.resultSpecs[idx].value != null
                                ? cached.resultSpecs[idx].value : cached.toSpecs[idx].value;
                        if (resultTo != null) regs.write(resultTo, masked);
                        regs.write("carry", (result < 0) ? 1 : 0);
                        regs.write("zero", (masked == 0) ? 1 : 0);
                        break;
                    }
                    // Does the same subtraction as sub and sets zero and carry, but writes no
                    // result.
                    case OP_CMP: {
                        int a = resolveValueCached(cached.fromSpecs[idx], regs, memory);
                        int b = resolveValueCached(cached.toSpecs[idx], regs, memory);
                        int result = a - b;
                        regs.write("zero", (result & mask) == 0 ? 1 : 0);
                        regs.write("carry", (result < 0) ? 1 : 0);
                        break;
                    }
                    // The value is resolved before the address, so when both are $next the first
                    // operand byte is the data and the second is the address. An address outside
                    // memory skips the write without error.
                    case OP_STORE: {
                        int val = resolveValueCached(cached.fromSpecs[idx], regs, memory);
                        int addr = resolveAddressCached(cached.toSpecs[idx], regs, memory);
                        if (addr >= 0 && addr < memory.length) {
                            memory[addr] = (byte) (val & 0xFF);
                        }
                        break;
                    }
                    // from is read as an address here, so mem[16] means address 16, not the byte
                    // stored there; an out-of-range address loads 0.
                    case OP_LOAD: {
                        int addr = resolveAddressCached(cached.fromSpecs[idx], regs, memory);
                        int val = (addr >= 0 && addr < memory.length) ? (memory[addr] & 0xFF) : 0;
                        writeCached(cached.toSpecs[idx], val, regs, memory);
                        break;
                    }
                    // The target comes from to and is cut to 8 bits, so 0x1FF becomes 0xFF.
                    case OP_JMP: {
                        int addr = resolveValueCached(cached.toSpecs[idx], regs, memory);
                        regs.write("pc", addr & mask);
                        break;
                    }
                    // With condition zero,1 the jump is taken when register zero reads 1. A
                    // missing comma, or one at index 0, makes the step do nothing, and a
                    // non-numeric value throws. The target is resolved only when the condition
                    // holds, so a $next target is not consumed on a branch not taken.
                    case OP_JCC: {
                        String cond = cached.conditions[idx];
                        if (cond != null) {
                            // Condition au format "flag,value"
                            int comma = cond.indexOf(',');
                            if (comma > 0) {
                                String flagName = cond.substring(0, comma).trim();
                                int expected = Integer.parseInt(cond.substring(comma + 1).trim());
                                if (regs.read(flagName) == expected) {
                                    int addr = resolveValueCached(cached.toSpecs[idx], regs, memory);
                                    regs.write("pc", addr & mask);
                                }
                            }
                        }
                        break;
                    }
                    // Uses the byte at pc as the new absolute pc; when pc is past the end of
                    // memory, pc stays as it is.
                    case OP_JMP_IMM: {
                        int addr = regs.read("pc");
                        if (addr < memory.length) {
                            regs.write("pc", memory[addr] & 0xFF);
                        }
                        break;
                    }
                    // Reads the operand byte at pc. If the flag matches, pc becomes that byte;
                    // otherwise pc moves one past it. A null or malformed condition, or a pc past
                    // memory, leaves pc unchanged.
                    case OP_JCC_IMM: {
                        String cond = cached.conditions[idx];
                        int addr = regs.read("pc");
                        if (cond != null && addr < memory.length) {
                            int comma = cond.indexOf(',');
                            if (comma > 0) {
                                String flagName = cond.substring(0, comma).trim();
                                int expected = Integer.parseInt(cond.substring(comma + 1).trim());
                                int immTarget = memory[addr] & 0xFF;
                                if (regs.read(flagName) == expected) {
                                    regs.write("pc", immTarget);
                                } else {
                                    regs.write("pc", addr + 1);
                                }
                            }
                        }
                        break;
                    }
                    // The stack grows downward and each entry is one byte, so only the low 8 bits
                    // of pc are saved. The target is read first, so the saved pc is past a $next
                    // operand. When sp is outside 1..length-1, neither the push nor the jump
                    // happens.
                    case OP_CALL: {
                        int sp = regs.read("sp");
                        if (sp > 0 && sp < memory.length) {
                            int target = resolveValueCached(cached.toSpecs[idx], regs, memory);
                            int returnAddr = regs.read("pc");
                            memory[sp - 1] = (byte) (returnAddr & 0xFF);
                            regs.write("sp", sp - 1);
                            regs.write("pc", target & mask);
                        }
                        break;
                    }
                    // Undoes a call. With sp at 100, call writes memory[99] and sets sp to 99; ret
                    // then loads memory[99] into pc and sets sp back to 100. An sp outside
                    // 0..length-1 changes nothing.
                    case OP_RET: {
                        int sp = regs.read("sp");
                        if (sp < memory.length && sp >= 0) {
                            regs.write("sp", sp + 1);
                            int returnAddr = memory[sp] & 0xFF;
                            regs.write("pc", returnAddr);
                        }
                        break;
                    }
                    // The value is resolved before sp is checked, so a $next operand advances pc
                    // even when the push is skipped because sp is outside 1..length-1.
                    case OP_PUSH: {
                        int sp = regs.read("sp");
                        int val = resolveValueCached(cached.fromSpecs[idx], regs, memory);
                        if (sp > 0 && sp < memory.length) {
                            memory[sp - 1] = (byte) (val & 0xFF);
                            regs.write("sp", sp - 1);
                        }
                        break;
                    }
                    // sp is incremented before the destination is written, so popping into sp
                    // leaves the popped byte in sp rather than the incremented pointer.
                    case OP_POP: {
                        int sp = regs.read("sp");
                        if (sp >= 0 && sp < memory.length) {
                            int val = memory[sp] & 0xFF;
                            regs.write("sp", sp + 1);
                            writeCached(cached.toSpecs[idx], val, regs, memory);
                        }
                        break;
                    }
                    // Wraps 255 to 0 and leaves carry and zero unchanged.
                    case OP_INC: {
                        int val = resolveValueCached(cached.fromSpecs[idx], regs, memory);
                        writeCached(cached.toSpecs[idx], (val + 1) & mask, regs, memory);
                        break;
                    }
                    // Reached for id -1, meaning the operation string was not in OP_IDS; the
                    // message shows the id, not the name.
                    default:
                        throw new IllegalArgumentException("Unknown semantic operation: " + cached.opIds[idx]);
                }
            }
        }
    }

    /**
     * Resolves a memory address from a spec.
     * $next reads the byte at pc and advances pc.
     */
    private static int resolveAddressCached(SpecInfo spec, Registers regs, byte[] memory) {
        // Register, arg. and mem[arg.x] specs all use the named register's content as the address.
        // mem[n] yields n itself, whereas resolveValueCached reads the byte at n. imm. specs give
        // 0, and $next advances pc only when pc is inside memory.
        switch (spec.type) {
            case SPEC_REG:
                return regs.read(spec.value);
            case SPEC_MEM:
                return Integer.parseInt(spec.value);
            case SPEC_INDIR:
                return regs.read(spec.value);
            case SPEC_ARG:
                return regs.read(spec.value);
            case SPEC_NEXTPC: {
                int addr = regs.read("pc");
                if (addr < memory.length) {
                    regs.write("pc", addr + 1);
                    return memory[addr] & 0xFF;
                }
                return 0;
            }
            default:
                return 0;
        }
    }

    /**
     * A register spec that starts with a digit or '-' is first parsed as a decimal literal and
     * read as a register only if parsing fails: 5 gives 5, -3 gives -3, and 1a reads register 1a.
     * A null or empty spec gives 0. arg.x reads register x and imm.n parses n. mem[n] and
     * mem[arg.p] read the byte at n or at the address held in p.
     */
    private static int resolveValueCached(SpecInfo spec, Registers regs, byte[] memory) {
        switch (spec.type) {
            case SPEC_REG: {
                String value = spec.value;
                if (value == null || value.isEmpty()) return 0;
                char first = value.charAt(0);
                if (first >= '0' && first <= '9') {
                    try { return Integer.parseInt(value); }
                    catch (NumberFormatException e) { return regs.read(value); }
                }
                if (first == '-') {
                    try { return Integer.parseInt(value); }
                    catch (NumberFormatException e) { return regs.read(value); }
                }
                return regs.read(value);
            }
            case SPEC_ARG:
                return regs.read(spec.value);
            case SPEC_IMM:
                return Integer.parseInt(spec.value);
            case SPEC_MEM: {
                int addr = Integer.parseInt(spec.value);
                return memory[addr] & 0xFF;
            }
            case SPEC_INDIR: {
                int addr = regs.read(spec.value);
                return (addr < memory.length) ? (memory[addr] & 0xFF) : 0;
            }
            case SPEC_NEXTPC: {
                int addr = regs.read("pc");
                if (addr < memory.length) {
                    regs.write("pc", addr + 1);
                    return memory[addr] & 0xFF;
                }
                return 0;
            }
            default:
                return 0;
        }
    }

    /**
     * Register and arg.x specs write a register (arg.x writes register x). mem[arg.p] writes the
     * byte at the address held in p, but only within range, and mem[n] writes byte n. A null spec
     * or value, or an imm. or $next spec, writes nothing.
     */
    private static void writeCached(SpecInfo spec, int value, Registers regs, byte[] memory) {
        if (spec == null || spec.value == null) return;
        switch (spec.type) {
            case SPEC_INDIR: {
                int addr = regs.read(spec.value);
                if (addr >= 0 && addr < memory.length) {
                    memory[addr] = (byte) value;
                }
                break;
            }
            case SPEC_MEM: {
                int addr = Integer.parseInt(spec.value);
                memory[addr] = (byte) value;
                break;
            }
            case SPEC_REG:
            case SPEC_ARG:
                regs.write(spec.value, value);
                break;
            default:
                // SPEC_IMM et SPEC_NEXTPC : pas de destination
                break;
        }
    }
}
