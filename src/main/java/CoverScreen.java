/*
 * Runs the game's title screen: a scrolling scene of island, water, mountain, bird and tree
 * layers, a five-row menu, and two character pickers. Key and pointer input come in through
 * keyPressed and pointerPressed. Reply strings come in through handleCommands and handleMessage.
 * Together they switch the static mode between 0 (menu), 60 (two-slot creation view) and 80
 * (three-slot carousel filled from a charset reply). Every draw call moves coordinates kept in the
 * shared positions array, so motion advances once per rendered frame. The constructor loads all
 * images and seeds those coordinates, so it must run before draw.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CoverScreen implements Renderable {

    /**
     * Current view: 0 is the menu, 60 the two-slot creation view, 80 the carousel; input and
     * drawing treat 110 the same as 60.
     */
    public static int mode;
    public Image selectionImage;
    public Image backgroundImage;
    public Image coverMenuImage;
    public Image registImage;
    public Image quickEnterImage;
    public Image cloudImage;
    public Image logoImage;
    public Image birdImage;
    public Image mountImage;
    public Image islandImage;
    public Image treeImage;
    public Image waterImage;
    // x/y pairs: background layers in slots 0..7, character slots in 8..10
    public int[] positions = new int[22];
    /**
     * Vertical bobbing direction per character slot, indexed by slot minus 8; true means the slot
     * moves up (y decreases) in drawAnimatedCharacter.
     */
    public boolean[] directions = new boolean[3];
    /**
     * Set by the constructor when a stored account exists; it picks the quick-enter menu image and
     * adds the account to the connection popup.
     */
    public boolean hasAccount = false;
    /**
     * Menu row 0..4. handleMessage also reads it when a "setted" reply arrives, to decide what
     * that confirmation triggers.
     */
    public static int selectedOption;
    /**
     * Up to three characters, indexed by slot minus 8; a null entry is drawn as an empty slot.
     */
    public SpriteLoader[] characters;
    public int characterCount;
    public String playerName;
    /**
     * Last charset reply, kept so the right soft key in the creation view can rebuild the carousel
     * from it.
     */
    public String charsetMessage;
    /**
     * Set when a create reply carries a space; after that, confirming in the creation view sends
     * the slot number instead of asking for a name.
     */
    public boolean created;
    public String versionPrefix;
    /**
     * Frames left in a carousel slide. Each left/right press sets it to 9, and further presses are
     * ignored until it counts back to 0.
     */
    public int switchCountdown;
    /**
     * Playback counter for the front character's sequence: the frame shown is frameCount minus
     * framesRemaining, and the counter runs down to -20 before restarting.
     */
    public int framesRemaining;
    public int frameCount;
    /**
     * Direction of the current carousel slide, which chooses the step signs passed to
     * placeCharacter in draw.
     */
    public boolean facingRight;
    public int selectedCharacter;
    /**
     * Selection at the start of a slide, used as the rotation base while the three slots move;
     * draw sets it to selectedCharacter when the slide ends.
     */
    public int focusIndex;
    public int upperSlotY;
    public int lowerSlotY;
    /**
     * Last tapped menu row or character slot; a second tap on the same one acts as confirm.
     */
    public int lastOption;
    public Random random;

    /**
     * Creates the screen in menu mode; it reads the stored account and loads images by name
     * through GameCanvas.
     */
    public CoverScreen() {
        upperSlotY = GameCanvas.screenHeight / 2;
        lowerSlotY = 3 * GameCanvas.screenHeight / 4;
        lastOption = 0;
        random = new Random();
        // Keeps the version text before its first dot, e.g. "2.1.3" gives "2".
        if (versionPrefix == null) {
            String version;
            int dot = (version = GameCanvas.getVersionString(null)).indexOf(".");
            versionPrefix = version.substring(0, dot);
        }
        
        coverMenuImage = GameCanvas.loadImage("coverMenu");
        registImage = GameCanvas.loadImage("regist");
        quickEnterImage = GameCanvas.loadImage("quickEnter");
        selectionImage = GameCanvas.loadImage("sel");
        backgroundImage = GameCanvas.loadImage("cgBack");
        logoImage = GameCanvas.loadImage("logo");
        
        // Fixes the logical screen at 240x320; every layer start position below is computed from
        // these values.
        GameCanvas.screenWidth = 240;
        GameCanvas.screenHeight = 320;
        
        birdImage = GameCanvas.loadImage("cgBird");
        mountImage = GameCanvas.loadImage("cgMount");
        islandImage = GameCanvas.loadImage("cgIsland");
        treeImage = GameCanvas.loadImage("cgTree");
        waterImage = GameCanvas.loadImage("cgWater");
        
        // Each even/odd pair is the x/y of one scrolling layer, in the order used by
        // drawBackground and draw: island, water, two mountain copies side by side, the bird
        // positions (e.g. layer 4 starts at 120,220), then the tree at the right edge.
        positions[0] = GameCanvas.screenWidth - islandImage.getWidth() - 10;
        positions[1] = 7;
        positions[2] = GameCanvas.screenWidth - islandImage.getWidth() + 23;
        positions[3] = 60;
        positions[4] = 0;
        positions[5] = GameCanvas.screenHeight - mountImage.getHeight();
        positions[6] = mountImage.getWidth();
        positions[7] = GameCanvas.screenHeight - mountImage.getHeight();
        positions[8] = GameCanvas.screenWidth >> 1;
        positions[9] = GameCanvas.screenHeight - 100;
        positions[10] = GameCanvas.screenWidth;
        positions[11] = GameCanvas.screenHeight - 10;
        positions[12] = GameCanvas.screenWidth - 30;
        positions[13] = GameCanvas.screenHeight - 20;
        positions[14] = GameCanvas.screenWidth;
        positions[15] = GameCanvas.screenHeight - treeImage.getHeight();
        // Starts the second character slot moving upward, so the two slots bob out of step.
        directions[1] = true;
        cloudImage = GameCanvas.loadImage("cloud");
        
        String saved;
        if ((saved = (String) GameCanvas.settings.getAndTouch("usr", GameCanvas.tickCount)) != null && saved.charAt(0) != '\u001f') {
            hasAccount = true;
        }
        
        // Without an account, the two creation slots get their stacked starting places.
        if (!hasAccount) {
            resetPositions();
        }
        
        characters = new SpriteLoader[3];
        mode = 0;
        selectedOption = 0;
    }

    /**
     * Handles a key for the current mode and always returns -1000. Raw codes -6 and -7 are treated
     * as the left and right soft keys, and pointerPressed feeds those same codes.
     */
    public final int keyPressed(int keyCode) {
        if (keyCode == -1000) return -1000;
        int mappedCode = keyCode == -1000 ? -1000 : GameCanvas.mapKeyCode(keyCode);
        
        if (mode == 0) {
            if (mappedCode == Canvas.LEFT || mappedCode == Canvas.UP) {
                // Menu rows wrap both ways, so moving up from row 0 lands on row 4 and moving down
                // from 4 lands on 0.
                if (--selectedOption < 0) {
                    selectedOption = 4;
                }
            } else if (mappedCode == Canvas.RIGHT || mappedCode == Canvas.DOWN) {
                if (++selectedOption > 4) {
                    selectedOption = 0;
                }
            } else if (mappedCode == Canvas.FIRE || keyCode == -6) {
                // Rows 0 and 1 both open the connection popup; its confirm button produces the
                // "setted" reply that handleMessage dispatches by row.
                if (selectedOption < 2) {
                    showConnectionInfo();
                } else if (selectedOption == 2) {
                    byte[] encoded;
                    // The help resource is decrypted in place, using the low byte of its length as
                    // the key, before it is decoded as UTF-8.
                    GameCanvas.decryptBytes(encoded = GameCanvas.readResource("/t/help.dat"), (byte)(encoded.length & 0xFF));
                    
                    try {
                        String text = new String(encoded, "UTF-8").trim();
                        // A decoding failure is only printed, and no popup is shown.
                        GameCanvas.gameView.showPopup("<pmg>" + text);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (selectedOption == 3) {
                    // Builds a menu command that preselects the current connectionMode and appends
                    // each option as "|[i]label".
                    String message = "<menu(sel:" + GameCanvas.connectionMode + ")(x:\u001b<setting)>\u001b0\u8bf7\u8bbe\u7f6e\u7f51\u7edc\u3002\u5c1d\u8bd5\u4ee5\u4e0b\u5404\u79cd\u8fde\u63a5\u65b9\u5f0f\uff0c\u65e0\u4efb\u4f55\u989d\u5916\u8d39\u7528";
                    String[] options = new String[]{"\u7f51\u7edcA", "\u7f51\u7edcB", "\u9ad8\u901f1", "\u9ad8\u901f2", "\u8bbe\u7f6e\u8bf4\u660e"};
                    
                    for (int i = 0; i < options.length; ++i) {
                        message = message + "|[" + i + "]" + options[i];
                    }
                    
                    GameCanvas.gameView.handleCommand(message);
                } else if (selectedOption == 4) {
                    new QuitScreen();
                }
            }
        } else if (mode == 60) {
            if (mappedCode == Canvas.LEFT || mappedCode == Canvas.RIGHT || mappedCode == Canvas.UP || mappedCode == Canvas.DOWN) {
                // Any direction toggles between the two slots, since (x + 1) & 1 maps 0 to 1 and 1
                // to 0.
                selectedCharacter = selectedCharacter + 1 & 1;
            } else if (keyCode == -6 || mappedCode == Canvas.FIRE) {
                String.valueOf(characters[selectedCharacter].spriteId);
                // After a create reply with a space, confirming sends the 1-based slot number,
                // returns to the menu and waits 60 ticks. Otherwise it asks for a name, and the
                // "<name" reply sends the create request.
                if (created) {
                    GameCanvas.sendMessage("" + (1 + selectedCharacter));
                    mode = 0;
                    GameCanvas.waitTicks = 60;
                } else {
                    GameCanvas.sendMessage("\u001b<input(x:\u001b<name)(t:\u8bf7\u8f93\u5165)(12)>\u89d2\u8272\u540d\u5b57");
                }
            } else if (keyCode == -7 && charsetMessage != null) {
                loadCharacters(charsetMessage);
            }
        } else if (mode == 80) {
            if (mappedCode == Canvas.LEFT) {
                // A press starts a nine-frame slide only when no slide is running. Selection
                // wraps, e.g. left from 0 with three characters gives 2.
                if (switchCountdown == 0) {
                    --selectedCharacter;
                    switchCountdown = 9;
                    facingRight = false;
                    if (selectedCharacter < 0) {
                        selectedCharacter = characterCount - 1;
                    }
                }
            } else if (mappedCode == Canvas.RIGHT) {
                if (switchCountdown == 0) {
                    ++selectedCharacter;
                    switchCountdown = 9;
                    facingRight = true;
                    if (selectedCharacter >= characterCount) {
                        selectedCharacter = 0;
                    }
                }
            } else if (keyCode == -6 || mappedCode == Canvas.FIRE) {
                // Confirming an empty slot (null or blank first name line) opens the creation view
                // instead of entering the game.
                if (characters[selectedCharacter] == null || "".equals(characters[selectedCharacter].nameLines[0])) {
                    createDefaultCharacters();
                } else {
                    mode = 80;
                    layoutCharacters();
                    // Queues a menu entry that enters the game with the 1-based slot number.
                    GameCanvas.messageQueue.addElement("<menu(s)(nonum)(g:a)(c)>|[sel  " + (selectedCharacter + 1) + "]\u8fdb\u5165\u6e38\u620f\uff08\u89d2\u8272" + (selectedCharacter + 1) + "\uff09");
                }
            } else if (keyCode == -7) {
                // The right soft key clears the session id and key and goes back to the menu.
                GameCanvas.sessionId = "";
                GameCanvas.sessionKey = 0;
                mode = 0;
            }
        }
        return -1000;
    }

    /**
     * Maps a tap (coords non-null) or a held pointer (coords null) to key presses. It returns null
     * when the tap is consumed in menu mode; otherwise it returns coords, which is null after any
     * tap.
     */
    public final int[] pointerPressed(int[] coords) {
        if (coords != null) {
            if (mode == 0) {
                if (GameCanvas.isInRect(coords, 140, 200, 80, 305)) {
                    // The row comes from 21-pixel bands starting at y 200, e.g. y 245 gives (245 -
                    // 200) / 21 = 2; anything further down is clamped to row 4.
                    selectedOption = (coords[1] - 200) / 21;
                    if (selectedOption > 4) {
                        selectedOption = 4;
                    }
                    // The first tap on a row only selects it; tapping the same row again confirms
                    // it through keyPressed(-6).
                    if (lastOption != selectedOption) {
                        lastOption = selectedOption;
                    } else {
                        keyPressed(-6);
                    }
                }
                // Returning here skips the soft-button test below, so in menu mode taps only pick
                // rows.
                return null;
            } else if (mode != 60 && mode != 110) {
                if (mode == 80) {
                    for (int i = 0; i < characterCount; ++i) {
                        // Hit boxes are centred on equal columns: with width 240 and three
                        // characters, centres are 60, 120 and 180, boxes start at x 40, 100 and
                        // 160, and the top is 160 - 96 = 64.
                        if (GameCanvas.isInRect(coords, GameCanvas.screenWidth / (characterCount + 1) * (i + 1) - 20, GameCanvas.screenHeight / 2 - GameCanvas.screenHeight * 3 / 10, 40, 100)) {
                            selectedCharacter = i;
                            if (lastOption == i) {
                                keyPressed(-6);
                            } else {
                                lastOption = selectedCharacter;
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < 2; ++i) {
                    // In the creation view the two boxes sit on thirds of the width, e.g. x 60 and
                    // 140 on a 240-wide screen.
                    if (GameCanvas.isInRect(coords, GameCanvas.screenWidth / 3 * (i + 1) - 20, GameCanvas.screenHeight / 2 - GameCanvas.screenHeight * 3 / 10, 40, 100)) {
                        selectedCharacter = i;
                        if (lastOption == i) {
                            keyPressed(-6);
                        } else {
                            lastOption = selectedCharacter;
                        }
                    }
                }
            }
            
            // Soft-button taps become the left or right soft-key codes.
            if (GameCanvas.isInLeftButton(coords)) {
                keyPressed(-6);
            } else if (GameCanvas.isInRightButton(coords)) {
                keyPressed(-7);
            }
            coords = null;
        } else if (GameCanvas.pointerDown != null) {
            // Holding the pointer inside that area for more than 7 ticks, with no layers open,
            // confirms the current row. Clearing the pointer afterwards makes it fire only once
            // per hold.
            if (mode == 0 && GameCanvas.isInRect(GameCanvas.pointerDown, 3, 180, 82, 315) && GameCanvas.pointerHeldTicks > 7 && GameCanvas.gameView.layers.size() == 0) {
                keyPressed(-6);
                GameCanvas.pointerDown = null;
                GameCanvas.pointerHeldTicks = 0;
            }
        }
        return coords;
    }

    /**
     * Walks the queue and hands each string entry to handleMessage, skipping array entries. Any
     * entry with a non-zero status is removed. Because the index then stays put, the next entry
     * slides into place and is checked next. A negative status stops the walk and is returned;
     * handleMessage here only returns 0 or 1, so the walk normally ends with 0.
     */
    public final byte handleCommands(Vector commands) {
        int i = 0;
        Object data = null;
        while (i < commands.size()) {
            byte status;
            data = commands.elementAt(i);
            
            status = 0;
            if (!data.getClass().isArray()) {
                status = handleMessage((String)data);
            }
            if (status != 0) {
                if (commands.size() > i) {
                    commands.removeElementAt(i);
                }
                if (status < 0) {
                    return status;
                }
            } else {
                ++i;
            }
        }
        return 0;
    }

    /**
     * Matches the reply by prefix in a fixed order. It returns 1 when the reply is consumed and 0
     * when it is not recognised, so handleCommands keeps it.
     */
    private byte handleMessage(String message) {
        if (message.startsWith("back")) {
            mode = 0;
            return 1;
        }
        if (message.startsWith("setted")) {
            // Row 0 queues the stored "borough" value as the next message. Row 1 builds a
            // two-field login input, filled in with the stored account and password when a real
            // account exists. Row 2 starts a RequestTask with a single empty URL.
            if (selectedOption == 0) {
                GameCanvas.messageQueue.addElement(GameCanvas.settings.getAndTouch("borough", GameCanvas.tickCount));
            } else if (selectedOption == 1) {
                String prompt = "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u5e10\u53f7";
                String account = (String) GameCanvas.settings.getAndTouch("usr", GameCanvas.tickCount);
                String password = (String) GameCanvas.settings.getAndTouch("pwd", GameCanvas.tickCount);
                String inputMessage;
                if (account != null && account.charAt(0) != '\u001f') {
                    inputMessage = prompt + "\u001d" + account + "\u001e\u5bc6\u7801\u001d" + password;
                } else {
                    inputMessage = prompt + "\u001e\u5bc6\u7801";
                }
                GameCanvas.messageQueue.addElement(inputMessage);
            } else if (selectedOption == 2) {
                Vector urls;
                (urls = new Vector()).addElement("");
                new RequestTask(urls, null, 0, 0L);
            }
            return 1;
        }
        if (message.startsWith("<logon")) {
            int separator;
            if ((separator = message.indexOf(30)) == -1) {
                mode = 0;
            } else {
                String account = message.substring(6, separator);
                String password = message.substring(separator + 1);
                // Both parts must be non-empty before they are stored and the "borough" message is
                // queued; otherwise the screen returns to the menu.
                if (account.length() != 0 && password.length() != 0) {
                    GameCanvas.settings.put("usr", account);
                    GameCanvas.settings.put("pwd", password);
                    GameCanvas.messageQueue.addElement(GameCanvas.settings.getAndTouch("borough", GameCanvas.tickCount));
                } else {
                    mode = 0;
                }
            }
            return 1;
        }
        // A charset reply resets the menu row, fills the carousel from the reply, and clears the
        // wait counter.
        if (message.startsWith("<r>charset")) {
            selectedOption = 0;
            loadCharacters(message);
            GameCanvas.waitTicks = -1;
            return 1;
        }
        if (message.startsWith("<r>finish_getua")) {
            showConnectionInfo();
            return 1;
        }
        if (message.startsWith("<r>create")) {
            createDefaultCharacters();
            GameCanvas.waitTicks = -1;
            // A space anywhere after the first character marks the account as already having
            // created characters.
            if (message.indexOf(" ") > 0) {
                created = true;
            }
            return 1;
        }
        if (message.startsWith("<name")) {
            // Text after "<name" is the chosen name; it is sent with the 1-based slot, e.g.
            // "<create>2:bob". An empty name reopens the creation view.
            if (message.length() > 5) {
                playerName = message.substring(5);
                GameCanvas.sendMessage("<create>" + (selectedCharacter + 1) + ":" + playerName);
                mode = 60;
                resetPositions();
                GameCanvas.waitTicks = 60;
            } else {
                createDefaultCharacters();
            }
            return 1;
        }
        return 0;
    }

    /**
     * Queues a popup with the stored account and password, when one exists, followed by the
     * current connection type and advice text.
     */
    private void showConnectionInfo() {
        StringBuffer text = new StringBuffer("<pmg(c:[\u001bsetted]\u786e\u5b9a)>");
        if (hasAccount) {
            text.append("\u60a8\u5f53\u524d\u7684\u7528\u6237\u540d\u662f\uff1a\u001b3");
            text.append(GameCanvas.settings.getAndTouch("usr", GameCanvas.tickCount));
            text.append("\u001b0\uff0c\u5bc6\u7801\u662f\uff1a\u001b3");
            text.append(GameCanvas.settings.getAndTouch("pwd", GameCanvas.tickCount));
            text.append("\u001b0\u001a");
        }

        text.append("\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f\uff1a\u001b3");
        String[] setting = new String[]{"\u7f51\u7edcA", "\u7f51\u7edcB", "\u9ad8\u901f1", "\u9ad8\u901f2"};
        // A connection mode outside 0..3 is reset to 2 before it indexes the four labels, e.g. 5
        // becomes 2.
        if (GameCanvas.connectionMode < 0 || GameCanvas.connectionMode > 3) {
            GameCanvas.connectionMode = 2;
        }
        text.append(setting[GameCanvas.connectionMode]);
        text.append("\u001b0\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f\uff0c\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002");
        GameCanvas.messageQueue.addElement(text.toString());
    }

    /**
     * Fills two unnamed slots with graphic ids 19 and 18 and empty animation maps, leaves the
     * third null, and shows the two-slot view.
     */
    private void createDefaultCharacters() {
        characters = new SpriteLoader[3];
        int[] animMap1 = new int[0];
        int[] animMap2 = new int[0];
        characters[0] = createCharacter("", 19, animMap1);
        characters[1] = createCharacter("", 18, animMap2);
        selectedCharacter = 0;
        mode = 60;
        resetPositions();
    }

    /**
     * Parses a charset reply after its first 12 characters into "|"-separated entries shaped
     * "[group]ids:label". For example, "[a]2,7,9:Hero" gives group "a", animation map {7, 9},
     * graphic id 7 (the first map value) and label "Hero". At most three slots are filled,
     * characterCount is set to 3, and the carousel opens on slot 0.
     */
    private void loadCharacters(String message) {
        charsetMessage = message;
        characters = new SpriteLoader[3];
        int slot = 0;
        String[] entries = StringUtil.split(message.substring(12), "|");
        for (int i = 0; i < entries.length && slot < characters.length; ++i) {
            int endBracket = entries[i].indexOf(93);
            String group = entries[i].substring(1, endBracket);
            entries[i] = entries[i].substring(endBracket + 1);
            int colon = entries[i].indexOf(58);
            String label = entries[i].substring(colon + 1);
            int[] animMap = parseIntList(entries[i].substring(0, colon));
            characters[slot] = createCharacter(label, animMap[0], animMap);
            characters[slot].tag = group;
            ++slot;
        }
        characterCount = 3;
        selectedCharacter = 0;
        mode = 80;
        focusIndex = 0;
        layoutCharacters();
    }

    // First comma-separated value is the count, the following ones are the entries
    private static int[] parseIntList(String value) {
        String[] parts;
        // The count is clamped to the number of values present, e.g. "5,1,2" gives {1, 2}. Empty
        // values stay 0.
        int count = Integer.parseInt((parts = StringUtil.split(value, ","))[0]);
        if (count < 0) {
            count = 0;
        } else if (count > parts.length - 1) {
            count = parts.length - 1;
        }
        int[] values = new int[count];
        for (int i = 0; i < values.length; ++i) {
            if (parts[i + 1] != null && parts[i + 1].length() != 0) {
                values[i] = Integer.parseInt(parts[i + 1]);
            }
        }
        return values;
    }

    /**
     * Builds an active character with the given name, graphic id (cast to short) and animation
     * map, starting in animation state 1.
     */
    private static SpriteLoader createCharacter(String name, int id, int[] animMap) {
        SpriteLoader character;
        (character = new SpriteLoader()).active = true;
        character.setName(name, 1);
        character.graphicId = (short)id;
        if (animMap != null) {
            character.animParams = animMap;
        }
        character.animState = 1;
        // A sprite id outside 0..4096 keeps only its low 12 bits, e.g. -1 becomes 4095.
        if (character.spriteId < 0 || character.spriteId > 4096) {
            character.spriteId &= 4095;
        }
        return character;
    }

    @Override
    public final void draw(Graphics g) {
        int top;
        // The full scene is drawn when no popup layers are open or the carousel is showing.
        // Otherwise the background and logo are drawn under a tiled overlay.
        if (GameCanvas.gameView.layers.size() <= 0 || mode == 80) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (mode == 0) {
                drawBackground(g);
                drawScrollingLayer(g, treeImage, 7, -3, 0, GameCanvas.screenWidth, -treeImage.getWidth(), 1, 0);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(logoImage, 0, 0, 0);
                // The marker sits 3 pixels above each 21-pixel row, matching the rows that
                // pointerPressed hit-tests from y 200.
                g.drawImage(selectionImage, 180, 197 + selectedOption * 21, Graphics.TOP | Graphics.HCENTER);
                if (hasAccount) {
                    g.drawImage(quickEnterImage, 180, 200, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(registImage, 180, 200, Graphics.TOP | Graphics.HCENTER);
                }
                g.drawImage(coverMenuImage, 180, 221, Graphics.TOP | Graphics.HCENTER);
                GameCanvas.drawOutlinedText(g, "", GameCanvas.screenWidth - 3, 3, Graphics.TOP | Graphics.RIGHT);
            } else {
                drawBackground(g);
                if (mode != 60 && mode != 110) {
                    if (mode == 80) {
                        top = GameCanvas.screenHeight / 2 - GameCanvas.screenHeight * 3 / 10;
                        int width = GameCanvas.font.stringWidth("\u6309\u5de6\u53f3\u952e\u9009\u62e9\u4eba\u7269 ");
                        GameCanvas.instance.drawButton(g, (GameCanvas.screenWidth - width - 10) / 2, top - 25, width + 10, 30);
                        GameCanvas.drawText(g, GameCanvas.screenWidth / 2, top - 22, "\u6309\u5de6\u53f3\u952e\u9009\u62e9\u4eba\u7269 ", 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
                        // During a slide, each frame moves the three slots along arcs from the
                        // rotation at focusIndex. The last frame snaps them to their layout and
                        // restarts playback of sequence 20 for the new front character.
                        if (switchCountdown > 0) {
                            if (facingRight) {
                                placeCharacter(g, wrapIndex(8 + focusIndex, 3), 3, 3, -20, true);
                                placeCharacter(g, wrapIndex(9 + focusIndex, 3), 3, 3, -20, true);
                                placeCharacter(g, wrapIndex(10 + focusIndex, 3), 3, -6, -20, false);
                            } else {
                                placeCharacter(g, wrapIndex(10 + focusIndex, 3), 3, -3, -20, true);
                                placeCharacter(g, wrapIndex(8 + focusIndex, 3), 3, -3, -20, true);
                                placeCharacter(g, wrapIndex(9 + focusIndex, 3), 3, 6, -20, false);
                            }
                            --switchCountdown;
                            if (switchCountdown == 0) {
                                layoutCharacters();
                                focusIndex = selectedCharacter;
                                Animation anim;
                                if (characters[selectedCharacter] != null && (anim = SpriteLoader.lookup(characters[selectedCharacter].graphicId)) != null) {
                                    framesRemaining = frameCount = anim.sequences[20].length;
                                }
                            }
                        } else {
                            // At rest, the two side slots bob with sequence 3. The front slot is
                            // drawn last with its bubble and sequence 20, so it appears on top.
                            drawAnimatedCharacter(g, wrapIndex(9 + selectedCharacter, 3), 3, 3, 1, GameCanvas.screenHeight / 2 - 27, GameCanvas.screenHeight / 2 - 32, 4, false);
                            drawAnimatedCharacter(g, wrapIndex(10 + selectedCharacter, 3), 3, 3, 1, GameCanvas.screenHeight / 2 - 27, GameCanvas.screenHeight / 2 - 32, 4, false);
                            drawAnimatedCharacter(g, wrapIndex(8 + selectedCharacter, 3), 20, 3, 1, GameCanvas.screenHeight / 2 + 17, GameCanvas.screenHeight / 2 + 12, 4, true);
                        }
                        GameCanvas.instance.drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de", false);
                    }
                } else {
                    top = GameCanvas.screenHeight / 2 - GameCanvas.screenHeight * 3 / 10;
                    int width = GameCanvas.font.stringWidth("\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u7537\u5973 ");
                    GameCanvas.instance.drawButton(g, (GameCanvas.screenWidth - width - 10) / 2, top - 25, width + 10, 30);
                    GameCanvas.drawText(g, GameCanvas.screenWidth / 2, top - 22, "\u6309\u4e0a\u4e0b\u952e\u9009\u62e9\u7537\u5973 ", 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
                    // The selected slot is drawn second, so its bubble appears over the other
                    // slot.
                    if (selectedCharacter == 0) {
                        drawAnimatedCharacter(g, 9, 20, 3, 1, upperSlotY + 3, upperSlotY - 3, 4, false);
                        drawAnimatedCharacter(g, 8, 20, 3, 1, lowerSlotY + 3, lowerSlotY - 3, 4, true);
                    } else {
                        drawAnimatedCharacter(g, 8, 20, 3, 1, lowerSlotY + 3, lowerSlotY - 3, 4, false);
                        drawAnimatedCharacter(g, 9, 20, 3, 1, upperSlotY + 3, upperSlotY - 3, 4, true);
                    }
                    // The back soft key is offered only when a charset is stored, the same
                    // condition keyPressed checks for the right soft key.
                    if (charsetMessage == null) {
                        GameCanvas.instance.drawSoftKeys(g, "\u786e\u5b9a", null, false);
                    } else {
                        GameCanvas.instance.drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de", false);
                    }
                }
            }
        } else {
            drawBackground(g);
            drawScrollingLayer(g, treeImage, 7, -3, 0, GameCanvas.screenWidth, -treeImage.getWidth(), 1, 0);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(logoImage, 0, 0, 0);
            GameCanvas.instance.drawTiledBackground(g, "tou7", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Draws the layers back to front. Water alternates between its two frames every 3 ticks, and
     * the birds cycle through eight frames.
     */
    private void drawBackground(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(backgroundImage, 0, 0, 0);
        drawScrollingLayer(g, islandImage, 0, -1, 0, GameCanvas.screenWidth, -islandImage.getWidth(), 1, 0);
        drawScrollingLayer(g, waterImage, 1, -1, 0, GameCanvas.screenWidth, -islandImage.getWidth(), 2, GameCanvas.tickCount / 3 & 1);
        drawScrollingLayer(g, mountImage, 2, -2, 0, 0, -mountImage.getWidth(), 1, 0);
        drawScrollingLayer(g, mountImage, 3, -2, 0, mountImage.getWidth(), 0, 1, 0);
        drawScrollingLayer(g, birdImage, 5, -6, -2, GameCanvas.screenWidth, 1, 8, GameCanvas.tickCount & 7);
        drawScrollingLayer(g, birdImage, 6, -6, -2, GameCanvas.screenWidth, 1, 8, GameCanvas.tickCount & 7);
        drawScrollingLayer(g, birdImage, 4, -5, -1, GameCanvas.screenWidth, -30, 8, GameCanvas.tickCount & 7);
    }

    // Once the layer passes limit, it jumps back to restartX and its y is shifted along the same slope
    private void drawScrollingLayer(Graphics g, Image image, int layer, int speedX, int speedY, int restartX, int limit, int frames, int frameIndex) {
        positions[layer * 2] += speedX;
        positions[layer * 2 + 1] += speedY;
        int frameWidth = image.getWidth() / frames;
        g.setClip(positions[layer * 2], positions[layer * 2 + 1], frameWidth, image.getHeight());
        g.drawImage(image, positions[layer * 2] - frameIndex * frameWidth, positions[layer * 2 + 1], 0);
        if (speedX * (limit - positions[layer * 2]) < 0) {
            // Keeps the restart on the layer's slope; e.g. a bird at x -4 with speeds -6/-2
            // restarting at 240 has y lowered by (-244 * -2) / -6 = -81, so y grows by 81.
            positions[layer * 2 + 1] -= (positions[layer * 2] - restartX) * speedY / speedX;
            positions[layer * 2] = restartX;
        }
    }

    /**
     * Bobs a character slot between minY and maxY by step each frame and adds a random -1..1 pixel
     * jitter on ticks divisible by animSpeed. It then draws the sprite, plus a name bubble when
     * showBubble is set.
     */
    private void drawAnimatedCharacter(Graphics g, int charIndex, int sequence, int idleAnim, int step, int maxY, int minY, int animSpeed, boolean showBubble) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (positions[charIndex * 2 + 1] < minY) {
            directions[charIndex - 8] = false;
        } else if (positions[charIndex * 2 + 1] > maxY) {
            directions[charIndex - 8] = true;
        }
        if (directions[charIndex - 8]) {
            positions[charIndex * 2 + 1] -= step;
        } else {
            positions[charIndex * 2 + 1] += step;
        }
        int offsetX = 0;
        if (GameCanvas.tickCount % animSpeed == 0) {
            offsetX = random.nextInt() % 2;
        }
        int index = charIndex - 8;
        Animation animation = null;
        if (characters[index] != null && characters[index].graphicId != -1) {
            animation = SpriteLoader.lookup(characters[index].graphicId);
        }
        int bubbleHeight;
        if (showBubble) {
            int bubbleWidth = 10 + cloudImage.getWidth();
            if (animation == null) {
                // With no animation found, the bubble falls back to a fixed height of 76.
                bubbleHeight = 76;
            } else {
                bubbleHeight = animation.height + 10 + GameCanvas.fontHeight;
            }
            StringUtil.drawBorderedRect(g, GameCanvas.cornerImage, positions[charIndex * 2] - cloudImage.getWidth() / 2, positions[charIndex * 2 + 1] - (26 + GameCanvas.fontHeight), bubbleWidth, bubbleHeight);
        }
        // Only the bubbled slot plays the timed sequence; the others, and the bubbled slot once
        // its counter runs out, use the idle sequence keyed to the tick count.
        if (framesRemaining > 0 && showBubble) {
            drawCharacterSprite(g, animation, sequence, positions[charIndex * 2] + offsetX, positions[charIndex * 2 + 1], charIndex, frameCount - framesRemaining);
        } else {
            drawCharacterSprite(g, animation, idleAnim, positions[charIndex * 2] + offsetX, positions[charIndex * 2 + 1], charIndex, GameCanvas.tickCount);
        }
        if (showBubble) {
            if (characters[index] != null) {
                --framesRemaining;
                // Letting the counter run to -20 leaves about 20 idle frames before the sequence
                // restarts from its full length.
                if (framesRemaining == -20 && animation != null) {
                    framesRemaining = frameCount = animation.sequences[sequence].length;
                }
                GameCanvas.drawOutlinedText(g, characters[index].nameLines[0], positions[charIndex * 2] + offsetX + 5, positions[charIndex * 2 + 1] - 45, Graphics.TOP | Graphics.HCENTER);
            } else {
                GameCanvas.drawOutlinedText(g, "\u521b\u5efa\u89d2\u8272", positions[charIndex * 2] + offsetX + 5, positions[charIndex * 2 + 1] - 30, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    // Moves a character along a parabola centred on the screen
    private void placeCharacter(Graphics g, int charIndex, int sequence, int step, int depth, boolean invert) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        positions[charIndex * 2] = positions[charIndex * 2] + step;
        int offset = positions[charIndex * 2] - (GameCanvas.screenWidth / 2);
        if (invert) {
            positions[charIndex * 2 + 1] = offset * offset / depth + (GameCanvas.screenHeight / 2) + 15;
        } else {
            positions[charIndex * 2 + 1] = -(offset * offset) / depth + (GameCanvas.screenHeight / 2) - 75;
        }
        int index = charIndex - 8;
        Animation animation = null;
        if (characters[index] != null && characters[index].graphicId != -1) {
            animation = SpriteLoader.lookup(characters[index].graphicId);
        }
        drawCharacterSprite(g, animation, sequence, positions[charIndex * 2], positions[charIndex * 2 + 1], charIndex, GameCanvas.tickCount);
    }

    /**
     * Draws the cloud centred at the anchor, then the slot's sequence 5 pixels right and 10 down,
     * using that slot's animation map.
     */
    private void drawCharacterSprite(Graphics g, Animation anim, int sequence, int x, int y, int charIndex, int frameTime) {
        g.drawImage(cloudImage, x, y, Graphics.TOP | Graphics.HCENTER);
        if (anim != null) {
            int[] animIds = characters[charIndex - 8].animParams;
            anim.drawSequence(g, animIds, x + 5, y + 10, sequence, frameTime);
        }
    }

    /**
     * Folds a rotated slot number back into 8..7+max, e.g. 9 + 2 = 11 becomes 8 when max is 3.
     */
    private static int wrapIndex(int index, int max) {
        if (index > 8 + max - 1) {
            index -= max;
        }
        return index;
    }

    /**
     * Puts the selected character front-centre and the other two 30 pixels up and to either side.
     * For example, with selection 1 on 240x320, characters[1] goes to (120, 175), characters[2] to
     * (90, 130) and characters[0] to (150, 130).
     */
    private void layoutCharacters() {
        positions[wrapIndex(9 + selectedCharacter, 3) * 2] = GameCanvas.screenWidth / 2 - 30;
        positions[wrapIndex(9 + selectedCharacter, 3) * 2 + 1] = GameCanvas.screenHeight / 2 - 30;
        positions[wrapIndex(8 + selectedCharacter, 3) * 2] = GameCanvas.screenWidth / 2;
        positions[wrapIndex(8 + selectedCharacter, 3) * 2 + 1] = GameCanvas.screenHeight / 2 + 15;
        positions[wrapIndex(10 + selectedCharacter, 3) * 2] = GameCanvas.screenWidth / 2 + 30;
        positions[wrapIndex(10 + selectedCharacter, 3) * 2 + 1] = GameCanvas.screenHeight / 2 - 30;
    }

    /**
     * Stacks the two creation slots at mid-width, with characters[0] in the lower slot and
     * characters[1] in the upper one.
     */
    private void resetPositions() {
        positions[18] = GameCanvas.screenWidth / 2;
        positions[19] = upperSlotY;
        positions[16] = GameCanvas.screenWidth / 2;
        positions[17] = lowerSlotY;
    }
}
