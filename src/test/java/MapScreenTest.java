import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The map screen, fed the server's lines and packets and pressed keys as the game loop does. */
public class MapScreenTest {
    static final int COLS = 8;
    static final int ROWS = 6;

    static SpriteLoader actor(int id) {
        GameMap screen = (GameMap) GameCanvas.currentScreen;
        for (int i = 0; i < screen.objects.size(); i++) {
            if (((SpriteLoader) screen.objects.elementAt(i)).spriteId == id) {
                return (SpriteLoader) screen.objects.elementAt(i);
            }
        }
        return null;
    }

    /**
     * An 8x6 map: atlas tiles everywhere, animated TileFrames sets (2 frames) on cell (1,1) and, from /d/0.tij, on (6,5),
     * cell (5,2) blocked, a trigger to 1234 on cell (2,4).
     */
    static byte[] mapData() throws Exception {
        byte[] tiles = TestPhone.png(32, 16);
        int tileMap = 20;
        // Four bytes per cell from offset 20: typeTable = 20 + 8 * 6 * 4 = 212, triggerTable 215,
        // spriteTable 219, frames 227.
        int typeTable = tileMap + COLS * ROWS * 4;
        int triggerTable = typeTable + 3;
        int spriteTable = triggerTable + 4;
        int frames = spriteTable + 8;
        byte[] data = new byte[frames + 1 + tiles.length];
        data[2] = 2;
        // Offsets are stored low byte first.
        data[4] = (byte) spriteTable;
        data[5] = (byte) (spriteTable >> 8);
        data[6] = 1;
        data[8] = (byte) typeTable;
        data[9] = (byte) (typeTable >> 8);
        data[14] = 1;
        data[16] = (byte) triggerTable;
        data[17] = (byte) (triggerTable >> 8);
        data[18] = COLS;
        data[19] = ROWS;
        for (int cell = 0; cell < COLS * ROWS; cell++) {
            // Cell index is row * COLS + col, so (1,1) is cell 9, (6,5) cell 46 and (5,2) cell 21.
            data[tileMap + cell * 4] = 15;
            data[tileMap + cell * 4 + 2] = (byte) 255;
        }
        data[tileMap + (1 * COLS + 1) * 4] = 0;
        data[tileMap + (5 * COLS + 6) * 4] = 1;
        // The fourth byte of cell (5,2) is what blocks it.
        data[tileMap + (2 * COLS + 5) * 4 + 3] = 1;
        // Trigger at column 2, row 4, target 1234 low byte first (0xD2, 0x04).
        data[triggerTable] = 2;
        data[triggerTable + 1] = 4;
        data[triggerTable + 2] = (byte) (1234 & 255);
        data[triggerTable + 3] = (byte) (1234 >> 8);
        data[spriteTable] = (byte) frames;
        data[spriteTable + 1] = (byte) (frames >> 8);
        // The frames block is one count byte (2 frames) followed by the png.
        data[spriteTable + 2] = (byte) (1 + tiles.length);
        data[spriteTable + 3] = (byte) ((1 + tiles.length) >> 8);
        data[frames] = 2;
        System.arraycopy(tiles, 0, data, frames + 1, tiles.length);
        return data;
    }

    /** Logs in, opens map m1 and puts the player 7 on (3,2) and NPC 1001 "Bob" on (4,2). */
    static GameMap openMap() throws Exception {
        TestPhone.startGame();
        TestPhone.server("<log_suc>");
        assertTrue("<log_suc> opens the map", GameCanvas.currentScreen instanceof GameMap);
        TestPhone.server(TestPhone.bytes(new int[] {0, 7, 1, 0x85, 'm', '1', 'x', 'x', 0}));
        assertTrue("the map is asked for", TestPhone.sent("#map 60 m1sj"));
        // record 127 of the server's frame: map "m1sj"
        byte[] map = mapData();
        // Three header bytes with the record type at [2], a five-byte name field, a two-byte
        // length low byte first, then the map; the map must stay under 65536 bytes.
        byte[] record = new byte[3 + 5 + 2 + map.length];
        record[2] = 127;
        System.arraycopy("m1sj".getBytes(), 0, record, 3, 4);
        record[8] = (byte) map.length;
        record[9] = (byte) (map.length >> 8);
        System.arraycopy(map, 0, record, 10, map.length);
        // The record is handed to forwardData directly, as the socket reader would after
        // unchaining a frame.
        TunnelClient.forwardData(new TunnelClient(), record);
        TestPhone.server(TestPhone.bytes(new int[] {0, 23, 4, 0x84, 'Y', 'o', 'u', 0, 20, 4, 7, 3, 2,
                0x84, 'B', 'o', 'b', 0, 20, 4, 0x7F, 0xE9, 0x03, 4, 2}));
        // Direction keys act only once <r>walk has arrived; the frames let the map and camera
        // buffer draw.
        TestPhone.server("<r>walk 7");
        TestPhone.frames(30);
        GameMap screen = (GameMap) GameCanvas.currentScreen;
        assertEquals(2, screen.objects.size());
        return screen;
    }

