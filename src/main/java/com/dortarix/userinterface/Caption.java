/*
 * Runs a Swing applet, or a standalone frame via main, that streams live caption text from a
 * server into a read-only text pane and keeps a parallel transcript buffer. init (or appInit)
 * builds the panels from applet parameters and a browser cookie, then start launches a connector
 * thread that calls httpConnect. On a 200 response httpConnect reads an RSA-encrypted DES key and
 * hands the stream to a CaptionThread, which decodes frames, feeds addText and backspace, and
 * answers pings through ponger. When the stream ends or goes silent, a reconnector thread tears
 * down client and dataIn and dials again over the transport that last succeeded. Several threads
 * share client, dataIn, conState and die without locking; only addText and backspace are
 * synchronized.
 */
package com.dortarix.userinterface;

import com.dortarix.net.HttpWriter;
import com.dortarix.security.DESEncryptionProvider;
import com.dortarix.security.RSAEncryptionProvider;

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
import java.nio.ByteBuffer;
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

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Serves as the listener for every toolbar and utility button, told apart by action command, and
 * for the floating, transcript and help frames, told apart by window title in windowClosed.
 */
public class Caption extends JApplet implements ActionListener, WindowListener {

  private static final long serialVersionUID = 260L;
  
  /**
   * Values for conState, readable through getConState. The 400 and 404 outcomes each have two
   * codes, chosen by whether the connection went through a proxy.
   */
  public static final int CON_STATE_INIT = 0;
  public static final int CON_STATE_CONNECTING = 1;
  public static final int CON_STATE_CONNECTED = 2;
  public static final int CON_STATE_SOCKET_CONNECT_FAILED = 3; 
  public static final int CON_STATE_PROXY_400 = 4;
  public static final int CON_STATE_400_BAD_EVENT = 5;
  public static final int CON_STATE_PROXY_404 = 6;
  public static final int CON_STATE_404_BAD_LANG = 7;
  public static final int CON_STATE_EVENT_ENDED = 8;

  /**
   * Set in addControls from the TranscriptButton parameter: "1" gives INTERNAL, which shows
   * rTranscript in a frame, and "2" gives EXTERNAL, which opens a web page keyed by eventID.
   */
  public static final int TRANSCRIPT_SOURCE_NONE = 0;
  public static final int TRANSCRIPT_SOURCE_INTERNAL = 1;
  public static final int TRANSCRIPT_SOURCE_EXTERNAL = 2;
  
  /**
   * Set to CONNECTING by connector and reconnector, then overwritten by the connect methods
   * according to the response code; no lock guards it.
   */
  private int conState = CON_STATE_INIT;  // What's happening with this connection?

  private DisplayTextPane textArea = null;

  /**
   * The connect methods dial only while this is null, so every path that wants a fresh connection
   * (reconnector, setLanguage, stop) sets it to null first.
   */
  private HttpURLConnection client = null;
  private String host = "staging.text.caption-server.example";
  /**
   * Java charset alias used to decode caption bytes and error bodies.
   */
  private String encoding = "UTF8";  

  /**
   * The single reader thread. connector dials only when it is null or no longer alive, and
   * httpConnect starts a new one only when it is null.
   */
  private CaptionThread dataIn = null;
  /**
   * Parsed from the "VID" response header, and used together with host to build hw.
   */
  private int vid=0;  // Viewer ID
  /**
   * Used by ponger to answer server pings. Stays null until a response carries a VID header, and
   * until then pongs are skipped.
   */
  private HttpWriter hw;

  /**
   * Kept as a zero-padded string: a four-character ID such as "1033" is stored as "01033", and
   * setLanguage compares both forms.
   */
  private String langID = "0";
  private String language = "English";
  private String eventID = null;
  private String defaultForegroundColor = null;
  private String defaultBackgroundColor = null;
  private String defaultFont = null;
  private String defaultFontSize = null;

  private int transcriptSource = TRANSCRIPT_SOURCE_NONE;

  private String user = "";
  private String localHostIP = "";

  /**
   * Once true, a 400 response is treated as a possible end of event and retried, and connect
   * failures no longer print the firewall message.
   */
  private boolean beenconnected = false;
  /**
   * 1 after an HTTPS success and 2 after an HTTP success; reconnector calls sslConnect only for 1.
   */
  private int lastSuccessfulConnect = 0;
  /**
   * Counts 400 responses since the last successful connect; reset to 0 on each 200.
   */
  private int connectAttempts = 0;
  /**
   * Gates start(). Cleared when the event ID is missing or malformed, or when init aborts.
   */
  private boolean bGoodInit = true;

  /**
   * Transcript markup. Line feeds become "\n<BR>\n" in normal events; in CR events they stay plain
   * newlines inside a <pre> block.
   */
  private StringBuffer rTranscript = new StringBuffer();

  /* Used for viewing errors even when debug == false */
  public static StringBuffer debugText = new StringBuffer();

  /**
   * Set by stop (and briefly during Save). reconnector checks it after its delay and skips the
   * redial when it is true.
   */
  private boolean die = false;

  protected String browser;

  private String brandText = "Streaming text provided by Dortarix Communications";
  private String shortBrandText = "Streaming text provided by Dortarix";
  private boolean branding = false;
  /**
   * True when the LineLength parameter is a positive number. It switches the transcript to <pre>
   * formatting and changes how backspace trims it.
   */
  private boolean _crEvent=false;
  protected URLLabel brandLabel;

  /* Software version string */
  private String version = "DortarixBox/2.7";

  /**
   * Static, so one setting is shared by every instance in the JVM.
   */
  public static boolean debug = false;
  
  /**
   * When set, each CaptionThread copies decoded caption bytes into this file; the Save action
   * assigns it.
   */
  private File outputFile = null;

  private JPanel displayPanel = new JPanel();
  private JPanel utilityPanel = new JPanel();
  private Image fgColorImage = null;
  private Image bgColorImage = null;
  private JToolBar toolBar = null;
  /**
   * Non-null while the display and utility panels live in their own window and messageLabel holds
   * their place on the page.
   */
  private JFrame floatingFrame = null;               // Frame for the floating DortarixBox
  private JFrame transcriptFrame = null;             // Frame for the transcript
  private JFrame helpFrame = null;                   // Frame for our help page.
  private Point floatPoint = null;                   // Last used location of the floating window.
  private JLabel messageLabel = new JLabel("DortarixBox is Floating...", SwingConstants.CENTER);

  /**
   * Records a debug message, and prints it when debug is enabled.
   * 
   * @param msg
   *            the message
   */
  public static void printErr(String msg) {
    // The timestamp and newline are added only when debug is on. Otherwise the message is appended
    // to debugText exactly as given.
    Date d = new Date();

    if (debug) {
      msg = d.toString()+" "+msg+"\n";
      System.out.print(msg);
    }
    debugText.append(msg);
  }

  /**
   * Records a debug message, printing the stack trace of the exception when debug is enabled.
   * 
   * @param msg
   *            the message
   * @param e
   *            the exception
   */
  public static void printErr(String msg, Exception e) {

    // Only the stack trace depends on debug; the message is always recorded through the
    // one-argument overload.
    if (debug) {
      e.printStackTrace(System.err);
    }

    printErr(msg);
  }


