// Stand-in for the platform's org.ubikit API: only what this application calls.
package org.ubikit;

public interface LoggerConfigurator {

	boolean debug();

	String bundleName();
}
