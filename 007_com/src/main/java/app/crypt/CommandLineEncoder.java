package app.crypt;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a command line whose arguments are joined by a separator (so that arguments holding
 * spaces, such as paths, stay whole) into the argument array a process is started with. Empty
 * arguments are dropped.
 */
final class CommandLineEncoder {

	private final String commandLine;
	private final String separator;

	CommandLineEncoder(String commandLine, String separator) {
		this.commandLine = commandLine;
		this.separator = separator;
	}

	final String[] encode() {
		List<String> args = new ArrayList<String>();
		int start = 0;
		int pos;
		while ((pos = commandLine.indexOf(separator, start)) >= 0) {
			addArgument(args, commandLine.substring(start, pos));
			start = pos + separator.length();
		}
		addArgument(args, commandLine.substring(start));
		return args.toArray(new String[args.size()]);
	}

	private static void addArgument(List<String> args, String arg) {
		if (arg.length() > 0) {
			args.add(arg);
		}
	}
}
