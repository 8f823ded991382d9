/*
 * Parses a packed byte array into sheet ids, frames made of five-byte parts and sequences of frame
 * indices, then draws one sequence frame per tick. The constructor reads the three tables in order
 * and derives height from them. drawSequence turns a tick into a frame, and drawFrame resolves
 * each part's sheet through SpriteLoader before drawing it offset from the anchor.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation {
	/**
	 * Largest part y offset of frame 1, or of frame 0 when there is only one frame.
	 */
	public short height;

	public byte[][] frameTable;

	public short[] sheetIds;

	public byte[][] sequences;

	public Animation(final int id, final byte[] data) {
		super();
		// Byte 1 holds the sheet count, and from byte 2 each id takes two bytes, low byte first;
		// for example, bytes 0x2C, 0x01 give 300. Counts are read as signed bytes, so each must
		// stay within 0 to 127.
		this.sheetIds = new short[data[1]];
		for (int i = 0; i < this.sheetIds.length; ++i) {
			this.sheetIds[i] = (short) ((data[2 + i * 2] & 0xFF) + - ( - (data[2 + i * 2 + 1] & 0xFF) << 8));
		}

		int offset = 2 + 2 * this.sheetIds.length;
		int count;
		this.frameTable = new byte[(count = data[offset++])][];
		for (int j = 0; j < this.frameTable.length; ++j) {
			// each frame part takes 5 bytes
			this.frameTable[j] = new byte[(count = data[offset++]) * 5];
			System.arraycopy(data, offset, this.frameTable[j], 0, count * 5);
			offset += count * 5;
		}

		this.sequences = new byte[(count = data[offset++])][];
		for (int i = 0; i < this.sequences.length; ++i) {
			this.sequences[i] = new byte[(count = data[offset++])];
			System.arraycopy(data, offset, this.sequences[i], 0, count);
			offset += count;
		}

		this.height = this.computeHeight();
	}

	private short computeHeight() {
		int maxValue = 0;
		int frameIndex;
		if (this.frameTable.length > 1) {
			frameIndex = 1;
		} else {
			frameIndex = 0;
		}
		// The maximum starts at 0, so a frame whose parts all have negative y offsets gets height
		// 0.
		for (int offset = 0; offset < this.frameTable[frameIndex].length; offset += 5) {
			if (maxValue < this.frameTable[frameIndex][offset + 3]) {
				maxValue = this.frameTable[frameIndex][offset + 3];
			}
		}

		return (short) maxValue;
	}

	private void drawFrame(final Graphics graphics, final int[] partIds, final int x, final int y, final int frame, final int tick) {
		SpriteSheet sheet = null;
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		for (int offset = 0; offset < this.frameTable[frame].length; offset += 5) {
			// Part layout: index into sheetIds, frame within that sheet, x offset, y offset
			// measured upward, and a last byte passed on to the sheet.
			int partIndex = this.frameTable[frame][offset] & 0xFF;
			int drawX = x + this.frameTable[frame][offset + 2];
			int drawY = y - this.frameTable[frame][offset + 3];
			// ids below 100 are looked up in the supplied table
			if (this.sheetIds[partIndex] >= 100) {
				sheet = SpriteLoader.getSheet(this.sheetIds[partIndex]);
			} else if (partIds != null) {
				sheet = SpriteLoader.getSheet(partIds[this.sheetIds[partIndex]]);
			}
			if (sheet != null) {
				sheet.drawFrame(graphics, drawX, drawY, this.frameTable[frame][offset + 1], this.frameTable[frame][offset + 4]);
				// Cleared so that a later part with no resolvable sheet draws nothing instead of
				// reusing this one.
				sheet = null;
			}
		}
	}

	public final void drawSequence(final Graphics graphics, final int[] partIds, final int x, final int y, final int sequenceIndex, final int tick) {
		try {
			if (this.sequences[sequenceIndex].length > 0) {
				// The tick wraps over the sequence, so with 4 entries tick 10 shows the frame
				// stored at position 2. Any exception is swallowed, and the animation simply draws
				// nothing.
				this.drawFrame(graphics, partIds, x, y, this.sequences[sequenceIndex][tick % this.sequences[sequenceIndex].length], tick);
			}

		} catch (Exception ex) {
		}

	}
}
