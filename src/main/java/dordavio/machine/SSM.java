/*
 * Interprets a program image held in one 64 KiB ByteBuffer. load reads a file into the buffer, the
 * constructor appends command-line strings after the image, and step decodes the opcode at the
 * buffer position and dispatches it. Values live on an operand stack of Integers. CALL and CALLI
 * push arguments, a return address and the saved frame pointer onto a call stack that grows
 * downward from the top of memory. Each call gets a fresh operand stack, which is kept in
 * opstackStack and restored by RET. argchk checks operand counts before every instruction, and
 * error aborts with a dump of code, call stack and registers.
 */
package dordavio.machine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import dordavio.assembler.Assembler;

/**
 * The Simple Stack Machine
 *
 */
public class SSM {

  /**
   * Size of the address space; char registers and addresses span 0 to MEM_SIZE-1.
   */
  public static final int MEM_SIZE = 1 << 16;

  /**
   * Operand stacks of suspended callers, innermost on top; it is empty when no call is active,
   * which RET uses to detect a return without a call.
   */
  private Deque<Deque<Integer>> opstackStack;
  /**
   * recentPops holds the values popped during the current instruction, most recent first, so an
   * error dump can show the operand stack as it was before the instruction began.
   */
  private Deque<Integer> opstack, recentPops;

  protected ByteBuffer memBB;
  protected byte mem[];
  /**
   * Frame pointers of active calls, outermost first, kept by CALL/CALLI/RET so dumpCallStack can
   * label frame headers.
   */
  protected List<Character> fpTracker;

  /**
   * wp is the first byte after the code and dp the next free byte after the image and stored
   * arguments. pc is the start of the executing instruction, while the buffer position is the live
   * program counter, copied into pc only when a step completes.
   */
  protected char wp, dp, pc, sp, fp;
  protected boolean halted;

  /**
   * In safe mode, pc must stay below wp, and stores and call-stack growth must stay at or above
   * wp.
   */
  protected boolean safeMode;
  /**
   * Address of each stored argument's length prefix, in argument order.
   */
  protected List<Character> argAddresses;
  protected long stepCount;
  private SysCallHandler sysCallHandler;

  /**
   * Expects the buffer position at the end of the loaded image and its mark at the end of the
   * code, as load leaves them; the mark supplies wp.
   */
  public SSM(ByteBuffer memBB, String args[])  {
    this.memBB = memBB;

    dp = (char)memBB.position(); // End of code / start of data.
    memBB.reset();
    wp = (char)memBB.position(); // End of data / below this is working memory.
    memBB.position(dp);
    // mem is the buffer's backing array, so byte reads through mem see writes made through memBB.
    mem = memBB.array();

    argAddresses = new ArrayList<>();
    // Each argument is appended at the current position, which equals dp, so the arguments follow
    // the image back to back.
    for (int i = 0; i < args.length; ++i)
      storeString(args[i]);

    fp = sp = 0; // SP, FP start at 0; the first call-stack entry wraps them to the top of memory.

    memBB.position(0);
    pc = (char)memBB.position();

    halted = false;
    safeMode = true; // Run by default in safe mode.
    stepCount = 0;

    opstackStack = new LinkedList<>();
    opstack      = new ArrayDeque<>();

    recentPops = new ArrayDeque<>();

    sysCallHandler = new SysCallHandler(System.in, System.out, this);

    fpTracker = new LinkedList<>();
  }

  public SSM(String filePath, String[] args, boolean randomise) throws IOException {
    this(load(filePath, randomise), args);
  }

