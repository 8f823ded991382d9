/*
 * Runs one tile-map screen. It decodes a binary map blob into ground and top tile layers,
 * tile-type tables, animated-object records and walk triggers, and it keeps a Vector of sprites.
 * handleCommands feeds queued server strings to runCommand and byte packets to runPacket; these
 * load maps, add, move and rename sprites, patch tiles and start scripted story sequences.
 * keyPressed runs each tick: it advances the story, steps every sprite one half-tile, and turns
 * keys or taps into player moves or server messages. draw composes the frame from a scrolling tile
 * buffer plus overlays, sprites, names, emotes, wait bar and bubbles. Sprite positions are in
 * 8-pixel half-tiles and cells are 16-pixel tiles.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap implements Renderable {
    /**
     * Tick at which the current map finished loading; drawSprite waits 50 ticks past it before
     * drawing a placeholder for a sprite whose graphics cannot be found.
     */
    public int startTick;
    /**
     * Static, so it survives across map instances; the constructor sets it to minus killCycle only
     * while it is still zero.
     */
    public static int encounterCountdown;
    /**
     * Set to 200 on first construction and replaced by "<r>killcycle", which scales the given
     * value by 1000/150 (300 becomes 2000).
     */
    public static int killCycle;
    /**
     * Map width in tiles, read as a signed byte from header offset 18; every cell index below is
     * computed as (row * tileCols + col) * 4.
     */
    public byte tileCols;
    public byte tileRows;
    /**
     * Visible map area in pixels: the map size, capped at the screen size, so a 12-column map
     * gives 192 on a 240-pixel screen.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * SpriteLoader entries; draw re-sorts them by posY every frame, so their order changes and
     * callers must not rely on indexes staying put.
     */
    public Vector objects;
    public short playerId;
    /**
     * Tick of the last walking action, or -1 when none; keyPressed uses it to keep repeating the
     * last direction while a key or pointer is held.
     */
    public volatile int lastActionTick;
    /**
     * Second screen-sized buffer that drawScrollBuffer draws into and then swaps with mapImage, so
     * the two images trade roles on every scroll.
     */
    public Image spareImage;
    public Graphics spareGraphics;
    /**
     * Pre-rendered tile layers for camera position (lastCamX, lastCamY); null until centerOn or
     * the battle setup builds it, and drawScrollBuffer draws nothing while it is null.
     */
    public Image mapImage;
    public Graphics mapGraphics;
    /**
     * 0 allows key walking, -3 is set by "<r>follow" and -4 by "<r>stop"; loadLevel resets it to 0
     * unless it is -4.
     */
    public byte state;
    public int monsterId;
    /**
     * Shared read position in the packet being parsed; readVarInt and readString each move it past
     * what they consumed, and callers pass it back as the next offset.
     */
    public int parseCursor;
    /**
     * Top-left of the visible area in map pixels, always clamped by setCamera to the map bounds.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Camera position that mapImage was rendered for; a difference from cameraX/cameraY tells
     * drawScrollBuffer how far to shift.
     */
    public int lastCamX;
    public int lastCamY;
    /**
     * Tile sets indexed by the low nibble of a cell's first byte; nibble value 15 means the cell
     * uses the plain tile-type tables instead.
     */
    public TileFrames[] tileSprites;
    /**
     * Eight tile sheets of 64 tiles each, laid out 8 across and 8 down; an image index picks the
     * sheet with its upper bits and the tile with its low 6 bits.
     */
    public static Image[] tileImages;
    /**
     * Per tile type: number of extra animation frames (0 means static), followed in tileImageIndex
     * by the sheet index of its first frame.
     */
    public byte[] tileFrameCount;
    public short[] tileImageIndex;
    /**
     * Strips of 16 tiles in a row for tile-type image indexes of 512 and up; null when no type
     * uses that range.
     */
    public Image[] largeTiles;
    /**
     * 12-byte records: byte 0 index into animImages, bytes 4-5 x and 6-7 y (little-endian map
     * pixels), 8 width, 9 height, 10 visible flag, 11 id used by hide, show and anim commands.
     */
    public byte[] animData;
    /**
     * Alternating Integer source offset and decoded Image, so image entries sit at odd positions.
     */
    public Vector animImages;
    /**
     * 4-byte records: column, row, then a little-endian 16-bit target whose value range decides
     * what the trigger does.
     */
    public byte[] triggers;
    /**
     * Alternating Integer key and location name, filled by "<r>tns"; getLocationAt matches a
     * trigger target divided by 100 against the keys.
     */
    public Vector labels = new Vector();
    public String locationName;
    /**
     * Four bytes per cell in row-major order: tile-set nibble plus height nibble, ground type or
     * frame, top type (255 for none), and flags whose bit 7 draws the top type over sprites.
     */
    public byte[] tileMap;
    /**
     * Two-byte column and row pairs of cells with animated content, redrawn each frame over the
     * static buffer.
     */
    public Vector overlayCells;
    /**
     * Four values from "<r>anim": animation id, jump flag, target x and target y; once set it is
     * stepped on every draw.
     */
    public int[] effectParams;
    /**
     * Static player sprite shared by every method here; looked up lazily from playerId when null.
     */
    public static SpriteLoader player;
    /**
     * Offsets that centre a map smaller than the screen; added to every on-screen x and y.
     */
    public int marginX;
    public int marginY;
    /**
     * Pending "<a>" story commands; while non-null a scripted sequence owns the camera and key
     * presses.
     */
    public Vector storyQueue;
    /**
     * Current story action, with element 0 as its kind: 1 shake, 2 camera pan, 3 popup, 4 wait, 5
     * wait for a map change; null when no action is running.
     */
    public int[] actionState;
    public String storyEndTag;
    public Image dialogIcon;
    public String overlayImageName;
    /**
     * Draw frames left in a timed wait, or -1 when idle; set to ten per second by "<r>wait".
     */
    public static int waitCountdown = -1;
    public static int waitTotal;
    public String pendingMessage;
    public String waitMessage;
    /**
     * Translation currently applied to the back buffer by a shake, undone before each new offset
     * is picked.
     */
    public int shakeX;
    public int shakeY;
    public boolean showPortrait = true;
    /**
     * When true, draw skips sprites with ids below 1000 except the player.
     */
    public static boolean hideOtherPlayers = false;

    /**
     * Fixes the screen size at 240 by 320 before any map is loaded, since every view and margin
     * calculation reads these values.
     */
    public GameMap() {
        GameCanvas.screenWidth = 240;
        GameCanvas.screenHeight = 320;
        this.objects = new Vector();
        this.overlayCells = new Vector();
        // Only the first instance primes the encounter counters; later maps keep whatever the
        // previous one left.
        if (encounterCountdown == 0) {
            killCycle = 200;
            encounterCountdown = -killCycle;
        }
    }

    /**
     * Reloads all eight sheets on every call; each file is passed to decryptBytes with the low
     * byte of its own length as the key before being decoded as an image.
     */
    private static void loadTileImages() {
        if (tileImages == null) {
            tileImages = new Image[8];
        }
        for (int index = 0; index < 8; index++) {
            byte[] data = GameCanvas.readResource("/d/" + index + ".dat");
            GameCanvas.decryptBytes(data, (byte) (data.length & 255));
            tileImages[index] = Image.createImage(data, 0, data.length);
        }
    }

    /**
     * Parses a map blob whose header holds little-endian tables: byte 2 low nibble tile-set count,
     * 4-5 its table, 6 type count, 8-9 its table, 10 animation count, 12-13 its table, 14 trigger
     * count, 16-17 its table, 18 columns, 19 rows, and cell data from byte 20. It replaces all
     * tile, animation and trigger state and empties the sprite list.
     */
    private void loadMap(byte[] data) {
        this.startTick = GameCanvas.tickCount;
        loadTileImages();
        // Sprites from the previous map are dropped here, so packets that add sprites must arrive
        // after the map loads.
        this.objects.removeAllElements();
        this.overlayCells.removeAllElements();
        this.animData = new byte[0];
        this.animImages = null;
        int spriteCount = data[2] & 15;
        int spriteTable = (data[4] & 255) + ((data[5] & 255) << 8);
        this.tileSprites = new TileFrames[spriteCount];
        for (int n = 0; n < spriteCount; n++) {
            // Each tile-set entry is four bytes: a 16-bit offset into the blob and a 16-bit size.
            int offset = (data[spriteTable + n * 4] & 255) + ((data[spriteTable + n * 4 + 1] & 255) << 8);
            int size = (data[spriteTable + n * 4 + 2] & 255) + ((data[spriteTable + n * 4 + 3] & 255) << 8);
            // An offset of zero means the tile set is an external resource numbered by the second value
            if (offset == 0) {
                byte[] external = GameCanvas.readResource("/d/" + size + ".tij");
                // External tile-set files skip their first two bytes.
                this.tileSprites[n] = new TileFrames(external, 2, external.length - 2);
            } else {
                this.tileSprites[n] = new TileFrames(data, offset, size);
            }
        }
        // Each type entry is three bytes: frame count, then a 16-bit image index.
        int typeCount = data[6] & 255;
        int typeTable = (data[8] & 255) + ((data[9] & 255) << 8);
        this.tileFrameCount = new byte[typeCount];
        this.tileImageIndex = new short[typeCount];
        short maxIndex = 0;
        for (int n = 0; n < typeCount; n++) {
            this.tileFrameCount[n] = data[typeTable + n * 3];
            this.tileImageIndex[n] = (short) (data[typeTable + n * 3 + 1] & 255);
            this.tileImageIndex[n] += (data[typeTable + n * 3 + 2] & 255) << 8;
            if (this.tileImageIndex[n] > maxIndex) {
                maxIndex = this.tileImageIndex[n];
            }
        }
        // Rounds up to whole 16-tile strips: a largest index of 540 gives 29 tiles past 511, that
        // is one full strip plus 13, so two images.
        if (maxIndex >= 512) {
            int imageCount = (maxIndex - 512 + 1) / 16;
            if ((maxIndex - 512 + 1) % 16 != 0) {
                imageCount++;
            }
            this.largeTiles = new Image[imageCount];
            // The strip table follows the type table directly, with four bytes per strip.
            int imageTable = typeTable + typeCount * 3;
            for (int n = 0; n < imageCount; n++) {
                int offset = (data[imageTable + n * 4] & 255) + ((data[imageTable + n * 4 + 1] & 255) << 8);
                int size = (data[imageTable + n * 4 + 2] & 255) + ((data[imageTable + n * 4 + 3] & 255) << 8);
                this.largeTiles[n] = Image.createImage(data, offset, size);
            }
        } else {
            this.largeTiles = null;
        }
        int animCount;
        if ((animCount = data[10] & 255) > 0) {
            this.animImages = new Vector();
            int animTable = (data[12] & 255) + ((data[13] & 255) << 8);
            // The whole 12-byte records are copied, and byte 0 is then overwritten with the
            // image's position in animImages.
            this.animData = new byte[animCount * 12];
            System.arraycopy(data, animTable, this.animData, 0, this.animData.length);
            for (int n = 0; n < animCount; n++) {
                int offset = (data[animTable + n * 12] & 255) + ((data[animTable + n * 12 + 1] & 255) << 8);
                int size = (data[animTable + n * 12 + 2] & 255) + ((data[animTable + n * 12 + 3] & 255) << 8);
                int found = 0;
                // animImages holds pairs of (offset, image) so shared images are decoded once
                for (int k = 0; k < this.animImages.size(); k += 2) {
                    if (offset == ((Integer) this.animImages.elementAt(k)).intValue()) {
                        // k points at the stored offset, so k + 1 is the matching image; a record
                        // reusing the first offset gets index 1.
                        this.animData[n * 12] = (byte) (k + 1);
                        found = 1;
                        break;
                    }
                }
                if (found == 0) {
                    this.animImages.addElement(new Integer(offset));
                    this.animImages.addElement(Image.createImage(data, offset, size));
                    // A newly decoded image sits at the last position, so the first distinct image
                    // gets index 1, the next 3, and so on.
                    this.animData[n * 12] = (byte) (this.animImages.size() - 1);
                }
            }
        }
        int triggerCount = data[14] & 255;
        int triggerTable = (data[16] & 255) + ((data[17] & 255) << 8);
        this.triggers = new byte[triggerCount * 4];
        System.arraycopy(data, triggerTable, this.triggers, 0, this.triggers.length);
        this.tileCols = data[18];
        this.tileRows = data[19];
        // Cells are four bytes each, so a 20 by 15 map copies 1200 bytes starting at offset 20.
        this.tileMap = new byte[this.tileCols * this.tileRows * 4];
        System.arraycopy(data, 20, this.tileMap, 0, this.tileMap.length);
        // Remember the cells whose tiles are animated so they can be redrawn every frame
        for (int row = 0; row < this.tileRows; row++) {
            for (int col = 0; col < this.tileCols; col++) {
                int cell = (row * this.tileCols + col) * 4;
                int spriteIndex;
                // A tile-set cell is marked when its set has more than one frame; otherwise it
                // falls through to the top-layer check below.
                if ((spriteIndex = this.tileMap[cell] & 15) < 15) {
                    if (this.tileSprites[spriteIndex].frameCount > 1) {
                        byte[] position = new byte[2];
                        position[0] = (byte) col;
                        position[1] = (byte) row;
                        this.overlayCells.addElement(position);
                        continue;
                    }
                } else {
                    int type;
                    // A plain cell is marked when its ground type animates and bit 7 is clear;
                    // continue keeps a cell from being added twice.
                    if ((type = this.tileMap[cell + 1] & 255) < 255
                            && (this.tileMap[cell + 3] & 128) == 0
                            && this.tileFrameCount[type] > 0) {
                        byte[] position = new byte[2];
                        position[0] = (byte) col;
                        position[1] = (byte) row;
                        this.overlayCells.addElement(position);
                        continue;
                    }
                }
                int topType;
                // The top type is checked last, so a static ground with an animated top
                // under-layer still gets redrawn.
                if ((topType = this.tileMap[cell + 2] & 255) < 255
                        && (this.tileMap[cell + 3] & 128) == 0
                        && this.tileFrameCount[topType] > 0) {
                    byte[] position = new byte[2];
                    position[0] = (byte) col;
                    position[1] = (byte) row;
                    this.overlayCells.addElement(position);
                }
            }
        }
        // Example: 12 columns give 192 pixels, under the 240-pixel screen, so viewWidth is 192 and
        // marginX is (240 - 192) / 2 = 24.
        this.viewWidth = 16 * this.tileCols > GameCanvas.screenWidth
                ? GameCanvas.screenWidth
                : 16 * this.tileCols;
        this.viewHeight = 16 * this.tileRows > GameCanvas.screenHeight
                ? GameCanvas.screenHeight
                : 16 * this.tileRows;
        if (16 * this.tileRows < GameCanvas.screenHeight) {
            this.marginY = (GameCanvas.screenHeight - 16 * this.tileRows) / 2;
        } else {
            this.marginY = 0;
        }
        if (16 * this.tileCols < GameCanvas.screenWidth) {
            this.marginX = (GameCanvas.screenWidth - 16 * this.tileCols) / 2;
        } else {
            this.marginX = 0;
        }
        // Clears the whole back buffer to white and resets its clip, so nothing from the previous
        // map remains outside the new view.
        GameCanvas.bufferGraphics.setFont(GameCanvas.font);
        GameCanvas.bufferGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.bufferGraphics.setColor(0xFFFFFF);
        GameCanvas.bufferGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Runs once per tick with the pressed key, or -1000 for none. A running story swallows the
     * key; every eligible sprite takes one step; an unlocked key is either sent to the server or
     * turned into a player move; holding a direction then re-triggers it each whole tile. Returns
     * the key when still unhandled, else -1000.
     */
    public final int keyPressed(int key) {
        if (this.storyQueue != null) {
            // A negative result means the queue ran dry and the story end was already sent.
            if (this.advanceStory() < 0) {
                this.storyQueue = null;
                this.dialogIcon = null;
            }
            key = -1000;
        }
        for (int n = 0; n < this.objects.size(); n++) {
            SpriteLoader sprite = (SpriteLoader) this.objects.elementAt(n);
            // Normally only sprites below id 1000 are stepped; during a blocked story every sprite
            // is stepped except ids 800 to 849. Sprites not stepped but marked turning face a
            // random one of four even directions every 40 ticks.
            if (!GameCanvas.blockInput && sprite.spriteId < 1000
                    || GameCanvas.blockInput && (sprite.spriteId >= 850 || sprite.spriteId < 800)) {
                // A result of 2 asks for one half-tile step toward the sprite's target.
                if (sprite.update(this) == 2) {
                    this.moveSprite(sprite);
                }
                // The camera follows the player except while a story may be panning it.
                if (sprite.spriteId == this.playerId && this.storyQueue == null) {
                    this.setCamera(sprite.posX * 8 - this.viewWidth / 2,
                            sprite.posY * 8 - this.viewHeight / 2);
                }
            } else if (sprite.turning && GameCanvas.tickCount % 40 == 0) {
                sprite.animState = (byte) (Math.abs(GameCanvas.random.nextInt() % 4) * 2);
            }
        }
        if (key != -1000) {
            int action = GameCanvas.mapKeyCode(key);
            if (!GameCanvas.inputLocked) {
                int digit;
                // Digit keys 0, 1, 3, 7 and 9 are sent to the server as shortcuts
                if ((digit = key - Canvas.KEY_NUM0) != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9) {
                    if (digit == 5) {
                        GameCanvas.sendMessage("~" + digit);
                    } else if (key == -6) {
                        GameCanvas.sendMessage("\u001c1");
                    } else if (key == -7) {
                        GameCanvas.sendMessage("\u001c0");
                    } else if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT) {
                        if (player == null) {
                            player = this.findSprite(this.playerId);
                        }
                        // A direction only starts a move when the player is active, the map state
                        // is 0 and the player stands on its target, so a move in progress cannot
                        // be redirected.
                        if (player != null && player.active && this.state == 0 && player.posX == player.targetX
                                && player.posY == player.targetY) {
                            player.trigger(action, this, true, GameCanvas.keyHeld, false);
                            this.lastActionTick = GameCanvas.tickCount;
                        }
                    }
                } else {
                    GameCanvas.sendMessage("\u001c" + String.valueOf(digit));
                }
                // With input unlocked every key is consumed here, even ones that matched no
                // branch.
                key = -1000;
            } else if (GameCanvas.gameView.layers.size() == 0) {
                GameCanvas.messageQueue.addElement("<pmg>\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u8d70\u52a8");
            }
        }
        // Once the key is released and at least one tick has passed, the player gets one more
        // update and the repeat stops.
        if (!GameCanvas.keyHeld && this.lastActionTick > 0
                && GameCanvas.tickCount > this.lastActionTick) {
            this.lastActionTick = -1;
            if (player != null) {
                player.update(this);
            }
            key = -1000;
        }
        // Hold-to-walk: while lastActionTick is set and more than one tick old, the last direction
        // is triggered again whenever the player stands on a whole tile (even posX and posY).
        if (this.lastActionTick > 0 && this.state == 0) {
            // A lock arriving mid-walk cancels the repeat at once.
            if (GameCanvas.inputLocked) {
                this.lastActionTick = -1;
                return key;
            }
            if (GameCanvas.tickCount > this.lastActionTick + 1) {
                if (player == null) {
                    player = this.findSprite(this.playerId);
                }
                if (player != null && player.posX % 2 == 0 && player.posY % 2 == 0) {
                    player.trigger(player.lastDirection, this, true, false, false);
                }
            }
        }
        return key;
    }

    /**
     * Turns a tap into a move by comparing it with the player's screen position. Taps on the
     * player do nothing except keep the hold-to-walk repeat alive; taps on a trigger or an NPC are
     * handled first. Otherwise the dominant axis picks the direction, which is replayed as its key
     * code through keyPressed.
     */
    public final int[] pointerPressed(int[] point) {
        if (point != null && player != null) {
            int playerX = player.posX * 8 + this.marginX - this.cameraX;
            int playerY = player.posY * 8 + this.marginY - this.cameraY;
            int action = -1000;
            int keyCode = -1000;
            if (GameCanvas.handleKeypadTouch(this)) {
                return null;
            }
            if (!GameCanvas.isInRect(point, playerX, playerY - 16, 16, 32)) {
                if (this.hitTrigger(point)) {
                    return null;
                }
                if (this.hitNpc(point)) {
                    return null;
                }
                int pointX = point[0];
                int pointY = point[1];
                // Vertical wins ties: a tap 10 pixels right and 10 above is UP, while 20 right and
                // 10 above is RIGHT.
                if (pointY < playerY && Math.abs(playerX - pointX) <= Math.abs(playerY - pointY)) {
                    action = Canvas.UP;
                } else if (pointY > playerY && Math.abs(playerX - pointX) <= Math.abs(playerY - pointY)) {
                    action = Canvas.DOWN;
                } else if (pointX < playerX && Math.abs(playerX - pointX) > Math.abs(playerY - pointY)) {
                    action = Canvas.LEFT;
                } else {
                    // Reached with no direction when the horizontal offset does not exceed the
                    // vertical one, such as a tap level with the player; the point is then handed
                    // back to the caller.
                    if (pointX <= playerX || Math.abs(playerX - pointX) <= Math.abs(playerY - pointY)) {
                        return point;
                    }
                    action = Canvas.RIGHT;
                }
            }
            if (action != -1000) {
                keyCode = GameCanvas.instance.getKeyCode(action);
            }
            if (keyCode != -1000) {
                this.keyPressed(keyCode);
            }
            // Marking the tick while the pointer stays down lets keyPressed keep repeating the
            // move.
            if (GameCanvas.pointerDown != null) {
                this.lastActionTick = GameCanvas.tickCount;
            }
        }
        return null;
    }

    /**
     * Only the first trigger whose 16-pixel tile holds the tap is considered. It fires only on a
     * repeated tap with the player within two tiles on both axes, and only for targets that are
     * not multiples of 10; it then locks input and sends "t l" with the target. Returns true only
     * when a message was sent.
     */
    private boolean hitTrigger(int[] point) {
        for (int n = 0; n < this.triggers.length / 4; n++) {
            if (GameCanvas.isInRect(point,
                    this.triggers[n * 4] * 16 + this.marginX - this.cameraX,
                    this.triggers[n * 4 + 1] * 16 + this.marginY - this.cameraY, 16, 16)) {
                if (Math.abs(player.posX / 2 - this.triggers[n * 4]) < 3
                        && Math.abs(player.posY / 2 - this.triggers[n * 4 + 1]) < 3 && GameCanvas.repeatTap) {
                    short target;
                    if ((target = (short) ((this.triggers[n * 4 + 2] & 255)
                            + ((this.triggers[n * 4 + 3] & 255) << 8))) % 10 != 0) {
                        GameCanvas.inputLocked = true;
                        GameCanvas.sendMessage("t l " + target);
                        return true;
                    }
                    return false;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Scans from the end of the list, so after the posY sort the sprite lowest on screen, drawn in
     * front, is hit first. The box is one tile wide and two tall, rising above the cell. Player
     * sprites (id below 1000) are skipped; an NPC within three tiles either shows its queued text
     * locally or asks the server, with input locked for a 60-tick wait.
     */
    private boolean hitNpc(int[] point) {
        for (int n = this.objects.size() - 1; n >= 0; n--) {
            SpriteLoader sprite = (SpriteLoader) this.objects.elementAt(n);
            if (GameCanvas.isInRect(point, sprite.cellX * 16 + this.marginX - this.cameraX,
                    sprite.cellY * 16 + this.marginY - this.cameraY - 16, 16, 32)) {
                if (sprite.spriteId < 1000) {
                    continue;
                }
                if (Math.abs(player.posX / 2 - sprite.cellX) < 4
                        && Math.abs(player.posY / 2 - sprite.cellY) < 4) {
                    String text = sprite.popText();
                    GameCanvas.pointerDown = null;
                    this.lastActionTick = -1;
                    if (text != null) {
                        if (GameCanvas.gameView.layers.size() == 0) {
                            GameCanvas.messageQueue.addElement(text);
                        }
                    } else {
                        GameCanvas.inputLocked = true;
                        GameCanvas.sendMessage("o 1 " + sprite.spriteId);
                        GameCanvas.waitTicks = 60;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws one frame in layer order: tile buffer, animated cells, animated objects, sprites
     * sorted by depth, the over-sprite tile layer, names, emotes, the effect step, story portrait,
     * overlay image, location banner, wait bar and speech bubbles. Later steps paint over earlier
     * ones.
     */
    public final void draw(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The tile range reaches one tile past each edge; camera x 100 with a 240-pixel view gives
        // columns 5 to 22.
        int firstCol = this.cameraX / 16 - 1;
        int lastCol = (this.cameraX + this.viewWidth) / 16 + 1;
        int firstRow = this.cameraY / 16 - 1;
        int lastRow = (this.cameraY + this.viewHeight) / 16 + 1;
        this.drawScrollBuffer(graphics, firstCol, lastCol, firstRow, lastRow);
        this.drawOverlays(graphics);
        if (this.animData != null) {
            this.drawAnimations(graphics);
        }
        // Sorting by posY each frame makes lower sprites overlap higher ones and keeps hitNpc's
        // reverse scan in front-to-back order.
        sortSprites(this.objects);

        for (int n = 0; n < this.objects.size(); n++) {
            SpriteLoader sprite = (SpriteLoader) this.objects.elementAt(n);
            int screenX = sprite.posX * 8 - this.cameraX;
            int screenY = sprite.posY * 8 - this.cameraY;
            // Sprites whose position is above the top of the view (negative screen y) are skipped,
            // even when part of their body would be visible.
            if (screenX >= -sprite.spriteWidth && screenX <= this.viewWidth
                    && screenY >= 0 && screenY <= this.viewHeight
                    && (!hideOtherPlayers || sprite.spriteId >= 1000 || sprite.equals(player))) {
                // The 8-pixel shift right and 3 up place the figure relative to its half-tile
                // position.
                this.drawSprite(graphics, sprite, screenX + this.marginX + 8, screenY + this.marginY - 3);
            }
        }
        // Drawn after sprites so cells flagged with bit 7 cover anything standing behind them.
        this.drawTopLayer(graphics, firstCol, lastCol, firstRow, lastRow);
        for (int n = 0; n < this.objects.size(); n++) {
            SpriteLoader sprite = (SpriteLoader) this.objects.elementAt(n);
            int screenX = sprite.posX * 8 - this.cameraX;
            int screenY = sprite.posY * 8 - this.cameraY;
            if (screenX >= -sprite.spriteWidth && screenX <= this.viewWidth
                    && screenY >= 0 && screenY <= this.viewHeight
                    && sprite.active && sprite.nameLines != null) {
                this.drawNames(graphics, sprite, screenX + this.marginX, screenY + this.marginY);
            }
        }
        for (int n = 0; n < this.objects.size(); n++) {
            SpriteLoader sprite = (SpriteLoader) this.objects.elementAt(n);
            int screenX = sprite.posX * 8 - this.cameraX;
            int screenY = sprite.posY * 8 - this.cameraY;
            if (screenX >= -sprite.spriteWidth && screenX <= this.viewWidth
                    && screenY >= 0 && screenY <= this.viewHeight) {
                int labelY = screenY + (-sprite.spriteHeight - GameCanvas.fontHeight + 30);
                Animation emote;
                if (sprite.emoteId != -1 && (emote = SpriteLoader.lookup(sprite.emoteId)) != null) {
                    // An emote mode of 127 makes the emote follow the sprite's own facing frame.
                    byte frame = sprite.emoteMode == 127 ? sprite.animState : sprite.emoteMode;
                    int emoteX = screenX + sprite.emoteOffset + 5;
                    int emoteY;
                    // Name display mode 2 places emotes lower, as names are not drawn in that
                    // mode.
                    if (GameCanvas.nameDisplayMode == 2) {
                        emoteY = labelY + 10;
                    } else {
                        emoteY = labelY + 16 - GameCanvas.fontHeight;
                    }
                    emote.drawSequence(graphics, sprite.animParams, emoteX, emoteY, frame, GameCanvas.tickCount);
                }
            }
        }

        if (this.effectParams != null) {
            this.stepAnim(this.effectParams, false);
        }

        // The icon blinks: visible for 3 ticks out of every 6.
        if (this.showPortrait && this.storyQueue != null
                && GameCanvas.tickCount / 3 % 2 == 0) {
            graphics.setClip(GameCanvas.screenWidth / 2 - 20, 5, 41, 20);
            graphics.drawImage(this.dialogIcon, GameCanvas.screenWidth / 2 - 20, 5, Graphics.TOP | Graphics.LEFT);
        }

        if (this.overlayImageName != null) {
            GameCanvas.instance.drawTiledBackground(graphics, this.overlayImageName, 0, 0,
                    GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        // The location is looked up only on whole tiles, so the last name stays shown while the
        // player is between tiles.
        if (player != null && player.posX % 2 == 0 && player.posY % 2 == 0) {
            this.locationName = this.getLocationAt(player.posX, player.posY);
        }
        if (this.locationName != null) {
            int textWidth = GameCanvas.font.stringWidth(this.locationName);
            GameCanvas.instance.drawButton(graphics,
                    GameCanvas.screenWidth / 2 - textWidth / 2 - 13,
                    GameCanvas.screenHeight / 3 - GameCanvas.fontHeight - 3,
                    textWidth + 26, GameCanvas.fontHeight + 6);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(this.locationName, GameCanvas.screenWidth >> 1,
                    GameCanvas.screenHeight / 3, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // Each frame removes one count, and the displayed number is waitCountdown / 10 + 1: with
        // 20 left it shows 3. The 1-pixel black copy under the white text acts as a shadow.
        if (waitCountdown > 0) {
            StringBuffer text = new StringBuffer(this.waitMessage);
            int star;
            // A '*' in the wait message is replaced by the remaining seconds
            if ((star = this.waitMessage.indexOf("*")) != -1) {
                text.deleteCharAt(star);
                text.insert(star, waitCountdown / 10 + 1);
            }
            GameCanvas.instance.drawTiledBackground(graphics, "tou7", 0,
                    GameCanvas.screenHeight * 3 / 4 - 20, GameCanvas.screenWidth, 25);
            graphics.setColor(0);
            graphics.drawString(text.toString(), GameCanvas.screenWidth / 2 + 1,
                    GameCanvas.screenHeight * 3 / 4 - 2, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(text.toString(), GameCanvas.screenWidth / 2,
                    GameCanvas.screenHeight * 3 / 4 - 3, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawImage(GameCanvas.getCachedImage("jd0"), GameCanvas.screenWidth / 2,
                    GameCanvas.screenHeight * 3 / 4, Graphics.BOTTOM | Graphics.HCENTER);
            // The filled bar is clipped to the elapsed fraction of 87 pixels: total 50 with 20
            // left reveals 30 * 87 / 50 = 52 pixels.
            graphics.setClip(GameCanvas.screenWidth / 2 - 43, 0,
                    (waitTotal - waitCountdown) * 87 / waitTotal, GameCanvas.screenHeight);
            graphics.drawImage(GameCanvas.getCachedImage("jd1"), GameCanvas.screenWidth / 2,
                    GameCanvas.screenHeight * 3 / 4, Graphics.BOTTOM | Graphics.HCENTER);
            waitCountdown--;
        } else if (this.pendingMessage != null) {
            waitCountdown = -1;
            GameCanvas.sendMessage(this.pendingMessage);
            GameCanvas.inputLocked = false;
            this.waitMessage = null;
            this.pendingMessage = null;
        }

        for (int n = 0; n < this.objects.size(); n++) {
            SpriteLoader sprite = (SpriteLoader) this.objects.elementAt(n);
            int bubbleY = sprite.posY * 8 - this.cameraY + this.marginY - sprite.spriteHeight;
            int bubbleX;
            if ((bubbleX = sprite.posX * 8 - this.cameraX + this.marginX) >= -sprite.spriteWidth
                    && bubbleX <= this.viewWidth && bubbleY >= 0 && bubbleY <= this.viewHeight) {
                if (sprite.bubbles != null) {
                    int left;
                    // The bubble is centred over the sprite, then clamped to stay between 5 pixels
                    // from the left and 9 from the right edge.
                    if ((left = bubbleX - sprite.bubbles[0].lineWidth / 2 + 8) < 5) {
                        left = 5;
                    }
                    if (left > GameCanvas.screenWidth - sprite.bubbles[0].lineWidth - 9) {
                        left = GameCanvas.screenWidth - sprite.bubbles[0].lineWidth - 9;
                    }
                    // Bubbles are lifted above any emote by its height plus 2 pixels.
                    int raise = 0;
                    if (sprite.emoteId != -1 && SpriteLoader.lookup(sprite.emoteId) != null) {
                        raise = 0 + (SpriteLoader.lookup(sprite.emoteId).height + 2);
                    }
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    int height;
                    // A second line gives a fixed 40-pixel box, otherwise the first line's own
                    // height is used.
                    if (sprite.bubbles[1] == null) {
                        height = sprite.bubbles[0].lineHeight;
                    } else {
                        height = 40;
                    }
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRoundRect(left - 4, bubbleY - raise - height - 4,
                            sprite.bubbles[0].lineWidth + 8, height + 4, 8, 8);
                    graphics.setColor(0);
                    graphics.drawRoundRect(left - 4, bubbleY - raise - height - 4,
                            sprite.bubbles[0].lineWidth + 8, height + 4, 8, 8);
                    int lineOffset = 0;
                    for (int line = 0; line < 2 && sprite.bubbles[line] != null; line++) {
                        sprite.bubbles[line].draw(graphics, 0xFFFFFF, left,
                                bubbleY - raise - height + lineOffset, false);
                        lineOffset += sprite.bubbles[line].lineHeight;
                    }
                    // The tail image points down from the bubble to the sprite's centre.
                    graphics.drawImage(GameCanvas.getCachedImage("sa"),
                            sprite.posX * 8 - this.cameraX + 8 + this.marginX, bubbleY - raise, Graphics.TOP | Graphics.HCENTER);
                } else {
                    sprite.bubbles = null;
                }
            }
        }
    }

    /**
     * Returns -1 while a requested map has not arrived yet, leaving the queue untouched. Each
     * message that its handler accepts (non-zero result) is removed, and the index stays put so
     * the next one slides into place. A negative result stops processing at once and is returned:
     * -1 for a map request, -2 for a switch to battle. Messages answered with 0 stay queued for a
     * later call.
     */
    public final byte handleCommands(Vector messages) {
        if (GameCanvas.mapPending) {
            if (GameCanvas.pendingMapName == null || GameCanvas.pendingMapData == null) {
                return -1;
            }
            // The awaited map is loaded before any further message so packets that follow it apply
            // to the new map.
            this.loadLevel(GameCanvas.pendingMapData);
            GameCanvas.sendChannelList();
            GameCanvas.mapPending = false;
        }
        int index = 0;
        while (index < messages.size()) {
            Object message = messages.elementAt(index);
            byte result;
            // Packets arrive as byte arrays and commands as strings in the same queue.
            if (message.getClass().isArray()) {
                result = this.runPacket((byte[]) message);
            } else {
                result = this.runCommand((String) message);
            }
            if (result != 0) {
                if (messages.size() > index) {
                    messages.removeElementAt(index);
                }
                if (result < 0) {
                    return result;
                }
                continue;
            }
            index++;
        }
        return 0;
    }

    /**
     * Dispatches one text command by prefix and returns 1 when consumed, 0 to keep it queued, or
     * -2 after switching to battle. While a transition is busy or a timed wait is running, every
     * command is held back with 0. Any other "<r>" command is consumed silently, and text without
     * that prefix is left queued.
     */
    private byte runCommand(String command) {
        if (TransitionScreen.busy) {
            return 0;
        }
        if (GameMap.waitCountdown > 0) {
            return 0;
        }
        if (command.startsWith("<a>")) {
            // The first "<a>" line starts a story: input is blocked and the portrait loaded; later
            // lines only join the queue, which keyPressed drains through advanceStory.
            if (this.storyQueue == null) {
                GameCanvas.blockInput = true;
                this.storyQueue = new Vector();
                this.dialogIcon = GameCanvas.loadImage("dh");
                GameCanvas.waitTicks = -1;
            }
            this.storyQueue.addElement(command);
            return 1;
        }
        if (command.startsWith("<cid")) {
            // The id starts five characters in, and the key is the sum of its character codes, so
            // "ab" gives 97 + 98 = 195.
            GameCanvas.sessionId = command.substring(5);
            GameCanvas.sessionKey = 0;
            for (int n = 0; n < GameCanvas.sessionId.length(); n++) {
                GameCanvas.sessionKey += GameCanvas.sessionId.charAt(n);
            }
            return 1;
        }
        if (command.startsWith("<r>bird")) {
            return 1;
        }
        if (command.startsWith("<r>tns")) {
            this.labels = new Vector();
            // Entries are "key|name" separated by commas: "12|Gate,13|Hall" stores 12, "Gate", 13,
            // "Hall". A token without "|" would throw from substring.
            StringUtil.tokenize(command, 7, ",");
            String token;
            while ((token = StringUtil.nextToken()) != null) {
                int separator = token.indexOf("|");
                this.labels.addElement(new Integer(Integer.parseInt(token.substring(0, separator))));
                this.labels.addElement(token.substring(separator + 1));
            }
            return 1;
        }
        if (command.startsWith("<r>wait")) {
            // Three fields: seconds, the message to send when the wait ends, and the text shown (a
            // '*' in it becomes the remaining seconds).
            StringUtil.tokenize(command, 8, ",");
            GameMap.waitCountdown = StringUtil.nextInt() * 10;
            GameMap.waitTotal = GameMap.waitCountdown;
            this.pendingMessage = StringUtil.nextToken();
            this.waitMessage = StringUtil.nextToken();
            GameCanvas.waitTicks = -1;
            GameCanvas.inputLocked = true;
            return 1;
        }
        if (command.equals("<r>stop")) {
            this.state = -4;
            return 1;
        }
        if (command.equals("<r>noenter")) {
            GameCanvas.inputLocked = false;
            GameCanvas.waitTicks = -1;
            TransitionScreen.dismiss();
            GameCanvas.gameView.layers.addElement(new TransitionScreen(0, false));
            return 1;
        }
        if (command.equals("<r>cnt")) {
            GameCanvas.inputLocked = false;
            GameCanvas.waitTicks = -1;
            TransitionScreen.dismiss();
            return 1;
        }
        if (command.startsWith("<r>intros")) {
            SpriteLoader.parseIntro(command);
            return 1;
        }
        if (command.startsWith("<r>npc")) {
            // Format "<r>npc id:text"; an empty text after the colon clears the sprite's text.
            int separator = command.indexOf(":");
            SpriteLoader sprite;
            if ((sprite = this.findSprite(Integer.parseInt(command.substring(7, separator)))) != null) {
                if (separator == command.length() - 1) {
                    sprite.npcText = null;
                } else {
                    sprite.npcText = command.substring(separator + 1);
                }
            }
            return 1;
        }
        if (command.startsWith("<r>auto")) {
            // Only a '1' at position 8 switches auto-battle on; any other character switches it
            // off.
            if (command.charAt(8) == '1') {
                GameCanvas.autoBattle = true;
            } else {
                GameCanvas.autoBattle = false;
            }
            return 1;
        }
        if (command.startsWith("<r>turn")) {
            StringUtil.tokenize(command, 8, ",");
            String token;
            while ((token = StringUtil.nextToken()) != null) {
                SpriteLoader sprite;
                if ((sprite = this.findSprite(Integer.parseInt(token))) != null) {
                    sprite.turning = true;
                }
            }
            return 1;
        }
        if (command.startsWith("<r>walk")) {
            // Makes the given sprite the player, rebuilds the view around it and allows key
            // walking again.
            this.playerId = (short) Integer.parseInt(command.substring(8));
            player = this.findSprite(this.playerId);
            if (player != null) {
                this.centerOn(player);
            }
            this.state = 0;
            return 1;
        }
        if (command.startsWith("<r>follow")) {
            this.playerId = (short) Integer.parseInt(command.substring(10));
            player = this.findSprite(this.playerId);
            if (player != null) {
                this.centerOn(player);
            }
            // Same as walk, but state -3 stops keyPressed from accepting direction keys.
            this.state = -3;
            return 1;
        }
        if (command.startsWith("<r>monster")) {
            this.monsterId = Integer.parseInt(command.substring(11));
            return 1;
        }
        if (command.startsWith("<r>killcycle ")) {
            killCycle = Integer.parseInt(command.substring(13)) * 1000 / 150;
            return 1;
        }
        if (command.startsWith("<r>combat")) {
            // Starts a transition with a random effect of 3, 5 or 7, or replaces a running one.
            // busy then holds every later command until the transition clears it.
            if (TransitionScreen.instance == null) {
                GameCanvas.gameView.layers.addElement(
                        new TransitionScreen(Math.abs(GameCanvas.random.nextInt() % 3) * 2 + 3, false));
            } else {
                TransitionScreen.dismiss();
                GameCanvas.gameView.layers.addElement(
                        new TransitionScreen(TransitionScreen.effectType, 6));
            }
            TransitionScreen.busy = true;
            TransitionScreen.combatOwnerId = (short) Integer.parseInt(command.substring(10));
            return 1;
        }
        // Builds the battle background from the map centred on its middle: buffer, then top layer,
        // then the "tou5" overlay. When no map was loaded the view size is zero, so a blank
        // screen-sized image is used instead. Returning -2 stops handleCommands from feeding more
        // messages to this map.
        if (command.startsWith("<r>rombat")) {
            BattleScreen battle = new BattleScreen();
            GameCanvas.gameView.title = null;
            battle.ownerId = TransitionScreen.combatOwnerId;
            Graphics background;
            if (this.viewWidth > 0 && this.viewHeight > 0) {
                this.setCamera(this.tileCols / 2 * 16 - this.viewWidth / 2,
                        this.tileRows / 2 * 16 - this.viewHeight / 2);
                this.buildScrollBuffer(this.cameraX, this.cameraY);
                battle.background = this.mapImage;
                background = battle.background.getGraphics();
                this.drawTopLayer(background,
                        this.cameraX / 16 - 1,
                        (this.cameraX + this.viewWidth) / 16 + 1,
                        this.cameraY / 16 - 1,
                        (this.cameraY + this.viewHeight) / 16 + 1);
            } else {
                this.viewWidth = GameCanvas.screenWidth;
                this.viewHeight = GameCanvas.screenHeight;
                battle.background = Image.createImage(this.viewWidth, this.viewHeight);
                background = battle.background.getGraphics();
            }
            GameCanvas.instance.drawTiledBackground(background, "tou5", this.marginX,
                    this.marginY, this.viewWidth, this.viewHeight);
            GameCanvas.currentScreen = battle;
            GameCanvas.gameView.layers.removeAllElements();
            int effect = TransitionScreen.effectType - 1;
            GameCanvas.gameView.layers.addElement(new TransitionScreen(effect, false));
            return -2;
        }
        if (command.startsWith("<r>hide")) {
            this.setVisibility(command, (byte) 0);
            return 1;
        }
        if (command.startsWith("<r>show")) {
            this.setVisibility(command, (byte) 1);
            return 1;
        }
        if (command.startsWith("<r>anim")) {
            this.setAnimParams(command);
            return 1;
        }
        // Both numbers are parsed and discarded; a bad number only prints a stack trace and the
        // command is still consumed.
        if (command.startsWith("<r>exp")) {
            StringUtil.tokenize(command, 7, ",");
            try {
                Integer.parseInt(StringUtil.nextToken());
                Integer.parseInt(StringUtil.nextToken());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return 1;
        }
        if (command.startsWith("<r>")) {
            return 1;
        }
        return 0;
    }

    /**
     * Applies one binary packet: bytes 0-1 give the payload length, byte 2 the type, and fields
     * start at 3. Too-short packets are dropped. Every type returns 1 except a map change waiting
     * on data, which returns -1 so handleCommands stops until the map arrives.
     */
    private byte runPacket(byte[] packet) {
        if (packet.length < 3) {
            return 1;
        }
        // The declared length is byte 0 times 256 plus byte 1, plus 2 for those two bytes; a
        // packet shorter than that is discarded.
        if (packet.length < packet[0] * 256 + (packet[1] & 255) + 2) {
            return 1;
        }
        this.parseCursor = 3;
        if (packet[2] == 1) {
            // Map change: load the named map from cache or ask the server for it
            if (packet[this.parseCursor] == 0 || packet.length < 7) {
                return 1;
            }
            // The length byte carries 128 on top of the name length.
            String name = new String(packet, 4, (packet[3] & 255) - 128).trim();
            if ("".equals(name)) {
                return 1;
            }
            this.labels = new Vector();
            // The last two characters are replaced, so "caveab" is looked up as "cavesj".
            String mapName = name.substring(0, name.length() - 2) + "sj";
            byte[] mapData = null;
            // When map data is already waiting it is used only if its name matches; otherwise
            // mapData stays null and the map is requested again.
            if (GameCanvas.pendingMapName != null && GameCanvas.pendingMapData != null) {
                if (mapName.equals(GameCanvas.pendingMapName)) {
                    mapData = GameCanvas.pendingMapData;
                    GameCanvas.sendChannelList();
                }
            } else {
                mapData = (byte[]) GameCanvas.resourceCache.getAndTouch(mapName, GameCanvas.tickCount);
            }
            if (mapData == null) {
                // After requesting the map, handleCommands returns -1 on later calls until the
                // name and data are both present, then loads it.
                GameCanvas.sendMessage("#map 60 " + mapName);
                GameCanvas.mapPending = true;
                GameCanvas.waitTicks = 60;
                return -1;
            }
            this.loadLevel(mapData);
        } else if (packet[2] == 4) {
            // Each record: name string, graphic varint, facing, id, cell x and cell y. A graphic
            // value above 65500 means that many parameters follow, and the first of them becomes
            // the graphic.
            while (this.parseCursor < packet.length - 6) {
                int[] params = null;
                String name = this.readString(packet, this.parseCursor);
                int graphicId;
                if ((graphicId = this.readVarInt(packet, this.parseCursor)) > 65500) {
                    int count;
                    params = new int[count = graphicId - 65500];
                    for (int n = 0; n < count; n++) {
                        params[n] = (short) this.readVarInt(packet, this.parseCursor);
                    }
                    graphicId = params[0];
                }
                byte facing;
                // mapDirection maps server directions 0, 2 and 6 to 3 and 4 to 1, and keeps the
                // others.
                if ((facing = mapDirection(this.readVarInt(packet, this.parseCursor))) == 0) {
                    facing = 1;
                }
                short spriteId = (short) this.readVarInt(packet, this.parseCursor);
                int cellX = this.readVarInt(packet, this.parseCursor);
                int cellY = this.readVarInt(packet, this.parseCursor);
                if (params != null) {
                    this.addNpc(name, graphicId, facing, spriteId, cellX, cellY, params);
                } else {
                    this.addNpc(name, graphicId, facing, spriteId, cellX, cellY, null);
                }
            }
        } else if (packet[2] == 5) {
            // One leading value is skipped; the rest are id and step pairs appended as decimal
            // text to the sprite's walk queue, so a step of 3 appends "3".
            this.readVarInt(packet, this.parseCursor);
            while (this.parseCursor < packet.length) {
                short spriteId = (short) this.readVarInt(packet, this.parseCursor);
                byte value = (byte) this.readVarInt(packet, this.parseCursor);
                SpriteLoader sprite;
                if ((sprite = this.findSprite(spriteId)) != null) {
                    if (sprite.walkQueue == null) {
                        sprite.walkQueue = "";
                    }
                    sprite.walkQueue = sprite.walkQueue + value;
                }
            }
        } else if (packet[2] == 6) {
            while (this.parseCursor < packet.length) {
                this.removeSprite(this.readVarInt(packet, this.parseCursor));
            }
        } else if (packet[2] == 7) {
            // Fields: id, cell x, cell y, two ignored values, facing. Position (-1, -1) leaves the
            // sprite where it is and only changes its facing.
            int spriteId = this.readVarInt(packet, this.parseCursor);
            byte cellX = (byte) this.readVarInt(packet, this.parseCursor);
            byte cellY = (byte) this.readVarInt(packet, this.parseCursor);
            this.readVarInt(packet, this.parseCursor);
            this.readVarInt(packet, this.parseCursor);
            byte facing = (byte) this.readVarInt(packet, this.parseCursor);
            SpriteLoader sprite;
            if ((sprite = this.findSprite(spriteId)) != null) {
                if (cellX != -1 || cellY != -1) {
                    placeSprite(sprite, cellX, cellY);
                }
                sprite.animState = facing;
                // Moving the player snaps the camera and rebuilds the whole tile buffer.
                if (sprite == player) {
                    this.centerOn(sprite);
                }
            }
        } else if (packet[2] == 13) {
            SpriteLoader sprite;
            if ((sprite = this.findSprite(this.readVarInt(packet, this.parseCursor))) != null) {
                sprite.setName(this.readString(packet, this.parseCursor), sprite.spriteId);
            }
        } else if (packet[2] == 15) {
            // Puts the first sprite on the second sprite's cell; both ids must exist.
            SpriteLoader sprite = this.findSprite(this.readVarInt(packet, this.parseCursor));
            SpriteLoader target = this.findSprite(this.readVarInt(packet, this.parseCursor));
            this.readVarInt(packet, this.parseCursor);
            this.readVarInt(packet, this.parseCursor);
            byte facing = (byte) this.readVarInt(packet, this.parseCursor);
            if (sprite != null && target != null) {
                placeSprite(sprite, target.cellX, target.cellY);
                sprite.animState = facing;
            }
        } else if (packet[2] == 19) {
            // A count above 65500 again means that many parameters follow; with existing
            // parameters only overlapping entries are replaced.
            SpriteLoader sprite = this.findSprite(this.readVarInt(packet, this.parseCursor));
            int value = this.readVarInt(packet, this.parseCursor);
            if (sprite != null && value > 65500) {
                int count;
                int[] params = new int[count = value - 65500];
                for (int n = 0; n < count; n++) {
                    params[n] = this.readVarInt(packet, this.parseCursor);
                }
                if (sprite.animParams == null) {
                    sprite.animParams = params;
                } else {
                    // 0xffff keeps the current value
                    for (int n = 0; n < sprite.animParams.length && n < params.length; n++) {
                        if ((params[n] & 0xffff) != 65535) {
                            sprite.animParams[n] = params[n];
                        }
                    }
                }
                // Element 0 of the parameters is always the graphic, so the change also switches
                // the sprite's look.
                sprite.graphicId = (short) sprite.animParams[0];
            }
        } else if (packet[2] == 23) {
            // Rewrites the first two bytes of each listed cell; 25 rewrites the last two and 27
            // only the flags byte. These do not touch overlayCells or the prepared tile buffer.
            while (this.parseCursor < packet.length) {
                byte col = (byte) this.readVarInt(packet, this.parseCursor);
                byte row = (byte) this.readVarInt(packet, this.parseCursor);
                byte first = (byte) this.readVarInt(packet, this.parseCursor);
                byte second = (byte) this.readVarInt(packet, this.parseCursor);
                this.tileMap[(row * this.tileCols + col) * 4] = first;
                this.tileMap[(row * this.tileCols + col) * 4 + 1] = second;
            }
        } else if (packet[2] == 25) {
            while (this.parseCursor < packet.length) {
                byte col = (byte) this.readVarInt(packet, this.parseCursor);
                byte row = (byte) this.readVarInt(packet, this.parseCursor);
                byte first = (byte) this.readVarInt(packet, this.parseCursor);
                byte second = (byte) this.readVarInt(packet, this.parseCursor);
                this.tileMap[(row * this.tileCols + col) * 4 + 2] = first;
                this.tileMap[(row * this.tileCols + col) * 4 + 3] = second;
            }
        } else if (packet[2] == 27) {
            while (this.parseCursor < packet.length) {
                byte col = (byte) this.readVarInt(packet, this.parseCursor);
                byte row = (byte) this.readVarInt(packet, this.parseCursor);
                byte flags = (byte) this.readVarInt(packet, this.parseCursor);
                this.tileMap[(row * this.tileCols + col) * 4 + 3] = flags;
            }
        } else if (packet[2] == 29) {
            // Each entry updates the target of the trigger on that cell or appends a new 4-byte
            // record when none exists.
            while (this.parseCursor < packet.length) {
                byte col = (byte) this.readVarInt(packet, this.parseCursor);
                byte row = (byte) this.readVarInt(packet, this.parseCursor);
                short target = (short) this.readVarInt(packet, this.parseCursor);
                int found = 0;
                for (int n = 0; n < this.triggers.length / 4; n++) {
                    if (this.triggers[n * 4] == col && this.triggers[n * 4 + 1] == row) {
                        this.triggers[n * 4 + 2] = (byte) (target & 255);
                        this.triggers[n * 4 + 3] = (byte) (target >> 8 & 255);
                        found = 1;
                        break;
                    }
                }
                if (found == 0) {
                    byte[] grown = new byte[this.triggers.length + 4];
                    System.arraycopy(this.triggers, 0, grown, 0, this.triggers.length);
                    grown[this.triggers.length] = col;
                    grown[this.triggers.length + 1] = row;
                    grown[this.triggers.length + 2] = (byte) (target & 255);
                    grown[this.triggers.length + 3] = (byte) (target >> 8 & 255);
                    this.triggers = grown;
                }
            }
        } else {
            SpriteLoader sprite;
            // Sets the sprite's emote id, mode and x offset, or clears the emote with -1 when the
            // packet holds only the id.
            if (packet[2] == 31 && (sprite = this.findSprite(this.readVarInt(packet, this.parseCursor))) != null) {
                if (this.parseCursor < packet.length) {
                    sprite.emoteId = (short) this.readVarInt(packet, this.parseCursor);
                    sprite.emoteMode = (byte) this.readVarInt(packet, this.parseCursor);
                    sprite.emoteOffset = (byte) this.readVarInt(packet, this.parseCursor);
                } else {
                    sprite.emoteId = -1;
                }
            }
        }
        return 1;
    }

    /**
     * Steps the running action, then, once none is running, pulls queued commands until one starts
     * an action or the queue empties. Returns 0 while the story continues and -1 when it has
     * ended; ending sends "storyend", with the stored tag when one was set, unblocks input and
     * recentres the camera on the player.
     */
    private byte advanceStory() {
        if (this.actionState != null) {
            if (this.actionState[0] == 1) {
                // Screen shake
                this.actionState[1]--;
                // The previous offset is removed before a new one in -3..3 is applied, so the
                // buffer never drifts; at zero it is left untranslated.
                GameCanvas.bufferGraphics.translate(-this.shakeX, -this.shakeY);
                this.shakeX = GameCanvas.random.nextInt() % 4;
                this.shakeY = GameCanvas.random.nextInt() % 4;
                if (this.actionState[1] != 0) {
                    GameCanvas.bufferGraphics.translate(this.shakeX, this.shakeY);
                } else {
                    this.actionState = null;
                    this.shakeX = 0;
                    this.shakeY = 0;
                }
            } else if (this.actionState[0] == 2) {
                // Camera pan
                if (this.actionState[1] <= 0) {
                    // The pan moves 1/remaining of the distance each step: from 0 to 100 in 4
                    // steps gives 25, 50, 75, 100, then the final call snaps and clears.
                    this.setCamera(this.actionState[2], this.actionState[3]);
                    this.actionState = null;
                } else {
                    this.setCamera(this.cameraX + (this.actionState[2] - this.cameraX) / this.actionState[1],
                            this.cameraY + (this.actionState[3] - this.cameraY) / this.actionState[1]);
                    this.actionState[1]--;
                }
            } else if (this.actionState[0] == 3) {
                this.actionState[1]--;
                if (this.actionState[1] == 0) { // -1: until the player closes it
                    GameCanvas.gameView.layers.removeAllElements();
                    GameCanvas.gameView.popupShown = false;
                    this.actionState = null;
                }
                // The popup also ends early when the player closes every layer.
                if (GameCanvas.gameView.layers.size() == 0) {
                    this.actionState = null;
                }
            } else if (this.actionState[0] == 4) {
                this.actionState[1]--;
                if (this.actionState[1] <= 0) {
                    this.actionState = null;
                }
            }
        }
        if (this.actionState != null) {
            return 0;
        }
        if (this.storyQueue.size() <= 0) {
            this.showPortrait = true;
            if (this.storyEndTag == null) {
                GameCanvas.sendMessage("storyend");
            } else {
                GameCanvas.sendMessage("storyend " + this.storyEndTag);
                this.storyEndTag = null;
            }
            GameCanvas.blockInput = false;
            if (player != null) {
                this.setCamera(player.posX * 8 - this.viewWidth / 2, player.posY * 8 - this.viewHeight / 2);
            }
            return -1;
        }
        // Commands that start no action return null, so several can run in one call; the loop
        // stops at the first one that starts an action.
        do {
            String command = (String) this.storyQueue.firstElement();
            this.actionState = this.parseStoryCommand(command);
            this.storyQueue.removeElement(command);
        } while (this.actionState == null && this.storyQueue.size() > 0);
        return 0;
    }

    /**
     * Parses one "<a>" line whose kind letter is at position 3 and whose arguments start at 5. It
     * returns the new action when the kind starts one (s, k, f, z, a, w), otherwise actionState as
     * it was, which advanceStory only calls while that is null.
     */
    private int[] parseStoryCommand(String command) {
        char kind;
        if ((kind = command.charAt(3)) == 's') {
            int space = command.indexOf(" ", 5);
            // Format "<a>s duration text"; a duration of 0 or less becomes -1, so the popup stays
            // until closed.
            int duration = Integer.parseInt(command.substring(5, space));
            this.actionState = new int[2];
            this.actionState[0] = 3;
            this.actionState[1] = duration > 0 ? duration : -1;
            String text;
            if ((text = command.substring(space + 1)).startsWith("<pmg")) {
                GameCanvas.gameView.showPopup(text);
            } else {
                GameCanvas.gameView.handleCommand(text);
            }
            GameCanvas.inputLocked = false;
        } else if (kind == 'k') {
            this.actionState = new int[4];
            this.actionState[0] = 1;
            // A shake count below 1 falls back to 4 steps.
            this.actionState[1] = Integer.parseInt(command.substring(5));
            if (this.actionState[1] < 1) {
                this.actionState[1] = 4;
            }
            this.shakeX = 0;
            this.shakeY = 0;
            this.actionState[2] = this.shakeX;
            GameCanvas.inputLocked = true;
        } else if (kind != 'f' && kind != 'z') {
            if (kind == 'c') {
                int nameEnd = command.indexOf(" ", 5);
                String name = command.substring(5, nameEnd);
                int graphicIdEnd = command.indexOf(" ", nameEnd + 1);
                int graphicId;
                // A graphic of 0 copies the player's current graphic, so the player must already
                // be known.
                if ((graphicId = Integer.parseInt(command.substring(nameEnd + 1, graphicIdEnd))) == 0) {
                    graphicId = GameMap.player.graphicId;
                }
                int facingEnd = command.indexOf(" ", graphicIdEnd + 1);
                int facing = Integer.parseInt(command.substring(graphicIdEnd + 1, facingEnd));
                int spriteIdEnd = command.indexOf(" ", facingEnd + 1);
                int spriteId = Integer.parseInt(command.substring(facingEnd + 1, spriteIdEnd));
                int cellXEnd = command.indexOf(" ", spriteIdEnd + 1);
                this.addNpc(name, graphicId, facing, spriteId,
                        Integer.parseInt(command.substring(spriteIdEnd + 1, cellXEnd)),
                        Integer.parseInt(command.substring(cellXEnd + 1)), null);
            } else if (kind == 'n') {
                this.storyEndTag = command.substring(5);
            } else if (kind == 'd') {
                this.removeSprite(Integer.parseInt(command.substring(5)));
            } else if (kind == 'm') {
                // Format "<a>m id steps": the last space separates the id from the step text
                // appended to that sprite's walk queue.
                int lastSpace = command.lastIndexOf(32);
                SpriteLoader sprite;
                if ((sprite = this.findSprite(Integer.parseInt(command.substring(5, lastSpace)))) != null) {
                    if (sprite.walkQueue == null) {
                        sprite.walkQueue = "";
                    }
                    sprite.walkQueue = new StringBuffer().append(sprite.walkQueue)
                            .append(command.substring(lastSpace + 1)).toString();
                }
                GameCanvas.inputLocked = true;
            } else if (kind == 'a') {
                // Asks the server for a teleport; kind 5 has no step in advanceStory, so the story
                // waits until buildScrollBuffer clears actionState once the new view is built.
                GameCanvas.sendMessage("~t l " + command.substring(5));
                GameCanvas.inputLocked = true;
                this.actionState = new int[2];
                this.actionState[0] = 5;
                GameCanvas.waitTicks = 60;
                GameCanvas.gameView.layers.addElement(new TransitionScreen(1, false));
            } else if (kind == 'w') {
                this.actionState = new int[2];
                this.actionState[0] = 4;
                this.actionState[1] = Integer.parseInt(command.substring(5));
                GameCanvas.inputLocked = true;
            } else if (kind == 'p') {
                if (GameMap.player == null) {
                    GameMap.player = this.findSprite(this.playerId);
                }
                if (GameMap.player != null) {
                    if (GameMap.player.walkQueue == null) {
                        GameMap.player.walkQueue = "";
                    }
                    SpriteLoader sprite = GameMap.player;
                    sprite.walkQueue = new StringBuffer().append(sprite.walkQueue)
                            .append(command.substring(5)).toString();
                }
                GameCanvas.inputLocked = true;
            } else if (kind == 'l') {
                GameCanvas.inputLocked = false;
            } else if (kind == 't') {
                char overlay;
                // '0' removes the overlay and drops the three overlay images from the image cache;
                // any other character selects "tou" plus that character.
                if ((overlay = command.charAt(5)) == '0') {
                    this.overlayImageName = null;
                    GameCanvas.imageCache.remove("tou3");
                    GameCanvas.imageCache.remove("tou7");
                    GameCanvas.imageCache.remove("toua");
                } else {
                    this.overlayImageName = "tou" + overlay;
                }
            } else if (kind == 'r') {
                GameCanvas.sendMessage(command.substring(5));
            } else if (kind == 'h') {
                this.showPortrait = false;
            }
        } else {
            // 'f' pans to a tile centre, 'z' pans by a tile offset
            int durationEnd = command.indexOf(" ", 5);
            // Format "<a>f steps x y" or "<a>z steps dx dy", in tiles; a step count below 1
            // becomes 4.
            this.actionState = new int[4];
            this.actionState[0] = 2;
            this.actionState[1] = Integer.parseInt(command.substring(5, durationEnd));
            if (this.actionState[1] < 1) {
                this.actionState[1] = 4;
            }
            int xEnd = command.indexOf(" ", durationEnd + 1);
            this.actionState[2] = Integer.parseInt(command.substring(durationEnd + 1, xEnd));
            this.actionState[3] = Integer.parseInt(command.substring(xEnd + 1));
            if (kind == 'z') {
                // z offsets the current camera by whole tiles; f centres the view on the given
                // tile.
                this.actionState[2] = this.actionState[2] * 16 + this.cameraX;
                this.actionState[3] = this.actionState[3] * 16 + this.cameraY;
            } else {
                this.actionState[2] = this.actionState[2] * 16 - this.viewWidth / 2;
                this.actionState[3] = this.actionState[3] * 16 - this.viewHeight / 2;
            }
            // When x changes, the y target is reset to the current camera y, so a pan moves along
            // one axis only: z 4 2 3 from (0, 0) targets (32, 0).
            if (this.actionState[2] != this.cameraX) {
                this.actionState[3] = this.cameraY;
            }
            GameCanvas.inputLocked = true;
        }
        return this.actionState;
    }

    /**
     * Creates an idle sprite at a cell: the half-tile position is twice the cell and the target
     * equals it. Height comes from its animation, or 32 when none is found.
     */
    private void addNpc(String name, int graphicId, int facing, int spriteId,
                        int cellX, int cellY, int[] params) {
        SpriteLoader sprite = new SpriteLoader();
        sprite.active = true;
        sprite.setName(name, spriteId);
        sprite.graphicId = (short) graphicId;
        if (SpriteLoader.lookup(sprite.graphicId) != null) {
            sprite.spriteHeight = SpriteLoader.lookup(sprite.graphicId).height;
        } else {
            sprite.spriteHeight = 32;
        }
        sprite.spriteWidth = 32;
        if (params != null) {
            sprite.animParams = params;
        }
        sprite.animState = (byte) facing;
        sprite.spriteId = (short) spriteId;
        sprite.cellX = cellX;
        sprite.cellY = cellY;
        sprite.posX = (short) (sprite.cellX * 2);
        sprite.posY = (short) (sprite.cellY * 2);
        sprite.targetX = sprite.posX;
        sprite.targetY = sprite.posY;
        // The top four bits of an out-of-range id select the name colour
        if (sprite.spriteId < 0 || sprite.spriteId > 4096) {
            // For example id 0x3005 picks palette entry 3, green, and keeps id 5.
            sprite.nameColors[0] = palette(sprite.spriteId >> 12 & 15);
            sprite.spriteId &= 4095;
        }
        this.objects.addElement(sprite);
    }

    /**
     * Ids come as a comma list after the command word; only the first record with a matching id
     * has its visible byte set.
     */
    private void setVisibility(String command, byte visible) {
        StringUtil.tokenize(command, 8, ",");
        String token;
        while ((token = StringUtil.nextToken()) != null) {
            int animId = Integer.parseInt(token);
            for (int n = 0; n < this.animData.length / 12; n++) {
                if ((this.animData[12 * n + 11] & 255) == animId) {
                    this.animData[12 * n + 10] = visible;
                    break;
                }
            }
        }
    }

    /**
     * Expects exactly four comma-separated integers; fewer make parseInt fail on a null token.
     */
    private void setAnimParams(String command) {
        this.effectParams = new int[4];
        StringUtil.tokenize(command, 8, ",");
        for (int n = 0; n < this.effectParams.length; n++) {
            this.effectParams[n] = Integer.parseInt(StringUtil.nextToken());
        }
    }

    /**
     * Finds the first record whose id matches params[0] and moves its stored position toward
     * (params[2], params[3]); the record's bytes are rewritten so drawAnimations sees the new
     * spot.
     */
    private void stepAnim(int[] params, boolean jump) {
        int record = -1;
        for (int n = 0; n < this.animData.length / 12; n++) {
            if ((this.animData[n * 12 + 11] & 255) == params[0]) {
                record = n;
                break;
            }
        }
        if (record == -1) {
            return;
        }
        int x = (this.animData[record * 12 + 4] & 255) + ((this.animData[record * 12 + 5] & 255) << 8);
        int y = (this.animData[record * 12 + 6] & 255) + ((this.animData[record * 12 + 7] & 255) << 8);
        // Move 8 pixels per step towards the target unless asked to jump there
        if (params[1] == 0 && !jump) {
            // Each axis stops once less than 8 pixels away, so x 100 toward 125 goes 108, 116, 124
            // and stays at 124.
            if (Math.abs(x - params[2]) >= 8) {
                x += x > params[2] ? -8 : 8;
            }
            if (Math.abs(y - params[3]) >= 8) {
                y += y > params[3] ? -8 : 8;
            }
        } else {
            x = params[2];
            y = params[3];
        }
        this.animData[record * 12 + 4] = (byte) (x & 255);
        this.animData[record * 12 + 5] = (byte) (x >> 8 & 255);
        this.animData[record * 12 + 6] = (byte) (y & 255);
        this.animData[record * 12 + 7] = (byte) (y >> 8 & 255);
        if (Math.abs(x - params[2]) <= 8) {
            Math.abs(y - params[3]);
        }
    }

    /**
     * Renders the tile layers for a camera position into a fresh screen-sized image, with black
     * around the map. Rows and columns reach one tile past the view, like draw. It also stops a
     * positive wait timer and clears actionState, which ends a story action waiting on a map
     * change.
     */
    private void buildScrollBuffer(int left, int top) {
        this.mapImage = null;
        this.mapImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.mapGraphics = this.mapImage.getGraphics();
        this.mapGraphics.setFont(GameCanvas.font);
        this.mapGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.mapGraphics.setColor(0);
        this.mapGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int firstCol = left / 16 - 1;
        int lastCol = (left + this.viewWidth) / 16 + 1;
        int firstRow = top / 16 - 1;
        int lastRow = (top + this.viewHeight) / 16 + 1;
        for (int row = firstRow; row < lastRow; row++) {
            if (row >= 0 && row < this.tileRows) {
                int y = row * 16 - top;
                for (int col = firstCol; col < lastCol; col++) {
                    int x;
                    if (col >= 0 && col < this.tileCols && (x = col * 16 - left) >= -16
                            && x <= this.viewWidth && y >= -16 && y <= this.viewHeight) {
                        this.drawTile(this.mapGraphics, col, row, x + this.marginX, y + this.marginY);
                    }
                }
            }
        }
        if (GameCanvas.waitTicks > 0) {
            GameCanvas.waitTicks = -1;
        }
        this.actionState = null;
    }

    /**
     * Reuses the previous buffer when the camera moved: it copies the old image shifted by the
     * scroll, redraws only the tiles that became exposed, then swaps the two buffers. With no
     * movement the stored image is drawn unchanged.
     */
    private void drawScrollBuffer(Graphics graphics, int firstCol, int lastCol, int firstRow, int lastRow) {
        if (this.mapImage == null) {
            return;
        }
        if (this.cameraX != this.lastCamX || this.cameraY != this.lastCamY) {
            if (this.spareImage == null) {
                this.spareImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.spareGraphics = this.spareImage.getGraphics();
                this.spareGraphics.setFont(GameCanvas.font);
            }
            // Copy the old buffer shifted by the scroll and redraw only the uncovered strip
            this.spareGraphics.drawImage(this.mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            this.spareGraphics.setClip(this.marginX, this.marginY, this.viewWidth, this.viewHeight);
            this.spareGraphics.drawImage(this.mapImage, this.lastCamX - this.cameraX, this.lastCamY - this.cameraY, Graphics.TOP | Graphics.LEFT);
            if (this.cameraX != this.lastCamX) {
                // Moving left (lastCamX greater than cameraX) limits redraw to columns up to the
                // old left edge: from 64 to 56, columns 2 to 4 are drawn.
                if (this.lastCamX - this.cameraX > 0) {
                    lastCol = this.lastCamX / 16;
                } else {
                    firstCol = (this.lastCamX + this.viewWidth) / 16;
                }
                this.lastCamX = this.cameraX;
            }
            if (this.cameraY != this.lastCamY) {
                if (this.lastCamY - this.cameraY > 0) {
                    lastRow = this.lastCamY / 16;
                } else {
                    firstRow = (this.lastCamY + this.viewHeight) / 16;
                }
                this.lastCamY = this.cameraY;
            }
            for (int row = firstRow; row <= lastRow; row++) {
                if (row >= 0 && row < this.tileRows) {
                    int y = row * 16 - this.cameraY;
                    for (int col = firstCol; col <= lastCol; col++) {
                        int x;
                        if (col >= 0 && col < this.tileCols && (x = col * 16 - this.cameraX) > -16
                                && x < this.viewWidth && y > -16 && y < this.viewHeight) {
                            this.drawTile(this.spareGraphics, col, row, x + this.marginX, y + this.marginY);
                        }
                    }
                }
            }
            Image image = this.mapImage;
            this.mapImage = this.spareImage;
            this.spareImage = image;
            Graphics imageGraphics = this.mapGraphics;
            this.mapGraphics = this.spareGraphics;
            this.spareGraphics = imageGraphics;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(this.mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one cell at screen (x, y). Tile-set cells draw frame byte 1 of their set; other cells
     * draw ground type byte 1 from a sheet or a large strip. The top type is added here unless bit
     * 7 reserves it for drawTopLayer.
     */
    private void drawTile(Graphics graphics, int col, int row, int x, int y) {
        int cell = (row * this.tileCols + col) * 4;
        int spriteIndex;
        if ((spriteIndex = this.tileMap[cell] & 15) < 15) {
            this.tileSprites[spriteIndex].draw(graphics, x, y, this.tileMap[cell + 1], GameCanvas.tickCount);
        } else {
            graphics.setClip(x, y, 16, 16);
            int type;
            if ((type = this.tileMap[cell + 1] & 255) < 255) {
                int imageIndex;
                if ((imageIndex = this.tileImageIndex[type]) >= 512) {
                    imageIndex -= 512;
                    // Indexes from 512 pick strip (index - 512) / 16 and slot (index - 512) % 16:
                    // 530 draws strip 1, slot 2.
                    graphics.drawImage(this.largeTiles[imageIndex / 16], x - 16 * (imageIndex % 16), y, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Sheet lookup: index 75 uses sheet 1 and tile 11, which is column 3, row 1 of
                    // that sheet's 8-wide grid.
                    graphics.drawImage(tileImages[imageIndex >> 6], x - 16 * (imageIndex & 63 & 7),
                            y - 16 * ((imageIndex & 63) >> 3), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if ((this.tileMap[cell + 3] & 128) == 0) {
            this.drawTileFrame(graphics, col, row, x, y, GameCanvas.tickCount);
        }
    }

    /**
     * Redraws every animated cell in view each frame, since the scroll buffer only holds one frame
     * of them.
     */
    private void drawOverlays(Graphics graphics) {
        int count = this.overlayCells.size();
        for (int n = 0; n < count; n++) {
            byte[] position = (byte[]) this.overlayCells.elementAt(n);
            int y = position[1] * 16 - this.cameraY;
            int x;
            if ((x = position[0] * 16 - this.cameraX) > -16 && x < this.viewWidth && y > -16 && y < this.viewHeight) {
                this.drawTile(graphics, position[0], position[1], x + this.marginX, y + this.marginY);
            }
        }
    }

    /**
     * Draws visible records whose box overlaps the view; the whole image is drawn at the stored
     * map position with the full-screen clip.
     */
    private void drawAnimations(Graphics graphics) {
        for (int n = 0; n < this.animData.length / 12; n++) {
            int record = n * 12;
            if (this.animData[record + 10] != 0) {
                int x = (this.animData[record + 4] & 255) + ((this.animData[record + 5] & 255) << 8) - this.cameraX;
                int y = (this.animData[record + 6] & 255) + ((this.animData[record + 7] & 255) << 8) - this.cameraY;
                if (x > -(this.animData[record + 8] & 255) && x < this.viewWidth
                        && y > -(this.animData[record + 9] & 255) && y < this.viewHeight) {
                    graphics.setClip(x, y, this.animData[record + 8] & 255, this.animData[record + 9] & 255);
                    Image image = (Image) this.animImages.elementAt(this.animData[record]);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.drawImage(image, x + this.marginX, y + this.marginY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Paints the top type of cells flagged with bit 7; draw calls it after the sprites so these
     * tiles cover them.
     */
    private void drawTopLayer(Graphics graphics, int firstCol, int lastCol, int firstRow, int lastRow) {
        for (int row = firstRow; row < lastRow + 1; row++) {
            if (row >= 0 && row < this.tileRows) {
                int y = row * 16 - this.cameraY;
                for (int col = firstCol; col < lastCol + 1; col++) {
                    int x;
                    if (col >= 0 && col < this.tileCols && (x = col * 16 - this.cameraX) > -16
                            && x < this.viewWidth && y > -16 && y < this.viewHeight
                            && (this.tileMap[(row * this.tileCols + col) * 4 + 3] & 128) > 0) {
                        this.drawTileFrame(graphics, col, row, x + this.marginX, y + this.marginY, GameCanvas.tickCount);
                    }
                }
            }
        }
    }

    /**
     * Animated types cycle through frame count + 1 frames, changing every 2 ticks: base 100, count
     * 3 and tick 10 give 100 + 5 % 4 = 101.
     */
    private void drawTileFrame(Graphics graphics, int col, int row, int x, int y, int tick) {
        int cell = (row * this.tileCols + col) * 4;
        int type;
        if ((type = this.tileMap[cell + 2] & 255) == 255) {
            return;
        }
        graphics.setClip(x, y, 16, 16);
        if (this.tileImageIndex[type] >= 512) {
            if (this.tileFrameCount[type] > 0) {
                int frame = this.tileImageIndex[type] - 512 + tick / 2 % (this.tileFrameCount[type] + 1);
                graphics.drawImage(this.largeTiles[frame / 16], x - 16 * (frame % 16), y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            int imageIndex = this.tileImageIndex[type] - 512;
            graphics.drawImage(this.largeTiles[imageIndex / 16], x - 16 * (imageIndex % 16), y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (this.tileFrameCount[type] > 0) {
            int frame = this.tileImageIndex[type] + tick / 2 % (this.tileFrameCount[type] + 1);
            graphics.drawImage(tileImages[frame >> 6], x - 16 * (frame & 63 & 7), y - 16 * ((frame & 63) >> 3), Graphics.TOP | Graphics.LEFT);
            return;
        }
        short imageIndex = this.tileImageIndex[type];
        graphics.drawImage(tileImages[imageIndex >> 6], x - 16 * (imageIndex & 63 & 7), y - 16 * ((imageIndex & 63) >> 3), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The height nibble lifts the sprite: values 12 to 15 become -3 to 0, so 13 draws 2 pixels
     * lower. The drawn animation's height is stored back for names and bubbles.
     */
    private void drawSprite(Graphics graphics, SpriteLoader sprite, int x, int y) {
        if (sprite.active && sprite.graphicId != -1) {
            // The high nibble of the tile under the sprite is a height offset; values above 11 are negative
            int lift;
            if ((lift = this.tileMap[(sprite.cellX + sprite.cellY * this.tileCols) * 4] >> 4 & 15) > 11) {
                lift -= 15;
            }
            int baseY = y + (16 - lift);
            Animation animation;
            if ((animation = SpriteLoader.lookup(sprite.graphicId)) != null) {
                animation.drawSequence(graphics, sprite.animParams, x, baseY, sprite.animState, GameCanvas.tickCount);
                sprite.spriteHeight = animation.height;
                return;
            }
            // Draw a placeholder figure while the sprite's graphics are still missing
            if (GameCanvas.tickCount > this.startTick + 50) {
                // Animation 20 with fixed parameters stands in until the sprite's own graphic can
                // be looked up.
                Animation fallback = SpriteLoader.lookup(20);
                fallback.drawSequence(graphics, new int[]{11, 201, 301, 0, 0, 0, 101}, x, baseY, 0,
                        GameCanvas.tickCount);
                sprite.spriteHeight = fallback.height;
            }
        }
    }

    /**
     * Mode 0 shows both name lines for the player and the first line for NPCs (id 1000 and up),
     * but none for other players; mode 1 shows both lines for all players. Other modes draw
     * nothing. Each line is drawn in black 1 pixel down-right, then in its colour.
     */
    private void drawNames(Graphics graphics, SpriteLoader sprite, int x, int y) {
        if (this.tileMap == null) {
            return;
        }
        int lift;
        if ((lift = this.tileMap[(sprite.cellX + sprite.cellY * this.tileCols) * 4] >> 4 & 15) > 11) {
            lift -= 15;
        }
        int baseY = y + (12 - lift);
        int textY = baseY - sprite.spriteHeight - GameCanvas.fontHeight + 5;
        if (GameCanvas.nameDisplayMode == 0) {
            if (sprite == player) {
                if (sprite.nameLines[0] != null) {
                    GameCanvas.drawText(graphics, x + 9, textY + 1, sprite.nameLines[0], 0, Graphics.TOP | Graphics.HCENTER);
                    GameCanvas.drawText(graphics, x + 8, textY, sprite.nameLines[0], sprite.nameColors[0], Graphics.TOP | Graphics.HCENTER);
                }
                if (sprite.nameLines[1] != null) {
                    GameCanvas.drawText(graphics, x + 9, textY + 1 - GameCanvas.fontHeight,
                            sprite.nameLines[1], 0, Graphics.TOP | Graphics.HCENTER);
                    GameCanvas.drawText(graphics, x + 8, textY - GameCanvas.fontHeight,
                            sprite.nameLines[1], sprite.nameColors[1], Graphics.TOP | Graphics.HCENTER);
                }
            } else if (sprite.spriteId >= 1000 && sprite.nameLines[0] != null) {
                GameCanvas.drawText(graphics, x + 9, textY + 1, sprite.nameLines[0], 0, Graphics.TOP | Graphics.HCENTER);
                GameCanvas.drawText(graphics, x + 8, textY, sprite.nameLines[0], sprite.nameColors[0], Graphics.TOP | Graphics.HCENTER);
            }
        } else if (GameCanvas.nameDisplayMode == 1) {
            if (sprite.spriteId < 1000) {
                if (sprite.nameLines[0] != null) {
                    GameCanvas.drawText(graphics, x + 9, textY + 1, sprite.nameLines[0], 0, Graphics.TOP | Graphics.HCENTER);
                    GameCanvas.drawText(graphics, x + 8, textY, sprite.nameLines[0], sprite.nameColors[0], Graphics.TOP | Graphics.HCENTER);
                }
                if (sprite.nameLines[1] != null) {
                    GameCanvas.drawText(graphics, x + 9, textY + 1 - GameCanvas.fontHeight,
                            sprite.nameLines[1], 0, Graphics.TOP | Graphics.HCENTER);
                    GameCanvas.drawText(graphics, x + 8, textY - GameCanvas.fontHeight,
                            sprite.nameLines[1], sprite.nameColors[1], Graphics.TOP | Graphics.HCENTER);
                }
            } else if (sprite.nameLines[0] != null) {
                GameCanvas.drawText(graphics, x + 9, textY + 1, sprite.nameLines[0], 0, Graphics.TOP | Graphics.HCENTER);
                GameCanvas.drawText(graphics, x + 8, textY, sprite.nameLines[0], sprite.nameColors[0], Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Loads a map and discards both scroll buffers, so nothing draws tiles until centerOn or the
     * battle setup builds one. It also resets walking state and unlocks input, and opens a fresh
     * transition layer.
     */
    private void loadLevel(byte[] data) {
        this.loadMap(data);
        this.mapImage = null;
        this.spareImage = null;
        if (this.state != -4) {
            this.state = 0;
        }
        this.lastActionTick = -1;
        GameCanvas.gameView.marquee = null;
        this.monsterId = 0;
        GameCanvas.inputLocked = false;
        TransitionScreen.dismiss();
        GameCanvas.gameView.layers.addElement(new TransitionScreen(0, false));
    }

    /**
     * Moves one half-tile toward the target, horizontal first, and keeps cellX and cellY at half
     * the position. It refuses to pass the map edges. Leftward moves set facing 2 and rightward
     * moves 4; vertical moves keep 4 when the facing was 3 or 4 and otherwise set 2. It always
     * returns 2.
     */
    private byte moveSprite(SpriteLoader sprite) {
        if (sprite.targetX < sprite.posX) {
            if (sprite.posX <= 0) {
                return 2;
            }
            sprite.posX--;
            sprite.cellX = sprite.posX / 2;
        } else {
            if (sprite.targetX > sprite.posX) {
                if (sprite.posX < (this.tileCols - 1) * 2) {
                    sprite.posX++;
                    sprite.cellX = sprite.posX / 2;
                    sprite.animState = 4;
                }
                return 2;
            }
            if (sprite.targetY < sprite.posY) {
                if (sprite.posY > 0) {
                    sprite.posY--;
                    sprite.cellY = sprite.posY / 2;
                    if (sprite.animState != 3 && sprite.animState != 4) {
                        sprite.animState = 2;
                        return 2;
                    }
                    sprite.animState = 4;
                }
                return 2;
            }
            if (sprite.targetY <= sprite.posY || sprite.posY >= (this.tileRows - 1) * 2) {
                return 2;
            }
            sprite.posY++;
            sprite.cellY = sprite.posY / 2;
            if (sprite.animState == 3 || sprite.animState == 4) {
                sprite.animState = 4;
                return 2;
            }
        }
        sprite.animState = 2;
        return 2;
    }

    /**
     * Snaps a sprite straight onto a cell and empties any queued walk so it does not continue its
     * old path.
     */
    private static byte placeSprite(SpriteLoader sprite, int cellX, int cellY) {
        sprite.cellX = cellX;
        sprite.cellY = cellY;
        sprite.targetX = (short) (cellX * 2);
        sprite.targetY = (short) (cellY * 2);
        sprite.posX = sprite.targetX;
        sprite.posY = sprite.targetY;
        if (sprite.walkQueue != null) {
            sprite.walkQueue = "";
        }
        return 1;
    }

    /**
     * Removes only the first sprite with the id, searching from the front, while findSprite
     * searches from the back.
     */
    private void removeSprite(int spriteId) {
        for (int n = 0; n < this.objects.size(); n++) {
            SpriteLoader sprite;
            if ((sprite = (SpriteLoader) this.objects.elementAt(n)).spriteId == spriteId) {
                this.objects.removeElementAt(n);
                return;
            }
        }
    }

    /**
     * Clamps to the map: with a map exactly as wide as the view the maximum is 0, so x is always
     * 0.
     */
    private void setCamera(int x, int y) {
        this.cameraX = x;
        this.cameraY = y;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        } else if (this.cameraX > this.tileCols * 16 - this.viewWidth) {
            this.cameraX = this.tileCols * 16 - this.viewWidth;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
            return;
        }
        if (this.cameraY > this.tileRows * 16 - this.viewHeight) {
            this.cameraY = this.tileRows * 16 - this.viewHeight;
        }
    }

    /**
     * Rebuilds the whole buffer and syncs lastCamX and lastCamY, so drawScrollBuffer does not
     * shift the fresh image again.
     */
    private void centerOn(SpriteLoader sprite) {
        this.setCamera(sprite.cellX * 16 - this.viewWidth / 2, sprite.cellY * 16 - this.viewHeight / 2);
        this.buildScrollBuffer(this.cameraX, this.cameraY);
        this.lastCamX = this.cameraX;
        this.lastCamY = this.cameraY;
    }

    /**
     * Searching from the end makes the most recently added sprite win when ids repeat.
     */
    private SpriteLoader findSprite(int spriteId) {
        for (int n = this.objects.size() - 1; n >= 0; n--) {
            SpriteLoader sprite;
            if ((sprite = (SpriteLoader) this.objects.elementAt(n)).spriteId == spriteId) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * Looks up NPCs on the tile under a half-tile position; positions with an odd coordinate are
     * ignored unless one coordinate is at most 2. Behaves like hitNpc without its distance check.
     */
    public final boolean interactAt(int posX, int posY) {
        if (posX % 2 != 1 && posY % 2 != 1 || posX <= 2 || posY <= 2) {
            for (int n = 0; n < this.objects.size(); n++) {
                SpriteLoader sprite;
                if ((sprite = (SpriteLoader) this.objects.elementAt(n)).cellX == posX / 2
                        && sprite.cellY == posY / 2 && sprite.spriteId >= 1000) {
                    String text = sprite.popText();
                    GameCanvas.pointerDown = null;
                    this.lastActionTick = -1;
                    if (text != null) {
                        if (GameCanvas.gameView.layers.size() == 0) {
                            GameCanvas.messageQueue.addElement(text);
                        }
                    } else {
                        GameCanvas.inputLocked = true;
                        GameCanvas.sendMessage("o 1 " + sprite.spriteId);
                        GameCanvas.waitTicks = 60;
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns a trigger target for the cell, or 0. Targets 1001 to 3999 fire from any direction;
     * 5000-5999 only UP, 6000-7999 DOWN, 8000-11999 LEFT and 12000-19999 RIGHT. Values 4000 to
     * 4999 never fire.
     */
    public final int getTriggerType(int posX, int posY, int direction) {
        if (posX % 2 != 1 && posY % 2 != 1 || posX <= 2 || posY <= 2) {
            int col = posX / 2;
            int row = posY / 2;
            for (int n = 0; n < this.triggers.length / 4; n++) {
                if (this.triggers[n * 4] == col && this.triggers[n * 4 + 1] == row) {
                    short target;
                    if ((target = (short) ((this.triggers[n * 4 + 2] & 255)
                            + ((this.triggers[n * 4 + 3] & 255) << 8))) > 1000 && target < 4000) {
                        return target;
                    }
                    // Higher ranges only fire when walking in the matching direction
                    if (target >= 4000 && target < 20000) {
                        if (direction == Canvas.RIGHT && target >= 12000) {
                            return target;
                        }
                        if (direction == Canvas.LEFT && target >= 8000 && target < 12000) {
                            return target;
                        }
                        if (direction == Canvas.DOWN && target >= 6000 && target < 8000) {
                            return target;
                        }
                        if (direction == Canvas.UP && target >= 5000 && target < 6000) {
                            return target;
                        }
                    }
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Returns the label whose key equals the cell's trigger target divided by 100: target 1205
     * looks for key 12. Only the first trigger on the cell is checked.
     */
    private String getLocationAt(int posX, int posY) {
        if (posX % 2 != 1 && posY % 2 != 1 || posX <= 2 || posY <= 2) {
            int col = posX / 2;
            int row = posY / 2;
            if (this.triggers == null) {
                return null;
            }
            for (int n = 0; n < this.triggers.length / 4; n++) {
                if (this.triggers[n * 4] == col && this.triggers[n * 4 + 1] == row) {
                    int target = (this.triggers[n * 4 + 2] & 255) + ((this.triggers[n * 4 + 3] & 255) << 8);
                    for (int k = 0; k < this.labels.size(); k += 2) {
                        if (this.labels.elementAt(k).equals(new Integer(target / 100))) {
                            return (String) this.labels.elementAt(k + 1);
                        }
                    }
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    // A byte below 127 is the value itself; 127 is followed by a little-endian 16-bit value
    private int readVarInt(byte[] data, int offset) {
        if (data[offset] == 127) {
            this.parseCursor = offset + 3;
            // 127, 0x34, 0x12 reads as 0x1234 = 4660 and advances three bytes.
            return ((data[offset + 2] & 255) << 8) + (data[offset + 1] & 255);
        }
        // Bytes with the high bit set also land here as signed values from -128 to -1 and advance
        // one byte.
        if (data[offset] < 127) {
            this.parseCursor = offset + 1;
            return data[offset];
        }
        return -1;
    }

    /**
     * The first byte is 128 plus a length; that length minus one bytes of UTF-8 follow, and the
     * cursor ends one byte beyond them: 0x85 reads 4 bytes and moves 6. On any error "" is
     * returned and the cursor is left unchanged.
     */
    private String readString(byte[] data, int offset) {
        try {
            int length;
            byte[] text = new byte[(length = (data[offset] & 255) - 128) - 1];
            System.arraycopy(data, offset + 1, text, 0, length - 1);
            this.parseCursor = offset + length + 1;
            return new String(text, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Indexes wrap every 8, so entry 9 gives yellow.
     */
    private static int palette(int index) {
        int[] colors = new int[]{0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xC0C0C0, 0xFF0000, 0x0000FF};
        return colors[index % 8];
    }

    // Selection sort by vertical position so nearer sprites are drawn last
    private static void sortSprites(Vector sprites) {
        int size = sprites.size();
        for (int n = 0; n < size - 1; n++) {
            int first = n;
            int lowest = n;
            SpriteLoader sprite = (SpriteLoader) sprites.elementAt(first);
            for (int k = n + 1; k < size; k++) {
                SpriteLoader other = (SpriteLoader) sprites.elementAt(k);
                if (sprite.posY > other.posY) {
                    sprite = other;
                    lowest = k;
                }
            }
            if (first != lowest) {
                SpriteLoader swapped = (SpriteLoader) sprites.elementAt(first);
                sprites.setElementAt(sprite, first);
                sprites.setElementAt(swapped, lowest);
            }
        }
    }

    /**
     * Converts a server direction to a facing: 0, 2 and 6 become 3, 4 becomes 1, and other values
     * pass through unchanged.
     */
    private static byte mapDirection(int direction) {
        switch (direction) {
            case 0:
            case 2:
            case 6:
                return 3;
            case 4:
                return 1;
            default:
                return (byte) direction;
        }
    }
}
