import zaltator.ZaltaTor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;

import dordavio.assembler.Assembler;

/** User program to both assemble and execute a stack-machine binary.
 *
 */
public class Run {

    private static String CHARSET_OPTION = "-+charset=((\\H|\\V)+)";
    /**
     * Matched and removed like the other options, but its value is never read.
     */
    private static String MEM_OPTION = "-+mem=([0-9]+)";
    private static String DEBUG_OPTION = "-+debug";
    private static String UNSAFE_OPTION = "-+unsafe";
    private static String RANMEM_OPTION = "-+ranmem";

    // not instantiable:
    private Run () {}


    /** User program to assemble assembler statements into
     * stack-machine binary which is written to the file "a.out" for
     * execution.  Synopsis:
     *
     * <code><pre>
     *     java Run [-charset=&lt;charset-name&gt;] [-mem=&lt;integer&gt;] [-debug] [-unsafe] [-version] &lt;assembly-file-path&gt; [arg0 [arg1 [...]]]
     * </pre></code>
     *
     * Where the optional <code>&lt;charset-name&gt;</code> specifies
     * the character set (encoding) of the assembly file.  See
     * ${@link java.nio.charset.Charset}.
     *
     * If the <code>-debug</code> option is set, then the user is
     * given the ability to trace execution of the binary.  The binary
     * is run with the specified command-line arguments.  If the
     * <code>-unsafe</code> option is set, then the machine's safe
     * mode is turned off.  The <code>-ranmem</code> option is passed
     * on to the machine when it is created.  */
    public static void main(String[] args) throws IOException {
	java.util.List<String> argList	// make mods to this guy.
	    = new ArrayList<String>(Arrays.asList(args));

	// parse command line options:
	Map<String,Matcher> options =
	    ZaltaTor.options(argList, ZaltaTor.VERSION_OPTION,
			      MEM_OPTION, DEBUG_OPTION, UNSAFE_OPTION,
			      RANMEM_OPTION, CHARSET_OPTION);
	
	// check version request:
	if (options.keySet().contains(ZaltaTor.VERSION_OPTION)) {
	    System.out.println(ZaltaTor.getVersion());
	    System.exit(0);
	}

	// get arguments:
	checkUsage(argList);

	// get character set:
	String charsetName = null;
	if (options.keySet().contains(CHARSET_OPTION)) {
	    charsetName = options.get(CHARSET_OPTION).group(1);
	}
	
	// get other options:
	boolean debug = options.keySet().contains(DEBUG_OPTION);
	boolean unsafe = options.keySet().contains(UNSAFE_OPTION);
	boolean ranmem = options.keySet().contains(RANMEM_OPTION);

	// assemble:
	String filePath = argList.get(0);
	Assembler ass = new Assembler();
	// The binary is always written to "a.out" in the working directory, overwriting any existing
	// file of that name.
	String binaryFilePath = "a.out";
	// Assembly runs quietly so that only the program's output is shown.
	boolean verbose = false;
	ass.assemble(filePath, charsetName, binaryFilePath, verbose);

	// execute:
	argList.remove(0);
	String[] cmdLineArgs = argList.toArray(new String[0]);
	// Execution reuses Exec, so debug, unsafe and ranmem behave the same as under "java Exec".
	Exec.exec(binaryFilePath, debug, unsafe, ranmem, cmdLineArgs);
    }


    // check and report usage on command line:
    private static void checkUsage (java.util.List<String> argsList) {
	// check for valid number of command line arguments, bailing if
	// argument count is wrong:
	if (argsList.size() < 1) {
	    // Exits with status 1 when no assembly path remains after option removal.
	    System.out.println("Usage: java Run [-charset=<charset-name>]"
			       + " [-mem=<integer>] [-debug] [-unsafe]"
			       + " [-version] <assembly-file-path>"
			       + " [arg0 [arg1 [...]]]");
	    System.exit(1);
	}
    }
}
