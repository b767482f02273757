/*
 * Decides whether two colors are far enough apart, for example text against its background. It
 * combines squared RGB distance, summed per-channel difference, hue difference and luma difference
 * in a ladder of thresholds.
 */
package com.dortarix.userinterface;

import java.awt.Color;

/**
 * Helpers for comparing colors, for text or otherwise.
 *
 */
public class ColorUtils
{
	/**
	 * Returns false when the colors are judged too close and true otherwise. Any exception, such
	 * as a null color, also gives true. Example: (200,0,0) against (200,120,0) has distance 14400
	 * and colordiff 120, hue 0 against 36 and luma 59 against 130, so hdiff 36 < 51 and bdiff 71 <
	 * 101 make it false.
	 */
	public static boolean checkColorDistance(Color c1, Color c2)
	{
		boolean retVal = true;
        try
        {
          float [] c1HSBvals = Color.RGBtoHSB(c1.getRed(), c1.getGreen(), c1.getBlue(), null);
          float [] c2HSBvals = Color.RGBtoHSB(c2.getRed(), c2.getGreen(), c2.getBlue(), null);
  
	      int red1 = c1.getRed();
	      int red2 = c2.getRed();
	      int green1 = c1.getGreen();
	      int green2 = c2.getGreen();
	      int blue1 = c1.getBlue();
	      int blue2 = c2.getBlue();
	      // perceived brightness (luma) of each color
	      float Ycalc1 = ((red1 * 299) + (green1 * 587) + (blue1 * 114)) / 1000;
	      // The weighted sums are divided as ints before widening to float, so the fraction is
	      // dropped: (200,0,0) gives 59800/1000 = 59.
	      float Ycalc2 = ((red2 * 299) + (green2 * 587) + (blue2 * 114)) / 1000;
	      // Summed absolute channel differences, from 0 to 765.
	      int colordiff = (Math.max(c1.getRed(),c2.getRed()) - Math.min(c1.getRed(),c2.getRed())) + (Math.max(c1.getGreen(),c2.getGreen()) - Math.min(c1.getGreen(),c2.getGreen())) + (Math.max(c1.getBlue(),c2.getBlue()) - Math.min(c1.getBlue(),c2.getBlue()));
	      // Squared Euclidean RGB distance. Anything below 3001 is rejected before any other test.
	      int distance = ((c1.getRed() - c2.getRed()) * (c1.getRed() - c2.getRed())) + ((c1.getGreen() - c2.getGreen()) * (c1.getGreen() - c2.getGreen())) + ((c1.getBlue() - c2.getBlue()) * (c1.getBlue() - c2.getBlue()));
	      float hue1 = c1HSBvals[0] * 360;
	      float hue2 = c2HSBvals[0] * 360;
	      // Hue difference is not wrapped around the circle. 350 against 10 gives 340, which is
	      // why the hdiff > 200 tests exist.
	      float hdiff = Math.abs(hue1 - hue2);
	      float bdiff = Math.abs(Ycalc1 - Ycalc2);
	      
	      // The bands are checked in ascending order of colordiff, and colordiff of 300 or more
	      // always passes. For example, black against white gives 765 and returns true.
	      if(distance < 3001)
	    	  retVal = false;
	      else if(colordiff < 101)
	    	  retVal = false;
	      else if (colordiff < 151)
	      {
	    	  if((hdiff < 31) | (bdiff < 31))
	    		  retVal = false;
	    	  else if((hdiff < 51)&(bdiff < 101))
	    		  retVal = false;
	    	  else if((hdiff < 76)&(bdiff < 76))
	    		  retVal = false;
	    	  else if((hdiff < 101)&(bdiff < 51))
	    		  retVal = false;
	    	  else if((hdiff > 200)&(bdiff < 101))
	    		  retVal = false;
	      }
	      else if(colordiff < 201)
	      {
	    	  if((hdiff < 16)|(bdiff < 16))
	    		  retVal = false;
	    	  else if((hdiff < 31)&(bdiff < 101))
	    		  retVal = false;
	    	  else if((hdiff < 51)&(bdiff < 51))
	    		  retVal = false;
	    	  else if((hdiff < 101)&(bdiff < 31))
	    		  retVal = false;
	    	  else if((hdiff > 200)&(bdiff < 76))
	    		  retVal = false;
	      }
	      else if(colordiff < 251)
	      {
	    	  if(bdiff < 11)
	    		  retVal = false;
	    	  else if((hdiff < 16)&(bdiff < 51))
	    		  retVal = false;
	    	  else if((hdiff < 31)&(bdiff < 31))
	    		  retVal = false;
	    	  else if((hdiff < 51)&(bdiff < 16))
	    		  retVal = false;
	    	  else if((hdiff > 250)&(bdiff < 51))
	    		  retVal = false;
	      }
	      else if(colordiff < 300)
	      {
	    	  if(bdiff < 11)
	    		  retVal = false;
	    	  else if((hdiff > 300)&(bdiff < 31))
	    		  retVal = false;
	      }
          
        }
        catch (Exception e)
        {
          retVal = true;
        }
        return retVal;
	}
}
