package dordavio.assembler.lex;

import java.util.regex.Pattern;

/**
 * Wraps one AssemblerTokenType constant so the lexer can treat fixed syntax the same as mnemonics
 * and syscall names; type() is the enum constant's name, e.g. "COLON".
 */
public class SSMAssemblerTokenType extends SSMTokenTypeV1 {

    /**
     * Declaration order matters: SSMTokenTypeV1 adds these to allTypes in this order (after SKIP
     * and EOF), so on an equal-length match an earlier constant wins.
     */
    public enum AssemblerTokenType {
        // ============
        // Instances of the enclosing class are created for these token types (see SSMTokenTypeV1) so
        // that the 'regex' field below can be used during lexical processing.
        // ============
        // Once starting to process raw input text, the Lexer will try to match the beginning of the
        // remaining input to one or more of the regexes.  If more than one match, the longest
        // match will be selected.  If the same length, the one earlier in SSMTokenTypeV1.allTypes
        // will be selected.
        //
        // "EOF" matches the end of input.
        EOF("\\z"),

        // "SKIP" matches spaces, tabs, etc
        SKIP("( |\\t|\\x0B|\\f|\\r)+"),

        // "COLON" matches a colon, used for program labels
        COLON(":"),

        // "DATA" matches the `.data` pseudo-instruction for declaring initialized data
        DATA("\\.data"),

        // There are several kinds of literals
        //  Character literal - e.g. 'a'
        CHARLIT("'([^\\n'\\\\]|\\\\[^\\n]+?)'"),
        //  String literal - e.g. "Hello world"
        STRINGLIT("\"[^\\\\\"\\n]*(\"|\\\\([^\\n][^\\\\\"\\n]*\\\\)*[^\\n][^\\\\\"\\n]*\")"),

        // "NEWLINE" matches new lines (so that the assembly instructions can be line based)
        NEWLINE("(\\n)|(\\r\\n)"),

        // "COMMENT" matches comments -- two slashes followed by any number of characters other than new lines.
        COMMENT("//[^\\n\\r]*"),

        // Hex constants, e.g.: 0x12
        HEX("0x[0-9a-fA-F][0-9a-fA-F]"),

        // Identifiers start with a "$" followed by any number of letters, digits, underscores or "$"
        ID("\\$[a-zA-Z_$0-9]*"),

        // Integer literal - e.g. -1234 or 567
        INT("-?[0-9][0-9]*");

        /**
         * Compiled once per constant; the lexer uses lookingAt, so a match must begin at the start
         * of the remaining text but need not reach its end.
         */
        public final Pattern regex;

        AssemblerTokenType(String regexString) {
            regex = Pattern.compile(regexString);
        }
    }

    /**
     * SKIP and EOF each get one shared instance in SSMTokenTypeV1, so next() can compare against
     * them by reference.
     */
    protected SSMAssemblerTokenType(AssemblerTokenType t) {
        super();
        this.t = t;
    }

    private AssemblerTokenType t;

    @Override
    public Pattern regex() {
        return t.regex;
    }

    @Override
    public String type() {
        return t.name();
    }
}