  /**
   * File layout is a two-byte big-endian code length followed by the memory image, which is copied
   * to address 0. For example, a 10-byte file with header 6 gives an 8-byte image whose first 6
   * bytes are code, so wp becomes 6 and dp starts at 8.
   */
  private static ByteBuffer load(String filePath, boolean randomise) throws IOException {
    try (RandomAccessFile file = new RandomAccessFile(filePath, "r");
      FileChannel inChannel = file.getChannel()) {

      long byteCount = inChannel.size() - 2; // One two-byte field at start.
      if (byteCount > MEM_SIZE) {
        throw new Error("Binary size (" + byteCount
                        + ") exceeds addressable memory size ("
                        + MEM_SIZE + ")");
      }

      ByteBuffer header = ByteBuffer.allocate(2);
      int headerSize = inChannel.read(header);
      if (headerSize != 2) {
        throw new Error("Could not read code-size header from file.");
      }
      header.flip();
      int codeLength = header.getChar();
      ByteBuffer memBB = ByteBuffer.allocate(MEM_SIZE);
      // Fills memory with random bytes before the image is read over it, so reads of never-written
      // memory return arbitrary values rather than zeros.
      if (randomise) {
        new Random().nextBytes(memBB.array());
      }
      // The channel is already past the header, so the image lands at address 0.
      int n = inChannel.read(memBB);
      if (n != byteCount)
        throw new Error("Read " + n + " bytes but was expecting " + byteCount);
      memBB.position(codeLength);
      memBB.mark(); // Set the reset point, i.e. address of first data byte.
      memBB.position((int)byteCount); // For storing command-line args.
      return memBB;
    }
  }

  /**
   * Writes a two-byte length, then one byte per char, keeping only each char's low byte. For
   * example, the argument a\tb becomes length 3 followed by 'a', tab and 'b', advancing dp by 5.
   * Invalid escapes abort construction with an Error.
   */
  private void storeString(String s) {
    argAddresses.add(dp);
    try {
      char ca[] = s.translateEscapes().toCharArray();
      memBB.putChar((char)ca.length);
      for (char ch : ca)
        memBB.put((byte)ch);
      dp = (char)memBB.position();
    } catch (IllegalArgumentException e) {
      throw new Error(e.getMessage());
    }
  }

  public void setIn(InputStream in) { sysCallHandler.setIn(in); }
  public void setOut(PrintStream out) { sysCallHandler.setOut(out); }

  public void setSafeMode(boolean safeMode) { this.safeMode = safeMode; }

  /**
   * Instruction pops go through here so that each popped value is also recorded in recentPops for
   * error dumps.
   */
  protected Integer popop() {
    Integer n = opstack.pop();
    recentPops.push(n);
    return n;
  }

  protected void pushop(Integer n) {
    opstack.push(n);
  }

