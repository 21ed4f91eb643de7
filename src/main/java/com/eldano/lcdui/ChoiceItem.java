package com.eldano.lcdui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

/**
 * Allows the selection of one of several choices from a modal dialog.
 * <br>Various choices may be shown by passing the <code>choices</code> to
 * the constructor.
 * <br>User's select choices by clicking the select
 * <code>Command</code>.
 * @see javax.microedition.lcdui.ChoiceGroup
 */
public final class ChoiceItem
	extends CustomItem
	implements CommandListener, ItemCommandListener
{
	/**
	 * is the currently selected index.
	 */
	private int index;
	/**
	 * is the choices to pick from.
	 */
	private String[] choices;
	/**
	 * is the Display used to display the modal choice dialog.
	 */
	private Display display;
	/**
	 * is the Form shown again when the modal choice dialog closes.
	 */
	private Form container;
	/**
	 * is the List used to display the modal choice dialog.
	 */
	private List list;
		
	/**
	 * the width of the left hand side which will be shown with a
	 * different background colour, indicating that it is the item to
	 * be changed.
	 */
	private static final int LEFT_WIDTH = 50;
	/**
	 * allows selection of one of the choices.
	 * @param label is the label showing which field we are constructing.
	 * @param choices are the valid choices to select.
	 * @param disp is the display used to display the modal choice dilog.
	 * @param containedIn the Form shown again upon completion.
	 * @param listener is the ItemStateListener which will receive
	 * itemStateChanged() calls when the user makes selections.
	 */
	public ChoiceItem(String label, String[] choices,
			Display disp, Form containedIn, ItemStateListener listener)
		{
		super(label);
		this.choices = choices;
		this.display = disp;
		this.container = containedIn;
		this.listener = listener;
		list = new List(label, List.IMPLICIT);
		for (int i = 0; i < choices.length; i++)
			{
			list.append(choices[i], null);
			}
		list.addCommand(okCommand);
		list.setSelectCommand(okCommand);
		list.addCommand(cancelCommand);
		list.setCommandListener(this);
		this.addCommand(new Command("Change", Command.ITEM, -5));
		this.setItemCommandListener(this);
		}
	private ItemStateListener listener;
	/**
	 * command to accept the selected option.
	 */
	private static final Command okCommand =
		new Command("OK", Command.OK, 1);
	/**
	 * command to restore previous options.
	 */
	private static final Command cancelCommand =
		new Command("Cancel", Command.CANCEL, 2);
	/**
	 * allows the currently selected item to be set.
	 */
	public final void setSelected(int selectedItem)
	{
	list.setSelectedIndex(index, false);
	index = selectedItem;
	if (index >= choices.length)
		index = choices.length - 1;
	else if (index < 0)
		index = 0;
	list.setSelectedIndex(index, true);
	invalidate();		
	}
	/**
	 * @return the item currently selected.
	 */
	public final int getSelected()
	{
		return index;
	}
	// is the list of strings contained in this item.
	private Vector labels = null;
	/**
	 * the font drawn with.
	 */
	Font font = Font.getDefaultFont();
	/**
	 * @return the minimum width of this item.
	 */
	protected final int getMinContentWidth()
		{
		return 150;
		} // getMinContentWidth
	/**
	 * @return the minimum height of this item, one line of text.
	 */
	protected final int getMinContentHeight()
		{
		return font.getHeight() + 4;
		}
	/**
	 * @return the preferred width of the content area.
	 * The preferred width is always the width of the form minus the form
	 * border. The given height is ignored.
	 */	
	protected final int getPrefContentWidth(int width)
		{
		return container.getWidth()-2;
		} // getPrefContentWidth
	/**
	 * Preferred height is the height of the list of strings held by
	 * this item.
	 * @param width is the available line width.
	 */
	protected final int getPrefContentHeight(int width)
		{
		if (labels != null)
			return font.getHeight() * labels.size() + 4;
		else
			return font.getHeight() + 4;			
		} // getPrefContentHeight
	/**
	 * Called by the system when a key is pressed.
	 * Enter, return or fire opens the choice list.
	 * @param keyCode is the key pressed.
	 */
	protected final void keyPressed(int keyCode)
		{
		if (keyCode == 10 ||
			keyCode == 13 ||
			getGameAction(keyCode) == Canvas.FIRE)
			display.setCurrent(list);
		} // keyPressed
	/**
	 * handles the commands of the choice list.
	 * When the user has selected an option or made no
	 * choice the form is restored.
	 * @param command is the command pressed by the user.
	 * @param displayable is the screen the command came from.
	 */
	public final void commandAction(Command command, Displayable displayable)
		{
		if (displayable == list)
			{
			if (command == okCommand)
				{
				index = list.getSelectedIndex();
				listener.itemStateChanged(this);
				invalidate();
				}
			else if (command == cancelCommand)
				{
				list.setSelectedIndex(index, true);
				}
			display.setCurrent(container);
			}
		} // commandAction
	/**
	 * handles Item command action changes.
	 * This looks for the item to edit to be pressed.
	 * @param c is the command to process.
	 * @param item is the item the command applies to.
	 */
	public final void commandAction(Command c, Item item)
		{
		if (item == this)
			display.setCurrent(list);
		} // commandAction
	/**
	 * draws the currently selected choice.
	 * @param grfx is where the item is drawn.
	 * @param w is the width to draw in.
	 * @param h is the height to draw in.
	 */
	protected final void paint(Graphics grfx, int w, int h)
		{
		// figure out where to draw the text on the selection line
		int textWidth = font.stringWidth(choices[index]);
		grfx.setColor(display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND));
		if (w > textWidth+LEFT_WIDTH)
			{
			grfx.fillRect(LEFT_WIDTH, 0, w-LEFT_WIDTH, h);
			grfx.setColor(display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND));
			grfx.drawString(choices[index], (w-LEFT_WIDTH)/2+LEFT_WIDTH, 2,
				Graphics.HCENTER | Graphics.TOP);
			}
		else
			{
			grfx.fillRect(0, 0, w, h);
			grfx.setColor(display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND));
			grfx.drawString(choices[index], 2, 2,
				Graphics.LEFT | Graphics.TOP);
			}
		} // paint
	}