    @Before
    public void setUp() throws Exception {
        TestPhone.startGame();
    }

    @Test
    public void mapPacketsDrawTheMapAndItsActors() throws Exception {
        GameMap screen = openMap();
        assertEquals(COLS, screen.tileCols);
        assertEquals("the animated tile sets are redrawn every frame", 2, screen.overlayCells.size());
        assertNotNull("the camera buffer was drawn", screen.mapImage);
        assertEquals(3, GameMap.player.cellX);
        assertEquals("Bob", actor(1001).nameLines[0]);
        // teleport (type 7) and remove (type 6)
        TestPhone.server(TestPhone.bytes(new int[] {0, 7, 7, 7, 1, 1, 0, 0, 1}));
        TestPhone.server(TestPhone.bytes(new int[] {0, 4, 6, 0x7F, 0xE9, 0x03}));
        assertEquals(1, GameMap.player.cellX);
        assertEquals(1, screen.objects.size());
    }

    @Test
    public void aDirectionKeyBeforeWalkIsIgnored() throws Exception {
        TestPhone.server("<log_suc>");
        TestPhone.tap('6');
        assertTrue(GameCanvas.currentScreen instanceof GameMap);
    }

    @Test
    public void theServersWalkPacketMovesAnActor() throws Exception {
        GameMap screen = openMap();
        TestPhone.server(TestPhone.bytes(new int[] {0, 4, 5, 0, 7, 8}));
        TestPhone.frames(4);
        // The player starts at (3,2), so one step down gives row 3.
        assertEquals("8 is a step down", 3, GameMap.player.cellY);
    }

    @Test
    public void keysWalkAndBlockedTilesStop() throws Exception {
        openMap();
        // From (3,2): down to (3,3), up to (3,2), left to (2,2), right back to (3,2).
        TestPhone.tap('8');
        assertEquals(3, GameMap.player.cellY);
        TestPhone.tap('2');
        assertEquals(2, GameMap.player.cellY);
        TestPhone.tap('4');
        assertEquals(2, GameMap.player.cellX);
        TestPhone.tap('6');
        assertEquals(3, GameMap.player.cellX);
        TestPhone.server(TestPhone.bytes(new int[] {0, 7, 7, 7, 5, 3, 0, 0, 1}));
        // After the teleport to (5,3), a step up would enter (5,2).
        TestPhone.tap('2');
        assertEquals("cell (5,2) is blocked", 3, GameMap.player.cellY);
    }

    @Test
    public void walkingIntoAnNpcShowsItsTextOrAsksTheServer() throws Exception {
        openMap();
        TestPhone.server("<r>npc 1001:Hello");
        // Bob stands at (4,2), so stepping right from (3,2) walks into him; with text set, the
        // text shows and nothing is sent.
        TestPhone.tap('6');
        assertEquals("Bob's text pops up", 1, GameCanvas.gameView.layers.size());
        assertFalse(TestPhone.sent("o 1 1001"));
        GameCanvas.gameView.layers.removeAllElements();
        // Cleared so the next walk-in may show a popup again.
        GameCanvas.gameView.popupShown = false;
        TestPhone.server("<r>npc 1001:");
        TestPhone.tap('6');
        assertTrue(TestPhone.sent("o 1 1001"));
    }

    @Test
    public void steppingOnATriggerSendsIt() throws Exception {
        openMap();
        // From (3,2): down to (3,3), left to (2,3), down onto the trigger cell (2,4).
        TestPhone.tap('8');
        TestPhone.tap('4');
        TestPhone.tap('8');
        assertTrue(TestPhone.sent("t l 1234"));
    }

    @Test
    public void cutsceneLinesPlayAndEndWithStoryend() throws Exception {
        openMap();
        TestPhone.server("<a>n intro");
        TestPhone.server("<a>m 1001 2");
        TestPhone.server("<a>w 3");
        TestPhone.frames(10);
        assertEquals("Bob walked up", 1, actor(1001).cellY);
        // The story named by "n" ends by sending storyend with that name and unblocking input.
        assertTrue(TestPhone.sent("storyend intro"));
        assertFalse(GameCanvas.blockInput);
    }

    @Test
    public void aStoryPopupWithoutATimeStaysUntilClosed() throws Exception {
        openMap();
        TestPhone.server("<a>s 0 <pmg>Hi");
        TestPhone.frames(10);
        assertTrue(GameCanvas.gameView.popupShown);
        assertFalse(TestPhone.sent("storyend"));
        TestPhone.tap(-6);
        TestPhone.frames(2);
        assertTrue(TestPhone.sent("storyend"));
    }

    @Test
    public void waitShowsItsBarThenSends() throws Exception {
        openMap();
        TestPhone.server("<r>wait 1,look 7,Wait *");
        TestPhone.frames(5);
        assertTrue(GameMap.waitCountdown > 0);
        assertTrue(GameCanvas.inputLocked);
        // Input stays locked while the countdown runs; when it ends, the command is sent and the
        // lock lifts.
        TestPhone.frames(10);
        assertTrue(TestPhone.sent("look 7"));
        assertFalse(GameCanvas.inputLocked);
    }
}
