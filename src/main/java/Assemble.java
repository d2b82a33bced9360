import zaltator.ZaltaTor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;

import dordavio.assembler.Assembler;

/** User program to assemble assembly code into stack-machine
 * binary.
 *
 */
public class Assemble {

    private Assemble () {}


    /**
     * The leading '-' may be repeated, so "--charset=UTF-8" also matches; group 1 captures the
     * whole name from any run of horizontal or vertical whitespace or other characters.
     */
    private static String CHARSET_OPTION = "-+charset=((\\H|\\V)+)";


    /** User program to assemble assembler statements into stack-machine
     * binary.  Synopsis:
     *
     * <code><pre>
     *     java Assemble [-charset=&lt;charset-name&gt;] [-version] &lt;assembly-file-path&gt; [&lt;output-file-path&gt;]
     * </pre></code>
     *
     * Where the optional <code>&lt;charset-name&gt;</code> specifies
     * the character set (encoding) of the assembly file.  See
     * ${@link java.nio.charset.Charset}.
     *
     * If successful, a SSM stack-machine binary is written to the
     * specified execution file name.  If no output file path is
     * specified, then the binary is written to a file "a.out".  */
    public static void main(String[] args) throws IOException {
	// Options are removed from this list in place, so afterwards it holds only positional
	// arguments.
	java.util.List<String> argList	// make mods to this guy.
	    = new ArrayList<String>(Arrays.asList(args));

	// parse command line options:
	Map<String,Matcher> options =
	    ZaltaTor.options(argList, ZaltaTor.VERSION_OPTION,
			      CHARSET_OPTION);
	
	// check version request:
	if (options.keySet().contains(ZaltaTor.VERSION_OPTION)) {
	    // The version request wins over everything else; the remaining arguments are not checked.
	    System.out.println(ZaltaTor.getVersion());
	    System.exit(0);
	}

	// get arguments:
	checkUsage(argList);
	String inPath = argList.get(0);
	// With no second argument the binary goes to "a.out" in the working directory.
	String outPath = argList.size() > 1? argList.get(1) : "a.out";

	// get character set:
	String charsetName = null;
	if (options.keySet().contains(CHARSET_OPTION)) {
	    // ZaltaTor keeps only the last matcher per pattern, so a repeated -charset option takes
	    // the last value given.
	    charsetName = options.get(CHARSET_OPTION).group(1);
	}

	// assemble:
	System.out.println("Assembling file: " + inPath);
	Assembler ass = new Assembler();
	boolean verbose = true;
	ass.assemble(inPath, charsetName, outPath, verbose);
	System.out.println("Stack-machine binary written to file: " + outPath);
    }


    // check and report usage on command line:
    private static void checkUsage (java.util.List<String> argsList) {
	// check for valid number of command line arguments, bailing if
	// argument count is wrong:
	if ((argsList.size() < 1) || (argsList.size() > 2)) {
	    // Exits with status 1 when there are zero or more than two positional arguments.
	    System.out.println("Usage: java Assemble [-charset=<charset-name>]"
			       + " [-version] <assembly-file-path>"
			       + " [<output-file-path>]");
	    System.exit(1);
	}
    }
}
