/*
 * Assembles stack-machine source text into a binary image, and prints byte-code or word-code
 * images back as listings. assemble has the lexer read the file, then a recursive-descent parser
 * pulls tokens through tok() and next(). The parser appends each instruction, operand and data
 * literal to one growing byte list, records where labels are defined, and leaves zero placeholders
 * where labels are used. resolve then puts the code length in front, copies the list to an array
 * and patches each placeholder with its label's address before the array is written out. Every
 * conversion between numbers and bytes goes through one static big-endian scratchBuffer, which
 * instances and the static disassemblers share.
 */
package dordavio.assembler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import dordavio.assembler.lex.SSMLexer;
import dordavio.assembler.lex.SSMMnemonicTokenType;
import dordavio.assembler.lex.SSMSysCallTokenType;
import dordavio.assembler.lex.SSMToken;
import dordavio.assembler.lex.SSMTokenTypeV1;
import dordavio.machine.Instr;
import dordavio.machine.OpCode;

public class Assembler {

	//-------------------------------------------------------------------
	// Public constants
	//-------------------------------------------------------------------
	public static final int ADDRESS_BITS = 16;
	/**
	 * 2^16 = 65536 bytes; resolve rejects images whose code and data together exceed this.
	 */
	public static final long ADDRESS_SPACE_SIZE = (long) Math.pow(2, ADDRESS_BITS);

	
	//-------------------------------------------------------------------
	// Private instance variables
	//-------------------------------------------------------------------

	/** Lexer */
	private SSMLexer lexer;

	/** Label definitions */
	private Map<String, Integer> labelDefs;
	
	/** Number of bytes of code */
	private int codeLength;
	
	/**
	 * Set only by setListing and never cleared; when true, the parser echoes each line with its
	 * byte offset to standard output.
	 */
	private boolean listing = false;
	/**
	 * Tracks whether the listing cursor sits at the start of a line, so LineEnd prints a newline
	 * only after something was printed and comments get a separating space.
	 */
	private boolean listingAtLineStart;
	/**
	 * Listing offset, reset in Prog and advanced by each instruction's declared length or literal
	 * size; it is not reset at .data, so data offsets continue on from the code.
	 */
	private int byteNumber;
	
	
	/** Label uses */
	private Map<String, List<PositionArityPair>> labelUses;
	
	/** Output bytes */
	private List<Byte> byteSequence;

	/** Buffer used to write 2- or 4-byte numbers one at a time into a byte array */
	private static ByteBuffer scratchBuffer = ByteBuffer.allocate(4);
	
	
	//-------------------------------------------------------------------
	// Public instance methods
	//-------------------------------------------------------------------

	public void setListing() {
		// Takes effect only if called before assemble, since Prog reads the flag as it parses.
		listing = true;
	}


	/**
	 * A null charset uses the lexer's one-argument readFile. Every call resets the label tables,
	 * code length and byte list, so one instance can assemble several files in turn.
	 */
	public void assemble(String infilePath, String charset, String outFilePath, boolean verbose) throws IOException {
		
		lexer = new SSMLexer();
		lexer.setVerbose( verbose );
		if (charset==null) {
			lexer.readFile( infilePath  );
		}
		else {
			lexer.readFile( infilePath, charset );
		}
		labelDefs = new HashMap<>();
		labelUses = new HashMap<>();
		codeLength = 0;
		byteSequence = new LinkedList<>();

		// Loads the first token so tok() is valid when Prog starts.
		next(); // Prime the pump
		Prog();

		// Resolution waits until the whole file has been parsed, so a label may be used before the
		// line that defines it.
		writeBinary( outFilePath, resolve() );
	}
	
	
	//-------------------------------------------------------------------
    // Private auxiliary methods 
    //-------------------------------------------------------------------
	
