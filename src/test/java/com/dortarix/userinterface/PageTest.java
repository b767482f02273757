/*
 * Drives both viewers as a page would. It checks parameters, toolbar buttons, the font and colour
 * dialogs, the cookie that keeps choices, the floating window, the transcript and help windows,
 * script calls, and the branding label. Modal dialogs are answered through clickThenAnswer. The
 * font chooser's family and style combos are told apart only by their item counts.
 */
package com.dortarix.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.Browser;
import standin.CaptionServer;

public class PageTest extends Harness
{
	private static JButton dialogButton(java.awt.Container dialog, String text)
	{
		return find(dialog, JButton.class, b -> text.equals(b.getText()));
	}

	/** Answers the font chooser with Monospaced, bold, 22, then presses the given button. */
	private static Consumer<JDialog> monospacedBold22(String button)
	{
		return dialog ->
		{
			// The family combo is the one with more than four items and the style combo the one
			// with exactly four, so this needs more than four installed font families.
			find(dialog, JComboBox.class, c -> c.getItemCount() > 4).setSelectedItem("Monospaced");
			// Font.BOLD is 1, which is also the index of "Bold" in the style combo.
			find(dialog, JComboBox.class, c -> c.getItemCount() == 4).setSelectedIndex(Font.BOLD);
			find(dialog, JSpinner.class, s -> true).setValue(22);
			dialogButton(dialog, button).doClick();
		};
	}

	/** Opens the viewer with its toolbar shown. */
	private Browser withOptions(String viewer, String... params) throws Exception
	{
		// Prepends OptionsButton=1 so the Options button exists, and clicking it shows the toolbar
		// before the test runs.
		String[] all = new String[params.length + 2];
		all[0] = "OptionsButton";
		all[1] = "1";
		System.arraycopy(params, 0, all, 2, params.length);
		Browser b = open(viewer, all);
		click(button(b.applet, "Options"));
		return b;
	}

	@Test
	public void pageParametersAreApplied() throws Exception
	{
		server();
		for (String viewer : VIEWERS)
		{
			Browser b = open(viewer, "ForegroundColor", "#112233", "BackgroundColor", "#445566", "Font", "Monospaced",
				"FontSize", "20", "InitialText", "Welcome");
			DisplayTextPane d = display(b.applet);
			assertEquals(new Color(0x112233), d.getForeground());
			assertEquals(new Color(0x445566), d.getBackground());
			assertEquals("Monospaced", d.getFont().getName());
			assertEquals(20, d.getFont().getSize());
			// InitialText is followed by two CRLF pairs before any captions.
			assertTrue(d.getText().startsWith("Welcome\r\n\r\n"));
		}
	}

	@Test
	public void missingColoursDefaultToBlackOnWhiteAndTheBoxConnects() throws Exception
	{
		server("connected");
		for (String viewer : VIEWERS)
		{
			Browser b = open(viewer);
			assertEquals(Color.BLACK, display(b.applet).getForeground());
			assertEquals(Color.WHITE, display(b.applet).getBackground());
			waitFor("the text", () -> text(b.applet).contains("connected"));
		}
	}

	@Test
	public void anEventIdThatIsNot36CharactersNeverConnects() throws Exception
	{
		CaptionServer s = server("text");
		for (String viewer : VIEWERS)
		{
			// With a short EventID, a second later the state is still INIT and the server logged
			// nothing, so no request was made.
			Browser b = open(viewer, "EventID", "short");
			Thread.sleep(1000);
			assertEquals(Caption.CON_STATE_INIT, b.call("getConState"));
		}
		assertTrue(s.log.isEmpty());
	}

	@Test
	public void buttonParametersShapeTheToolbar() throws Exception
	{
		server();
		for (String viewer : VIEWERS)
		{
			// FontButton 0 leaves out the Font button. With TranscriptButton 2, Transcript calls
			// showDocument with the TWrap.aspx URL and the target Transcript, which Browser
			// records in lastShown.
			Browser b = withOptions(viewer, "FontButton", "0", "TranscriptButton", "2");
			assertNull(button(b.applet, "Font"));
			click(button(b.applet, "Transcript"));
			assertTrue(b.lastShown, b.lastShown.endsWith("/CRdisplay/TWrap.aspx?ID=" + EVENT + " Transcript"));
		}
	}

