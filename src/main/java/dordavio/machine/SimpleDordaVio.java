/*
 * Interprets stack-machine binaries held in one int array. The code region starts at address 0,
 * data starts at dp, and lp marks the first free cell after the image and the stored arguments.
 * The call stack grows down from the top of memory through sp. Each active call has its own
 * operand stack: CALL saves the caller's and starts an empty one, and RET restores it. A new
 * machine is halted until loadBinary fills memory and resets the registers. Each step checks its
 * operands through argchk, and any failure throws a RuntimeException carrying a full state dump.
 */
package dordavio.machine;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import dordavio.assembler.Assembler;

public class SimpleDordaVio {

  /**
   * Counted in int cells, not bytes.
   */
  public static final int DEFAULT_MEM_SIZE = 4 * 1024;

  // The operand stacks of the callers, one saved per active call.
  private final Deque<Deque<Integer>> opstackStack;
  /**
   * Top of stack is the deque head, since push, pop and peek all work there.
   */
  protected Deque<Integer> opstack;
  protected final int[] mem;
  /**
   * Start of the data region, taken from the binary's header word; in safe mode cells below it can
   * run but not be stored to.
   */
  protected int dp;
  protected int lp; // low-mem: just above program
  protected int pc;
  protected int sp; // call-stack
  protected int fp; // frame-pointer
  /**
   * Stays true from construction until loadBinary succeeds, and again after HALT.
   */
  protected boolean halted;
  /**
   * Turns on the pc < dp, store >= dp and stack-pointer range checks.
   */
  protected boolean safeMode;
  protected List<Integer> argAddresses; // Command-line argument addresses.
  /**
   * Counts completed instructions since the last load, HALT included.
   */
  protected long stepCount;
  private PrintStream err;
  private SysCall sysCall;

  public SimpleDordaVio() {
    this(DEFAULT_MEM_SIZE);
  }

  public SimpleDordaVio(int memSize) {
    this(System.in, System.out, System.err, memSize);
  }

  public SimpleDordaVio(InputStream in, PrintStream out, PrintStream err, int memSize) {
    this.err = err;
    this.opstackStack = new LinkedList<Deque<Integer>>();
    this.opstack = new ArrayDeque<Integer>();
    this.mem = new int[memSize];
    this.pc = 0;
    this.lp = 0;
    this.dp = 0;
    this.fp = memSize;
    this.sp = memSize;
    this.halted = true;
    this.safeMode = true;
    this.argAddresses = new ArrayList<Integer>();
    this.sysCall = new SysCall(in, out, this);
    this.stepCount = 0L;
  }

  public void setSafeMode(boolean s) {
    this.safeMode = s;
  }

  /**
   * loadBinary writes only the image and the arguments, so every other cell keeps these random
   * values.
   */
  public void randomiseMemory() {
    for (int i = 0; i < mem.length; i++) {
      mem[i] = new Random().nextInt();
    }
  }

  /**
   * Each argument needs one length cell plus one cell per character. For example, args "ab" and
   * "c" need 2 + 3 = 5 cells, so an 11-int binary needs 10 + 5 = 15 cells. The count is taken
   * before escapes are translated, which can only shorten a string.
   */
  private void loadBinary(int[] code, String[] args) {
    if (code.length == 0)
      throw new Error("Empty binary not permitted");
    // Because the header cannot exceed code.length - 1, dp never exceeds lp.
    if (code[0] < 0 || code[0] >= code.length)
      throw new Error("Invalid code-length header: " + code[0]);
    int cmdlineArgsSize = args.length;
    for (String arg : args) {
      cmdlineArgsSize += arg.length();
    }
    if (((code.length - 1) + cmdlineArgsSize) > mem.length)
      throw new Error("Memory size [" + mem.length + "] too small for binary [" + (code.length - 1)
          + "] plus cmdline args [" + cmdlineArgsSize + "]");
    this.dp = code[0];
    // The header word is not copied, so the program occupies mem[0 .. code.length-2].
    this.lp = code.length - 1;
    for (int i = 1; i < code.length; i++) {
      this.mem[i - 1] = code[i];
    }
    // All registers and both operand-stack levels are reset, so a machine can be reloaded.
    this.pc = 0;
    this.sp = mem.length;
    this.fp = sp;
    this.argAddresses = new ArrayList<Integer>();
    for (int i = 0; i < args.length; i++) {
      storeString(args[i]);
    }
    this.halted = false;
    this.stepCount = 0L;
    this.opstackStack.clear();
    this.opstack = new ArrayDeque<Integer>();
  }