	/**
	 * Adds a new reference to a label.
	 */
	private void addLabelUse(String name, int arity, int position) {
		// Uses are kept per label in the order they were parsed, and each one is patched
		// separately in resolve.
		List<PositionArityPair> uses = labelUses.get( name );
		if (uses==null) {
			uses = new ArrayList<>();
			labelUses.put( name , uses );
		}
		uses.add( new PositionArityPair(position, arity) );
	}
	
	
	/**
	 * Code labels and data labels share one namespace. Positions are offsets into byteSequence
	 * without the two-byte header.
	 */
	private void addLabelDef(String name, int position)  {
		if (labelDefs.get(name)!=null) {
			throw new Error( "Duplicate definition for label: " + name );
		}
		labelDefs.put( name , position );
	}
	
	
	/**
	 * ByteBuffer's default order is big-endian, so n = 258 inserts 0, 0, 1, 2 at index to index+3.
	 */
	private void insertIntBytes(int index, int n) {
		scratchBuffer.putInt(0, n );
		for ( int i=0 ; i<4 ;i++ ) {
			byteSequence.add( index+i , scratchBuffer.get(i) );
		}
	}
	
	
	private void addIntBytes(int n) {
		insertIntBytes( byteSequence.size() , n );
	}
	
	
	/**
	 * Inserts two bytes, high byte first: for example, 0x1234 becomes 0x12, 0x34.
	 */
	private void insertCharBytes(int index, char ch) {
		scratchBuffer.putChar(0, ch );
		for ( int i=0 ; i<2 ;i++ ) {
			byteSequence.add( index+i , scratchBuffer.get(i) );
		}
	}
	
	
	private void addCharBytes(char ch) {
		insertCharBytes( byteSequence.size() , ch );
	}
	
	
	private void insertByte(int index, byte b) {
		byteSequence.add( index , b );
	}
	
	
	private void addByte(byte b) {
		insertByte( byteSequence.size() , b );
	}
	
	
	private void writeBinary(String filePath, byte[] bytes) throws IOException {
		// A null path skips the file, so assemble can be run just for its listing and its error
		// checks.
		if (filePath==null) {
			return;
		}
		try (
			OutputStream out = new FileOutputStream(filePath)
		) {
			out.write(bytes);
		}
	}
	
	
	/**
	 * Code lines are read until EOF or a .data token, and each is an optional label, an optional
	 * instruction, then a line end. Data lines follow the same pattern with a literal in place of
	 * the instruction.
	 */
	private void Prog() {
		byteNumber = 0;
		if (listing) {
			listingAtLineStart = true;
		}
		while ( !tok().type.isType("EOF") && !tok().type.isType("DATA") ) {
			OptionalLabel();
			OptionalInstr();
			LineEnd();
		}
		
		// Taken before any data is parsed, so the header counts code bytes only: for example,
		// instructions of lengths 1, 3 and 5 give 9.
		codeLength = byteSequence.size();
		if (tok().type.isType("EOF")) {
			return;
		}

		if (listing) {
			System.out.println(".data");
			listingAtLineStart = true;
		}
		
		next();    // process '.data' token: ignore it
		while ( !tok().type.isType("EOF") ) {
			OptionalLabel();
			OptionalLiteral();
			LineEnd();
		}
	}

	
	/**
	 * An optional comment, then a NEWLINE is required unless the input has ended; any other token
	 * is an Error naming its line.
	 */
	private void LineEnd() {
		OptionalComment();
		if (listing && !listingAtLineStart) {
			System.out.println();
			listingAtLineStart = true;
		}
		if ( tok().type.isType("NEWLINE") ) {
			next();
		}
		else if ( !tok().type.isType("EOF") ) {
			throw new Error("Expected newline but found " + tok() + " on line "
					+ tok().lineNumber );
		}
	}
	
