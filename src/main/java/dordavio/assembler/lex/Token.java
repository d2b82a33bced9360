package dordavio.assembler.lex;

/**
 * An immutable lexeme; lineNumber is the line where the image starts.
 */
public class Token {

    public final TokenType type;
    public final String image; // The program text "slurped up" from the file to create this token.
    public final int lineNumber;

    public Token(TokenType type, String image, int lineNumber) {
        this.type = type;
        this.image = image;
        this.lineNumber = lineNumber;
    }

    /**
     * EOF prints without its image, which is always empty.
     */
    @Override
    public String toString() {
        if (this.type == TokenType.EOF) {
            return "EOF";
        } else {
            return this.type + "(\"" + image + "\")";
        }
    }

}