  /**
   * Decodes the opcode at the buffer position, checks operands with argchk, then executes it.
   * Immediates are consumed from the position, which ends past the instruction or at a jump target
   * and becomes the next pc.
   */
  public void step() {
    if (halted)
      return;

    if (safeMode && pc >= wp)
      error("Program counter out of bounds: " + (int)pc);

    char t;
    // Cleared before argchk so that a dump from an operand-count error lists no stale pops.
    recentPops.clear();

    OpCode op = OpCode.decode(memBB.get());
    argchk(op);

    switch (op) {

    case HALT:
      halted = true;
      break;

    case NOOP:
      break;

    case PUSH:
      opstack.push(memBB.getInt());
      break;

    // The immediate byte is widened without sign, so 0xFF pushes 255, not -1.
    case PUSHB:
      byte b = memBB.get();
      opstack.push(Byte.toUnsignedInt(b));
      break;

    case POP:
      popop();
      break;

    case DUP:
      dup();
      break;

    case SWAP:
      swap();
      break;

    case ROT:
      rot();
      break;

    case ADD:
      add();
      break;

    case SUB:
      sub();
      break;

    case MUL:
      mul();
      break;

    case DIV:
      div();
      break;

    case TEST_Z:
      testz();
      break;

    case TEST_N:
      testn();
      break;

    case LOAD:
      // The address operand keeps only its low 16 bits, so 65540 loads from address 4.
      t = (char)(int)popop();
      load(t);
      break;

    case LOADI:
      t = memBB.getChar();
      load(t);
      break;

    case LOADB:
      t = (char)(int)popop();
      loadByte(t);
      break;

    case LOADBI:
      t = memBB.getChar();
      loadByte(t);
      break;

    case STORE:
      // The value is on top and the address beneath it.
      int value = popop();
      t = (char)(int)popop();
      store(t, value);
      break;

    case STOREI:
      value = popop();
      t = memBB.getChar();
      store(t, value);
      break;

    case STOREB:
      b = (byte)(int)popop();
      t = (char)(int)popop();
      storeByte(t, b);
      break;

    case STOREBI:
      b = (byte)(int)popop();
      t = memBB.getChar();
      storeByte(t, b);
      break;

    case JUMP:
      jump((char)(int)popop());
      break;

    case JUMPI:
      jump(memBB.getChar());
      break;

    // The jump target is on top and the tested value beneath it. JUMP_Z jumps on zero, JUMP_N on
    // any negative value; otherwise execution falls through.
    case JUMP_Z:
    case JUMP_N:
      t = (char)(int)popop();
      int cond = popop();
      if ((cond == 0 && op == OpCode.JUMP_Z) ||
          (cond < 0  && op == OpCode.JUMP_N))
        jump(t);
      break;

    case JUMPI_Z:
    case JUMPI_N:
      t = memBB.getChar();
      cond = popop();
      if ((cond == 0 && op == OpCode.JUMPI_Z) ||
          (cond < 0  && op == OpCode.JUMPI_N))
        jump(t);
      break;

    case GET_DP:
      opstack.push((int)dp);
      break;

    case GET_FP:
      opstack.push((int)fp);
      break;

    case GET_SP:
      opstack.push((int)sp);
      break;

    // Stack order, bottom to top, is the arguments and then their count. Arguments move to the
    // call stack in pop order, so the last one pushed goes highest and the first lands at fp+4.
    case CALLI:
      int pushCount = popop();
      for (int i = 0; i < pushCount; ++i)
        pushIntOnCallStack(popop());
      // Return address is just past the two-byte immediate call address.
      pushCharOnCallStack((char)(pc+3));
      pushCharOnCallStack(fp);
      // fp points at the saved frame pointer, with the return address at fp+2 and the first
      // argument at fp+4.
      fp = sp;
      fpTracker.add(fp);
      t = memBB.getChar();
      // Save the current operand stack and start with an empty one.
      opstackStack.push(opstack);
      opstack = new ArrayDeque<>();
      jump(t);
      break;

    // Like CALLI, but the target address sits below the arguments. For stack addr, x, y, 2, the
    // frame holds x at fp+4 and y at fp+8, and execution continues at addr.
    case CALL:
      pushCount = popop();
      for (int i = 0; i < pushCount; ++i)
        pushIntOnCallStack(popop());
      // Push return address and old fp onto call stack.
      pushCharOnCallStack((char)(pc+1));
      pushCharOnCallStack(fp);
      fp = sp;
      fpTracker.add(fp);
      t = (char)(int)popop();
      // Save the current operand stack and start with an empty one.
      opstackStack.push(opstack);
      opstack = new ArrayDeque<>();
      jump(t);
      break;

    // Expects the argument count on top and the return value beneath it.
    case RET:
      if (opstackStack.isEmpty()) {
        error("Return without call.");
      }

      // New pc = return address, on the call stack
      t = memBB.getChar(fp + 2);
      fp = memBB.getChar(fp); // Restore the old frame pointer.
      // Releases the argument slots plus the 4-byte header counted from the current sp, so sp
      // returns to the caller's level only if the callee's SALLOC space was released with SFREE
      // first.
      popBytesFromCallStack(4*(char)(int)popop() + 4);
      if (fpTracker.size() > 0)
        fpTracker.remove(fpTracker.size() - 1);

      // Restore the opstack of the original calling procedure.
      int rv = popop();
      opstack = opstackStack.pop();
      // Push back the recent return value.
      opstack.push(rv);

      jump(t);
      break;

    case SYSC:
      // The one-byte syscall number is a SysCall ordinal; argchk has already checked its arity
      // against the operand stack.
      byte sysc = memBB.get();
      sysCallHandler.call(sysCallHandler.lookup(sysc));
      break;

    case SALLOC: // Add bytes to the call stack.
      t = memBB.getChar();
      // Sizes are in 4-byte words, so SALLOC 3 lowers sp by 12.
      decSp((char)(4*t));
      break;

    case SFREE: // Remove bytes from the call stack.
      t = memBB.getChar();
      // SFREE uses the same word count, raising sp by 4 per word.
      incSp((char)(4*t));
      break;

    default:
      throw new Error("Unimplemented instruction: " + op);
    }

    recentPops.clear();
    pc = (char)memBB.position();
    memBB.position(pc);
    ++stepCount;
  }