  /**
   * Connects to the caption server over HTTP and sets up the thread to recieve the captions.
   */
  private void httpConnect() {

    try {

      // Dials only when no connection object exists, so a call while a connection is live does
      // nothing.
      if (client == null) {

        // A fresh 512-bit key pair per attempt. Its modulus and exponent go out as headers so the
        // server can encrypt a DES session key that only this client can decrypt.
        RSAEncryptionProvider rsa = new RSAEncryptionProvider(512);

        String fromInfo = user + "@" + localHostIP;
        String javaVersion = System.getProperty("java.version");
        // Header values are capped: From at 400 characters, the product string at 30 and the Java
        // version at 255. The version truncation rewrites the field itself.
        if (fromInfo.length() > 400) {
          fromInfo = fromInfo.substring(0, 400);
        }

        if (version.length() > 30) {
          version = version.substring(0, 30);
        }
        if (javaVersion.length() > 255) {
          javaVersion = javaVersion.substring(0, 255);
        }

        // No port is given, so the http default port is used.
        URL url = new URL("http", host, "/livestream.aspx");

        client = (HttpURLConnection) url.openConnection();
        client.setUseCaches(false);
        client.addRequestProperty("Connection", "Keep-Alive");
        client.addRequestProperty("From", fromInfo);
        client.addRequestProperty("Event", eventID);
        client.addRequestProperty("Lang", langID);
        client.addRequestProperty("Modulus", rsa.getModulus());
        client.addRequestProperty("Exponent", rsa.getExponent());
        client.addRequestProperty("User-Agent", version);
        client.addRequestProperty("JavaVersion", javaVersion);
        printErr("Connecting...");
        // connect sends the request. The header and status reads below block until the response
        // arrives.
        client.connect();

        if (!client.usingProxy()) {
          printErr("Connected.");
        }
        else {
          printErr("Connected. (Using Proxy)");
        }

        StringBuffer sb = new StringBuffer();
        printErr("Headers");
        // Logs each header as "Key: v1, v2". The null key, which HttpURLConnection uses for the
        // status line, is skipped.
        Map hf = client.getHeaderFields();
        Set keys = hf.keySet();
        String strValue = "";
        String sKey;

        for (Iterator it = keys.iterator(); it.hasNext();) {
          sb.setLength(0);
          sKey = (String) it.next();
          if (sKey != null) {

            sb.append(sKey + ": ");
            List lstValue = (List) hf.get(sKey);
            Iterator li;

            li = lstValue.iterator();
            if (li.hasNext()) {
              strValue = (String) li.next();
              if (sKey.equals("VID")) {
                
                // When parsing fails, vid keeps its previous value, but hw is still rebuilt with
                // it.
                try {
                  vid = Integer.parseInt(strValue);
                }
                catch (Exception e) {
                  printErr("Parsing VID failed: "+e.getMessage());
                }
                
                hw=new HttpWriter(host, vid);                
                
              }
              sb.append(strValue);
            }

            while (li.hasNext()) {
              strValue = (String) li.next();
              sb.append(", " + strValue);
            }
            printErr(sb.toString());
          }
        }

        printErr("Response: " + client.getResponseMessage());

        InputStream in;
        int byteRead = 0;
        int bytesRead = 0;
        byte[] inBytes;
        String err = "";

        // Any status other than 404, 400 or 200 falls to default. conState stays CONNECTING and no
        // retry is scheduled.
        switch (client.getResponseCode()) {
          // A 404 means the language is not offered for the event; it is reported once and not
          // retried.
          case HttpURLConnection.HTTP_NOT_FOUND:
            if (client.usingProxy()) {
              conState = CON_STATE_PROXY_404;
            }
            else {
              conState = CON_STATE_404_BAD_LANG;
            }
            addText("The selected language is not available for this event.\n");

            err = getErrorBody();
            if (!err.equals("")) {
              printErr("Error Body: " + err);
            }

            break;
          // Before any success, a 400 means the event is inactive and is not retried. After a
          // success, the first 400 retries after 3000 ms, the second and third retry at once, and
          // the fourth marks the event ended.
          case HttpURLConnection.HTTP_BAD_REQUEST:
            connectAttempts++;
            if (!beenconnected) {
              if (client.usingProxy()) {
                conState = CON_STATE_PROXY_400;
              }
              else {
                conState = CON_STATE_400_BAD_EVENT;
              }
              addText("\n\nThis event is currently not active.\nPlease try again later by refreshing or reloading your browser. Contact this event's host with further questions.\n");
            }
            else {
              if (connectAttempts <= 3) {
                printErr("Recieved NoMatch " + connectAttempts + " time(s).");

                Thread t = null;

                if (connectAttempts == 1) {
                  t = new reconnector(3000);
                }
                else {
                  t = new reconnector(0);
                }
                t.start();
              }
              else {
                conState = CON_STATE_EVENT_ENDED;
                addText("\n\n\nThis event is currently not active.\nPlease try again later by refreshing or reloading your browser. Contact this event's host with further questions.\n");
              }
            }

            err = getErrorBody();
            if (!err.equals("")) {
              printErr("Error Body: " + err);
            }

            break;
          case HttpURLConnection.HTTP_OK:
            in = client.getInputStream();

            // The first up to 64 bytes are the RSA-encrypted DES key. They are read one byte at a
            // time so nothing after the key is consumed before the reader thread takes over the
            // stream.
            inBytes = new byte[64];

            for (int i = 0; (i < inBytes.length) && ((byteRead = in.read()) != -1); i++) {
              inBytes[i] = (byte) byteRead;
              bytesRead++;
            }

            printErr(bytesRead + " bytes read.");
            byte[] desKeyBytes = rsa.decrypt(inBytes);
            printErr("RSA Decrypted " + desKeyBytes.length + " bytes.");
            DESEncryptionProvider des = null;
            // When decryption yields no bytes, des stays null and the reader thread runs in
            // plain-text mode.
            if (desKeyBytes.length > 0) {
              des = new DESEncryptionProvider(desKeyBytes);
              printErr("DES Initialized.");
            }

            // Records the success: reconnects use HTTP from now on and the 400 retry counter
            // restarts. In CR events each successful connect opens another <pre> block in the
            // transcript.
            beenconnected = true;
            conState = CON_STATE_CONNECTED;
            connectAttempts = 0;
            lastSuccessfulConnect = 2;
            if (_crEvent) {
              rTranscript.append("<pre>\n");
            }
            // An existing reader thread is kept, so a second 200 never starts a second reader.
            if (dataIn == null) {
              dataIn = new CaptionThread(in, des);
              dataIn.start();
            }
            break;
          default:
            break;
        }

      }

    }
    catch (Exception e) {
      printErr(e.getMessage());
      String err = getErrorBody();
      if (!err.equals("")) {
        printErr("Error Body: " + err);
      }

      // Any exception in the attempt marks the socket as failed and drops the connection object.
      // Unlike sslConnect, this path always schedules a retry after 5 seconds, whether or not a
      // connection ever succeeded.
      conState = CON_STATE_SOCKET_CONNECT_FAILED;

      if (!debug && !beenconnected) {
        addText("\n\nUnable to connect to Text Broadcaster.  You may be being blocked by your firewall.  Please contact your network administrator or this event's host.");
      }

      try {

        if (client != null) {

          client = null;
        }

      }
      catch (Exception ex) {
        printErr("\n" + ex.getMessage() + ", an error inside an error.", e);
      }

      Thread t = new reconnector(5000);
      t.start();

    }

  }

  /**
   * Connects to the caption server over HTTPS and sets up the thread to recieve the captions.
   */
  private void sslConnect() {

    try {

      // Reached only from reconnector after an HTTPS success. It sends no RSA key and passes a
      // null DES provider, so the reader treats this stream as plain text.
      if (client == null) {

        URL url = new URL("https", "<" + host + ">", "/livestream.aspx");

        client = (HttpURLConnection) url.openConnection();
        client.setUseCaches(false);
        client.addRequestProperty("From", user + "@" + localHostIP);
        client.addRequestProperty("Event", eventID);
        client.addRequestProperty("Lang", langID);
        client.addRequestProperty("User-Agent", version);
        client.addRequestProperty("JavaVersion", System.getProperty("java.version"));
        printErr("Connecting...");
        try {
          // A connect failure is logged here and is not rethrown, so execution continues to the
          // header reads, where any further failure lands in the outer catch.
          client.connect();

          if (!client.usingProxy()) {
            printErr("Connected.");
          }
          else {
            printErr("Connected. (Using Proxy)");
          }
        }
        catch (Exception e) {
          printErr("Failed: " + e.getMessage());
        }

        StringBuffer sb = new StringBuffer();
        printErr("Headers");
        Map hf = client.getHeaderFields();
        Set keys = hf.keySet();
        String sKey;
        String strValue;

        for (Iterator it = keys.iterator(); it.hasNext();) {
          sb.setLength(0);
          sKey = (String) it.next();
          if (sKey != null) {

            sb.append(sKey + ": ");
            List lstValue = (List) hf.get(sKey);
            Iterator li;

            li = lstValue.iterator();
            if (li.hasNext()) {
              strValue = (String) li.next();
              if (sKey.equals("VID")) {
                
                try {
                  vid = Integer.parseInt(strValue);
                }
                catch (Exception e) {
                  printErr("Parsing VID failed: "+e.getMessage());
                }
                
                hw=new HttpWriter(host, vid);                
                
              }
              sb.append(strValue);
            }

            while (li.hasNext()) {
              strValue = (String) li.next();
              sb.append(", " + strValue);
            }
            printErr(sb.toString());
          }
        }

        printErr("Response: " + client.getResponseMessage());

        InputStream in;

        String err;

        switch (client.getResponseCode()) {
          case HttpURLConnection.HTTP_NOT_FOUND:
            if (client.usingProxy()) {
              conState = CON_STATE_PROXY_404;
            }
            else {
              conState = CON_STATE_404_BAD_LANG;
            }
            addText("The selected language is not available for this event.\n");

            err = getErrorBody();
            if (!err.equals("")) {
              printErr("Error Body: " + err);
            }

            break;
          case HttpURLConnection.HTTP_BAD_REQUEST:
            connectAttempts++;
            if (!beenconnected) {
              if (client.usingProxy()) {
                conState = CON_STATE_PROXY_400;
              }
              else {
                conState = CON_STATE_400_BAD_EVENT;
              }
              addText("\n\nThis event is currently not active.\nPlease try again later by refreshing or reloading your browser. Contact this event's host with further questions.\n");
            }
            else {
              if (connectAttempts <= 3) {
                printErr("Recieved NoMatch " + connectAttempts + " time(s).");

                Thread t = null;

                if (connectAttempts == 1) {
                  t = new reconnector(3000);
                }
                else {
                  t = new reconnector(0);
                }
                t.start();
              }
              else {
                conState = CON_STATE_EVENT_ENDED;
                addText("\n\n\nThis event is currently not active.\nPlease try again later by refreshing or reloading your browser. Contact this event's host with further questions.\n");
              }
            }

            err = getErrorBody();
            if (!err.equals("")) {
              printErr("Error Body: " + err);
            }

            break;
          case HttpURLConnection.HTTP_OK:
            in = client.getInputStream();

            beenconnected = true;
            conState = CON_STATE_CONNECTED;
            connectAttempts = 0;
            // Marks HTTPS as the transport for future reconnects.
            lastSuccessfulConnect = 1;
            if (_crEvent) {
              rTranscript.append("<pre>\n");
            }
            if (dataIn == null) {
              dataIn = new CaptionThread(in, null);
              printErr("Starting reader thread...");
              dataIn.start();
              printErr("Started.");
            }
            break;                                    
          default:
            break;
        }
      }
    }
    catch (Exception e) {
      printErr("\nError: " + e.getMessage(), e);
      String err = getErrorBody();
      if (!err.equals("")) {
        printErr("Error Body: " + err);
      }
      conState = CON_STATE_SOCKET_CONNECT_FAILED;
      if (!debug && !beenconnected) {
        addText("\n\nUnable to connect to Text Broadcaster.  You may be being blocked by your firewall.  Please contact your network administrator or this event's host.");
      }
      try {
        if (client != null) {
          client = null;
        }
      }
      catch (Exception ex) {
        printErr("\n" + ex.getMessage() + ", an error inside an error.", e);
      }
      // Retries after 3 seconds, but only if some connection has succeeded before.
      if (beenconnected) {
        Thread t = new reconnector(3000);
        t.start();
      }
    }
  }  
  
