/*
 * Runs an embedded HTTP server for testing when the main class enables it, and overlays the
 * server's address on the current activity. start wires the server's root context to serve through
 * reflection. serve returns the bundled index page for each request and forwards query parameters
 * to native code as a JSON string when the path contains "action". ip picks the address shown on
 * screen.
 */
package com.pelvotix.diamonddash;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Map;

import net.freeutils.httpserver.HTTPServer;

import org.json.JSONObject;

public class WebServerTesting{

	private final static boolean WEBSERVER_TESTING_DISABLED = false;

	private final static int WEBSERVER_TESTING_PORT = 8080;

	/**
	 * Set by start and read by serve; when false, serve sends no response and returns 0.
	 */
	private static boolean enableWebserver = false;

	public WebServerTesting(){}

	public void start(){
		enableWebserver = DiamondDashMain.isWebServerEnabled();

		if(enableWebserver){
			// Created before the try so both catch blocks can put the error text on it.
			final TextView valueTV = new TextView(DiamondDashMain.context);

			HTTPServer httpServer = new HTTPServer(WEBSERVER_TESTING_PORT);

			try{
				HTTPServer.VirtualHost host =
					httpServer.getVirtualHost(null);

				// "serve" is looked up by name and dispatched reflectively by the server
				Method methodHandler =
					WebServerTesting.this.getClass().getMethod("serve", HTTPServer.Request.class, HTTPServer.Response.class);
				host.setAllowGeneratedIndex(true);
				host.addContext("/", new HTTPServer.MethodContextHandler(methodHandler, this));

				httpServer.start();

				Activity activity = (Activity) DiamondDashMain.getActivityContext();

				RelativeLayout relativeLayout = new RelativeLayout(DiamondDashMain.context);
				activity.addContentView(relativeLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

				InetAddress localhost = ip();
				if(localhost != null){
					valueTV.setText("http:/" + localhost.toString() + ":" + WEBSERVER_TESTING_PORT);
				}else{
					valueTV.setText("No IP!");
				}

				valueTV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				relativeLayout.addView(valueTV);
			}catch(IOException e){
				// The overlay layout may not be attached yet, so the label is added straight to
				// the activity.
				valueTV.setText("Error! " + e.getMessage());
				((Activity) DiamondDashMain.getActivityContext()).addContentView(valueTV, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				e.printStackTrace();
			}catch(NoSuchMethodException e){
				valueTV.setText("Error! " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lines are joined without their line breaks; if reading fails, whatever was read so far is
	 * returned.
	 */
	private String getFileString(int resourceId){
		String returnValue = "";
		InputStream is = DiamondDashMain.context.getResources().openRawResource(resourceId);
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String readLine = "";
		try{
			while((readLine = br.readLine()) != null){
				returnValue += readLine;
			}
			br.close();
		}catch(IOException e){
			e.printStackTrace();
		}

		return returnValue;
	}

	public int serve(HTTPServer.Request req, HTTPServer.Response res){
		if(enableWebserver){
			String htmlData = getFileString(R.raw.index);
			String path;
			try{
				path = req.getURI().getPath();

				Map<String, String> params = req.getParams();
				// The match is anywhere in the path, so "/action?x=1" forwards {"x":"1"}, while a
				// request with no parameters only gets the page.
				if(path.contains("action") && params.size() > 0){
					JSONObject jsonParams = new JSONObject(params);
					String jsonParamsString = jsonParams.toString();

					debugWebserverPetitionReceived(jsonParamsString);
				}

				res.send(200, htmlData);
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		return 0;
	}

	static InetAddress ip() throws SocketException{
		for(Enumeration<NetworkInterface> nis =
				NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();){
			NetworkInterface ni = nis.nextElement();
			if(!ni.isLoopback() && ni.isUp()){
				for(InterfaceAddress ia : ni.getInterfaceAddresses()){
					// A 4-byte address is IPv4; the first one on the first live non-loopback
					// interface wins.
					if(ia.getAddress().getAddress().length == 4){ // IPv4 only
						return ia.getAddress();
					}
				}
			}
		}
		// Reached when no interface qualifies; start then shows "No IP!".
		return null;
	}

	/**
	 * Implemented in a native library; it receives the request parameters as JSON text.
	 */
	public native static void debugWebserverPetitionReceived(String petitionData);
}
