import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

/*
 * Two roles under one name.
 * The static part caches the Animation (/c/ID.spt, or pushed by the server with putImageMap) and the
 * SpriteSheet (/c/ID.img, or pushed with putImage) of each id; data the server pushed wins over the jar.
 * An instance is one actor of the map, the battle or the character choice.
 * - a map cell whose flags byte (tileMap[cell * 4 + 3]) has bit 0 set blocks walking;
 * - walkQueue holds keypad digits: 2 up, 8 down, 4 left, 6 right;
 * - setName takes "NAME" or "TITLE\nNAME";
 * - <r>intros ID:TEXT|ID:TEXT... gives the text an NPC shows before the server is asked;
 * - on a map with a monster (<r>monster ID), after killCycle ticks of walking the client sends "t m ID".
 */
public final class SpriteLoader {
    private static ObjectMap animations = new ObjectMap();
    private static ObjectMap sheets = new ObjectMap();
    private static Hashtable pushedAnimations = new Hashtable();
    private static Hashtable pushedSheets = new Hashtable();
    private static IntList missingAnimations = new IntList();
    private static IntList missingSheets = new IntList();
    private static Hashtable intros = new Hashtable();

    public short spriteId;
    public short graphicId = -1;
    public short posX;
    public short posY;
    public short targetX;
    public short targetY;
    public int cellX;
    public int cellY;
    public byte animState;
    public byte emoteMode;
    public byte emoteOffset;
    public short emoteId = -1;
    public boolean turning;
    public boolean active;
    public int spriteWidth;
    public int spriteHeight;
    public int lastDirection;
    public int[] animParams;
    public String[] nameLines = new String[2];
    public int[] nameColors = new int[2];
    public String npcText;
    public String walkQueue;
    public RichTextLayout[] bubbles;
    public int hp;
    public int mp;
    public int homeX;
    public int homeY;
    public int x;
    public int y;
    public int side;
    public int defaultAnim;
    public int hitTimer;
    public int damageTaken;
    public int bubbleTicks;
    public int bubbleX = -1;
    public int bubbleY = -1;
    public int stepX;
    public int stepY;
    public byte direction;
    public boolean selected;
    public boolean downed;
    public String tag;

    public static Animation lookup(int id) {
        return (Animation) load(animations, pushedAnimations, missingAnimations, id, false);
    }

    public static SpriteSheet getSheet(int id) {
        return (SpriteSheet) load(sheets, pushedSheets, missingSheets, id, true);
    }

    // The cached one, else what the server pushed, else the jar's; an id found nowhere is not looked for again
    private static Object load(ObjectMap cache, Hashtable pushed, IntList missing, int id, boolean sheet) {
        Object value = cache.getAndTouch(id, GameCanvas.tickCount);
        // An id in missing is not looked up again until a push removes it.
        if (value == null && !missing.contains(id)) {
            byte[] data = (byte[]) pushed.get(new Integer(id));
            try {
                // Any decoding error counts as not found.
                value = data != null ? make(id, data, sheet) : sheet ? GameCanvas.loadSheet(id) : GameCanvas.loadSprite(id);
            } catch (Exception e) {
                value = null;
            }
            if (value == null) {
                missing.add(id);
            } else {
                // The oldest entry is evicted before the put, so the cache stays at 32 entries.
                if (cache.count >= 32) {
                    cache.evictOldest(GameCanvas.tickCount);
                }
                cache.put(id, value);
            }
        }
        return value;
    }

    private static Object make(int id, byte[] data, boolean sheet) {
        return sheet ? new SpriteSheet(id, data) : new Animation(id, data);
    }

    // A sprite sheet sent by the server (record FFFE)
    public static void putImage(short id, byte[] data) {
        push(sheets, pushedSheets, missingSheets, id, data, true);
    }

    // An animation sent by the server (record FFFD)
    public static void putImageMap(short id, byte[] data) {
        push(animations, pushedAnimations, missingAnimations, id, data, false);
    }

    private static void push(ObjectMap cache, Hashtable pushed, IntList missing, short id, byte[] data, boolean sheet) {
        // The pushed bytes are kept so that a later load after eviction is built from them instead
        // of the jar.
        pushed.put(new Integer(id), data);
        // The id is cleared first so an id found nowhere before becomes loadable. If decoding
        // fails, it goes back to missing.
        missing.remove(id);
        try {
            cache.put(id, make(id, data, sheet));
        } catch (Exception e) {
            missing.add(id);
        }
    }

    public static void parseIntro(String line) {
        // 10 is the length of "<r>intros ", so a line no longer than that has no entries.
        if (line.length() <= 10) {
            return;
        }
        String[] entries = StringUtil.split(line.substring(10), "|");
        for (int n = 0; n < entries.length; n++) {
            int colon = entries[n].indexOf(':');
            if (colon > 0) {
                // Ids are trimmed but texts are not. A non-numeric id throws, an entry with
                // nothing before ':' is skipped, and a repeated id replaces the earlier text.
                intros.put(new Integer(Integer.parseInt(entries[n].substring(0, colon).trim())),
                        entries[n].substring(colon + 1));
            }
        }
    }

    public final void setName(String text, int id) {
        int newline = text.indexOf('\n');
        if (newline == -1) {
            this.nameLines[0] = text;
            this.nameLines[1] = null;
        } else {
            // For "TITLE\nNAME", NAME goes in slot 0 and TITLE in slot 1.
            this.nameLines[0] = text.substring(newline + 1);
            this.nameLines[1] = text.substring(0, newline);
        }
        // Ids from 1000 up get yellow names. isBlocked uses the same bound.
        this.nameColors[0] = id >= 1000 ? 0xFFFF00 : 0xFFFFFF;
        this.nameColors[1] = 0x00FFFF;
    }

