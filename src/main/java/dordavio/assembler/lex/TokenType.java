package dordavio.assembler.lex;

import java.util.regex.Pattern;

/**
 *
 * The TokenType enum is central to the design.
 *
 * There is at least one value for each token known to the language.
 *
 * The constructor makes it impossible to add a new token without also
 * specifying a regular expression (Java docs) that will match it.
 * The regular expressions used are those available in Java.
 *
 * The code presently relies on the enum values that have explicit
 * regular expressions being listed in the order from most specific to
 * least specific. In particular, KEYWORDS need to be listed before
 * ID, since on matches of equal length the earlier value wins.
 *
 * The enum value ID allows for longer identifiers such as fooBar or
 * foo7bar.
 *
 * The "image" is the substring extracted by matching the regular
 * expression at the text.
 *
 * The EOF value makes it possible to sanely handle the end-of-file
 * (end-of-stream) token just like processing any other token.
 *
 * The SKIP value is for stuff we can ignore other than line counting.
 *
 */

public enum TokenType {

    /**
     * "\\z" matches only at end of input, zero-length, so it cannot shadow other types.
     */
    EOF("\\z"),
	
    /**
     * Excludes '\n' so that line breaks become NEWLINE tokens the parser can see.
     */
    SKIP("( |\\t|\\x0B|\\f|\\r)+"),
	
    HALT("halt"),
    NOOP("noop"),
    PUSH("push"),
    POP("pop"),
    DUP("dup"),
    SWAP("swap"),
    ADD("add"),
    SUB("sub"),
    MUL("mul"),
    DIV("div"),
    TEST_Z("test_z"),
    TEST_N("test_n"),
    LOAD("load"),
    STORE("store"),
    SYSC("sysc"),
    JUMP("jump"),
    /**
     * Though "jump" is listed first, "jump_z" is longer and wins by maximum munch, so order
     * matters only on ties.
     */
    JUMP_Z("jump_z"),
    JUMP_N("jump_n"),
    GET_LP("get_lp"),
    SET_FP("set_fp"),
    GET_FP("get_fp"),
    SET_SP("set_sp"),
    GET_SP("get_sp"),
    CALL("call"),
    RET("ret"),
    RET_V("ret_v"),
	
    COLON(":"),
    DATA("\\.data"),
	
    CHARLIT("'([^\\n'\\\\]|\\\\[^\\n])'"),
    STRINGLIT("\"[^\\\\\"\\n]*(\"|\\\\([^\\n][^\\\\\"\\n]*\\\\)*[^\\n][^\\\\\"\\n]*\")"),
    /**
     * "\r\n" is one token, but a lone '\r' is SKIP.
     */
    NEWLINE("(\\n)|(\\r\\n)"),
	
    COMMENT("//[^\\n\\r]*"),
	
    ID("[a-zA-Z_$][a-zA-Z_$0-9]*"),
    /**
     * "-5" lexes as one INT; there is no minus token.
     */
    INT("-?[0-9][0-9]*");

    public final Pattern regex;

    private TokenType(String regex) {
        this.regex = Pattern.compile(regex);
    }

}