	private void OptionalComment() {
		if ( tok().type.isType("COMMENT") ) {
			if (listing) {
				if (!listingAtLineStart) {
					System.out.print(" "); // Separate comment from other code
				}
				System.out.print(tok().image);
				listingAtLineStart = false;
			}
			next();
		}
	}
	
	
	private void OptionalInstr() {
		SSMTokenTypeV1 tokType = tok().type;
		// Any token that is not a mnemonic means the line has no instruction, and the token is
		// left for LineEnd.
		if (tokType instanceof SSMMnemonicTokenType) {
			if (listing) {
				printByteNumber();
				System.out.print("\t" + tok().image );
				listingAtLineStart = false;
			}
			OpCode opcode = ((SSMMnemonicTokenType) tokType).opcode;
			// The length includes the opcode byte. A length of 3 takes a two-byte operand and 5
			// takes a four-byte one; any other length takes length-1 single bytes, so a length of
			// 2 reads one byte.
			int length = opcode.instructionLength();
			if (listing && length>1) { // separate code with space from opcode
				System.out.print(" ");
			}
			byteSequence.add( opcode.encode() );
			next(); // Process mnemonic token.
			if (length == 3) { // Address
				switch (opcode) {
					// SALLOC and SFREE read their operand through TwoBytes, so they accept no
					// label; the other three-byte opcodes go through AddressBytes, which does.
					case SALLOC:
					case SFREE:
						addCharBytes( TwoBytes() );
						break;
					default:
						addCharBytes( AddressBytes() );
				}
			}
			else if (length == 5) { // four-byte argument
				addIntBytes(   FourBytes() );
			}
			else {
				for ( int i=1 ; i<length ; i++ ) {    // arg byte(s)
					byteSequence.add( OneByte() );
				}
			}
			// Advanced by the declared length, which matches the bytes the operand readers above
			// append.
			byteNumber += length;
		}
	}
	
	
	/**
	 * AddressBytes runs before addCharBytes appends anything, so byteSequence.size() here is
	 * exactly where the two zero placeholder bytes will land and where resolve writes the address.
	 */
	private char AddressBytes() {
		SSMToken t = tok();
		switch (t.type.type()) {
		case "ID" :
			addLabelUse( t.image , 2 , byteSequence.size() );
			if (listing) {
				System.out.print( t.image );
			}
			next();
			return 0;
		default:
			return TwoBytes();
		}
	}
	
	
	/**
	 * INT values keep only their low 16 bits (70000 gives 4464), while HEX and system-call bytes
	 * are zero-extended (0xff gives 255).
	 */
	private char TwoBytes() {
		SSMToken t = tok();
		final char ch;
		switch ( t.type.type() ) {
			case "INT":
				ch = (char) parseIntLiteral( t );
				break;
			case "HEX":
				ch = (char) Byte.toUnsignedInt( parseHexLiteral( t ) );
				break;
			case "SYSCALL_CONSTANT":
				ch = (char) Byte.toUnsignedInt( parseSysCallNumberLiteral( t ) );
				break;
			case "CHARLIT":
				ch = (char) parseCharLiteral( t );
				break;
			default:
				throw new Error("Unexpected token at line " 
						+ t.lineNumber + ": " + t);
		}
		if ( listing ) {
			System.out.print( t.image );
		}
		next();
		return ch;
	}
	
	
	/**
	 * A label records an arity-4 use at the placeholder's position; INT keeps all 32 bits, and HEX
	 * is zero-extended, so 0xff gives 255, not -1.
	 */
	private int FourBytes() {
		SSMToken t = tok();
		final int n;
		switch (t.type.type()) {
			case "ID" :
				addLabelUse( t.image , 4 , byteSequence.size() );
				n = 0;
				break;
			case "INT" :
				n = parseIntLiteral( t );
				break;
			case "CHARLIT":
				n = parseCharLiteral( t );
				break;
			case "HEX":
				n = Byte.toUnsignedInt( parseHexLiteral( t ) );
				break;
			case "SYSCALL_CONSTANT":
				n = Byte.toUnsignedInt( parseSysCallNumberLiteral( t ) );
				break;
			default :
				throw new Error( "Unexpected token at line " 
						+  tok().lineNumber + ": " + tok() );
		}
		if (listing) {
			System.out.print( t.image );
		}
		next();
		return n;
	}
	
	
	/**
	 * INT and CHARLIT keep only their low 8 bits: for example, 300 gives 44. The token is saved in
	 * t, so the image printed after next() is still this one.
	 */
	private byte OneByte() {
		SSMToken t = tok();
		final byte b; 
		switch (t.type.type()) {
			case "SYSCALL_CONSTANT":
				b = parseSysCallNumberLiteral( t );
				break;
			case "INT":
				b = (byte) parseIntLiteral( t );
				break;
			case "HEX":
				b = parseHexLiteral( t );
				break;
			case "CHARLIT":
				b = (byte) parseCharLiteral( t );
				break;
			default:
				throw new Error("Unexpected token at line " 
					+ tok().lineNumber + ": " + tok());
		}
		next();
		if (listing) {
			System.out.print( t.image );
		}
		return b;
	}
	
	
	/**
	 * An ID at the start of a line must be followed by COLON, which lexer.eat enforces. The
	 * label's address is the offset of the next byte emitted.
	 */
	private void OptionalLabel() {
		SSMToken t = tok();
		if (t.type.isType("ID")) {
			next();
			lexer.eat( "COLON" );
			if (listing) {
				System.out.println(t.image + ":" );
				listingAtLineStart = true;
			}
			addLabelDef( t.image , byteSequence.size() );
		}
	}
	
	
	/**
	 * HEX and system-call literals take 1 byte, INT and CHARLIT 4 bytes, and a string takes a
	 * two-byte length followed by one byte per char. Any other token emits nothing and prints no
	 * listing.
	 */
	private void OptionalLiteral() {
		SSMToken t = tok();
		final String image = t.image;
		final int startByte = byteNumber;
		switch ( t.type.type() ) {
			case "HEX":
				byte b = parseHexLiteral( t );
				next();
				byteSequence.add( b );
			    byteNumber++;
				break;
			case "INT":
				int n = parseIntLiteral( t );
				next();
				addIntBytes( n );
				byteNumber += 4;
				break;
			case "STRINGLIT":
				// Strip the delimiter quotes:
				char[] chars = image.substring( 1 , image.length()-1 ).translateEscapes().toCharArray();
				if (chars.length > 0xFFFFL) {
					throw new Error("String literal too long (" + chars.length + ") at line: " + t.lineNumber);
				}
				next();
				addCharBytes( (char) chars.length );
				for ( char ch : chars ) {
					// Each char keeps only its low 8 bits: for example, "hi" emits 0x00, 0x02,
					// 0x68, 0x69.
					addByte((byte) ch);
				}
				byteNumber += 2+chars.length;
				break;
			case "CHARLIT":
				n = parseCharLiteral( t );
				next();
				addIntBytes( n );
				byteNumber += 4;
				break;
			case "SYSCALL_CONSTANT":
				b = parseSysCallNumberLiteral( t );
				next();
				addByte( b );
				byteNumber++;
				break;
			default:
				return;
		}
		if (listing) {
			printByteNumber( System.out , startByte );
			System.out.print("\t" +  image);
			listingAtLineStart = false;
		}
	}

	
	private byte parseSysCallNumberLiteral( SSMToken t ) {
		if (t.type instanceof SSMSysCallTokenType) {
			SSMSysCallTokenType tType = (SSMSysCallTokenType) t.type;
			// The byte is the enum ordinal of the system call attached to the token type.
			return (byte) tType.sysCall.ordinal();
		}
		throw new Error("Expected a system-call constant but found "
				+ t.image + " at line " + t.lineNumber );
	}
	
	
	private byte parseHexLiteral(SSMToken t) {
		String s = t.image;
		// Accepts only 0x followed by two characters: for example, "0xff" parses to 255, and byte
		// 3 of the big-endian int is its low byte, -1 as a signed byte. "0xF" and "0x100" are
		// rejected.
		if (s.length()==4 && s.startsWith("0x")) {
			try { // hex number 0xdd is in string s at position 2
				int  n = Integer.parseInt( s.substring( 2 ) , 16 )  ;
				scratchBuffer.putInt(0, n );
				return scratchBuffer.get( 3 );
			}
			catch ( NumberFormatException nfe ) { }
		}
		throw new Error("Illegal hex literal \"" + s + "\" at line: " + t.lineNumber );
	}
	
	
	private int parseCharLiteral(SSMToken t) {
		String s = t.image;
		try {
			// The image still has its quotes, so a valid literal such as 'a', or '\n' once
			// translated, is three chars long and the middle one is returned.
			char[] charlitChars = s.translateEscapes().toCharArray();
			if (charlitChars.length==3) {
				return charlitChars[1];
			}
		}
		catch ( IllegalArgumentException iae ) { // thrown by translateEscapes
			// Just fall through to throw Error below ...
		}
		throw new Error("Illegal escape sequence in character literal at line: "
				+ t.lineNumber );
	}
	
	
	private int parseIntLiteral( SSMToken t ) {
		try {
			// Decimal only, with an optional sign; anything that does not fit in an int becomes an
			// Error naming the line.
			return Integer.parseInt( t.image );
		}
		catch ( NumberFormatException ex ) {
			throw new Error("Expected integer literal but found \"" 
							+ t.image + "\" at line: " + t.lineNumber);
		}
	}
	
	
	private byte[] resolve() {
		// The size is checked before the header is added, so the limit applies to code plus data
		// only.
		if (byteSequence.size() > ADDRESS_SPACE_SIZE) {
			throw new Error( "Total size of code and data (" + byteSequence.size()
					+ ") exceeds maximum addressable memory size (" 
					+ ADDRESS_SPACE_SIZE + ")" );
		}
		// The two-byte header shifts every byte by two, so each recorded position is patched at
		// offset plus position: for example, a use at 5 fills bytes[7] and bytes[8].
		insertCharBytes( 0, (char) codeLength );
		final int offset = 2; // Number of bytes before code in output file
		final byte[] bytes = new byte[ byteSequence.size() ];
		int i = 0;
		for ( Byte b : byteSequence ) {
			bytes[i++] = b;
		}
		List<String> undefinedLabelNames = new ArrayList<>();
		for ( String labelName : labelUses.keySet() ) {
			Integer addr = labelDefs.get( labelName );
			if (addr==null) {
				undefinedLabelNames.add( labelName );
			}
			else {
				for ( PositionArityPair use : labelUses.get( labelName ) ) {
					if (use.arity==2) {
						// A two-byte use keeps the low 16 bits of the address, and both arities
						// are written big-endian, as at parse time.
						scratchBuffer.putChar( 0, (char) addr.intValue() );
					}
					else if (use.arity==4) {
						scratchBuffer.putInt( 0, addr.intValue() );
					}
					else {
						throw new Error( 
							"Resolution not implemented for labels used with " +
							"arity " + use.arity
						);
					}
					for ( int j=0 ; j<use.arity ; j++ ) {
						bytes[ offset+use.position+j ] = scratchBuffer.get(j);
					}
				}
			}
		}
		// Undefined names are collected across every label and reported in one Error, in HashMap
		// key order; patching of the defined labels is already done by then.
		if (!undefinedLabelNames.isEmpty()) {
			String msg = "Undefined label names: " 
							+ undefinedLabelNames.get(0);
			for ( int idx=1 ; idx<undefinedLabelNames.size() ; idx++ ) {
				msg += ", " + undefinedLabelNames.get(idx);
			}
			throw new Error( msg );
		}
		return bytes;
	}
	
	
	//-------------------------------------------------------------------
	// Private methods delegate straight to the methods with
	// the same names in the lexer.
	//-------------------------------------------------------------------
	
