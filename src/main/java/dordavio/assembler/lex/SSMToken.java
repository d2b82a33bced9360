/*
 * Immutable record of one lexed token: its type, matched text and starting line; toString prints
 * e.g. LOADI("loadi").
 */
package dordavio.assembler.lex;

public class SSMToken {
    public final SSMTokenTypeV1 type;
    public final String image;
    public final int lineNumber;

    public SSMToken(SSMTokenTypeV1 type, String image, int lineNumber) {
        this.type = type;
        this.image = image;
        this.lineNumber = lineNumber;
    }

    @Override
    public String toString() {
        return type.type() + "(\"" + image + "\")";
    }
}