  /**
   * Reads only the bytes available at that moment from the error stream. When there is no error
   * stream or reading fails, the empty string is returned.
   */
  protected String getErrorBody() {
    String errorBody = "";
    try {
      InputStream in = client.getErrorStream();
      byte buff[] = new byte[in.available()];
      in.read(buff);
      in.close();
      errorBody = new String(buff,encoding);
    }
    catch (Exception e) {
      /*
       * Intentionally empty
       */
    }
    return errorBody;
  }
  
  /**
   * Synchronized with backspace so text from the reader thread and UI actions never interleave
   * with deletions. Failures go straight to debugText and stderr rather than through printErr.
   */
  protected synchronized void addText(String s) {
    try {

      textArea.append(s);

    }
    catch (Exception e) {
      debugText.append("\naddText failed: " + e.getMessage());
      System.err.println("\naddText failed: " + e.getMessage());
      e.printStackTrace(System.err);
    }

  }

  /**
   * Removes one character from the display, then trims the transcript to match.
   */
  protected synchronized void backspace() {
    String s = null;

    try {
      textArea.backspace(_crEvent);
    }
    catch (Exception e) {
      printErr("ivjTextArea1.backspace() failed: " + e.getMessage(), e);
    }

    try {
      int charRemoved = 0;

      // Each pass either removes one visible character or a line break. On an empty transcript the
      // first branch counts a removal without changing anything, which ends the loop.
      while (charRemoved < 1 && rTranscript.capacity() > 0) {
        s = rTranscript.toString();

        if (!s.endsWith("\n")) {
          if (rTranscript.length() > 0) {
            rTranscript.setLength(rTranscript.length() - 1);
          }
          charRemoved++;
        }
        else {
          // A normal event's line break is the six-character "\n<BR>\n", removed as one unit. In a
          // CR event only the newline is dropped and the loop runs again to delete the character
          // before it: "ab\n" becomes "a".
          if (!_crEvent) {
            // If this is not a CR event, then it's inserted a line feed <BR>
            if (rTranscript.length() > 5) {
              rTranscript.setLength(rTranscript.length() - 6);
            }
            charRemoved++;
          }
          else {
            // If this is a verbatim event, just remove the CR/LF.
            if (rTranscript.length() > 0) {
              rTranscript.setLength(rTranscript.length() - 1);
            }
          }
        }
      }

    }
    catch (Exception e) {
      printErr("backspace(rTranscript) failed: " + e.getMessage(), e);
    }
  }

  /**
   * Returns information about this applet. An applet should override this method to return a String containing
   * information about the author, version, and copyright of the applet.
   * 
   * @return a String representation of information about this applet
   */
  @Override
  public String getAppletInfo() {
    return "DortarixBox(tm)\nCopywrite 2000 - 2006\nDortarix Communications\nA Stenograph company."
      + "\nCreation date: (4/30/01 10:00:00 AM)\n" + "@author: Pat Sample\n";
  }

  /**
   * Returns parameter information about this applet. An applet should override this method to return an array of Strings
   * describing these parameters. Each element of the array should be a set of three Strings containing the name, the
   * type, and a description. For example: <br>
   * 
   * String pinfo[][] = { {"fps", "1-10", "frames per second"}, {"repeat", "boolean", "repeat image loop"},
   * {"localSource", "boolean", "Use file from local computer"} } ;
   * 
   * @return an array describing the parameters this applet looks for
   */
  @Override
  public String[][] getParameterInfo() {
    // Lists only some of the parameters init reads. LineLength, Branding, debug, OptionsButton,
    // SaveOption, the button switches and HelpButton are also consulted.
    String[][] info = { {"EventID", "String", "The ID for the event to listen to."},
      {"LanguageID", "String", "The ID of the language this DortarixBox should listen to."},
      {"ForegroundColor", "String", "The color of the text in the DortarixBox. (#000000 - #FFFFFF)"},
      {"BackgroundColor", "String", "The background color of the DortarixBox. (#000000 - #FFFFFF)"},
      {"Font", "String", "The text font of the DortarixBox. (Dialog,SansSerif,Serif,Monospaced,DialogInput,ZapfDingbats)"},
      {"FontSize", "int", "The font size in points of the font in the DortarixBox. (default 12)"},
      {"InitialText", "String", "Set the text that will be displayed when the DortarixBox loads."}, };
    return info;
  }

  public String getTranscript() {
    try {
      // For CR events the closing </pre> is added to the returned copy only, so the buffer stays
      // open for more text.
      if (!_crEvent) {
        return rTranscript.toString();
      }
      else {
        // If this is a CR event, close off our pre.
        return rTranscript.toString() + "\n</pre>\n";
      }
    }
    catch (Exception e) {
      printErr("getTranscript() failed: " + e.getMessage(), e);
    }
    return "";
  }

  public String getDebugText() {
    try {

      return debugText.toString();

    }
    catch (Exception e) {
      printErr("getDebugText() failed: " + e.getMessage(), e);
    }

    return "";
  }

  public String getLanguage() {
    return langID;
  }

  public boolean setLanguage(String langID) {

    String newLanguage = "";

    // Does nothing and returns true when the ID matches the current one in either form. With
    // "01033" stored, passing "1033" matches through the "0" prefix.
    if (!langID.equals(this.langID) && !("0" + langID).equals(this.langID)) {
      if (langID.equals("1031")) {
        newLanguage = "German";
      }
      else if (langID.equals("1033")) {
        newLanguage = "English";
      }
      else if (langID.equals("1034")) {
        newLanguage = "Spanish";
      }
      else if (langID.equals("1036")) {
        newLanguage = "French";
      }
      else if (langID.equals("1040")) {
        newLanguage = "Italian";
      }
      else if (langID.equals("1041")) {
        newLanguage = "Japanese";
      }
      else if (langID.equals("1046")) {
        newLanguage = "Portuguese";
      }
      else {
        addText("\nUnrecognized language ID: " + langID);
        return false;
      }

      addText("\nSwitching from " + language + " to " + newLanguage + "\n");
      language = newLanguage;

      // Adds a single leading zero when the ID is shorter than five characters, so "1036" is
      // stored as "01036".
      if (langID.length() < 5) {
        langID = "0" + langID;
      }
      this.langID = langID;

      try {

        printErr("Dropping current connection.");

        // Stopping the reader first clears its receiving flag, so it will not start its own
        // reconnector. A fresh connector then dials over HTTP. If no connection exists, disconnect
        // throws, the catch logs it and no connector is started.
        if (dataIn != null) {
          dataIn.stopRecieving();
        }

        client.disconnect();
        client = null;
        dataIn = null;

        Thread t = new connector();
        t.start();

      }
      catch (Exception e) {
        printErr("Exception occurred in setLanguage(): " + e.getMessage(), e);
      }
    }

    return true;

  }

  /**
   * Formats the color as lowercase "#rrggbb", padding each channel to two digits: red 10, green
   * 255, blue 0 gives "#0aff00".
   */
  public String getForgroundColor() {
    Color c = textArea.getForeground();
    StringBuffer webColor = new StringBuffer();
    webColor.append("#");
    String colorString;
    colorString = Integer.toHexString(c.getRed());
    if (colorString.length() < 2) {
      colorString = "0" + colorString;
    }
    webColor.append(colorString);
    colorString = Integer.toHexString(c.getGreen());
    if (colorString.length() < 2) {
      colorString = "0" + colorString;
    }
    webColor.append(colorString);
    colorString = Integer.toHexString(c.getBlue());
    if (colorString.length() < 2) {
      colorString = "0" + colorString;
    }
    webColor.append(colorString);
    return webColor.toString();
  }

  /**
   * An empty string leaves the text color unchanged. Anything else goes through Color.decode, so
   * an unparsable value throws NumberFormatException to the caller.
   */
  public void setForegroundColor(String foregroundColor) {
    if (foregroundColor.equals("")) {
      foregroundColor = "white";
      printErr("Foreground color set to " + foregroundColor);
    }
    else {
      textArea.setForeground(Color.decode(foregroundColor));
      printErr("Foreground color set to " + foregroundColor);
    }
  }

  public String getBackgroundColor() {
    Color c = textArea.getBackground();
    StringBuffer webColor = new StringBuffer();
    webColor.append("#");
    String colorString;
    colorString = Integer.toHexString(c.getRed());
    if (colorString.length() < 2) {
      colorString = "0" + colorString;
    }
    webColor.append(colorString);
    colorString = Integer.toHexString(c.getGreen());
    if (colorString.length() < 2) {
      colorString = "0" + colorString;
    }
    webColor.append(colorString);
    colorString = Integer.toHexString(c.getBlue());
    if (colorString.length() < 2) {
      colorString = "0" + colorString;
    }
    webColor.append(colorString);
    return webColor.toString();
  }

  /**
   * Same rules as setForegroundColor: empty input changes nothing and bad input throws from
   * Color.decode.
   */
  public void setBackgroundColor(String backgroundColor) {
    if (backgroundColor.equals("")) {
      backgroundColor = "black";
      printErr("Foreground color now set to " + backgroundColor);
    }
    else {
      textArea.setBackground(Color.decode(backgroundColor));
      printErr("Background color set to " + backgroundColor);
    }
  }

