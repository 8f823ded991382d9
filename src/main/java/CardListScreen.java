import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CardListScreen implements Renderable {
    /**
     * One list row: the font height plus 3 pixels of padding.
     */
    private static final int rowHeight = GameCanvas.fontHeight + 3;
    public static final int itemHeight = rowHeight;
    private final String[] entryNames;
    private final String rawData;
    private String title;
    public String[] softKeys;
    public Image background;
    /**
     * Index of the leftmost visible entry tab.
     */
    private int scrollOffset;
    /**
     * Index of the entry whose tab is highlighted and whose groups are loaded.
     */
    private int selectedIndex;
    private String[] currentEntries;
    /**
     * Fill colors for the three stat bars, indexed by bar position.
     */
    public static final int[] barColors = {0xff0000, 0x2FB1EE, 0xFFBF23};
    private int [] frameData;
    private int panelHeight;
    public Image headerImage;
    public Image tileImage;
    public Image cornerImage;
    /**
     * Stroke colors drawn inset one pixel apart around unselected tabs.
     */
    public static final int[] borderColors = {0xBACFD2, 0x555F6A, 0xA9B1B2, 0x555F6A};
    /**
     * Maximum number of tabs shown at once.
     */
    private int visibleCount = 3;
    private String[] groupNames;
    /**
     * Exclusive end of each group in leftLabels and rightLabels as a running total: groups of 2
     * and 1 pairs give {2, 3}.
     */
    private int[] groupEnds;
    private String[] leftLabels;
    private String[] rightLabels;
    public Image levelBackImage;
    public Image cardImage;
    public Image digitImage;
    /**
     * First label index shown in the details list, kept between minIndex and maxIndex.
     */
    private int detailOffset;
    private Animation sprite;
    public SpriteLoader player;
    /**
     * Highlighted row among the visible details rows, from 0 to visibleRows - 1.
     */
    private int cursor;
    private int visibleRows;
    /**
     * Inclusive label range of the group named by the current record's last item.
     */
    private int minIndex;
    private int maxIndex;
    /**
     * Pixels above the details list: one row plus 2, the header height when titled, and every
     * item's measured height.
     */
    private int contentHeight;

    /**
     * Overwrites the shared GameCanvas.screenHeight with 320, leaving a 290-pixel panel. The spec
     * must contain '{' and '}', and every record must contain '+', or substring throws.
     */
    public CardListScreen(String spec) {
        GameCanvas.screenHeight = 320;
        panelHeight = GameCanvas.screenHeight - 30;
        headerImage = GameCanvas.loadImage("nameback1");
        tileImage = GameCanvas.loadImage("nameback2");
        levelBackImage = GameCanvas.loadImage("levelback");
        cardImage = GameCanvas.loadImage("card");
        digitImage = GameCanvas.loadImage("num2");
        cornerImage = GameCanvas.loadImage("corner2");
        int openBrace = spec.indexOf("{");
        int closeBrace = spec.indexOf("}");
        parseHeader(spec.substring(0, openBrace));
        parseGroups(spec.substring(openBrace + 1, closeBrace));
        rawData = spec.substring(closeBrace + 1);
        // Each record begins with its tab name, which ends at the first '+'.
        String[] entries = StringUtil.split(rawData, "\u001e");
        entryNames = new String[entries.length];
        for (int i = 0; i < entryNames.length; i++) {
            entryNames[i] = entries[i].substring(0, entries[i].indexOf("+"));
        }
        selectedIndex = 0;
        loadEntry(selectedIndex);
    }

    /**
     * Key -7 closes the screen by removing it from the game view's layers; -6 and RIGHT move to
     * the next tab and LEFT to the previous, both wrapping; UP and DOWN move the details cursor.
     * Every key returns -1000.
     */
    public final int keyPressed(int key) {
        switch (key = GameCanvas.mapKeyCode(key)) {
            case -7:
                GameCanvas.gameView.layers.removeElement(this);
                break;

            case -6:
            case Canvas.RIGHT:
                if (selectedIndex < entryNames.length - 1) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                }
                // Scrolls one tab right when the selection passes the right edge, and back to 0 on
                // wrap: with 5 entries and 3 visible, moving from 2 to 3 sets scrollOffset to 1.
                if (selectedIndex > scrollOffset + visibleCount - 1) {
                    scrollOffset++;
                } else if (selectedIndex == 0) {
                    scrollOffset = 0;
                }
                loadEntry(selectedIndex);
                break;

            case Canvas.LEFT:
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else {
                    selectedIndex = entryNames.length - 1;
                }
                if (selectedIndex < scrollOffset) {
                    scrollOffset--;
                } else if (selectedIndex == entryNames.length - 1) {
                    // Wrapping to the last entry shows the final page: 5 entries with 3 visible
                    // give scrollOffset 2, while fewer entries than visibleCount clamp it to 0.
                    int v = scrollOffset = entryNames.length - visibleCount;
                    scrollOffset = v > 0 ? v : 0;
                }
                loadEntry(selectedIndex);
                break;

            // The cursor moves first; once it is on the top row the list itself scrolls, stopping
            // at minIndex.
            case Canvas.UP:
                if (cursor > 0) {
                    cursor--;
                } else {
                    if (detailOffset > minIndex) {
                        detailOffset--;
                    }
                }
                break;

            case Canvas.DOWN:
                if (cursor < visibleRows - 1) {
                    cursor++;
                } else {
                    // Scrolls only while the last visible label is below maxIndex: with minIndex
                    // 4, maxIndex 13 and 7 rows, detailOffset stops at 7.
                    if (detailOffset + visibleRows - 1 < maxIndex) {
                        detailOffset++;
                    }
                }
                break;
        }
        return -1000;
    }

    public final void draw(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (background != null) {
            g.drawImage(background, 0, 0, 0);
        }
        GameCanvas.instance.drawTiledBackground(g, "touc", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int drawY = 0;
        if (title != null) {
            drawY = drawY + drawTitle(g, drawY);
        }
        // Items start 5 pixels below the title and each advances y by measureItem, so record order
        // is screen order.
        drawY += 5;
        int i = 0;
        while (i < currentEntries.length) {
            drawItem(g, currentEntries[i], drawY);
            drawY = drawY + measureItem(currentEntries[i]);
            i++;
        }
        drawFrame(g);
        if (softKeys != null) {
            GameCanvas.instance.drawSoftKeys(g, softKeys[1], softKeys[3], false);
        }
    }

    public final byte handleCommands(Vector commands) {
        return 0;
    }

    /**
     * Reads the '(c:...)' soft-key and '(title:...)' tags between '<' and '>', each closed by ')'
     * (char 41); after any tag, including unrecognised ones, pos jumps past the next ')'.
     */
    private void parseHeader(String spec) {
        // skip the tag name after '<'
        int pos = spec.indexOf("<") + 5;
        int end = spec.indexOf(">");
        while (pos > 0 && pos < end) {
            if (spec.startsWith("(c:", pos)) {
                int startPos = pos + 3;
                String keySpec = spec.substring(startPos, spec.indexOf(41, startPos));
                int barIndex;
                // Splits the key spec at '|': if the text after the first '|' does not start with
                // '[', the split moves to the second '|', so "A|B|C" gives "A|B" and "C" while
                // "A|[x]" gives "A" and "[x]".
                if ((barIndex = keySpec.indexOf("|")) > 0) {
                    if (barIndex < keySpec.length() - 1 && keySpec.charAt(barIndex + 1) != '[') {
                        barIndex = keySpec.indexOf('|', barIndex + 1);
                    }
                    softKeys = ChatScreen.parseSoftKeys(keySpec.substring(0, barIndex), keySpec.substring(barIndex + 1));
                } else {
                    softKeys = ChatScreen.parseSoftKeys(keySpec, "");
                }
            } else if (spec.startsWith("(x:", pos)) {
                spec.substring((pos = pos + 3), spec.indexOf(41, pos));
            } else if (spec.startsWith("(title:", pos)) {
                title = spec.substring((pos = pos + "(title:".length()), spec.indexOf(41, pos));
            }
            pos = spec.indexOf(41, pos) + 1;
        }
    }

    private void parseGroups(String spec) {
        String[] parts = StringUtil.split(spec, "\u001c");
        int groupCount = parts.length;
        groupEnds = new int[groupCount];
        groupNames = new String[groupCount];
        String[][] groupPairs = new String[groupCount][];
        int totalCount = 0;
        for (int i = 0; i < groupPairs.length; i++) {
            String part = parts[i];
            int separatorPos = part.indexOf("\u001d");
            groupNames[i] = part.substring(0, separatorPos);
            groupPairs[i] = splitPairs(part.substring(separatorPos + 1), "\u001d", ":");
            // Pair arrays hold keys and then values, so half their length is the pair count added
            // to the running end.
            totalCount += groupPairs[i].length / 2;
            groupEnds[i] = totalCount;
        }
        int labelCount = groupEnds[groupCount - 1];
        leftLabels = new String[labelCount];
        rightLabels = new String[labelCount];
        String[] sub = groupPairs[0];
        System.arraycopy(sub, 0, leftLabels, 0, sub.length >> 1);
        System.arraycopy(sub, sub.length >> 1, rightLabels, 0, sub.length >> 1);
        int p;
        for (p = 1; p < groupPairs.length; p++) {
            System.arraycopy(groupPairs[p], 0, leftLabels, groupEnds[p - 1], groupPairs[p].length >> 1);
            System.arraycopy(groupPairs[p], groupPairs[p].length >> 1, rightLabels, groupEnds[p - 1], groupPairs[p].length >> 1);
        }
    }

    /**
     * Re-splits rawData on each call. The record's last '+' item names the group listed in the
     * details panel; its range resets detailOffset and the cursor, and sprite is cleared so
     * drawCard reloads frames for the new entry.
     */
    private void loadEntry(int index) {
        String entry = StringUtil.split(rawData, "\u001e")[index];
        if (title == null) {
            contentHeight = rowHeight + 2;
        } else {
            contentHeight = rowHeight + 2 + headerImage.getHeight();
        }
        currentEntries = StringUtil.split(entry, "+");
        int i = 0;
        while (i < currentEntries.length) {
            contentHeight = contentHeight + measureItem(currentEntries[i]);
            i++;
        }
        String section = currentEntries[currentEntries.length - 1];
        cursor = 0;
        sprite = null;
        minIndex = groupStart(section);
        maxIndex = groupEnd(section);
        detailOffset = minIndex;
        // Rows that fit below the content, capped by the group size: if rows were 20 pixels and
        // contentHeight 150, (290 - 150) / 20 gives 7, so a 10-label group shows 7 at a time.
        int maxRows = (panelHeight - contentHeight) / itemHeight;
        visibleRows = maxRows > (maxIndex - minIndex + 1) ? maxIndex - minIndex + 1 : maxRows;
    }

    /**
     * Height an item takes in the stack, chosen by its first letter: 'G' (71) and 'O' (79) take
     * one row per label in their group, 'B' (66) a fixed 90-pixel card, and any other letter or an
     * unknown group takes nothing.
     */
    private int measureItem(String item) {
        int groupStart;
        if ((groupStart = groupStart(item)) == -1) {
            return 0;
        }
        int groupEnd;
        switch (item.charAt(0)) {
            case 71:
            case 79:
                groupEnd = groupEnd(item);
                return ((groupEnd - groupStart) + 1) * rowHeight;

            case 66:
                return 90;

            default:
                return 0;
        }
    }

    /**
     * Only 'M' (77) items, which draw the details list at contentHeight regardless of y, and 'B'
     * items, which draw the card at y, paint anything here.
     */
    private void drawItem(Graphics g, String item, int y) {
        int labelStart;
        if ((labelStart = groupStart(item)) == -1) {
            return;
        }
        groupEnd(item);
        switch (item.charAt(0)) {
            case 77:
                drawDetails(g);
                break;

            case 66:
                drawCard(g, y, labelStart);
                break;
        }
    }

    /**
     * Labels of the 'B' group are read by offset: the first is a comma-separated frame list, the
     * second the outlined text at the card's bottom right, and the next three the 'current/total'
     * bar values.
     */
    private void drawCard(Graphics g, int y, int labelStart) {
        g.setColor(0xffffff);
        g.drawRect(2, y, 88, 90);
        g.drawImage(levelBackImage, 4, y + 90, Graphics.BOTTOM | Graphics.LEFT);
        drawOutlinedText(g, rightLabels[labelStart + 1], 84, y + 90, 0xFFFFFF, 0xff2f2f, Graphics.BOTTOM | Graphics.RIGHT);
        // On the first draw after loadEntry the frames are parsed, with empty fields left at 0,
        // and the sprite is looked up by the first frame; the sequence is drawn only on later
        // calls, at half the tick rate.
        if (sprite == null) {
            String[] parts;
            parts = StringUtil.split(rightLabels[labelStart], ",");
            frameData = new int[parts.length];
            for (int i = 0; i < frameData.length; i++) {
                if (parts[i].length() > 0) {
                    frameData[i] = Integer.parseInt(parts[i]);
                }
            }
            sprite = SpriteLoader.lookup(frameData[0]);
        }
        else {
            sprite.drawSequence(g, frameData, 46, y + 90 - 28, 1, GameCanvas.tickCount >> 1);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawEntryTabs(g, 94, y);
        int offsetY = y + rowHeight;

        // The three bars stack 11 pixels apart, each shifted one pixel further left.
        for (int i = 0; i < 3; i++) {
            drawProgressBar(g, rightLabels[labelStart + 2 + i], 94 - i, offsetY + 25, i);
            offsetY += 11;
        }
    }

    /**
     * Two passes: rounded frames first, with the cursor row's middle stroke lighter, then the
     * labels from detailOffset, the left text left-aligned when present and the right text
     * right-aligned.
     */
    private void drawDetails(Graphics g) {
        int barWidth;
        int textOffset = contentHeight + 3;
        barWidth = GameCanvas.screenWidth - 92 - 20;

        int row;
        for (row = 0; row < visibleRows; row++) {
            g.setColor(0x040404);
            g.drawRoundRect(94, textOffset, barWidth, itemHeight - 1, 14, 14);
            if (row != cursor) {
                g.setColor(0x808080);
            } else {
                g.setColor(0xf6f6f6);
            }
            g.drawRoundRect(95, textOffset + 1, barWidth - 2, itemHeight - 2 - 1, 12, 12);
            g.setColor(0x040404);
            g.drawRoundRect(96, textOffset + 2, barWidth - 4, itemHeight - 4 - 1, 10, 10);
            textOffset += itemHeight;
        }
        textOffset = contentHeight + 6;
        row = 0;
        while (row < visibleRows) {
            if (row != cursor) {
                g.setColor(0xa19dab);
            } else {
                g.setColor(0xffffff);
            }
            // A pair written without ':' has a null left label and shows only its right text.
            if (leftLabels[detailOffset + row] != null) {
                g.drawString(leftLabels[detailOffset + row], 5, textOffset, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString(rightLabels[detailOffset + row], GameCanvas.screenWidth - 23, textOffset, Graphics.TOP | Graphics.RIGHT);
            textOffset += itemHeight;
            row++;
        }
        // The scroll indicator appears only when the group has more labels than rows; its position
        // is the highlighted label's place within the group.
        if (minIndex + visibleRows < maxIndex + 1) {
            GameCanvas.drawProgressBar(g, GameCanvas.screenWidth - 11,contentHeight, textOffset - contentHeight, maxIndex - minIndex + 1, detailOffset + cursor - minIndex);
        }
    }

    private void drawFrame(Graphics g) {
        g.setColor(0x9abdc6);
        g.drawRect(1, headerImage.getHeight() + 1, GameCanvas.screenWidth - 2, panelHeight - headerImage.getHeight() - 1);
    }

    /**
     * Tab width counts half of twoCharWidth per character plus 12: a 4-letter name with
     * twoCharWidth 12 is 36 pixels. The selected tab uses GameCanvas's corner image and button
     * colors and is one pixel taller.
     */
    private int drawEntryTabs(Graphics g, int startX, int y) {
        int tabX = startX;
        int n = (visibleCount > entryNames.length) ? entryNames.length : visibleCount;
        for (int index = 0; index < n; index++) {
            int tabWidth = entryNames[scrollOffset + index].length() * (GameCanvas.twoCharWidth >> 1) + 12;
            if (scrollOffset + index != selectedIndex) {
                drawFramedImage(g, cornerImage, 0x403F3D, borderColors, tabX, y + 1, tabWidth, rowHeight + 3);
                g.setColor(0x919499);
                g.drawString(entryNames[scrollOffset + index], tabX + 6, y + 6, Graphics.TOP | Graphics.LEFT);
            }
            else {
                drawFramedImage(g, GameCanvas.cornerImage, 0, GameCanvas.buttonColors, tabX, y + 1, tabWidth, rowHeight + 4);
                g.setColor(0xffffff);
                g.drawString(entryNames[scrollOffset + index], tabX + 6, y + 7, Graphics.TOP | Graphics.LEFT);
            }
            tabX = tabX + tabWidth + 1;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // tickCount & 3 shifts the arrows outward by 0 to 3 pixels; each arrow shows only when
        // tabs are hidden on its side.
        int arrowShift = GameCanvas.tickCount & 3;
        if (scrollOffset > 0) {
            g.drawImage(GameCanvas.instance.arrowImage, startX - arrowShift, y + 10, Graphics.TOP | Graphics.RIGHT);
        }
        if (scrollOffset + visibleCount < entryNames.length) {
            g.drawRegion(GameCanvas.instance.arrowImage, 0, 0, GameCanvas.instance.arrowImage.getWidth(), GameCanvas.instance.arrowImage.getHeight(), Sprite.TRANS_MIRROR, tabX + arrowShift, y + 10, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x293542);
        g.drawLine(startX, 1 + y + rowHeight + 4, tabX, 1 + y + rowHeight + 4);
        return rowHeight + 3;
    }

    /**
     * Exclusive ends of earlier groups serve as start indices: group 0 starts at 0, group i at
     * groupEnds[i - 1], and -1 marks an unknown name.
     */
    private int groupStart(String groupName) {
        int groupIndex = 0;
        switch (groupIndex = findGroup(groupName)) {
            case -1:
                return -1;

            case 0:
                return 0;

            default:
                return groupEnds[groupIndex - 1];
        }
    }

    /**
     * Inclusive last index; needs a known name, since findGroup's -1 would make groupEnds[-1]
     * throw.
     */
    private int groupEnd(String groupName) {
        int groupIndex = findGroup(groupName);
        return groupEnds[groupIndex] - 1;
    }

    /**
     * Exact, case-sensitive match; the first equal name wins.
     */
    private int findGroup(String groupName) {
        int i = 0;
        while (i < groupNames.length) {
            if (groupNames[i].equals(groupName)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    // keys go to the first half of the result, values to the second half
    private static String[] splitPairs(String data, String delim, String pairSeparator) {
        String[] parts = StringUtil.split(data, delim);
        int n = parts.length;
        int separatorLength = pairSeparator.length();
        String[] pairs = new String[n << 1];
        int i = 0;
        while (i < n) {
            int idx;
            switch (idx = parts[i].indexOf(pairSeparator)) {
                case -1:
                    pairs[n + i] = parts[i];
                    break;

                default:
                    pairs[i] = parts[i].substring(0, idx);
                    pairs[n + i] = parts[i].substring(idx + separatorLength);
                    break;
            }
            i++;
        }
        return pairs;
    }
    /**
     * Touches handled by the keypad helper stop here; the left soft button acts as -6 (next tab)
     * and the right as -7 (close). Always returns null.
     */
    public final int[] pointerPressed(int[] point)
    {
    	if (point != null)
        {
            if (GameCanvas.handleKeypadTouch(this))
                return null;

            if (GameCanvas.isInLeftButton(point))
                this.keyPressed(-6);

            if (GameCanvas.isInRightButton(point))
                this.keyPressed(-7);
        }
        return null;
    }

    /**
     * Labels containing 'N' draw nothing. The fill is current * 40 / total + 1 pixels, so 30/120
     * fills 11; a total of 0 fills all 41, and a negative current is clamped to 0.
     */
    private void drawProgressBar(Graphics g, String label, int x, int y, int barIndex) {
        if (label.indexOf("N") != -1) {
            return;
        }
        int sep = label.indexOf("/");
        int current = Integer.parseInt(label.substring(0, sep));
        int total = Integer.parseInt(label.substring(sep + 1));
        if (current < 0) {
            current = 0;
        }
        //icon
        drawIcon(g, x, y, barIndex);
        y += 2;
        g.setColor(0xffffff);
        g.drawRect(x + 2 + 13, y, 42, 4);
        g.setColor(barColors[barIndex]);
        if (total == 0) {
            g.fillRect(x + 3 + 13, y + 1, 41, 3);
        }
        else {
            g.fillRect(x + 3 + 13, y + 1, current * 40 / total + 1, 3);
        }
        // The third bar shows only the current value unless its total is 0; the others show the
        // whole 'current/total' text.
        if (barIndex == 2 && total != 0) {
            drawNumber(g, x + 10 + 13 + 40, y, label.substring(0, sep), 0);
        }
        else {
            drawNumber(g, x + 10 + 13 + 40, y, label, 0);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * The card image is a strip of 13-pixel icons; clipping to one cell and shifting left by
     * barIndex * 13 shows icon number barIndex.
     */
    private void drawIcon(Graphics g, int x, int y, int barIndex) {
        g.setClip(x, y, 13, 10);
        g.drawImage(cardImage, x - barIndex * 13, y, 0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * digitImage is a grid of 7x9 cells: digits use columns 0 to 9, '-' column 10, '+' and ':'
     * both column 11, and digitRow picks the row; '/' is drawn as a black diagonal and other
     * characters leave a blank 7-pixel gap. The clip is left on the last cell, so callers reset
     * it.
     */
    private void drawNumber(Graphics g, int x, int y, String number, int digitRow) {
        int i = 0;
        while (i < number.length()) {
            char current = number.charAt(i);
            g.setClip(x, y, 7, 9);
            if (current >= 48 && current <= 57) {
                g.drawImage(digitImage, x - 7 * (current - 48), y - 9 * digitRow, Graphics.TOP | Graphics.LEFT);
            }
            else {
                if (current == 45) {
                    g.drawImage(digitImage, x - 70, y - 9 * digitRow, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    if (current == 43) {
                        g.drawImage(digitImage, x - 77, y - 9 * digitRow, Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        if (current == 58) {
                            g.drawImage(digitImage, x - 77, y - 9 * digitRow, Graphics.TOP | Graphics.LEFT);
                        }
                        else {
                            if (current == 47) {
                                g.setColor(0);
                                g.drawLine(x, y + 9, x + 7, y);
                            }
                        }
                    }
                }
            }
            x += 7;
            i++;
        }
    }

    /**
     * Centers a left cap, whole tiles and a mirrored right cap: a 240-pixel screen with a 40-pixel
     * cap and 24-pixel tile gives (240 - 80) / 24 = 6 tiles and an 8-pixel margin. Returns the
     * header height plus 2.
     */
    private int drawTitle(Graphics g, int yOffset) {
        int headerWidth = headerImage.getWidth();
        int tileWidth = tileImage.getWidth();
        int headerHeight = headerImage.getHeight();
        g.setClip(0, yOffset, GameCanvas.screenWidth, headerHeight);
        int tileCount = (GameCanvas.screenWidth - 2 * headerWidth) / tileWidth;
        int offset = (GameCanvas.screenWidth - 2 * headerWidth - tileCount * tileWidth) / 2;
        g.drawImage(headerImage, offset, yOffset, 0);
        offset += headerWidth;
        int i = 0;
        while (i < tileCount) {
            g.drawImage(tileImage, offset, yOffset, 0);
            offset += tileWidth;
            i++;
        }
        g.drawRegion(headerImage, 0, 0, headerImage.getWidth(), headerHeight, Sprite.TRANS_MIRROR, offset, yOffset, 0);
        g.setColor(0xffffff);
        g.drawString(title, GameCanvas.screenWidth / 2, (headerImage.getHeight() - GameCanvas.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return headerHeight + 2;
    }

    /**
     * Fills the box, draws one outline per stroke color inset by its index, then the corner image
     * at the left and its mirror at the right edge; the clip stays on the box.
     */
    private static void drawFramedImage(Graphics g, Image corner, int fillColor, int[] strokeColors, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        int i = 0;
        while (i < strokeColors.length) {
            g.setColor(strokeColors[i]);
            g.drawRect(x + i, y + i, width - 2 * i - 1, height);
            i++;
        }
        g.drawImage(corner, x, y, 0);
        g.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), Sprite.TRANS_MIRROR, x + width, y, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Nine draws in the outline color at every offset from -1 to 1 on both axes form a halo, then
     * the text is drawn on top in the fill color.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor, int anchor) {
        g.setColor(outlineColor);
        int i = -1;
        while (i <= 1) {
            int j = -1;
            while (j <= 1) {
                g.drawString(text, x + i, y + j, anchor);
                j++;
            }
            i++;
        }
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }
}
