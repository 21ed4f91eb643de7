/*
 * Describes a run of `length` cells on a TerminalItem grid, stored as linear indices start and end
 * (row * columns + column), plus a cursor `position` that the read, fill and lookup methods move
 * and getRow/getColumn decode. Style bits in attributeFlags and colorFlags, together with the
 * underline and highlight marks, decide canPaint. Cells link through next/previous into chains
 * whose type masked with 0x86 equals 134 and whose index runs from 1 to 3; readText on the first
 * link gathers the text that follows, and select on a later link moves back. Position math divides
 * by columns, which stays 0 until init runs.
 */
package unnamed;

public final class TerminalCell
{

	public int start;
	public int end;
	public boolean dirty;
	private boolean underlineMarked;
	private boolean highlightMarked;
	public int charset;
	public int length;
	public int attributeFlags;
	public int colorFlags;
	public int type;
	public int index;
	public int position;
	public int marker;
	public int saved;
	public TerminalCell next;
	public TerminalCell previous;
	private int columns;

	public TerminalCell()
	{
		start = 0;
		end = 0;
		dirty = false;
		charset = 0;
		length = 0;
		attributeFlags = 0;
		colorFlags = 0;
		type = 0;
		index = 0;
		position = 0;
		marker = 0;
		saved = 0;
		next = null;
		previous = null;
	}

	/**
	 * Example: row 2, column 5, 80 columns, dataLength 10 gives start 165 and end 174; the first
	 * end computed here uses the old length, and only the recomputation after length is set holds.
	 */
	public final TerminalCell init(int charsetValue, int row, int column, int dataLength,
			int attributes, int cellColors, int markerType, int markerIndex,
			int terminalColumns)
	{
		 columns = terminalColumns;
		start = ((row * columns) + column);
		end = ((start + length) - 1);
		marker = 0;
		saved = 0;
		length = dataLength;
		end = ((start + length) - 1);
		charset = charsetValue;
		applyStyle(attributes, cellColors);
		setMarker(markerType, markerIndex);
		next = null;
		previous = null;
		return this;
	}

	/**
	 * Bit 32 is always set and the low four bits of index are added, so index 0x13 gives 35.
	 */
	public final int getAttributes()
	{
		int i = 32;
		i |= index & 0xf;

		return i;
	}

	/**
	 * Colour index 5 or 6 clears the underline mark and 7 clears the highlight mark, so
	 * markSelected or markHighlighted must be called again after restyling; dirty comes from
	 * attribute bit 0x8.
	 */
	public final boolean applyStyle(int attributes, int cellColors)
	{
		attributeFlags = attributes;
		colorFlags = cellColors;
		int colorId = getColorIndex();
		if (colorId > 0) {
			switch (colorId) {
			case 5:
			case 6:
				underlineMarked = false;

				break;

			case 7:
				highlightMarked = false;
			}
		}
		dirty = ((attributes & 0x8) == 8);
		return dirty;
	}

	/**
	 * Only type 136 copies the index into marker; other types keep the 0 set by init.
	 */
	private void setMarker(int markerType, int markerIndex) {
		type = markerType;
		index = markerIndex;
		if (type == 136) {
			marker = markerIndex;
		}
	}

	public final int getRow()
	{
		return position / columns;
	}

	public final int getColumn()
	{
		return position % columns;
	}

	public final void advance(int offset)
	{
		position += offset;
	}

	/**
	 * Walks position from end down to start, so length 3 with start 10 reads 12, 11 and 10 into
	 * their own slots; a char value of 1 becomes 65280 plus bits 16 to 23 of that cell's
	 * attribute. The first link of a chain then appends each next cell's text until it reaches one
	 * with index 2, so next must be non-null along the chain.
	 */
	public final String readText(TerminalItem terminalItem)
	{
		StringBuffer stringBuffer = new StringBuffer();
		position = end;
		int remaining = length;
		stringBuffer.setLength(remaining);
		// read backwards from the end of the cell
		while (remaining-- > 0) {
			int row = position / columns;
			int column = position % columns;
			int ch;
			if (terminalItem.getChar(row, column) != 1) {
				ch = terminalItem.getChar(row, column);
			} else {
				ch = 65280 + ((terminalItem.getAttr(row, column) >> 16) & 0xFF);
			}
			stringBuffer.setCharAt(remaining, (char) ch);
			advance(-1);
		}

		if (isChainStart() && isChainFirst()) {
			TerminalCell terminalCell = this;
			do {
				terminalCell = terminalCell.next;
				stringBuffer.append(terminalCell.readText(terminalItem));
			} while (!terminalCell.isChainMiddle());
		}

		return stringBuffer.toString();
	}

