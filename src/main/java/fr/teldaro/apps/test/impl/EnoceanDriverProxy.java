/*
 * Bridges the HTTP layer and the driver through an event gate: commands go out as posted events,
 * and an inner listener turns driver events into JSON descriptions cached in two maps, newItems
 * for devices discovered while pairing and items for devices already added. Each map has a
 * volatile flag that is set when the listener changes it and cleared when its getter builds a
 * snapshot, which lets callers answer 'not modified'. Adding is the one round trip: addItem posts
 * an AddItemEvent and blocks on a one-slot queue that the listener fills with the matching answer.
 * setPemService seeds the items map from the model service, which dropItem and
 * updateItemProperties also use.
 */
package fr.teldaro.apps.test.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ubikit.AbstractPhysicalEnvironmentModelEvent;
import org.ubikit.Logger;
import org.ubikit.PhysicalEnvironmentItem;
import org.ubikit.event.EventGate;
import org.ubikit.pem.event.AddItemEvent;
import org.ubikit.pem.event.EnterPairingModeEvent;
import org.ubikit.pem.event.ExitPairingModeEvent;
import org.ubikit.pem.event.ItemAddedEvent;
import org.ubikit.pem.event.ItemAddingFailedEvent;
import org.ubikit.pem.event.ItemDroppedEvent;
import org.ubikit.pem.event.ItemPropertiesUpdatedEvent;
import org.ubikit.pem.event.NewItemEvent;
import org.ubikit.service.RootPhysicalEnvironmentModelService;

public class EnoceanDriverProxy {
	
	/**
	 * Result of addItem: OK on ItemAddedEvent; FAILED on timeout, a driver failure or an
	 * unexpected event type; INTERRUPTED if the waiting thread is interrupted.
	 */
	public enum AddingResponseStatus {OK, INTERRUPTED, FAILED};
	
	private static final long ADDING_TIMEOUT = 10; // seconds to wait for the driver's response
	
	private final EventGate eventGate;
	
	private final Map<String, JSONObject> newItems;
	private volatile boolean newItemUpdateSinceLastView;
	
	private final Map<String, JSONObject> items;
	private volatile boolean itemUpdateSinceLastView;
	
	/**
	 * Capacity 1: offer drops an event when one is already waiting, so at most one answer is
	 * buffered, and addItem clears it before posting so a stale answer from an earlier call is not
	 * read.
	 */
	private final BlockingQueue<AbstractPhysicalEnvironmentModelEvent> addingEventResponseQueue;
	private final Object addingLock = new Object(); // one adding at a time, as responses share the queue
	
	/**
	 * Null until setPemService is called; dropItem does nothing while it is null.
	 */
	private RootPhysicalEnvironmentModelService pemService;
	
	EnoceanDriverProxy(EventGate eventGate) {
		
		pemService = null;
		
		// Both flags start true so the first poll of either list gets content even if nothing has
		// arrived yet.
		newItemUpdateSinceLastView = true;
		itemUpdateSinceLastView = true;
		
		this.eventGate = eventGate;
		eventGate.addListener(new EventListener());
		this.newItems = Collections.synchronizedMap(new HashMap<String, JSONObject>());
		this.items = Collections.synchronizedMap(new HashMap<String, JSONObject>());
		addingEventResponseQueue = new ArrayBlockingQueue<AbstractPhysicalEnvironmentModelEvent>(1);
	}
	
	public void setPemService(RootPhysicalEnvironmentModelService pemService) {
		this.pemService = pemService;
		// Setting a service rebuilds the known-items cache from every item it holds; passing null
		// keeps the current cache.
		if (pemService != null)
			setKnownItems(pemService.getAllItems());
	}
	
	public void reset() {
		
		// Restores the constructor state: empty caches, both flags set so clients reload, and any
		// buffered adding answer discarded.
		newItems.clear();
		items.clear();
		newItemUpdateSinceLastView = true;
		itemUpdateSinceLastView = true;
		addingEventResponseQueue.clear();
	}
	
	public void enterPairingMode() {
		eventGate.postEvent(new EnterPairingModeEvent());
	}
	
	public void exitPairingMode() {
		eventGate.postEvent(new ExitPairingModeEvent());
	}
	
	public boolean hasNewItemsBeenUpdated() {
		// Reads under the same monitor the listener and getters use, so a check does not
		// interleave with a snapshot that is clearing the flag.
		synchronized(this) {
			return newItemUpdateSinceLastView;
		}
	}
	
