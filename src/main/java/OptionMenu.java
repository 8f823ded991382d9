/*
 * Builds and runs a fill-in form from one markup string. parse reads header options, then splits
 * the body into plain text runs and bracketed input fields (MessageBubble), packing both into
 * width-limited TextLine rows. draw paints those rows with the selected field highlighted, or a
 * 3x3 icon keypad while an icon is being picked. keyPressed moves the selection, scrolls, opens a
 * TextBox for the selected field or sends the assembled reply, and commandAction writes the
 * TextBox result back into the field. parse must run before draw or keyPressed, since both read
 * textLines, which parse builds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class OptionMenu implements Renderable, CommandListener
{
    /**
     * Used to switch between the field's TextBox and the game canvas.
     */
    private Display display;
    /**
     * Finished rows; stays null until parse completes.
     */
    private TextLine[] textLines;
    private TextBox inputBox;
    private String messagePrefix;
    private String[] softKeyLabels;
    /**
     * Vertical position of the first row; it stays at 0 or below because up-scrolling only adds 16
     * while it is negative.
     */
    private int scrollOffset;
    /**
     * Set by draw to scrollOffset plus the sum of row heights, so it is the on-screen bottom of
     * the content, not its total height.
     */
    private int contentHeight;
    private boolean lineMode;
    /**
     * Style carried from one text run into the next so layout continues where the previous run
     * stopped.
     */
    private char lastCharType;
    /**
     * Accumulates finished rows during parse only; released once they are copied into textLines.
     */
    private Vector lines;
    private TextLine currentLine;
    /**
     * 1-based number of the highlighted field, matching the numbers handed to parseTags;
     * keyPressed keeps it within 1..itemCount.
     */
    private int selected;
    private MessageBubble selectedItem;
    private int selectedLine;
    /**
     * Set when the selection moves; draw keeps calling scrollToSelection while it stays true, so
     * scrolling happens 16 pixels per frame.
     */
    private boolean scrollPending;
    /**
     * Number of bracketed fields seen by parse; each field gets the running count as its index.
     */
    private int itemCount;
    private boolean pickingIcon;
    /**
     * Either 0 or 1; the icon for digit key n is keypadPage * 9 + n - 1.
     */
    private int keypadPage;
    private static String keyHint;
    private static String pageHint;

    static 
    {
        OptionMenu.keyHint = "\u6309\u6570\u5b57\u952e\u9009\u62e9";
        OptionMenu.pageHint = "\u5de6\u53f3\u952e\u7ffb\u9875";
    }

    public OptionMenu(final Display display) {
        this.display = display;
        this.lastCharType = '9';
        this.lines = new Vector();
        this.selected = 1;
    }

    public final byte handleCommands(Vector messages) {
        return 0;
    }

    public final void parse(String markupString) {
        // Header options like "(x:...)", "(c:...)" and "(line" run up to the first '>'
        int headerEndIndex = markupString.indexOf(62);
        // Each pass jumps just past the next ')'; if none is found indexOf gives -1, searchPos
        // becomes 0 and the loop ends, as it also never starts when there is no '>'.
        int searchPos = 5;
        while (searchPos > 0 && searchPos < headerEndIndex) {
            if (markupString.startsWith("(x:", searchPos)) {
                // Text between "(x:" and the next ')' becomes the reply prefix, so "(x:abc)" gives
                // "abc".
                messagePrefix = markupString.substring(searchPos + 3, markupString.indexOf(41, searchPos));
            }
            else if (markupString.startsWith("(c:", searchPos)) {
                softKeyLabels = ChatScreen.parseSoftKeyPair(markupString.substring(searchPos + 3, markupString.indexOf(41, searchPos)));
            }
            else if (markupString.startsWith("(line", searchPos)) {
                lineMode = true;
            }
            searchPos = markupString.indexOf(41, searchPos) + 1;
        }
        // Default soft key pair used when the header has no "(c:" option.
        if (softKeyLabels == null) {
            softKeyLabels = ChatScreen.parseSoftKeyPair("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
        }
        int currentPos = headerEndIndex + 1;
        int bubbleStart;
        int bubbleEnd;
        while (true) {
            bubbleStart = markupString.indexOf(91, currentPos);
            bubbleEnd = markupString.indexOf(93, bubbleStart + 1);
            // Stops when no '[' remains or it has no ']' after it; the text left over is handled
            // after the loop.
            if (bubbleStart < 0 || bubbleEnd <= bubbleStart) {
                break;
            }
            if (bubbleStart > 0) {
                parseText(markupString.substring(currentPos, bubbleStart));
                if (markupString.charAt(bubbleStart - 1) == '\u001a' && currentLine != null) {
                    lines.addElement(currentLine);
                    currentLine = null;
                }
            }
            final MessageBubble newItem = new MessageBubble();
            ++itemCount;
            newItem.parseTags(markupString, bubbleStart, bubbleEnd, itemCount);
            appendPart(newItem);
            if (bubbleEnd < markupString.length() - 3 && markupString.charAt(bubbleEnd + 1) == '\u001a' && currentLine != null) {
                lines.addElement(currentLine);
                currentLine = null;
                ++bubbleEnd;
            }
            currentPos = bubbleEnd + 1;
        }
        // Whatever follows the last field, or the whole body when there are no fields.
        parseText(markupString.substring(currentPos));
        if (currentLine != null) {
            lines.addElement(currentLine);
            currentLine = null;
        }
        // Rows are frozen into an array; the Vector and the open row are dropped.
        textLines = new TextLine[lines.size()];
        lines.copyInto(textLines);
        lines = null;
        currentLine = null;
    }

    public final void draw(final Graphics graphics) {
        GameCanvas.instance.drawButton(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (pickingIcon) {
            // Height of one keypad row after the title and hint bars; with fontHeight 12 it is
            // (100 - 24) / 3 = 25.
            final int keyLength = (100 - GameCanvas.fontHeight * 2) / 3;
            final int keyX = (GameCanvas.screenWidth - 100) / 2;
            final int keyY = (GameCanvas.screenHeight - 100) / 2;
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(keyX, keyY, 100, 100);
            graphics.setColor(0);
            graphics.drawRect(keyX, keyY, 99, 99);
            graphics.fillRect(keyX + 2, keyY + 2, 96, GameCanvas.fontHeight);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(OptionMenu.keyHint, GameCanvas.screenWidth / 2, keyY + 2, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0);
            graphics.fillRect(keyX + 2, keyY + (100 - GameCanvas.fontHeight), 96, GameCanvas.fontHeight);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(OptionMenu.pageHint, GameCanvas.screenWidth / 2 - 6, keyY + (100 - GameCanvas.fontHeight), Graphics.TOP | Graphics.HCENTER);
            int lineY = keyY + 4 + GameCanvas.fontHeight;
            graphics.setColor(0);
            // 3x3 grid of icons selectable with the number keys 1-9
            for (int row = 0; row < 3; ++row) {
                int lineX = keyX + 2;
                for (int col = 0; col < 3; ++col) {
                    // Each cell is 33 pixels wide: 10 for the digit and 23 for the icon.
                    graphics.setClip(lineX, lineY, 33, keyLength);
                    graphics.drawString(String.valueOf(row * 3 + col + 1), lineX, lineY, Graphics.TOP | Graphics.LEFT);
                    lineX += 10;
                    // Same icon index that keyPressed uses when the matching digit key is pressed.
                    GameCanvas.instance.drawIcon(graphics, lineX, lineY, keypadPage * 9 + row * 3 + col);
                    lineX += 23;
                }
                lineY += keyLength;
            }
            GameCanvas.instance.drawSign(graphics, keyX + 2, keyY + 100 - 11, 0);
            GameCanvas.instance.drawSign(graphics, keyX + 87, keyY + 100 - 11, 1);
        }
        else {
            if (textLines != null) {
                // Rows are stacked from scrollOffset, and only those overlapping the area above
                // the bottom 22 pixels are painted.
                int lineY = scrollOffset;
                for (int line = 0; line < textLines.length; ++line) {
                    if (lineY + textLines[line].height > 0 && lineY < GameCanvas.screenHeight - 22) {
                        textLines[line].paint(graphics, 0, lineY, selected, lineMode);
                    }
                    lineY += textLines[line].height;
                }
                contentHeight = lineY;
            }
            if (scrollPending) {
                scrollToSelection();
            }
            if (scrollOffset < 0) {
                // Shown while content lies above the top; tickCount % 6 makes it bob between 0 and
                // 5 pixels.
                GameCanvas.instance.drawSign(graphics, GameCanvas.screenWidth - 20, GameCanvas.tickCount % 6, 2);
            }
            // Shown while content still reaches below the text area.
            if (contentHeight > GameCanvas.screenHeight - 22) {
                GameCanvas.instance.drawSign(graphics, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 22 - 20 + GameCanvas.tickCount % 6, 3);
            }
            if (softKeyLabels != null) {
                GameCanvas.instance.drawSoftKeys(graphics, softKeyLabels[1], softKeyLabels[3], false);
            }
        }
    }

    public final int keyPressed(final int keyCode) {
        // -1000 is passed straight back; every other handled key also returns -1000.
        if (keyCode == -1000) {
            return keyCode;
        }
        final int action = GameCanvas.instance.getGameAction(keyCode);
        if (pickingIcon) {
            if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
                // Appends the chosen face name in braces, e.g. page 1 and key 3 add faceNames[11];
                // the text is kept unchanged if it would exceed the box's maximum size.
                String text = new StringBuffer().append(inputBox.getString()).append("{").append(GameCanvas.faceNames[keyCode - Canvas.KEY_NUM1 + keypadPage * 9]).append("}").toString();
                if (text.length() <= inputBox.getMaxSize()) {
                    inputBox.setString(text);
                }
                display.setCurrent(inputBox);
            }
            else if (keyCode == -6 || keyCode == -7) {
                display.setCurrent(inputBox);
            }
            else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                keypadPage = 1 - keypadPage;
            }
        }
        else if (action == Canvas.UP) {
            // Scrolls 16 pixels back toward the top, then moves the selection and lets draw bring
            // it into view.
            if (scrollOffset < 0) {
                scrollOffset += 16;
            }
            if (selected > 1) {
                --selected;
                scrollPending = true;
            }
        }
        else if (action == Canvas.DOWN) {
            // Scrolls down only while content extends past the text area.
            if (contentHeight > GameCanvas.screenHeight - 22) {
                scrollOffset -= 16;
            }
            if (selected < itemCount) {
                ++selected;
                scrollPending = true;
            }
        }
        else if (keyCode == -6) {
            // The reply is the optional prefix followed by every row's text in order.
            final StringBuffer reply = new StringBuffer();
            if (messagePrefix != null) {
                reply.append(messagePrefix);
            }
            for (int i = 0; i < textLines.length; ++i) {
                reply.append(textLines[i].toString());
            }
            GameCanvas.sendMessage(reply.toString());
        }
        else if (keyCode == -7) {
            // Sends the prefix, or nothing, followed by "cancel".
            GameCanvas.sendMessage(new StringBuffer().append(messagePrefix == null ? "" : messagePrefix).append("cancel").toString());
        }
        else {
            // Any other key opens a TextBox prefilled with the field's text and limited by its
            // maxChars and constraints; the extra command is added only for fields that allow
            // faces.
            selectedItem = findItem(selected);
            if (selectedItem != null) {
                final String title = new StringBuffer().append("\u8f93\u5165\u6700\u591a").append(selectedItem.maxChars).append("\u5b57").toString();
                inputBox = new TextBox(title, selectedItem.text, selectedItem.maxChars, selectedItem.constraints);
                final Command ok = new Command("\u786e\u5b9a", 1, 1);
                final Command back = new Command("\u8fd4\u56de", 2, 1);
                inputBox.addCommand(ok);
                inputBox.addCommand(back);
                if (selectedItem.allowsFaces) {
                    final Command emotions = new Command("\u8868\u60c5", 1, 1);
                    inputBox.addCommand(emotions);
                }
                inputBox.setCommandListener(this);
                display.setCurrent(inputBox);
            }
        }
        return -1000;
    }

    private void scrollToSelection() {
        // Walks the rows summing each row's itemCount until the total reaches selected; e.g.
        // counts 1, 0, 2 with selected 3 stop at the third row. lineY and bubbleEnd become that
        // row's top and bottom on screen.
        int lineY = 0;
        int bubbleEnd = 0;
        int bubbleStart = 0;
        int itemSoFar = 0;
        for (int line = 0; line < textLines.length; ++line) {
            if (itemSoFar + textLines[line].itemCount >= selected) {
                lineY = scrollOffset + bubbleStart;
                bubbleEnd = scrollOffset + bubbleStart + textLines[line].height;
                break;
            }
            bubbleStart += textLines[line].height;
            itemSoFar += textLines[line].itemCount;
        }
        // When the row fits the text area scrolling stops; otherwise the view moves 16 pixels
        // toward it and the check repeats on the next draw.
        if (lineY >= 0 && bubbleEnd < GameCanvas.screenHeight - 22) {
            scrollPending = false;
        }
        else if (lineY < 0) {
            scrollOffset += 16;
        }
        else if (bubbleEnd > GameCanvas.screenHeight - 22) {
            scrollOffset -= 16;
        }
        // Also stops when the row's bottom sits exactly on the edge of the text area, which the
        // first test excludes.
        if (lineY >= 0 && bubbleEnd <= GameCanvas.screenHeight - 22) {
            scrollPending = false;
        }
    }

    /**
     * Linear search of every row for the field with the given index; records its row in
     * selectedLine so commandAction can grow that row. Returns null when no field has that index,
     * e.g. a form without fields.
     */
    private MessageBubble findItem(final int id) {
        for (int line = 0; line < textLines.length; ++line) {
            for (int item = 0; item < textLines[line].items.length; ++item) {
                if (textLines[line].items[item] instanceof MessageBubble) {
                    final MessageBubble bubble = (MessageBubble)textLines[line].items[item];
                    if (bubble.index == id) {
                        selectedLine = line;
                        return bubble;
                    }
                }
            }
        }
        return null;
    }

    private void parseText(final String text) {
        int offset = 0;
        while (offset < text.length()) {
            final RichTextLayout textPart = new RichTextLayout();
            final int usedWidth = (currentLine == null) ? 0 : currentLine.width;
            // If less than half of twoCharWidth is left on the row, the row is closed and the next
            // pass lays out with the full screen width.
            if (GameCanvas.screenWidth - usedWidth < GameCanvas.twoCharWidth / 2 && currentLine != null) {
                lines.addElement(currentLine);
                currentLine = null;
            }
            else {
                // layout returns the offset where this run stopped, so each pass fills the rest of
                // one row.
                offset = textPart.layout(text, offset, GameCanvas.screenWidth - usedWidth, lastCharType, lastCharType);
                lastCharType = RichTextLayout.currentStyle;
                appendPart(textPart);
                if (offset < text.length() - 1 && offset > 0 && text.charAt(offset - 1) == '\u001a') {
                    lines.addElement(currentLine);
                    currentLine = null;
                }
            }
        }
    }

    private void appendPart(final Object part) {
        // A new row always takes the part, even one wider than the screen.
        if (currentLine == null) {
            currentLine = new TextLine();
            if (part instanceof MessageBubble) {
                currentLine.addItem((MessageBubble)part);
            }
            else {
                currentLine.addText((RichTextLayout)part);
            }
            return;
        }
        if (part instanceof MessageBubble) {
            final MessageBubble bubble = (MessageBubble)part;
            // A field that does not fit closes the row and is placed again, which lands it at the
            // start of a fresh row.
            if (currentLine.width + bubble.width > GameCanvas.screenWidth) {
                lines.addElement(currentLine);
                currentLine = null;
                appendPart(part);
                return;
            }
            currentLine.addItem(bubble);
        }
        else {
            final RichTextLayout textPart = (RichTextLayout)part;
            if (currentLine.width + textPart.lineWidth <= GameCanvas.screenWidth) {
                currentLine.addText(textPart);
            }
            else {
                lines.addElement(currentLine);
                currentLine = null;
                appendPart(part);
            }
        }
    }

    public final void commandAction(final Command command, final Displayable screen) {
        // Commands are matched by their labels, which are the ones created in keyPressed.
        if (screen == inputBox) {
            if (command.getLabel().equals("\u786e\u5b9a")) {
                selectedItem.layoutLines(inputBox.getString());
                // The row grows to fit a taller field but never shrinks.
                if (textLines[selectedLine].height < selectedItem.height) {
                    textLines[selectedLine].height = selectedItem.height;
                }
                inputBox = null;
                pickingIcon = false;
                display.setCurrent(GameCanvas.instance);
            }
            else if (command.getLabel().equals("\u8fd4\u56de")) {
                inputBox = null;
                pickingIcon = false;
                display.setCurrent(GameCanvas.instance);
            }
            else if (command.getLabel().equals("\u8868\u60c5")) {
                // The TextBox is kept, so a digit key can append a face and return to it.
                pickingIcon = true;
                display.setCurrent(GameCanvas.instance);
            }
        }
    }

    public final int[] pointerPressed(int[] point) {
        return null;
    }
}