  public String[] getAppletFonts() {
    try {
      return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    }
    catch (Exception e) {
      printErr("getAppletFonts() failed: " + e.getMessage(), e);
    }

    return new String[0];
  }

  public String getAppletFont() {
    try {
      return textArea.getFont().getName();
    }
    catch (Exception e) {
      printErr("getAppletFont() failed: " + e.getMessage(), e);
    }

    return "";
  }

  /**
   * Accepts only installed font family names. The current size is kept and the style is reset to
   * plain; an empty name leaves the font as it is.
   */
  public void setAppletFont(String font) {
    try {
      if (font.equals("")) {
        font = textArea.getFont().getName();
        printErr("Font now set to " + font);
      }
      else {
        if (checkFont(font)) {
          Font currentFont = textArea.getFont();
          textArea.setFont(new Font(font, Font.PLAIN, currentFont.getSize()));
          printErr("Font set to " + font);
        }
        else {
          printErr(font + " invalid font for this browser. No change made.");
        }
      }
    }
    catch (Exception e) {
      printErr("setFont() failed: " + e.getMessage(), e);
    }

  }

  /**
   * Returns 0 when the pane or its font cannot be read.
   */
  public int getFontSize() {
    try {
      return textArea.getFont().getSize();
    }
    catch (Exception e) {
      printErr("setFont() failed: " + e.getMessage(), e);
    }

    return 0;
  }

  /**
   * An empty string means 14 points. A non-numeric size throws NumberFormatException to the
   * caller, and the family is kept while the style becomes plain.
   */
  public void setFontSize(String fontSize) {
    if (fontSize.equals("")) {
      fontSize = "14";
    }

    textArea.setFont(new Font(textArea.getFont().getName(), Font.PLAIN, Integer.parseInt(fontSize)));
    printErr("Set font size to " + fontSize);
  }

  /**
   * Matches the family name exactly and case-sensitively against the local graphics environment.
   */
  private boolean checkFont(String fontName) {
    try {
      boolean valid = false;

      String[] fontList = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
      for (int i = 0; i < fontList.length; i++) {
        if (fontList[i].equals(fontName)) {
          valid = true;
          break;
        }
      }

      return valid;
    }
    catch (Exception e) {
      printErr("checkFont() is unhappy: " + e.getMessage(), e);
    }

    return false;
  }

  public int getConState() {
    return conState;

  }

  /**
   * Restores the display settings that saveCookie stored through the browser's document object.
   */
  protected void loadCookie() {

    try {

      JSObject myBrowser = JSObject.getWindow(this);
      JSObject myDocument = (JSObject) myBrowser.getMember("document");

      String myCookie = URLDecoder.decode((String)myDocument.getMember("cookie"),"UTF-8");

      if (myCookie.length() > 0) {
        printErr("Cookie: " + myCookie);

        // saveCookie writes "!bg!fg!font!size", so index 0 holds what precedes the first "!" and
        // the values sit at 1 to 4. For example, "…=!#ffffff!#000000!Serif!14" gives the
        // background "#ffffff" at index 1 and the size "14" at index 4.
        String[] cookieVals = myCookie.split("!");
        for (int i = 1; i < cookieVals.length; i++) {
          printErr("Cookie value " + i + ": " + cookieVals[i]);
        }

        printErr("Setting cookie values...");

        if ((cookieVals.length) > 0 && (cookieVals[1] == null)) {
          cookieVals[1] = "white";
          printErr("Background color was null and now set to " + cookieVals[1]);
        }
        else {
          printErr("Background color: " + cookieVals[1]);
        }
        // Settings apply in order. If a later value fails (a bad color, a missing element or no
        // script access), the catch skips the rest, keeps whatever was already applied, and logs
        // "Cookie: Not found."
        textArea.setBackground(Color.decode(cookieVals[1]));

        if ((cookieVals.length > 1) && (cookieVals[2] == null)) {
          cookieVals[2] = "black";
          printErr("Foreground color was null and now set to " + cookieVals[2]);
        }
        else {
          printErr("Foreground color: " + cookieVals[2]);
        }
        textArea.setForeground(Color.decode(cookieVals[2]));

        if ((cookieVals.length > 2) && (cookieVals[3] == null)) {
          cookieVals[3] = textArea.getFont().getName();
        }
        else {
          if (checkFont(cookieVals[3])) {
            textArea.setFont(Font.decode(cookieVals[3]));
            printErr("Font: " + cookieVals[3]);
          }
          else {
            printErr(cookieVals[3] + " is invalid in this browser.");
          }
        }

        if ((cookieVals.length > 3) && (cookieVals[4] == null)) {
          cookieVals[4] = "12";
        }
        printErr("Font size: " + cookieVals[4]);
        textArea.setFont(new Font(textArea.getFont().getName(), Font.PLAIN, Integer.parseInt(cookieVals[4])));

        return;

      }

    }
    catch (Exception e) {
    }
    printErr("Cookie: Not found.");

  }

  protected void saveCookie() {

    // The cookie expires one year from now, written in Date.toString format.
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.YEAR, 1);
    String expires = "; expires=" + cal.getTime().toString();

    StringBuffer sb = new StringBuffer();
    Color c = textArea.getBackground();
    StringBuffer webColor = new StringBuffer();
    webColor.append("#");
    String colorString;
    colorString = Integer.toHexString(c.getRed());
    if (colorString.length() < 2) {
      colorString = "0" + colorString;
    }
    webColor.append(colorString);
    colorString = Integer.toHexString(c.getGreen());
    if (colorString.length() < 2) {
      colorString = "0" + colorString;
    }
    webColor.append(colorString);
    colorString = Integer.toHexString(c.getBlue());
    if (colorString.length() < 2) {
      colorString = "0" + colorString;
    }
    webColor.append(colorString);
    // Stores the background first, then the foreground, font family and size, each behind a "!".
    // The whole value is URL-encoded so loadCookie can decode it and split it again.
    sb.append("!" + webColor);
    c = textArea.getForeground();

    webColor.setLength(0);
    webColor.append("#");
    colorString = Integer.toHexString(c.getRed());
    if (colorString.length() < 2) {
      colorString = "0" + colorString;
    }
    webColor.append(colorString);
    colorString = Integer.toHexString(c.getGreen());
    if (colorString.length() < 2) {
      colorString = "0" + colorString;
    }
    webColor.append(colorString);
    colorString = Integer.toHexString(c.getBlue());
    if (colorString.length() < 2) {
      colorString = "0" + colorString;
    }
    webColor.append(colorString);
    sb.append("!" + webColor);

    sb.append("!" + textArea.getFont().getName());

    sb.append("!" + textArea.getFont().getSize());