	@Test
	public void optionsShowsAndHidesTheToolbar() throws Exception
	{
		server();
		for (String viewer : VIEWERS)
		{
			Browser b = withOptions(viewer);
			JToolBar bar = find(b.applet, JToolBar.class, t -> true);
			JButton options = button(b.applet, "Options");
			assertTrue(bar.isShowing());
			assertEquals("Hide Options", options.getText());
			click(options);
			assertFalse(bar.isShowing());
			assertEquals("Options", options.getText());
			click(options);
			assertTrue(bar.isShowing());
		}
	}

	@Test
	public void fontAndColoursAreChosenSavedReadBackAndReset() throws Exception
	{
		server();
		for (String viewer : VIEWERS)
		{
			// Cleared for each viewer, so the second viewer starts without the first one's saved
			// choices.
			cookies.delete();
			Browser b = withOptions(viewer, "ForegroundColor", "#000000", "BackgroundColor", "#FFFFFF", "Font", "Serif", "FontSize", "14");
			DisplayTextPane d = display(b.applet);
			JButton font = button(b.applet, "Font");

			// Cancel leaves the Serif font and must not create the cookie file.
			clickThenAnswer(font, monospacedBold22("Cancel"));
			assertEquals("Serif", d.getFont().getName());
			assertFalse(cookies.exists());

			clickThenAnswer(font, monospacedBold22("OK"));
			assertEquals(new Font("Monospaced", Font.BOLD, 22), d.getFont());
			// The Font button's label shows the chosen family and size.
			assertEquals("Font: Monospaced, 22", font.getText());

			clickThenAnswer(button(b.applet, "FGColor"), dialog ->
			{
				find(dialog, JColorChooser.class, c -> true).setColor(new Color(0x800000));
				dialogButton(dialog, "OK").doClick();
			});
			clickThenAnswer(button(b.applet, "BGColor"), dialog ->
			{
				find(dialog, JColorChooser.class, c -> true).setColor(new Color(0xFFFFCC));
				dialogButton(dialog, "OK").doClick();
			});
			assertEquals(new Color(0x800000), d.getForeground());
			assertEquals(new Color(0xFFFFCC), d.getBackground());
			String saved = new String(Files.readAllBytes(cookies.toPath()), "ISO-8859-1");
			// The cookie value is percent-encoded: %21 is '!' and %23 is '#'. It holds
			// "!#ffffcc!#800000!Monospaced!22", in the order background, foreground, family and
			// size.
			assertTrue(saved, saved.contains("DortarixAppletParams=%21%23ffffcc%21%23800000%21Monospaced%2122"));

			// A new viewer with no colour or font params reads the saved cookie back.
			DisplayTextPane second = display(open(viewer).applet);
			assertEquals(new Color(0x800000), second.getForeground());
			assertEquals(new Color(0xFFFFCC), second.getBackground());
			assertEquals(22, second.getFont().getSize());

			// Reset returns to the page's params, Serif 14, black on white, not to the saved
			// cookie.
			click(button(b.applet, "Reset"));
			assertEquals(Color.BLACK, d.getForeground());
			assertEquals(Color.WHITE, d.getBackground());
			assertEquals("Serif", d.getFont().getName());
			assertEquals(14, d.getFont().getSize());
		}
	}

