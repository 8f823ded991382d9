/*
 * Parses a tag string into a grid of RichTextLayout cells and lets the user move a cursor over it
 * with keys or taps. On confirmation it sends the chosen cell's bracketed text, prefixed by
 * messagePrefix, through GameCanvas.sendMessage and removes itself from
 * GameCanvas.gameView.layers. The cursor is one flat index, row * columnCount + column, which
 * keyPressed, pointerPressed and draw all decode the same way. parse must succeed before any other
 * method is called, because it allocates cells and columnWidths. Each draw first moves the offsets
 * toward the cursor and stores headerHeight, which pointerPressed's hit test reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CellMenu implements Renderable {
	private int rowCount; // number of rows
	private int columnCount; // number of columns
	/**
	 * Indexed [row][column]; a slot stays null when its cell text was empty or missing, and null
	 * slots are never drawn, hit or sent.
	 */
	private RichTextLayout[][] cells;
	/**
	 * Pixel width of each column, 2 * twoCharWidth unless a (spl:) tag overrides it; columnOffset
	 * sums these to place columns.
	 */
	private int[] columnWidths;
	private char alignment; // c = centered, r = right-aligned, l = left-aligned
	private int rowHeight; // height per row
	private boolean singleRow; // selection covers the whole row
	private boolean showLines; // border lines drawing flag
	private RichTextLayout titleItem;
	private int offsetX; // horizontal scroll offset
	private int offsetY; // vertical scroll offset
	public String[] softKeys;
	private String messagePrefix; // prepends to sent message
	/**
	 * Flat cursor index row * columnCount + column; with 3 columns, row 1 column 2 is 5.
	 * keyPressed keeps it within 0..rowCount*columnCount-1.
	 */
	private int selected; // cursor position (current index)
	/**
	 * Only the value -1 is ever assigned, by both the constructor and the (bg) tag, and draw
	 * paints the tiled background for it.
	 */
	private int showBackground; // -1 draws the tiled background
	private int totalWidth;
	private boolean hideFocus; // no selection highlight
	private boolean noFirst; // skip first row option
	/**
	 * Refreshed by draw to the title height, or 0 without a title; pointerPressed reads it, so
	 * taps before the first draw measure rows with no title offset.
	 */
	public int headerHeight;

	public CellMenu() {
		this.messagePrefix = "";
		this.showBackground = -1;
		this.rowHeight = GameCanvas.fontHeight;
		this.alignment = 'l';
		this.hideFocus = false;
		this.noFirst = false;
		this.showLines = true;
	}
	
	/**
	 * Tags in parentheses are read from index 6 up to the first '>', then comes an optional title,
	 * then rows split by '/' with cells split by '|'. Returns false when no (cells:R*C) tag with
	 * positive counts was seen.
	 */
	public final boolean parse(String menuString) {
		/* Parse menu layout from string */
		int contentEnd = menuString.indexOf('>');
		// Each pass resumes just after the next ')'; when none is left, indexOf yields -1, i
		// becomes 0 and the loop ends. Unknown tags are skipped the same way.
		for (int i = 6; i > 0 && i < contentEnd; i = menuString.indexOf(")", i) + 1) {
			if (menuString.startsWith("(c:", i)) {
				// (c:left|right) needs a '|' inside; the two halves go to
				// ChatScreen.parseSoftKeys.
				String buttonData = menuString.substring(i + 3, menuString.indexOf(')', i));
				int pipeIdx = buttonData.indexOf('|');
				this.softKeys = ChatScreen.parseSoftKeys(buttonData.substring(0, pipeIdx), buttonData.substring(pipeIdx + 1));
			} else if (menuString.startsWith("(cells:", i)) {
				// (cells:R*C), for example (cells:3*2), gives 3 rows of 2 columns and allocates
				// the grid.
				String countData = menuString.substring(i + 7, menuString.indexOf(")", i));
				int starIdx = countData.indexOf('*');
				rowCount = Integer.parseInt(countData.substring(0, starIdx));
				columnCount = Integer.parseInt(countData.substring(starIdx + 1));
				// Non-positive counts reset the size and stop parsing at once, so later tags are
				// not read.
				if (rowCount <= 0 || columnCount <= 0) {
					rowCount = 0;
					columnCount = 0;
					return false;
				}
				// (sel:), (spl:) and (noFirst) read rowCount, columnCount or columnWidths, so they
				// only act as intended after this tag; on a fresh menu an earlier (spl:) is
				// ignored because columnWidths is still null.
				cells = new RichTextLayout[rowCount][columnCount];
				columnWidths = new int[columnCount];
				for (int c = 0; c < columnWidths.length; c++) {
					columnWidths[c] = GameCanvas.twoCharWidth * 2;
				}
			} else if (menuString.startsWith("(x:", i)) {
				this.messagePrefix = menuString.substring(i + 3, menuString.indexOf(')', i));
			} else if (menuString.startsWith("(sel:", i)) {
				this.selected = Integer.parseInt(menuString.substring(i + 5, menuString.indexOf(")", i)));
				// Clamped to the grid: in a 2*3 menu (sel:9) becomes 5 and (sel:-2) becomes 0.
				if (this.selected > this.rowCount * this.columnCount - 1) {
					this.selected = this.rowCount * this.columnCount - 1;
				}
				if (this.selected < 0) {
					this.selected = 0;
				}
			} else if (menuString.startsWith("(align:", i)) {
				// Only the one character after the colon is kept; draw and pointerPressed shift
				// cells for 'r' and 'c' and treat any other value as left.
				this.alignment = menuString.charAt(i + 7);
			} else if (menuString.startsWith("(spl:", i)) {
				String splitData = menuString.substring(i + 5, menuString.indexOf(")", i));
				int starIdx = splitData.indexOf('*');
				int col = Integer.parseInt(splitData.substring(0, starIdx));
				// (spl:col*ratio) sets that column to twoCharWidth * ratio / 2, so twoCharWidth 24
				// and ratio 5 give 60 pixels; a column index outside the grid is ignored.
				int ratio = Integer.parseInt(splitData.substring(starIdx + 1));
				if (this.columnWidths != null && col >= 0 && col < this.columnWidths.length) {
					this.columnWidths[col] = GameCanvas.twoCharWidth * ratio / 2;
				}
			} else if (menuString.startsWith("(row)", i)) {
				this.singleRow = true;
			} else if (menuString.startsWith("(noFocus)", i)) {
				this.hideFocus = true;
			} else if (menuString.startsWith("(noFirst)", i)) {
				// Row 0 is excluded from the cursor; a cursor still on index 0 moves to the first
				// cell of row 1, while any other starting index is left as is.
				this.noFirst = true;
				if (this.selected == 0) {
					this.selected += this.columnCount;
				}
			} else if (menuString.startsWith("(noline)", i)) {
				this.showLines = false;
			} else if (menuString.startsWith("(bg)", i)) {
				this.showBackground = -1;
			}
		} /* end tag parse loop */

		if (columnCount == 0 || rowCount == 0) {
			return false;
		}
		// The sum of all column widths, used for centering, the row highlight and the horizontal
		// grid lines.
		this.totalWidth = 0;
		for (int w = 0; w < this.columnWidths.length; w++) {
			this.totalWidth += this.columnWidths[w];
		}

		// A grid narrower than the screen is centered: screen 240 and total 160 give offsetX 40. A
		// wider grid keeps its current offsetX.
		if (this.totalWidth < GameCanvas.screenWidth) {
			this.offsetX = GameCanvas.screenWidth / 2 - this.totalWidth / 2;
		}

		// Text after '>' that starts with "|[" has no title; otherwise everything up to the next
		// '|' becomes the title, which requires such a '|' to follow.
		int cellStart = contentEnd + 1;
		if (!menuString.startsWith("|[", contentEnd + 1)) {
			cellStart = menuString.indexOf("|", cellStart);
			this.titleItem = new RichTextLayout();
			String title = menuString.substring(contentEnd + 1, cellStart);
			this.titleItem.layout(title, 0, 1000, '9', '9');
		}
		// All row strings are gathered first because splitting each row into cells below calls the
		// same static StringUtil.tokenize/nextToken pair.
		StringUtil.tokenize(menuString, cellStart, "/");
		Vector<String> rows = new Vector<String>();
		String rowStr;
		while ((rowStr = StringUtil.nextToken()) != null) {
			rows.addElement(rowStr);
		}
		{
			int rowIdx = 0;
			int colIdx = 0;
			// Rows past rowCount are dropped, and missing rows leave their cells null.
			while (rowIdx < this.rowCount && rowIdx < rows.size()) {
				rowStr = rows.elementAt(rowIdx);
				if (rowStr.length() > 0) {
					// Starting at index 1 skips the '|' that precedes the first cell of a row.
					StringUtil.tokenize(rowStr, 1, "|"); /* skip initial '|' */
					colIdx = 0;
					do {
						String cellStr = StringUtil.nextToken();
						if (cellStr == null) {
							break;
						}
						// An empty token still advances colIdx, so later cells keep their column
						// positions.
						if (cellStr.length() > 0) {
							RichTextLayout cell = new RichTextLayout();
							// A leading [value] is stored as the cell's text, which is the string
							// that selecting the cell sends; only the rest is laid out for
							// display.
							if (cellStr.charAt(0) == '[') {
								int endBracket = cellStr.indexOf(']');
								cell.text = cellStr.substring(1, endBracket);
								cellStr = cellStr.substring(endBracket + 1);
							}
							cell.layout(cellStr, 0, 1000, '9', '9');
							this.cells[rowIdx][colIdx] = cell;
							// All rows share one height: the largest cell line height, never below
							// the font height set in the constructor.
							if (this.rowHeight < cell.lineHeight) {
								this.rowHeight = cell.lineHeight;
							}
						}
						colIdx++;
					} while (colIdx < columnCount);
				}
				rowIdx++;
			}
		}

		// Default soft keys, used when no (c:) tag was given.
		if (this.softKeys == null) {
			this.softKeys = ChatScreen.parseSoftKeys("[]{ok}\u786e\u5b9a", "[]{del}\u8fd4\u56de");
		}

		return true;
	} /* end parse() */

	/**
	 * Arrow keys move the cursor with wraparound. FIRE or -6 sends the cursor's text, and -7 sends
	 * messagePrefix + "?" and closes the menu. pointerPressed passes -6 and -7 for its left and
	 * right soft-button taps. Every path returns -1000.
	 */
	public final int keyPressed(int keyCode) {
		int mapped = GameCanvas.mapKeyCode(keyCode);
		if (mapped == Canvas.UP) {
			if (selected >= columnCount) {
				selected -= columnCount;
			} else {
				// UP from row 0 wraps to the same column in the last row: with 3 columns and 4
				// rows, index 1 becomes 1 + 3*3 = 10.
				selected += columnCount * (rowCount - 1);
			}
			// With noFirst, landing in row 0 jumps to the same column of the last row, so index 4
			// moves to 1 and then to 10.
			if (noFirst && selected < columnCount) {
				selected += columnCount * (rowCount - 1);
			}
		} else if (mapped == Canvas.DOWN) {
			if (selected < columnCount * (rowCount - 1)) {
				selected += columnCount;
			} else {
				// DOWN from the last row wraps to the same column in row 0, e.g. 10 % 3 = 1; with
				// noFirst the next step pushes it on to row 1.
				selected %= columnCount;
			}
			if (noFirst && selected < columnCount) {
				selected += columnCount;
			}
		} else if (mapped == Canvas.LEFT) {
			selected--;
			if (selected < 0) {
				// LEFT steps back through the flat index, so it crosses row ends, and from 0 it
				// wraps to the last cell. With noFirst, entering row 0 lands on the last row
				// instead: in a 3*4 grid, 3 becomes 2 and then 11.
				selected = columnCount * rowCount - 1;
			}
			if (noFirst && selected < columnCount) {
				selected += columnCount * (rowCount - 1);
			}
		} else if (mapped == Canvas.RIGHT) {
			selected++;
			if (selected > columnCount * rowCount - 1) {
				// RIGHT past the last cell wraps to 0, which noFirst then turns into the first
				// cell of row 1.
				selected = 0;
			}
			if (noFirst && selected < columnCount) {
				selected += columnCount;
			}
		} else if (mapped != Canvas.FIRE && keyCode != -6) {
			// Of the remaining keys only -7 does anything.
			if (keyCode == -7) {
				GameCanvas.sendMessage(messagePrefix + "?");
				GameCanvas.gameView.layers.removeElement(this);
			}
		} else {
			if (this.singleRow) {
				/*
				 * Selection highlights whole row when singleRow is true; when a row
				 * is clicked, send the text of the first cell in it that has text.
				 */
				int rowIdx = selected / columnCount;
				for (int i = 0; i < this.cells[rowIdx].length; i++) {
					if (cells[rowIdx][i] != null &&
						cells[rowIdx][i].text != null) {
						GameCanvas.sendMessage(this.messagePrefix + this.cells[rowIdx][i].text);
						GameCanvas.gameView.layers.removeElement(this);
						return -1000;
					}
				}
				// A row without any text cell sends nothing, and the menu stays open.
				return -1000;
			}
			// Without singleRow only the cursor cell is checked; a null cell or one without text
			// leaves the menu open.
			if (cells[selected / columnCount][selected % columnCount] != null &&
				cells[selected / columnCount][selected % columnCount].text != null) {
				GameCanvas.sendMessage(messagePrefix +
					cells[selected / columnCount][selected % columnCount].text);
				GameCanvas.gameView.layers.removeElement(this);
			}
		}
		return -1000;
	} /* end keyPressed() */

	/**
	 * Soft-button taps act as -6 and -7. The 20-pixel squares at the top right and near the bottom
	 * right act as UP and DOWN, where draw puts its scroll signs. A tap elsewhere is hit-tested
	 * against cells: the first tap on a cell moves the cursor there, and a second tap on that cell
	 * confirms it. Every path returns null, including a null point.
	 */
	public final int[] pointerPressed(int[] point) {
		int posY;
		if (point != null) {
			if (GameCanvas.isInLeftButton(point)) {
				GameCanvas.pointerDown = null;
				this.keyPressed(-6);
				return null;
			} else if (GameCanvas.isInRightButton(point)) {
				GameCanvas.pointerDown = null;
				this.keyPressed(-7);
				return null;
			} else if (GameCanvas.isInRect(point, GameCanvas.screenWidth - 20, 0, 20, 20)) {
				this.keyPressed(GameCanvas.instance.getKeyCode(Canvas.UP));
				GameCanvas.pointerDown = null;
				return null;
			} else if (GameCanvas.isInRect(point, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 30, 20, 20)) {
				this.keyPressed(GameCanvas.instance.getKeyCode(Canvas.DOWN));
				GameCanvas.pointerDown = null;
				return null;
			} else { /* Tap on cell */
				// Cell positions are rebuilt the same way draw lays them out, but the hit box
				// spans only the cell's text width and one row height, not the whole column.
				posY = this.headerHeight;
				int posX;
				for (int r = 0; r < this.cells.length; r++) {
					for (int col = 0; col < this.cells[r].length; col++) {
						if (this.cells[r][col] != null) {
							posX = this.offsetX + this.columnOffset(col);
							if (this.alignment == 'r') {
								posX += this.columnWidths[col] - this.cells[r][col].lineWidth;
							} else if (this.alignment == 'c') {
								posX += this.columnWidths[col] / 2 -
									this.cells[r][col].lineWidth / 2;
							}
							if (GameCanvas.isInRect(point, posX, this.offsetY + posY,
								this.cells[r][col].lineWidth, this.rowHeight)) {
								// The flat index of row r, column col: with 3 columns, row 2
								// column 1 gives 7.
								if (this.selected != r * this.columnCount + col) {
									this.selected = r * this.columnCount + col;
								} else {
									this.keyPressed(-6);
								}
								return null;
							}
						}
					}
					posY += this.rowHeight;
				}
			}
		}
		return null;
	} /* end pointerPressed() */

	public final byte handleCommands(Vector commands) {
		return 0;
	}

	/**
	 * Receives the cursor cell's on-screen position as draw computes it and moves the offsets 16
	 * pixels per call toward showing it, so scrolling spreads over several frames. Increases of
	 * offsetX and offsetY stop at 0; decreases have no bound.
	 */
	private void adjustScroll(int selectedX, int selectedY) {
		if (selectedX < 0) {
			this.offsetX += 16;
			if (this.offsetX > 0) {
				this.offsetX = 0;
			}
		} else if (selectedX + this.columnWidths[this.selected % this.columnCount] > GameCanvas.screenWidth) {
			// Triggered once the cursor column's right edge passes the screen width.
			this.offsetX -= 16;
		}
		// Content moves down while the cursor sits on or above the title. With noFirst the first
		// row counts too, so selecting row 1 returns offsetY to 0 and reveals the skipped row.
		if (selectedY <= (this.titleItem == null ? 0 : this.titleItem.lineHeight) +
			(this.noFirst ? this.rowHeight : 0)) {
			this.offsetY += 16;
			if (this.offsetY > 0) {
				this.offsetY = 0;
			}
		}
		// The bottom 22 pixels are kept clear, the same margin draw uses when counting visible
		// rows.
		if (selectedY + this.rowHeight > GameCanvas.screenHeight - 22) {
			this.offsetY -= 16;
		}
	} /* end adjustScroll() */

	/**
	 * Left edge of column col relative to the grid; col == columnCount yields totalWidth, which
	 * draw uses for the last vertical line. Widths 48 and 60 give columnOffset(2) = 108.
	 */
	private int columnOffset(int col) {
		int offset = 0;
		for (int i = 0; i < col; i++) {
			offset += this.columnWidths[i];
		}
		return offset;
	}

	public final void draw(Graphics g) {
		if (this.showBackground == -1) {
			GameCanvas.instance.drawTiledBackground(g, "tou7", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		int cellTop = 0;
		int cellLeft = 0;
		// headerHeight is refreshed and the scroll adjusted before anything else is painted, so
		// every later step of the frame uses the same offsets.
		this.headerHeight = this.titleItem == null ? 0 : this.titleItem.lineHeight;
		this.adjustScroll(this.offsetX + this.columnOffset(this.selected % this.columnCount),
			this.offsetY + this.rowHeight * (this.selected / this.columnCount) + this.headerHeight);

		if (this.titleItem != null && this.offsetY >= -this.headerHeight) {
			this.titleItem.draw(g, 57, this.offsetX, this.offsetY, false);
		}

		int visibleRows;
		// Counts rows, from row 0 at the current offset, whose bottom edge stays within
		// screenHeight - 22. With offsetY 0, no title, rowHeight 20 and screenHeight 222 the limit
		// is 200; k = 11 first exceeds it, so the count is 10. If no row exceeds it, the loop ends
		// at rowCount + 1, which the clamp below reduces.
		for (visibleRows = 0; visibleRows <= this.rowCount; visibleRows++) {
			if (this.offsetY + this.headerHeight + this.rowHeight * visibleRows > GameCanvas.screenHeight - 22) {
				visibleRows--;
				break;
			}
		}
		if (visibleRows > this.rowCount) {
			visibleRows = this.rowCount;
		}

		if (!this.hideFocus) {
			int cursorDrawX = this.offsetX + this.columnOffset(this.selected % this.columnCount);
			int cursorDrawY = this.offsetY + this.rowHeight * (this.selected / this.columnCount) +
				this.headerHeight;
			// The highlight is drawn only when the cursor row is among the counted rows.
			if (cursorDrawY < this.offsetY + this.headerHeight + this.rowHeight * visibleRows) {
				/* Draw selection rectangle */
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setColor(0x21849C);
				// singleRow highlights the full grid width of the cursor row.
				if (this.singleRow) {
					g.fillRect(this.offsetX, cursorDrawY, this.totalWidth, this.rowHeight);
				} else {
					g.fillRect(cursorDrawX, cursorDrawY,
						this.columnWidths[this.selected % this.columnCount], this.rowHeight);
				}
			}
		}

		if (this.showLines) {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0xFFFFFF);
			int rowLineY = this.offsetY + this.headerHeight;
			/* only the grid of the rows on screen is drawn */
			for (int row = 0; row <= visibleRows; row++) {
				g.drawLine(this.offsetX, rowLineY + this.rowHeight * row,
					this.offsetX + this.totalWidth, rowLineY + this.rowHeight * row);
			}
			// columnCount + 1 vertical lines, running from the grid top to the bottom of the
			// counted rows.
			for (int col = 0; col <= this.columnCount; col++) {
				g.drawLine(this.offsetX + this.columnOffset(col), rowLineY,
					this.offsetX + this.columnOffset(col),
					rowLineY + this.rowHeight * visibleRows);
			}
		}

		// cellTop is relative to offsetY and starts below the title.
		cellTop = this.headerHeight;
		int r;
		for (r = 0; r < this.cells.length; r++) {
			for (int col = 0; col < this.cells[r].length; col++) {
				if (this.cells[r][col] != null) {
					cellLeft = this.offsetX + this.columnOffset(col);
					if (this.alignment == 'r') {
						cellLeft += this.columnWidths[col] - this.cells[r][col].lineWidth;
					} else if (this.alignment == 'c') {
						cellLeft += this.columnWidths[col] / 2 - this.cells[r][col].lineWidth / 2;
					}
					this.cells[r][col].draw(g, 57, cellLeft, this.offsetY + cellTop, false);
				}
			}
			// The test below stops after visibleRows rows, though at least one row is always
			// drawn; r is then left on the last drawn row, which tells whether rows remain below.
			cellTop += this.rowHeight;
			/* Stop drawing cells if past screen bottom */
			if (this.titleItem == null ? cellTop >= this.rowHeight * visibleRows :
					cellTop >= this.rowHeight * visibleRows + this.titleItem.lineHeight) {
				break;
			}
		}
		// The up sign shows while the grid is scrolled up and bobs by tickCount % 4 pixels; the
		// down sign shows when drawing stopped before the last row. Both sit over the tap squares
		// that pointerPressed maps to UP and DOWN.
		if (this.offsetY < 0) {
			GameCanvas.instance.drawSign(g, GameCanvas.screenWidth - 10, GameCanvas.tickCount % 4, 2);
		}
		if (r < this.cells.length - 1) {
			GameCanvas.instance.drawSign(g, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 30 - GameCanvas.tickCount % 4, 3);
		}
		if (this.softKeys != null) {
			GameCanvas.instance.drawSoftKeys(g, this.softKeys[1], this.softKeys[3], false);
		}
	} /* end draw() */
}
