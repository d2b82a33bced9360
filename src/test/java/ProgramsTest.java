/*
 * Exercises the command-line entry points end to end. Each test writes assembly text to a
 * temporary file, then runs a driver's main with standard input and output redirected through
 * output, and compares what was printed or written. Several tests share PROGRAM, whose listing
 * puts code at offsets 0 to 10 and its string data at 11. Run leaves a.out in the working
 * directory, so removeAOut deletes it after every test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dordavio.assembler.Assembler;
import dordavio.machine.OpCode;
import dordavio.machine.SysCallHandler;
import zaltator.ZaltaTor;

class ProgramsTest {

	@TempDir Path dir;

	interface Main { void run() throws Exception; }

	/** Runs main with the given standard input and returns what it printed. */
	static String output(String input, Main main) throws Exception {
		// The original streams are saved before redirecting so the finally block can restore them
		// even when main throws; otherwise later tests would read and print through this test's
		// streams.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		// Autoflush makes every print reach b before b is read back.
		System.setOut(new PrintStream(b, true));
		try {
			main.run();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return b.toString();
	}

	String source(String text) throws Exception {
		// Every call overwrites the same p.ssm in the per-test directory and returns its path as a
		// string, ready for the drivers' argument arrays.
		return Files.writeString(dir.resolve("p.ssm"), text).toString();
	}

	@AfterEach
	void removeAOut() throws Exception {
		Files.deleteIfExists(Paths.get("a.out"));
	}

	static final String PROGRAM = """
		\tpush $msg // the string
		\tsysc OUT_STR
		\tjumpi $end
		$end:
		\thalt
		.data
		$msg:
		\t"hi"
		""";

	@Test
	void assembleWritesHeaderCodeDataAndPatchedLabels() throws Exception {
		String out = dir.resolve("p.bin").toString();
		output("", () -> Assemble.main(new String[] {source(PROGRAM), out}));
		assertArrayEquals(new byte[] {0, 11, 0x24, 0, 0, 0, 11, 0x19, 4, 0x1e, 0, 10, 1, 0, 2, 'h', 'i'},
				Files.readAllBytes(Paths.get(out)));
	}

	@Test
	void listShowsOffsetsLabelsCommentsAndData() throws Exception {
		String listing = output("", () -> List.main(new String[] {source(PROGRAM)}));
		assertEquals("    0:\tpush $msg // the string\n    5:\tsysc OUT_STR\n    7:\tjumpi $end\n$end:\n"
				+ "   10:\thalt\n.data\n$msg:\n   11:\t\"hi\"\n", listing);
	}

	@Test
	void execPassesArgumentsAndStandardInput() throws Exception {
		String bin = dir.resolve("p.bin").toString();
		new Assembler().assemble(source("""
			\tsysc PUSH_ARGC
			\tsysc OUT_DEC
			\tpushb 1
			\tsysc PUSH_ARG
			\tsysc OUT_STR
			\tsysc READ_INT
			\tpop
			\tsysc OUT_DEC
			\thalt
			"""), null, bin, false);
		// The arguments after the binary are one and two, so PUSH_ARGC prints 2 and PUSH_ARG with
		// index 1 prints two; pop discards the top word READ_INT leaves above the number, so
		// OUT_DEC prints -12.
		assertEquals("2two-12", output("-12\n", () -> Exec.main(new String[] {bin, "one", "two"})));
	}

	@Test
	void execDebugStepsShowsStateAndMemory() throws Exception {
		String bin = dir.resolve("p.bin").toString();
		new Assembler().assemble(source("push 3\npush 4\nadd\nsysc OUT_DEC\nhalt\n"), null, bin, false);
		// The input lines answer the debugger's prompts; after one step the stack holds only 3,
		// and the final 7 is 3 plus 4 printed by OUT_DEC.
		String out = output("\n?0\n>9\n", () -> Exec.main(new String[] {"-debug", bin}));
		assertTrue(out.contains("   10:\tadd\n"), out);
		assertTrue(out.contains("Operand stack (bottom to top): 3\n\tSteps: 1"), out);
		assertTrue(out.contains("Memory contents:\n     0:  603979776( 0x24 0x00 0x00 0x00 )"), out);
		assertTrue(out.endsWith("Enter to step: 7"), out);
	}

	@Test
	void runAssemblesAndExecutes() throws Exception {
		assertEquals("hi", output("", () -> Run.main(new String[] {source(PROGRAM)})));
		// a.out is written to the working directory, not to dir, which is why removeAOut exists.
		assertTrue(Files.exists(Paths.get("a.out")));
	}

	@Test
	void versionComesFromTheResource() throws Exception {
		assertEquals("IN2009-Version: 1.0", ZaltaTor.getVersion());
	}

	@Test
	void driversPrintDisassemblyAndTables() throws Exception {
		String out = output("", () -> Assembler.main(new String[] {source(PROGRAM)}));
		// Labels come out resolved to the offsets from the listing, $msg as 11 and $end as 10, and
		// the syscall name comes out as its number.
		assertTrue(out.endsWith("    0:\tpush 11\n    5:\tsysc 4\n    7:\tjumpi 10\n   10:\thalt\n"
				+ ".data\n   11:\t0x00\n   12:\t0x02\n   13:\t0x68\n   14:\t0x69\n"), out);
		assertTrue(output("", () -> OpCode.main(new String[0])).contains("\n36: push(5)\n"));
		assertTrue(output("", () -> SysCallHandler.main(new String[0])).endsWith("\n8: PUSH_ARG(1)\n"));
	}

	@Test
	void optionsAreRemovedAndTheLastRepeatWins() {
		java.util.List<String> args = new ArrayList<>(Arrays.asList("-debug", "p.ssm", "-charset=A", "x", "--charset=B"));
		// Each pattern is matched against each argument, and matched arguments are removed from
		// the list. A pattern matched twice keeps the later match, so charset ends as B from
		// --charset=B; the -+ prefix accepts one or two dashes.
		Map<String, Matcher> options = ZaltaTor.options(args, "-+debug", "-+charset=(.+)", "-+unsafe");
		assertEquals(Arrays.asList("p.ssm", "x"), args);
		assertEquals("B", options.get("-+charset=(.+)").group(1));
		assertTrue(options.containsKey("-+debug"));
		assertFalse(options.containsKey("-+unsafe"));
	}
}
