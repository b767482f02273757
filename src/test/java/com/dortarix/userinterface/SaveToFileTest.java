/*
 * With SaveOption 1, the Save button opens a file chooser, and the test answers it with a temp
 * file. It then waits for that file to hold the served lines as raw UTF-8, backspace included. The
 * display must show the same lines with the backspace applied, after an "Outputting to" line, and
 * the server must log a request for 09999.
 */
package com.dortarix.userinterface;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFileChooser;

import org.junit.Test;

import standin.Browser;
import standin.CaptionServer;

public class SaveToFileTest extends Harness
{
	@Test
	public void saveWritesThePlaybackIntoTheChosenFile() throws Exception
	{
		CaptionServer s = server("First line.", "\u65e5\u672c\u8a9e", "Las\bt.");
		String expected = "First line.\n\u65e5\u672c\u8a9e\nLas\bt.\n";
		for (String viewer : VIEWERS)
		{
			File out = File.createTempFile("captions", ".txt");
			Browser b = open(viewer, "SaveOption", "1");
			clickThenAnswer(button(b.applet, "Save"), dialog ->
			{
				JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
				chooser.setSelectedFile(out);
				chooser.approveSelection();
			});
			// The file keeps "\b" as sent, while the display below shows "Lat." because the
			// backspace erased the s.
			waitFor("the playback in the file", () -> readable(out).equals(expected));
			waitFor("the playback in the box", () -> text(b.applet).endsWith("First line.\n\u65e5\u672c\u8a9e\nLat.\n"));
			assertTrue(text(b.applet).startsWith("Outputting to " + out.getPath()));
			assertTrue(s.log.contains("Lang 09999"));
			out.delete();
		}
	}

	/**
	 * A missing or unreadable file reads as "", so waitFor keeps polling until the write is
	 * complete.
	 */
	private static String readable(File f)
	{
		try
		{
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
