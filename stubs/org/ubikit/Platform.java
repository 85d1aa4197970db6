// Stand-in for the home-automation platform and its EnOcean driver: holds the items
// (it is the RootPhysicalEnvironmentModelService) and answers the driver's events on the gate.
// Its main does the host's part: starts the App, serves its API and reads teach-in lines.
package org.ubikit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.ubikit.PhysicalEnvironmentItem.Type;
import org.ubikit.event.EventGate;
import org.ubikit.pem.event.AddItemEvent;
import org.ubikit.pem.event.EnterPairingModeEvent;
import org.ubikit.pem.event.ExitPairingModeEvent;
import org.ubikit.pem.event.ItemAddedEvent;
import org.ubikit.pem.event.ItemAddingFailedEvent;
import org.ubikit.pem.event.ItemDroppedEvent;
import org.ubikit.pem.event.NewItemEvent;
import org.ubikit.service.RootPhysicalEnvironmentModelService;

import fr.teldaro.apps.test.impl.App;
import fr.teldaro.apps.test.impl.APIServlet;

public class Platform implements RootPhysicalEnvironmentModelService, AddItemEvent.Listener, EnterPairingModeEvent.Listener, ExitPairingModeEvent.Listener {

	public static final int UNKNOWN_DEVICE = 1;

	private final EventGate eventGate;
	private final Map<String, PhysicalEnvironmentItem> items = new ConcurrentHashMap<String, PhysicalEnvironmentItem>();
	/** devices taught in during pairing mode, not added yet */
	private final Map<String, NewItemEvent> newDevices = new ConcurrentHashMap<String, NewItemEvent>();
	private volatile boolean pairingMode;

	public static void main(String[] args) throws Exception {
		EventGate eventGate = new EventGate();
		Platform platform = new Platform(eventGate);
		App app = new App(eventGate);
		Server server = serve(app.start(platform), Integer.getInteger("port", 8080));
		Runtime.getRuntime().addShutdownHook(new Thread(app::stop));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] words = line.trim().split("\\s+");
			try {
				platform.teachIn(words[0], Type.valueOf(words[1]), Arrays.copyOfRange(words, 2, words.length));
			}
			catch (RuntimeException e) {
				System.err.println("usage: <enocean-id> <TYPE> <capability> [<capability>...], TYPE in " + Arrays.toString(Type.values()));
			}
		}
		server.join();
	}

	/** Serves the servlet under /api/* on the port (0: any free one). */
	public static Server serve(APIServlet servlet, int port) throws Exception {
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(servlet), "/api/*");
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}

	public Platform(EventGate eventGate) {
		this.eventGate = eventGate;
		eventGate.addListener(this);
	}

	/** A device sends its teach-in telegram. */
	public void teachIn(String enoceanId, Type type, String... capabilities) {
		if (!pairingMode)
			return;
		NewItemEvent event = new NewItemEvent(enoceanId, type, capabilities);
		newDevices.put(enoceanId, event);
		eventGate.postEvent(event);
	}

	@Override
	public void onEvent(EnterPairingModeEvent event) {
		pairingMode = true;
	}

	@Override
	public void onEvent(ExitPairingModeEvent event) {
		pairingMode = false;
	}

	@Override
	public void onEvent(AddItemEvent event) {
		NewItemEvent device = newDevices.remove(event.getSourceItemUID());
		if (device == null) {
			eventGate.postEvent(new ItemAddingFailedEvent(event.getSourceItemUID(), UNKNOWN_DEVICE, "no device taught in with this id"));
			return;
		}
		PhysicalEnvironmentItem item = new PhysicalEnvironmentItem(device.getSourceItemUID(), device.getItemType(), event.getCapabilities(), event.getProperties(), eventGate);
		items.put(item.getUID(), item);
		eventGate.postEvent(new ItemAddedEvent(item));
	}

	@Override
	public Collection<PhysicalEnvironmentItem> getAllItems() {
		return items.values();
	}

	@Override
	public PhysicalEnvironmentItem getItem(String uid) {
		return items.get(uid);
	}

	@Override
	public void removeItem(String uid) {
		if (items.remove(uid) != null)
			eventGate.postEvent(new ItemDroppedEvent(uid));
	}
}