    // What talking to this NPC shows, or null when the server must be asked
    public final String popText() {
        String text = this.npcText;
        if (text == null) {
            text = (String) intros.get(new Integer(this.spriteId));
        }
        // Text that is already a message is passed on as it is. Plain text is wrapped as a <pmg>
        // message.
        if (text == null || text.startsWith("<")) {
            return text;
        }
        return "<pmg>" + text;
    }

    // Lays the text out in at most two lines for the speech bubble (the tokenizer stays untouched)
    public final void addBubble(String text) {
        this.bubbles = new RichTextLayout[2];
        int pos = 0;
        int n = 0;
        do {
            this.bubbles[n] = new RichTextLayout();
            // Each line starts where the previous one stopped. The loop ends after two lines or
            // once the text is used up.
            pos = this.bubbles[n].layout(text, pos, GameCanvas.screenWidth / 2, ';', ';');
            n++;
        } while (n < 2 && pos < text.length());
    }

    // One step towards dir (1 up, 6 down, 2 left, 5 right): byPlayer fires the map's triggers,
    // pressed (a key press, not a repeat) talks to an NPC in the way, ignoreBlocks walks through blocked cells.
    public final void trigger(int dir, GameMap map, boolean byPlayer, boolean pressed, boolean ignoreBlocks) {
        // Positions count half cells: one step moves 2, and the cell is pos / 2.
        int dx = dir == Canvas.LEFT ? -2 : dir == Canvas.RIGHT ? 2 : 0;
        int dy = dir == Canvas.UP ? -2 : dir == Canvas.DOWN ? 2 : 0;
        if (dx == 0 && dy == 0) {
            return;
        }
        // Facing changes even when the step is refused. Vertical steps keep the left or right
        // animState.
        this.lastDirection = dir;
        if (dx < 0) {
            this.animState = 1;
        } else if (dx > 0) {
            this.animState = 3;
        }
        int nextX = this.posX + dx;
        int nextY = this.posY + dy;
        // The largest position is (cols - 1) * 2, so with 10 columns posX runs 0..18.
        if (nextX < 0 || nextY < 0 || nextX > (map.tileCols - 1) * 2 || nextY > (map.tileRows - 1) * 2) {
            return;
        }
        // Talking is checked before blocking, so an NPC standing in the way can be spoken to, but
        // only on a fresh press.
        if (byPlayer && pressed && map.interactAt(nextX, nextY)) {
            return;
        }
        if (!ignoreBlocks && isBlocked(map, nextX / 2, nextY / 2)) {
            return;
        }
        if (byPlayer) {
            int target = map.getTriggerType(nextX, nextY, dir);
            if (target != 0) {
                GameCanvas.inputLocked = true;
                GameCanvas.sendMessage("t l " + target);
            }
        }
        this.targetX = (short) nextX;
        this.targetY = (short) nextY;
    }

    private static boolean isBlocked(GameMap map, int col, int row) {
        // The flags are the 4th of each cell's 4 bytes, and bit 0 blocks.
        if ((map.tileMap[(row * map.tileCols + col) * 4 + 3] & 1) != 0) {
            return true;
        }
        for (int n = 0; n < map.objects.size(); n++) {
            SpriteLoader other = (SpriteLoader) map.objects.elementAt(n);
            // Only active actors with ids from 1000 up block a cell.
            if (other.spriteId >= 1000 && other.active && other.cellX == col && other.cellY == row) {
                return true;
            }
        }
        return false;
    }

    // 2 while a step is under way (GameMap then moves the actor), else the next queued step is started
    public final int update(GameMap map) {
        if (this.posX != this.targetX || this.posY != this.targetY) {
            // encounterCountdown counts up from -killCycle once per moving tick and resets at 0.
            // With killCycle 50, "t m ID" goes out every 50 ticks of walking.
            if (this == GameMap.player && map.monsterId > 0 && GameMap.killCycle > 0 && !GameCanvas.blockInput
                    && ++GameMap.encounterCountdown >= 0) {
                GameMap.encounterCountdown = -GameMap.killCycle;
                GameCanvas.sendMessage("t m " + map.monsterId);
            }
            return 2;
        }
        // Digits other than 2, 8, 4 and 6 are skipped. A queued step that cannot move, such as one
        // at the map edge, is dropped and the next one is tried in the same call.
        while (this.walkQueue != null && this.walkQueue.length() > 0) {
            char step = this.walkQueue.charAt(0);
            this.walkQueue = this.walkQueue.substring(1);
            int dir = step == '2' ? Canvas.UP : step == '8' ? Canvas.DOWN : step == '4' ? Canvas.LEFT : step == '6' ? Canvas.RIGHT : 0;
            if (dir != 0) {
                // Queued steps walk through blocks and fire no triggers.
                this.trigger(dir, map, false, false, true);
                if (this.posX != this.targetX || this.posY != this.targetY) {
                    return 2;
                }
            }
        }
        // Once no step is under way, states 2 and 4 fall back to 1 and 3.
        if (this.animState == 2) {
            this.animState = 1;
        } else if (this.animState == 4) {
            this.animState = 3;
        }
        return 0;
    }
}
