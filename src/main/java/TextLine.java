/*
 * Holds one row of mixed content, message bubbles and rich-text runs, kept in insertion order.
 * Each add grows the array by exactly one, widens the row and raises its height to the tallest
 * item. paint then lays the items out left to right, each centred vertically in the row. itemCount
 * counts only bubbles, which paint and toString depend on.
 */
import javax.microedition.lcdui.Graphics;

public final class TextLine
{
    public int width;
    public int height;
    public Object[] items;
    public int itemCount;

    /**
     * Every bubble after the first adds a 2-pixel gap, matching the one pixel paint puts on each
     * side; widths 30 then 40 give 30+40+2=72.
     */
    public final void addItem(final MessageBubble item) {
        if (items == null) {
            items = new Object[1];
            items[0] = item;
            height = item.height;
            width = item.width;
            itemCount = 1;
        }
        else {
            final Object[] newItems = new Object[items.length + 1];
            System.arraycopy(items, 0, newItems, 0, items.length);
            newItems[items.length] = item;
            if (height < item.height) {
                height = item.height;
            }
            width += item.width + 2;
            items = newItems;
            ++itemCount;
        }
    }

    /**
     * Text runs add no gap and leave itemCount unchanged, so itemCount never counts them.
     */
    public final void addText(final RichTextLayout text) {
        if (items == null) {
            items = new Object[1];
            items[0] = text;
            height = text.lineHeight;
            width = text.lineWidth;
        }
        else {
            final Object[] newItems = new Object[items.length + 1];
            System.arraycopy(items, 0, newItems, 0, items.length);
            newItems[items.length] = text;
            if (height < text.lineHeight) {
                height = text.lineHeight;
            }
            width += text.lineWidth;
            items = newItems;
        }
    }

    public final void paint(final Graphics graphics, int offsetX, final int lineY, final int selected, final boolean lineMode) {
        // Both checks together mean the sole item is a bubble, which may then be centred on the
        // screen when its align is 'c'.
        if (items.length == 1 && itemCount == 1) {
            final MessageBubble item = (MessageBubble)items[0];
            if (item.align == 'c') {
                offsetX = GameCanvas.screenWidth / 2 - item.width / 2;
            }
            // Centring in the row: height 20 and item height 10 give lineY+10-5, so the item is
            // drawn at lineY+5.
            item.paint(graphics, offsetX, lineY + height / 2 - item.height / 2, selected, lineMode);
        }
        else {
            for (int i = 0; i < items.length; ++i) {
                if (items[i] instanceof RichTextLayout) {
                    final RichTextLayout text = (RichTextLayout)items[i];
                    text.draw(graphics, 57, offsetX, lineY + height / 2 - text.lineHeight / 2, false);
                    offsetX += text.lineWidth;
                }
                else {
                    final MessageBubble item = (MessageBubble)items[i];
                    ++offsetX;
                    item.paint(graphics, offsetX, lineY + height / 2 - item.height / 2, selected, lineMode);
                    offsetX += item.width + 1;
                }
            }
        }
    }

    /**
     * Only bubbles are written out, so a row holding just text yields the empty string.
     */
    public final String toString() {
        if (itemCount > 0) {
            final StringBuffer result = new StringBuffer();
            for (int i = 0; i < items.length; ++i) {
                if (items[i] instanceof MessageBubble) {
                    result.append(((MessageBubble)items[i]).toString());
                }
            }
            return result.toString();
        }
        return "";
    }
}
