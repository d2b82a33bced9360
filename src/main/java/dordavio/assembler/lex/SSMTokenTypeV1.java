package dordavio.assembler.lex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import dordavio.machine.OpCode;
import dordavio.machine.SysCallHandler;

/**
 * Defines a token type as a regex plus a type name. allTypes holds every type, and its order
 * decides equal-length ties in the lexer.
 */
public abstract class SSMTokenTypeV1 {

    // ============
    // The following static fields indicate which token types can be recognized.
    // ============

    public static final List<SSMTokenTypeV1> allTypes;
    /**
     * SKIP and EOF are created before the static block, so they can be placed first in allTypes
     * and compared by reference.
     */
    public static final SSMTokenTypeV1 SKIP = new SSMAssemblerTokenType(SSMAssemblerTokenType.AssemblerTokenType.SKIP);
    public static final SSMTokenTypeV1 EOF = new SSMAssemblerTokenType(SSMAssemblerTokenType.AssemblerTokenType.EOF);

    // ============
    // The Lexer uses the following list of matchers when trying to extract characters from the
    // raw text start.  Roughly speaking:
    //  * Longer matching strings take precedence over shorter ones
    //  * If two strings match the same length, then the one "earlier" in this list will be taken.
    // ============
    static {
        allTypes = new ArrayList<>();
        allTypes.add(SKIP);
        allTypes.add(EOF);
        // Mnemonics come before ID and INT, so an equal-length tie favors the opcode; a longer
        // match, such as "jumpi" against "jump", still wins because length decides first.
        for (OpCode op : OpCode.values()) {
            allTypes.add(new SSMMnemonicTokenType(op));
        }
        for (SysCallHandler.SysCall syscall : SysCallHandler.SysCall.values()) {
            allTypes.add(new SSMSysCallTokenType(syscall));
        }
        for (SSMAssemblerTokenType.AssemblerTokenType att : SSMAssemblerTokenType.AssemblerTokenType.values()) {
            // Skipped here because the shared SKIP and EOF instances were already added above;
            // adding them again would create duplicate types.
            if (att != SSMAssemblerTokenType.AssemblerTokenType.SKIP
                    && att != SSMAssemblerTokenType.AssemblerTokenType.EOF) {
                allTypes.add(new SSMAssemblerTokenType(att));
            }
        }
    }

    public abstract Pattern regex();

    public abstract String type();

    public boolean isType(String t) {
        return type().equals(t);
    }
}
