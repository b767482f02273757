/*
 * Runs both viewers against a local caption server. It checks the display text, the transcript and
 * the connection state, along with what the server logged of each viewer's requests: pongs, VIDs
 * and language requests. Cases cover refusals before any connection, an event ending mid-stream,
 * backspace editing, reconnecting after streams drop, and stop ending all traffic.
 */
package com.dortarix.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.Browser;
import standin.CaptionServer;

public class LiveCaptionsTest extends Harness
{
	/**
	 * A non-ASCII line, to check that multibyte text survives the trip from server to display and
	 * transcript.
	 */
	private static final String JAPANESE = "\u3053\u3093\u3070\u3093\u306f";

	private void showsAsciiAndJapanese(String viewer) throws Exception
	{
		server("Good evening.", JAPANESE);
		Browser b = open(viewer);
		waitFor("both lines", () -> text(b.applet).contains(JAPANESE));
		assertEquals("Good evening.\n" + JAPANESE + "\n", text(b.applet));
		// The transcript follows every caption line with a "<BR>" line.
		assertEquals("Good evening.\n<BR>\n" + JAPANESE + "\n<BR>\n", b.call("getTranscript"));
		assertEquals(Caption.CON_STATE_CONNECTED, b.call("getConState"));
	}

	@Test
	public void secureViewerShowsTheDecryptedCaptions() throws Exception
	{
		showsAsciiAndJapanese(VIEWERS[0]);
	}

	@Test
	public void plainViewerShowsTheCaptions() throws Exception
	{
		showsAsciiAndJapanese(VIEWERS[1]);
	}

	@Test
	public void aPingIsAnsweredWithAPongCarryingTheVid() throws Exception
	{
		CaptionServer s = server("hi");
		open(VIEWERS[0]);
		// The pong number grows per viewer on the same server, so the second viewer sends Pong 2
		// and VID 2.
		waitFor("a pong", () -> s.log.contains("Pong 1"));
		open(VIEWERS[1]);
		waitFor("a pong", () -> s.log.contains("Pong 2"));
		assertTrue(s.log.contains("VID 2"));
	}

	@Test
	public void refusalsBeforeAnyConnectionAreShown() throws Exception
	{
		for (String viewer : VIEWERS)
		{
			// Each step starts a new server that becomes the proxy. This one serves another event,
			// giving 400; the next offers only 01034 while the viewer asks for 1033, giving 404.
			server(0, "another-event", "01033");
			Browser noEvent = open(viewer);
			waitFor("the 400 message", () -> text(noEvent.applet).contains("This event is currently not active."));
			assertEquals(Caption.CON_STATE_PROXY_400, noEvent.call("getConState"));

			server(0, EVENT, "01034");
			Browser noLanguage = open(viewer);
			waitFor("the 404 message", () -> text(noLanguage.applet).contains("The selected language is not available for this event."));
			assertEquals(Caption.CON_STATE_PROXY_404, noLanguage.call("getConState"));

			// Closing the latest server leaves the proxy on a dead port, so the third viewer
			// cannot connect and shows the firewall text.
			servers.remove(servers.size() - 1).close();
			Browser noServer = open(viewer, "debug", "0");
			waitFor("the firewall message", () -> text(noServer.applet).contains("Unable to connect to Text Broadcaster."));
		}
	}

	@Test
	public void anEventThatEndsIsRetriedThreeTimesThenEnded() throws Exception
	{
		CaptionServer s = server("hello");
		Browser b = open(VIEWERS[1]);
		waitFor("the text", () -> text(b.applet).contains("hello"));
		int port = s.getPort();
		s.close();
		// The same port is reused so the viewer's proxy setting reaches this server, which refuses
		// the event.
		CaptionServer ended = server(port, "another-event", "01033");
		waitFor("the end of the event", () -> Integer.valueOf(Caption.CON_STATE_EVENT_ENDED).equals(b.call("getConState")));
		// Four logged requests, which the test name reads as an initial attempt plus three
		// retries.
		assertEquals(4, ended.log.size());
		assertTrue(text(b.applet).endsWith("This event is currently not active.\nPlease try again later by refreshing or reloading your browser. Contact this event's host with further questions.\n"));
	}

	@Test
	public void backspacesEditTheDisplayAndTheTranscript() throws Exception
	{
		// Server lines are "ab\bc" then "\bd". Without LineLength, the second backspace removes
		// the line break, giving "acd". With LineLength 80 it removes the c, giving "ad", and the
		// transcript is wrapped in pre.
		server("ab\bc", "\bd");
		for (String viewer : VIEWERS)
		{
			Browser plain = open(viewer);
			Browser cr = open(viewer, "LineLength", "80");
			waitFor("the edited text", () -> text(plain.applet).contains("d") && text(cr.applet).contains("d"));
			assertEquals("acd\n", text(plain.applet));
			assertEquals("acd\n<BR>\n", plain.call("getTranscript"));
			assertEquals("ad\n", text(cr.applet));
			assertEquals("<pre>\nad\n\n</pre>\n", cr.call("getTranscript"));
		}
	}

	@Test
	public void theSecureViewerReconnectsWhenTheStreamGoesQuiet() throws Exception
	{
		CaptionServer s = server("once");
		open(VIEWERS[0]);
		waitFor("the first stream", () -> s.log.contains("VID 1"));
		// dropStreams ends the open streams. A second VID in the log shows the secure viewer
		// opened a new one.
		s.dropStreams();
		waitFor("a second stream", () -> s.log.contains("VID 2"));
	}

	@Test
	public void stopEndsTheListenerWithNoReconnect() throws Exception
	{
		CaptionServer s = server("once");
		for (String viewer : VIEWERS)
		{
			Browser b = open(viewer);
			waitFor("the text", () -> text(b.applet).contains("once"));
			// Stopped before the streams drop, so neither viewer should reconnect. The log must
			// stay the same size for 2 s and never reach VID 3.
			b.applet.stop();
			s.dropStreams();
		}
		int seen = s.log.size();
		Thread.sleep(2000);
		assertEquals(seen, s.log.size());
		assertFalse(s.log.contains("VID 3"));
	}
}