	/**
	 * Each char is cast to a byte, so only its low eight bits are written, from start forward.
	 */
	public final void fill(char c, TerminalItem terminalItem)
	{
		byte b = (byte) c;
		int remaining = length;
		position = start;
		while (remaining-- > 0) {
			terminalItem.setChar(position / columns, position
					% columns, b);
			advance(1);
		}
	}

	/**
	 * Count is end minus fromPosition plus one: end 20 and fromPosition 18 write 18, 19 and 20,
	 * and a fromPosition past end writes nothing.
	 */
	public final void fillFrom(int fromPosition, char c,
			TerminalItem terminalItem)
	{
		int count = (end - fromPosition) + 1;
		position = fromPosition;
		while (count-- > 0) {
			terminalItem.setChar(position / columns, position
					% columns, (byte) c);
			advance(1);
		}
	}

	public final void markSelected()
	{
		underlineMarked = true;
	}

	public final void markHighlighted()
	{
		highlightMarked = true;
	}

	public final void clearSelection()
	{
		dirty = false;
	}

	/**
	 * A chained cell that is not the first walks back through previous to the first cell that is
	 * unchained or first, and selects that one instead, leaving its own dirty flag unchanged.
	 */
	public final void select()
	{
		if (isChainStart() && !isChainFirst()) {
			TerminalCell terminalCell = this;
			while (true) {
				terminalCell = terminalCell.previous;
				if (!terminalCell.isChainStart() || terminalCell.isChainFirst()) {
					terminalCell.select();
					return;
				}
			}
		}
		dirty = true;
	}

	public final boolean isBright()
	{
		return (attributeFlags & 0x20) == 32;
	}

	public final int getColorIndex()
	{
		return colorFlags & 0x7;
	}

	public final boolean isUnderlined()
	{
		return (colorFlags & 0x40) == 64;
	}

	public final boolean isReverse()
	{
		return (colorFlags & 0x8) == 8;
	}

	public final boolean isBold()
	{
		return (colorFlags & 0x20) == 32;
	}

	public final int getForeground()
	{
		return attributeFlags & 0x7;
	}

	public final boolean isWrapMarker()
	{
		return type == 137;
	}

	public final boolean isItalic()
	{
		return (colorFlags & 0x80) == 128;
	}

	public final boolean isDefaultColor()
	{
		return getForeground() == 7;
	}

	public final boolean isTransparent()
	{
		return (attributeFlags & 0x10) == 16;
	}

	/**
	 * Types 134 and 135 pass the 0x86 mask, but 136 and 137 do not (both give 0x80).
	 */
	public final boolean isChainStart()
	{
		return ((type & 0x86) == 134) && (index >= 1) && (index <= 3);
	}

	public final boolean isChainFirst()
	{
		return ((type & 0x86) == 134) && (index == 1);
	}

	public final boolean isChainLast()
	{
		return ((type & 0x86) == 134) && (index == 3);
	}

	public final boolean isChainMiddle()
	{
		return ((type & 0x86) == 134) && (index == 2);
	}

	/**
	 * Returns false only when the cell is default-coloured, position is before end minus one, and
	 * it is either not underlined or position is at most end; otherwise colour index 5 or 6
	 * returns the underline mark, 7 returns the highlight mark, and any other index gives true.
	 */
	public final boolean canPaint()
	{
		boolean paintable = true;
		int colorId = getColorIndex();
		if (!isUnderlined() || (position <= end)) {
			if (!isDefaultColor() || (position >= (end - 1))) {
				if (colorId > 0) {
					switch (colorId) {
					case 5:
					case 6:
						return underlineMarked;
					case 7:
						return highlightMarked;

					default:
						paintable = true;
						return paintable;
					}
				}
				return paintable;
			}
			paintable = false;
		}
		return paintable;
	}

	/**
	 * Also moves position: row 1, column 3, 80 columns and start 80 give position 83 and offset 3;
	 * a point before start gives a negative offset.
	 */
	public final int indexOf(int row, int column)
	{
		int cellIndex = ((row * columns) + column);
		int offset = cellIndex - start;
		position = cellIndex;
		return offset;
	}

	public final int offsetFrom(int absoluteposition)
	{
		int offset = absoluteposition - start;
		position = absoluteposition;
		return offset;
	}

	/**
	 * Both ends are inclusive, and the parameter shadows the position field.
	 */
	public final boolean contains(int position)
	{
		return ((position >= start) && (position <= end));
	}

	public final int getStartRow()
	{
		return start / columns;
	}

	public final int getStartColumn() {
		return start % columns;
	}

}