	@Test
	public void floatMovesTheBoxToItsOwnWindowAndDockOrClosingBringsItBack() throws Exception
	{
		server();
		for (String viewer : VIEWERS)
		{
			Browser b = withOptions(viewer);
			DisplayTextPane d = display(b.applet);
			JButton dock = button(b.applet, "Dock");
			// The first click moves the display into its own titled frame, leaves a "Floating..."
			// label in the applet and renames the button Dock.
			click(dock);
			assertSame(frame("DortarixBox"), SwingUtilities.getWindowAncestor(d));
			assertNotNull(find(b.applet, JLabel.class, l -> l.getText().equals("DortarixBox is Floating...")));
			assertEquals("Dock", dock.getText());
			click(dock);
			assertSame(b.frame, SwingUtilities.getWindowAncestor(d));
			assertEquals("Float", dock.getText());

			click(dock);
			// Closing the floating frame docks the display too. The waitFor allows for that
			// happening after the dispose returns.
			SwingUtilities.invokeAndWait(() -> frame("DortarixBox").dispose());
			waitFor("docking", () -> dock.getText().equals("Float"));
			assertSame(b.frame, SwingUtilities.getWindowAncestor(d));
		}
	}

	@Test
	public void transcriptAndHelpOpenTheirWindows() throws Exception
	{
		server("Minutes approved.");
		// The help page is a temp file whose file URL is passed as the HelpButton param.
		File help = File.createTempFile("help", ".html");
		Files.write(help.toPath(), "<html><body>How to use the box</body></html>".getBytes("UTF-8"));
		for (String viewer : VIEWERS)
		{
			Browser b = withOptions(viewer, "TranscriptButton", "1", "HelpButton", help.toURI().toString());
			waitFor("the text", () -> text(b.applet).contains("approved"));
			click(button(b.applet, "Transcript"));
			// The Transcript button opens a frame titled Transcript that holds the caption text
			// received so far.
			DisplayTextPane transcript = find(frame("Transcript"), DisplayTextPane.class, p -> true);
			assertTrue(transcript.getText().contains("Minutes approved."));
			click(button(b.applet, "Help"));
			DisplayTextPane page = find(frame("Help"), DisplayTextPane.class, p -> true);
			waitFor("the help page", () -> page.getText().contains("How to use the box"));
			frame("Transcript").dispose();
			frame("Help").dispose();
		}
		help.delete();
	}

	@Test
	public void thePageScriptDrivesTheViewer() throws Exception
	{
		CaptionServer s = server("text");
		for (String viewer : VIEWERS)
		{
			Browser b = open(viewer);
			waitFor("the text", () -> text(b.applet).contains("text"));
			// Language 1034 is accepted and read back padded to "01034", and the server then logs
			// Lang 01034. 4242 is refused with false and a message in the display.
			assertEquals(true, b.call("setLanguage 1034"));
			assertEquals("01034", b.call("getLanguage"));
			waitFor("the new language", () -> s.log.contains("Lang 01034"));
			assertEquals(false, b.call("setLanguage 4242"));
			assertTrue(text(b.applet).contains("Unrecognized language ID: 4242"));
			s.log.clear();

			b.call("setForegroundColor #102030");
			b.call("setBackgroundColor #405060");
			// Browser.call turns "\"\"" into "". Setting an empty colour returns null and keeps
			// the earlier colour, as the getters below show.
			assertNull(b.call("setForegroundColor \"\""));
			assertNull(b.call("setBackgroundColor \"\""));
			// The getter is spelled getForgroundColor on the viewers.
			assertEquals("#102030", b.call("getForgroundColor"));
			assertEquals("#405060", b.call("getBackgroundColor"));
			b.call("setAppletFont Monospaced");
			b.call("setFontSize 17");
			assertEquals(new Font("Monospaced", Font.PLAIN, 17), display(b.applet).getFont());
			// Only viewers that are a Caption get getAppletFont and getFontSize checked.
			if (b.applet instanceof Caption)
			{
				assertEquals("Monospaced", b.call("getAppletFont"));
				assertEquals(17, b.call("getFontSize"));
			}
		}
	}

	@Test
	public void theBrandingLabelOpensTheVendorSite() throws Exception
	{
		server();
		Browser b = open(VIEWERS[0]);
		URLLabel label = find(b.applet, URLLabel.class, l -> true);
		// A synthetic single click at 5,5 on the event thread. The label then calls showDocument,
		// which Browser records in lastShown.
		SwingUtilities.invokeAndWait(() -> label.dispatchEvent(
			new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
		assertEquals("http://www.caption-vendor.example/ _TOP", b.lastShown);
	}
}
