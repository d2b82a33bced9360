/*
 * Opcodes whose binary encoding is the constant's ordinal, so the order of these constants fixes
 * every opcode number.
 */
package dordavio.machine;

public enum Instr {
  HALT, NOOP, PUSH,
  POP, DUP, SWAP, ADD,
  SUB, MUL, DIV, TEST_Z,
  TEST_N, LOAD, STORE, SYSC,
  JUMP, JUMP_Z, JUMP_N, GET_LP,
  SET_FP, GET_FP, SET_SP, GET_SP,
  CALL, RET, RET_V;

  public static Instr decode(int code) {
    return Instr.values()[code];
  }

  public int encode() {
    return this.ordinal();
  }
}
