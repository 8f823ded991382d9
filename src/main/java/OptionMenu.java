import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class OptionMenu implements Renderable, CommandListener
{
    private Display display;
    private TextLine[] pages;
    private TextBox inputBox;
    private String exitCommandText;
    private String[] softKeyLabels;
    private int scrollOffset;
    private int contentHeight;
    private boolean lineMode;
    private char lastCharType;
    private Vector lines;
    private TextLine currentLine;
    private int selected;
    private MessageBubble selectedItem;
    private int selectedPage;
    private boolean scrollPending;
    private int itemCount;
    private boolean editing;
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

    public final byte encode(Vector selectedIDs) {
        return 0;
    }

    public final void parse(String markupString) {
        // Header options like "(x:...)", "(c:...)" and "(line" run up to the first '>'
        int headerEndIndex = markupString.indexOf(62);
        int searchPos = 5;
        while (searchPos > 0 && searchPos < headerEndIndex) {
            if (markupString.startsWith("(x:", searchPos)) {
                exitCommandText = markupString.substring(searchPos + 3, markupString.indexOf(41, searchPos));
            }
            else if (markupString.startsWith("(c:", searchPos)) {
                softKeyLabels = ChatScreen.parseSoftKeyPair(markupString.substring(searchPos + 3, markupString.indexOf(41, searchPos)));
            }
            else if (markupString.startsWith("(line", searchPos)) {
                lineMode = true;
            }
            searchPos = markupString.indexOf(41, searchPos) + 1;
        }
        if (softKeyLabels == null) {
            softKeyLabels = ChatScreen.parseSoftKeyPair("[]{ok}\u786e\u5b9a|[]{del}\u8fd4\u56de");
        }
        int currentPos = headerEndIndex + 1;
        int bubbleStart;
        int bubbleEnd;
        while (true) {
            bubbleStart = markupString.indexOf(91, currentPos);
            bubbleEnd = markupString.indexOf(93, bubbleStart + 1);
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
        parseText(markupString.substring(currentPos));
        if (currentLine != null) {
            lines.addElement(currentLine);
            currentLine = null;
        }
        pages = new TextLine[lines.size()];
        lines.copyInto(pages);
        lines = null;
        currentLine = null;
    }

    public final void draw(final Graphics graphics) {
        GameCanvas.instance.drawButton(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (editing) {
            final int keyLength = (100 - GameCanvas.fontHeight * 2) / 3;
            final int keyX = (GameCanvas.screenWidth - 100) / 2;
            final int keyY = (GameCanvas.screenHeight - 100) / 2;
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(keyX, keyY, 100, 100);
            graphics.setColor(0);
            graphics.drawRect(keyX, keyY, 99, 99);
            graphics.fillRect(keyX + 2, keyY + 2, 96, GameCanvas.fontHeight);
            graphics.setColor(16777215);
            graphics.drawString(OptionMenu.keyHint, GameCanvas.screenWidth / 2, keyY + 2, 17);
            graphics.setColor(0);
            graphics.fillRect(keyX + 2, keyY + (100 - GameCanvas.fontHeight), 96, GameCanvas.fontHeight);
            graphics.setColor(16777215);
            graphics.drawString(OptionMenu.pageHint, GameCanvas.screenWidth / 2 - 6, keyY + (100 - GameCanvas.fontHeight), 17);
            int lineY = keyY + 4 + GameCanvas.fontHeight;
            graphics.setColor(0);
            // 3x3 grid of icons selectable with the number keys 1-9
            for (int row = 0; row < 3; ++row) {
                int lineX = keyX + 2;
                for (int col = 0; col < 3; ++col) {
                    graphics.setClip(lineX, lineY, 33, keyLength);
                    graphics.drawString(String.valueOf(row * 3 + col + 1), lineX, lineY, 20);
                    lineX += 10;
                    GameCanvas.instance.drawIcon(graphics, lineX, lineY, keypadPage * 9 + row * 3 + col);
                    lineX += 23;
                }
                lineY += keyLength;
            }
            GameCanvas.instance.drawSign(graphics, keyX + 2, keyY + 100 - 11, 0);
            GameCanvas.instance.drawSign(graphics, keyX + 87, keyY + 100 - 11, 1);
        }
        else {
            if (pages != null) {
                int lineY = scrollOffset;
                for (int page = 0; page < pages.length; ++page) {
                    if (lineY + pages[page].height > 0 && lineY < GameCanvas.screenHeight - 22) {
                        pages[page].paint(graphics, 0, lineY, selected, lineMode);
                    }
                    lineY += pages[page].height;
                }
                contentHeight = lineY;
            }
            if (scrollPending) {
                scrollToSelection();
            }
            if (scrollOffset < 0) {
                GameCanvas.instance.drawSign(graphics, GameCanvas.screenWidth - 20, GameCanvas.tickCount % 6, 2);
            }
            if (contentHeight > GameCanvas.screenHeight - 22) {
                GameCanvas.instance.drawSign(graphics, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 22 - 20 + GameCanvas.tickCount % 6, 3);
            }
            if (softKeyLabels != null) {
                GameCanvas.instance.drawSoftKeys(graphics, softKeyLabels[1], softKeyLabels[3], false);
            }
        }
    }

    public final int lookup(final int input) {
        if (input == -1000) {
            return input;
        }
        final int action = GameCanvas.instance.getGameAction(input);
        if (editing) {
            if (input >= 49 && input <= 57) {
                String part = new StringBuffer().append(inputBox.getString()).append("{").append(GameCanvas.headerNames[input - 49 + keypadPage * 9]).append("}").toString();
                if (part.length() <= inputBox.getMaxSize()) {
                    inputBox.setString(part);
                }
                display.setCurrent(inputBox);
            }
            else if (input == -6 || input == -7) {
                display.setCurrent(inputBox);
            }
            else if (action == 2 || action == 5) {
                keypadPage = 1 - keypadPage;
            }
        }
        else if (action == 1) {
            if (scrollOffset < 0) {
                scrollOffset += 16;
            }
            if (selected > 1) {
                --selected;
                scrollPending = true;
            }
        }
        else if (action == 6) {
            if (contentHeight > GameCanvas.screenHeight - 22) {
                scrollOffset -= 16;
            }
            if (selected < itemCount) {
                ++selected;
                scrollPending = true;
            }
        }
        else if (input == -6) {
            final StringBuffer part = new StringBuffer();
            if (exitCommandText != null) {
                part.append(exitCommandText);
            }
            for (int i = 0; i < pages.length; ++i) {
                part.append(pages[i].toString());
            }
            GameCanvas.sendMessage(part.toString());
        }
        else if (input == -7) {
            GameCanvas.sendMessage(new StringBuffer().append(exitCommandText == null ? "" : exitCommandText).append("cancel").toString());
        }
        else {
            selectedItem = findItem(selected);
            if (selectedItem != null) {
                final String part = new StringBuffer().append("\u8f93\u5165\u6700\u591a").append(selectedItem.maxChars).append("\u5b57").toString();
                inputBox = new TextBox(part, selectedItem.text, selectedItem.maxChars, selectedItem.tagType);
                final Command ok = new Command("\u786e\u5b9a", 1, 1);
                final Command back = new Command("\u8fd4\u56de", 2, 1);
                inputBox.addCommand(ok);
                inputBox.addCommand(back);
                if (selectedItem.isSystem) {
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
        int lineY = 0;
        int bubbleEnd = 0;
        int bubbleStart = 0;
        int itemSoFar = 0;
        for (int page = 0; page < pages.length; ++page) {
            if (itemSoFar + pages[page].itemCount >= selected) {
                lineY = scrollOffset + bubbleStart;
                bubbleEnd = scrollOffset + bubbleStart + pages[page].height;
                break;
            }
            bubbleStart += pages[page].height;
            itemSoFar += pages[page].itemCount;
        }
        if (lineY >= 0 && bubbleEnd < GameCanvas.screenHeight - 22) {
            scrollPending = false;
        }
        else if (lineY < 0) {
            scrollOffset += 16;
        }
        else if (bubbleEnd > GameCanvas.screenHeight - 22) {
            scrollOffset -= 16;
        }
        if (lineY >= 0 && bubbleEnd <= GameCanvas.screenHeight - 22) {
            scrollPending = false;
        }
    }

    private MessageBubble findItem(final int id) {
        for (int page = 0; page < pages.length; ++page) {
            for (int item = 0; item < pages[page].items.length; ++item) {
                if (pages[page].items[item] instanceof MessageBubble) {
                    final MessageBubble bubble = (MessageBubble)pages[page].items[item];
                    if (bubble.index == id) {
                        selectedPage = page;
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
            final int availableWidth = (currentLine == null) ? 0 : currentLine.width;
            if (GameCanvas.screenWidth - availableWidth < GameCanvas.titleWidth / 2 && currentLine != null) {
                lines.addElement(currentLine);
                currentLine = null;
            }
            else {
                offset = textPart.layout(text, offset, GameCanvas.screenWidth - availableWidth, lastCharType, lastCharType);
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
        if (screen == inputBox) {
            if (command.getLabel().equals("\u786e\u5b9a")) {
                selectedItem.layoutLines(inputBox.getString());
                if (pages[selectedPage].height < selectedItem.height) {
                    pages[selectedPage].height = selectedItem.height;
                }
                inputBox = null;
                editing = false;
                display.setCurrent(GameCanvas.instance);
            }
            else if (command.getLabel().equals("\u8fd4\u56de")) {
                inputBox = null;
                editing = false;
                display.setCurrent(GameCanvas.instance);
            }
            else if (command.getLabel().equals("\u8868\u60c5")) {
                editing = true;
                display.setCurrent(GameCanvas.instance);
            }
        }
    }

    public final int[] transform(int[] values) {
        return null;
    }
}
