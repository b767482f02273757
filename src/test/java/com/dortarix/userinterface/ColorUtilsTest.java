package com.dortarix.userinterface;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Test;

public class ColorUtilsTest
{
	private static boolean readable(int r1, int g1, int b1, int r2, int g2, int b2)
	{
		return ColorUtils.checkColorDistance(new Color(r1, g1, b1), new Color(r2, g2, b2));
	}

	@Test
	public void farApartIsReadableAndTooCloseIsNot()
	{
		assertTrue(readable(0, 0, 0, 255, 255, 255));
		assertFalse(readable(120, 120, 120, 130, 130, 130));
	}

	@Test
	public void eachBandWeighsTheHueDifferenceInDegrees()
	{
		// colordiff under 151: black on green, hues 120 degrees apart
		assertTrue(readable(0, 0, 0, 0, 140, 0));
		// colordiff under 201
		assertTrue(readable(95, 90, 185, 155, 160, 125));
		// colordiff under 251
		assertTrue(readable(165, 125, 115, 155, 230, 5));
		// colordiff under 300: hues close across red (about 325 and 8 degrees)
		assertFalse(readable(250, 5, 180, 185, 35, 10));
	}
}
