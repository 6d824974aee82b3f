/*
 * Holds one opcode's definition: its mnemonic, argument list, cycle cost and an ordered list of
 * semantic steps. InstructionExecutor runs those steps in list order and returns the cycle count.
 * SemanticOp carries the raw spec strings that the executor parses once and caches. Arg pairs an
 * argument name with a type string.
 */
package com.talmetro.core;

import java.util.Collections;
import java.util.List;

public class Instruction {
    private final int opcode;
    private final String mnemonic;
    private final List<Arg> args;
    private final int cycles;
    private final List<SemanticOp> semantics;

    public Instruction(int opcode, String mnemonic, List<Arg> args, int cycles,
                       List<SemanticOp> semantics) {
        this.opcode = opcode;
        this.mnemonic = mnemonic;
        // Wraps the caller's list in an unmodifiable view rather than copying it, and uses an
        // empty list for null, so the getters never return null.
        this.args = args != null ? Collections.unmodifiableList(args) : Collections.emptyList();
        this.cycles = cycles;
        this.semantics = semantics != null ? Collections.unmodifiableList(semantics) : Collections.emptyList();
    }

    public int getOpcode() {
        return opcode;
    }
    public String getMnemonic() {
        return mnemonic;
    }
    public List<Arg> getArgs() {
        return args;
    }
    public int getCycles() {
        return cycles;
    }
    public List<SemanticOp> getSemantics() {
        return semantics;
    }

    /**
     * One semantic step whose fields are all unparsed strings. InstructionExecutor maps operation
     * to an internal id and classifies from, to and result as register, arg., imm., mem[...] or
     * $next specs; condition has the form flag,value.
     */
    public static class SemanticOp {
        private final String operation;
        private final String from;
        private final String to;
        private final String value;
        private final String condition;
        private final String result;

        /**
         * Leaves result null, so add and sub write their outcome back to the to operand.
         */
        public SemanticOp(String operation, String from, String to,
                          String value, String condition) {
            this(operation, from, to, value, condition, null);
        }

        public SemanticOp(String operation, String from, String to,
                          String value, String condition, String result) {
            this.operation = operation;
            this.from = from;
            this.to = to;
            this.value = value;
            this.condition = condition;
            this.result = result;
        }

        public String getOperation() { return operation; }
        public String getFrom() { return from; }
        public String getTo() { return to; }
        public String getValue() { return value; }
        public String getCondition() { return condition; }
        public String getResult() { return result; }
    }

    public static class Arg {
        private final String name;
        private final String type;

        public Arg(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }
}
