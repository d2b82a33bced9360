/*
 * Breaks a source file's text into tokens, one per call, on demand. The constructor reads the
 * whole file. Each next() call strips leading spaces and tabs, then takes the longest token that
 * matches at the front of the remaining text. Callers must call next() once before tok() or eat().
 * A line counter follows the newlines consumed, so each token and error carries its line.
 */
package dordavio.assembler.lex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;

/**
 * This Lexer class implements the "Maximum munch algorithm" for lexing.
 *
 */
public class Lexer {

    /**
     * Unconsumed input, which shrinks from the front as tokens are taken.
     */
    private String remainingChars;
    /**
     * The current token, which is null until the first next() call.
     */
    private Token headToken;
    private int lineNumber;

    public Lexer(String filePath) throws IOException {
        remainingChars = Files.readString(Paths.get(filePath));
        headToken = null;
        lineNumber = 1;

    }

    public void next() {
        if (headToken != null && headToken.type == TokenType.EOF) {
            throw new Error("Cannot advance beyond EOF");
        }
        Matcher matcher = TokenType.SKIP.regex.matcher(remainingChars);
        if (matcher.lookingAt()) {
            String ws = remainingChars.substring(0, matcher.end());
            remainingChars = remainingChars.substring(ws.length());
            lineNumber += lineCount(ws);
        }
        // The longest match wins. On a tie the earlier enum value keeps the token, because only a
        // strictly longer image replaces it. So "pop" becomes POP rather than ID, while "popx"
        // becomes ID.
        headToken = null;
        for (TokenType type : TokenType.values()) {
	    if (type == TokenType.SKIP) { continue; }
            matcher = type.regex.matcher(remainingChars);
            if (matcher.lookingAt()) {
                String string = remainingChars.substring(0, matcher.end());
                if (headToken == null || string.length() > headToken.image.length()) {
                    headToken = new Token(type, string, lineNumber);
                }
            }
        }
	if (headToken == null) {
	    throw new Error("Lexical error on or around line number " + lineNumber + " at text: " + snippet(10));
	}
        // At end of input only EOF matches, with an empty image, so nothing is removed and a later
        // next() throws.
        remainingChars = remainingChars.substring(headToken.image.length());
	// A NEWLINE image adds one line here.
	lineNumber += lineCount(headToken.image);
    }

    public Token tok() {
        if (headToken == null) {
            throw new Error("The next() method must be called first.");
        }
        return headToken;
    }

    /**
     * Checks the current token's type, advances past it and returns its image. A mismatch throws,
     * naming the line.
     */
    public String eat(TokenType type) {
        if (headToken == null) {
            throw new Error("The next() method must be called first.");
        }
        if (headToken.type == type) {
            String s = headToken.image;
	    next();
            return s;
        }
        throw new Error("Expected " + type + " but found " + headToken + " on line " + headToken.lineNumber);
    }

    /**
     * Returns up to n leading characters with line breaks written as \n or \r, and adds "..." when
     * text was cut off.
     */
    private String snippet(int n) {
	int end = Math.min(remainingChars.length(), n);
	String s = remainingChars.substring(0, end)
	    .replaceAll("\\n", "\\\\n")
	    .replaceAll("\\r", "\\\\r");
	if (end < remainingChars.length()) {
	    s = s + "...";
	}
	return s;
    }

    private static int lineCount(String s) {
        return (int) s.codePoints().filter(ch -> ch == '\n').count();
    }

}
