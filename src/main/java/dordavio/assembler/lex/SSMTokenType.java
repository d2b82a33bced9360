/*
 * Token kinds for the assembly lexer, each holding its regex compiled once when the enum loads.
 * EOF matches only at the end of input. SKIP covers horizontal whitespace only, because line
 * breaks are their own NEWLINE token.
 */
package dordavio.assembler.lex;

public enum SSMTokenType {
  EOF("\\z"),
  SKIP("( |\\t|\\x0B|\\f|\\r)+"),
  HALT("halt"),
  NOOP("noop"),
  PUSH("push"),
  POP("pop"),
  DUP("dup"),
  SWAP("swap"),
  ADD("add"),
  SUB("sub"),
  MUL("mul"),
  DIV("div"),
  TEST_Z("test_z"),
  TEST_N("test_n"),
  LOAD("load"),
  STORE("store"),
  SYSC("sysc"),
  JUMP("jump"),
  JUMP_Z("jump_z"),
  JUMP_N("jump_n"),
  GET_LP("get_lp"),
  SET_FP("set_fp"),
  GET_FP("get_fp"),
  SET_SP("set_sp"),
  GET_SP("get_sp"),
  CALL("call"),
  RET("ret"),
  RET_V("ret_v"),
  COLON(":"),
  DATA("\\.data"),
  CHARLIT("'([^\\n'\\\\]|\\\\[^\\n])'"), // char(literal)
  /**
   * An opening quote, a run with no backslash, quote or newline, then the closing quote, or one or
   * more escape segments, each a backslash plus any non-newline character; for example "a\"b"
   * matches.
   */
  STRINGLIT("\"[^\\\\\"\\n]*(\"|\\\\([^\\n][^\\\\\"\\n]*\\\\)*[^\\n][^\\\\\"\\n]*\")"),
                                         // string(literal) - accounts for escape sequences
  NEWLINE("(\\n)|(\\r\\n)"),
  COMMENT("//[^\\n\\r]*"),
  AT("@"),
  ID("[a-zA-Z_$][a-zA-Z_$0-9]*"),
  /**
   * Integers may carry one leading minus sign, so "-7" lexes as a single INT.
   */
  INT("-?[0-9][0-9]*");

  public final java.util.regex.Pattern regex;

  private SSMTokenType(String regex) {
    this.regex = java.util.regex.Pattern.compile(regex);
  }
}
