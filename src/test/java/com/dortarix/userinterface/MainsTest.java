/*
 * Starts each viewer through its static main and finds the window it opens by title. It then waits
 * for caption text from a server offering only 01033. For the secure viewer it checks that
 * floating and docking leave the display in the same window with a valid layout, and that Reset
 * restores black text. After each test it stops the applet found in any frame, since main-started
 * applets are not in the browsers list.
 */
package com.dortarix.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class MainsTest extends Harness
{
	@After
	public void stopTheMains()
	{
		for (Frame f : Frame.getFrames())
		{
			JApplet applet = applet(f);
			if (applet != null)
			{
				applet.stop();
			}
		}
	}

	private Frame startAndShowText(String viewer) throws Exception
	{
		server(0, EVENT, "01033", "Standing by.");
		// The null receiver is for a static call, and the cast stops the empty array from being
		// spread as varargs.
		Class.forName(viewer).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		waitFor("the window", () -> frame("DortarixBox") != null);
		Frame window = frame("DortarixBox");
		waitFor("the text", () -> text(window).contains("Standing by."));
		return window;
	}

	@Test
	public void theSecureMainShowsTheCaptionsAndKeepsItsBoxThroughFloatAndDock() throws Exception
	{
		Frame window = startAndShowText(VIEWERS[0]);
		DisplayTextPane d = display(window);
		// Options shows the toolbar so Dock can be found. The two Dock clicks float the display,
		// then dock it again.
		click(button(window, "Options"));
		JButton dock = button(window, "Dock");
		click(dock);
		click(dock);
		assertSame(window, SwingUtilities.getWindowAncestor(d));
		assertNotNull(button(window, "Options"));
		assertTrue(applet(window).getContentPane().isValid());

		((Caption) applet(window)).setForegroundColor("#00ff00");
		click(button(window, "Reset"));
		assertEquals(Color.BLACK, d.getForeground());
	}

	@Test
	public void thePlainMainShowsTheCaptions() throws Exception
	{
		startAndShowText(VIEWERS[1]);
	}
}
