// Stand-in for the platform's org.ubikit API: prints each line to standard error.
package org.ubikit;

public final class Logger {

	private Logger() {}

	public static void info(LoggerConfigurator lc, Object source, String message) {
		System.err.println("[" + lc.bundleName() + "] INFO " + source.getClass().getSimpleName() + ": " + message);
	}

	public static void error(LoggerConfigurator lc, Object source, String message) {
		System.err.println("[" + lc.bundleName() + "] ERROR " + source.getClass().getSimpleName() + ": " + message);
	}

	public static void error(LoggerConfigurator lc, Object source, String message, Throwable t) {
		error(lc, source, message + " (" + t + ")");
	}
}
