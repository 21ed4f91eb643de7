/*
 * A form item that shows the currently chosen string as a highlighted label and, on a fire or
 * Enter key or its "Change" item command, swaps the display to a full-screen implicit List of the
 * same choices. The item and the List share selectedIndex: OK copies the List's selection into it,
 * tells the item state listener and repaints, while Cancel puts the List's selection back to
 * selectedIndex. Either command returns the display to the owning form.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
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
 * An Item subclass that displays the selected string and can pop up a 
 * real List.
 */
public final class ChoiceItem extends CustomItem implements CommandListener, ItemCommandListener
{
  // The List of items.
  private List list;
  // A command for selecting an element in the list.
  private final static Command okCommand = new Command("OK", Command.OK, 1);
  // A command for cancelling selection in list.
  private final static Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

  private String[] items;
  private ItemStateListener listener;
  private Display display;
  private Form form;

  public Font font;
  private Vector lines = null;
  public int selectedIndex;

  /**
   * choices must not be empty, since paint reads items[selectedIndex] and selectedIndex starts at
   * 0.
   */
  public ChoiceItem(String itemLabel, String[] choices, Display d, Form f, ItemStateListener itemStateListener)
  {
    super(itemLabel);
    font = Font.getDefaultFont();
    items = choices;
    display = d;
    form = f;
    listener = itemStateListener;
    // The List is built once here and reused for every pop-up, so its selection persists between
    // openings.
    list = new List(itemLabel, Choice.IMPLICIT);
    for (int i = 0; i < choices.length; i++) {
      list.append(choices[i], null);
    } 

    list.addCommand(okCommand);
    // Making OK the select command means choosing an entry in the implicit List delivers
    // okCommand, the same as pressing OK.
    list.setSelectCommand(okCommand);
    list.addCommand(cancelCommand);
    list.setCommandListener(this);
    

    addCommand(new Command("Change", Command.ITEM, -5));
    setItemCommandListener(this);
  }

  public final void setSelectedIndex(int index)
  {
    // The old entry is deselected before the index changes, so the List never keeps two marks.
    list.setSelectedIndex(selectedIndex, false);
    selectedIndex = index;
    // Out-of-range indexes are clamped rather than rejected: with 5 items, 7 becomes 4 and -2
    // becomes 0.
    if (selectedIndex >= items.length) {
      selectedIndex = items.length - 1;
    } else if (selectedIndex < 0) {
      selectedIndex = 0;
    } 

    list.setSelectedIndex(selectedIndex, true);
    invalidate();
  }

  public final int getMinContentWidth()
  {
    return 150;
  }

  public final int getMinContentHeight()
  {
    return font.getHeight() + 4;
  }

  public final int getPrefContentWidth(int h)
  {
    // Prefers almost the full form width, leaving 2 pixels.
    return form.getWidth() - 2;
  }

  public final int getPrefContentHeight(int h)
  {
    // Each entry in lines adds one font height, plus 4 pixels of padding in total; with lines null
    // the item is one line tall.
    if (lines != null) {
      return font.getHeight() * lines.size() + 4;
    } else {
      return font.getHeight() + 4;
    } 
  }

  public final void keyPressed(int keyCode)
  {
    // Line feed, carriage return or fire opens the list.
    if (keyCode == 10 || 
	keyCode == 13 || 
	getGameAction(keyCode) == Canvas.FIRE) {
      display.setCurrent(list);
    } 
  }

  public final void commandAction(Command c, Displayable d)
  {
    if (d == list) {
      if (c == okCommand) {
	selectedIndex = list.getSelectedIndex();
	listener.itemStateChanged(this);
	invalidate();
      } else if (c == cancelCommand) {
	// Cancel discards whatever was highlighted in the List, so the next pop-up shows the value
	// actually in use.
	list.setSelectedIndex(selectedIndex, true);
      } 
      display.setCurrent(form);
    } 
  }

  public final void commandAction(Command c, Item item)
  {
    if (item == this) {
      display.setCurrent(list);
    } 
  }

  public final void paint(Graphics g, int w, int h)
  {
    int strWidth = font.stringWidth(items[selectedIndex]);
    g.setColor(display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND));
    // When the text fits beside a 50-pixel left margin, the highlight starts at x=50 and the text
    // is centred in the rest: for w=200 and a 60-pixel string, 200 > 110, so the fill spans
    // 50..200 and the text is centred at x=125. Otherwise the whole width is filled and the text
    // is drawn left-aligned at x=2.
    if (w > strWidth + 50) {
      g.fillRect(50, 0, w - 50, h);
      g.setColor(display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND));
      g.drawString(items[selectedIndex], 
		   50 + (w - 50) / 2, 2, Graphics.TOP | Graphics.HCENTER);
		       
    } else {
      g.fillRect(0, 0, w, h);
      g.setColor(display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND));
      g.drawString(items[selectedIndex], 2, 2, Graphics.LEFT | Graphics.TOP);
    } 
  }
}
