/*
 * Token type for one machine instruction: the pattern is the opcode's mnemonic text, e.g. "loadi",
 * and the type name is the opcode name, e.g. "LOADI".
 */
package dordavio.assembler.lex;

import java.util.regex.Pattern;

import dordavio.machine.OpCode;

public class SSMMnemonicTokenType extends SSMTokenTypeV1  {
    public final OpCode opcode;

    protected SSMMnemonicTokenType(OpCode opcode) {
        super();
        this.opcode = opcode;
        regex = Pattern.compile(opcode.mnemonic);
    }

    private Pattern regex;

    @Override
    public Pattern regex() {
        return regex;
    }

    @Override
    public String type() {
        return opcode.name();
    }
}