	private SSMToken tok() {
		return lexer.tok();
	}
	
	
	private void next() {
		lexer.next();
	}
	
	
	//-------------------------------------------------------------------
	// Disassembly routines
	//-------------------------------------------------------------------
	
	public static void disassemble(PrintStream out, boolean numbered, byte[] code, int start, int dp, int end) {
		// Offsets are printed relative to start, so with start 2, as in main, they match the label
		// addresses used at assembly.
		int i = start;
		while (i<dp) {
			if (numbered) {
				printByteNumber( out , i-start );
			}
			OpCode opcode = OpCode.decode( code[i++] );
			int length = opcode.instructionLength();
			out.print("\t" + opcode.mnemonic); // Print mnemonic
			if (length==1) { // No args
				out.println();
				continue;
			}
			out.print(" ");
			// i now points just past the opcode, so the operand's length-1 bytes must end at or
			// before dp: for example, a five-byte instruction needs i+4 ≤ dp.
			if (i+length-1 > dp) {
				throw new Error( "Code sequence ends prematurely!" );
			}
			for ( int j=1 ; j<length ; j++ ) {
				// The operand bytes fill scratchBuffer from index 0 and are read back big-endian:
				// two bytes as unsigned, four as a signed int, and one as unsigned.
				scratchBuffer.put( j-1 , code[i++] );
			}
			if (length==3) { // opcode has 2-byte operand (address)
				out.println( (int) scratchBuffer.getChar(0) );
			}
			else if (length==5) {
				out.println(  scratchBuffer.getInt(0) );
			}
			else if (length==2) {
				out.println( Byte.toUnsignedInt( scratchBuffer.get(0) ) );
			}
			else {
				throw new Error( "Don't know how to disassemble opcodes of length " 
						+ length );
			}
		}
		// Data bytes after dp are printed one per line in hex through OpCode.hex.
		if ( dp<end ) {
			out.println(".data");
			for ( ; i < end ; i++) {
				if (numbered) {
					printByteNumber( out , i-start );
				}
				out.println( "\t" + OpCode.hex( code[i] ));
			}
		}
	}
	
	
	/**
	 * Word-code form, for the word-based machine: words from start to dp are decoded as
	 * instructions, PUSH with its operand word; words from dp to end are listed as numbers.
	 */
	public static void disassemble(PrintStream out, int[] code, int start, int dp, int end) {
		int i = start;
		while (i<dp) {
			// Unlike the byte-code form, offsets here are absolute indexes into code, not relative
			// to start.
			printByteNumber( out , i );
			int word = code[i++];
			// Any word outside the Instr ordinal range is printed as a plain number and not
			// decoded.
			if (word<0 || word>=Instr.values().length) { // Not an instruction: shown as a number
				out.println( "\t" + word );
				continue;
			}
			Instr instr = Instr.decode( word );
			if (instr!=Instr.PUSH) {
				out.println( "\t" + instr );
				continue;
			}
			// PUSH takes the next word as its operand, which must lie before dp.
			if (i>=dp) {
				throw new Error( "Code sequence ends prematurely!" );
			}
			out.println( "\t" + instr + " " + code[i++] );
		}
		if ( dp<end ) {
			out.println(".data");
			for ( ; i < end ; i++) {
				printByteNumber( out , i );
				out.println( "\t" + code[i] );
			}
		}
	}


