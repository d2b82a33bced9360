/*
 * Carries out the machine's system calls. SSM reads a syscall number from the code, lookup maps it
 * to a SysCall by ordinal, and call pops operands from and pushes results onto the machine's
 * operand stack, reading machine memory for strings. Output goes to a PrintStream and input comes
 * from an InputStream, and both can be replaced at runtime. Each SysCall's arity is the number of
 * operands it pops, which SSM checks before calling.
 */
package dordavio.machine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class SysCallHandler {
  /**
   * Ordinals are the syscall numbers in the code, so reordering the constants changes what
   * existing binaries do.
   */
  public enum SysCall {
    OUT_BYTE(1), OUT_CHAR(1), OUT_LN(0), OUT_DEC(1), OUT_STR(1),
    READ_BYTE(0), READ_INT(0),
    PUSH_ARGC(0), PUSH_ARG(1); // Command-line arguments.

    public final int arity;

    private SysCall(int arity) { this.arity = arity; }
  }

  private static final SysCall VALUES[] = SysCall.values();

  private final SSM machine;
  private PrintStream out;
  private InputStream in;
  private BufferedReader reader;

  protected SysCallHandler(SSM machine) {
    this(System.in, System.out, machine);
  }

  protected SysCallHandler(InputStream in, PrintStream out,
                           SSM machine) {
    setIn(in);
    setOut(out);
    this.machine = machine;
  }

  /**
   * A new reader is built on every call; READ_INT reads through it, while READ_BYTE reads the
   * stream directly.
   */
  protected void setIn(InputStream in) {
    this.in = in;
    this.reader = new BufferedReader(new InputStreamReader(in));
  }

  protected void setOut(PrintStream out) {
    this.out = out;
  }

  protected void call(SysCall sysCall) {
    String s;
    int n;
    switch(sysCall) {
    case OUT_BYTE: // Output a byte.
      n = machine.popop();
      // PrintStream.write(int) emits only the low 8 bits, so 321 outputs byte 65.
      out.write(n);
      out.flush();
      break;
    case OUT_CHAR: // Output the low byte, cast to a char.
      n = machine.popop();
      out.print((char)(n & 0xFF));
      out.flush();
      break;
    case OUT_LN: // Output a newline.
      out.println();
      break;
    case OUT_DEC: // Output an integer in decimal.
      int d = machine.popop();
      out.print(d);
      out.flush();
      break;
    case OUT_STR: // Output a string.
      // Expects the address of a two-byte length prefix followed by one byte per char, the layout
      // storeString writes; printing stops early at the end of memory.
      char addr = (char)(int)machine.popop();
      char stringLength = machine.memBB.getChar(addr);
      for (int i = 0; i < stringLength && addr + 2 + i < machine.mem.length; ++i)
        out.print((char)(machine.memBB.get(addr + 2 + i) & 0xFF));
      out.flush();
      break;
    case READ_BYTE: // Read a byte, result pushed as an integer.
      try {
        // At end of input, InputStream.read returns -1, which is pushed as is.
        machine.pushop(in.read());
      } catch (IOException e) {
        machine.error("Read error: " + e.getMessage());
      }
      break;
    // On a number, the stack gains the value and then 1; on text that is not an integer, it gains
    // only 0, so a program must test the flag before popping a value. End of input is an error.
    case READ_INT: // Read an integer, result pushed as an integer.
      try {
        s = reader.readLine();
        if (s != null) {
          machine.pushop(Integer.parseInt(s));
          machine.pushop(1); // True to signal successful read.
        } else {
          throw new IOException("Attempt to read after input stream was closed.");
        }
      } catch (NumberFormatException e) {
        machine.pushop(0); // False to signal read fail.
      } catch (IOException e) {
        machine.error("Read error: " + e.getMessage());
      }
      break;
    case PUSH_ARGC: // Push the number of command-line arguments.
      machine.pushop(machine.argAddresses.size());
      break;
    case PUSH_ARG: // Push address of the indexed command-line argument.
      // The index is 0-based; the pushed address points at the argument's length prefix, ready for
      // OUT_STR.
      int i = machine.popop();
      if (i < 0 || i >= machine.argAddresses.size()) {
        machine.error("Attempt to push address of non-existent command-line argument: " + i);
      }
      machine.pushop((int)machine.argAddresses.get(i));
      break;
    default:
      machine.error("Unimplemented syscall: " + sysCall);
    }
  }

  protected SysCall lookup(byte syscallNumber) {
    return lookup(Byte.toUnsignedInt(syscallNumber));
  }

  /**
   * Numbers outside the enum abort through the machine's error, which throws before the array
   * access.
   */
  protected SysCall lookup(int syscallNumber) {
    if (syscallNumber < 0 || syscallNumber >= VALUES.length) {
      machine.error("Unrecognised syscall number: " + syscallNumber);
    }
    return VALUES[syscallNumber];
  }

  /**
   * Prints the numbering table, one line per syscall, such as 0: OUT_BYTE(1).
   */
  public static void main(String[] args) {
    for (SysCall syscall : SysCall.values()) {
      System.out.println(syscall.ordinal() + ": " + syscall +
                         "(" + syscall.arity + ")");
    }
  }
}