  /**
   * Reads big-endian 32-bit words until readInt hits end of input; a trailing fragment of 1–3
   * bytes is dropped.
   */
  public void loadBinary(String filePath, String[] args) throws IOException {
    List<Integer> mem_l = new ArrayList<Integer>();
    try (DataInputStream in = new DataInputStream(new FileInputStream(filePath))) {
      while (true) {
        mem_l.add(in.readInt());
      }
    } catch (EOFException e) {
    } // Read as much as possible
    loadBinary(mem_l.stream().mapToInt(i -> i).toArray(), args);
  }

  /**
   * Lays the string out length-prefixed. For example, "hi" at lp 20 gives mem[20]=2, mem[21]='h',
   * mem[22]='i' and leaves lp at 23. The length-cell address is recorded for PUSH_ARG.
   */
  private void storeString(String s) {
    argAddresses.add(this.lp);
    char[] chars = s.translateEscapes().toCharArray();
    this.mem[this.lp++] = chars.length;
    for (char ch : chars) {
      this.mem[this.lp++] = ch;
    }
  }

  @SuppressWarnings("incomplete-switch")
  public void step() {
    if (this.halted)
      return; // single-step after halt: no-op
    // && binds tighter than ||, so only the dp check depends on safe mode; the memory bounds
    // checks always apply.
    if (safeMode && this.pc >= this.dp || this.pc >= mem.length || this.pc < 0)
      error("Program counter out of bounds."); // PC pointing into writable code or
                                               // data region, or out of bounds
    if (mem[this.pc] < 0 || mem[this.pc] >= Instr.values().length)
      error("Invalid op code: " + mem[this.pc]);
    var op = Instr.decode(mem[this.pc]);
    // Runs before dispatch, so the pops below never meet an empty deque.
    argchk(op);
    switch (op) {
      case HALT:
        // pc is not advanced, so a dump after halting still shows HALT as the current instruction.
        this.halted = true;
        break;
      case NOOP:
        this.pc++;
        break;
      case PUSH:
        // The operand lives in the next cell, which is why pc advances by 2.
        if (pc >= mem.length - 1)
          error("PUSH not followed by operand.");
        int arg = mem[pc + 1];
        this.opstack.push(arg);
        this.pc += 2;
        break;
      case POP:
        this.opstack.pop();
        this.pc++;
        break;
      case DUP:
        this.opstack.push(this.opstack.peek());
        this.pc++;
        break;
      case SWAP:
        this.swap();
        this.pc++;
        break;
      case ADD:
        add();
        this.pc++;
        break;
      case SUB:
        sub();
        this.pc++;
        break;
      case MUL:
        mul();
        this.pc++;
        break;
      case DIV:
        div();
        this.pc++;
        break;
      case TEST_Z:
        testz();
        this.pc++;
        break;
      case TEST_N:
        testn();
        this.pc++;
        break;
      case LOAD:
        // Peeking before the bounds check leaves the address on the stack when the error dump is
        // taken.
        var source = this.opstack.peek();
        if (source < 0 || source >= this.mem.length)
          error("Load memory address out of bounds: " + source);
        this.opstack.pop();
        this.opstack.push(mem[source]);
        this.pc++;
        break;
      // Expects the value below and the address on top: push 7, push 100, store sets mem[100] to
      // 7.
      case STORE:
        var target = this.opstack.peek();
        if ((safeMode && target < this.dp) || target < 0 || target >= this.mem.length)
          error("Store memory address out of bounds: " + target);
        this.opstack.pop();
        var value = this.opstack.pop();
        this.mem[target] = value;
        this.pc++;
        break;
      case SYSC:
        // The syscall number is on top, with the syscall's own operands beneath it.
        this.sysCall.call(this.opstack.pop());
        this.pc++;
        break;
      case JUMP:
        // The target is not checked here; the next step's pc check catches a bad one.
        this.pc = this.opstack.pop();
        break;
      case JUMP_Z:
      // Expects the condition below and the address on top. For example, push 0, push 40, jump_z
      // sets pc to 40; otherwise execution falls through to pc + 1.
      case JUMP_N:
        var address = this.opstack.pop();
        var cond = this.opstack.pop();
        if ((cond == 0 && op == Instr.JUMP_Z) || (cond < 0 && op == Instr.JUMP_N)) {
          this.pc = address;
        } else {
          this.pc++;
        }
        break;
      case GET_LP:
        this.opstack.push(this.lp);
        this.pc++;
        break;
      case SET_FP:
        // Unchecked; fp is only read back by GET_FP and the dumps.
        this.fp = this.opstack.pop();
        this.pc++;
        break;
      case GET_FP:
        this.opstack.push(this.fp);
        this.pc++;
        break;
      case SET_SP:
        // Checked with peek first so a rejected value stays on the stack.
        spCheck(this.opstack.peek());
        this.sp = this.opstack.pop();
        this.pc++;
        break;
      case GET_SP:
        this.opstack.push(this.sp);
        this.pc++;
        break;
      case CALL:
        // Expects from bottom up: call address, the arguments, then their count. For example, with
        // push 50, push 10, push 20, push 2, call, 20 lands at mem[sp-1] and 10 at mem[sp-2], and
        // then pc becomes 50. No return address is saved here.
        int pushCount = this.opstack.peek();
        spCheck(this.sp - pushCount);
        this.opstack.pop();
        for (int i = 0; i < pushCount; i++) {
          pushCallStack(this.opstack.pop());
        }
        int callAddr = this.opstack.pop();
        // The caller's remaining operands are parked, and the callee starts with an empty stack.
        this.opstackStack.push(this.opstack);
        this.opstack = new ArrayDeque<Integer>();
        this.pc = callAddr;
        break;
      case RET:
        if (this.opstackStack.isEmpty())
          error("Return without call.");
        // Expects the return address below and the count of call-stack cells to drop on top. For
        // example, with sp 98, push 60, push 2, ret gives sp 100 and pc 60.
        spCheck(this.sp + this.opstack.peek());
        popCallStack(this.opstack.pop());
        int retAddr = this.opstack.pop();
        this.opstack = this.opstackStack.pop();
        this.pc = retAddr;
        break;
      case RET_V:
        if (this.opstackStack.isEmpty())
          error("Return without call.");
        spCheck(this.sp + this.opstack.peek());
        popCallStack(this.opstack.pop());
        int retvAddr = this.opstack.pop();
        // The return value sits below the return address in the callee's stack and is moved onto
        // the restored caller stack.
        var rv = this.opstack.pop();
        this.opstack = this.opstackStack.pop();
        this.opstack.push(rv);
        this.pc = retvAddr;
        break;
      default:
        throw new Error("Unimplemented instruction: " + op);
    }
    this.stepCount++;
  }

