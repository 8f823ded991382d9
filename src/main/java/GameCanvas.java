/*
 * Runs a MIDlet's display and its main loop. The constructor loads fonts and images into static
 * state and starts a thread. That thread draws a splash, loads the bundled lists and the stored
 * settings, and then repeats a frame about every 90 ms. Each frame passes key and pointer input
 * and queued messages first to the shared ChatScreen and then to the current screen, draws both
 * into an off-screen 240x320 buffer, and repaints. paint only copies that buffer to the display.
 * Other classes reach the shared state through static fields and helpers that persist settings,
 * read and unscramble resources, route outgoing messages, and manage the menu stack.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is expected: the constructor stores itself in instance, and readResource and
 * mapKeyCode call through it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;

    public static TextInputCanvas textInput;

    public static Displayable currentDisplayable;

    public static Font font;

    public static int fontHeight;

    public static Graphics bufferGraphics;

    public static int screenWidth;

    public static int screenHeight;

    public static int twoCharWidth;

    /**
     * Incremented once per frame by run; key and pointer input is ignored while it is still zero,
     * and it is passed as the time stamp to every getAndTouch call.
     */
    public static volatile int tickCount;

    public static MIDlet midlet;

    public static Display display;

    public static String loginTarget;

    public static int sessionKey;

    /**
     * Incoming command lines, consumed each frame by the handleCommands methods of the current
     * screen and of gameView.
     */
    public static Vector messageQueue;

    /**
     * Lines waiting to go out; sendMessage starts a TunnelClient whenever one is queued and no
     * networkThread exists.
     */
    public static Vector outgoingMessages;

    /**
     * Holds -1000 when no key is pending; the screens' keyPressed methods return the key that is
     * left, which is written back here each frame.
     */
    public static volatile int lastKey;

    public static volatile boolean keyHeld;

    /**
     * Set to a fresh two-element array on each press; the screens' pointerPressed methods return
     * what remains, and handleKeypadTouch clears it after a hit.
     */
    public static volatile int[] pointerPos;

    public static volatile int[] pointerDown;

    public static volatile int[] lastPointer;

    public static volatile boolean repeatTap;

    /**
     * Counts frames since the last tap that was not a repeat, capped by run at 21, so a tap within
     * 10 frames at nearly the same spot counts as a repeat.
     */
    public static volatile int pointerIdleTicks;

    public static volatile int pointerHeldTicks;

    public static Cache resourceCache;

    public static Renderable currentScreen;

    public CoverScreen mainScreen;

    public static ChatScreen gameView;

    public static String sessionId;

    public static TunnelClient networkThread;

    public static Random random;

    public static volatile boolean inputLocked;

    public static Stack menuStack;

    public static Cache settings;

    /**
     * Checked before settings for '\034' lookups, and never written to the record store.
     */
    public static Cache tempSettings;

    /**
     * Negative when no reply is awaited; while it is zero or more, key presses and taps are
     * dropped. While positive, it also sets the position of the progress bar drawn by run.
     */
    public static int waitTicks;

    public static Cache imageCache;

    public static String[] faceNames;

    public static String[] bodyNames;

    public static String[] codeNames;

    public static String[] tagNames;

    public static int connectionMode;

    /**
     * One colour for each nested outline drawn by drawButton, outermost first.
     */
    public static final int[] buttonColors;

    public static Image screenBuffer;

    public static Image cornerImage;

    public Image arrowImage;

    public Image iconImage;

    public Image numberImage;

    public Image signImage;

    public static Image cardImage;

    public static Image rollImage;

    public static boolean pausedFlag;

    public static byte nameDisplayMode;

    public static boolean hideBattleNames;

    public static boolean autoBattle;

    public static String pendingMapName;

    public static byte[] pendingMapData;

    public Vector pendingMessages;

    public static volatile long requestSerial;

    public static String[] hostList;

    public static String[] serverList;

    public static boolean bootDone;

    public static Cache dataCache;

    public static boolean stopped;

    public static int shiftSeed;

    public static volatile byte[] scratchBytes;

    /**
     * Keypad order for handleKeypadTouch: index 10 is '*' and index 11 is '#', and both get
     * special handling there.
     */
    public static final int[] keyMap;

    public static String lastLoginId;

    /**
     * Countdown shown as login progress while waitTicks is positive; -1 hides it.
     */
    public static int loginProgress;

    /**
     * Frames of screen shake left; paint picks new random offsets while this counts down.
     */
    public static int shakeFrames;

    public static int pauseFrames;

    public static int shakeX;

    public static int shakeY;

    /**
     * -1 when idle; set to 1 on a '*' press and raised each held frame by run, which decides
     * between a short tap and a long press.
     */
    public static int pressTimer;

    public static int pendingKeyCode;

    public static String errorContext;

    public static int lineHeight;

    public static boolean blockInput;

    public static boolean mapPending;

    public static boolean sessionActive;

    /**
     * Sets all the shared static state before the loop thread starts, because run and the input
     * callbacks read it at once. The buffer is a fixed 240x320 size, whatever the real display
     * size.
     */
    public GameCanvas(MIDlet midlet, Display display) {
        setFullScreenMode(true);
        settings = new Cache();
        tempSettings = new Cache();
        GameCanvas.midlet = midlet;
        GameCanvas.display = display;
        instance = this;
        currentDisplayable = this;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        lineHeight = fontHeight + 2; // the height of a RichTextLayout row
        screenWidth = 240;
        screenHeight = 320;
        // Width of a two-character sample string, kept for layouts that measure in pairs of wide
        // glyphs.
        twoCharWidth = font.stringWidth("博学");
        screenBuffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = screenBuffer.getGraphics();
        bufferGraphics.setFont(font);
        imageCache = new Cache();
        outgoingMessages = new Vector();
        menuStack = new Stack();
        random = new Random();
        this.pendingMessages = new Vector();
        // Sentinel meaning no key is pending; the static block does not set it.
        lastKey = -1000;
        scratchBytes = new byte[4];
        loadImage("p");
        this.arrowImage = loadImage("arr");
        this.iconImage = loadImage("ico");
        this.numberImage = loadImage("num");
        this.signImage = loadImage("si");
        cornerImage = loadImage("corner1");
        rollImage = loadImage("roll");
        cardImage = loadImage("cardArr");
        (new Thread(this)).start();
    }

    /**
     * Draws the frame that run already rendered. The shake offsets are picked at the end of this
     * call and used by the next call. While pauseFrames counts down, the offsets stay frozen and
     * the shake countdown waits.
     */
    public final void paint(Graphics g) {
        // paint's Graphics starts untranslated each time: the shake offset goes into the draw
        g.drawImage(screenBuffer, shakeX, shakeY, 0);
        if (pauseFrames > 0) {
            pauseFrames--;
            return;
        }
        if (shakeFrames > 0) {
            shakeFrames--;
            g.translate(-shakeX, -shakeY);
            // nextInt() % 4 can be negative, so each offset falls in -3..3.
            shakeX = random.nextInt() % 4;
            shakeY = random.nextInt() % 4;
            if (shakeFrames != 0) {
                g.translate(shakeX, shakeY);
            } else {
                shakeX = 0;
                shakeY = 0;
            }
        }
    }

    /**
     * '*' is held back so that a short tap and a long press can act differently. It becomes
     * lastKey only in keyReleased, if it was released before pressTimer reached 10. run handles
     * the long press at 14. A release at 10 to 13 does nothing.
     */
    public final void keyPressed(int key) {
        if (waitTicks >= 0 || tickCount <= 0 || inputLocked)
            return;
        if (key != Canvas.KEY_STAR)
            lastKey = key;
        keyHeld = true;
        if (key == Canvas.KEY_STAR)
            pressTimer = 1;
    }

    /**
     * The release is always accepted, even while input is blocked, so keyHeld cannot stay stuck
     * after a press that was accepted.
     */
    public final void keyReleased(int key) {
        keyHeld = false;
        if (key == Canvas.KEY_STAR) {
            if (pressTimer < 10 && pressTimer > 0)
                lastKey = Canvas.KEY_STAR;
            pressTimer = -1;
        }
    }

    /**
     * pointerDown shares the same array as pointerPos. pointerPos may later be cleared by a screen
     * while pointerDown stays set, so the frames held are still counted.
     */
    public final void pointerPressed(int x, int y) {
        if (waitTicks >= 0 || tickCount <= 0 || inputLocked)
            return;
        pointerPos = new int[2];
        pointerPos[0] = x;
        pointerPos[1] = y;
        pointerDown = pointerPos;
        keyHeld = true;
        pointerHeldTicks = 0;
        // A repeat tap does not move lastPointer or reset pointerIdleTicks. So a run of taps close
        // together is measured against the first tap of the run.
        if (Math.abs(pointerPos[0] - lastPointer[0]) <= 5 && Math.abs(pointerPos[1] - lastPointer[1]) <= 5 && pointerIdleTicks <= 10) {
            repeatTap = true;
            return;
        }
        lastPointer[0] = pointerPos[0];
        lastPointer[1] = pointerPos[1];
        repeatTap = false;
        pointerIdleTicks = 0;
    }

    /**
     * Finishes a '*' that was tapped on the on-screen keypad. handleKeypadTouch sets
     * pendingKeyCode and pressTimer, and a short tap is delivered here straight to the battle
     * screen or the chat view.
     */
    public final void pointerReleased(int x, int y) {
        keyHeld = false;
        pointerDown = null;
        if (pendingKeyCode == Canvas.KEY_STAR) {
            if (pressTimer < 10 && pressTimer > 0) {
                if (currentScreen instanceof BattleScreen) {
                    currentScreen.keyPressed(Canvas.KEY_STAR);
                } else {
                    gameView.keyPressed(Canvas.KEY_STAR);
                }
            }
            pendingKeyCode = -1;
            pressTimer = -1;
        }
    }

    /**
     * Bounds are inclusive, so the area covers width+1 by height+1 pixels.
     */
    public static boolean isInRect(int[] pointer, int x, int y, int width, int height) {
        return pointer[0] >= x && pointer[0] <= x + width && pointer[1] >= y && pointer[1] <= y + height;
    }

    public static boolean isInLeftButton(int[] pointer) {
        // Covers x 0..50 and y from screenHeight-20 to screenHeight+10, so the zone reaches below
        // the drawn buffer.
        return isInRect(pointer, 0, screenHeight - 20, 50, 30);
    }

    public static boolean isInRightButton(int[] pointer) {
        return isInRect(pointer, 190, screenHeight - 20, 50, 30);
    }

    /**
     * Expects pointerPos to be non-null. The keypad has two rows of six 40x30 cells, starting at y
     * = screenHeight. For example, a tap at (85, screenHeight+35) misses the first row and matches
     * index 8, which sends KEY_NUM9 to screen. On a shared edge the lower index wins.
     */
    public static boolean handleKeypadTouch(Renderable screen) {
        for (int i = 0; i < keyMap.length; i++) {
            int yOffset = (i < 6) ? 0 : 30;
            if (isInRect(pointerPos, i % 6 * 40, screenHeight + yOffset, 40, 30)) {
                int key = keyMap[i];
                if (i == 10) {
                    pendingKeyCode = key;
                    pressTimer = 1;
                } else if (i == 11) {
                    gameView.keyPressed(key);
                } else {
                    screen.keyPressed(key);
                }
                pointerPos = null;
                return true;
            }
        }
        return false;
    }

    public static void setCurrentDisplayable(Displayable displayable) {
        display.setCurrent(displayable);
        currentDisplayable = displayable;
    }

    /**
     * Writes every entry as a "key:value" line ending in byte 10, UTF-8 encoded, into record 1 of
     * the store. Values must be Strings or the cast fails. Any failure returns false, and the
     * store is still closed in finally.
     */
    public static boolean saveSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("ndshx", true);
            byte[] data = new byte[0];
            Enumeration keys = settings.keyEnumeration();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = (String) settings.getAndTouch(key, tickCount);
                byte[] line = (key + ":" + value).getBytes("UTF-8");
                // Grows the buffer by one line at a time; the extra byte holds the line
                // terminator.
                byte[] temp = new byte[data.length + line.length + 1];
                System.arraycopy(data, 0, temp, 0, data.length);
                System.arraycopy(line, 0, temp, data.length, line.length);
                temp[temp.length - 1] = 10;
                data = temp;
            }
            // A record store's first record id is 1, so an empty store gets record 1 through
            // addRecord.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception exception) {}
        }
        return true;
    }

    /**
     * Reads back what saveSettings wrote. Empty lines are skipped, and bytes after the last
     * newline are ignored. A key ends at the first colon, so values may contain colons but keys
     * cannot. A line with no colon throws, and the lines after it are not loaded.
     */
    public static void loadSettings() {
        RecordStore store = null;
        if (settings == null)
            settings = new Cache();
        try {
            store = RecordStore.openRecordStore("ndshx", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                int start = 0;
                for (int i = 0; i < data.length; i++) {
                    if (data[i] == 10) {
                        if (i > start) {
                            byte[] line = new byte[i - start];
                            System.arraycopy(data, start, line, 0, line.length);
                            String entry = new String(line, "UTF-8");
                            int colon = entry.indexOf(":");
                            String key = entry.substring(0, colon);
                            String value = entry.substring(colon + 1);
                            settings.put(key, value);
                        }
                        start = i + 1;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception exception) {}
        }
    }

    /**
     * Returns the whole resource, or null if it is missing or reading fails. A missing resource
     * makes read throw on the null stream, and that exception is caught.
     */
    public static byte[] readResource(String path) {
        InputStream inputStream = null;
        ByteArrayOutputStream output = null;
        try {
            byte[] buffer = new byte[1024];
            inputStream = instance.getClass().getResourceAsStream(path);
            output = new ByteArrayOutputStream();
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(buffer)) != -1)
                output.write(buffer, 0, bytesRead);
            return output.toByteArray();
        } catch (Exception exception) {
            return null;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception exception) {}
        }
    }

    /**
     * Splits the decoded list.dat into lines. Each empty line closes one section, in order: face
     * names, body names, code names, tag names, then key/value pairs put into settings. Lines
     * after the last empty line are never stored. Exceptions reach run, which ends the app.
     */
    private static void loadListData() throws Exception {
        byte[] data = readResource("/t/list.dat");
        decryptBytes(data, (byte)(data.length & 0xFF));
        int index = 0;
        Vector vector = new Vector();
        int section = 0;
        while (index < data.length) {
            int endPos;
            for (endPos = index; endPos < data.length && data[endPos] != 10; endPos++);
            // An empty line closes the current section
            if (endPos == index) {
                index++;
                if (section == 0) {
                    faceNames = new String[vector.size()];
                    vector.copyInto(faceNames);
                } else if (section == 1) {
                    bodyNames = new String[vector.size()];
                    vector.copyInto(bodyNames);
                } else if (section == 2) {
                    // Pads the code names with 28 generated entries. For example, with 51 loaded
                    // names, indices 51..78 get "x0" through "x27".
                    codeNames = new String[vector.size() + 28];
                    vector.copyInto(codeNames);
                    for (int k = vector.size(); k < codeNames.length; k++)
                        codeNames[k] = "x" + (k - 51);
                } else if (section == 3) {
                    tagNames = new String[vector.size()];
                    vector.copyInto(tagNames);
                } else if (section == 4) {
                    // Entries are read in pairs, so an odd count throws on the last value.
                    for (int i = 0; i < vector.size(); i += 2) {
                        String key = (String)vector.elementAt(i);
                        String value = (String)vector.elementAt(i + 1);
                        settings.put(key, value);
                    }
                }
                vector.removeAllElements();
                section++;
                continue;
            }
            byte[] line = new byte[endPos - index];
            System.arraycopy(data, index, line, 0, line.length);
            vector.addElement(new String(line, "UTF-8"));
            index = endPos + 1;
        }
    }

    /**
     * Returns null when the resource is missing or cannot be decoded. The mask is the low byte of
     * the length, the same seed encryptBytes uses.
     */
    public static Image loadImage(String name) {
        try {
            String path = "/csys/" + name + ".dat";
            byte[] data = readResource(path);
            decryptBytes(data, (byte)(data.length & 0xFF));
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * On a cache miss, loads the image and puts it into imageCache under its name.
     */
    public static Image getCachedImage(String name) {
        Image image = (Image)imageCache.getAndTouch(name, tickCount);
        if (image == null) {
            image = loadImage(name);
            imageCache.put(name, image);
        }
        return image;
    }

    /**
     * Expects pendingMapName to be set. Sends the names of all cached resources plus the pending
     * one, comma-separated, and then caches the pending data under that name. With no stored
     * "#maps", the count sent is "60".
     */
    public static void sendChannelList() {
        StringBuffer channels = new StringBuffer();
        Enumeration keys = resourceCache.keyEnumeration();
        while (keys.hasMoreElements()) {
            channels.append((String)keys.nextElement());
            channels.append(",");
        }
        if (!resourceCache.containsKey(pendingMapName))
            channels.append(pendingMapName);
        resourceCache.put(pendingMapName, pendingMapData);
        String map = (String)settings.getAndTouch("#maps", tickCount);
        if (map == null)
            map = "60";
        sendMessage("#maps " + map + " " + channels.toString());
        pendingMapName = null;
        pendingMapData = null;
    }

    /**
     * The icon sheet has nine 16x16 cells per row. For example, idx 20 is column 2 and row 2, so
     * the sheet is drawn shifted by (32, 32). A negative idx draws nothing.
     */
    public final void drawIcon(Graphics g, int x, int y, int idx) {
        if (idx > -1) {
            g.setClip(x, y, 16, 16);
            g.drawImage(this.iconImage, x - idx % 9 * 16, y - idx / 9 * 16, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Cells are 9x9 in one row; the clip is left set to the cell.
     */
    public final void drawSign(Graphics g, int x, int y, int sign) {
        g.setClip(x, y, 9, 9);
        g.drawImage(this.signImage, x - sign * 9, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * dir 1 shows the first 17-pixel cell and dir 0 the second.
     */
    public final void drawArrow(Graphics g, int x, int y, int dir) {
        g.setClip(x, y, 17, 10);
        g.drawImage(this.arrowImage, x - (1 - dir) * 17, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawCounter(Graphics g, int x, int y, int index) {
        g.setClip(x, y, 7, 11);
        g.drawImage(getCachedImage("n5"), x - index * 7, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * With both labels and showBackground set, draws one bar across the full width. Otherwise each
     * label gets its own button, 20 pixels wider than its text, placed against its screen edge.
     */
    public final void drawSoftKeys(Graphics g, String leftLabel, String rightLabel, boolean showBackground) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (leftLabel != null && rightLabel != null && showBackground) {
            drawButton(g, 0, screenHeight - 24, screenWidth, 24);
            drawOutlinedText(g, leftLabel, 9, screenHeight - 19 + 1 - 0, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText(g, rightLabel, screenWidth - 8, screenHeight - 19 - 0, Graphics.TOP | Graphics.RIGHT);
        } else {
            if (leftLabel != null) {
                int width = font.stringWidth(leftLabel);
                drawButton(g, 0, screenHeight - 24, width + 20, 24);
                g.setColor(0x140901);
                drawOutlinedText(g, leftLabel, 13, screenHeight - 20 - 0, Graphics.TOP | Graphics.LEFT);
            }
            if (rightLabel != null) {
                int width = font.stringWidth(rightLabel);
                drawButton(g, screenWidth - width - 23, screenHeight - 24, width + 20, 24);
                g.setColor(0x140901);
                drawOutlinedText(g, rightLabel, screenWidth - width - 13, screenHeight - 20 - 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the image in 32-pixel strips, with each copy placed 2 pixels above its strip. For
     * example, a height of 70 gives two full strips and a 6-pixel remainder. Screens wider than
     * 176 get a second copy at x+176.
     */
    public final void drawTiledBackground(Graphics g, String imageName, int x, int y, int width, int height) {
        for (int i = 0; i < height / 32; i++) {
            g.setClip(x, y, width, 32);
            g.drawImage(getCachedImage(imageName), x, y - 2, Graphics.TOP | Graphics.LEFT);
            if (screenWidth > 176)
                g.drawImage(getCachedImage(imageName), x + 176, y - 2, Graphics.TOP | Graphics.LEFT);
            y += 32;
        }
        if (height % 32 != 0) {
            g.setClip(x, y, width, height % 32);
            g.drawImage(getCachedImage(imageName), x, y - 2, Graphics.TOP | Graphics.LEFT);
            if (screenWidth > 176)
                g.drawImage(getCachedImage(imageName), x + 176, y - 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The button is drawn 2 pixels higher and 4 taller than asked. The fill is inset 3 pixels on
     * each side. drawTiledBackground resets the clip to the full screen, so the outlines after it
     * are not clipped to the button.
     */
    public final void drawButton(Graphics g, int x, int y, int width, int height) {
        y -= 2;
        height += 4;
        int padding = 6;
        g.setClip(x, y, width, height);
        drawTiledBackground(g, "touc", x + padding / 2, y + padding / 2, width - padding, height - padding);
        int ox = x;
        int oy = y;
        int ow = width + 1;
        int oh = height + 1;
        int arcWidth = 17;
        int arcHeight = 12;
        // Nested rounded borders, each one pixel further inside
        for (int j = 0; j < buttonColors.length; ) {
            g.setColor(buttonColors[j]);
            ow -= 2;
            oh -= 2;
            arcWidth -= 2;
            arcHeight -= 2;
            StringUtil.drawRoundRect(g, ox++, oy++, ow, oh, arcWidth, arcHeight);
            j++;
        }
        StringUtil.drawBorderedRect(g, cornerImage, x, y, width, height);
    }

    /**
     * Glyph cells are 8x11, but each glyph advances only 7 pixels. yOffset picks the row of the
     * sheet. alignWidth right-aligns by shifting 8 pixels for each missing character: "42" with
     * alignWidth 4 starts 16 pixels further right. Characters without a glyph still take up space.
     */
    public final void drawNumber(Graphics g, int x, int y, String text, int yOffset, int alignWidth) {
        if (alignWidth > 0)
            x += (alignWidth - text.length()) * 8;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            g.setClip(x, y, 8, 11);
            if (c >= '0' && c <= '9') {
                g.drawImage(this.numberImage, x - 8 * (c - 48), y - 11 * yOffset, Graphics.TOP | Graphics.LEFT);
            } else if (c == '-') {
                g.drawImage(this.numberImage, x - 80, y - 11 * yOffset, Graphics.TOP | Graphics.LEFT);
            } else if (c == '+') {
                g.drawImage(this.numberImage, x - 88, y - 11 * yOffset, Graphics.TOP | Graphics.LEFT);
            } else if (c == ':') {
                g.drawImage(this.numberImage, x - 88, y - 11 * yOffset, Graphics.TOP | Graphics.LEFT);
            }
            x += 7;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The clip is one text row high across the full width, and it is left there.
     */
    public static void drawText(Graphics g, int x, int y, String text, int color, int anchor) {
        g.setClip(0, y, screenWidth, fontHeight);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * spriteId 0 draws the player's own graphic with the player's parameters. Nothing is drawn
     * unless playAnim is set, and the result is always 0.
     */
    public static int drawSprite(Graphics g, int x, int y, int spriteId, int animId, boolean playAnim) {
        if (playAnim) {
            if (spriteId == 0) {
                Animation spt = SpriteLoader.lookup(GameMap.player.graphicId);
                if (spt != null)
                    spt.drawSequence(g, GameMap.player.animParams, x, y, 0, tickCount);
            } else {
                Animation spt = SpriteLoader.lookup(spriteId);
                if (spt != null)
                    spt.drawSequence(g, new int[] { spriteId, animId, 0, 0, 0, 0, 0 }, x, y, 0, tickCount);
            }
        }
        return 0;
    }

    /**
     * Looks for key (with "_" added if absent) in the config. The section runs up to the next '#',
     * and the search starts at idx+2 so the key's own leading '#' is skipped. For
     * "...#k1_hA|hB#..." and key "#k1", hostList becomes {"A","B"}. serverList ends up holding
     * only the Heart-Server property or its fallback. Returns false when the key is absent,
     * leaving both lists unchanged.
     */
    private static boolean parseServerConfig(String configString, String key) {
        if (!key.endsWith("_"))
            key = key + "_";
        int idx = configString.indexOf(key);
        if (idx < 0)
            return false;
        int endIdx = configString.indexOf("#", idx + 2);
        if (endIdx < 0)
            endIdx = configString.length();
        String config = configString.substring(idx + key.length(), endIdx);
        Vector servers = new Vector();
        Vector hosts = new Vector();
        StringUtil.tokenize(config, 0, "|");
        String argument;
        while ((argument = StringUtil.nextToken()) != null) {
            // Each token's first character is its type, and the rest is its value; an empty token
            // throws here.
            char type = argument.charAt(0);
            String value = argument.substring(1);
            if (type == 's') {
                servers.addElement(value);
            } else if (type == 'h') {
                hosts.addElement(value);
            }
        }
        hostList = new String[hosts.size()];
        hosts.copyInto(hostList);
        servers.removeAllElements();
        servers.addElement(appProperty("Heart-Server", "203.0.113.10:5926"));
        serverList = new String[servers.size()];
        servers.copyInto(serverList);
        return true;
    }

    /** A JAD/manifest attribute, or the fallback when the MIDlet has none. */
    public static String appProperty(String key, String fallback) {
        String value = midlet.getAppProperty(key);
        return value != null ? value : fallback;
    }

    /**
     * The first character selects the route: \033 delivers locally, \034 answers
     * from the cached settings or asks the server, the rest is sent out.
     */
    public static void sendMessage(String message) {
        char command = message.charAt(0);
        if (command == '\033') {
            if (message.length() > 1)
                messageQueue.addElement(message.substring(1));
            return;
        }
        if (command == '\034') {
            String result = (String)tempSettings.getAndTouch(message.substring(1), tickCount);
            if (result == null)
                result = (String)settings.getAndTouch(message.substring(1), tickCount);
            if (result != null) {
                messageQueue.addElement(result);
                return;
            }
            outgoingMessages.addElement("cache " + message.substring(1));
            waitTicks = 60;
        } else if (command == '~') {
            outgoingMessages.addElement(message.substring(1));
            waitTicks = 60;
        } else if (command == '`') {
            outgoingMessages.addElement(message.substring(1));
            waitTicks = 201;
        } else {
            outgoingMessages.addElement(message);
        }
        // A new TunnelClient starts only when none exists. If loginTarget holds a '#' after its
        // first character and that section is found in the "newproxy" setting, hostList and
        // serverList are filled before the start.
        if (networkThread == null && outgoingMessages.size() > 0) {
            String configString = (String)settings.getAndTouch("newproxy", tickCount);
            if (loginTarget != null) {
                int markerIdx = loginTarget.indexOf("#");
                if (markerIdx > 0 && parseServerConfig(configString, loginTarget.substring(markerIdx))) {
                    networkThread = new TunnelClient();
                    networkThread.start();
                    return;
                }
            }
            networkThread = new TunnelClient();
            networkThread.start();
        }
    }

    /**
     * Builds menu markup with one entry per channel. Each entry's command starts with \033, so
     * sending it through sendMessage queues it locally.
     */
    public static String buildChannelMenu() {
        String menu = "<menu(g:a)(t:c)(tou:5)(c:[1]开启频道|[2]关闭频道|[3]返回)>{x20}频道开关{x20}";
        for (int i = 0; i < ChatChannels.enabled.length; i++)
            menu = menu + "|[" + "\033chl" + i + "]" + gameView.channels.names[i] + (ChatChannels.enabled[i] ? "          已开启" : "          已关闭") + "\030z";
        return menu;
    }

    /**
     * Only a stored "0" disables a channel; a missing entry leaves it enabled.
     */
    public static void loadChannelStates() {
        for (int i = 0; i < ChatChannels.enabled.length; i++) {
            if ("0".equals(settings.getAndTouch("channelopen" + i, tickCount))) {
                ChatChannels.enabled[i] = false;
                continue;
            }
            ChatChannels.enabled[i] = true;
        }
    }

    /**
     * Writes each state as "1" or "0" and saves at once.
     */
    public static void saveChannelStates() {
        for (int i = 0; i < ChatChannels.enabled.length; i++)
            settings.put("channelopen" + i, ChatChannels.enabled[i] ? "1" : "0");
        saveSettings();
    }

    /**
     * Four black copies one pixel off in each direction make the outline, and the white text goes
     * on top.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Runs for the whole life of the app. After startup it loops until stopped is set. An
     * exception shows an alert with errorContext. Either way, the method ends by clearing
     * networkThread and destroying the MIDlet.
     */
    public final void run() {
        try {
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            Image splash = loadImage("first");
            bufferGraphics.drawImage(splash, screenWidth / 2 - splash.getWidth() / 2, screenHeight / 2 - splash.getHeight() / 2 - 19, Graphics.TOP | Graphics.LEFT);
            repaint();
            serviceRepaints();
            Thread.sleep(1000L);
            // The list defaults go into settings before the stored record is loaded, so stored
            // entries are put after them.
            loadListData();
            loadSettings();
            String levelStr = (String)settings.getAndTouch("setting", tickCount);
            if (levelStr != null)
                connectionMode = Integer.parseInt(levelStr);
            gameView = new ChatScreen();
            this.mainScreen = new CoverScreen();
            currentScreen = this.mainScreen;
            // The chat view gets input before the current screen. A nonzero result from the
            // current screen's handleCommands means it consumed the frame: its input handling and
            // the chat view's commands are then skipped.
            while (!stopped) {
                if (pointerIdleTicks <= 20)
                    pointerIdleTicks++;
                if (pointerDown != null) {
                    pointerHeldTicks++;
                } else {
                    pointerHeldTicks = 0;
                }
                // Holding '*' long enough toggles a display option
                if (pressTimer > 0) {
                    if (keyHeld)
                        pressTimer++;
                    if (pressTimer >= 14) {
                        if (currentScreen instanceof BattleScreen) {
                            BattleScreen.skipEffectDownloads = !BattleScreen.skipEffectDownloads;
                            messageQueue.addElement(BattleScreen.skipEffectDownloads ? "<pmg>关闭了战斗特效的下载，长按*键开启" : "<pmg>打开了战斗特效的下载，长按*键关闭");
                        } else {
                            GameMap.hideOtherPlayers = !GameMap.hideOtherPlayers;
                            messageQueue.addElement(GameMap.hideOtherPlayers ? "<pmg>关闭了其他玩家的显示，长按*键开启" : "<pmg>打开了其他玩家的显示，长按*键关闭");
                        }
                        pressTimer = -1;
                    }
                }
                tickCount++;
                long frameStart = System.currentTimeMillis();
                byte processed = 0;
                if (pointerPos != null || pointerDown != null)
                    pointerPos = gameView.pointerPressed(pointerPos);
                if (lastKey != -1000)
                    lastKey = gameView.keyPressed(lastKey);
                if (currentScreen != null) {
                    processed = currentScreen.handleCommands(messageQueue);
                    if (processed == 0)
                        pointerPos = currentScreen.pointerPressed(pointerPos);
                    if (processed == 0)
                        lastKey = currentScreen.keyPressed(lastKey);
                }
                if (processed == 0)
                    gameView.handleCommands(messageQueue);
                if (currentDisplayable == this) {
                    bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                    if (currentScreen != null)
                        currentScreen.draw(bufferGraphics);
                    gameView.draw(bufferGraphics);
                    String statusMessage = "";
                    // The bar advances 5 pixels per frame and wraps back to 5 once it passes
                    // screenWidth+60, which is 300 here.
                    if (waitTicks > 0) {
                        TransitionScreen.drawProgressBar(bufferGraphics, 49, screenHeight - 50, waitTicks);
                        waitTicks += 5;
                        if (waitTicks > screenWidth + 60)
                            waitTicks = 5;
                        if (loginProgress >= 0 && connectionMode > 1) {
                            if (loginProgress > 133) {
                                statusMessage = "再次尝试登录！";
                            } else if (loginProgress >= 0) {
                                // Shows loginProgress/10, so a value of 120 shows 12. Above 133, a
                                // fixed message is shown instead.
                                statusMessage = "登录中...." + loginProgress * 100 / 1000;
                            }
                            drawOutlinedText(bufferGraphics, statusMessage, screenWidth / 2, screenHeight * 3 / 4 + 6, Graphics.TOP | Graphics.HCENTER);
                            if (loginProgress > 0)
                                loginProgress--;
                        }
                    } else {
                        loginProgress = -1;
                    }
                }
                repaint();
                serviceRepaints();
                long frameTime = System.currentTimeMillis() - frameStart;
                // Pads each frame to at least 90 ms; a slower frame still sleeps 10 ms.
                if (frameTime < 90L) {
                    Thread.sleep(90L - frameTime);
                    continue;
                }
                Thread.sleep(10L);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Alert alert = new Alert("show");
            alert.setTimeout(Alert.FOREVER);
            alert.setString("  Core.run error: " + errorContext + "   " + ex.toString());
            display.setCurrent(alert, this);
        }
        networkThread = null;
        midlet.notifyDestroyed();
    }

    /**
     * Clears networkThread, the resource cache and the queued lines, so the sendMessage call below
     * starts a new TunnelClient. The message has four lines: the auth line ("new" without stored
     * credentials), the version header, the "#maps" line and "#chs".
     */
    public static void sendLogin() {
        String lastId = lastLoginId;
        networkThread = null;
        gameView.loggedIn = false;
        resourceCache.clear();
        outgoingMessages.removeAllElements();
        String account = (String)settings.getAndTouch("usr", tickCount);
        String password = (String)settings.getAndTouch("pwd", tickCount);
        String header = getVersionString(null) + "." + (String)settings.getAndTouch("ver", tickCount) + "\035" + gameView.messenger.latestTime;
        String auth = "new";
        if (account != null && password != null)
            auth = account + "\037" + password + "\036ds";
        header = header + "\035";
        // The flag is "1" only when a non-empty lastLoginId differs from the stored lastID, or the
        // stored account differs from lastUsr. The current pair is stored right after, so the next
        // login sends "0".
        if (lastId != null && !lastId.equals("") && (!lastId.equals(settings.getAndTouch("lastID", tickCount)) || !account.equals(settings.getAndTouch("lastUsr", tickCount)))) {
            header = header + "1";
        } else {
            header = header + "0";
        }
        if (lastId != null && account != null && !"".equals(lastId)) {
            settings.put("lastID", lastId);
            settings.put("lastUsr", account);
        }
        if (lastId != null)
            header = header + "|" + lastId;
        String message = auth + "\n" + header;
        String map = (String)settings.getAndTouch("#maps", tickCount);
        if (map == null)
            map = "60";
        message = message + "\n#maps " + map + "\n#chs";
        sessionId = "";
        sessionKey = 0;
        sendMessage(message);
        waitTicks = 60;
    }

    /**
     * Replaces the part between the fourth and fifth dot of the bundled
     * version with the stored "uaver" value.
     */
    public static String getVersionString(String extraInfo) {
        byte[] versionData = readResource("/csys/ver.dat");
        decryptBytes(versionData, (byte)(versionData.length & 0xFF));
        String base = (new String(versionData)).trim();
        int dots = 0;
        int fourthDot = -1;
        int fifthDot = -1;
        for (int i = 0; i < base.length(); i++) {
            if (base.charAt(i) == '.') {
                dots++;
                if (dots == 4)
                    fourthDot = i;
                if (dots == 5) {
                    fifthDot = i;
                    break;
                }
            }
        }
        if (extraInfo != null)
            settings.put("uaver", extraInfo);
        String uaVersion = (String)settings.getAndTouch("uaver", tickCount);
        String version;
        if (fourthDot > 0 && fifthDot > 0) {
            version = base.substring(0, fourthDot) + "." + uaVersion + base.substring(fifthDot);
        } else if (fourthDot > 0 && fifthDot < 0) {
            version = base.substring(0, fourthDot) + "." + uaVersion;
        } else {
            version = base + "." + uaVersion;
        }
        return version;
    }

    /** Chains each byte with the previous encoded one, seeded by the length. */
    public static byte[] encryptBytes(byte[] data) {
        byte key = (byte)(data.length & 0xFF);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)(data[i] ^ key);
            key = data[i];
        }
        return data;
    }

    /** Undoes the chaining of encryptBytes in place. */
    public static void decryptBytes(byte[] data, byte mask) {
        for (int i = data.length - 1; i > 0; i--)
            data[i] = (byte)(data[i] ^ data[i - 1]);
        if (data.length > 0)
            data[0] = (byte)(data[0] ^ mask);
    }

    /**
     * Menus carry their level as "(g:x)": a deeper level is pushed, an equal one
     * replaces the top, a shallower one unwinds the stack first.
     */
    public static void pushMenu(String menu, char grade) {
        if (menuStack.empty()) {
            menuStack.addElement(menu);
            return;
        }
        if (grade == 'a') {
            menuStack.removeAllElements();
            menuStack.addElement(menu);
            return;
        }
        char currentGrade;
        do {
            if (menuStack.empty()) {
                menuStack.push(menu);
                return;
            }
            String current = (String)menuStack.peek();
            int gradeIdx = current.indexOf("(g:");
            if (gradeIdx != -1) {
                currentGrade = current.charAt(gradeIdx + 3);
            } else {
                currentGrade = 'a';
            }
            // A continue goes to the loop test, which fails in both this case and the equal case,
            // so each does one push and ends.
            if (grade > currentGrade) {
                menuStack.push(menu);
                continue;
            }
            if (grade == currentGrade) {
                menuStack.pop();
                menuStack.push(menu);
                continue;
            }
            menuStack.pop();
        } while (grade < currentGrade);
    }

    /**
     * Returns null when the sprite resource is missing.
     */
    public static Animation loadSprite(int id) {
        byte[] data = readResource("/c/" + id + ".spt");
        if (data != null)
            return new Animation(id, data);
        return null;
    }

    public static SpriteSheet loadSheet(int id) {
        byte[] data = readResource("/c/" + id + ".img");
        if (data != null)
            return new SpriteSheet(id, data);
        return null;
    }

    /**
     * The number keys 2, 4, 6, 8 and 5 map to the directions and fire before getGameAction is
     * asked. -6 and -7 pass through unchanged. An unknown key that makes getGameAction throw gives
     * -1.
     */
    public static int mapKeyCode(int key) {
        try {
            switch (key) {
                case Canvas.KEY_NUM2:
                    return Canvas.UP;
                case Canvas.KEY_NUM4:
                    return Canvas.LEFT;
                case Canvas.KEY_NUM6:
                    return Canvas.RIGHT;
                case Canvas.KEY_NUM8:
                    return Canvas.DOWN;
                case Canvas.KEY_NUM5:
                    return Canvas.FIRE;
                case -7:
                case -6:
                    return key;
            }
            return instance.getGameAction(key);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Draws a scroll track with the roll thumb inside it. For example, with height 100, a thumb 10
     * high, max 50 and value 25: 25*86/50 = 43, so the thumb sits at y+49. A max of zero or less
     * draws nothing, which also avoids dividing by zero.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int height, int max, int value) {
        if (max > 0) {
            g.setColor(0x97BBC3);
            g.drawRoundRect(x, y, 8, height, 8, 8);
            g.setColor(0);
            g.drawRoundRect(x + 1, y + 2, 6, height - 5, 2, 2);
            int thumbY = y + 6 + value * (height - 4 - rollImage.getHeight()) / max;
            g.drawImage(rollImage, x + 2, thumbY, 0);
        }
    }

    static {
        messageQueue = new Vector();
        outgoingMessages = new Vector();
        lastPointer = new int[2];
        // Starting high means the first tap can never be taken as a repeat.
        pointerIdleTicks = 1000;
        pointerHeldTicks = 1000;
        resourceCache = new Cache(16);
        sessionId = "";
        // -1 means no reply is awaited, so input is accepted from the first frame.
        waitTicks = -1;
        connectionMode = 2;
        buttonColors = new int[] { 0xC4D6D8, 0x293441, 0xD1E8EA, 0x293541 };
        requestSerial = 1L;
        dataCache = new Cache(20);
        stopped = false;
        shiftSeed = 0;
        keyMap = new int[] { Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_POUND };
        pressTimer = -1;
    }
}
