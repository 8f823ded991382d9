/*
 * Builds an image and a table of source rectangles from one packed byte array, then draws a single
 * rectangle of that image per call. Byte 2 holds the rectangle count. It is followed by four
 * unsigned bytes per rectangle (x, y, width, height), then a frame count, then optional raw
 * frames, and finally the encoded image bytes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	public Image image;
	public short[] regions;
	public byte frameCount;
	public int frameSize;
	public byte[][] frames;

	public SpriteSheet(int id, byte[] data) {
		this.image = null;
		int pos = 0;
		byte regionCount = data[pos + 2];
		this.regions = new short[regionCount * 4];
		for (int i = 0; i < regionCount * 4; i++) {
			this.regions[i] = (short) (data[pos + 3 + i] & 0xFF);
		}
		pos += 3 + regionCount * 4;
		this.frameCount = data[pos++];
		if (this.frameCount > 0) {
			// The frame size is two bytes, low byte first: 0x10, 0x02 give 528.
			this.frameSize = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
			pos += 2;
			this.frames = new byte[this.frameCount][];
			for (int f = 0; f < this.frameCount; f++) {
				this.frames[f] = new byte[this.frameSize];
				System.arraycopy(data, pos, this.frames[f], 0, this.frameSize);
				pos += this.frameSize;
			}
		}
		this.image = Image.createImage(data, pos, data.length - pos);
	}

	/**
	 * Frame f reads regions[4f] to regions[4f+3] as x, y, width and height.
	 */
	public final void drawFrame(Graphics g, int x, int y, int frame, int transform) {
		g.drawRegion(this.image, this.regions[frame * 4], this.regions[frame * 4 + 1],
			this.regions[frame * 4 + 2], this.regions[frame * 4 + 3], transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
