/*
 * Grid picker over parallel arrays, where items holds the labels and values holds the objects
 * returned for them. The constructor sizes every cell from the widest label and derives columns
 * and visibleRows from the canvas size. keyPressed moves the selected index and adjusts topRow so
 * the selected row stays visible, and paint draws the rows from topRow onwards. OK or FIRE stores
 * values[selected] in result, and Cancel stores null. Either way, listener.showDisplay(this) is
 * then called, and the caller reads getResult.
 */
package com.eldano.lcdui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.DisplaySwitcher;

/**
 * A picker that displays a list of selectable items. 
 */
public final class ItemPickerCanvas
    extends Canvas implements CommandListener {
    private String[] items;
    private Object[] values;
    private Font font  = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    /**
     * Width of the widest label plus 6 pixels of padding. All cells share it.
     */
    private int cellWidth=0;
    private int cellHeight=0;
    private int visibleRows;
    private int selected=0;
    private int gapX;
    private int gapY;
    private int columns;
    
    private int normalBorder;
    private int normalText;
    private int selectedFill;
    private int selectedText;
    private int selectedBorder;
    private int background;
    private int foreground;
    
    private DisplaySwitcher listener;
    
    private static final Command cancelCommand = 
    	new Command("Cancel",Command.CANCEL,1);
    private static final Command okCommand = 
    	new Command("OK",Command.OK,1);
    /**
     * Stays null until finish runs, and is null again after Cancel.
     */
    private Object result;
    
    /**
     * Construct a new picker to display the given items.
     */
    public ItemPickerCanvas(String[] items,Object[] values,Display display,DisplaySwitcher listener) {
    	this(items,values,display,true,listener);
    }
    
    /**
     * With an empty items array only the Cancel command is added, if requested. The list, colour
     * and layout fields then keep their defaults, and the picker ignores keys and paints blank.
     */
    public ItemPickerCanvas(String[] items,Object[] values,Display display,boolean showCancel,DisplaySwitcher listener) {
    	this.listener = listener;
    	if (items.length>0) {
    		addCommand(okCommand);
    		this.items = items;
    		this.values = values;
    		
			normalBorder=display.getColor(Display.COLOR_BORDER);
			normalText=display.getColor(Display.COLOR_FOREGROUND);
			selectedFill=display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
			selectedText=display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
			selectedBorder=display.getColor(Display.COLOR_HIGHLIGHTED_BORDER);
			background=display.getColor(Display.COLOR_BACKGROUND);
			foreground=display.getColor(Display.COLOR_FOREGROUND);
			
			for (int i=0;i<items.length;i++) {
				cellWidth=Math.max(cellWidth,font.stringWidth(items[i]));
			}
	
			// Cells are drawn 3 pixels smaller than this, so the padding also separates
			// neighbouring cells.
			cellWidth+=6;
			cellHeight=font.getHeight()+6;
			
			// Whole cells per row. For example, width 176 and cellWidth 40 give 4 columns.
			columns=getWidth()/cellWidth;
			gapY=2;
			gapX=2;
			// Whole rows that fit. For example, height 208 and a cell height of 20 plus the
			// 2-pixel gap give 9 rows.
			visibleRows=getHeight()/(cellHeight+gapY);
    	}
		if (showCancel) {
	    	addCommand(cancelCommand);
	    }
		setCommandListener(this);
    }

	/**
	 * Holding a key down repeats the move.
	 */
	protected final void keyRepeated(int key) {
		keyPressed(key);
	}

    public final void keyPressed(int key) {
        if (items == null) {
        	return;
        }
        // Items are laid out row-major. LEFT and RIGHT step by one and can cross rows, while UP
        // and DOWN step by a whole row. Each move is clamped to the range 0 to items.length-1. For
        // example, with 10 items in 3 columns, DOWN from 8 gives min(11, 9) = 9.
        switch (getGameAction(key)) {
        case Canvas.RIGHT:
        	selected=Math.min(selected+1,items.length-1);
        	break;
        case Canvas.LEFT:
        	selected=Math.max(0,selected-1);
        	break;
        case Canvas.UP:
        	selected=Math.max(0,selected-columns);
        	break;
        case Canvas.DOWN:
        	selected=Math.min(selected+columns,items.length-1);
        	break;
        case Canvas.FIRE:
        	finish(false);
        	return;
        default:
        	return;
        }
        // Scrolls just enough to keep the selected row visible. Moving above the top makes it the
        // top row, and moving below the last visible row makes it the bottom row. For example,
        // with visibleRows 3 and topRow 0, row 3 sets topRow to 1.
        int row=selected/columns;
        if (row<topRow) {
        	topRow=row;
        } else {
        	if (row-visibleRows>topRow-1) {
        		topRow=row-visibleRows+1;
        	}
        }
        repaint();
    }
    
    /**
     * Index of the first row drawn. Only keyPressed changes it.
     */
    int topRow=0;
    protected final void paint(Graphics gr) {
    	gr.setColor(background);
    	gr.fillRect(0,0,getWidth(),getHeight());
    	if (items == null) {
    		return;
    	}
    	gr.setColor(foreground);
    	gr.setFont(font);
    	
    	int x=gapX;
    	int y=gapY;
        // Starts at the first item of topRow and walks the remaining items in row-major order.
        for (int i=topRow*columns;i<items.length;i++) {
        	int column=i%columns;
			// The fill goes in first so the border and label are drawn on top of it.
			if (selected == i) {
				gr.setColor(selectedFill);
				gr.fillRect(x,y,cellWidth-3,cellHeight-3);
			}
			gr.setColor((selected == i)?selectedBorder:normalBorder);
			gr.drawRect(x,y,cellWidth-3,cellHeight-3);
			gr.setColor((selected == i)?selectedText:normalText);
			gr.drawString(items[i],x+cellWidth/2,y+2,Graphics.TOP|Graphics.HCENTER);
        	// After the last column, x returns to the left edge and y moves down one row.
        	if (column==columns-1) {
        		x=gapX;
        		y+=cellHeight+gapY;
        	} else {
        		x+=cellWidth+gapX;
        	}
        }
        // The up arrow marks rows hidden above topRow.
        if (topRow>0) {
        	gr.fillTriangle(getWidth()-2,12,getWidth()-12,12,getWidth()-7,2);
        }
        // Shows the down arrow when the last row, (items.length-1)/columns, is past the last visible
        // row. For example, 10 items in 3 columns give 3, which is greater than 0+3-1.
        if ((items.length-1)/columns>topRow+visibleRows-1) {
        	gr.fillTriangle(getWidth()-2,getHeight()-12,getWidth()-12,getHeight()-12,getWidth()-7,getHeight()-2);	
        }
    }

    public final void commandAction(Command cmd, Displayable d) {
		if (cmd == okCommand) {
			finish(false);
		} else if (cmd==cancelCommand) {
	        finish(true);
		}
    }
    private void finish(boolean cancel) {
    	// values is indexed by the same position as items, so the two arrays need matching order.
    	this.result=(cancel?null:values[selected]);
    	if (listener!=null) {
    		listener.showDisplay(this);
    	}
    }
    /**
     * Returns the user's object selection.
     */
	public final Object getResult() {
		return result;
	}
}
