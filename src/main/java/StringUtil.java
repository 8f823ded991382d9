import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The tokenizer every server-message parser runs on, a URL parameter encoder and two drawing helpers.
public final class StringUtil {
    /**
     * One tokenizer state for the whole program: a tokenize call made while another parse is still
     * reading tokens resets it for both.
     */
    public static String source;
    public static String delimiter;
    public static int position;

    /**
     * start is an index into src. The delimiter may be longer than one character, but nextToken
     * steps over only its first character.
     */
    public static void tokenize(String src, int start, String delim) {
        source = src;
        position = start;
        delimiter = delim;
    }

    // Text up to the next delimiter ("" for an empty field), or the rest; null once the text is used up.
    // The next token starts one character after the delimiter's start, so a "|[" delimiter leaves "[" on it.
    public static String nextToken() {
        // This also catches the length + 1 left after the last field. Text ending in the delimiter
        // gives no trailing empty token: "a,b," yields "a", "b", then null.
        if (source == null || position >= source.length()) {
            return null;
        }
        int index = source.indexOf(delimiter, position);
        String token;
        if (index == -1) {
            token = source.substring(position);
            // Past the end, so the next call returns null.
            position = source.length() + 1;
        } else {
            token = source.substring(position, index);
            position = index + 1;
        }
        return token;
    }

    public static int nextInt() {
        // Throws NumberFormatException on an empty field, on a non-number and once the tokens run
        // out (null).
        return Integer.parseInt(nextToken());
    }

    // Every field between delimiters, empty ones included.
    public static String[] split(String text, String delim) {
        // Text with no delimiter gives one part, the whole text; "" gives {""}.
        int count = 1;
        // The search resumes after the whole delimiter, so matches never overlap: "a||b" split on
        // "|" counts 3 fields, "a", "" and "b".
        for (int index = text.indexOf(delim); index != -1; index = text.indexOf(delim, index + delim.length())) {
            count++;
        }
        String[] parts = new String[count];
        int start = 0;
        for (int n = 0; n < count - 1; n++) {
            int index = text.indexOf(delim, start);
            parts[n] = text.substring(start, index);
            start = index + delim.length();
        }
        // The last field is the rest after the final delimiter, "" when the text ends with it.
        parts[count - 1] = text.substring(start);
        return parts;
    }

    // A URL query value: UTF-8, each byte but letters, digits and -_.~ as %XX (null as "null", as StringBuffer.append has it).
    public static String urlEncode(String text) {
        StringBuffer out = new StringBuffer();
        try {
            byte[] bytes = String.valueOf(text).getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                // Java bytes are signed, so UTF-8 bytes of 0x80 and up would be negative without
                // the mask. For example, "é" is C3 A9 and encodes as "%C3%A9".
                int b = bytes[i] & 0xFF;
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.~".indexOf(b) >= 0) {
                    out.append((char) b);
                } else {
                    // High nibble, then low. For example, a space (0x20) becomes "%20", never "+".
                    out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
        }
        return out.toString();
    }

    public static void drawRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    // The corner image is the top-left corner; the other three are its mirrored and rotated copies.
    public static void drawBorderedRect(Graphics g, Image corner, int x, int y, int width, int height) {
        if (corner == null) {
            return;
        }
        int w = corner.getWidth();
        int h = corner.getHeight();
        g.drawRegion(corner, 0, 0, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        // Each corner is anchored on its own outer edge, so it lies inside the rectangle. Only the
        // four corners are drawn, and they overlap when width is under twice the image width.
        g.drawRegion(corner, 0, 0, w, h, Sprite.TRANS_MIRROR, x + width, y, Graphics.TOP | Graphics.RIGHT);
        // A mirror with a 180 degree turn flips the corner upside down for the bottom-left.
        g.drawRegion(corner, 0, 0, w, h, Sprite.TRANS_MIRROR_ROT180, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        g.drawRegion(corner, 0, 0, w, h, Sprite.TRANS_ROT180, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