  /**
   * Pre-decrement keeps sp on the last pushed cell, so sp == mem.length means an empty call stack.
   */
  private void pushCallStack(int v) {
    this.mem[--this.sp] = v;
  }

  /**
   * Discards n cells without reading them.
   */
  private void popCallStack(int n) {
    this.sp += n;
  }

  private void spCheck(int addr) {
    // mem.length itself is allowed because it denotes an empty stack; the lower bound lp keeps the
    // stack off the program and arguments.
    if (safeMode && (addr < this.lp || addr > this.mem.length)) {
      error("Setting stack pointer out of bounds.");
    }
  }

  public void run() {
    while (!this.halted) {
      this.step();
    }
  }

  /**
   * stepCount runs from the last load, so the limit caps total steps, not steps within this call.
   */
  public void run(long stepLimit) {
    while (!this.halted) {
      if (this.stepCount >= stepLimit) {
        error("Step limit reached before machine halted: " + stepLimit);
        return;
      }
      this.step();
    }
  }

  /**
   * arg2 is the top, so binary operations compute below-op-top: push 5, push 3, sub gives 2.
   * Overflow wraps as in Java int arithmetic.
   */
  private void add() {
    var arg2 = this.opstack.pop();
    var arg1 = this.opstack.pop();
    this.opstack.push(arg1 + arg2);
  }

  private void sub() {
    var arg2 = this.opstack.pop();
    var arg1 = this.opstack.pop();
    this.opstack.push(arg1 - arg2);
  }

  private void mul() {
    var arg2 = this.opstack.pop();
    var arg1 = this.opstack.pop();
    this.opstack.push(arg1 * arg2);
  }