    try {

      JSObject myBrowser = JSObject.getWindow(this);
      JSObject myDocument = (JSObject) myBrowser.getMember("document");

      // encode
      String encValues=null;
      try {
        encValues=URLEncoder.encode(sb.toString(), "UTF-8");
        myDocument.setMember("cookie", "DortarixAppletParams=" + encValues + expires);
      }
      catch (UnsupportedEncodingException uee) {
        printErr("Error URL encoding cookie: "+uee.getMessage(), uee);
      }

      printErr("Set coolie: DortarixAppletParams=" + encValues + expires);
    }
    catch (JSException jse) {
      printErr("Error accessing browser cookies: " + jse.getMessage());
    }
  }

  /**
   * The Font and color buttons appear unless their parameter is "0", and an absent parameter also
   * shows them. Save and Transcript need an explicit "1" (or "2" for an external transcript).
   * Float and Reset are always added, and Help appears only when HelpButton holds a non-empty
   * value.
   */
  protected void addControls(JToolBar toolBar) {
    JButton button = null;
    boolean controlAdded = false;

    String option = getParameter("FontButton");

    if (option != null) {
      if (!option.equals("0")) {
        button = makeNavigationButton(null, "Font", "Choose Font, Font Size, and Font Style", "Font: "
          + textArea.getFont().getName() + ", " + textArea.getFont().getSize());
        toolBar.add(button);
        controlAdded = true;
      }
    }
    else {
      button = makeNavigationButton(null, "Font", "Choose Font, Font Size, and Font Style", "Font: "
        + textArea.getFont().getName() + ", " + textArea.getFont().getSize());
      toolBar.add(button);
      controlAdded = true;
    }
    option = null;

    option = getParameter("FGColorButton");
    if (option != null) {
      if (!option.equals("0")) {
        button = makeNavigationButton(null, "FGColor", "Choose the Text Color", "Text Color");
        // The 16x16 swatch is kept in a field so actionPerformed can repaint it in the chosen
        // color; the button's icon wraps this same image.
        fgColorImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D) fgColorImage.getGraphics();
        graphics.setColor(textArea.getForeground());
        graphics.fill3DRect(0, 0, 16, 16, true);

        button.setIcon(new ImageIcon(fgColorImage));
        button.setHorizontalTextPosition(SwingConstants.LEADING);
        toolBar.add(button);
        controlAdded = true;
      }
    }
    else {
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
    option = null;

    option = getParameter("BGColorButton");
    if (option != null) {
      if (!option.equals("0")) {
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
    }
    else {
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
    option = null;

    option = getParameter("SaveOption");
    if (option != null) {
      if (option.equals("1")) {
        if (controlAdded) {
          toolBar.addSeparator();
        }
        button = makeNavigationButton("Save16", "Save", "Save CaseView to File", "Save");
        toolBar.add(button);
        controlAdded = true;
      }

    }
    option = null;

    option = getParameter("TranscriptButton");
    if (option != null) {
      if (option.equals("1")) {
        transcriptSource = TRANSCRIPT_SOURCE_INTERNAL;
        if (controlAdded) {
          toolBar.addSeparator();
        }
        button = makeNavigationButton("History16", "Transcript", "View Transcript", "Transcript");
        toolBar.add(button);
        controlAdded = true;
      }
      else if (option.equals("2")) {
        transcriptSource = TRANSCRIPT_SOURCE_EXTERNAL;
        if (controlAdded) {
          toolBar.addSeparator();
        }
        button = makeNavigationButton("History16", "Transcript", "View Transcript", "Transcript");
        toolBar.add(button);
        controlAdded = true;
      }
    }
    option = null;

    // Float is always preceded by a separator, and controlAdded is true from then on, so Reset and
    // Help each get one too.
    if (controlAdded) {
      toolBar.addSeparator();
    }

    button = makeNavigationButton(null, "Dock", "Lift the DortarixBox off of the web page.", "Float");
    toolBar.add(button);
    controlAdded = true;

    option = null;

    if (controlAdded) {
      toolBar.addSeparator();
    }

    button = makeNavigationButton(null, "Reset", "Set font and colors back to the defaults.", "Reset");
    toolBar.add(button);
    controlAdded = true;

    option = getParameter("HelpButton");
    if (option != null) {
      if (!option.equals("")) {
        if (controlAdded) {
          toolBar.addSeparator();
        }
        button = makeNavigationButton(null, "Help", "Help", "Help");
        toolBar.add(button);
        controlAdded = true;
      }
    }
    option = null;

  }

  /**
   * Loads "/images/<name>.gif" from the classpath next to this class. The button shows altText
   * when no image name is given or the resource is missing. Because this applet is the listener,
   * the action command routes the click into actionPerformed.
   */
  protected JButton makeNavigationButton(String imageName, String actionCommand, String toolTipText, String altText) {
    // Look for the image.
    String imgLocation = "/images/" + imageName + ".gif";
    URL imageURL = Caption.class.getResource(imgLocation);

    // Create and initialize the button.
    JButton button = new JButton();
    button.setActionCommand(actionCommand);
    button.setToolTipText(toolTipText);
    button.addActionListener(this);

    if (imageName != null) { // image specified
      if (imageURL != null) {
        button.setIcon(new ImageIcon(imageURL, altText));
      }
      else { // no image found
        button.setText(altText);
        System.err.println("Resource not found: " + imgLocation);
      }
    }
    else { // no image specified
      button.setText(altText);
    }

    return button;
  }

  /**
   * Initializes the applet DortarixBox
   */
  @Override
  public void init() {

    // Falls back to the default look and feel when the system one cannot be set; all four failures
    // are ignored.
    JFrame.setDefaultLookAndFeelDecorated(true);
    JDialog.setDefaultLookAndFeelDecorated(true);
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (UnsupportedLookAndFeelException e) {
    }
    catch (ClassNotFoundException e) {
    }
    catch (InstantiationException e) {
    }
    catch (IllegalAccessException e) {
    }

    try {
      super.init();

      setName("Caption");

      getContentPane().setLayout(new java.awt.BorderLayout());

      String slineLength = getParameter("LineLength");

      // A positive LineLength marks a CR event. Zero, negative or missing values keep 80 and a
      // normal event, and the length itself is only logged.
      int lineLength = 80;

      try {
        if (slineLength != null) {
          lineLength = Integer.parseInt(slineLength);
          if (lineLength > 0) {
            _crEvent = true;
            printErr("Setting line length to " + Integer.toString(lineLength) + ".  This is a CR type event.");
          }
          else {
            lineLength = 80;
          }
        }
      }
      catch (Exception e) {
        printErr("Error parsing LineLength, " + slineLength + ", to a number: " + e.getMessage(), e);
      }

      Dimension size = super.getSize();

      String sBranding = getParameter("Branding");
      if (sBranding != null) {
        if (sBranding.equals("0")) {
          branding = false;
          printErr("Branding Disabled.");
        }
        else {
          branding = true;
        }
      }
      else {
        branding = true;
      }

      try {

        textArea = new DisplayTextPane();
        textArea.setName("TextArea1");
        textArea.setEditable(false);
        textArea.setBackground(Color.white);
        textArea.getAccessibleContext().setAccessibleName("DortarixBoxTextPane");

      }
      catch (Exception e) {
        printErr("Creating the text area in init() failed: " + e.getMessage(), e);
      }

      JScrollPane editorScrollPane = new JScrollPane(textArea);
      editorScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      editorScrollPane.setPreferredSize(new Dimension(size.width, size.height));
      editorScrollPane.setMinimumSize(new Dimension(100, 50));

      displayPanel.setLayout(new java.awt.BorderLayout());
      displayPanel.add(editorScrollPane, "Center");
      getContentPane().add(displayPanel, "Center");

      utilityPanel.setLayout(new java.awt.BorderLayout());

      if (branding) {
        // Applets narrower than 250 pixels get the shorter branding text.
        if (size.width < 250) {
          brandLabel = new URLLabel(this, "http://www.caption-vendor.example/", shortBrandText, "_TOP");
        }
        else {
          brandLabel = new URLLabel(this, "http://www.caption-vendor.example/", brandText, "_TOP");
        }
        try {
          brandLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        }
        catch (Exception e) {
          printErr("Failed to set font in brandLabel: " + e.getMessage(), e);
        }
        utilityPanel.add(brandLabel, "Center");
      }

      // Messages logged before this point are printed to the console only if debug was already on.
      // The user name is collected only in debug mode; otherwise user stays "" and the From header
      // begins with "@".
      String sDebug = getParameter("debug");
      if (sDebug != null) {
        if (sDebug.equals("1")) {
          debug = true;
          printErr("Debug Enabled.");
          printErr("DortarixBox Version: "+version+"");
          printErr("JRE Version: " + System.getProperty("java.version"));

          try {
            printErr("JVM Vendor: " + 
                System.getProperty("java.vm.vendor"));
          } catch (Exception exc) {
          }
          
          try {
            String browser = System.getProperty("browser.vendor");
            if (browser == null) {
              browser = "";
            }
            printErr("browser.vendor: " + browser);
          } catch (Exception e) {
          }
          
          user = System.getProperty("user.name");
          printErr("User: " + user);

        }
        else {
          debug = false;
        }
      }
      else {
        debug = false;
      }

      // OptionsButton "1" adds a toggle for the full toolbar. Otherwise SaveOption "1" adds a
      // direct "To File" button that sends the same "Save" command.
      String options = getParameter("OptionsButton");
      if (options != null) {
        if (options.equals("1")) {
          JButton optionsButton = new JButton("Options");
          optionsButton.setActionCommand("Options");
          optionsButton.addActionListener(this);
          utilityPanel.add(optionsButton, "East");
        }
        else {
          String saveOption = getParameter("SaveOption");
          if (saveOption != null) {
            if (saveOption.equals("1")) {
              JButton saveToFileButton = new JButton("To File");
              saveToFileButton.setActionCommand("Save");
              saveToFileButton.addActionListener(this);
              utilityPanel.add(saveToFileButton, "East");
            }
          }
        }
      }
      else {
        String saveOption = getParameter("SaveOption");
        if (saveOption != null) {
          if (saveOption.equals("1")) {
            JButton saveToFileButton = new JButton("To File");
            saveToFileButton.setActionCommand("Save");
            saveToFileButton.addActionListener(this);
            utilityPanel.add(saveToFileButton, "East");
          }
        }
      }

      getContentPane().add(utilityPanel, "South");

      eventID = getParameter("EventID");
      if (eventID == null) {
        printErr("The Event ID must be set for the DortarixBox to connect to the Text Server.");
        bGoodInit = false;
      }
      else {
        // Only a 36-character event ID is accepted. Any other length is replaced with "0" and
        // blocks start().
        if (eventID.length() == 36) {
          printErr("Event ID: " + eventID);
        }
        else {
          eventID = "0";
          printErr("The Event ID must be set for the DortarixBox to connect to the Text Server.");
          bGoodInit = false;
        }
      }

      try {
        langID = getParameter("LanguageID");
        if (langID == null) {
          langID = "";
        }
      }
      catch (Exception e) {
        langID = "0";
        addText("\nThe Language ID must be set for the DortarixBox to connect to the Text Server.");
        bGoodInit = false;
      }

      // A missing LanguageID becomes "" and then "0". A non-numeric one makes parseInt throw,
      // which aborts the rest of init through the outer catch.
      if (langID.length() < 5) {
        langID = "0" + langID;
      }

      printErr("Language ID: " + Integer.parseInt(langID));

      // The parameter defaults are recorded before loadCookie overrides them, so the Reset action
      // can restore them later. Without parameters the defaults are black text on white.
      defaultForegroundColor = getParameter("ForegroundColor");
      if (defaultForegroundColor == null) {
        defaultForegroundColor = "#000000";
        printErr("Default foreground color was null and now set to " + defaultForegroundColor);
      }
      else {
        printErr("Default foreground color: " + defaultForegroundColor);
      }
      textArea.setForeground(Color.decode(defaultForegroundColor));

      defaultBackgroundColor = getParameter("BackgroundColor");
      if (defaultBackgroundColor == null) {
        defaultBackgroundColor = "#FFFFFF";
        printErr("Default background color was null and now set to " + defaultBackgroundColor);
      }
      else {
        printErr("Default background color: " + defaultBackgroundColor);
      }
      textArea.setBackground(Color.decode(defaultBackgroundColor));

      defaultFont = getParameter("Font");
      if (defaultFont == null) {
        defaultFont = textArea.getFont().getName();
      }
      else {
        if (checkFont(defaultFont)) {
          textArea.setFont(Font.decode(defaultFont));
          printErr("Default font: " + defaultFont);
        }
        else {
          printErr(defaultFont + " is invalid in this browser.");
        }
      }

      defaultFontSize = getParameter("FontSize");
      if (defaultFontSize == null) {
        defaultFontSize = "12";
      }
      printErr("Default font size: " + defaultFontSize);
      // A non-numeric FontSize throws here and aborts init, leaving bGoodInit false.
      textArea.setFont(new Font(textArea.getFont().getName(), Font.PLAIN, Integer.parseInt(defaultFontSize)));

      String newText = getParameter("InitialText");
      if (newText != null) {
        if (!newText.equals("")) {
          addText(newText + "\r\n\r\n");
        }
      }

      localHostIP = "";
      // Joins each local address's string form (host name and address) with spaces; the result
      // becomes part of the From header.
      InetAddress localHost = InetAddress.getLocalHost();
      InetAddress[] all_IPs = InetAddress.getAllByName(localHost.getHostName());
      for (int i = 0; i < all_IPs.length; i++) {
        localHostIP = localHostIP + all_IPs[i] + " ";
      }

      loadCookie();

      showStatus("DortarixBox Initialized.");

    }
    catch (Exception e) {
      printErr("init() aborted: " + e.getMessage(), e);
      bGoodInit = false;
    }

  }

  /**
   * Called to start the applet.
   */
  @Override
  public void start() {

    super.start();

    // Clears die so reconnect threads are allowed to dial again after an earlier stop.
    if (bGoodInit) {
      die = false;
      Thread t = new connector();
      t.start();
      showStatus("DortarixBox started.");
    }

  }

  /**
   * Called to stop the applet. Stops the caption reader and drops the connection.
   */
  @Override
  public void stop() {
    // Setting die blocks any pending reconnector, and stopping the reader keeps it from starting a
    // new one. The connection object is dropped but not explicitly disconnected.
    try {
      die = true;

      if (dataIn != null) {
        dataIn.stopRecieving();
        dataIn = null;
      }
    }
    catch (Exception e) {
      // No need to do anything about an exception here, we're stopping.
    }
    finally {
      dataIn = null;
      client = null;

      super.stop();
    }
  }

  @Override
  public void destroy() {
    super.destroy();
  }

  /**
   * Invoked when an action occurs.
   */
  public void actionPerformed(ActionEvent e) {

    if (e.getActionCommand().equals("Options")) {
      JButton button = (JButton) e.getSource();
      // Builds the toolbar lazily on the first click. Before hiding it, a toolbar torn off into
      // its own window is docked again.
      if (toolBar == null) {
        toolBar = new JToolBar("Options");
        addControls(toolBar);
        displayPanel.add(toolBar, "South");
        button.setText("Hide Options");
      }
      else if (toolBar.isVisible()) {
        BasicToolBarUI btUI = (BasicToolBarUI) toolBar.getUI();
        if (btUI.isFloating()) {
          btUI.setFloating(false, null);
        }
        toolBar.setVisible(false);
        button.setText("Options");
      }
      else {
        toolBar.setVisible(true);
        button.setText("Hide Options");
      }
      this.validate();
    }
    else if (e.getActionCommand().equals("Font")) {
      JButton button = (JButton) e.getSource();

      try {
        JFontChooser fc = null;

        // The font dialog is owned by the floating window when there is one, otherwise by the
        // frame that contains the applet.
        Frame appletFrame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
        if (floatingFrame == null) {
          fc = new JFontChooser(appletFrame);
        }
        else {
          fc = new JFontChooser(floatingFrame);
        }

        fc.setFont(textArea.getFont());
        if (fc.showDialog() == JFontChooser.OK_OPTION) {
          textArea.setFont(fc.getFont());
          button.setText("Font: " + textArea.getFont().getName() + ", " + textArea.getFont().getSize());
          saveCookie();
        }
      }
      catch (Exception ex) {
        printErr("Error with actioncommand " + e.getActionCommand() + ": " + ex.getMessage());
      }

    }
    else if (e.getActionCommand().equals("FGColor")) {
      Component comp=null;
      
      if (floatingFrame == null) {
        comp = this;
      }
      else {
        comp = floatingFrame;
      }
      
      Color c = JColorChooser.showDialog(comp, "Text Color", textArea.getForeground());

      // Cancelling the dialog returns null and changes nothing. On a choice, the swatch image is
      // redrawn and the new setting saved to the cookie.
      if (c != null) {
        textArea.setForeground(c);
        Graphics2D graphics = (Graphics2D) fgColorImage.getGraphics();
        graphics.setColor(textArea.getForeground());
        graphics.fill3DRect(0, 0, 16, 16, true);
        saveCookie();
      }
    }
    else if (e.getActionCommand().equals("BGColor")) {
      Component comp=null;
      
      if (floatingFrame == null) {
        comp = this;
      }
      else {
        comp = floatingFrame;
      }
      
      Color c = JColorChooser.showDialog(comp, "Background Color", textArea.getBackground());
      if (c != null) {
        textArea.setBackground(c);
        Graphics2D graphics = (Graphics2D) bgColorImage.getGraphics();
        graphics.setColor(textArea.getBackground());
        graphics.fill3DRect(0, 0, 16, 16, true);
        saveCookie();
      }
    }
    else if (e.getActionCommand().equals("Save")) {

      JFileChooser fc = new JFileChooser();
      
      Component comp = null;
      
      if (floatingFrame == null) {
        comp = SwingUtilities.getAncestorOfClass(Frame.class, this);
      }
      else {
        comp = floatingFrame;
      }
      
      int returnVal = fc.showSaveDialog(comp);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        outputFile = fc.getSelectedFile();
        // Clears the screen and transcript, stops the reader, and redials after one second. The
        // new reader opens outputFile with a fresh FileOutputStream, so the file is overwritten
        // each time a reader starts and stays the target for every later reconnect.
        rTranscript.setLength(0);
        textArea.clear();
        addText("Outputting to " + outputFile.getPath());
        die = true;

        
        if (dataIn != null) {
          dataIn.stopRecieving();
          dataIn = null;
        }

        die = false;

        
        /**
         * Set the language to 09999, our file playback language ID.
         */
        langID = "09999";

        Thread t = new reconnector(1000);
        t.start();
      }

    }
    else if (e.getActionCommand().equals("Dock")) {

      // Moves the display and utility panels into a new window, leaving messageLabel on the page,
      // and reopens the window where it was last placed. The second branch records its location
      // and moves the panels back.
      if (floatingFrame == null) {
        floatingFrame = new JFrame("DortarixBox");
        floatingFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        floatingFrame.addWindowListener(this);
        if (floatPoint != null) {
          floatingFrame.setLocation(floatPoint);
        }
        ((JButton) e.getSource()).setText("Dock");
        getContentPane().remove(displayPanel);
        getContentPane().remove(utilityPanel);
        getContentPane().add(messageLabel, "Center");
        floatingFrame.getContentPane().add(displayPanel, "Center");
        floatingFrame.getContentPane().add(utilityPanel, "South");
        floatingFrame.pack();
        floatingFrame.setVisible(true);

      }
      else {
        floatPoint = floatingFrame.getLocation();
        floatingFrame.setVisible(false);
        ((JButton) e.getSource()).setText("Float");
        floatingFrame.getContentPane().remove(displayPanel);
        floatingFrame.getContentPane().remove(utilityPanel);
        getContentPane().remove(messageLabel);
        getContentPane().add(displayPanel, "Center");
        getContentPane().add(utilityPanel, "South");
        floatingFrame = null;
      }

      this.validate();
      this.repaint();

    }
    else if (e.getActionCommand().equals("Transcript")) {
      // An external transcript opens a web page, keyed by event ID, in a browser window named
      // "Transcript".
      if (transcriptSource == TRANSCRIPT_SOURCE_EXTERNAL) {

        URL transURL = null;

        try {
          transURL = new URL("http://www.caption-vendor.example/CRdisplay/TWrap.aspx?ID=" + eventID);
        }
        catch (MalformedURLException mue) {
        }

        if (transURL != null) {
          try {
            getAppletContext().showDocument(transURL, "Transcript");
          }
          catch (Exception ioe) {
            printErr("Attempted to read a bad URL: " + transURL);
          }
        }
        else {
          printErr("Couldn't find transcript.");
        }

      }
      else if (transcriptSource == TRANSCRIPT_SOURCE_INTERNAL) {

        // The internal transcript is a snapshot of getTranscript rendered as HTML when the window
        // opens, and it does not update live. While the window exists a click only focuses it;
        // windowClosed clears the field so the next click takes a new snapshot.
        if (transcriptFrame == null) {

          transcriptFrame = new JFrame("Transcript");
          transcriptFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
          transcriptFrame.setSize(710, 480);
          if (floatingFrame == null) {
            transcriptFrame.setLocationRelativeTo(this);
          }
          else {
            transcriptFrame.setLocationRelativeTo(floatingFrame);
          }
          transcriptFrame.addWindowListener(this);

          DisplayTextPane dsp = null;

          try {

            dsp = new DisplayTextPane();
            dsp.setName("TranscriptDisplayPane");
            dsp.setEditable(false);
            dsp.setBackground(Color.white);
            dsp.setEditorKit(new javax.swing.text.html.HTMLEditorKit());

          }
          catch (Exception ex) {
            printErr("Creating the text area in transcript frame failed: " + ex.getMessage(), ex);
            return;
          }

          JScrollPane editorScrollPane = new JScrollPane(dsp);
          editorScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
          transcriptFrame.getContentPane().setLayout(new java.awt.BorderLayout());
          transcriptFrame.getContentPane().add(editorScrollPane, "Center");

          dsp.setText("<html><head></head><body>" + getTranscript() + "</body></html>");

          transcriptFrame.setVisible(true);

        }
        else {
          transcriptFrame.requestFocus();
        }
      }

    }
    else if (e.getActionCommand().equals("Reset")) {
      // Restores the parameter defaults recorded in init and saves them to the cookie.
      printErr("Background color: " + defaultBackgroundColor);
      textArea.setBackground(Color.decode(defaultBackgroundColor));

      printErr("Foreground color: " + defaultForegroundColor);
      textArea.setForeground(Color.decode(defaultForegroundColor));

      textArea.setFont(Font.decode(defaultFont));
      printErr("Font: " + defaultFont);
      printErr("Font size: " + defaultFontSize);
      textArea.setFont(new Font(textArea.getFont().getName(), Font.PLAIN, Integer.parseInt(defaultFontSize)));

      saveCookie();

    }
    else if (e.getActionCommand().equals("Help")) {

      // The HelpButton parameter's value is the help page URL. If it is malformed or fails to
      // load, the frame is discarded and nothing is shown, so the next click tries again.
      String helpURLString = getParameter("HelpButton");

      URL helpURL = null;

      try {
        helpURL = new URL(helpURLString);
      }
      catch (MalformedURLException mue) {
      }

      if (helpFrame == null) {
        helpFrame = new JFrame("Help");
        helpFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        helpFrame.setSize(640, 700);
        if (floatingFrame == null) {
          helpFrame.setLocationRelativeTo(this);
        }
        else {
          helpFrame.setLocationRelativeTo(floatingFrame);
        }
        helpFrame.addWindowListener(this);

        DisplayTextPane dsp = null;

        try {
          dsp = new DisplayTextPane();
          dsp.setName("HelpDisplayPane");
          dsp.setEditable(false);
          dsp.setBackground(Color.white);
        }
        catch (Exception ex) {
          printErr("Creating the text area in help frame failed: " + ex.getMessage(), ex);
          return;
        }

        JScrollPane editorScrollPane = new JScrollPane(dsp);
        editorScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        helpFrame.getContentPane().setLayout(new java.awt.BorderLayout());
        helpFrame.getContentPane().add(editorScrollPane, "Center");

        if (helpURL != null) {
          try {
            dsp.setPage(helpURL);
          }
          catch (IOException ioe) {
            printErr("Attempted to read a bad URL: " + helpURL);
            helpFrame = null;
          }
        }
        else {
          printErr("Couldn't find help URL.");
          helpFrame = null;
        }

        if (helpFrame != null) {
          helpFrame.setVisible(true);
        }

      }
      else {
        helpFrame.requestFocus();
      }

    }

  }

  /**
   * An initializer that can be used by applications that embed this class as a replacement for java.applet.Applet
   * 
   * @param frame
   *            The frame that will typically host this applet
   * @return True if successful, false otherwise.
   */
  public boolean appInit(JFrame frame) {
    try {

      debug = true;

      eventID = "25E9D359-69CB-4A30-A103-D02E0B986042";
      langID = "01033";

      Dimension size = frame.getSize();

      try {

        frame.getContentPane().setLayout(new java.awt.BorderLayout());

        String slineLength = "80";

        int lineLength = 80;

        try {
          if (slineLength != null) {
            lineLength = Integer.parseInt(slineLength);
            if (lineLength > 0) {
              _crEvent = true;
              printErr("Setting line length to " + Integer.toString(lineLength) + ".  This is a CR type event.");
            }
            else {
              lineLength = 80;
            }
          }
        }
        catch (Exception e) {
          printErr("Error parsing LineLength, " + slineLength + ", to a number: " + e.getMessage(), e);
        }

        String sBranding = "1";
        if (sBranding != null) {
          if (sBranding.equals("0")) {
            branding = false;
            printErr("Branding Disabled.");
          }
          else {
            branding = true;
          }
        }
        else {
          branding = true;
        }

        try {

          textArea = new DisplayTextPane();
          textArea.setName("TextArea1");
          textArea.setBackground(Color.white);

        }
        catch (Exception e) {
          printErr("Creating the text area in init() failed: " + e.getMessage(), e);
        }

        JScrollPane editorScrollPane = new JScrollPane(textArea);
        editorScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        editorScrollPane.setPreferredSize(new Dimension(size.width, size.height));
        editorScrollPane.setMinimumSize(new Dimension(100, 50));

        displayPanel.setLayout(new java.awt.BorderLayout());
        displayPanel.add(editorScrollPane, "Center");
        frame.getContentPane().add(displayPanel, "Center");

        utilityPanel.setLayout(new java.awt.BorderLayout());

        if (branding) {
          if (size.width < 250) {
            brandLabel = new URLLabel(this, "http://www.caption-vendor.example/", shortBrandText, "_TOP");
          }
          else {
            brandLabel = new URLLabel(this, "http://www.caption-vendor.example/", brandText, "_TOP");
          }
          try {
            brandLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
          }
          catch (Exception e) {
            printErr("Failed to set font in brandLabel: " + e.getMessage(), e);
          }
          utilityPanel.add(brandLabel, "Center");
        }

        String sDebug = "1";
        if (sDebug != null) {
          if (sDebug.equals("1")) {
            debug = true;
            printErr("Debug Enabled.");
            printErr("DortarixBox Version: "+version+"");
            printErr("JRE Version: " + System.getProperty("java.version"));

            try {
              printErr("JVM Vendor: " + 
                  System.getProperty("java.vm.vendor"));
            } catch (Exception exc) {
            }
            
            try {
              String browser = System.getProperty("browser.vendor");
              if (browser == null) {
                browser = "";
              }
              printErr("browser.vendor: " + browser);
            } catch (Exception e) {
            }
            
            user = System.getProperty("user.name");
            printErr("User: " + user);
          }
          else {
            debug = false;
          }
        }
        else {
          debug = false;
        }

        String options = "1";
        String saveOption = "1";
        if (options != null) {
          if (options.equals("1")) {
            JButton optionsButton = new JButton("Options");
            optionsButton.setActionCommand("Options");
            optionsButton.addActionListener(this);
            utilityPanel.add(optionsButton, "East");
          }
          else {
            if (saveOption != null) {
              if (saveOption.equals("1")) {
                JButton saveToFileButton = new JButton("To File");
                saveToFileButton.setActionCommand("Save");
                saveToFileButton.addActionListener(this);
                utilityPanel.add(saveToFileButton, "East");
              }
            }
          }
        }
        else {
          if (saveOption != null) {
            if (saveOption.equals("1")) {
              JButton saveToFileButton = new JButton("To File");
              saveToFileButton.setActionCommand("Save");
              saveToFileButton.addActionListener(this);
              utilityPanel.add(saveToFileButton, "East");
            }
          }
        }

        frame.getContentPane().add(utilityPanel, "South");

        defaultForegroundColor = "#000000";
        textArea.setForeground(Color.BLACK);

        defaultBackgroundColor = "#FFFFFF";
        textArea.setBackground(Color.WHITE);

        localHostIP = "";
        InetAddress localHost = InetAddress.getLocalHost();
        InetAddress[] all_IPs = InetAddress.getAllByName(localHost.getHostName());
        for (int i = 0; i < all_IPs.length; i++) {
          localHostIP = localHostIP + all_IPs[i] + " ";
        }

      }
      catch (Exception e) {
        printErr("Creating the text area in init() failed: " + e.getMessage(), e);
      }

      printErr("AppInit() done.");

      bGoodInit = true;

      return true;

    }
    catch (Throwable throwable) {
      System.out.println("\nappInit() crashed: " + throwable.getMessage());
      throwable.printStackTrace();
      return false;
    }

  }

  /*
   * Runs the DortarixBox as a stand alone application in its own frame.
   */
  public static void main(String[] args) {

    try {

      JFrame frame = new JFrame("DortarixBox");
      frame.setSize(640, 480);

      // typical code for instantiating a JavaBean
      Class captionClass = Class.forName("com.dortarix.userinterface.Caption");
      ClassLoader classLoader = captionClass.getClassLoader();
      // Creates the applet as a bean and uses appInit instead of init. Closing the frame exits the
      // JVM.
      Caption aCaption = (Caption) Beans.instantiate(classLoader, "com.dortarix.userinterface.Caption");
      frame.setContentPane(aCaption);

      boolean bGoodInit = aCaption.appInit(frame);

      frame.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
          System.exit(0);
        }
      });

      frame.setVisible(true);

      if (bGoodInit) {
        aCaption.start();

      }
      else {
        System.out.println("\nDidn't get a good init.");
      }

    }
    catch (Exception e) {
      System.err.println("\nException occurred in main() of java.applet.Applet");
      e.printStackTrace(System.out);
    }

  }

  class connector extends Thread {

    public connector() {
      super();
    }

    @Override
    public void run() {

      // Always dials over HTTP, and only when no live reader thread exists.
      conState = CON_STATE_CONNECTING;

      try {

        if ((dataIn == null) || !dataIn.isAlive()) {

          httpConnect();
        }

      }
      catch (Exception ex) {
        printErr("\nProblem with connector thread: " + ex.getMessage() + "\n", ex);
      }
    }

  }


  /**
   * Tears down the current reader and connection, waits the given delay, then redials over the
   * transport of the last success unless die is set. The field default of 5000 is always replaced
   * by the constructor argument.
   */
  class reconnector extends Thread {

    int delay = 5000;

    public reconnector(int delayMilis) {
      super();
      delay = delayMilis;
    }

    @Override
    public void run() {
      conState = CON_STATE_CONNECTING;

      try {

        if (dataIn != null) {
          dataIn.stopRecieving();
        }

        try {
          client.disconnect();
        }
        catch (Exception exc) {
        }

        client = null;
        dataIn = null;

        if (delay > 0) {
          Thread.sleep(delay);
        }

        if (!die) {
          switch (lastSuccessfulConnect) {
            case (1):
              sslConnect();
              break;
              
            case (2):
                httpConnect();
                break;
                
            default:
              httpConnect();
          }
        }
        else {
          printErr("Shutting down gracefully.");
        }

      }
      catch (Exception ex) {
        printErr("Problem with reconnector thread: " + ex.getMessage(), ex);
      }
    }

  }

  /**
   * Handles the ping/pong message to prevent proxies from blocking the connection
   * 
   * @see Thread
   */
  class ponger extends Thread {

    /**
     * Default constructor.
     */
    public ponger() {
    }

    /**
     * Method to run on seperate thread (what we do, that is. . .)
     */
    @Override
    public void run() {
      // Answers a server ping through hw on its own thread, so the reader loop is not held up by
      // the request; it does nothing while hw is null.
      try {
        if (hw != null) {
          if (hw.Pong()) {
            printErr("< Pong");
          }
          else {
            printErr("Pong failed.");
          }
        }
      }
      catch (Exception ex) {
        printErr("\nProblem with ponger thread: " + ex.getMessage() + "\n", ex);
      }
    }

  }

  class CaptionThread extends Thread {

    private InputStream input;
    private boolean recieving = true;
    private DESEncryptionProvider des;
    private byte[] inBytes;
    /**
     * Time of the last header or payload read; used only for the 6-second silence check in
     * encrypted mode.
     */
    private long lastDataRecieved = 0;
    private FileOutputStream fileOut;

    public CaptionThread(InputStream in, DESEncryptionProvider d) {
      super();
      // Buffers the stream so the encrypted-mode available() checks see whole frames; inBytes can
      // hold 8192 bytes of one read.
      input = new BufferedInputStream(in);
      des = d;
      inBytes = new byte[8192];
    }

    @Override
    public void run() {

      try {
        int intChar = 0;
        int charCount=0;

        StringBuffer sb = new StringBuffer();
        char[] chars = new char[0];

        byte[] decBytes = new byte[0];
        int bytesRead = 0;
        boolean headerMode = true;
        int payloadSize = 0;

        lastDataRecieved = (new java.util.Date()).getTime();
        // Opened at thread start with a fresh FileOutputStream, so an existing file is
        // overwritten.
        if (outputFile != null) {
          fileOut = new FileOutputStream(outputFile);
        }
        printErr("Listening for captions.");

        while (recieving & (bytesRead != -1)) {

          // Handles the characters decoded in the previous pass before the next read. Printable
          // characters go to both the display buffer and the transcript; control characters other
          // than LF and backspace are dropped.
          for (int i = 0; i < chars.length; i++) {
            intChar = chars[i];
            char c = (char) intChar;

            if (!Character.isISOControl(c)) {
              sb.append(c);
              if (rTranscript != null) {
                rTranscript.append(c);
              }
              else {
                printErr("rTranscript is NULL!");
              }

              charCount++;
            }
            else {

              switch (intChar) {

                case 10: // LF
                  sb.append('\n');
                  if (!_crEvent) {
                    rTranscript.append("\n<BR>\n");
                  }
                  else {
                    rTranscript.append("\n");
                  }
                  charCount++;
                  break;
                case 8: // Backspace

                  // Pending text is flushed to the pane before deleting, so the backspace removes
                  // the last character the viewer actually sees.
                  addText(sb.toString());
                  sb.setLength(0);

                  backspace();
                  charCount--;
                  break;
                default:
              }
            }

          }

          chars = new char[0];

          if (sb.length() > 0) {

            addText(sb.toString());
            sb.setLength(0);
          }

          Thread.sleep(100);

          if (des == null) {

            // Plain mode blocks in read. A read whose first byte is non-zero is caption text;
            // otherwise it is treated as a ping.
            bytesRead = input.read(inBytes, 0, inBytes.length);
            if (inBytes[0] != 0) {
              chars = (new String(inBytes, 0, bytesRead, encoding)).toCharArray();
              if (fileOut != null) {
                fileOut.write(inBytes, 0, bytesRead);
              }
            }
            else {
              // A zero first byte marks a ping; a full ping is 9 bytes.
              if (bytesRead == 9) {
                StringBuffer ssb = new StringBuffer();
                byte[] pingData = new byte[8];
                for (int i = 0; i < pingData.length; i++) {
                  pingData[i] = inBytes[i + 1];
                  ssb.append("[" + Integer.toString(pingData[i]) + "] ");
                }

                printErr("Ping: " + ssb.toString());
                Thread t = new ponger();
                t.start();
              }
            }

            // The inactivity timeout only applies to the encrypted stream.
            continue;
          }
          else {
            // Processing writes in chunks with a header
            if (headerMode) {
              // this would appear to be the beginning of the payload.
              if (input.available() > 3) {
                // Each encrypted frame is a 4-byte little-endian length followed by that many
                // encrypted bytes: the bytes 10 00 00 00 announce a 16-byte payload. Reads happen
                // only once available() covers the whole piece, so they never block and the loop
                // polls every 100 ms.
                bytesRead = input.read(inBytes, 0, 4);
                lastDataRecieved = (new java.util.Date()).getTime();
                ByteBuffer byteBuffer = ByteBuffer.wrap(inBytes, 0, 4);
                byteBuffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
                payloadSize = byteBuffer.getInt();
                headerMode = false;
              }
            }
            else {
              if (input.available() >= payloadSize) {

                bytesRead = input.read(inBytes, 0, payloadSize);
                lastDataRecieved = (new java.util.Date()).getTime();
                decBytes = des.decrypt(inBytes, payloadSize);
                if (decBytes.length > 0) {
                  // A decrypted payload that starts with a zero byte is a ping and produces no
                  // text.
                  if (decBytes[0] != 0) {
                    chars = (new String(decBytes, encoding)).toCharArray();
                    if (fileOut != null) {
                      fileOut.write(decBytes);
                    }
                  }
                  else {
                    printErr("> Ping");
                    Thread t = new ponger();
                    t.start();
                  }
                }
                headerMode = true;
              }
            }
          }
          // Encrypted mode never reads end-of-stream because it only reads available bytes, so 6
          // seconds without a header or payload is how a dropped or silent connection is detected.
          if ((new java.util.Date()).getTime() - lastDataRecieved > 6000) {
            // Break beyond this point triggers reconnect logic at the bottom of this method.
            break;
          }

        }
      }
      catch (Exception e) {
        printErr("Listener thread: " + e.getMessage());
      }

      try {
        input.close();
      }
      catch (Exception e) {
        /*
         * No need to clean up if this fails
         */
      }
      try {
        if (fileOut != null) {
          fileOut.close();
        }
      }
      catch (Exception e) {
        printErr("Closing the output file failed: " + e.getMessage());
      }
      try {

        input = null;

        // If the loop ended while still receiving (end of stream, timeout or an exception), a
        // reconnector starts with no delay. After stopRecieving the thread just exits.
        if (recieving) {
          Thread t = new reconnector(0);
          t.start();

        }
        else {
          printErr("Shutting down gracefully.");
        }

      }
      catch (Exception e) {
        printErr(e.getMessage(), e);
      }
      printErr("Listening thread exiting..");
    }

    /**
     * In plain mode the stream is also closed so a read blocked on it ends at once. Encrypted mode
     * never blocks, so the flag is seen within about 100 ms.
     */
    protected void stopRecieving() {
      recieving = false;
      if (des == null) {

        try {

          input.close();

        }
        catch (Exception e) {
        }
      }
    }
  }

  /**
   * Only windowClosed has work to do; the other window callbacks are empty.
   */
  public void windowActivated(WindowEvent e) {
  }

  public void windowClosed(WindowEvent e) {
    JFrame f = (JFrame) e.getSource();

    // Matches the floating window by title. The Dock button exists only in the toolbar, so toolBar
    // is non-null whenever a floating window exists. Its label is reset to "Float" after the
    // panels move back.
    if (f == null || f.getTitle().equals("DortarixBox")) {

      if (floatingFrame != null) {

        floatPoint = floatingFrame.getLocation();
        getContentPane().remove(messageLabel);
        getContentPane().add(displayPanel, "Center");
        getContentPane().add(utilityPanel, "South");
        floatingFrame = null;

        for (int i = 0; i < toolBar.getComponentCount(); i++) {
          Component c = toolBar.getComponent(i);
          if (c.getClass().getName().endsWith("JButton")) {
            JButton b = (JButton) c;
            if (b.getActionCommand().equals("Dock")) {
              b.setText("Float");
            }
          }
        }

        this.validate();
        this.repaint();

      }
    }
    else if (f.getTitle().equals("Transcript")) {
      transcriptFrame = null;
    }
    else if (f.getTitle().equals("Help")) {
      helpFrame = null;
    }

  }

  public void windowClosing(WindowEvent e) {
  }

  public void windowDeactivated(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowOpened(WindowEvent e) {
  }
}
