/*
 * Runs assembled programs on SSM, and hand-written word files on SimpleDordaVio, checking their
 * output and their runtime error messages. Those messages begin with the cause, then a separator
 * line, a listing of the code and the operand stack. machine assembles source into p.bin and
 * points the new machine's input at the given text and its output at the shared out buffer. JUnit
 * creates a new instance per test, so out starts empty in each.
 */
package dordavio.machine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dordavio.assembler.Assembler;

class SSMTest {

  @TempDir Path dir;
  ByteArrayOutputStream out = new ByteArrayOutputStream();

  SSM machine(String source, String input, String... args) throws IOException {
    Path src = Files.writeString(dir.resolve("p.ssm"), source);
    String bin = dir.resolve("p.bin").toString();
    new Assembler().assemble(src.toString(), null, bin, false);
    SSM m = new SSM(bin, args, false);
    m.setIn(new ByteArrayInputStream(input.getBytes()));
    m.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    return m;
  }

  static String error(SSM m) {
    return assertThrows(RuntimeException.class, m::run).getMessage();
  }

  @Test
  void divisionByZeroReportsCodeAndState() throws IOException {
    String msg = error(machine("push 7\npushb 0\ndiv\nhalt\n", ""));
    assertTrue(msg.startsWith("Arithmetic error: / by zero\n=====\n    0:\tpush 7\n    5:\tpushb 0\n    7:\tdiv\n"), msg);
    assertTrue(msg.contains("Operand stack (bottom to top): 7, 0\n"), msg);
  }

  @Test
  void storeBelowFirstNonCodeAddressOnlyWithSafeModeOff() throws IOException {
    // Address 0 is pushed beneath the value 9, so store targets address 0, which lies in the code.
    // Safe mode, on unless turned off, rejects this; with it off, the 9 is loaded back and
    // printed.
    String store = "pushb 0\npushb 9\nstore\npushb 0\nload\nsysc OUT_DEC\nhalt\n";
    assertTrue(error(machine(store, "")).startsWith("Store memory address out of bounds: 0\n"));
    SSM m = machine(store, "");
    m.setSafeMode(false);
    m.run();
    assertEquals("9", out.toString());
  }

  @Test
  void machineErrors() throws IOException {
    assertTrue(error(machine("pushb 0\npushb 0\nret\n", "")).startsWith("Return without call.\n"));
    assertTrue(error(machine("pushb 1\nadd\n", "")).startsWith("Too few operands on the operand stack for: add\n"));
    // noop is the only instruction, so after it the counter reaches 1, one past the code.
    assertTrue(error(machine("noop\n", "")).startsWith("Program counter out of bounds: 1\n"));
    // run(10) caps the steps, since $l jumps to itself forever.
    String msg = assertThrows(RuntimeException.class, () -> machine("$l: jumpi $l\n", "").run(10)).getMessage();
    assertTrue(msg.startsWith("Step limit reached before machine halted: 10\n"), msg);
  }

  @Test
  void readIntOnNoNumberPushesZero() throws IOException {
    machine("sysc READ_INT\nsysc OUT_DEC\nhalt\n", "abc\n").run();
    assertEquals("0", out.toString());
  }

  @Test
  void outCharAndOutStrPrintTheLowByteUnsigned() throws IOException {
    // 489 is 0x1E9, whose low byte 0xE9 is printed as the character U+00E9; the argument é comes
    // back the same way through OUT_STR.
    machine("push 489\nsysc OUT_CHAR\npushb 0\nsysc PUSH_ARG\nsysc OUT_STR\nhalt\n", "", "\u00e9").run();
    assertEquals("\u00e9\u00e9", out.toString(StandardCharsets.UTF_8));
  }

  @Test
  void pushArgPastTheArgumentsFails() throws IOException {
    // With the one argument, only index 0 exists.
    String msg = error(machine("pushb 1\nsysc PUSH_ARG\nhalt\n", "", "only"));
    assertTrue(msg.startsWith("Attempt to push address of non-existent command-line argument: 1\n"), msg);
  }

  /** The word-based machine: word 0 is the code length, then code and data words. */
  SimpleDordaVio wordMachine(int... words) throws IOException {
    Path bin = dir.resolve("w.bin");
    // DataOutputStream writes each int as four big-endian bytes.
    try (DataOutputStream o = new DataOutputStream(new FileOutputStream(bin.toFile()))) {
      for (int w : words)
        o.writeInt(w);
    }
    SimpleDordaVio m = new SimpleDordaVio(System.in, new PrintStream(out, true), System.err, 64);
    m.loadBinary(bin.toString(), new String[] {"hi"});
    return m;
  }

  @Test
  void simpleDordaVioRunsAndReportsErrorsWithDisassembly() throws IOException {
    int push = Instr.PUSH.encode(), sysc = Instr.SYSC.encode();
    // Word 0 is 9 because nine code words follow; PUSH takes its operand in the next word.
    wordMachine(9, push, 0, push, SysCall.PUSH_ARG, sysc, push, SysCall.OUT_STR, sysc, Instr.HALT.encode()).run();
    assertEquals("hi", out.toString());
    SimpleDordaVio m = wordMachine(6, push, 7, push, 0, Instr.DIV.encode(), Instr.HALT.encode(), 123);
    String msg = assertThrows(RuntimeException.class, m::run).getMessage();
    // Listing addresses start after the length word, so 123 sits at 6; the 2 at address 7 is not
    // among the file's words and was written by the loader.
    assertTrue(msg.startsWith("Arithmetic error: / by zero\n=====\n    0:\tPUSH 7\n    2:\tPUSH 0\n"
        + "    4:\tDIV\n    5:\tHALT\n.data\n    6:\t123\n    7:\t2\n"), msg);
  }
}
