/*
 * End-to-end tests of App's HTTP API: before each test a fresh event gate and stub Platform are
 * built, one sensor item is added through a full pairing round, and only then is the App created
 * and its servlet served by Jetty. Tests drive devices with platform.teachIn and the API with
 * java.net.http requests, then check JSON bodies and status codes. Because the held item exists
 * before the App does, startListsItemsHeldBefore checks that the item list includes items the
 * platform already had at start.
 */
package fr.teldaro.apps.test.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.ubikit.PhysicalEnvironmentItem.Type;
import org.ubikit.Platform;
import org.ubikit.event.EventGate;
import org.ubikit.pem.event.AddItemEvent;
import org.ubikit.pem.event.EnterPairingModeEvent;
import org.ubikit.pem.event.ExitPairingModeEvent;

class AppTest {

	/**
	 * Id of the item added during setup, before the App is created.
	 */
	private static final String HELD = "01000001";

	private final HttpClient client = HttpClient.newHttpClient();
	private EventGate eventGate;
	private Platform platform;
	private App app;
	private Server server;

	@BeforeEach
	void start() throws Exception {
		// Each test gets its own gate, so listeners from earlier tests never receive these events.
		eventGate = new EventGate();
		platform = new Platform(eventGate);
		// an item the platform holds before the application starts
		eventGate.postEvent(new EnterPairingModeEvent());
		// Platform.teachIn returns early outside pairing mode, so this call only counts because of
		// the enter event posted just before it.
		platform.teachIn(HELD, Type.SENSOR, "temperature");
		// The stub Platform answers this by moving the taught-in device into its items with the
		// name "hall".
		AddItemEvent held = new AddItemEvent(HELD, new JSONObject("{\"name\":\"hall\"}"));
		held.addCapabilities(new String[] {"temperature"});
		eventGate.postEvent(held);
		// Leaves pairing mode so teach-ins in a test are ignored until it posts enter-pairing-mode
		// itself.
		eventGate.postEvent(new ExitPairingModeEvent());

		app = new App(eventGate);
		// Port 0 lets Jetty take any free port, which uri reads back from the first connector.
		server = Platform.serve(app.start(platform), 0);
	}

	@AfterEach
	void stopServer() throws Exception {
		server.stop();
	}

	private URI uri(String path) {
		return URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/api/" + path);
	}

	private HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(uri(path)).build(), BodyHandlers.ofString());
	}

	private HttpResponse<String> post(String path, String json) throws Exception {
		return client.send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
				.POST(BodyPublishers.ofString(json)).build(), BodyHandlers.ofString());
	}

	private JSONObject items() throws Exception {
		// Uses "init" so a JSON body comes back; in pairingModeListsNewDevices a repeated request
		// without it answers 304.
		return new JSONObject(get("get-item-list?init").body());
	}

	@Test
	void pairingModeListsNewDevices() throws Exception {
		post("enter-pairing-mode", "");
		// Two capabilities make capability-selection "YES", since NewItemEvent gives YES only for
		// more than one.
		platform.teachIn("0180A1B2", Type.SWITCH, "on-off", "dimmer");
		JSONObject device = new JSONObject(get("get-new-item-list").body()).getJSONObject("0180A1B2");
		assertEquals("0180A1B2", device.getString("enocean-id"));
		assertEquals("SWITCH", device.getString("device-type"));
		assertEquals("[\"on-off\",\"dimmer\"]", device.getJSONArray("capabilities").toString());
		assertEquals("YES", device.getString("capability-selection"));
		// The same request again, without init, answers 304 instead of a body.
		assertEquals(304, get("get-new-item-list").statusCode());

		post("exit-pairing-mode", "");
		// Outside pairing mode this teach-in is dropped, so even a request with init does not list
		// the device.
		platform.teachIn("0180A1B3", Type.SWITCH, "on-off");
		assertFalse(new JSONObject(get("get-new-item-list?init").body()).has("0180A1B3"));
	}

	@Test
	void addItemMakesNewDeviceAnItem() throws Exception {
		post("enter-pairing-mode", "");
		platform.teachIn("0180A1B2", Type.SWITCH, "on-off", "dimmer");
		// Picks one of the two capabilities, and the resulting item lists only "dimmer".
		assertEquals(200, post("add-item", "{\"deviceId\":\"0180A1B2\",\"capability\":\"dimmer\",\"properties\":{\"name\":\"lamp\"}}").statusCode());
		assertEquals("{}", get("get-new-item-list").body());
		JSONObject item = items().getJSONObject("0180A1B2");
		assertEquals("[\"dimmer\"]", item.getJSONArray("capabilities").toString());
		assertEquals("lamp", item.getJSONObject("properties").getString("name"));
	}

	@Test
	void addItemGetsItsOwnResponseAfterAnAddingElsewhere() throws Exception {
		post("enter-pairing-mode", "");
		platform.teachIn("0180A1B2", Type.SWITCH, "on-off");
		platform.teachIn("0180A1B3", Type.SWITCH, "on-off");
		// another application adds a device: no request waits for that response
		AddItemEvent other = new AddItemEvent("0180A1B3", new JSONObject());
		other.addCapabilities(new String[] {"on-off"});
		eventGate.postEvent(other);
		assertEquals(200, post("add-item", "{\"deviceId\":\"0180A1B2\",\"capability\":\"on-off\",\"properties\":{}}").statusCode());
	}

	@Test
	void addItemRejectsUnknownDeviceAndBadBody() throws Exception {
		// 0180FFFF was never taught in, so the Platform posts an ItemAddingFailedEvent and the API
		// answers 400.
		HttpResponse<String> unknown = post("add-item", "{\"deviceId\":\"0180FFFF\",\"capability\":\"dimmer\",\"properties\":{}}");
		assertEquals(400, unknown.statusCode());
		assertTrue(unknown.body().startsWith("Cannot add the device."));
		HttpResponse<String> notJson = post("add-item", "lamp");
		assertEquals(400, notJson.statusCode());
		assertTrue(notJson.body().startsWith("Invalid data: not well-formed JSON"));
	}

	@Test
	void startListsItemsHeldBefore() throws Exception {
		assertEquals("hall", items().getJSONObject(HELD).getJSONObject("properties").getString("name"));
	}

	@Test
	void updateItemPropertiesShowsInItemList() throws Exception {
		post("update-item-properties", "{\"deviceId\":\"" + HELD + "\",\"properties\":{\"name\":\"kitchen\"}}");
		assertEquals("kitchen", items().getJSONObject(HELD).getJSONObject("properties").getString("name"));
	}

	@Test
	void dropItemRemovesIt() throws Exception {
		// Platform.removeItem posts an ItemDroppedEvent only when the id is held.
		post("drop-item", "{\"deviceId\":\"" + HELD + "\"}");
		assertFalse(items().has(HELD));
	}

	@Test
	void unknownPathAnswersNotFound() throws Exception {
		// Near-miss paths of real endpoints must answer 404, not be matched loosely.
		assertEquals(404, get("get-items").statusCode());
		assertEquals(404, post("add-items", "{}").statusCode());
	}

	@Test
	void stopEmptiesBothLists() throws Exception {
		post("enter-pairing-mode", "");
		platform.teachIn("0180A1B2", Type.SWITCH, "on-off");
		// Both lists must read "{}" afterwards, even though a device was taught in and HELD is
		// still held by the platform.
		app.stop();
		assertEquals("{}", get("get-new-item-list").body());
		assertEquals("{}", get("get-item-list").body());
	}
}