  /**
   * The call stack grows downward: sp is lowered first, then the value is written at the new sp.
   */
  private void pushIntOnCallStack(int v) {
    decSp((char)4);
    memBB.putInt(sp, v);
  }

  private void pushCharOnCallStack(char ch) {
    decSp((char)2);
    memBB.putChar(sp, ch);
  }

  private void popIntsFromCallStack(int n) {
    // Shrink the stack by exactly 4N bytes.
    popBytesFromCallStack(4*n);
  }

  private void popBytesFromCallStack(int n) {
    incSp((char)n);
  }

  /**
   * Rejects wrapping past the top of memory unless the result is exactly 0, the empty position.
   * From sp 65532, adding 4 gives 0 and is accepted, while adding 8 gives 4 and fails.
   */
  private void incSp(char n) {
    if (n == 0) return;
    char newSp = (char)(sp + n);
    if (newSp < sp && newSp != 0) {
      error("Attempt to shrink call-stack below empty.");
    }
    sp = newSp;
  }

  /**
   * Rejects wrapping below 0 unless the stack is empty at sp 0, where wrapping to the top is how
   * the stack starts. From sp 0, lowering by 4 gives 65532; from sp 8, lowering by 12 also wraps
   * to 65532 and fails.
   */
  private void decSp(char n) {
    if (n == 0) return;
    char newSp = (char)(sp - n);
    if ((safeMode && newSp < wp) ||
        (newSp > sp && sp != 0)) {
      // Shouldn't grow this low or have restricted range.
      error("Attempt to grow call-stack out of bounds.");
    }
    sp = newSp;
  }

  public void run()  {
    while (!halted) {
      step();
    }
  }

  /**
   * stepCount accumulates over the machine's life, so the limit includes steps taken by earlier
   * runs.
   */
  public void run(long stepLimit) {
    while (!halted) {
      if (stepCount >= stepLimit) {
        error("Step limit reached before machine halted: " + stepLimit);
        return;
      }
      step();
    }
  }

  /**
   * The bound keeps all 4 bytes inside memory; loads from code and data are allowed in either
   * mode.
   */
  private void load(char addr) {
    if (addr > mem.length - 4) {
      error("Load memory address out of bounds: " + (int)addr);
    }
    opstack.push(memBB.getInt(addr));
  }

  /**
   * No explicit bound; the buffer's own indexed get rejects an address beyond its limit.
   */
  private void loadByte(char addr) {
    opstack.push(Byte.toUnsignedInt(memBB.get(addr)));
  }

  /**
   * Safe mode refuses writes into the code below wp; the upper check keeps all 4 bytes in memory
   * in every mode.
   */
  private void store(char addr, int value) {
    if ((safeMode && addr < wp) ||
        addr > mem.length - 4) {
      error("Store memory address out of bounds: " + (int)addr);
    }
    memBB.putInt(addr, value);
  }

  private void storeByte(char addr, byte b) {
    if (safeMode && addr < wp) {
      error("Store-byte memory address out of bounds: " + (int)addr);
    }
    memBB.put(addr, b);
  }

  private void jump(char addr) {
    memBB.position(addr);
  }

  private void add() {
    int arg2 = popop();
    int arg1 = popop();
    opstack.push(arg1 + arg2);
  }

  /**
   * arg2 is the top of stack, so stack 7, 2 gives 5; overflow wraps as in Java int arithmetic.
   */
  private void sub() {
    int arg2 = popop();
    int arg1 = popop();
    opstack.push(arg1 - arg2);
  }

  private void mul() {
    int arg2 = popop();
    int arg1 = popop();
    opstack.push(arg1 * arg2);
  }

