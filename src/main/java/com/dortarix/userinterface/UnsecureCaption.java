package com.dortarix.userinterface;

import com.dortarix.net.HttpWriter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.beans.Beans;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.basic.BasicToolBarUI;
import javax.swing.text.html.HTMLEditorKit;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class UnsecureCaption extends JApplet implements ActionListener, WindowListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Constant representing the initiating state. There is no connection.
	 */
	static public final int CON_STATE_INIT = 0;
	/**
	 * Constant representing the CONNECTING state.
	 */
	static public final int CON_STATE_CONNECTING = 1;
	/**
	 * Constant representing the CONNECTED state. The server answered with 200
	 * and the listener thread is running.
	 */
	static public final int CON_STATE_CONNECTED = 2;
	/**
	 * We couldn't connect to the server.
	 */
	static public final int CON_STATE_SOCKET_CONNECT_FAILED = 3;
	/**
	 * A 400 error from the server received through a proxy.
	 */
	static public final int CON_STATE_PROXY_400 = 4;
	/**
	 * A 400 error from the server before any successful connection.
	 */
	static public final int CON_STATE_400_BAD_EVENT = 5;
	/**
	 * A 404 error from the server received through a proxy.
	 */
	static public final int CON_STATE_PROXY_404 = 6;
	/**
	 * The requested language is not available for this event.
	 */
	static public final int CON_STATE_404_BAD_LANG = 7;
	/**
	 * The event which was streaming has ended and this DortarixBox will not continue to 
	 * attempt to connect.
	 */
	static public final int CON_STATE_EVENT_ENDED = 8;
	
	/**
	 * Constant indicating that there is no transcript service for this event.
	 */
	static public final int TRANSCRIPT_SOURCE_NONE = 0;
	/**
	 * Constant indicating that the transcript is kept by the DortarixBox itself
	 * and shown in its own window.
	 */
	static public final int TRANSCRIPT_SOURCE_INTERNAL = 1;
	/**
	 * Constant indicating that the transcript is shown from an external web page.
	 */
	static public final int TRANSCRIPT_SOURCE_EXTERNAL = 2;
	
	//Connection state.
	private int conState = CON_STATE_INIT;
	//Display text area.
	private DisplayTextPane textArea = null;
	//Connection to the text server.
	private HttpURLConnection client = null;
	//Defaults
	private String host = "staging.text.captions.example"; 
	private String encoding = "UTF8"; 
	/**
	 * The id from the VID response header, used only to build the pong writer.
	 */
	private int vid = 0;
	//Text Server HTTP writer.
	private HttpWriter hw;
	
	private CaptionThread dataIn = null;
	
	private String langID = "0"; 
	private String language = "English";
	private String eventID = null;
	private String defaultForegroundColor = null;
	private String defaultBackgroundColor = null;
	private String defaultFont = null;
	private String defaultFontSize = null;
	//Transcript options.
	private int transcriptSource = TRANSCRIPT_SOURCE_NONE;
	//Client information
	private String user = "";
	private String localHostIP = "";
	//Connection status.
	private boolean beenconnected = false;
	/**
	 * Counts 400 replies since the last successful connection. It is reset to 0 on a 200.
	 */
	private int connectAttempts = 0;
	private boolean bGoodInit = true;
	/**
	 * The HTML transcript: caption characters are escaped, and non-CR newlines are stored as
	 * "\n<BR>\n".
	 */
	private StringBuffer rTranscript = new StringBuffer();
	public static StringBuffer debugText = new StringBuffer();
	/**
	 * While true, reconnectors finish their delay without connecting.
	 */
	private boolean die = false;
	protected String browser;
	private String brandText = "Streaming text provided by Northwind Captioning";
	private String shortBrandText = "Streaming text provided by Northwind";
	private boolean branding = false;
	/**
	 * True for CR events, set by a positive LineLength parameter.
	 */
	private boolean _crEvent = false;
	protected URLLabel brandLabel;
	private String version = "DortarixBox/2.6";
	private static boolean debug = false;
	//File Output state.
	private File outputFile = null;
	//Interface
	private JPanel displayPanel = new JPanel();
	private JPanel utilityPanel = new JPanel();
	private Image fgColorImage = null;
	private Image bgColorImage = null;
	private JToolBar toolBar = null;
	private JFrame floatingFrame = null;
	private JFrame transcriptFrame = null;
	private JFrame helpFrame = null;
	private Point floatPoint = null;
	private JLabel messageLabel = new JLabel("DortarixBox is Floating...", SwingConstants.CENTER);
	/**
	 * Appends a message to the debug text and, in debug mode, prints it to standard output.
	 *
	 * @param msg java.lang.String
	 */
	private static void printErr(String msg) {
		Date d = new Date();
		if (debug){
			msg = d.toString() + " " + msg + "\n";
			System.out.print(msg);
		}
		debugText.append(msg);
	}
	/**
	 * Logs a message; in debug mode the stack trace is printed to the sys err stream.
	 *
	 * @param msg java.lang.String
	 */
	private static void printErr(String msg, Exception e) {
		if (debug){
			e.printStackTrace(System.err);
		}
		printErr(msg);		
	}
	/**
	 * Connect to server.
	 * <p>This DortarixBox:
	 * </p>
	 * <ul>
	 * <li>Sends the request headers</li>
	 * <li>Reads the response headers and sets the vid(used only by the ponger now)</li>
	 * <li>Sets conState and starts the listener or a reconnector thread</li>
	 * </ul>
	 */
	private void connectToServer() {
		try
		{
			// This only runs when no connection is open. Callers clear client first (the
			// reconnector, setLanguage), otherwise the call does nothing.
			if (client == null){
				long bytesRecieved = 0;
				if (langID.equals("09999") && (outputFile != null) && outputFile.exists()){
					FileInputStream in = new FileInputStream(outputFile);
					while(in.read() != -1){
						bytesRecieved++;
					}
					in.close();
				}
				
				String fromInfo = user + "@" + localHostIP;
				String javaVersion = System.getProperty("java.version");
				//Just to be sure...
				if (fromInfo.length() > 400){
					 fromInfo = fromInfo.substring(0, 400);
				 }
				if (version.length() > 30){
					version = version.substring(0, 30);
					}
				if (javaVersion.length() > 255){
					javaVersion = javaVersion.substring(0, 255);
				}
				
				//Open a connection.
				URL url = new URL("http", host, "/livestream.aspx");
				client = (HttpURLConnection)url.openConnection();
				client.setUseCaches(false);
				client.addRequestProperty("Connection", "Keep-Alive");
				client.addRequestProperty("From",  fromInfo);
				client.addRequestProperty("Event", eventID);
				client.addRequestProperty("Lang", langID);
				client.addRequestProperty("User-Agent", version);
				client.addRequestProperty("JavaVersion", javaVersion);
				//Connect.
				printErr("Connecting...");
				client.connect();
				if (!client.usingProxy()){
					printErr("Connected.");
				} else {
					printErr("Connected. (Using Proxy)");
				}			
				//List response headers
				StringBuffer sb = new StringBuffer();
				printErr("Headers");
				Map hf = client.getHeaderFields();
				Set keys = hf.keySet();
				Iterator it = keys.iterator();
				while(it.hasNext()){
					sb.setLength(0);
					String sKey = (String) it.next();
					if (sKey != null){
						sb.append(sKey + ": ");
						List lstValue = (List)hf.get(sKey);
						Iterator li = lstValue.iterator();
						if (li.hasNext()){
							String strValue = (String)li.next();
							//Check for special headers
							if (sKey.equals("VID")){
								try{
									vid = Integer.parseInt(strValue);
								}
								catch (Exception e){
									printErr("Parsing VID failed: " + e.getMessage());
								}
								hw = new HttpWriter(host, vid);
							}
							sb.append(strValue);
						}
						while(li.hasNext()){
							String strValue = (String)li.next();
							sb.append(", " + strValue);
						}
						printErr(sb.toString());
					}
				}
				//Response Code.
				printErr("Response: " + client.getResponseMessage());
				String err ="";
				switch (client.getResponseCode()){
					// Only a 200 reply starts a listener. The attempt counter is reset so a later
					// 400 gets the full set of retries again.
					case HttpURLConnection.HTTP_OK:
						//We have a connection start the listener.
						InputStream in = client.getInputStream();
						//Update status variables.
						beenconnected = true;
						conState = CON_STATE_CONNECTED;
						connectAttempts = 0;
						// CR transcripts are wrapped in <pre>. getTranscript() appends the closing
						// tag.
						if(_crEvent){
							rTranscript.append("<pre>\n");
						}
						//Start the listner thread. But only if there is not one already
						if (dataIn == null){
							dataIn = (outputFile == null) ? new CaptionThread(in) : new CaptionThread(in, outputFile);
							dataIn.start();
						}
						break;
					case HttpURLConnection.HTTP_BAD_REQUEST:
						connectAttempts++;
						//Either we have a bad connection request or the event may not be active yet.
						if (!beenconnected){
							if (client.usingProxy()){
								conState = CON_STATE_PROXY_400;
							} else {
								conState = CON_STATE_400_BAD_EVENT;
							}
							addText("\n\nThis event is currently not active.\nPlease try again later by refreshing or reloading your browser. Contact this event's host with further questions.\n");						
						}						
						//After a previous connection, retry a few times before treating the event as ended.
						else if (connectAttempts <= 3){
							printErr("Recieved NoMatch " + connectAttempts + " time(s).");
							Thread t = null;
							if (connectAttempts == 1){
								t = new reconnector(3000);
							} else {
								t = new reconnector(0);
							}
							t.start();
						} else {
							conState = CON_STATE_EVENT_ENDED;
							addText("\n\n\nThis event is currently not active.\nPlease try again later by refreshing or reloading your browser. Contact this event's host with further questions.\n");							
						}
						err = getErrorBody();
						if (!err.equals("")){
							printErr("Error Body: " + err);				
						}
						break;
					case HttpURLConnection.HTTP_NOT_FOUND:
						if (client.usingProxy()){
							conState = CON_STATE_PROXY_404;
						} else {
							conState = CON_STATE_404_BAD_LANG;
						}
						addText("The selected language is not available for this event.\n");						
						err = getErrorBody();
						if (!err.equals("")){
							printErr("Error Body: " + err);
						}
						break;
				}
			}
		}
			catch (Exception e){
				printErr(e.getMessage());
				String err = getErrorBody();
				if (!err.equals("")){
					printErr("Error Body: " + err);				
				}			
			//There is probably a firewall blocking this connection.
			conState = CON_STATE_SOCKET_CONNECT_FAILED;
			if (!debug && !beenconnected){
				addText("\n\nUnable to connect to Text Broadcaster.  You may be being blocked by your firewall.  Please contact your network administrator or this event's host.");						
			}
			//Reconnects 5 seconds after unable to create socket.
			try{
				if (client != null){
					client = null;
				}
				} catch (Exception ex){
				printErr("\n" + ex.getMessage() + ", an error inside an error.", e);				
				}
			Thread t = new reconnector(5000);
			t.start();
		}
	}
	/**
	 * Returns a string description of the error
	 * sent by the server.
	 *
	 * @return 			java.lang.String
	 */
	protected String getErrorBody() {
		String errorBody = "";
		//See if the server is there by opening the error stream.
		try{
			 // Only the bytes available() reports right now are read. Any failure, including
			 // having no error stream, gives "".
			 InputStream in = client.getErrorStream();
			 byte[] buff = new byte[in.available()];
			 in.read(buff);
			 in.close();
			 errorBody = new String(buff, encoding);
		}
		catch(Exception e){
		}
		//Regardless of whether we can read the error stream
		//our actions will be the same.
		return errorBody;
	}
	/**
	 * Appends the given string at the end of this
	 * DortarixBox display.
	 * 
	 * @param s java.lang.String
	 */
	protected synchronized void addText(String s) {
		try{
			textArea.append(s);
		}
		catch (Exception e){
			printErr("\naddText failed: " + e.getMessage(), e);
		}
	}
	/**
	 * Backspace one character.
	 * 
	 */	
	protected synchronized void backspace() {
		try{
			textArea.backspace(_crEvent);
		}
		catch (Exception e){
			printErr("\nivjTextArea1.backspace() failed: " + e.getMessage(), e);
		}
		try{
			String s = null;
			int charRemoved = 0;
			// The loop runs until one visible caption character has been taken from the
			// transcript. The CR branch does not count, so "ab\n" loses both the "\n" and the "b".
			while(charRemoved < 1 && rTranscript.length() > 0){
				//First get the string.
				s = rTranscript.toString();
				//Test to see if we have a \n, this option is a bit different for 
				//non CR type events.
				if (!s.endsWith("\n")){
					//This is easy non newline case.
					rTranscript.setLength(rTranscript.length()-transcriptCharLength(s));
					charRemoved++;
				} else{
					if (!_crEvent){
						//Backspace over the \n<BR>\n we added when the 
						//text came in.
						if (rTranscript.length() > 5){
							// Non-CR newlines were stored as the 6 chars "\n<BR>\n". A shorter
							// buffer is simply emptied so the length never goes negative.
							rTranscript.setLength(rTranscript.length()-6);
						} else {
							rTranscript.setLength(0);
						}
						charRemoved++;
					} else {
						//This is a CR event so we want to remove the \n itself.
						rTranscript.setLength(rTranscript.length()-1);
					}
				}
			}
		}
		catch (Exception e){
			printErr("\nbackspace(rTranscript) failed: " + e.getMessage(), e);
		}
	}
	/**
	 * Returns the HTML form of a caption character for the transcript.
	 */
	private static String escapeTranscriptChar(char c) {
		switch (c){
			case '<':
				return "&lt;";
			case '>':
				return "&gt;";
			case '&':
				return "&amp;";
			default:
				return String.valueOf(c);
		}
	}
	/**
	 * Returns the length of the last caption character at the end of the transcript.
	 */
	private static int transcriptCharLength(String s) {
		if (s.endsWith("&lt;") || s.endsWith("&gt;")){
			return 4;
		}
		if (s.endsWith("&amp;")){
			return 5;
		}
		return 1;
	}
	/**
	 * Returns information about the caption control.
	 * @return The string version of information about this applet.
	 */
	public String getAppletInfo() {
		return 	"Caption\n\n" + 
				"SpecheBox(tm)\n" +
				"Copywrite 2000 - 2005\n" +
				"Northwind Captioning\n" +
				"Creation date: (4/30/01 10:00:00 AM)\n" +
				"@author: Sam Rivera\n";
	}
	/**
	 * Gets the parameter information.
	 * @return 			java.lang.String[][]
	 */
	public String[][] getParameterInfo() {
		String[][] info =
		{
			{ "EventID",		"String",	"The ID for the event to listen to." },
			{ "LanguageID",		"String",	"The ID of the language this DortarixBox should listen to." },
			{ "ForegroundColor","String",	"The color of the text in the DortarixBox. (#000000 - #FFFFFF)" },
			{ "BackgroundColor","String",	"The background color of the DortarixBox. (#000000 - #FFFFFF)" },
			{ "Font",			"String",	"The text font of the DortarixBox. (Dialog,SansSerif,Serif,Monospaced,Helvetica,TimesRoman,Courier,DialogInput,ZapfDingbats)" },
			{ "FontSize",		"int",		"The font size in points of the font in the DortarixBox. (default 12)" },
			{ "InitialText",	"String",	"Set the text that will be displayed when the DortarixBox loads." },
		};
		return info;
	}
	/**
	 * Call this to get the transcript as a string.
	 * @return The string transcription of this DortarixBox's sessions.
	 */
	public String getTranscript(){
		try{
			if (!_crEvent){
				 return rTranscript.toString();
			}
			else {
				//Makeup for the <pre> in the header.
				return rTranscript.toString() + "\n</pre>\n";
			}
		}
		catch (Exception e){
			printErr("\ngetTranscript() failed: " + e.getMessage(), e);
			return "";
		}
	}
	/**
	 * Call this to get the debug messages as a string.
	 * @return The debugging info collected by this DortarixBox.
	 */
	public String getDebugText(){
		try{
			 return debugText.toString();
		}
		catch (Exception e){
			printErr("\ngetDebugText() failed: " + e.getMessage(), e);
			return "";
		}
	}
	/**
	 * Gets the current language ID for this DortarixBox.
	 * @return java.lang.String This DortarixBox's Language ID.
	 */
	public String getLanguage() {
		return langID;
	}
	/**
	 * Sets the language that this DortarixBox should pull text in from
	 * and reconnects with the new language.
	 * @param langID java.lang.String This DortarixBox's Language ID.
	 * @return boolean Returns false if the language ID is not recognized, true otherwise.
	 */
	public boolean setLanguage(String langID) {
		String newLanguage = "";
		if (!langID.equals(this.langID) && !("0" + langID).equals(this.langID)){
			//Set the user readable name.
			if (langID.equals("1031")){
				newLanguage = "German";
			}
			else if (langID.equals("1033")){
				newLanguage = "English";
			}
			else if (langID.equals("1034")){
				newLanguage = "Spanish";
			}
			else if (langID.equals("1036")){
				newLanguage = "French";
			}
			else if (langID.equals("1040")){
				newLanguage = "Italian";		
			}
			else if (langID.equals("1041")){
				newLanguage = "Japanese";
			}
			else if (langID.equals("1046")){
				newLanguage = "Portuguese";
			}
			else{
				// An unrecognized ID leaves the current language and connection untouched.
				addText("\nUnrecognized language ID: " + langID);
				return false;	
			}
			//Write an info message on the transcript pane.
			addText("\nSwitching from " + language + " to " + newLanguage + "\n");
			language = newLanguage;
			// IDs are stored with a leading zero up to 5 characters, for example "1033" becomes
			// "01033", the form used in the Lang header.
			if (langID.length() < 5){
				langID = "0" + langID;
			}
			this.langID = langID;
			//Drop the current connection by killing the reciever thread.
			try{
				printErr("\nDropping current connection.\n");
				//Kill the listener thread.
				if (dataIn != null){
					dataIn.stopRecieving();
				}
				//Close the old client.
				client.disconnect();
				client = null;
				dataIn = null;
				//Create a new connection to the server.
				Thread t = new connector();
				t.start();
				} catch (Exception e){
				printErr("\nIOException occurred in setLanguage(): " + e.getMessage(), e);				
				}
		}
		return true;
	}
	/**
	 * Call this to get foreground color for this DortarixBox.
	 * The color format is like that in HTML specifically:
	 * #RRGGBB
	 * Or a red byte(00 to FF), green byte(00 to FF), and a blue byte(00 to FF) 
	 * all with the mark '#' in front.
	 * @return The web color for this DortarixBox
	 */
	public String getForgroundColor() {
		Color c = textArea.getForeground();
		StringBuffer webColor = new StringBuffer();
		webColor.append("#");
		// Integer.toHexString gives a single digit below 16, so it is padded. For example, red
		// 255, green 10, blue 0 gives "#ff0a00".
		String colorString = Integer.toHexString(c.getRed());
		if(colorString.length() < 2){
			colorString = "0" + colorString;
		}
		webColor.append(colorString);
		colorString = Integer.toHexString(c.getGreen());
		if(colorString.length() < 2){
			colorString = "0" + colorString;
		}
		webColor.append(colorString);
		colorString = Integer.toHexString(c.getBlue());
		if(colorString.length() < 2){
			colorString = "0" + colorString;
		}
		webColor.append(colorString);
		return webColor.toString();
	}
	/**
	 * Call this to set for this DortarixBox the foreground color.
	 * The color format is like that in HTML specifically:
	 * #RRGGBB
	 * Or a red byte(00 to FF), green byte(00 to FF), and a blue byte(00 to FF) 
	 * all with the mark '#' in front.
	 * An empty string leaves the color unchanged.
	 * @param foregroundColor The web color for this DortarixBox.
	 */

	public void setForegroundColor(String foregroundColor) {
		if (foregroundColor.equals("")){
			foregroundColor = "white";
			printErr("\nForeground color now set to " + foregroundColor);
		} else {
			textArea.setForeground(Color.decode(foregroundColor));
			printErr("\nForeground color set to " + foregroundColor);
		}
	}
	/**
	 * Call this to get background color for this DortarixBox.
	 * The color format is like that in HTML specifically:
	 * #RRGGBB
	 * Or a red byte(00 to FF), green byte(00 to FF), and a blue byte(00 to FF) 
	 * all with the mark '#' in front.
	 * @return The web color for this DortarixBox
	 */
	public String getBackgroundColor() {
		Color c = textArea.getBackground();
		StringBuffer webColor = new StringBuffer();
		webColor.append("#");
		String colorString = Integer.toHexString(c.getRed());
		if(colorString.length() < 2){
			colorString = "0" + colorString;
		}
		webColor.append(colorString);
		colorString = Integer.toHexString(c.getGreen());
		if(colorString.length() < 2){
			colorString = "0" + colorString;
		}
		webColor.append(colorString);
		colorString = Integer.toHexString(c.getBlue());
		if(colorString.length() < 2){
			colorString = "0" + colorString;
		}
		webColor.append(colorString);
		return webColor.toString();
	}
	/**
	 * Call this to set for this DortarixBox the background color.
	 * The color format is like that in HTML specifically:
	 * #RRGGBB
	 * Or a red byte(00 to FF), green byte(00 to FF), and a blue byte(00 to FF) 
	 * all with the mark '#' in front.
	 * An empty string leaves the color unchanged.
	 * @param backgroundColor The web color for this DortarixBox.
	 */

	public void setBackgroundColor(String backgroundColor) {
		if (backgroundColor.equals("")){
			backgroundColor = "black";
			printErr("\nForeground color now set to " + backgroundColor);
		} else {
			textArea.setBackground(Color.decode(backgroundColor));
			printErr("\nBackground color set to " + backgroundColor);
		}
	}
	/**
	 * Call this to get a list of font family names that can be used
	 * in the current environment.
	 * @return String[] An array containing all the font names available to GraphicsEnvironment. 
	 * An empty array on exception.
	 */
	public String[] getAppletFonts(){
		try{
			return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		}
		catch (Exception e){
			printErr("getAppletFonts() failed: " + e.getMessage(), e);
			return new String[0];
		}
	}
	/**
	 * Call this to set a font for this DortarixBox.
	 * @param font A string, font name in the current environment. This value 
	 * should correspond to a member of the array returned by getAppletFonts().
	 * If an invalid font name is given it will be ignored and a message will be put in the debug info.
	 */
	public void setAppletFont(String font){
		try{
			if (font.equals("")){
				 font = textArea.getFont().getName();
				 printErr("Font now set to " + font);
			} else{
				if (checkFont(font)){
					Font currentFont = textArea.getFont();
					textArea.setFont(new Font(font, Font.PLAIN, currentFont.getSize()));
					printErr("Font set to " + font);
				} else {
					printErr(font + " invalid font for this browser. No change made.");
				}
			}
		}
		catch (Exception e){
			printErr("setFont() failed: " + e.getMessage(), e);
		}
	}
	/**
	 * Call this to change the current font size for this DortarixBox.
	 * @param fontSize A string, font size in points which will be interpreted as an int.
	 */
	public void setFontSize(String fontSize){
		if (fontSize.equals("")){
				 fontSize = "14";
			}
		textArea.setFont(new Font(textArea.getFont().getName(),
			Font.PLAIN, Integer.parseInt(fontSize)));
		printErr("\nSet font size to " + fontSize);
	}
	/**
	 * Determine if a given font can be used in the current environment.
	 */
	 private boolean checkFont(String fontName){
		try{
			boolean valid = false;
			String[] fontList = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			for(int i = 0; i < fontList.length; i++){
				// Names must match an installed family exactly, including case.
				if (fontList[i].equals(fontName)){
					valid = true;
					break;
				}
			}
			return valid;
		} catch (Exception e){
			printErr("\ncheckFont() is unhappy: " + e.getMessage(), e);
		}
		return false;
	}
	/**
	 * Returns an integer that indicates the connection state of this applet.
	 * @return int The connection state of this applet.
	 */
	public int getConState() {
		return conState;
	}
	/**
	 * Reads the display settings from the browser cookie.
	 * The values are delimited by '!' in this order:
	 * background color, foreground color, font name, font size.
	 */
	protected void loadCookie(){
		try{
			JSObject myBrowser = JSObject.getWindow(this);
			//Get the document object.
			JSObject myDocument = (JSObject)myBrowser.getMember("document");
			// The whole cookie is URL-decoded before splitting, because saveCookie() encodes it,
			// '!' separators included.
			String myCookie = URLDecoder.decode((String)myDocument.getMember("cookie"), "UTF-8");
			if (myCookie.length() > 0){
				printErr("Cookie: " + myCookie);
				// The cookie reads "DortarixAppletParams=!bg!fg!font!size", so index 0 holds the
				// name and the values start at 1.
				String[] cookieVals = myCookie.split("!");
				for (int i = 1; i < cookieVals.length; i++){
					printErr("Cookie value " + i + ": " + cookieVals[i]);
					}
				printErr("Setting cookie values...");
				if ((cookieVals.length > 0) && (cookieVals[1] == null)){
					cookieVals[1] = "white";
					printErr("Background color was null and now set to " + cookieVals[1]);
				} else {
					printErr("Background color: " + cookieVals[1]);
				}
				// Values are applied in order. An exception part way (too few values, a bad
				// colour, a bad size) keeps the earlier ones, then lands in the catch and logs
				// "Not found".
				textArea.setBackground(Color.decode(cookieVals[1]));
				if ((cookieVals.length > 1) && (cookieVals[2] == null)){
					cookieVals[2] = "black";
					printErr("Foreground color was null and now set to " + cookieVals[2]);
				} else {
					printErr("Foreground color: " + cookieVals[2]);
				}
				textArea.setForeground(Color.decode(cookieVals[2]));
				if ((cookieVals.length > 2) && (cookieVals[3] == null)){
					cookieVals[3] = textArea.getFont().getName();
				} else {
					//We make sure because it may be for the other browser.
					if (checkFont(cookieVals[3])){
						textArea.setFont(Font.decode(cookieVals[3]));
						printErr("Font: " + cookieVals[3]);
					} else {
						printErr(cookieVals[3] + " is invalid in this browser.");
					}
				}
				if ((cookieVals.length > 3) && (cookieVals[4] == null)){
					cookieVals[4] = "12";
					}				
					printErr("Font size: " + cookieVals[4]);
					textArea.setFont(new Font(textArea.getFont().getName(),
						Font.PLAIN, Integer.parseInt(cookieVals[4])));
				return;
			}
		} catch (Exception e){ }
		printErr("Cookie: Not found.");
	}
	/**
	 * Saves the current colors, font name and font size to the browser cookie.
	 */
	protected void saveCookie(){
		//Determine the expire date. This will be 1 year from now.
		Calendar cal = Calendar.getInstance();
		// The cookie expires one year from now. The expiry text uses Date.toString().
		cal.add(Calendar.YEAR, 1);
		String expires = "; expires=" + cal.getTime().toString();
		StringBuffer sb = new StringBuffer();
		//Background color.
		Color c = textArea.getBackground();
		StringBuffer webColor = new StringBuffer();
		webColor.append("#");
		String colorString = Integer.toHexString(c.getRed());
		if(colorString.length() < 2){
			colorString = "0" + colorString;
		}
		webColor.append(colorString);
		colorString = Integer.toHexString(c.getGreen());
		if(colorString.length() < 2){
			colorString = "0" + colorString;
		}
		webColor.append(colorString);
		colorString = Integer.toHexString(c.getBlue());
		if(colorString.length() < 2){
			colorString = "0" + colorString;
		}
		webColor.append(colorString);
		// Each value is preceded by '!', matching the split in loadCookie(), where index 0 is the
		// cookie name.
		sb.append("!" + webColor);
		//Foreground color.
		c = textArea.getForeground();
		webColor.setLength(0);
		webColor.append("#");
		colorString = Integer.toHexString(c.getRed());
		if(colorString.length() < 2){
			colorString = "0" + colorString;
		}
		webColor.append(colorString);
		colorString = Integer.toHexString(c.getGreen());
		if(colorString.length() < 2){
			colorString = "0" + colorString;
		}
		webColor.append(colorString);
		colorString = Integer.toHexString(c.getBlue());
		if(colorString.length() < 2){
			colorString = "0" + colorString;
		}
		webColor.append(colorString);
		sb.append("!" + webColor);
		//Font
		sb.append("!" + textArea.getFont().getName());
		//Font size
		sb.append("!" + textArea.getFont().getSize());
		try{
			JSObject myBrowser = JSObject.getWindow(this);
			//Get the document object.
			JSObject myDocument = (JSObject)myBrowser.getMember("document");
			//Write the cookie.
			String encValues = null;
			try {
				// Encoding keeps '#', spaces and '!' in the font and colour values from breaking
				// the cookie syntax.
				encValues = URLEncoder.encode(sb.toString(), "UTF-8");
				myDocument.setMember("cookie", "DortarixAppletParams=" + encValues + expires);
			} catch (UnsupportedEncodingException uee){
				printErr("Error URL encoding cookie: " + uee.getMessage(), uee);
			}
			printErr("Set coolie: DortarixAppletParams=" + encValues + expires);
			} catch (JSException jse){
				printErr("Error accessing browser cookies: " + jse.getMessage());
		}
	}
	/**
	 * This method decides which buttons to create (as specified by parameters
	 * passed into the applet) and adds them to the specified toolbar.
	 */
	protected void addControls(JToolBar toolBar){
		//Set up the buttons
		JButton button = null;
		//This boolean is used so that we don't put a seperator when the option is first.
		boolean controlAdded = false;
		//Determines if we should add the font button.
		String option = getParameter("FontButton");
		// A missing parameter shows the Font button. Only "0" hides it. The colour and Dock
		// buttons follow the same rule.
		if(option != null){
			if(!option.equals("0")){
				button = makeNavigationButton(null, "Font", "Choose Font, Font Size, and Font Style",
					"Font: " + textArea.getFont().getName() + ", " + textArea.getFont().getSize());
					toolBar.add(button);
					controlAdded = true;
			}
		}else{
			button = makeNavigationButton(null, "Font", "Choose Font, Font Size, and Font Style",
				"Font: " + textArea.getFont().getName() + ", " + textArea.getFont().getSize());
				toolBar.add(button);
				controlAdded = true;
		}
		//Forground color.
		option = null;
		option = getParameter("FGColorButton");
		if(option != null){
			if(!option.equals("0")){
				button = makeNavigationButton(null, "FGColor", "Choose the Text Color", "Text Color");
				// The 16x16 swatch is kept in a field so a later colour choice in actionPerformed
				// can repaint the button icon.
				fgColorImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
				Graphics2D graphics = (Graphics2D) fgColorImage.getGraphics();
				graphics.setColor(textArea.getForeground());
				graphics.fill3DRect(0, 0, 16, 16, true);
				button.setIcon(new ImageIcon(fgColorImage));
				button.setHorizontalTextPosition(SwingConstants.LEADING);
				toolBar.add(button);
				controlAdded = true;
			}
		}else{
			button = makeNavigationButton(null, "FGColor", "Choose the Text Color", "Text Color");
			fgColorImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = (Graphics2D) fgColorImage.getGraphics();
			graphics.setColor(textArea.getForeground());
			graphics.fill3DRect(0, 0, 16, 16, true);
			button.setIcon(new ImageIcon(fgColorImage));
			button.setHorizontalTextPosition(SwingConstants.LEADING);
			toolBar.add(button);
			controlAdded = true;
		}
		//Background color.
		option = null;
		option = getParameter("BGColorButton");
		if(option != null){
			if(!option.equals("0")){
				button = makeNavigationButton(null, "BGColor", "Choose the Background Color", "Background Color");
				bgColorImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
				Graphics2D graphics = (Graphics2D) bgColorImage.getGraphics();
				graphics.setColor(textArea.getBackground());
				graphics.fill3DRect(0, 0, 16, 16, true);
				button.setIcon(new ImageIcon(bgColorImage));
				button.setHorizontalTextPosition(SwingConstants.LEADING);
				toolBar.add(button);
				controlAdded = true;
			}
		}else{
			button = makeNavigationButton(null, "BGColor", "Choose the Background Color", "Background Color");
			bgColorImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = (Graphics2D) bgColorImage.getGraphics();
			graphics.setColor(textArea.getBackground());
			graphics.fill3DRect(0, 0, 16, 16, true);
			button.setIcon(new ImageIcon(bgColorImage));
			button.setHorizontalTextPosition(SwingConstants.LEADING);			
			toolBar.add(button);
			controlAdded = true;
		}
		//Save button
		option = null;
		option = getParameter("SaveOption");
		// Save and Transcript are shown only when asked for. Transcript "1" keeps the transcript
		// in a window and "2" opens an external page.
		if(option != null){
			if(option.equals("1")){
				if (controlAdded){
					toolBar.addSeparator();
				}
				button = makeNavigationButton("Save16", "Save", 
					"Save CaseView to File", "Save");
				toolBar.add(button);
				controlAdded = true;
			}
		}
		//Transcript
		option = null;
		option = getParameter("TranscriptButton");
		if(option != null){
			if(option.equals("1")){
				transcriptSource = TRANSCRIPT_SOURCE_INTERNAL;
				if (controlAdded){
					toolBar.addSeparator();
				}
				button = makeNavigationButton("History16", "Transcript", 
					"View Transcript", "Transcript");
				toolBar.add(button);
				controlAdded = true;
			} else if(option.equals("2")){
				transcriptSource = TRANSCRIPT_SOURCE_EXTERNAL;
				if (controlAdded){
					toolBar.addSeparator();
				}
				button = makeNavigationButton("History16", "Transcript", 
					"View Transcript", "Transcript");
				toolBar.add(button);
				controlAdded = true;
			}
		}
		//Float/dock button. The default for this option is to show it.
		option = null;
		option = getParameter("DockButton");
		if(option != null){
			if(!option.equals("0")){
				if (controlAdded){
					toolBar.addSeparator();
				}
				button = makeNavigationButton(null, "Dock", 
					"Lift the DortarixBox off of the web page.", "Float");
				toolBar.add(button);
				controlAdded = true;
			}
		}
		else
		{
			if (controlAdded){
				toolBar.addSeparator();
			}
			button = makeNavigationButton(null, "Dock", 
				"Lift the DortarixBox off of the web page.", "Float");
			toolBar.add(button);
			controlAdded = true;
		}
		//Reset Button. This button is always there.
		option = null;
		// A separator is placed only after an earlier control, so the bar never starts with one.
		if (controlAdded){
			toolBar.addSeparator();
		}				
		button = makeNavigationButton(null, "Reset", 
			"Set font and colors back to the defaults.", "Reset");
		toolBar.add(button);
		controlAdded = true;
		//Help.
		option = getParameter("HelpButton");
		// The HelpButton value is both the switch and the help page URL used in actionPerformed.
		if((option != null) && (!option.equals(""))){
			if (controlAdded){
				toolBar.addSeparator();
			}
			button = makeNavigationButton(null, "Help", 
				"Help", "Help");
			toolBar.add(button);
			controlAdded = true;
		}
		option = null;
	}
	/**
	 * Creates and returns a toolbar button. 
	 * @param imageName String The name of the image without any suffix, but with the capitalization 
	 * represented.
	 * @param actionCommand String The action string that is associated with this button.
	 * @param toolTipText String The text as it will appear when the mouse hovers over it.
	 * @param altText String If no image was specified or found then this text is added to the button as 
	 * the text displayed.
	 * @return JButton A button created with the specified parameters.
	 */
	protected JButton makeNavigationButton(String imageName, String actionCommand, String toolTipText, String altText) {
		//Look for the image.
		String imgLocation = "/images/"
							   + imageName
							   + ".gif";
		URL imageURL = Caption.class.getResource(imgLocation);
		
		//Create and initialize the button.
		JButton button = new JButton();
		button.setActionCommand(actionCommand);
		button.setToolTipText(toolTipText);
		button.addActionListener(this);
		
		// With a null imageName the lookup result is ignored and altText becomes the button text.
		if (imageName != null)	{
			if(imageURL != null){
				button.setIcon(new ImageIcon(imageURL, altText));
		} else {													//no image found
			button.setText(altText);
			System.err.println("Resource not found: " + imgLocation);
			}
		}else{
		button.setText(altText);
		}
		return button;
	}
	/**
	 * Builds the user interface from the applet parameters of the HTML page
	 * and reads the event, language, color and font settings.
	 * If the parameter EventID is missing or invalid the applet will not connect.
	 */
	public void init() {
		//try to set the look and feel
		JFrame.setDefaultLookAndFeelDecorated(true);
		JDialog.setDefaultLookAndFeelDecorated(true);
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (UnsupportedLookAndFeelException e)
		{
		}
		catch (java.lang.ClassNotFoundException e)
		{
		}
		catch (java.lang.InstantiationException e)
		{
		}
		catch (java.lang.IllegalAccessException e)
		{
		}
		
		try {
			super.init();
			setName("Caption");
			getContentPane().setLayout(new BorderLayout());
			//A bit of special code for running this applet in CR sylte.
			String slineLength = getParameter("LineLength");
			int lineLength = 80;
			try {
				//A positive line length marks a CR type event.
				if(slineLength != null){
					lineLength = Integer.parseInt(slineLength);
					if (lineLength > 0){
						_crEvent = true;
						printErr("\nSetting line length to " + Integer.toString(lineLength) + ".  This is a CR type event.");
					} else {
						lineLength = 80;
					}
				}
			} catch (Exception e){
				printErr("\nError parsing LineLength, " + slineLength + ", to a number: " + e.getMessage(), e);
			}
			
			Dimension size = super.getSize();
			//Determine if we should show the branding.
			String sBranding = getParameter("Branding");
			if (sBranding != null){
				if (sBranding.equals("0")){
					branding = false;
					printErr("Branding Disabled.\n");
				} else{
					branding = true;
				}
			} else{
				branding = true;
			}	
			try {
				textArea = new DisplayTextPane();
				textArea.setName("TextArea1");
				textArea.setBackground(Color.white);
			} catch (Exception e) {
				printErr("\nCreating the text area in init() failed: " + e.getMessage(), e);
			}
			// Make a scroll pane to put the text area in.
			JScrollPane editorScrollPane = new JScrollPane(textArea);
			editorScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			editorScrollPane.setPreferredSize(new Dimension(size.width, size.height));
			editorScrollPane.setMinimumSize(new Dimension(100, 50));
			displayPanel.setLayout(new BorderLayout());
			displayPanel.add(editorScrollPane, BorderLayout.CENTER);
			//Add the text panel.
			//First add the text area to the control.
			getContentPane().add(displayPanel, BorderLayout.CENTER);
			//Add the bottom area.
			utilityPanel.setLayout(new BorderLayout());
			//Add the branding label if we are using it.
			if (branding){
				//If the window is narrow the brand text will be shorter.
				if (size.width < 250)
				{
					brandLabel = new URLLabel(this, "http://www.captions.example/", shortBrandText, "_TOP");
				}
				else
				{
					brandLabel = new URLLabel(this, "http://www.captions.example/", brandText, "_TOP");
				}
				try{
					brandLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
				} catch (Exception e){
					printErr("\nFailed to set font in brandLabel: " + e.getMessage(), e);				
				}
				utilityPanel.add(brandLabel, BorderLayout.CENTER);
			}
			//Determine if we are in debugging mode.
			String sDebug = getParameter("debug");
			if (sDebug != null){
				if (sDebug.equals("1")){
					debug = true;
					printErr("Debug Enabled.");
					printErr("DortarixBox Version: " + version);
					printErr("JRE Version: " + System.getProperty("java.version"));
					try{
						printErr("JVM Vendor: " + System.getProperty("java.vm.vendor"));
					}catch (Exception exc){}
					browser = "";
					try {
						String browser = System.getProperty("browser.vendor");
						if (browser == null){
							browser = "";
						}
						printErr("browser.vendor: " + browser);
					} catch (Exception e){}
				} else{
					debug = false;
				}
			} else{
				//A little bit of paranoia is good.
				debug = false;
			}	
			//Determine if we should add the Options parameter.
			//The default of this value is false.		
			String options = getParameter("OptionsButton");
			// The Options and "To File" buttons share the EAST slot, so "To File" is only added
			// when the Options button is not.
			if(options != null){
				if(options.equals("1")){
					//Add the option to change the configuration of the control.
					JButton optionsButton = new JButton("Options");
					optionsButton.setActionCommand("Options");
					optionsButton.addActionListener(this);
					utilityPanel.add(optionsButton, BorderLayout.EAST);
				}
				else
				{
					//Determine if we should add the Save To File parameter.
					//This parameter can only be used with the options parameter removed.
					//The default of this value is false.		
					String saveOption = getParameter("SaveOption");
					if((saveOption != null) && (saveOption.equals("1"))){
						JButton saveToFileButton = new JButton("To File");
						saveToFileButton.setActionCommand("Save");
						saveToFileButton.addActionListener(this);
						utilityPanel.add(saveToFileButton, BorderLayout.EAST);
					}
				}			
			} else{
				//Determine if we should add the Save To File parameter.
				//The default of this value is false.		
				String saveOption = getParameter("SaveOption");
				if((saveOption != null) && (saveOption.equals("1"))){
					JButton saveToFileButton = new JButton("To File");
					saveToFileButton.setActionCommand("Save");
					saveToFileButton.addActionListener(this);
					utilityPanel.add(saveToFileButton, BorderLayout.EAST);
				}
			}			
			//Finally attach the utilityPanel to the Control.
			getContentPane().add(utilityPanel, BorderLayout.SOUTH);
			//Determine the event ID parameter from the HTML page.
			eventID = getParameter("EventID");
			if (eventID == null){
				printErr("The Event ID must be set for the DortarixBox to connect to the Text Server.");
				bGoodInit = false;
			}
			else {
				// Only a 36-character EventID is accepted. Anything else blocks connecting by
				// clearing bGoodInit.
				if(eventID.length() == 36){
					printErr("Event ID: " + eventID);
				} else {
					eventID = "0";
					printErr("The Event ID must be set for the DortarixBox to connect to the Text Server.");
					bGoodInit = false;					
				}
			}	
			//Determine the language ID.
			try {
				langID = getParameter("LanguageID");
				if (langID == null){
						langID = "";
					}
			}
			catch (Exception e){
				langID = "0";
				addText("\nThe Language ID must be set for the DortarixBox to connect to the Text Server.");
				bGoodInit = false;
			}
			// Only one zero is added, so "1033" becomes "01033" and a missing ID becomes "0". A
			// non-numeric ID makes the Integer parse below throw, which aborts init and clears
			// bGoodInit.
			if (langID.length() < 5){
					langID = "0" + langID;
				}
			printErr("Language ID: " + Integer.parseInt(langID));
			//Set the colors.
			defaultForegroundColor = getParameter("ForegroundColor");
			if (defaultForegroundColor == null){
				defaultForegroundColor = "#000000";
				printErr("Default foreground color was null and now set to " + defaultForegroundColor);
			} else {
				printErr("Default foreground color: " + defaultForegroundColor);
			}
			textArea.setForeground(Color.decode(defaultForegroundColor));
			defaultBackgroundColor = getParameter("BackgroundColor");
			if (defaultBackgroundColor == null){
				defaultBackgroundColor = "#FFFFFF";
				printErr("Default background color was null and now set to " + defaultBackgroundColor);
			} else {
				printErr("Default background color: " + defaultBackgroundColor);
			}
			textArea.setBackground(Color.decode(defaultBackgroundColor));
			//Grab the desired font name.
			defaultFont = getParameter("Font");
			if (defaultFont == null){
				 defaultFont = textArea.getFont().getName();
			} else{
				//We make sure because it may be for the other browser.
				if (checkFont(defaultFont)){
					textArea.setFont(Font.decode(defaultFont));
					printErr("Default font: " + defaultFont);
				} else {
					printErr(defaultFont + " is invalid in this browser.");
				}
			}
			//Font size.
			defaultFontSize =  getParameter("FontSize");
			if (defaultFontSize == null){
					defaultFontSize = "12";
				}			
				printErr("Default font size: " + defaultFontSize);
				textArea.setFont(new Font(textArea.getFont().getName(),
					Font.PLAIN, Integer.parseInt(defaultFontSize)));
			//Check for an initial message.
			String newText = getParameter("InitialText");			
			if ((newText != null) && (!newText.equals(""))){
				addText(newText + "\r\n\r\n");
			}
			//Get the client IP.
			InetAddress localHost=InetAddress.getLocalHost();		   
		    InetAddress[] all_IPs=InetAddress.getAllByName(localHost.getHostName());
		    // Every address of the local host is listed, space separated, and later sent in the
		    // From header.
		    for (int i=0; i<all_IPs.length; ++i) {
		    	localHostIP=localHostIP+all_IPs[i]+" ";
		    	}
			  //Test for coolies.
			  loadCookie();
			
			showStatus("DortarixBox Initialized.");
		} catch (Exception e) {
			printErr("\ninit() aborted: " + e.getMessage(), e);
			bGoodInit = false;
		}
	}
	/**
	 * Called to start the applet.  You never need to call this method directly.
	 * 
	 * Only connects when the init() function succeeded.
	 */
	public void start() {
		super.start();		
		// A failed init never connects. die is cleared so reconnectors started later may go ahead.
		if (bGoodInit){
			//Create a new connection to the server.
			die = false;
			Thread t = new connector();
			t.start();
			showStatus("DortarixBox started.");
		}
	}
	/**
	 * Called to stop the applet.  You never need to call this method directly.
	 */
	public void stop() {
		try
		{
			//Kill the listener thread.
			die = true;
			if (dataIn != null){
				dataIn.stopRecieving();
				dataIn = null;
			}
			client.disconnect();
		}
		catch(Exception e){}
		finally{
			//Close the client.
			dataIn = null;
			client = null;
			super.stop();
		}
	}
	/**
	 * Called when applet is to be destroyed.
	 */
	public void destroy() {
	   	super.destroy();
	}
	/**
	 * Called when a button is pressed. You never need to call this method directly.
	 */
	public void actionPerformed(ActionEvent e) {
		//This piece of code is for the options menu...
		//Hides or shows the Toolbar with the controls on it...
		if (e.getActionCommand().equals("Options")) {
			//Get the button.
			JButton button = (JButton)e.getSource();
			// The toolbar is built on the first press only. Later presses just hide or show it.
			if (toolBar == null){
				toolBar = new JToolBar("Options");
				addControls(toolBar);
				displayPanel.add(toolBar, BorderLayout.SOUTH);
				button.setText("Hide Options");
			} else {
				if (toolBar.isVisible()){
						// Check to see if the tool bar is floating and make it
						// not floating if it is now hidden.
						BasicToolBarUI btUI = (BasicToolBarUI)toolBar.getUI();
						// A floating toolbar is docked back before hiding, so no empty floating
						// window is left behind.
						if (btUI.isFloating()){
							btUI.setFloating(false, null);
						}
						toolBar.setVisible(false);
						button.setText("Options");
				} else {
					toolBar.setVisible(true);
					button.setText("Hide Options");
				}
			}
			//This will reestablish the buttons as being visible on the screen.
			validate();
		} else if (e.getActionCommand().equals("Font")) {
			JButton button = (JButton)e.getSource();
			try{
				JFontChooser fc = null;
				//Get a reference to the parent.
				Frame appletFrame = (Frame)SwingUtilities.getAncestorOfClass(
						Frame.class, this);
				//Show the font chooser dialog.
				if (floatingFrame == null){
					fc = new JFontChooser(appletFrame);
				} else {
					fc = new JFontChooser(floatingFrame);
				}
				fc.setFont(textArea.getFont());
				if (fc.showDialog() == JFontChooser.OK_OPTION){
					textArea.setFont(fc.getFont());
					//Update the button label.
					button.setText("Font: " + textArea.getFont().getName() + ", " + 
							textArea.getFont().getSize());
					saveCookie();					
				}
			} catch (Exception ex){
				printErr("Error with actioncommand " + e.getActionCommand() + ": " + ex.getMessage());
			}
		} else if (e.getActionCommand().equals("FGColor")) {
			//Show the color dialog to change the foreground color.
			Component comp = null;
			if (floatingFrame == null){
				comp = this;
			} else {
				comp = floatingFrame;
			}
			Color c = JColorChooser.showDialog(comp, "Text Color",
					textArea.getForeground());
			if (c != null){
				textArea.setForeground(c);
				// The swatch image is shared with the button icon, so painting it updates the
				// icon.
				Graphics2D graphics = (Graphics2D) fgColorImage.getGraphics();
				graphics.setColor(textArea.getForeground());
				graphics.fill3DRect(0, 0, 16, 16, true);
				saveCookie();
			}
		} else if (e.getActionCommand().equals("BGColor")) {
			//Show the color dialog to change the background color.
			Component comp = null;
			if (floatingFrame == null){
				comp = this;
			} else {
				comp = floatingFrame;
			}
			Color c = JColorChooser.showDialog(comp, "Background Color",
					textArea.getBackground());
			if (c != null){
				
				textArea.setBackground(c);
				Graphics2D graphics = (Graphics2D) bgColorImage.getGraphics();
				graphics.setColor(textArea.getBackground());
				graphics.fill3DRect(0, 0, 16, 16, true);
				saveCookie();
			}
		} else if (e.getActionCommand().equals("Save")){
			//Set up the file chooser.
			JFileChooser fc = new JFileChooser();		
			Component comp = null;
			if (floatingFrame == null){
				comp = SwingUtilities.getAncestorOfClass(Frame.class, this);
			} else {
				comp = floatingFrame;
			}
			int returnVal = fc.showSaveDialog(comp);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				//Clear the content window.
				outputFile = fc.getSelectedFile();
				// Saving starts a fresh transcript and display. The listener is stopped and the
				// session reconnects with language "09999" after 1000 ms.
				rTranscript.setLength(0);
				textArea.clear();
				addText("Outputting to " + outputFile.getPath());
				//Kill the current listener thread.
				die = true;
				if (dataIn != null){
					dataIn.stopRecieving();
					dataIn = null;
				}
				//Now make sure that we reconnect.
				die = false;
				//Reconnect using the file output language ID.
				langID = "09999";
				Thread t = new reconnector(1000);
				t.start();
			}
		} else if (e.getActionCommand().equals("Dock")) {
			//Create a new JFrame and put the displayPanel and utilityPanel in it..
			if (floatingFrame == null){
				floatingFrame = new JFrame("DortarixBox");
				floatingFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				floatingFrame.addWindowListener(this);
				if (floatPoint != null){
					floatingFrame.setLocation(floatPoint);
					}
				JButton b = (JButton)e.getSource();
				b.setText("Dock");
				//Remove the text area and the toolbar from the applet and add them 
				//to the floating frame.
				getContentPane().remove(displayPanel);
				getContentPane().remove(utilityPanel);
				getContentPane().add(messageLabel, BorderLayout.CENTER);
				//And put them in the frame.
				floatingFrame.getContentPane().add(displayPanel, BorderLayout.CENTER);
				floatingFrame.getContentPane().add(utilityPanel, BorderLayout.SOUTH);
				floatingFrame.pack();
				floatingFrame.setVisible(true);			
			} else {
				// The frame's position is kept so the next float opens in the same place.
				floatPoint = floatingFrame.getLocation();
				floatingFrame.setVisible(false);
				JButton b = (JButton)e.getSource();
				b.setText("Float");
				floatingFrame.getContentPane().remove(displayPanel);
				floatingFrame.getContentPane().remove(utilityPanel);
				getContentPane().remove(messageLabel);
				getContentPane().add(displayPanel, BorderLayout.CENTER);
				getContentPane().add(utilityPanel, BorderLayout.SOUTH);
				floatingFrame = null;
			}
			validate();
			repaint();
		} else if (e.getActionCommand().equals("Transcript")) {
			//The transcript button was pressed.
			if (transcriptSource == TRANSCRIPT_SOURCE_EXTERNAL){
				//Open the transcript wrapper page.
				URL transURL = null;
				try{
					// The external transcript page is opened in a browser window named
					// "Transcript", with the event ID in the query.
					transURL = new URL("http://www.captions.example/CRdisplay/TWrap.aspx?ID=" + eventID);
				} catch (MalformedURLException mue){ }
				if (transURL != null){
					try {
						getAppletContext().showDocument(transURL, "Transcript");
					} catch (Exception ioe){
							printErr("Attempted to read a bad URL: " + transURL);
					}   
				} else
					printErr("Couldn't find transcript.");			
			} else if (transcriptSource == TRANSCRIPT_SOURCE_INTERNAL){
				//Check to see if we already have a transcript window open.
				if (transcriptFrame == null){
					//Open a transcript pane.
					transcriptFrame = new JFrame("Transcript");
					transcriptFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					transcriptFrame.setSize(710, 480);
					if (floatingFrame == null){
						// Positioning relative to this applet or to the floating frame depends on
						// where the user is looking.
						transcriptFrame.setLocationRelativeTo(this);
					} else {
						transcriptFrame.setLocationRelativeTo(floatingFrame);
					}
					transcriptFrame.addWindowListener(this);
					//Create the display text pane.
					DisplayTextPane dsp = null;
					try {
						dsp = new DisplayTextPane();
						dsp.setName("TranscriptDisplayPane");
						dsp.setEditable(false);
						dsp.setBackground(Color.white);
						dsp.setEditorKit(new HTMLEditorKit()); 
					} catch (Exception ex) {
						printErr("Creating the text area in transcript frame failed: " + ex.getMessage(), ex);
						return;
					}
					// Make a container to put the text area in.
					JScrollPane editorScrollPane = new JScrollPane(dsp);
					editorScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
					transcriptFrame.getContentPane().setLayout(new BorderLayout());
					transcriptFrame.getContentPane().add(editorScrollPane, BorderLayout.CENTER);
					//Set the text to the transcript.
					dsp.setText("<html><head></head><body>" + getTranscript() + "</body></html>");
					transcriptFrame.setVisible(true);
				} else{
					//Bring the transcript window to the front.
					transcriptFrame.requestFocus();
				}
			}
		} else if (e.getActionCommand().equals("Reset")) {
			// Reset the colors, fonts, and font size back the the configured defaults.
			//Sets the background.
			printErr("Background color: " + defaultBackgroundColor);
			// Reset restores the page-parameter defaults and saves them to the cookie, replacing
			// any stored choices.
			textArea.setBackground(Color.decode(defaultBackgroundColor));
			printErr("Foreground color: " + defaultForegroundColor);
			textArea.setForeground(Color.decode(defaultForegroundColor));
			textArea.setFont(Font.decode(defaultFont));
			printErr("Font: " + defaultFont);
			printErr("Font size: " + defaultFontSize);
			textArea.setFont(new Font(textArea.getFont().getName(),
			Font.PLAIN, Integer.parseInt(defaultFontSize)));
			saveCookie();	
		} else if (e.getActionCommand().equals("Help")) {
			//Open the help URL.
			String helpURLString = getParameter("HelpButton");
			URL helpURL = null;
			try {
				 helpURL = new URL(helpURLString);
			}catch (MalformedURLException mue){ }
			//Check to see if we already have a help window open.
			if (helpFrame == null){
				//Open a help window pane.
				helpFrame = new JFrame("Help");
				helpFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				helpFrame.setSize(640, 700);
				if (floatingFrame == null){
					helpFrame.setLocationRelativeTo(this);
				} else {
					helpFrame.setLocationRelativeTo(floatingFrame);
				}
				helpFrame.addWindowListener(this);
				//Create the display text pane.
				DisplayTextPane dsp = null;
				try {
					dsp = new DisplayTextPane();
					dsp.setName("HelpDisplayPane");
					dsp.setEditable(false);
					dsp.setBackground(Color.white);
				} catch (Exception ex) {
					printErr("Creating the text area in help frame failed: " + ex.getMessage(), ex);
					return;
				}
				// Make a container to put the text area in.
				JScrollPane editorScrollPane = new JScrollPane(dsp);
				editorScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
				helpFrame.getContentPane().setLayout(new BorderLayout());
				helpFrame.getContentPane().add(editorScrollPane, BorderLayout.CENTER);
				//Go to the URL.
				if (helpURL != null){
					try {
						 dsp.setPage(helpURL);
					}catch (IOException ioe){
							printErr("Attempted to read a bad URL: " + helpURL);
							// The frame is dropped when the page cannot load, so the next Help
							// press tries again.
							helpFrame = null;
					}   
				}else{
					printErr("Couldn't find help URL.");
					helpFrame = null;
				}
				//Show the window.
				if (helpFrame != null){
					helpFrame.setVisible(true);
				}
			} else{
				//Bring the help window to the front.
				helpFrame.requestFocus();
			}
		}
	}
	/**
	 * A stand alone initiator for running outside a browser.
	 * Adds the text area directly and uses a fixed test event and language.
	 * 
	 * @see #init()
	 * @return boolean True on success.
	 */
	public boolean appInit(){
		// This is used by main() outside a browser: it uses a fixed event and language and enables
		// debug output.
		try {
			Dimension size = super.getSize();
			setSize(size.width, size.height);
			try {
				textArea = new DisplayTextPane();
				textArea.setName("TextArea1");
				textArea.setBackground(Color.white);
				textArea.setBounds(0, 0, size.width, size.height);
			} catch (Exception e) {
				printErr("\nCreating the text area in init() failed: " + e.getMessage(), e);
			}
			//Add the text area directly to the applet.
			add(textArea, BorderLayout.CENTER);
			debug = true;
			eventID = "25E9D359-69CB-4A30-A103-D02E0B986042";
			langID = "01033";
			System.out.println("DortarixBox initialezed.");
			bGoodInit = true;
			return true;
		} catch (Throwable throwable) {
			System.out.println("\nappInit() crashed: " + throwable.getMessage());
			throwable.printStackTrace();
			return false;
		}	
	}
	public static void main(String[] args) {
		try {
			Frame frame = new Frame("DortarixBox");
			Class captionClass = Class.forName("com.dortarix.userinterface.UnsecureCaption");			
			ClassLoader classLoader = captionClass.getClassLoader();
			UnsecureCaption aCaption = (UnsecureCaption)Beans.instantiate(classLoader, "com.dortarix.userinterface.UnsecureCaption");
			boolean bGoodInit = aCaption.appInit();
			frame.add("Center", aCaption);
			frame.setSize(aCaption.getSize());
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					System.exit(0);
				}
			});
			frame.setSize(500, 400);
			frame.setVisible(true);
			if (bGoodInit){
				aCaption.start();
			} else{
				System.out.println("\nDidn't get a good init.");
			}
		} catch (Exception e) {
			//If we get here figure out what happened.
			System.err.println("\nException occurred in main() of java.applet.Applet");
			e.printStackTrace(System.out);
		}
	}
	public void windowActivated(WindowEvent e)
	{
	}
	public void windowClosed(WindowEvent e)
	{
		//What frame closed?
		JFrame f = (JFrame)e.getSource();
		//The floating frame was closed, so dock the panels again.
		if (f.getTitle().equals("DortarixBox")){
			if (floatingFrame != null){
				floatPoint = floatingFrame.getLocation();
				getContentPane().remove(messageLabel);
				getContentPane().add(displayPanel, BorderLayout.CENTER);
				getContentPane().add(utilityPanel, BorderLayout.SOUTH);
				floatingFrame = null;
				//Set the button back to "float"
				for (int i = 0; i < toolBar.getComponentCount(); i++){
					Component c = toolBar.getComponent(i);
					// Only JButtons in the toolbar are checked, because separators are components
					// too.
					if (c.getClass().getName().endsWith("JButton")){
						JButton b = (JButton)c;
						if (b.getActionCommand().equals("Dock")){
							b.setText("Float");
						}
					}
				}
				validate();
				repaint();
			}
		} else if (f.getTitle().equals("Transcript")){
			//Set the frame to null.
			transcriptFrame = null;
		} else if (f.getTitle().equals("Help")){
			//Set the frame to null.
			helpFrame = null;
		}
	}
	
	public void windowClosing(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e)
	{
	}
	public void windowDeiconified(WindowEvent e)
	{
	}
	public void windowIconified(WindowEvent e)
	{
	}
	public void windowOpened(WindowEvent e)
	{
	}
	/**
	 * CaptionThread reads the caption text sent by the server
	 * and appends it to the textArea and the transcript.
	 */
	class CaptionThread extends Thread{
		//Object varieables.
		private BufferedInputStream input;
		private boolean recieving = true;
		private byte[] inBytes;
		private long lastDataRecieved = 0;
		private FileOutputStream fileOut;
		/**
		 * An 8192-byte buffer holds each read, so one read shows at most that much text.
		 */
		public CaptionThread(InputStream in) {
			//Strap the reader.
			input = new BufferedInputStream(in);
			//Create a buffer for reading.
			inBytes = new byte[8192];
		}
		public CaptionThread(InputStream s, File outFile) {
			try{
				input = new BufferedInputStream(s);
			}catch (Exception ioe){
				printErr("\nCaptionThread: " + ioe.getMessage(), ioe);
			}
			outputFile =  outFile;
			inBytes = new byte[8192];
		}
		/**
		 * Implements the thread's run function.
		 */
		public void run() {
			try{			
				int charCount = 0;
				StringBuffer sb = new StringBuffer();
				int intChar = 0;
				char[] chars = new char[0];
				int bytesRead = 0;
				lastDataRecieved = new java.util.Date().getTime();
				if (outputFile != null){
					fileOut = new FileOutputStream(outputFile);
				}
				printErr("Listening for captions.");
				// Each pass first handles the chars from the previous read, then reads again.
				// chars starts empty, so the first pass only sleeps and reads.
				while(recieving & (bytesRead != -1)){
					for (int i = 0; i < chars.length; i++){
						intChar = chars[i];
						char c = (char)intChar;
						if (!Character.isISOControl(c)){
							sb.append(c);
							if (rTranscript != null){
								rTranscript.append(escapeTranscriptChar(c));
							} else{
								printErr("rTranscript is NULL!");
							}	  	                       
							charCount++;
						} else {
							//Non printing control characters.
							switch (intChar){
								case 8:{
									//Backspace
									//First we must add any pending text to the transcript display.
									addText(sb.toString());
									sb.setLength(0);
									backspace();
									charCount--;
									break;
									}
								case 10:{
									//Newline
									sb.append("\n");
									if(!_crEvent){
										rTranscript.append("\n<BR>\n");
									} else {
										rTranscript.append("\n");
									}
									charCount++;
									break;
									}
								}
							}
						}
					//Printout
					chars = new char[0];	
					//Add the string to the transcript display
					if (sb.length() > 0){
					addText(sb.toString());
					sb.setLength(0);
					}
					//allow any other threads to do thier job.
					Thread.sleep(100);
					bytesRead = input.read(inBytes, 0, inBytes.length);
					lastDataRecieved = new java.util.Date().getTime();
					//A zero first byte is a ping from the server.
					if (inBytes[0] != 0){
						chars = ((new String(inBytes, 0, bytesRead, encoding))).toCharArray();
						if (fileOut != null){
							fileOut.write(inBytes, 0, bytesRead);
						}
					} else {
						printErr("> Ping");
						Thread t = new ponger();
						t.start();
					}
					// The elapsed time is measured from the lastDataRecieved value set just
					// before, after the last read.
					if ((new java.util.Date().getTime() - lastDataRecieved) > (8000)){
						break;
					}
				}
			} catch (Exception e){
				printErr("Listener thread: " + e.getMessage());
			}
			try{
			input.close();
			} catch (Exception e){}
			try{
				if (fileOut != null){
					fileOut.close();
				}
			} catch (Exception e){
				printErr("Closing the output file failed: " + e.getMessage());
			}
			try{
				//Close the current socket connection.
				input = null;
				//If we didn't shut down gracefully reconnect.
				if (recieving){
					Thread t = new reconnector(0);
					t.start();
				}
				else 
				{
					printErr("Shutting down gracefully.");
				}
			} catch (Exception e) {
				printErr(e.getMessage(), e);
			}
			printErr("Listening thread exiting..");
		}
		/**
		 * Tell the CaptionThread to stop recieving data.
		 */
		protected void stopRecieving(){
			recieving = false;
		}
	}
	class ponger extends Thread{
		/**
		 * The reply only goes out once the VID header has been seen, because that creates hw.
		 */
		public void run(){
			try{
				//Tell the server.			
				if (hw != null)
				{
					if (hw.Pong()){
						printErr("< Pong");
					} else {
						printErr("Pong failed.");
					}		
				}
			}catch (Exception ex){
				printErr("\nProblem with ponger thread: " + ex.getMessage() + "\n", ex);
			}
		}
	}
	
	class reconnector extends Thread{
		/** 
		 * Delay in milliseconds before running the reconnector. 
		 */
		int delay = 5000;
		/** 
		 * Constructor for the class. 
		 */	
		public reconnector(int delayMilis){ 
			delay = delayMilis;
		} 
		/** 
		 * Reconnects the client. 
		 */
		public void run()  {
			// The old listener is stopped and the client dropped before waiting, so
			// connectToServer() will open a new connection.
			try{
				if (dataIn != null){
					dataIn.stopRecieving();
				}
				try{client.disconnect();}catch(Exception e){}
				client = null;
				dataIn = null;
				//Call connectToServer after the delay.
				Thread.sleep(delay);
				// die is checked after the sleep, so a stop() during the delay cancels the
				// reconnect.
				if (!die){
					 connectToServer();
				} else {
					printErr("\ndie = true so we're not going to reconnect.\n");
				}
			}catch (Exception ex){
				printErr("\nProblem with reconnector thread: " + ex.getMessage() + "\n", ex);
			}
		}
	}
	
	class connector extends Thread{
		/** 
		 * Connects to the server.
		 */
		public void run()  {
			try{
				// Unlike the reconnector, this connects at once and leaves any existing client as
				// it is.
				connectToServer();
			}catch (Exception ex){
				printErr("\nProblem with connector thread: " + ex.getMessage() + "\n", ex);
			}
		}
	}
}
