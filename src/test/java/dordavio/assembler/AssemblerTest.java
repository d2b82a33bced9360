/*
 * Checks the assembler's error messages and its handling of escaped character literals, UTF-16
 * source and the lexer's token stream. Each test writes source into the temporary directory and
 * assembles it with a new Assembler instance.
 */
package dordavio.assembler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dordavio.assembler.lex.Lexer;

class AssemblerTest {

	@TempDir Path dir;

	String error(String source) throws IOException {
		String src = Files.writeString(dir.resolve("p.ssm"), source).toString();
		// A null charset and a null output path are passed; errors surface as java.lang.Error, and
		// the message is returned for comparison.
		return assertThrows(Error.class, () -> new Assembler().assemble(src, null, null, false)).getMessage();
	}

	@Test
	void assemblyErrors() throws IOException {
		String msg = error("push $a\njumpi $b\n");
		assertTrue(msg.startsWith("Undefined label names: ") && msg.contains("$a") && msg.contains("$b"), msg);
		assertEquals("Duplicate definition for label: $a", error("$a:\n$a:\nhalt\n"));
		assertEquals("Illegal escape sequence in character literal at line: 2", error("halt\npushb '\\q'\n"));
		assertEquals("Expected newline but found HALT(\"halt\") on line 1", error("halt halt\n"));
		assertTrue(error("halt\n#\n").startsWith("Lexical error on or around line number 2 "));
	}

	@Test
	void escapedCharLiteralEndsAtItsOwnQuote() throws IOException {
		// The apostrophe in the comment must not be taken as closing the literal, and '\n' must
		// assemble to the same bytes as the plain value 10.
		Path src = Files.writeString(dir.resolve("p.ssm"), "pushb '\\n' // don't\nhalt\n");
		Path plain = Files.writeString(dir.resolve("plain.ssm"), "pushb 10\nhalt\n");
		Path bin = dir.resolve("p.bin"), plainBin = dir.resolve("plain.bin");
		new Assembler().assemble(src.toString(), null, bin.toString(), false);
		new Assembler().assemble(plain.toString(), null, plainBin.toString(), false);
		assertArrayEquals(Files.readAllBytes(plainBin), Files.readAllBytes(bin));
	}

	@Test
	void utf16SourceIsFoundWithoutCharset() throws IOException {
		Path src = dir.resolve("p.ssm");
		Files.writeString(src, "$l: push $l\nsysc OUT_LN\n", StandardCharsets.UTF_16);
		Path found = dir.resolve("found.bin"), named = dir.resolve("named.bin");
		// No charset is given here, yet the output must equal the bytes produced when UTF-16 is
		// named explicitly.
		new Assembler().assemble(src.toString(), null, found.toString(), false);
		new Assembler().assemble(src.toString(), "UTF-16", named.toString(), false);
		assertArrayEquals(new byte[] {0, 7, 0x24, 0, 0, 0, 0, 0x19, 2}, Files.readAllBytes(found));
		assertArrayEquals(Files.readAllBytes(found), Files.readAllBytes(named));
	}

	@Test
	void earlierLexerGivesTokensWithLineNumbers() throws IOException {
		Path src = Files.writeString(dir.resolve("p.ssm"), "push 5\n  add // c\n");
		Lexer lexer = new Lexer(src.toString());
		StringBuilder tokens = new StringBuilder();
		// The do-while appends each token before testing it, so EOF is recorded too. Its line is 3
		// because both newlines have been consumed, and comments come through as their own tokens.
		do {
			lexer.next();
			tokens.append(lexer.tok()).append('@').append(lexer.tok().lineNumber).append(' ');
		} while (!lexer.tok().toString().equals("EOF"));
		assertEquals("PUSH(\"push\")@1 INT(\"5\")@1 NEWLINE(\"\n\")@1 ADD(\"add\")@2 COMMENT(\"// c\")@2 "
				+ "NEWLINE(\"\n\")@2 EOF@3 ", tokens.toString());
	}
}
