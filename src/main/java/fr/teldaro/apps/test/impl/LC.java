package fr.teldaro.apps.test.impl;

import org.ubikit.LoggerConfigurator;

/**
 * 
 * LC means Logger Configurator
 * 
 */
public final class LC implements LoggerConfigurator {
	
	public static final boolean debug = Boolean.parseBoolean(System.getProperty("fr.teldaro.apps.test.debug"));
	
	/** Name used by the logs for this bundle */
	private static final String bundleName				= "APP-test";
	
	// LC MANAGEMENT
	private static final LoggerConfigurator instance	= new LC();
	
	private LC() {}
	
	public static LoggerConfigurator gi() {
	    return instance;
	}
    
	// LoggerConfigurator interface
	@Override
    public boolean debug() {
    	return debug;
    }
	
	@Override
    public String bundleName() {
    	return bundleName;
    }
}