	private static void printByteNumber(PrintStream out, int i) {
		// Right-aligned in five columns: for example, 7 prints as "    7:".
		out.printf( "%5d:" , i );
	}


	private void printByteNumber() {
		// Called before byteNumber is advanced, so an instruction is listed at its own starting
		// offset.
		printByteNumber( System.out , byteNumber );
	}

	
	//==================================================
	// Private helper class:
	//==================================================
	private class PositionArityPair {
		/**
		 * position is the placeholder's offset in byteSequence without the header; arity is the
		 * operand size in bytes, 2 or 4.
		 */
		public final Integer position;
		public final Integer arity;
		
		public PositionArityPair(Integer position, Integer arity) {
			this.position = position;
			this.arity = arity;
		}
	}

	
	//===========================================================
	// Test driver
	//===========================================================
	public static void main( String[] args ) throws IOException {
		// Exactly one argument, the source path, is required; the output always goes to a.out in
		// the working directory.
		if (args.length!=1) {
			System.out.println( "Usage: java dordavio.assembler.Assembler < file path>" );
			System.exit(1);
		}
		String filePath = args[0];
		System.out.println("Assembling file: " + filePath );
		Assembler ass = new Assembler();
		ass.assemble( filePath , "UTF-8" , "a.out" , true );
		System.out.println( "Stack-machine binary written to file: a.out" );
		byte[] readBack = Files.readAllBytes( Paths.get( "a.out" ) );
		// The first two bytes hold the big-endian code length: for example, 0x00, 0x09 gives 9, so
		// code spans indexes 2 to 10 and data starts at 11.
		for (int j=0 ; j<2 ; j++) {
			scratchBuffer.put( j , readBack[j] );
		}
		int codeLength = scratchBuffer.getChar( 0 );
		disassemble( System.out , true , readBack , 2 , 2+codeLength , readBack.length  );
	}
	
}
