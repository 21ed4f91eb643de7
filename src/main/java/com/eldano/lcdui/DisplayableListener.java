package com.eldano.lcdui;

import javax.microedition.lcdui.Displayable;

/**
 * allows custom handling for UI screens
 */
public interface DisplayableListener
{
	/**
	 * handles a displayable object.
	 * @param d - the Displayable object.
	 */
	void handleDisplayable(Displayable d);	
}
