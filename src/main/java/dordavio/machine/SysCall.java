/*
 * Carries out the machine's SYSC services by reading and writing the owning machine's operand
 * stack, memory and argument list directly. step has already popped the syscall number before call
 * runs, and argchk has used arity beforehand to ensure enough operands, so the two switches must
 * agree. On errors, popped values are pushed back before machine.error so the dump shows the stack
 * as it was. Output goes to out and input comes from in.
 */
package dordavio.machine;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public class SysCall {

  /**
   * Syscall numbers, pushed on top of the operand stack before SYSC.
   */
  public static final int OUT_BYTE = 0;
  public static final int OUT_CHAR = 1;
  public static final int OUT_LN = 2;
  public static final int OUT_DEC = 3;
  public static final int OUT_STR = 4;
  public static final int READ = 5;
  public static final int PUSH_ARGC = 6;
  public static final int PUSH_ARG = 7;

  private final SimpleDordaVio machine;
  private final PrintStream out;
  private final InputStream in;

  protected SysCall(SimpleDordaVio machine) {
    this(System.in, System.out, machine);
  }

  protected SysCall(InputStream in, PrintStream out, SimpleDordaVio machine) {
    this.in = in;
    this.out = out;
    this.machine = machine;
  }

  /**
   * Operand arity must agree with arity(), which SimpleDordaVio.argchk uses before the call.
   */
  protected void call(int syscallNumber) {
    switch (syscallNumber) {
      case OUT_BYTE:
        int b = machine.opstack.pop();
        // PrintStream.write(int) emits only the low 8 bits.
        out.write(b);
        break;
      case OUT_CHAR:
        int c = machine.opstack.pop();
        out.print((char) c);
        out.flush();
        break;
      case OUT_LN:
        out.println();
        break;
      case OUT_DEC:
        int d = machine.opstack.pop();
        out.print(d);
        out.flush();
        break;
      case OUT_STR:
        int addr = machine.opstack.pop();
        if (addr < 0 || addr >= machine.mem.length)
          machine.error("Memory address out of bounds: " + addr);
        // Reads the length-prefixed layout storeString writes. For example, addr 20 with mem[20]=2
        // prints mem[21] and mem[22]. Output stops at the end of memory even if the length claims
        // more, and a negative length prints nothing.
        int stringLength = machine.mem[addr];
        for (int i = addr + 1; i < machine.mem.length && i - addr <= stringLength; i++) {
          out.print((char) machine.mem[i]);
        }
        out.flush();
        break;
      case READ:
        try {
          // Pushes one byte value, 0–255, or -1 at end of input.
          machine.opstack.push(in.read());
        } catch (IOException e) {
          machine.error("Read error: " + e.getMessage());
        }
        break;
      case PUSH_ARGC:
        machine.opstack.push(machine.argAddresses.size());
        break;
      case PUSH_ARG:
        int i = machine.opstack.pop();
        if (i < 0 || i >= machine.argAddresses.size()) {
          machine.opstack.push(i);
          machine.opstack.push(syscallNumber);
          machine.error("Attempt to push address of non-existent command-line argument: " + i);
        }
        // Pushes the address of argument i's length cell, which OUT_STR can print directly.
        machine.opstack.push(machine.argAddresses.get(i));
        break;
      default:
        machine.opstack.push(syscallNumber);
        machine.error("Unrecognised syscall number: " + syscallNumber);
        break;
    }
  }

  protected int arity(int syscallNumber) {
    return switch (syscallNumber) {
      // Only these pop an operand; OUT_LN, READ, PUSH_ARGC and unknown numbers need none, so an
      // unknown number reaches call's default error.
      case OUT_BYTE, OUT_CHAR, OUT_DEC, OUT_STR, PUSH_ARG -> 1;
      default -> 0;
    };
  }

}
