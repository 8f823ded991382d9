import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RichTextLayout {
    public int lineWidth;
    public int lineHeight;
    public String text;
    public String encodedText;
    public int scrollOffset;
    public byte animState;
    public int visibleWidth;
    public int scrollStep;
    public int clipWidth;
    public int scrollFrame;
    public int prevX;
    public int prevY;
    public boolean noShadow;

    public static int[] palette = {0xFFFFFF, 0xFF2020, 0xFF8000, 0x2AFF2A,
            0xC80000, 0xFFD200, 0xFF5ACF, 0x00FFFF,
            0x2AFF2A, 0xFFFFFF, 0xFEFA99, 0x000000};
    public static char currentStyle;

    public RichTextLayout() {
        this.animState = 0;
        this.scrollStep = 20;
        this.prevX = -1000;
        this.prevY = -1000;
        this.noShadow = false;
    }

    private static int charToColor(int cp) {
        if (cp >= '0' && cp < '<') {
            return palette[cp - '0'];
        } else if (cp >= 'b' && cp <= 'z') {
            return Integer.parseInt((String) GameCanvas.settings.getAndTouch(String.valueOf((char) cp), GameCanvas.tickCount));
        } else {
            return 0;
        }
    }

    // Encodes one line of marked-up text into tab-separated segments; returns where the next line starts.
    public final int layout(String text, int startPos, int maxWidth, char defaultStyle, char altStyle) {
        StringBuffer sb = new StringBuffer(text.length() - startPos + 1);
        sb.append('\u001b');
        sb.append(defaultStyle);
        sb.append('\t');
        int pos = startPos;
        this.scrollFrame = 0;
        this.scrollOffset = 0;
        this.lineWidth = 0;
        this.encodedText = "";
        this.lineHeight = GameCanvas.fontHeight + 2;
        currentStyle = defaultStyle;

        while (pos < text.length()) {
            char ch = text.charAt(pos);
            int charWidth = 0;
            if (ch == '\u001b') {
                pos++;
                if (pos < text.length()) {
                    sb.append('\t');
                    sb.append('\u001b');
                    char styleChar = text.charAt(pos);
                    if (styleChar == 'a') {
                        styleChar = altStyle;
                    }
                    sb.append(styleChar);
                    sb.append('\t');
                    currentStyle = styleChar;
                }
            } else if (ch == '{') {
                int closePos = text.indexOf('}', pos);
                if (closePos > pos) {
                    if (closePos > pos + 1) {
                        String tagContent = text.substring(pos + 1, closePos);
                        String encoded = null;
                        int itemWidth = 18;
                        int itemHeight = 18;

                        if (tagContent.startsWith("@")) {
                            // skip
                        } else if (tagContent.startsWith("`")) {
                            String imgName = tagContent.substring(1);
                            Image img = (Image) GameCanvas.imageCache.getAndTouch(imgName, GameCanvas.tickCount);
                            if (img != null) {
                                itemWidth = img.getWidth();
                                itemHeight = img.getHeight();
                                encoded = new StringBuffer().append("\u0003").append(imgName).toString();
                            }
                        } else if (tagContent.startsWith(".")) {
                            int pipeIdx = tagContent.indexOf("|");
                            String faceId;
                            if (pipeIdx == -1) {
                                faceId = tagContent.substring(1);
                            } else {
                                faceId = tagContent.substring(1, pipeIdx);
                            }
                            itemHeight = 24;
                            itemWidth = 32;
                            encoded = new StringBuffer().append("\u0004").append(faceId).toString();
                        } else {
                            // $ separator for codewords
                            int dollarIdx = tagContent.indexOf("$");
                            String partName;
                            String extraParam;
                            if (dollarIdx == -1) {
                                partName = tagContent;
                                extraParam = null;
                            } else {
                                partName = tagContent.substring(0, dollarIdx);
                                extraParam = tagContent.substring(dollarIdx + 1);
                            }

                            boolean found = false;
                            for (int i = 0; i < GameCanvas.faceNames.length; i++) {
                                if (partName.equals(GameCanvas.faceNames[i])) {
                                    encoded = new StringBuffer().append("\u0001").append(i).toString();
                                    found = true;
                                    if (extraParam != null && !"".equals(extraParam)) {
                                        encoded = new StringBuffer().append(encoded).append("\u0007").append(extraParam).toString();
                                    }
                                    break;
                                }
                            }

                            if (!found) {
                                for (int i = 0; i < GameCanvas.bodyNames.length; i++) {
                                    if (partName.equals(GameCanvas.bodyNames[i])) {
                                        encoded = new StringBuffer().append("\u0002").append(i).toString();
                                        found = true;
                                        itemWidth = 10;
                                        itemHeight = 10;
                                        break;
                                    }
                                }
                            }

                            if (!found) {
                                encoded = "\u0005";
                                itemWidth = 20;
                                itemHeight = 20;
                                int searchFrom = 0;
                                int ampIdx = partName.indexOf("&", 0);
                                boolean done = false;
                                String codePart;

                                // '&'-separated code names, each encoded as its index
                                while (true) {
                                    if (ampIdx == -1) {
                                        codePart = partName.substring(searchFrom);
                                        done = true;
                                    } else {
                                        codePart = partName.substring(searchFrom, ampIdx);
                                    }
                                    for (int i = 0; i < GameCanvas.codeNames.length; i++) {
                                        if (codePart.equals(GameCanvas.codeNames[i])) {
                                            encoded = new StringBuffer().append(encoded).append(i).append("\u0006").toString();
                                            break;
                                        }
                                    }
                                    searchFrom = ampIdx + 1;
                                    ampIdx = partName.indexOf("&", searchFrom);
                                    if (done) {
                                        break;
                                    }
                                }

                                encoded = new StringBuffer().append(encoded).append("\u0007").toString();
                                if (extraParam != null && !"".equals(extraParam)) {
                                    encoded = new StringBuffer().append(encoded).append(extraParam).toString();
                                } else {
                                    encoded = new StringBuffer().append(encoded).append("n").toString();
                                }
                            }
                        }

                        if (encoded != null) {
                            if (this.lineHeight < itemHeight) {
                                this.lineHeight = itemHeight;
                            }
                            if (lineWidth + itemWidth < maxWidth || lineWidth == 0) {
                                sb.append('\t');
                                sb.append(encoded);
                                sb.append('\t');
                                lineWidth += itemWidth;
                            } else {
                                break;
                            }
                        }
                    }
                    pos = closePos;
                } else {
                    pos = text.length();
                }
            } else {
                if (ch == '\u0018') {
                    sb.append('\t');
                    sb.append(text.substring(pos));
                    pos++;
                    break;
                }
                if (ch == '\u001a') {
                    pos++;
                    break;
                }
                if (ch >= ' ') {
                    charWidth = GameCanvas.font.charWidth(ch);
                }
                if (lineWidth + charWidth > maxWidth) {
                    break;
                }
                lineWidth += charWidth;
                sb.append(ch);
            }
            pos++;
        }

        sb.append('\t');
        this.encodedText = sb.toString();
        return pos;
    }

    public final void draw(Graphics g, int defaultColor, int x, int y, boolean scrollEnabled) {
        int startX = x;
        if (this.animState == 1) {
            g.setClip(x, y, this.visibleWidth, this.lineHeight);
        } else if (this.animState == 2) {
            g.setClip(0, 0, 0, 0);
        } else {
            if (this.clipWidth == 0) {
                this.clipWidth = this.lineWidth;
            }
            g.setClip(startX, 0, this.clipWidth, GameCanvas.screenHeight);
        }

        int xPos = x + this.scrollOffset;
        int color = defaultColor;
        if (this.animState == 0) {
            this.visibleWidth = 1000;
        } else if (this.animState == 1) {
            if (this.visibleWidth < this.lineWidth) {
                this.visibleWidth += this.scrollStep;
            } else {
                this.animState = 0;
            }
        }

        int sepPos;
        String segment;
        int searchFrom = 0;

        while ((sepPos = this.encodedText.indexOf(9, searchFrom)) >= searchFrom) {
            int startY = y;
            if (sepPos > searchFrom) {
                segment = this.encodedText.substring(searchFrom, sepPos);
                char marker = segment.charAt(0);

                if (marker == '\u001b') {
                    color = charToColor(segment.charAt(1));
                } else if (marker == '\u0003') {
                    // image (`name)
                    if (GameCanvas.imageCache != null) {
                        Image img = (Image) GameCanvas.imageCache.getAndTouch(segment.substring(1), GameCanvas.tickCount);
                        if (img != null) {
                            if (this.animState == 0) {
                                g.setClip(startX, y, this.clipWidth, this.lineHeight);
                            }
                            int imgYOffset = this.lineHeight / 2 - img.getHeight() / 2;
                            int drawY = startY + imgYOffset;
                            if (this.visibleWidth >= xPos) {
                                g.drawImage(img, xPos, drawY, Graphics.TOP | Graphics.LEFT);
                            }
                            xPos += img.getWidth();
                        }
                    }
                } else if (marker == '\u0001') {
                    // header icon
                    int headerY = startY + (this.lineHeight / 2 - 9);
                    int countIdx = segment.indexOf("\u0007");
                    String headerName;
                    if (countIdx == -1) {
                        headerName = segment.substring(1);
                    } else {
                        headerName = segment.substring(1, countIdx);
                    }
                    if (this.visibleWidth >= xPos) {
                        GameCanvas.instance.drawIcon(g, xPos, headerY, Integer.parseInt(headerName));
                    }
                    if (countIdx != -1) {
                        String countStr = segment.substring(countIdx + 1);
                        for (int i = 0; i < countStr.length(); i++) {
                            if (countStr.charAt(i) == 'n') {
                                break;
                            }
                            if (countStr.charAt(i) != '?' && this.visibleWidth >= xPos) {
                                GameCanvas.instance.drawCounter(g,
                                        xPos + 18 - countStr.length() * 7 + i * 7,
                                        headerY + 8,
                                        countStr.charAt(i) - 48);
                            }
                        }
                    }
                    xPos += 18;
                } else if (marker == '\u0005') {
                    // code-name icon with counter
                    int codeY = startY + (this.lineHeight / 2 - 10);
                    int paramIdx = 1;
                    int extraParamIdx = segment.indexOf(6, paramIdx);
                    while (extraParamIdx != -1) {
                        extraParamIdx = segment.indexOf(6, extraParamIdx + 1);
                    }
                    String paramStr = segment.substring(segment.indexOf("\u0007") + 1);
                    for (int i = 0; i < paramStr.length(); i++) {
                        if (paramStr.charAt(i) == 'n') {
                            break;
                        }
                        if (paramStr.charAt(i) != '?' && this.visibleWidth >= xPos) {
                            GameCanvas.instance.drawCounter(g,
                                    xPos + 18 - paramStr.length() * 7 + i * 7,
                                    codeY + 8,
                                    paramStr.charAt(i) - 48);
                        }
                    }
                    xPos += 18;
                } else if (marker == '\u0002') {
                    // body-name icon
                    int signY = startY + (this.lineHeight / 2 - 5);
                    if (this.visibleWidth >= xPos) {
                        GameCanvas.instance.drawSign(g, xPos, signY, Integer.parseInt(segment.substring(1)));
                    }
                    xPos += 10;
                } else if (marker == '\u0004' || marker == '\u0010') {
                    // face/sprite
                    int faceY = startY + (this.lineHeight / 2 + 12);
                    int faceX = xPos + 12;
                    String idStr;
                    if (marker == '\u0010') {
                        idStr = segment.substring(segment.indexOf("\u0011") + 1);
                    } else {
                        idStr = segment.substring(1);
                    }
                    int spriteId;
                    int extraData;
                    int commaIdx = segment.indexOf(",");
                    if (commaIdx != -1) {
                        spriteId = Integer.parseInt(idStr.substring(0, commaIdx - 1));
                        extraData = Integer.parseInt(idStr.substring(commaIdx));
                        faceY -= 6;
                        faceX -= 3;
                    } else {
                        spriteId = Short.parseShort(idStr);
                        extraData = 0;
                    }
                    GameCanvas.drawSprite(g, faceX, faceY + 5, spriteId, extraData, this.visibleWidth >= xPos);
                    xPos += 22;
                } else if (marker == '\u0018') {
                    break;
                } else {
                    int textY = startY + (this.lineHeight / 2 - GameCanvas.fontHeight / 2);
                    if (this.animState == 0) {
                        g.setClip(startX, y, this.clipWidth, 128);
                    }
                    if (this.animState == 1) {
                        g.setClip(startX, y, this.visibleWidth, this.lineHeight);
                    }
                    if (!this.noShadow) {
                        g.setColor(0);
                        g.drawString(segment, xPos + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setColor(color);
                    g.drawString(segment, xPos, textY, Graphics.TOP | Graphics.LEFT);
                    xPos += GameCanvas.font.stringWidth(segment);
                }
            }
            searchFrom = sepPos + 1;
        }

        if (!scrollEnabled) {
            this.scrollOffset = 0;
            this.scrollFrame = 0;
        } else {
            if (this.scrollFrame < 13) {
                this.scrollFrame++;
            } else if (this.scrollOffset >= this.clipWidth - this.lineWidth) {
                this.scrollOffset -= 8;
            } else {
                if (this.scrollFrame < 26) {
                    this.scrollFrame++;
                } else {
                    this.scrollFrame = 0;
                    this.scrollOffset = 0;
                }
            }
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
