import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A map tile set, possibly animated:
 * data[offset] = F, the number of animation frames (F > 1: animated), then a PNG (to offset + len)
 * F * 16 pixels wide: row r holds tile r, column c its animation frame c.
 * In /d/N.tij the block follows 2 header bytes, which GameMap skips. The bytes are not encoded.
 */
public final class TileFrames {
    public int frameCount;
    public Image image;

    public TileFrames(byte[] data, int offset, int len) {
        // The count byte is read unsigned (0 to 255). A count of 0 is raised to 1, since draw
        // divides by it.
        this.frameCount = data[offset] & 255;
        if (this.frameCount < 1) {
            this.frameCount = 1;
        }
        // Skips the count byte.
        this.image = Image.createImage(data, offset + 1, len - 1);
    }

    public final void draw(Graphics graphics, int x, int y, int tile, int tick) {
        // Each frame lasts two ticks. With 3 frames, tick 7 gives 7 / 2 = 3, 3 % 3 = 0, so column
        // 0.
        int column = tick / 2 % this.frameCount;
        // The clip keeps one 16x16 cell of the sheet and stays set after the call.
        graphics.setClip(x, y, 16, 16);
        graphics.drawImage(this.image, x - 16 * column, y - 16 * (tile & 255), Graphics.TOP | Graphics.LEFT);
    }
}
