import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteLoaderTest {
    @Test
    public void dataTheServerPushesWinsOverTheJar() throws Exception {
        TestPhone.startGame();
        assertNotNull("the jar's /c/13.spt", SpriteLoader.lookup(13));
        assertNull("no /c/555.img in the jar", SpriteLoader.getSheet(555));
        byte[] animation = TestPhone.bytes(new int[] {0, 1, 101, 0, 1, 1, 0, 0, 0, 77, 0, 1, 1, 0});
        byte[] png = TestPhone.png(8, 8);
        byte[] sheet = new byte[8 + png.length];
        sheet[2] = 1;
        sheet[5] = 8;
        sheet[6] = 8;
        System.arraycopy(png, 0, sheet, 8, png.length);
        // record 125 with an animation (FFFD) for id 13 and a sprite sheet (FFFE) for id 555
        byte[] record = new byte[4 + 6 + animation.length + 6 + sheet.length];
        record[2] = 125;
        record[3] = 2;
        int at = put(record, 4, 0xFFFD, 13, animation);
        put(record, at, 0xFFFE, 555, sheet);
        TunnelClient.forwardData(new TunnelClient(), record);
        assertEquals(77, SpriteLoader.lookup(13).height);
        assertEquals(8, SpriteLoader.getSheet(555).regions[2]);
    }

    @Test
    public void theCacheEvictsItsOldestEntryEvenWhenItIsScannedFirst() {
        ObjectMap cache = new ObjectMap();
        int tick = GameCanvas.tickCount;
        // of 11 buckets, key 10's is scanned first
        cache.put(10, "old");
        // 100 ticks later, key 10 is the older entry even though its bucket is scanned first.
        GameCanvas.tickCount = tick + 100;
        cache.put(1, "new");
        assertTrue(cache.evictOldest(GameCanvas.tickCount));
        assertNull(cache.getAndTouch(10, GameCanvas.tickCount));
        assertEquals("new", cache.getAndTouch(1, GameCanvas.tickCount));
    }

    /**
     * Writes one entry as three little-endian 16-bit fields and its data, and returns where the
     * next entry starts. The 14-byte animation put at 4 returns 24.
     */
    private static int put(byte[] record, int at, int type, int id, byte[] data) {
        record[at] = (byte) data.length;
        record[at + 1] = (byte) (data.length >> 8);
        record[at + 2] = (byte) type;
        record[at + 3] = (byte) (type >> 8);
        record[at + 4] = (byte) id;
        record[at + 5] = (byte) (id >> 8);
        System.arraycopy(data, 0, record, at + 6, data.length);
        return at + 6 + data.length;
    }
}
