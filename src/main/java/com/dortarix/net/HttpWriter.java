/*
 * Sends one keep-alive request to the livestream page on the configured host, naming the viewer by
 * the id given at construction, and reports whether the server answered with HTTP 200.
 */
package com.dortarix.net;

import com.dortarix.userinterface.Caption;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpWriter
{
	private String host;
	private int vid;
	
	public HttpWriter(String host, int viewerid) 
	{
		this.host = host;
		vid = viewerid;
	}
	
	/**
	 * Returns true only for a 200 response. Any other status is logged, and any exception,
	 * including one thrown while reading the status, yields false.
	 */
	public boolean Pong() 
	{
		boolean success = false;
		try 
		{
		    URL url = new URL("http", host, "/livestream.aspx");
		    HttpURLConnection client = (HttpURLConnection)url.openConnection();
		    client.addRequestProperty("Pong", Integer.toString(vid));
		    client.addRequestProperty("Connection", "close");
		    try
		    {
		    	client.connect();
		    }
		    catch (Exception e)
		    {
		    	Caption.printErr("HttpWriter: Connect Failed: " + e.getMessage());
		    }
		    
		    // getResponseCode opens the connection itself if it is not yet open, so a connect
		    // failure logged above is not final.
		    switch (client.getResponseCode())
		    {
		    	case HttpURLConnection.HTTP_OK:
		    		success = true;
		    		break;
		    	default:
		    		Caption.printErr("HttpWriter: Response: " + client.getResponseCode() + " " + client.getResponseMessage());
		    }
		    client.disconnect();
		}
		catch (Exception e) 
		{
		    Caption.printErr("HttpWriter: Error: " + e.getMessage(), e);
		}
		return success;
	}
}
