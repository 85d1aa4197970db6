package fr.teldaro.apps.test.impl;

import org.ubikit.event.EventGate;
import org.ubikit.service.RootPhysicalEnvironmentModelService;

/**
 * 
 * Application entry point, created and started by the platform
 * 
 */
public class App {
	
	private final EnoceanDriverProxy proxy;
	private final APIServlet servlet;
	
	public App(EventGate eventGate) {
		proxy = new EnoceanDriverProxy(eventGate);
		servlet = new APIServlet(proxy);
	}
	
	/** @return the servlet for the platform to serve */
	public APIServlet start(RootPhysicalEnvironmentModelService pemService) {
		proxy.setPemService(pemService);
		return servlet;
	}
	
	public void stop() {
		proxy.setPemService(null);
		proxy.reset();
	}
}
