/*
 * On-screen keyboard that turns a key table into tappable character cells and collects the typed
 * text. Each keyTable row is one page: entry 0 is its caption, and the characters of entries 1
 * onward become key cells. The configure, setKeyTable, setButtonImages and setRegion methods set
 * styles, glyphs and cells; configure must come before setRegion, and the fixed cells must exist
 * before a non-null key table is set. paint measures lazily after needsInit and redoes the layout
 * whenever layoutDirty is false. update polls cells into the typed buffer, toggles case and turns
 * pages, and takeText drains the buffer.
 */
import javax.microedition.lcdui.Graphics;

public class MultiTapTextBox
{
	/**
	 * Height of the label style, set in computeMetrics; every key and button cell is this tall.
	 */
	protected int lineHeight;
	/**
	 * Key width limit: the widest glyph over all pages plus the label style width, but at least
	 * six sevenths of lineHeight.
	 */
	protected int boxWidth;
	/**
	 * A third of lineHeight; it is the gap between rows and the largest gap between keys.
	 */
	protected int spacing;
	protected int rowHeight;
	protected GameCanvas host;
	protected int canvasWidth;
	protected int canvasHeight;
	private boolean active;
	/**
	 * Index of the page in keyTable now shown in the key cells.
	 */
	private int keyIndex;
	private String[] currentKeys;
	private int charWidth;
	/**
	 * False means the cells must be laid out again on the next paint; paint sets it true once the
	 * layout is done.
	 */
	private boolean layoutDirty;
	/**
	 * Height of the bottom band holding the keyboard; it is computed only while it is zero or
	 * less, so a later key table keeps the first height.
	 */
	private int textAreaHeight;
	/**
	 * When true, typed characters are uppercased before they are appended.
	 */
	private boolean shifted;
	private NinePatchPainter titleStyle;
	private NinePatchPainter labelStyle;
	private NinePatchPainter keyStyle;
	private NinePatchPainter leftButtonStyle;
	private NinePatchPainter rightButtonStyle;
	private int labelOffset;
	private NinePatchPainter altStyle;
	private int widthPad;
	private int leftPad;
	private int topPad;
	private int boundsHeight;
	private GlyphFont mainGlyphs;
	private GlyphFont altGlyphs;
	private GlyphFont buttonGlyphs;
	private String[][] keyTable;
	/**
	 * Five cells: 0 space, 1 case toggle, 2 backspace, 3 next page, 4 OK.
	 */
	private CaptionWidget[] fixedCells;
	/**
	 * One cell per character; group ids run -6, -7, ... so they never clash with the fixed cells'
	 * -1 to -5.
	 */
	private CaptionWidget[] keyCells;
	private boolean needsInit;
	private boolean ready;
	private StringBuffer typed = new StringBuffer();
	public MultiTapTextBox(GameCanvas host)
	{
		this.host = host;
		this.active = true;
		mainGlyphs = new GlyphFont();
		altGlyphs = new GlyphFont();
		buttonGlyphs = new GlyphFont();
	}
	private void applyRegion()
	{
		CaptionWidget.configure(host, labelOffset, widthPad, leftPad, topPad, boundsHeight);
	}
	/**
	 * The array is reused if it exists, so layoutCell only updates cells already created and does
	 * not register them again.
	 */
	private void createFixedCells()
	{
		if (fixedCells == null)
		{
			fixedCells = new CaptionWidget[5];
		}
		for (int i = 0; i < fixedCells.length; i++)
		{
			fixedCells[i] = layoutCell(i, fixedCells[i]);
		}
	}
	protected String getCaseMarker()
	{
		String marker;
		if (shifted)
		{
			marker = "\u00bb";
		}
		else
		{
			marker = "\u00ba";
		}
		return marker;
	}
	protected String getNextLabel()
	{
		String label = "";
		if (keyTable != null)
		{
			label = keyTable[nextKeyIndex()][0];
		}
		return label;
	}
	/**
	 * The group id is -index-1, e.g. index 3 gives -4, and update checks taps against it. Space,
	 * backspace and OK carry a shortcut character and start pressed, while the case and page cells
	 * carry 0 and are handled by the tap checks in update. Only the space cell (buttonRow 0) uses
	 * the label and key styles with the main glyphs; the others use the button styles and button
	 * glyphs. A new cell is registered once, on creation.
	 */
	protected CaptionWidget layoutCell(int index, CaptionWidget cell)
	{
		byte group = (byte) (-index - 1);
		int created = 0;
		if (cell == null)
		{
			cell = new CaptionWidget((byte) 0, group);
			created = 1;
		}
		else
		{
			cell.group = group;
		}
		int buttonRow = 1;
		switch (index)
		{
			case 0:
				cell.type = 0;
				cell.setLabel("_", ' ');
				cell.setPressed(true);
				buttonRow = 0;
				break;

			case 1:
				cell.type = 1;
				cell.setLabel(getCaseMarker(), (char) 0);
				cell.setPressed(false);
				break;

			case 2:
				cell.type = 0;
				cell.setLabel("«", '\b');
				cell.setPressed(true);
				break;

			case 3:
				cell.type = 1;
				cell.setLabel(getNextLabel(), (char) 0);
				cell.setPressed(false);
				break;

			case 4:
				cell.type = 0;
				cell.setLabel("OK", '\n');
				cell.setPressed(true);
				break;
		}
		if (buttonRow != 0)
		{
			cell.setImages(leftButtonStyle, rightButtonStyle, buttonGlyphs, false, null);
		}
		else
		{
			cell.setImages(labelStyle, keyStyle, mainGlyphs, false, null);
		}
		if (created != 0)
		{
			WidgetRegistry.register(cell);
		}
		return cell;
	}
	/**
	 * keyStyle must already be set by configure. Its cache mode depends on altStyle: 1 with an
	 * alternate style, 2 without.
	 */
	public void setRegion(NinePatchPainter altStyle, int widthPad, int leftPad, int topPad, int boundsHeight)
	{
		this.altStyle = altStyle;
		if (altStyle != null)
		{
			this.altStyle.setImageCache(1, true);
		}
		if (altStyle == null)
		{
			keyStyle.setImageCache(2, true);
		}
		else
		{
			keyStyle.setImageCache(1, true);
		}
		this.widthPad = widthPad;
		this.leftPad = leftPad;
		this.topPad = topPad;
		this.boundsHeight = boundsHeight;
		applyRegion();
		refreshKeyCells();
	}
	/**
	 * Without a key table computeMetrics sets textAreaHeight to 0, so ready stays false until
	 * setKeyTable recomputes it. needsInit makes the next paint run measure.
	 */
	public void configure(NinePatchPainter titleStyle, NinePatchPainter labelStyle, NinePatchPainter keyStyle, NinePatchPainter leftButtonStyle, NinePatchPainter rightButtonStyle, int labelOffset)
	{
		this.titleStyle = titleStyle;
		this.labelStyle = labelStyle;
		this.labelStyle.setImageCache(2, true);
		this.keyStyle = keyStyle;
		if (altStyle == null)
		{
			keyStyle.setImageCache(2, true);
		}
		else
		{
			keyStyle.setImageCache(1, true);
		}
		this.leftButtonStyle = leftButtonStyle;
		this.leftButtonStyle.setImageCache(2, true);
		this.rightButtonStyle = rightButtonStyle;
		this.rightButtonStyle.setImageCache(2, true);
		this.labelOffset = labelOffset;
		applyRegion();
		computeMetrics();
		refreshKeyCells();
		createFixedCells();
		needsInit = true;
	}
	public void setButtonImages(Sprite[] mainTiles, int mainValue, Sprite[] altTiles, int altValue, Sprite[] buttonTiles, int buttonValue)
	{
		// A null tile array falls back to the default glyphs, passing 4.
		if (mainTiles == null)
		{
			mainGlyphs.useDefault(4);
		}
		else
		{
			mainGlyphs.setGlyphs(mainTiles);
		}
		if (altTiles == null)
		{
			altGlyphs.useDefault(4);
		}
		else
		{
			altGlyphs.setGlyphs(altTiles);
		}
		if (buttonTiles == null)
		{
			buttonGlyphs.useDefault(4);
		}
		else
		{
			buttonGlyphs.setGlyphs(buttonTiles);
		}
		refreshKeyCells();
		createFixedCells();
	}
	/**
	 * The old key cells are unregistered before new ones replace them. The cell count is the most
	 * characters any page holds, so every page fits; e.g. pages {"p1","abc","de"} and
	 * {"p2","fghi"} give max(5, 4) = 5. A null table leaves the cells in place and currentKeys
	 * null, so measure sets boxWidth 0 and ready becomes false.
	 */
	public void setKeyTable(String[][] keyTable)
	{
		this.keyTable = keyTable;
		keyIndex = 0;
		if (keyTable != null)
		{
			currentKeys = keyTable[0];
			if (keyCells != null)
			{
				for (int i = 0; i < keyCells.length; i++)
				{
					CaptionWidget cell = keyCells[i];
					if (cell != null)
					{
						WidgetRegistry.unregister(cell);
					}
				}
			}
			keyCells = new CaptionWidget[totalKeyCount()];
			for (int i = 0; i < keyCells.length; i++)
			{
				CaptionWidget cell = new CaptionWidget((byte) 0, (byte) (-6 - i));
				WidgetRegistry.register(cell);
				keyCells[i] = cell;
			}
			refreshKeyCells();
			loadCurrentKeys();
			computeMetrics();
		}
		else
		{
			currentKeys = null;
		}
		needsInit = true;
	}
	/**
	 * With an alternate style set, key cells use it and the alternate glyphs; otherwise they use
	 * keyStyle.
	 */
	private void refreshKeyCells()
	{
		if (keyCells != null)
		{
			for (int i = 0; i < keyCells.length; i++)
			{
				CaptionWidget cell = keyCells[i];
				boolean hasAlt = altStyle != null;
				NinePatchPainter style;
				if (hasAlt)
				{
					style = altStyle;
				}
				else
				{
					style = keyStyle;
				}
				cell.setImages(labelStyle, style, mainGlyphs, hasAlt, altGlyphs);
			}
		}
	}
	/**
	 * The characters of entries 1 onward fill consecutive cells: page {"p1","ab","c"} puts
	 * 'a','b','c' in cells 0, 1 and 2. Each cell's shortcut is the lowercase character, and
	 * appendCell uppercases it when shifted. Cells past the page's characters get a null label.
	 * Needs fixedCells to exist, since cell 3 is given the next page's caption.
	 */
	private void loadCurrentKeys()
	{
		currentKeys = keyTable[keyIndex];
		int k = 0;
		for (int row = 1; row < currentKeys.length; row++)
		{
			String word = currentKeys[row];
			int len = word.length();
			int ch = 0;
			while (ch < len)
			{
				char c = word.charAt(ch);
				keyCells[k].setLabel(new StringBuffer().append(c).toString(), Character.toLowerCase(c));
				ch++;
				k++;
			}
		}
		for (int row = k; row < keyCells.length; row++)
		{
			keyCells[row].setLabel(null, (char) 0);
		}
		fixedCells[3].setLabel(getNextLabel(), (char) 0);
		layoutDirty = false;
	}
	/**
	 * Wraps around: with 3 pages, index 2 gives 0.
	 */
	private int nextKeyIndex()
	{
		int next = keyIndex + 1;
		if (next >= keyTable.length)
		{
			next = 0;
		}
		return next;
	}
	/**
	 * Wraps around: with 3 pages, index 0 gives 2.
	 */
	private int previousKeyIndex()
	{
		int prev = keyIndex - 1;
		if (prev < 0)
		{
			prev = keyTable.length - 1;
		}
		return prev;
	}
	public void readCanvasSize()
	{
		canvasWidth = host.getCanvasWidth();
		canvasHeight = host.getCanvasHeight();
		// A new canvas size forces a fresh layout on the next paint.
		layoutDirty = false;
	}
	public void update()
	{
		if (ready)
		{
			// Fixed cells are polled before key cells, so within one update their characters are
			// appended first.
			for (int i = 0; i < fixedCells.length; i++)
			{
				appendCell(fixedCells[i]);
			}
			for (int i = 0; i < keyCells.length; i++)
			{
				appendCell(keyCells[i]);
			}
			CaptionWidget shiftKey = fixedCells[1];
			if (host.isTapped(shiftKey.group))
			{
				shifted = !shifted;
				shiftKey.setLabel(getCaseMarker(), (char) 0);
			}
			// A secondary tap also toggles case, but only while the cell is not visible.
			if (host.isSecondaryTapped(shiftKey.group) && !shiftKey.visible)
			{
				shifted = !shifted;
				shiftKey.setLabel(getCaseMarker(), (char) 0);
			}
			TouchRegion nextKey = fixedCells[3];
			if (host.isTapped(nextKey.group))
			{
				keyIndex = nextKeyIndex();
				loadCurrentKeys();
			}
			// A secondary tap on an invisible page cell steps back one page instead of forward.
			if (host.isSecondaryTapped(nextKey.group) && !nextKey.visible)
			{
				keyIndex = previousKeyIndex();
				loadCurrentKeys();
			}
		}
	}
	/**
	 * A changed cell asks the host for a repaint. The polled character is appended with
	 * toUpperCase when shifted, which leaves space, backspace and newline unchanged.
	 */
	private void appendCell(CaptionWidget cell)
	{
		if (active)
		{
			if (cell.checkChanged())
			{
				host.requestRepaint();
			}
			char ch = cell.pollShortcut();
			if (ch != 0)
			{
				if (shifted)
				{
					ch = Character.toUpperCase(ch);
				}
				typed.append(ch);
			}
		}
	}
	/**
	 * Returns the empty string when nothing was typed; otherwise returns the text and clears the
	 * buffer.
	 */
	public String takeText()
	{
		String text = "";
		if (typed.length() > 0)
		{
			text = typed.toString();
			typed.setLength(0);
		}
		return text;
	}
	public void paint(Graphics graphics)
	{
		// Colour and clip are saved here and restored at the end, so the caller's graphics state
		// is unchanged.
		int color = graphics.getColor();
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		if (needsInit)
		{
			needsInit = false;
			measure();
		}
		if (ready)
		{
			if (!layoutDirty)
			{
				// Key width comes from the current page's longest word: with canvasWidth 240,
				// boxWidth 30 and a 10-letter word, charWidth = min(30, 24) = 24 and gap = min(0 /
				// 11, spacing) = 0.
				int maxLen = maxLength(currentKeys);
				charWidth = clampWidth(maxLen);
				int gap = gapWidth(maxLen, charWidth);
				layoutRows(gap);
				layoutButtons(gap);
				layoutDirty = true;
			}
			if (host.canPaint())
			{
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				paintBackground(graphics);
				paintCells(graphics, true, false);
				paintCells(graphics, false, true);
				// With an alternate style, pressed keys are drawn last in full, so they appear
				// above every other cell.
				if (active && altStyle != null)
				{
					for (int i = 0; i < keyCells.length; i++)
					{
						CaptionWidget cell = keyCells[i];
						if (host.isPressed(cell.group))
						{
							cell.render(graphics, true);
						}
					}
				}
			}
		}
		graphics.setColor(color);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	/**
	 * Unpressed keys are drawn first, then the fixed cells; without an alternate style, pressed
	 * keys are drawn after them so they sit on top.
	 */
	private void paintCells(Graphics graphics, boolean first, boolean second)
	{
		for (int i = 0; i < keyCells.length; i++)
		{
			CaptionWidget cell = keyCells[i];
			if (!host.isPressed(cell.group))
			{
				cell.renderParts(graphics, active, first, second);
			}
		}
		for (int i = 0; i < fixedCells.length; i++)
		{
			fixedCells[i].renderParts(graphics, active, first, second);
		}
		if (active && altStyle == null)
		{
			for (int i = 0; i < keyCells.length; i++)
			{
				CaptionWidget cell = keyCells[i];
				if (host.isPressed(cell.group))
				{
					cell.renderParts(graphics, true, first, second);
				}
			}
		}
	}
	protected void paintBackground(Graphics graphics)
	{
		int top = canvasHeight - textAreaHeight;
		titleStyle.paint(graphics, 0, top, canvasWidth, textAreaHeight);
	}
	/**
	 * Measures every page, not only the current one, so the key width stays the same when pages
	 * change. The 6/7 floor gives 18 for a lineHeight of 21.
	 */
	private void measure()
	{
		if (titleStyle != null && labelStyle != null && keyStyle != null && leftButtonStyle != null && rightButtonStyle != null && currentKeys != null)
		{
			int labelWidth = labelStyle.getWidth();
			int maxW = 0;
			for (int row = keyTable.length - 1; row >= 0; row--)
			{
				String[] words = keyTable[row];
				for (int col = 1; col < words.length; col++)
				{
					String word = words[col];
					for (int ch = 0; ch < word.length(); ch++)
					{
						maxW = Math.max(maxW, mainGlyphs.measureChar(word.charAt(ch)));
					}
				}
			}
			boxWidth = Math.max(maxW + labelWidth, lineHeight * 6 / 7);
		}
		else
		{
			boxWidth = 0;
		}
		readCanvasSize();
		ready = boxWidth != 0 && textAreaHeight != 0;
	}
	private void computeMetrics()
	{
		if (titleStyle != null && labelStyle != null && currentKeys != null)
		{
			lineHeight = labelStyle.getHeight();
			// E.g. lineHeight 21 gives spacing 7 and rowHeight 28. A page of length 4 (caption
			// plus three words) gives textAreaHeight 4 * 28 + the title height.
			spacing = Math.max(0, lineHeight / 3);
			rowHeight = lineHeight + spacing;
			if (textAreaHeight <= 0)
			{
				textAreaHeight = currentKeys.length * rowHeight + titleStyle.getHeight();
			}
		}
		else
		{
			textAreaHeight = 0;
		}
		ready = boxWidth != 0 && textAreaHeight != 0;
	}
	/**
	 * Row 1 starts below the band's top border plus half the spacing. E.g. canvasHeight 320,
	 * textAreaHeight 130, border 4, spacing 7 give 197 for row 1 and 225 for row 2.
	 */
	private int rowY(int row)
	{
		return canvasHeight - textAreaHeight + titleStyle.getBorderSize(0) + (spacing >> 1) + rowHeight * (row - 1);
	}
	/**
	 * Longest single word over all pages, in characters.
	 */
	private int maxRowLength()
	{
		int max = 0;
		if (keyTable != null)
		{
			for (int row = keyTable.length - 1; row >= 0; row--)
			{
				int w = maxLength(keyTable[row]);
				if (w > max)
				{
					max = w;
				}
			}
		}
		return max;
	}
	private int maxLength(String[] words)
	{
		int max = 0;
		for (int col = 1; col < words.length; col++)
		{
			if (words[col].length() > max)
			{
				max = words[col].length();
			}
		}
		return max;
	}
	/**
	 * For each page sums the characters of its words, then takes the largest sum.
	 */
	private int totalKeyCount()
	{
		int max = 0;
		for (int row = keyTable.length - 1; row >= 0; row--)
		{
			String[] words = keyTable[row];
			int count = 0;
			for (int col = 1; col < words.length; col++)
			{
				count += words[col].length();
			}
			if (max < count)
			{
				max = count;
			}
		}
		return max;
	}
	private void layoutRows(int gap)
	{
		int y = rowY(1);
		int index = 0;
		int row = 1;
		while (row < currentKeys.length)
		{
			// layoutWord returns the word's length, so each word's cells follow the previous
			// word's.
			index += layoutWord(currentKeys[row], gap, y, index);
			row++;
			y += rowHeight;
		}
	}
	/**
	 * Centres the word: canvasWidth 240, charWidth 20, gap 4 and 5 letters give x = (240 - 100 -
	 * 16) / 2 = 62, with cells at 62, 86, 110, 134 and 158.
	 */
	private int layoutWord(String word, int gap, int y, int index)
	{
		int length = word.length();
		int step = charWidth + gap;
		int x = (canvasWidth - charWidth * length - gap * (length - 1)) >> 1;
		int i = 0;
		while (i < length)
		{
			keyCells[index + i].setBounds(x, y, charWidth, lineHeight);
			i++;
			x += step;
		}
		return length;
	}
	/**
	 * Free horizontal space left by count cells and their gaps; callers halve it to get a side
	 * margin.
	 */
	private int columnX(int count, int gap, int cellWidth)
	{
		return canvasWidth - cellWidth * count - gap * (count - 1);
	}
	/**
	 * Spreads the leftover width over count + 1 slots and caps each share at spacing. A count of 0
	 * divides by 1.
	 */
	private int gapWidth(int count, int charW)
	{
		return Math.min((canvasWidth - charW * count) / (count + 1), spacing);
	}
	/**
	 * A count of 0 skips the division and uses boxWidth.
	 */
	private int clampWidth(int count)
	{
		int min;
		if (count > 0)
		{
			min = Math.min(boxWidth, canvasWidth / count);
		}
		else
		{
			min = boxWidth;
		}
		return min;
	}
	private void layoutButtons(int gap)
	{
		int maxKeys = maxRowLength();
		int btnW = clampWidth(maxKeys);
		int edgeX = columnX(maxKeys, gapWidth(maxKeys, btnW), btnW);
		int btnY = rowY(4);
		int labelW = buttonGlyphs.measureString("OK");
		for (int i = keyTable.length - 1; i >= 0; i--)
		{
			int captionW = buttonGlyphs.measureString(keyTable[i][0]);
			if (captionW > labelW)
			{
				labelW = captionW;
			}
		}
		// Buttons fit the widest of "OK" and every page caption, plus two spacings and 8 pixels.
		int btnWidth = (spacing << 1) + labelW + 8;
		// Because + binds tighter than <<, this subtracts (btnWidth + spacing) * 2, leaving the
		// width between the two side buttons.
		int centerW = canvasWidth - edgeX - (btnWidth + spacing << 1);
		int underscoreW = buttonGlyphs.measureString("_");
		// When the centre cannot hold "_" plus the label width, the centre takes that width and
		// the two buttons share what is left.
		if (centerW - labelStyle.getWidth() < underscoreW)
		{
			centerW = underscoreW + labelStyle.getWidth();
			btnWidth = (canvasWidth - edgeX - centerW) >> 1;
		}
		int halfEdge = edgeX >> 1;
		fixedCells[3].setBounds(halfEdge, btnY, btnWidth, lineHeight);
		int rightBtnX = canvasWidth - btnWidth - (edgeX - halfEdge);
		fixedCells[4].setBounds(rightBtnX, btnY, btnWidth, lineHeight);
		if (buttonGlyphs.measureString("_") + 8 > centerW)
		{
			centerW = Math.min(buttonGlyphs.measureString("_") + 8, canvasWidth - edgeX - (btnWidth << 1));
		}
		int centerX = (canvasWidth >> 1) - (centerW >> 1);
		fixedCells[0].setBounds(centerX, btnY, centerW, lineHeight);
		if (buttonGlyphs.isDefault() && shifted)
		{
		}
		int row3Y = rowY(3);
		int lastLen = currentKeys[currentKeys.length - 1].length();
		int leftX = edgeX >> 1;
		// The side cells on row 3 are at most btnWidth - spacing wide and must end before the left
		// margin of the last word row.
		int sideW = Math.min(btnWidth - spacing, (columnX(lastLen, gap, charWidth) >> 1) - spacing - leftX);
		fixedCells[1].setBounds(leftX, row3Y, sideW, lineHeight);
		int rightX = canvasWidth - sideW - (edgeX - leftX);
		fixedCells[2].setBounds(rightX, row3Y, sideW, lineHeight);
	}
}
