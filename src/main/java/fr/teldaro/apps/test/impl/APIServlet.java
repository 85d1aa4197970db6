/*
 * Exposes an HTTP API over an EnoceanDriverProxy. GET requests poll the proxy's cached lists of
 * newly discovered and known items as JSON, and POST requests switch pairing mode or add, drop and
 * update items. Each handler splits the path info on "/" and dispatches on its second element, so
 * "/get-item-list" yields ["", "get-item-list"] and s_path[1] is the command. Any unmatched or
 * missing path ends in 404.
 */
package fr.teldaro.apps.test.impl;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.ubikit.Logger;

public class APIServlet extends HttpServlet {

	private static final long serialVersionUID = -8157250138216795239L;

	/**
	 * Shared by every request thread; the proxy holds the item caches and the 'updated since last
	 * view' flags that GET checks and its getters clear.
	 */
	private final EnoceanDriverProxy proxy;
	
	public APIServlet(EnoceanDriverProxy proxy) {
		super();
		this.proxy = proxy;
	}
	
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    	
    	// get servlet path
    	String[] s_path = (request.getPathInfo() != null) ? request.getPathInfo().split("/") : null;
    	
    	// A null path info (servlet root) or a bare "/" (which splits to an empty array) both fall
    	// through to 404.
    	if ((s_path != null) && (s_path.length > 1)) {
    		
    		if (s_path[1].equals("get-new-item-list")) {
    			
    			// Conditional polling: 304 is sent unless the list changed since the last
    			// getNewItems call or the client passes an init parameter of any value. The flag
    			// is shared, so once one client has fetched, others get 304 until the next change
    			// unless they send init.
    			if (!proxy.hasNewItemsBeenUpdated() && (request.getParameter("init") == null)) {
    				// nothing has been updated since last view
    				// send not modified response
    				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED); // no content is sent
    				return;
    			}
    			
    			response.addHeader("Content-Type", "application/json; charset=UTF-8");
    			// The JSON object maps each device ID to its description; the bytes are encoded in
    			// UTF-8 to match the declared charset.
    			response.getOutputStream().write(proxy.getNewItems().toString().getBytes("UTF-8"));
    			return; // request successfully treated
    		}
    		else if (s_path[1].equals("get-item-list")) {
    			
    			// Same rule as above, using the known-items flag that getItems clears.
    			if (!proxy.hasItemsBeenUpdated() && (request.getParameter("init") == null)) {
    				// nothing has been updated since last view
    				// send not modified response
    				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED); // no content is sent
    				return;
    			}
    			
    			response.addHeader("Content-Type", "application/json; charset=UTF-8");
    			response.getOutputStream().write(proxy.getItems().toString().getBytes("UTF-8"));
    			return; // request successfully treated
    		}
    	}
    	
    	response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }
    
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    	
    	// get servlet path
    	String[] s_path = (request.getPathInfo() != null) ? request.getPathInfo().split("/") : null;
    	
    	// The whole body is read before dispatch, even for the pairing commands that ignore it;
    	// readLine drops line terminators, so a multi-line JSON body is joined into one line,
    	// which the JSON parser still accepts.
    	BufferedReader br = request.getReader();
    	String body = "";
    	String line = br.readLine();
    	while (line != null) {
    		body += line;
    		line = br.readLine();
    	}
    	Logger.info(LC.gi(), this, "Request encoding: " + request.getCharacterEncoding());
    	
    	if ("UTF-8".equals(request.getCharacterEncoding())) {
    		body = new String(body.getBytes("UTF-8"), "UTF-8");
    	}
    	
    	
    	if ((s_path != null) && (s_path.length > 1)) {
    		
    		// Pairing commands only post an event to the driver and answer with an empty 200;
    		// devices found while pairing show up later through get-new-item-list.
    		if (s_path[1].equals("enter-pairing-mode")) {
    			
    			response.addHeader("Content-Type", "text/plain");
    			proxy.enterPairingMode();
    			return; // request successfully treated
    		}
    		else if (s_path[1].equals("exit-pairing-mode")) {
    			
    			response.addHeader("Content-Type", "text/plain");
    			proxy.exitPairingMode();
    			return; // request successfully treated
    		}
    		else if (s_path[1].equals("add-item")) {
    			
    			// The content type is matched loosely: any value containing "json", e.g.
    			// "application/json; charset=UTF-8", passes, while a missing header gives 400.
    			if ((request.getContentType() != null) && (request.getContentType().indexOf("json") != -1)) {
    				
    				try {
 
    				    JSONObject parameter = new JSONObject(body);
    				    // addItem blocks until the driver answers or the proxy's timeout runs out;
    				    // deviceId, capability and properties are all required, and a missing one
    				    // throws JSONException, which gives 400.
    				    EnoceanDriverProxy.AddingResponseStatus status = proxy.addItem(parameter.getString("deviceId"), parameter.getString("capability"), parameter.getJSONObject("properties"));
    				    // OK leaves the default 200 with an empty body; only FAILED and
    				    // INTERRUPTED set an error status and message.
    				    switch (status) {
							case FAILED: response.setStatus(HttpServletResponse.SC_BAD_REQUEST); response.getWriter().write("Cannot add the device. It seems that the provided device ID has no match in the system."); break;
							case INTERRUPTED: response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); response.getWriter().write("Internal mess: Thread was interrupted while waiting a response from the EnOcean driver");
							default:break;
    				    }
    				}
    				catch (JSONException jse) {
    				    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    				    response.getWriter().write("Invalid data: not well-formed JSON or missing data");
    				}
    			}
    			else {
    				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    				response.getWriter().write("Invalid data: unsupported content-type");
    			}
    			return;
    		}
    		else if (s_path[1].equals("drop-item")) {
    			
    			if ((request.getContentType() != null) && (request.getContentType().indexOf("json") != -1)) {
    				
    				try {
 
    				    JSONObject parameter = new JSONObject(body);
    				    // Answers 200 at once; the cached item list changes only when the driver's
    				    // ItemDroppedEvent reaches the proxy.
    				    proxy.dropItem(parameter.getString("deviceId"));
    				}
    				catch (JSONException jse) {
    				    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    				    response.getWriter().write("Invalid data: not well-formed JSON or missing data");
    				}
    			}
    			else {
    				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    				response.getWriter().write("Invalid data: unsupported content-type");
    			}
    			return;
    		}
    		else if (s_path[1].equals("update-item-properties")) {
    			
    			if ((request.getContentType() != null) && (request.getContentType().indexOf("json") != -1)) {
    				
    				try {
 
    				    JSONObject parameter = new JSONObject(body);
    				    // An unknown deviceId is ignored by the proxy and still answered with 200.
    				    proxy.updateItemProperties(parameter.getString("deviceId"), parameter.getJSONObject("properties"));
    				}
    				catch (JSONException jse) {
    				    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    				    response.getWriter().write("Invalid data: not well-formed JSON or missing data");
    				}
    			}
    			else {
    				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    				response.getWriter().write("Invalid data: unsupported content-type");
    			}
    			return;
    		}
    	}
    	
    	response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }
}
