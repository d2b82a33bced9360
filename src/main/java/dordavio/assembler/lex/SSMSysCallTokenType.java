/*
 * Token type for one system-call name, matched literally by its enum constant name. Every such
 * token has type SYSCALL_CONSTANT, so callers tell them apart by sysCall or sysCallNumber, the
 * ordinal as a byte.
 */
package dordavio.assembler.lex;

import java.util.regex.Pattern;

import dordavio.machine.SysCallHandler;

public class SSMSysCallTokenType extends SSMTokenTypeV1 {
    public final SysCallHandler.SysCall sysCall;

    protected SSMSysCallTokenType(SysCallHandler.SysCall sysCall) {
        super();
        this.sysCall = sysCall;
        regex = Pattern.compile(sysCall.name());
    }

    private Pattern regex;

    @Override
    public Pattern regex() {
        return regex;
    }

    @Override
    public String type() {
        return "SYSCALL_CONSTANT";
    }

    public byte sysCallNumber() {
        return (byte)(sysCall.ordinal());
    }
}
