import zaltator.ZaltaTor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;

import dordavio.machine.SSM;

/** User program to execute stack-machine binary.
 *
 */
public class Exec {

    /**
     * The value is matched and consumed here but is never read, so -mem has no effect on the
     * machine.
     */
    private static String MEM_OPTION = "-+mem=([0-9]+)";
    private static String DEBUG_OPTION = "-+debug";
    private static String UNSAFE_OPTION = "-+unsafe";
    private static String RANMEM_OPTION = "-+ranmem";

    // not instantiable:
    private Exec () {}


    /** User function to execute a provided stack-machine binary on a
     * newly initialized virtual stack machine.  Synopsis:
     *
     *  <code><pre>
     *     java Exec [-mem=&lt;integer&gt;] [-debug] [-unsafe] [-version] &lt;binary file path&gt; [arg0 [arg1 [...]]]
     *  </pre></code>
     *
     *  If the <code>-debug</code> option is set, then the user is
     *  given the ability to trace execution of the binary.  The
     *  binary is run with the specified command-line arguments.  If
     *  the <code>-unsafe</code> option is set, then the machine's
     *  safe mode is turned off.  The <code>-ranmem</code> option is
     *  passed on to the machine when it is created.
     */
    public static void main(String[] args) throws IOException {
	// Parse provided command-line arguments, removing recognised
	// options and leaving the remaining arguments in the list:
	java.util.List<String> argList = new ArrayList<String>(Arrays.asList(args));
	// Options are recognised anywhere in the list, so an argument meant for the program that looks
	// like "-debug" is consumed here.
	Map<String,Matcher> options =
	    ZaltaTor.options(argList, ZaltaTor.VERSION_OPTION,
			      MEM_OPTION, DEBUG_OPTION, UNSAFE_OPTION,
			      RANMEM_OPTION);

	// check version request:
	if (options.keySet().contains(ZaltaTor.VERSION_OPTION)) {
	    System.out.println(ZaltaTor.getVersion());
	    System.exit(0);
	}

	// check for valid number of command line arguments, bailing if
	// argument count is wrong:
	checkUsage(argList);

	// Execute simple machine with loaded binary:
	boolean debug = options.keySet().contains(DEBUG_OPTION);
	boolean unsafe = options.keySet().contains(UNSAFE_OPTION);
	boolean ranmem = options.keySet().contains(RANMEM_OPTION);
	// The first positional argument is the binary; everything after it is handed to the program as
	// its own arguments.
	String binaryFilePath = argList.get(0);
	// cmd line arguments for the program:
	argList.remove(0);
	String[] cmdLineArgs = argList.toArray(new String[0]);
	exec(binaryFilePath, debug, unsafe, ranmem, cmdLineArgs);
    }


    // run utility function:
    protected static void exec(String binaryFilePath, boolean debug,
			       boolean unsafe, boolean ranmem,
			       String[] cmdLineArgs)
	throws IOException {

	SSM machine =
	    new SSM(binaryFilePath, cmdLineArgs, ranmem);
	// Safe mode is changed before any instruction runs, so it applies to the whole execution.
	if (unsafe) machine.setSafeMode(false);

	// execute with or without debugging:
	if (debug) {
	    System.out.println("=============================");
	    System.out.print(machine.dumpCode());
	    System.out.println("=============================");
	    BufferedReader in =
		new BufferedReader(new InputStreamReader(System.in));
	    while (! machine.isHalted()) {
		// trace:
		System.out.println("\nCall stack (bottom to top):\n" +
				   machine.dumpCallStack());
		System.out.println("Machine state:\n" +
				   machine.dumpState());

		// who's next:
		System.out.print("Enter to step: ");
		System.out.flush();
		String line = in.readLine();
		// End of standard input ends the debug session and leaves the machine unhalted.
		if (line == null) break;
		
		line = line.trim();
		int steps = 1;
		if (! line.isEmpty()) {
		    // A non-empty line that is not ">" with a valid number executes no steps, so "?"
		    // commands and unknown input only redisplay the state.
		    steps = 0;
		    
		    try{
			switch (line.charAt(0)) {
			case '>':
			    // step forward X instructions:
			    steps = Integer.parseInt(line.substring(1).trim());
			    break;
			case '?':
			    // dump memory at the given address:
			    char addr = (char) Integer.parseInt(line.substring(1).trim());
			    System.out.println("\nMemory contents:");
			    System.out.print(machine.dumpMemory(addr));
			    break;
			}
		    } catch (NumberFormatException e) {}
		}

		// Doit:
		for (int i = 0; ((i < steps) && (! machine.isHalted())); i++) {
		    machine.step();
		}
	    }
	} else {
	    machine.run();
	}
    }


    // check and report usage on command line:
    private static void checkUsage (java.util.List<String> argsList) {
	// check for valid number of command line arguments, bailing if
	// argument count is wrong:
	if (argsList.size() < 1) {
	    // Exits with status 1 only when no binary path is left after option removal.
	    System.out.println("Usage: java Exec [-mem=<integer>] [-debug]"
			       + " [-unsafe] [-version] <binary file path>"
			       + " [arg0 [arg1 [...]]]");
	    System.exit(1);
	}
    }
}
