import zaltator.ZaltaTor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;

import dordavio.assembler.Assembler;

/** User program to generate assembly listing of assembly code.
 *
 */
public class List {

    private List () {}


    /**
     * The leading '-' may be repeated; group 1 holds the charset name.
     */
    private static String CHARSET_OPTION = "-+charset=((\\H|\\V)+)";


    /** User program to generate assembly listing of assembly code.
     * Synopsis:
     *
     * <code><pre>
     *     java List [-charset=&lt;charset-name&gt;] [-version] &lt;assembly-file-path&gt;
     * </pre></code>
     *
     * Where the optional <code>&lt;charset-name&gt;</code> specifies
     * the character set (encoding) of the assembly file.  See
     * ${@link java.nio.charset.Charset}.  No binary output file is
     * written.
     */
    public static void main(String[] args) throws IOException {
	java.util.List<String> argList	// make mods to this guy.
	    = new ArrayList<String>(Arrays.asList(args));

	// parse command line options:
	Map<String,Matcher> options =
	    ZaltaTor.options(argList, ZaltaTor.VERSION_OPTION,
			      CHARSET_OPTION);
	
	// check version request:
	if (options.keySet().contains(ZaltaTor.VERSION_OPTION)) {
	    System.out.println(ZaltaTor.getVersion());
	    System.exit(0);
	}

	// get arguments:
	checkUsage(argList);
	String inPath = argList.get(0);

	// get character set:
	String charsetName = null;
	if (options.keySet().contains(CHARSET_OPTION)) {
	    // Only the last -charset given is kept.
	    charsetName = options.get(CHARSET_OPTION).group(1);
	}

	// assemble:
	Assembler ass = new Assembler();
	// Listing mode must be set before assemble is called for it to take effect.
	ass.setListing();
	boolean verbose = true;
	// A null output path means no binary file is written.
	ass.assemble(inPath, charsetName, null, verbose);
    }


    // check and report usage on command line:
    private static void checkUsage (java.util.List<String> argsList) {
	// check for valid number of command line arguments, bailing if
	// argument count is wrong:
	if (argsList.size() != 1) {
	    // Exactly one positional argument is accepted; any extra argument exits with status 1.
	    System.out.println("Usage: java List [-charset=<charset-name>]"
			       + " [-version] <assembly-file-path>");
	    System.exit(1);
	}
    }
}
