/*
 * Turns an assembler source file into tokens, one per call. A readFile variant loads the whole
 * text and resets the position; each next call then strips leading SKIP whitespace, takes the
 * longest match among SSMTokenTypeV1.allTypes and cuts it off the front. tok reads the current
 * token and eat checks its type and advances, so next must run once before either is used.
 */
package dordavio.assembler.lex;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class SSMLexer {

    /**
     * Encodings tried in this order by the one-argument readFile, after the platform default,
     * which is not tried twice.
     */
    private static Charset[] CHARSETS = {
            StandardCharsets.UTF_8,
            StandardCharsets.UTF_16,
            StandardCharsets.UTF_16LE,
            StandardCharsets.UTF_16BE,
            StandardCharsets.US_ASCII,
            StandardCharsets.ISO_8859_1
    };

    private String remainingChars;
    /**
     * Current token, null until the first next call; prevToken keeps the one before it for error
     * messages.
     */
    private SSMToken headToken;
    private SSMToken prevToken;
    /**
     * One-based line at the front of the remaining text, advanced by the newlines inside each
     * consumed string.
     */
    private int lineNumber;

    private boolean verbose = false;

    /**
     * With empty input the first next call yields EOF, since only the end-of-input pattern can
     * match an empty string.
     */
    public SSMLexer() {
        headToken = null;
        prevToken = null;
        lineNumber = 1;
        remainingChars = "";
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Uses only the named charset: an unknown name or undecodable bytes raise an exception with no
     * fallback.
     */
    public void readFile(String filePath, String charset) throws IOException {
        // If a character set name is passed in, try it alone.  If it doesn't work we don't go further.
        Charset cs = Charset.forName(charset);
        remainingChars = Files.readString(Paths.get(filePath), cs);

        // If that worked, but the first character is something unexpected, discard it
        if (remainingChars.length() > 0) {
            char firstChar = remainingChars.charAt(0);
            // A leading character outside tab..0x7F, such as a decoded byte-order mark U+FEFF, is
            // dropped so lexing does not fail at once.
            if (firstChar < 0x09 || firstChar > 0x7F) {
                if (verbose) {
                    System.err.println("Discarding initial char: " + ((int)firstChar));
                }
                remainingChars = remainingChars.substring(1);
            }
        }

        headToken = null;
        prevToken = null;
        lineNumber = 1;
    }

    /**
     * Takes the first candidate charset that decodes the file and gives six leading characters
     * between tab and 0x7F; for example, UTF-16BE text read as ISO-8859-1 starts with char 0 and
     * is rejected. An empty file passes the first candidate.
     */
    public void readFile(String filePath) throws IOException {
        remainingChars = null;

        List<Charset> charsets = new ArrayList<>();
        // The platform default goes first, so it wins whenever it passes the checks.
        charsets.add(Charset.defaultCharset());
        for (Charset cs : CHARSETS) {
            if (!Charset.defaultCharset().equals(cs)) {
                charsets.add(cs);
            }
        }

        charsetLoop:
        for (Charset cs : charsets) {
            try {
                remainingChars = Files.readString(Paths.get(filePath), cs);
                for (int i = 0; i < Math.min(6, remainingChars.length()); i++) {
                    int testChar = remainingChars.charAt(i);
                    // All normal characters have values between 0x09 (tab) and 0x7F (del)
                    if (testChar < 0x09 || testChar > 0x7F) {
                        if (verbose) {
                            System.err.println("Skipping charset " + cs + " due to illegal early char: " + testChar);
                        }
                        remainingChars = null;
                        continue charsetLoop;
                    }
                }
                if (verbose && !Charset.defaultCharset().equals(cs)) {
                    System.err.println("Using character encoding: " + cs);
                }
                break;
            } catch (Error | MalformedInputException e) {
                if (verbose) {
                    System.err.println("Skipping charset " + cs + " due to MalformedInputException");
                }
                remainingChars = null;
            }
        }

        if (remainingChars == null) {
            throw new Error("Unable to find a character encoding which works with input file: " + filePath);
        }

        headToken = null;
        prevToken = null;
        lineNumber = 1;
    }

    public void next() {
        if (headToken != null && "EOF".equals(headToken.type.type())) {
            throw new Error("Cannot advance beyond EOF");
        }

        // Consume SKIP characters first
        Matcher matcher = SSMTokenTypeV1.SKIP.regex().matcher(remainingChars);
        if (matcher.lookingAt()) {
            String ws = remainingChars.substring(0, matcher.end());
            remainingChars = remainingChars.substring(ws.length());
            lineNumber += lineCount(ws);
        }

        prevToken = headToken;
        headToken = null;
        // SKIP was already consumed above. A later match replaces the current one only if strictly
        // longer, so ties keep the earlier type; on "loadi 5", load matches 4 chars and loadi 5,
        // so LOADI wins.
        for (SSMTokenTypeV1 type : SSMTokenTypeV1.allTypes) {
            if (type == SSMTokenTypeV1.SKIP) { continue; }
            matcher = type.regex().matcher(remainingChars);
            if (matcher.lookingAt()) {
                String string = remainingChars.substring(0, matcher.end());
                // If there are multiple options, the longest wins
                if (headToken == null || string.length() > headToken.image.length()) {
                    // The token records the line on which it begins, before newlines in its own
                    // text are counted.
                    headToken = new SSMToken(type, string, lineNumber);
                }
            }
        }

        if (headToken == null) {
            throw new Error("Lexical error on or around line number " + lineNumber + " at text: " + snippet(10));
        } else {
            remainingChars = remainingChars.substring(headToken.image.length());
            // A NEWLINE token adds one here, so later tokens get the next line.
            lineNumber += lineCount(headToken.image);
        }
    }

    public SSMToken tok() {
        if (headToken == null) {
            throw new Error("The next() method must be called first.");
        }
        return headToken;
    }

    /**
     * Returns the current token's text and advances if its type name matches, e.g. "COLON" or an
     * opcode name such as "LOADI"; otherwise throws, quoting the found and previous tokens.
     */
    public String eat(String type) {
        if (headToken == null) {
            throw new Error("The next() method must be called first.");
        }
        if (headToken.type.isType(type)) {
            String s = headToken.image;
            next();
            return s;
        }
        String msg = "Expected " + type + " but found " + headToken + " on line " + headToken.lineNumber;
        if (prevToken != null) {
            msg += " (previous token was " + prevToken + ")";
        }
        throw new Error(msg);
    }

    private String snippet(int n) {
        int end = Math.min(remainingChars.length(), n);
        // Newlines and carriage returns are shown as escapes so the message stays on one line;
        // "..." means more input follows.
        String s = remainingChars.substring(0, end).replaceAll("\\n", "\\\\n").replaceAll("\\r", "\\\\r");
        if (end < remainingChars.length()) {
            s += "...";
        }
        return s;
    }

    private static int lineCount(String s) {
        // Counts only '\n', so "\r\n" adds one line and a lone '\r' adds none.
        return (int) s.codePoints().filter(ch -> ch == '\n').count();
    }
}
