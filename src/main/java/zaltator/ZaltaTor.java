package zaltator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Provides a static function for parsing a list of command
 * line arguments into a map of options to associated matchers,
 * while removing identified options from the input argument list.
 * Options are recognised by caller provided regular expressions;
 * the arguments that match none of them remain in the list.
 *
 */
public class ZaltaTor {

    /** <code>-version</code> option.  The leading '-' may be
     * repeated. */
    public static String VERSION_OPTION = "-+version";


    /** Parse a list of command line arguments into a dictionary of
     * option patterns to associated matchers for the arguments that
     * fully match them.
     *
     * @param args The list to scan for known "options" and any
     * associated values.  This list is modified by removing any
     * matched option.
     * @param patterns	The regular expression patterns of the options
     * to look for.  The patterns should be contiguous, e.g. if option
     * <pre>
     *      `-flag=[value]`
     * </pre>
     * Then the pattern should include the option and value part as in
     * <pre>
     *      `-flag=(.*)`
     * </pre>
     * Note that one matcher is returned for each matched pattern.
     * @return Pseudo-dictionary (Java Map&lt;&gt;) from option string
     * patterns to matchers for the matching arguments.  Passed-in
     * `args` has matched options removed. */
    public static Map<String,Matcher> options (List<String> args,
					       String... patterns) {
	Map<String,Matcher> options = new HashMap<String,Matcher>();
	int first = 0;		// always start at beginning.

	// grind through the whole enchilada:
	while (args.size() > first) {
	    boolean match = false;

	    // try match against each pattern:
	    for (String pattern: patterns) {
		String arg = args.get(first);
		// The pattern is recompiled for every argument and pattern pair, so the cost grows with
		// their product.
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(arg);

		// matches() requires the whole argument to fit the pattern, so "-debugx" is not taken as
		// "-debug".
		if (m.matches()) {
		    // matched option pattern.  Put it in the dictionary and
		    // remove from array of args:
		    options.put(pattern, m);
		    // first is not advanced after a removal, because the next argument shifts into the
		    // same index.
		    args.remove(first);
		    match = true;
		    // Each argument is consumed by at most one pattern, the first in the given order that
		    // matches.
		    break;
		}
	    }
	    // If no match, move on:
	    if (! match) first++;
	}
	
	return options;
    }


    /** Strip the extension from the file name of the file path,
     * returning base-path of file path argument.
     *
     * @param filePath	path to apply against.
     * @return base path of specified file.  E.g., if <code>filePath</code>
     * if "/tmp/my.dir/foo.c", then "/tmp/my.dir/foo" is returned.  On
     * Windows (e.g., "\tmp\my.dir\foo.c"), then "\tmp\my.dir\foo" is
     * returned. */
    public static String basePath(String filePath) {
	// getFileName() returns null for a root path such as "/", so the next line would throw.
	Path path = Paths.get(filePath);
	String f = path.getFileName().toString();
	// Everything from the first dot after a non-dot character is dropped, so "foo.tar.gz" becomes
	// "foo"; a name such as ".rc" or ".." stays whole.
	f = f.replaceFirst("(?<=[^.])\\..*", "");
	Path parent = path.getParent();
	if (parent != null) {
	    String p = parent.toString();
	    return Paths.get(p, f).toString();
	} else {
	    return f;
	}
    }


    /** Get the version information of the running application.
     *
     * @return Version information line, or "Version: UNKNOWN" if none
     * is found.
     * @exception IOException Unable to read version. */
    public static String getVersion () throws IOException{
	String manifestName = "META-INF/MANIFEST.MF";

	// look for the version file first:
	InputStream in =
	    ZaltaTor.class.getClassLoader().getResourceAsStream("SSM-version.txt");

	// ...or else the manifest:
	if (in == null) {
	    in =
		ZaltaTor.class.getClassLoader().getResourceAsStream(manifestName);
	}

	if (in != null) {
	    // Get the version line:
	    BufferedReader reader =
		new BufferedReader(new InputStreamReader(in,
							 StandardCharsets.UTF_8));
	    String line = reader.readLine();
	    while (line != null) {
		// Only a line with this prefix counts as the version; the line is returned whole,
		// including the prefix.
		if (line.startsWith("IN2009-Version:")) {
		    reader.close();
		    in.close();
		    return line;
		}

		line = reader.readLine();
	    }
	    reader.close();
	}
	
	return "Version: UNKNOWN";
    }
}
