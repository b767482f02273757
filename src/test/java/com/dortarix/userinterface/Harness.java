/*
 * Base for the viewer tests. Before each test it points the cookie-file property at an unused temp
 * path, and after each test it stops every opened applet, closes every server and disposes all
 * windows. Helpers record what they start in servers and browsers so that cleanup can find it. The
 * most recently started server becomes the HTTP proxy for every viewer opened afterwards. The
 * static helpers search the live component tree, find showing frames by title, and poll conditions
 * with a deadline.
 */
package com.dortarix.userinterface;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;

import standin.Browser;
import standin.CaptionServer;

/** Hosts the viewers in the browser stand-in against the caption server stand-in. */
public abstract class Harness
{
	/**
	 * Default event ID used both by open and by the server overload that takes only lines.
	 */
	public static final String EVENT = "25E9D359-69CB-4A30-A103-D02E0B986042";
	/**
	 * Tests index these as VIEWERS[0] and VIEWERS[1], which LiveCaptionsTest treats as the secure
	 * and the plain viewer.
	 */
	public static final String[] VIEWERS = { "com.dortarix.userinterface.Caption", "com.dortarix.userinterface.UnsecureCaption" };

	protected final List<CaptionServer> servers = new ArrayList<CaptionServer>();
	protected final List<Browser> browsers = new ArrayList<Browser>();
	protected File cookies;

	@Before
	public void cookies() throws Exception
	{
		cookies = File.createTempFile("cookies", ".properties");
		// Deleted at once, so each test starts with no cookie file; only the path is kept and set
		// as dortarix.cookies.
		cookies.delete();
		System.setProperty("dortarix.cookies", cookies.getPath());
	}

	@After
	public void close() throws Exception
	{
		// Applets are stopped first, then servers closed, then every window in the JVM disposed,
		// including dialogs and frames not tracked in the lists.
		for (Browser b : browsers)
		{
			b.applet.stop();
		}
		for (CaptionServer s : servers)
		{
			s.close();
		}
		for (Window w : Window.getWindows())
		{
			w.dispose();
		}
		cookies.delete();
	}

	/** A caption server stand-in for EVENT on the given port (0: any), set as the viewers' proxy. */
	protected CaptionServer server(int port, String event, String languages, String... lines) throws Exception
	{
		CaptionServer s = new CaptionServer(port, event, languages, Arrays.asList(lines));
		s.start();
		servers.add(s);
		// The proxy properties are JVM-wide, so viewers opened after this call reach this server
		// even when earlier servers are still running.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(s.getPort()));
		return s;
	}

	protected CaptionServer server(String... lines) throws Exception
	{
		// Port 0 lets the server pick a free port, which server() reads back with getPort for the
		// proxy setting.
		return server(0, EVENT, "01033,01034,09999", lines);
	}

	/** Opens a viewer as a page would, with EventID and LanguageID 1033 unless the params say otherwise. */
	protected Browser open(String viewer, String... params) throws Exception
	{
		// The map is case-insensitive, so a param given as "eventid" replaces the default. Params
		// come as name/value pairs, and an odd count throws at params[i + 1].
		Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		map.put("EventID", EVENT);
		map.put("LanguageID", "1033");
		for (int i = 0; i < params.length; i += 2)
		{
			map.put(params[i], params[i + 1]);
		}
		// The Browser constructor calls init, shows the 600 by 300 frame and calls start before
		// returning.
		Browser b = new Browser(viewer, map, 600, 300, new File("examples/caption.html").toURI().toURL());
		browsers.add(b);
		return b;
	}

	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		// Deadline of 20 seconds, polled every 50 ms from the test thread. On timeout the
		// assertion fails, naming what.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	protected static DisplayTextPane display(Container c)
	{
		// Only a pane named TextArea1 whose parent has a width counts. Before layout this returns
		// null, and text then returns "".
		return find(c, DisplayTextPane.class, p -> "TextArea1".equals(p.getName()) && p.getParent().getWidth() > 0);
	}

	protected static String text(Container c)
	{
		DisplayTextPane p = display(c);
		return p == null ? "" : p.getText();
	}

	protected static JButton button(Container c, String actionCommand)
	{
		return find(c, JButton.class, b -> actionCommand.equals(b.getActionCommand()));
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test)
	{
		// Depth-first in component order, returning the first match. Matching type but failing the
		// test still leads into that component's children.
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && test.test((T) child))
			{
				return (T) child;
			}
			if (child instanceof Container)
			{
				T found = find((Container) child, type, test);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	protected static Frame frame(String title)
	{
		for (Frame f : Frame.getFrames())
		{
			// Frames that are not showing are skipped, so a disposed window with the same title is
			// not returned.
			if (f.isShowing() && f.getTitle().equals(title))
			{
				return f;
			}
		}
		return null;
	}

	/** Clicks a button on the event thread, as a user would. */
	protected static void click(JButton b) throws Exception
	{
		SwingUtilities.invokeAndWait(b::doClick);
	}

	/** Clicks a button that opens a modal dialog; a Timer hands the dialog to answer once it shows. */
	protected static void clickThenAnswer(JButton b, Consumer<JDialog> answer) throws Exception
	{
		// click blocks in invokeAndWait until doClick returns, which for a modal dialog happens
		// only after the dialog closes. The answer must therefore come from this Timer, whose 100
		// ms ticks the modal loop keeps dispatching. The first showing JDialog found is answered,
		// once.
		Timer timer = new Timer(100, null);
		timer.addActionListener(e ->
		{
			for (Window w : Window.getWindows())
			{
				if (w instanceof JDialog && w.isShowing())
				{
					timer.stop();
					answer.accept((JDialog) w);
					return;
				}
			}
		});
		timer.start();
		click(b);
	}

	protected static JApplet applet(Container frame)
	{
		return find(frame, JApplet.class, a -> true);
	}
}
