/*
 * Builds a list item background whose colour follows the view state: pressed and selected draw the
 * highlight colour, and every other state draws the normal colour. Corners can be rounded with a
 * radius of toPixels(12). A colour resource id of zero or below falls back to a theme colour
 * looked up by a name built from Preferences.getTheme(). onStateChange also sets a SRC_ATOP colour
 * filter matching the chosen colour.
 */
package com.pelroria.im.drawable;

import android.graphics.PorterDuff;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.preference.Preferences;
import com.pelroria.im.util.ScreenUtils;

public class SelectBackground extends StateListDrawable {
  /**
   * Kept for onStateChange, which picks the filter colour from these ids.
   */
  int normal_resource;
  int higlight_resource;
  
	public SelectBackground(int normal_color_resource) {
		// A highlight id of -1 makes pressed and selected use the theme highlight colour.
		this(normal_color_resource, -1, false, false);		
	}	

	public SelectBackground(int normal_color_resource, int highlight_color_resource) {
		this(normal_color_resource, highlight_color_resource, false, false);		
	}
	
	public SelectBackground(int normal_color_resource, int highlight_color_resource, boolean showTopRadius, boolean showBottomRadius) {
    
    normal_resource = normal_color_resource;
    higlight_resource = highlight_color_resource;

    // StateListDrawable uses the first entry that matches, so the WILD_CARD entry goes last and
    // catches every state other than pressed or selected.
    this.addState(new int[] {android.R.attr.state_pressed}, 
         new StatusBackground(showTopRadius, showBottomRadius, highlight_color_resource));     
    this.addState(new int[] {android.R.attr.state_selected}, 
        new StatusBackground(showTopRadius, showBottomRadius, highlight_color_resource));     
    this.addState(StateSet.WILD_CARD, 
         new StatusBackground(showTopRadius, showBottomRadius, normal_color_resource));
	 }


  /**
   * A pressed or selected entry in states sets the highlight colour and ends the loop; otherwise
   * the normal colour is set. An empty array leaves the filter unchanged.
   */
  protected boolean onStateChange(int[] states) { 
    for (int state : states) {
      if (state == android.R.attr.state_selected || state == android.R.attr.state_pressed) {


    	// For example, if Preferences.getTheme() returns "blue", an id of zero or below looks up
    	// the colour resource "theme_blue_list_highlight".
    	int highlightColor = higlight_resource <= 0 ? PelroriaIM.getInstance().getResources().getIdentifier("theme_" + Preferences.getTheme() + "_list_highlight", "color", PelroriaIM.getInstance().getPackageName()) : higlight_resource;
        super.setColorFilter(PelroriaIM.getInstance().getResources().getColor(highlightColor), PorterDuff.Mode.SRC_ATOP);
        break;
      }
      else {
        // The normal id is used as given, with no theme fallback.
        super.setColorFilter(PelroriaIM.getInstance().getResources().getColor(normal_resource), PorterDuff.Mode.SRC_ATOP);
      }
    }
    // The superclass picks the drawable for the new state.
    return super.onStateChange(states);
  }
    
  int getColor(int colorResource) {
	   	// Uses the same theme fallback as onStateChange, so a normal id of zero or below also
	   	// draws the theme highlight colour.
	   	int colorId = colorResource <= 0 ? PelroriaIM.getInstance().getResources().getIdentifier("theme_" + Preferences.getTheme() + "_list_highlight", "color", PelroriaIM.getInstance().getPackageName()) : colorResource;
	   	return PelroriaIM.getInstance().getResources().getColor(colorId);  
  }

  class StatusBackground extends PaintDrawable { 
    public StatusBackground(boolean showTopRadius, boolean showBottomRadius, int colorResource) {
    	super(SelectBackground.this.getColor(colorResource));

      // With neither flag set, the shape keeps square corners.
      if (showTopRadius || showBottomRadius) {
        float r = ScreenUtils.toPixels(12);
 
        if (showTopRadius && showBottomRadius) {
        	// With both flags set, every corner gets the same radius r.
        	this.setCornerRadius(r);
        }
        else if (showTopRadius) {
        	this.setCornerRadii(new float[] { r, r, r, r, r, 0, 0, 0, 0}); 
        }
        else {
        	this.setCornerRadii(new float[] { 0, 0, 0, 0, r, r, r, r, r });        	
        }
      }
    }
  }
}
