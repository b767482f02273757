package com.dortarix.userinterface;

import java.applet.Applet;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.JLabel;

/**
 * The <code>URLLabel</code> is a label that asks the page to open a URL when
 * it is clicked.
 *
 */
public class URLLabel extends JLabel
{
	private static final long serialVersionUID = 1;

	public URLLabel(final Applet applet, final String url, String text, final String target)
	{
		super(text);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				try
				{
					applet.getAppletContext().showDocument(new URL(url), target);
				}
				catch (Exception ex)
				{
					Caption.printErr("URLLabel: " + ex.getMessage(), ex);
				}
			}
		});
	}
}