  /**
   * Division truncates toward zero. On division by zero both operands are pushed back before the
   * error so the dump shows them.
   */
  private void div() {
    var arg2 = this.opstack.pop();
    var arg1 = this.opstack.pop();
    try {
      this.opstack.push(arg1 / arg2);
    } catch (ArithmeticException e) {
      this.opstack.push(arg1);
      this.opstack.push(arg2);
      error("Arithmetic error: " + e.getMessage());
    }
  }

  private void swap() {
    var arg2 = this.opstack.pop();
    var arg1 = this.opstack.pop();
    this.opstack.push(arg2);
    this.opstack.push(arg1);
  }

  /**
   * Replaces the top with 1 if it was zero, else 0; testn does the same for negative values.
   */
  private void testz() {
    if (this.opstack.pop() == 0)
      this.opstack.push(1);
    else
      this.opstack.push(0);
  }

  private void testn() {
    if (this.opstack.pop() < 0)
      this.opstack.push(1);
    else
      this.opstack.push(0);
  }

  /**
   * n is the minimum operand count per opcode; RET needs 2 (address, count) and RET_V 3. SYSC
   * additionally needs its syscall's arity beneath the number, and CALL needs count + 2.
   * Short-circuiting on err ensures peek is only reached when the stack is non-empty.
   */
  protected void argchk(Instr op) {
    int n = switch (op) {
      case HALT, NOOP, PUSH, GET_LP, GET_FP, GET_SP -> 0;
      case POP, DUP, TEST_Z, TEST_N, LOAD, SYSC, JUMP, SET_FP, SET_SP -> 1;
      case RET_V -> 3;
      default -> 2;
    };
    boolean err = opstack.size() < n;
    if (err || (op == Instr.SYSC && opstack.size() < 1 + this.sysCall.arity(opstack.peek()))
        || (op == Instr.CALL && opstack.size() < 2 + opstack.peek()))
      error("Too few operands on the operand stack for " + op);
  }

  /**
   * Always throws; the message appears at both ends of the dump so it is visible without
   * scrolling.
   */
  protected void error(String msg) {
    throw new RuntimeException(
        msg + "\n=====\n" + dumpCode() + "=====\nCall stack:\n" + dumpCallStack() + "\nMachine state:\n" + dumpState() + "\nError: " + msg);
  }

  public String dumpCode() {
    var b = new ByteArrayOutputStream();
    Assembler.disassemble(new PrintStream(b), mem, 0, dp, lp);
    return new String(b.toByteArray());
  }

  public String dumpState() {
    String arithStackListing = "";
    // push adds at the head, so iterating from the tail lists bottom to top.
    var it = this.opstack.descendingIterator();
    while (it.hasNext()) {
      int n = it.next();
      arithStackListing += arithStackListing.isEmpty() ? n : ", " + n;
    }
    String s = "\tOperand stack (bottom to top): " + arithStackListing + "\n";
    s += "\tStep count: " + this.stepCount;
    s += "\t\tMemory size: " + this.mem.length;
    s += "\tData Pointer: " + this.dp;
    s += "\tLow-mem Pointer: " + this.lp + "\n";
    s += "\tSafe mode: " + this.safeMode;
    s += "\t\tCmdline argument count: " + this.argAddresses.size() + "\n";
    s += "\tProgram Counter: " + this.pc;
    String instrName = "<UNDEFINED>";
    // Guarded so a dump still works when pc or the opcode is invalid.
    if (0 <= this.pc && this.pc < mem.length) {
      if (mem[this.pc] >= 0 && mem[this.pc] < Instr.values().length) {
        var instr = Instr.decode(mem[this.pc]);
        instrName = instr.toString();
        if (instr == Instr.PUSH && this.pc + 1 < mem.length)
          instrName += " " + mem[this.pc + 1];
      } else {
        instrName = "<INVALID(" + mem[this.pc] + ")>";
      }
    }
    s += "\tCurrent instruction: " + instrName + "\n";
    s += "\tStack Pointer: " + this.sp;
    s += "\tFrame Pointer: " + this.fp + "\n";
    return s;
  }

  public String dumpCallStack() {
    String callStackListing = "";
    // Lists from the top of memory down to sp, oldest entry first; empty when sp == mem.length.
    for (int i = mem.length - 1; i >= sp; i--) {
      callStackListing += "\t" + i + ":\t" + mem[i] + "\n";
    }
    return callStackListing;
  }

  public boolean isHalted() {
    return this.halted;
  }

}
