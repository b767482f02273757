/*
 * Shows a modal OK/Cancel dialog with family, style and size controls seeded from the component's
 * current font. On OK it stores the pick with setFont, so the caller reads it back through
 * getFont. The controls are added for each showing and removed afterwards, so repeated calls don't
 * pile them up.
 */
package com.dortarix.userinterface;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The <code>JFontChooser</code> lets the user pick a font family, style and
 * size in a modal dialog.
 *
 */
public class JFontChooser extends JComponent
{
	private static final long serialVersionUID = 1;

	public static final int OK_OPTION = JOptionPane.OK_OPTION;

	/**
	 * The order matches Font's style values PLAIN 0, BOLD 1, ITALIC 2 and BOLD|ITALIC 3, so an
	 * index is used directly as the style.
	 */
	private static final String[] STYLES = { "Plain", "Bold", "Italic", "Bold Italic" };

	private Frame owner;

	public JFontChooser(Frame owner)
	{
		this.owner = owner;
		setLayout(new FlowLayout());
	}

	public int showDialog()
	{
		// Needs a non-null font, since family, style and size are all read from it.
		Font font = getFont();
		JComboBox<String> family = new JComboBox<String>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		family.setSelectedItem(font.getFamily());
		JComboBox<String> style = new JComboBox<String>(STYLES);
		style.setSelectedIndex(font.getStyle());
		// Sizes run from 1 to 400 in steps of 1. A current size outside that range makes the model
		// constructor throw.
		JSpinner size = new JSpinner(new SpinnerNumberModel(font.getSize(), 1, 400, 1));
		add(family);
		add(style);
		add(size);

		int option = JOptionPane.showConfirmDialog(owner, this, "Font", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (option == OK_OPTION)
		{
			setFont(new Font((String) family.getSelectedItem(), style.getSelectedIndex(), ((Integer) size.getValue()).intValue()));
		}
		removeAll();
		return option;
	}
}