	public boolean hasItemsBeenUpdated() {
		synchronized(this) {
			return itemUpdateSinceLastView;
		}
	}
	
	public JSONObject getNewItems() {
		synchronized(this) {
			JSONObject result = new JSONObject();
			try {
				// Copies each entry into a fresh JSONObject keyed by device ID while holding the
				// proxy lock, so listener updates cannot change the map mid-iteration; the list is
				// then marked as viewed.
				Iterator<String> it = newItems.keySet().iterator();
				while (it.hasNext()) {
					String elem = it.next();
					result.put(elem, newItems.get(elem)); // elem is an enocean id serialized in a string in order to be used as a JSONObject key
				}
			}
			catch (JSONException jse) {
				Logger.error(LC.gi(), this, "Cannot construct a JSONObject that contains description of new items.", jse);
			}
			newItemUpdateSinceLastView = false;
			return result;
		}
	}
	
	public AddingResponseStatus addItem(String deviceId, String capability, JSONObject properties) {
		
		// prepare an item adding event
		AddItemEvent addItemEvent = new AddItemEvent(deviceId, properties);
    	// Exactly one capability is sent: the one passed in by the caller.
    	String[] selectedCapability = new String[1];
    	selectedCapability[0] = capability;
    	addItemEvent.addCapabilities(selectedCapability);
		
    	AbstractPhysicalEnvironmentModelEvent response = null;
    	
    	// addingLock serialises callers so two adds never share the one-slot queue; the wait does
    	// not hold the proxy monitor, so the listener can still update the caches and fill the
    	// queue.
    	synchronized(addingLock) {
    		addingEventResponseQueue.clear();
    		eventGate.postEvent(addItemEvent);
    		
    		try {
    		    // wait either successful event or failed event
    			while ((response == null) || (!response.getSourceItemUID().equals(deviceId))) {
    				// blocking, until the driver answers or the time is up
    				response = addingEventResponseQueue.poll(ADDING_TIMEOUT, TimeUnit.SECONDS);
    				// Each poll waits up to ADDING_TIMEOUT (10 s); an answer for another device is
    				// discarded and the wait restarts, so the total wait can exceed 10 s when
    				// unrelated answers arrive.
    				if (response == null) {
    					Logger.error(LC.gi(), this, "No response from the EnOcean driver for item " + deviceId);
    					return AddingResponseStatus.FAILED;
    				}
    			}
    		}
    		catch (InterruptedException ie) {
    			return AddingResponseStatus.INTERRUPTED;
    		}
    	}
    	
    	// The loop only exits with an event for deviceId, so its type decides the result.
    	if (response instanceof ItemAddedEvent) {
    		// item has been successfuly added
    		return AddingResponseStatus.OK;
    	}
    	else if (response instanceof ItemAddingFailedEvent) {
    		// item has not been added because of an error
    		ItemAddingFailedEvent failedEvent = (ItemAddingFailedEvent)response;
    		Logger.error(LC.gi(), this, "Cannot add item: " + failedEvent.getErrorCode() + " - " + failedEvent.getReason());
    		return AddingResponseStatus.FAILED;
    	}
    	
    	Logger.error(LC.gi(), this, "Item adding failed because of an unknown reason: " + response.toString());
    	return AddingResponseStatus.FAILED;
	}
	
	public void dropItem(String deviceId) {
		
		if (pemService != null)
			pemService.removeItem(deviceId);
	}
	
	public void updateItemProperties(String deviceId, JSONObject properties) {
		
		// Changes go to the model item; the cached copy is refreshed when the resulting
		// ItemPropertiesUpdatedEvent reaches the listener.
		PhysicalEnvironmentItem item = pemService.getItem(deviceId);
		if (item != null) {
			
			item.setPropertiesFromJSONObject(properties);
		}
	}
	
	public JSONObject getItems() {
		synchronized(this) {
			JSONObject result = new JSONObject();
			try {
				Iterator<String> it = items.keySet().iterator();
				while (it.hasNext()) {
					String elem = it.next();
					result.put(elem, items.get(elem)); // elem is an enocean id serialized in a string in order to be used as a JSONObject key
				}
			}
			catch (JSONException jse) {
				Logger.error(LC.gi(), this, "Cannot construct a JSONObject that contains description of items.", jse);
			}
			itemUpdateSinceLastView = false;
			return result;
		}
	}
	