  /**
   * Java division truncates toward zero, so -7 / 2 pushes -3. Division by zero ends in error,
   * while MIN_VALUE / -1 wraps to MIN_VALUE.
   */
  private void div() {
    int arg2 = popop();
    int arg1 = popop();
    try {
      opstack.push(arg1 / arg2);
    } catch (ArithmeticException e) {
      error("Arithmetic error: " + e.getMessage());
    }
  }

  private void swap() {
    int arg2 = popop();
    int arg1 = popop();
    opstack.push(arg2);
    opstack.push(arg1);
  }

  /**
   * argchk guarantees one operand, so peek has a value here.
   */
  private void dup() {
    opstack.push(opstack.peek());
  }

  /**
   * Moves the third item to the top: bottom to top a, b, c becomes b, c, a.
   */
  private void rot() {
    int arg3 = popop();
    int arg2 = popop();
    int arg1 = popop();
    opstack.push(arg2);
    opstack.push(arg3);
    opstack.push(arg1);
  }

  private void testz() {
    if (popop() == 0)
      opstack.push(1);
    else
      opstack.push(0);
  }

  private void testn() {
    if (popop() < 0) {
      opstack.push(1);
    } else {
      opstack.push(0);
    }
  }

  /**
   * Runs with the position just past the opcode byte, so immediates are peeked without being
   * consumed. It first checks that the instruction fits in memory, then that the operand stack
   * holds enough values. For SYSC, CALLI and CALL the count depends on the syscall arity or the
   * argument count on top.
   */
  protected void argchk(OpCode op) {
    int length = op.instructionLength();

    if (memBB.position() + length - 1 > mem.length) {
      error("Unexpected end of code sequence.");
      return;
    }

    int n;
    switch (op) {
    case HALT: case NOOP:
    case PUSH: case PUSHB: // Opstack argchk, but with integer immediate.
    case GET_DP: case GET_FP: case GET_SP:
    case SYSC: case JUMPI: case LOADI:
    case LOADBI: case SALLOC: case SFREE:
      n = 0; // Getters/setters check for buffer underrun when executing.
      break;

    case POP: case DUP: case TEST_Z: case TEST_N:
    case LOAD: case LOADB: case JUMP:
    case JUMPI_Z: case JUMPI_N: case STOREI: case STOREBI: case CALLI:
      n = 1;
      break;

    case ROT:
      n = 3;
      break;

    // All remaining instructions, including STORE, STOREB, JUMP_Z, JUMP_N, CALL and RET (the
    // argument count and the return value), pop two operands.
    default:
      n = 2;
    }

    // This first check ensures the peek below has a value to read.
    boolean err = opstack.size() < n;

    if (!err && op == OpCode.SYSC) {
      SysCallHandler.SysCall sysCall = sysCallHandler.lookup(memBB.get(memBB.position()));
      n = sysCall.arity;
    } else if (!err && op == OpCode.CALLI) {
      n = opstack.peek() + 1; // Extra one for the argument count itself.
    } else if (!err && op == OpCode.CALL) {
      n = opstack.peek() + 2; // Extra one for call address.
    }

    err = opstack.size() < n;

    // The reported mnemonic includes its immediate, read at the width matching the instruction
    // length.
    if (err) {
      String mnemonic = op.mnemonic;
      if (length == 2)
        mnemonic += " " + memBB.get(memBB.position());
      else if (length == 3)
        mnemonic += " " + (int)memBB.getChar(memBB.position());
      else if (length == 5)
        mnemonic += " " + memBB.getInt(memBB.position());
      error("Too few operands on the operand stack for: " + mnemonic);
    }
  }

  /**
   * Every runtime fault ends here. The exception carries the disassembly, call stack and register
   * dump, with the message placed both first and last.
   */
  protected void error(String msg) {
    throw new RuntimeException(msg + "\n=====\n" +
                               dumpCode() + "=====\nCall stack (bottom to top):\n" +
                               dumpCallStack() + "\nMachine state:\n" +
                               dumpState() + "\nError: " + msg);
  }

  public String dumpCode() {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    Assembler.disassemble(new PrintStream(b), true,
                          mem, 0, wp, dp);
    return new String(b.toByteArray());
  }

