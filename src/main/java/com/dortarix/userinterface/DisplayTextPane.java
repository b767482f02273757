/*
 * A Swing text pane that shows caption text. All edits go through its styled document: text is
 * appended at the end in the regular style, the older half is dropped once the document grows past
 * 8192 characters, and characters can be removed from the end or the whole text cleared.
 */
package com.dortarix.userinterface;

import java.awt.Font;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The <code>DisplayTextPane</code> is the UI component that displays the
 * captioning.
 *
 */
public class DisplayTextPane extends JTextPane
{
	private static final long serialVersionUID = 1;

    public DisplayTextPane()
    {
        initTextPane();
        setVisible(true);
    }
    
    private void initTextPane()
    {
        StyledDocument doc = getStyledDocument();
        addStylesToDocument(doc);
    }

    /**
     * Every named style inherits from regular, so changing regular's attributes also changes
     * italic, bold, small and large. Only regular is used by append here.
     */
    protected void addStylesToDocument(StyledDocument doc)
    {
        //Initialize some styles.
        Style regular;
        Style s;

        regular = doc.addStyle("regular", null);

        s = doc.addStyle("italic", regular);
        StyleConstants.setItalic(s, true);

        s = doc.addStyle("bold", regular);
        StyleConstants.setBold(s, true);

        s = doc.addStyle("small", regular);
        StyleConstants.setFontSize(s, 10);

        s = doc.addStyle("large", regular);
        StyleConstants.setFontSize(s, 18);

    }

    /** Returns an ImageIcon, or null if the path was invalid. */
    protected static ImageIcon createImageIcon(String path,
                                               String description)
    {
        // The path is resolved relative to the Caption class, so a leading slash means the
        // classpath root.
        URL imgURL = Caption.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    public Font getFont()
    {
    	return super.getFont();
    }
    
    public void setFont(Font f)
    {
    	super.setFont(f);
    }
    
    /**
     * Removes the last character, newline or not. An empty document is left unchanged.
     */
    public void backspace()
    {
    	StyledDocument sd = getStyledDocument();
        try
        {
        	if (sd.getLength() > 0)
        	{
        		sd.remove(sd.getLength()-1, 1);
        	}
        }
        catch (BadLocationException ble)
        {
        	ble.printStackTrace();
        }
    }
    
    /**
     * When crEvent is true, trailing newlines are removed along with the first non-newline
     * character before them, so "ab\n\n" becomes "a". Otherwise it acts like backspace().
     */
    public void backspace(boolean crEvent)
    {
    	if (crEvent)
    	{
    		StyledDocument sd = getStyledDocument();

        	try
        	{
        		boolean charWacked = false;
        		String text = null;
        			
        		// The length check stops the loop on a document made only of newlines once it is
        		// empty.
        		while (!charWacked && (sd.getLength() >= 1))
        		{
        	    	text = sd.getText(sd.getLength()-1, 1);
        			if (!text.equals("\n"))
        			{
        				charWacked = true;
        			}
        			
            		sd.remove(sd.getLength()-1, 1);
        		}
        	}
        	catch (BadLocationException ble)
        	{
        		ble.printStackTrace();
        	}   		
    	}
    	else
    	{
    		backspace();
    	}
    }

    public void append(String s)
    {
        StyledDocument sd = getStyledDocument();
        
        // if the document is too long, make the first half disappear
        if (sd.getLength() > 8192)
        {
            try
            {
                sd.remove(0, sd.getLength() / 2);
            }
            catch (BadLocationException ble)
            {
            	ble.printStackTrace();
            }
        }
        
        try
        {
            // Inserting at the current length always appends, whatever the caret position.
            sd.insertString(sd.getLength(), s, sd.getStyle("regular"));
        }
        catch (BadLocationException ble)
        {
        	ble.printStackTrace();
        }

        // keep the end visible
        setCaretPosition(sd.getLength());
    }

    public void clear()
    {
        StyledDocument sd = getStyledDocument();
        
        try
        {
            // Removing the full length empties the document, and the styles stay registered.
            sd.remove(0, sd.getLength());
        }
        catch (BadLocationException ble)
        {
            ble.printStackTrace();
        }
    }
}