	/**
	 * Each entry holds enocean-id, device-type, capabilities, properties and configuration, the
	 * same fields built for ItemAddedEvent, so both sources look alike to clients; an item whose
	 * JSON fails is logged and left out.
	 */
	private void setKnownItems(Collection<PhysicalEnvironmentItem> items) {
		
		this.items.clear();
		Iterator<PhysicalEnvironmentItem> it = items.iterator();
		while (it.hasNext()) {
			PhysicalEnvironmentItem item = it.next();
			JSONObject item_ = new JSONObject();
			try {
				item_.put("enocean-id", item.getUID());
				item_.put("device-type", item.getType().name());
				item_.put("capabilities", item.getCapabilitiesAsJSON());
				JSONObject properties = item.getPropertiesAsJSONObject();
				item_.put("properties", properties);
				item_.put("configuration", item.getConfigurationAsJSON());
				this.items.put(item.getUID(), item_);
				itemUpdateSinceLastView = true;
			}
			catch (JSONException jse) {
				Logger.error(LC.gi(), this, "Cannot construct a JSONObject from database data.", jse);
			}
		}
	}
	
	private class EventListener implements NewItemEvent.Listener, ItemAddedEvent.Listener, ItemAddingFailedEvent.Listener, ItemDroppedEvent.Listener, ItemPropertiesUpdatedEvent.Listener {
	  
		@Override
		public void onEvent(NewItemEvent event) {
			
			synchronized(EnoceanDriverProxy.this) {
				
				// A repeated announcement of a device already listed is ignored, so its first
				// description is kept until the item is added.
				JSONObject item = newItems.get(event.getSourceItemUID());
				if (item == null) { // item not already received
					item = new JSONObject();
					try {
						item.put("enocean-id", event.getSourceItemUID());
						item.put("device-type", event.getItemType().name());
						JSONArray capabilities = new JSONArray();
						for (String capability : event.getCapabilities()) {
							capabilities.put(capability);
						}
						item.put("capabilities", capabilities);
						item.put("capability-selection", event.doesCapabilitiesHaveToBeSelected().name());
						newItems.put(event.getSourceItemUID(), item);
						newItemUpdateSinceLastView = true;
					}
					catch (JSONException jse) {
						Logger.error(LC.gi(), this, "Cannot construct a JSONObject from NewItemEvent.", jse);
					}
				}
			}
		}

		@Override
		public void onEvent(ItemAddedEvent event) {
			
			synchronized(EnoceanDriverProxy.this) {
				
				// An added device leaves the pending list and enters the known list, with both
				// flags raised so both views refresh.
				newItems.remove(event.getSourceItemUID());
				newItemUpdateSinceLastView = true;
				
				JSONObject item = new JSONObject();
				try {
					item.put("enocean-id", event.getSourceItemUID());
					item.put("device-type", event.getItemType().name());
					JSONArray capabilities = new JSONArray();
					for (String capability : event.getCapabilities()) {
						capabilities.put(capability);
					}
					item.put("capabilities", capabilities);
					item.put("properties", event.getUserProperties());
					item.put("configuration", event.getConfiguration());
					items.put(event.getSourceItemUID(), item);
					itemUpdateSinceLastView = true;
					
					// Offered only after the cache is updated, so a client polling after addItem
					// returns OK sees the item; if building the JSON fails, nothing is offered and
					// addItem ends with FAILED on timeout.
					addingEventResponseQueue.offer(event);
				}
				catch (JSONException jse) {
					Logger.error(LC.gi(), this, "Cannot construct a JSONObject from ItemAddedEvent.", jse);
				}
			}
		}

		@Override
		public void onEvent(ItemAddingFailedEvent event) {
			
			// Failures change no cache, so they go straight to the waiting addItem without taking
			// the proxy lock.
			addingEventResponseQueue.offer(event);
		}

		@Override
		public void onEvent(ItemDroppedEvent event) {
			
			synchronized(EnoceanDriverProxy.this) {
				items.remove(event.getSourceItemUID());
				itemUpdateSinceLastView = true;
			}
		}

		@Override
		public void onEvent(ItemPropertiesUpdatedEvent event) {
			
			// Only items already cached are refreshed, and the new properties are re-read from the
			// model service rather than taken from the event.
			JSONObject item = items.get(event.getSourceItemUID());
			if (item != null) {
				PhysicalEnvironmentItem item_ = pemService.getItem(event.getSourceItemUID());
				if (item_ != null) {
					try {
						item.put("properties", item_.getPropertiesAsJSONObject());
						itemUpdateSinceLastView = true;
					}
					catch (JSONException jse) {
						Logger.error(LC.gi(), this, "Cannot update device properties in the proxy cache.", jse);
					}
				}
			}
		}
	}
}