  public String dumpState() {
    String opStackListing = "";
    // ArrayDeque.push adds at the head, so the descending iterator lists bottom to top. Recent
    // pops follow, most recent first, restoring their original order. If DIV fails after popping 0
    // then 5 from 1, 5, 0, the listing still reads 1, 5, 0.
    Iterator<Integer> it = opstack.descendingIterator();
    while (it.hasNext()) {
      int n = it.next();
      opStackListing += (opStackListing.isEmpty() ? n : (", " + n));
    }
    Iterator<Integer> recentIt = recentPops.iterator();
    while (recentIt.hasNext()) {
      int n = recentIt.next();
      opStackListing += (opStackListing.isEmpty() ? n : (", " + n));
    }
    String mnemonic = "<UNDEFINED>";
    // pc is the start of the current instruction, since it is updated only when a step completes.
    if (0 <= pc && pc < mem.length) {
      // Bytes past the last OpCode ordinal are reported as invalid rather than decoded.
      if (Byte.toUnsignedInt(mem[pc]) < OpCode.values().length) {
        OpCode opcode = OpCode.decode(mem[pc]);
        int length = opcode.instructionLength();
        mnemonic = opcode.mnemonic; // Op-code without its immediate operand.
        if (length == 2)
          mnemonic += " " + memBB.get(pc+1);
        else if (length == 3)
          mnemonic += " " + (int)memBB.getChar(pc+1);
        else if (length == 5)
          mnemonic += " " + memBB.getInt(pc+1);
      } else {
        mnemonic = "<INVALID OP CODE>(" + OpCode.hex(mem[pc]) + ")";
      }
    }
    String s = "\tOperand stack (bottom to top): " + opStackListing + "\n";
    s += "\tSteps: " + stepCount;
    s += "\tSafe mode: " + (safeMode ? "Y" : "N");
    s += "\tCmdline args: " + argAddresses.size();
    s += "\n";
    s += "\tFirst non-code address: " + (int)wp;
    s += "\n";
    s += "\tDP: " + (int)dp;
    s += "\t\tSP: " + (int)sp;
    s += "\tFP: " + (int)fp;
    s += "\n";
    s += "\tPC: " + (int)pc;
    s += "\t(" + mnemonic + ")";
    s += "\n";
    return s;
  }

  /**
   * Walks 4-byte slots from the top of memory down to sp; arguments, SALLOC words and frame
   * headers each take 4 bytes, so the slots line up. fpTracker is outermost first, matching the
   * downward walk, and a slot equal to the next tracked fp is shown as saved FP and return
   * address.
   */
  public String dumpCallStack() {
    // sp 0 means an empty stack, since the first push wraps it to the top.
    if (sp == 0) {
      return "";
    }
    int frameNumber = 0;
    String callStackListing = "";
    for (int i = mem.length - 4; i >= sp; i -= 4) {
      if (frameNumber < fpTracker.size() && i == fpTracker.get(frameNumber)) {
        char retAddr = memBB.getChar(i + 2);
        callStackListing +=  "\t" + (i + 2) + ":\t" +
          (int)retAddr + " (return address)\n";
        char savedFP = memBB.getChar(i);
        callStackListing +=  "\t" + i + ":\t" +
          (int)savedFP + " (saved FP)\n";
        ++frameNumber;
      } else {
        int n = memBB.getInt(i);
        callStackListing +=  "\t" + i + ":\t" + n +"\n";
      }
    }
    return callStackListing;
  }

  /**
   * Returns one formatted line for the 4 bytes at addr, or an empty string when they would run
   * past the end of memory.
   */
  public String dumpMemory(char addr) {
    String s = "";
    if (addr < MEM_SIZE - 3) {
      int n = memBB.getInt(addr);
      s += String.format("%6d", (int)addr) + ": " +
        String.format("%10d", n) + "(";
      for (int j = 0; j < 4; ++j)
        s += " " + OpCode.hex(memBB.get(addr + j));
      s += " )\n";
    }
    return s;
  }

  public boolean isHalted() { return halted; }
}
