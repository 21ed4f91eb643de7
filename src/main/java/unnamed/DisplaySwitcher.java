package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * allows custom handling for UI screens
 */
public interface DisplaySwitcher
{
	/**
	 * handles a displayable object.
	 * @param d - the Displayable object.
	 */
	void showDisplay(Displayable d);	
}
