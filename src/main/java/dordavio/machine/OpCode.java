package dordavio.machine;

/**
 * The ordinal is the encoded opcode byte, so reordering or inserting constants changes the machine
 * encoding. The length counts the opcode byte plus its operands.
 */
public enum OpCode {

    // The following are all basic 1-byte instructions
    NOOP(1, "noop"), HALT(1, "halt"), POP(1, "pop"), DUP(1, "dup"), SWAP(1, "swap"), ROT(1, "rot"),
    ADD(1, "add"), SUB(1, "sub"), MUL(1, "mul"), DIV(1, "div"),
    TEST_Z(1, "test_z"), TEST_N(1, "test_n"),
    GET_DP(1, "get_dp"), GET_FP(1, "get_fp"), GET_SP(1, "get_sp"),
    LOAD(1, "load"), LOADB(1, "loadb"), STORE(1, "store"), STOREB(1, "storeb"),
    JUMP(1, "jump"), JUMP_Z(1, "jump_z"), JUMP_N(1, "jump_n"),
    CALL(1, "call"), RET(1, "ret"),

    // These are 2 byte instructions

    // The PUSHB (push byte) instruction takes a single byte argument
    PUSHB(2, "pushb"),

    // The SYSC (system call) instruction takes a single byte argument to specify which operation will be performed
    SYSC(2, "sysc"),

    // These are 3 byte instructions

    // The first byte identifies the instruction and the next two bytes are an index, offset or argument.
    LOADI(3, "loadi"), LOADBI(3, "loadbi"), STOREI(3, "storei"), STOREBI(3, "storebi"),
    JUMPI(3, "jumpi"), JUMPI_Z(3, "jumpi_z"), JUMPI_N(3, "jumpi_n"),
    CALLI(3, "calli"),

    // The SALLOC (stack allocate) instruction allocates space on the stack.
    SALLOC(3, "salloc"),

    // The SFREE (stack free) instruction reverses the process of SALLOC by removing stack space.
    SFREE(3, "sfree"),

    // The PUSH instruction pushes a full int onto the stack (4 bytes for the int and 1 for the opcode).
    PUSH(5, "push");



    /**
     * The byte is read as unsigned, so 0xFF becomes 255, which is rejected here rather than being
     * treated as -1.
     */
    public static OpCode decode(byte code) {
        int index = Byte.toUnsignedInt(code);
        if (index >= OpCode.values().length) {
            throw new Error("Invalid opcode: " + hex(code));
        }
        return OpCode.values()[index];
    }

    public byte encode() {
        return (byte)ordinal();
    }

    private final byte length;
    public final String mnemonic;

    OpCode(int length, String mnemonic) {
        // Length is stored in a byte and read back as unsigned, so values from 0 to 255 round-trip
        // intact.
        if (length < 0 || length > 255) {
            throw new Error("Coding error: instruction length (" + length + ") out of range.");
        }
        this.length = (byte)length;
        this.mnemonic = mnemonic;
    }

    public int instructionLength() {
        return Byte.toUnsignedInt(length);
    }

    @Override
    public String toString() {
        return mnemonic;
    }

    /**
     * Always two hex digits, e.g. 10 gives "0x0a" and -1 gives "0xff".
     */
    public static String hex(byte b) {
        String s = Integer.toHexString(Byte.toUnsignedInt(b));
        if (s.length() == 1) {
            s = "0" + s;
        }
        return "0x" + s;
    }

    public static void main(String[] args) {
        for (OpCode opcode : OpCode.values()) {
            System.out.println(opcode.ordinal() + ": " + opcode + "(" + opcode.instructionLength() + ")");
        }
    }

}
