/*
 * Runs a development HTTP server on port 8080 when the main class reports it enabled, and overlays
 * a four-line text view on the activity showing the device's IPv4 URL and whether the build is
 * production or staging. Each request is answered with one raw HTML resource, and requests to an
 * "action" path that carry parameters also pass those parameters as JSON to a native method. start
 * must run first: it sets the shared static flag and view that serve and setDebugText depend on.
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
import java.util.Iterator;
import java.util.Map;

import net.freeutils.httpserver.HTTPServer;

import org.json.JSONObject;


public class DevServer {

	private final static boolean WEBSERVER_TESTING_DISABLED = false;
	private final static int WEBSERVER_TESTING_PORT = 8080;

	private static TextView debugTextView = null;
	private static String debugHeadingText = "";
	private static boolean enableWebserver = false;

	public void start() {
		// start webserver for dev
		try
		{
			// The ternary equals the enabled flag itself; it is kept static so serve can check it
			// too.
			enableWebserver = !DiamondDashMain.isWebServerEnabled() ? false : true;
			if(!enableWebserver)
			{
				return;
			}
	        // The view is created before the server so the catch blocks below can show errors in
	        // it.
	        debugTextView = new TextView(DiamondDashMain.context);
	        debugTextView.setLines(4);

			HTTPServer webserver = new HTTPServer(WEBSERVER_TESTING_PORT);
		    HTTPServer.VirtualHost host = webserver.getVirtualHost(null); // default host

			// serve is found by reflection; the handler added below invokes it for every request
			// under "/".
			Method method = this.getClass().getMethod("serve", HTTPServer.Request.class, HTTPServer.Response.class);
			host.setAllowGeneratedIndex(true); // with directory index pages
			host.addContext("/", new HTTPServer.MethodContextHandler(method, this));
			webserver.start();
		        
		    Activity act = (Activity)DiamondDashMain.getActivityContext();

		    RelativeLayout rl = new RelativeLayout(DiamondDashMain.context);
		    act.addContentView(rl, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		    InetAddress ip = ip();
		    if(ip != null)
		    {
		    	debugHeadingText = "http:/" + ip.toString() + ":" + WEBSERVER_TESTING_PORT + "\n" +
		    						(DiamondDashMain.isProduction() ? "PRODUCTION" : "STAGING");
		        setDebugText("");
			}
		    else
		    {
		    	debugHeadingText = "No IP!";
		    	setDebugText("");
		    }
	        debugTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        
	        rl.addView(debugTextView);
		}
		catch(final IOException e)
		{
			// IOException comes from starting the server or from ip(), both before the view is
			// added to its layout, so here it is attached to the activity directly.
			debugTextView.setText("Error! " + e.getMessage());
			((Activity)DiamondDashMain.getActivityContext()).addContentView(debugTextView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			e.printStackTrace();
		}
		catch(final NoSuchMethodException e)
		{
			debugTextView.setText("Error! " + e.getMessage());
			e.printStackTrace();
		} 
	}

	/**
	 * Does nothing until start has created the view; each call replaces the body text and keeps
	 * the heading on top.
	 */
	public static void setDebugText(final String text)
	{
		if(debugTextView != null)
		{
			String newText = debugHeadingText + "\n" + text;
			debugTextView.setText(newText);
		}
	}

	private String getFileString(int resource)
	{
		InputStream inputStream = DiamondDashMain.context.getResources().openRawResource(resource);

		BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		String html = "";
		try {
		    // readLine drops line terminators, so the lines are joined with no separators; a read
		    // failure returns whatever was read so far.
		    while ((line = r.readLine()) != null) {
		        html += line;
		    }
		    r.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}

		return html;
	}

	public int serve(HTTPServer.Request req, HTTPServer.Response resp)
	{
		if(!enableWebserver)
		{
			return 0;
		}

        // The page is reread from the resource on every request.
        String info = this.getFileString(R.raw.index);

        try 
        {
            String pathName = req.getURI().getPath();
            Map<String, String> params = req.getParams();
            // Any path containing "action" matches, e.g. "/action?speed=3", which becomes
            // {"speed":"3"}; a request with no parameters is not forwarded.
            if(pathName.contains("action") && params.size() > 0)
            {
            	JSONObject json = new JSONObject(params);
            	String paramsText = json.toString();
		    	debugWebserverPetitionReceived(paramsText);
            }

            // The same page is sent with status 200 whatever the path.
            resp.send(200, info);

        } 
        catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

	/** Returns an <code>InetAddress</code> object encapsulating what is most likely the machine's LAN IP address:
	 * the first IPv4 address of the first interface that is up and not a loopback.
	 * <p/>
	 * @return    the <code>InetAddress</code>, or null if none was found.
	 */
    static 
    InetAddress ip() throws SocketException
    {
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        while( ifaces.hasMoreElements() )
        {
            NetworkInterface iface = ifaces.nextElement();
            // Loopback and down interfaces cannot supply a LAN address.
            if (iface.isLoopback() || !iface.isUp()) continue;

            Iterator<InterfaceAddress> addresses = iface.getInterfaceAddresses().iterator();
            while(addresses.hasNext()) 
            {
                InetAddress addr = addresses.next().getAddress();

                // ignore IPv6 addresses
                byte[] rawaddr = addr.getAddress();
                // IPv4 addresses are 4 bytes and IPv6 addresses are 16, so only IPv4 passes.
                if (rawaddr.length!=4) continue;
                return addr;
            }
        }
        // A null result makes start show "No IP!" as the heading.
        return null;
    }

    public static native void debugWebserverPetitionReceived(String json);
}
