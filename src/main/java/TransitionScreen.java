/*
 * Draws one full-screen transition per frame as a layer, picking the effect from the static
 * effectType and advancing frame after each draw. Effects 2, 4 and 6 shrink stripes away and
 * dismiss at frame 10. Effects 3, 5 and 7 cover the screen with stripes, hold busy true, and at
 * frame 10 put a fixed message at the head of GameCanvas.messageQueue and dismiss. Each
 * constructor stores itself in instance and overwrites effectType, so the newest screen decides
 * the effect. Input is ignored.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TransitionScreen implements Renderable {
	/**
	 * Set by effect 1 to a MenuPanel showing one pending message, only when the marquee queue is
	 * empty; effect 0 clears it when it ends.
	 */
	public static MenuPanel dialog;
	public int frame; /* animation frame counter / type parameter */
	/**
	 * One-shot flag: effect 0 draws its bar on frame 0 and then clears it.
	 */
	public static boolean showBar;
	public static int combatOwnerId;
	/**
	 * True while effect 3, 5 or 7 is running; cleared when that effect ends and by dismiss.
	 */
	public static boolean busy;
	public static int effectType = 5;
	/**
	 * Stripe width and growth per frame: 30 and 6 mean one stripe fully grows or shrinks in 5
	 * frames, and stripe i starts i frames after stripe 0.
	 */
	public int stripeSize;
	public int stripeSpeed;
	public static TransitionScreen instance;
	public Animation shopItem; /* shop item sprite */
	public Random random;
	/**
	 * Makes effects 3, 5 and 7 stop at frame 5 instead of finishing at frame 10.
	 */
	private boolean quickEnd;

	/**
	 * startFrame lets a caller begin partway through a sequence.
	 */
	public TransitionScreen(int type, int startFrame) {
		this.stripeSize = 30;
		this.stripeSpeed = 6;
		this.random = new Random();
		instance = this;
		effectType = type;
		this.frame = startFrame;
		this.quickEnd = false;
	}

	public TransitionScreen(int type, boolean quick) {
		this.stripeSize = 30;
		this.stripeSpeed = 6;
		this.random = new Random();
		instance = this;
		effectType = type;
		this.frame = 0;
		this.quickEnd = quick;
	}

	/**
	 * Removes the screen held in instance, which is the most recently built one and not
	 * necessarily the caller, then clears busy and instance.
	 */
	public static void dismiss() {
		if (instance != null) {
			GameCanvas.gameView.layers.removeElement(instance);
		}
		busy = false;
		instance = null;
	}

	/**
	 * Swallows every key with -1000, the same value CellMenu returns.
	 */
	public final int keyPressed(int keyCode) {
		return -1000;
	}

	public final int[] pointerPressed(int[] point) {
		return null;
	}

	public final byte handleCommands(Vector commands) {
		return 0;
	}

	/**
	 * frame is incremented at the end of each call, so each case sees the frame being drawn; the
	 * quickEnd branches return before the increment, leaving frame at 5.
	 */
	public final void draw(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);

		switch (effectType) {
			case 0:
				/* black, then the tiled backgrounds, then dismiss */
				if (this.frame == 0) {
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					// The bar outline leaves 30 pixels on each side and sits 20 pixels above the
					// bottom.
					if (showBar) {
						g.setColor(0xFFFFFF);
						g.drawRect(30, GameCanvas.screenHeight - 20, GameCanvas.screenWidth - 60, 5);
						g.setColor(0xFF0000);
						g.fillRect(31, GameCanvas.screenHeight - 19, GameCanvas.screenWidth - 59, 4);
					}
					showBar = false;
				} else if (this.frame == 1) {
					GameCanvas.instance.drawTiledBackground(g, "tou7", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				} else if (this.frame == 2) {
					GameCanvas.instance.drawTiledBackground(g, "tou5", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				} else if (this.frame == 3) {
					GameCanvas.instance.drawTiledBackground(g, "tou3", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				} else {
					/* End of the sequence */
					dismiss();
					dialog = null;
				}
				break;
			case 1:
				/* tiled backgrounds, then the shop screen */
				if (this.frame == 0) {
					GameCanvas.instance.drawTiledBackground(g, "tou3", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				} else if (this.frame == 1) {
					GameCanvas.instance.drawTiledBackground(g, "tou5", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				} else if (this.frame == 2) {
					GameCanvas.instance.drawTiledBackground(g, "tou7", 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				} else {
					// From frame 3 on, paints black and swaps this layer for an effect 100 screen;
					// building that screen also sets the static effectType to 100.
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					GameCanvas.gameView.layers.removeElement(this);
					GameCanvas.gameView.layers.addElement(new TransitionScreen(100, false));
					// tickCount % msgCount picks one pending message; the msgCount > 0 test keeps
					// the modulo from dividing by zero.
					int msgCount = GameCanvas.instance.pendingMessages.size();
					if (msgCount > 0 && GameCanvas.gameView.marqueeQueue.size() == 0) {
						dialog = new MenuPanel(4);
						dialog.appendItems((String) GameCanvas.instance.pendingMessages.elementAt(
								GameCanvas.tickCount % msgCount), '0', 100);
					}
				}
				break;
			case 2:
				/* vertical stripes shrinking away */
				for (int i = 0; i < GameCanvas.screenWidth / this.stripeSize + 1; i++) {
					// Stripe i sits at i*30 + (frame - i)*6 with width 30 - (frame - i)*6, floored
					// at 0. At frame 3, stripe 1 starts at 42 and is 18 wide, so each stripe
					// shrinks toward its right edge. Before its turn (frame < i) a stripe is wider
					// than 30 and overlaps its neighbour.
					g.fillRect(i * this.stripeSize + (this.frame - i) * this.stripeSpeed, 0,
						this.stripeSize - (this.frame - i) * this.stripeSpeed < 0 ?
						0 : this.stripeSize - (this.frame - i) * this.stripeSpeed,
						GameCanvas.screenHeight);
				}
				if (this.frame >= 10) {
					dismiss();
				}
				break;
			case 3:
				/* vertical stripes covering the screen */
				busy = true;
				for (int i = 0; i < GameCanvas.screenWidth / this.stripeSize + 1; i++) {
					// Stripe i starts growing once frame passes i and is capped at the stripe
					// size: at frame 3 stripe 0 is 18 wide and stripe 1 is 12.
					if (this.frame - i > 0) {
						g.fillRect(i * this.stripeSize, 0,
							(this.frame - i) * this.stripeSpeed < this.stripeSize ?
							(this.frame - i) * this.stripeSpeed : this.stripeSize, GameCanvas.screenHeight);
					}
				}
				// With quickEnd, frame 5 fills the screen, sets waitTicks to 60 and returns before
				// frame++. frame therefore stays 5 and this fill repeats on every later draw; the
				// screen is not dismissed here.
				if (this.quickEnd && this.frame >= 5) {
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					busy = false;
					GameCanvas.waitTicks = 60;
					return;
				} else if (this.frame >= 10) {
					busy = false;
					// Index 0 puts the message ahead of anything already queued.
					GameCanvas.messageQueue.insertElementAt("<r>rombat", 0);
					dismiss();
				}
				break;
			case 4:
				/* horizontal stripes shrinking away */
				for (int i = 0; i < GameCanvas.screenHeight / this.stripeSize + 1; i++) {
					// The same shrinking rule as effect 2, applied to rows instead of columns.
					g.fillRect(0, i * this.stripeSize + (this.frame - i) * this.stripeSpeed,
						GameCanvas.screenWidth, this.stripeSize - (this.frame - i) * this.stripeSpeed < 0 ?
						0 : this.stripeSize - (this.frame - i) * this.stripeSpeed);
				}
				if (this.frame >= 10) {
					dismiss();
				}
				break;
			case 5:
				/* horizontal stripes covering the screen */
				busy = true;
				for (int i = 0; i < GameCanvas.screenHeight / this.stripeSize + 1; i++) {
					if (this.frame - i > 0) {
						g.fillRect(0, i * this.stripeSize, GameCanvas.screenWidth,
							(this.frame - i) * this.stripeSpeed < this.stripeSize ?
							(this.frame - i) * this.stripeSpeed : this.stripeSize);
					}
				}
				if (this.quickEnd && this.frame >= 5) {
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					GameCanvas.waitTicks = 60;
					busy = false;
					return;
				} else if (this.frame >= 10) {
					busy = false;
					GameCanvas.messageQueue.insertElementAt("<r>rombat", 0);
					dismiss();
				}
				break;
			case 6:
				/* horizontal stripes shrinking away, mirrored around the middle */
				for (int i = 0; i < GameCanvas.screenHeight / this.stripeSize / 2 + 1; i++) {
					g.fillRect(0, GameCanvas.screenHeight / 2 - i * this.stripeSize +
						(this.frame - i) * this.stripeSpeed -
						(this.stripeSize - (this.stripeSize - (this.frame - i) * this.stripeSpeed < 0 ?
						0 : this.stripeSize - (this.frame - i) * this.stripeSpeed)),
						GameCanvas.screenWidth, this.stripeSize - (this.frame - i) *
						this.stripeSpeed < 0 ? 0 : this.stripeSize -
						(this.frame - i) * this.stripeSpeed);
					g.fillRect(0, (GameCanvas.screenHeight / 2) + i * this.stripeSize +
						(this.frame - i) * this.stripeSpeed, GameCanvas.screenWidth,
						this.stripeSize - (this.frame - i) * this.stripeSpeed < 0 ?
						0 : this.stripeSize - (this.frame - i) * this.stripeSpeed);
				}
				if (this.frame >= 10) {
					busy = false;
					dismiss();
				}
				break;
			case 7:
				/* horizontal stripes covering the screen, mirrored around the middle */
				busy = true;
				for (int i = 0; i < GameCanvas.screenHeight / this.stripeSize / 2 + 1; i++) {
					// With g = min((frame - i)*6, 30), the lower stripe spans mid + i*30 down by g
					// and the upper one mirrors it, ending at mid - i*30 and growing upward. At
					// frame 2, stripe 0 covers mid-12 to mid+12.
					if ((this.frame - i) * this.stripeSpeed > 0) {
						g.fillRect(0, GameCanvas.screenHeight / 2 - i * this.stripeSize -
							(this.stripeSize - (this.stripeSize - (this.frame - i) *
							this.stripeSpeed < 0 ? 0 : this.stripeSize - (this.frame - i) *
							this.stripeSpeed)), GameCanvas.screenWidth, (this.frame - i) *
							this.stripeSpeed < this.stripeSize ? (this.frame - i) *
							this.stripeSpeed : this.stripeSize);
						g.fillRect(0, GameCanvas.screenHeight / 2 + i * this.stripeSize, GameCanvas.screenWidth,
							(this.frame - i) * this.stripeSpeed < this.stripeSize ?
							(this.frame - i) * this.stripeSpeed : this.stripeSize);
					}
				}
				if (this.quickEnd && this.frame >= 5) {
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					busy = false;
					GameCanvas.waitTicks = 60;
					return;
				} else if (this.frame >= 10) {
					busy = false;
					GameCanvas.messageQueue.insertElementAt("<r>rombat", 0);
					dismiss();
				}
				break;
			case 100:
				/* shop tip screen with a walking sprite */
				if (this.frame == 0) {
					// nextInt() may be negative, so the remainder is -1, 0 or 1; dropping the sign
					// leaves 0 or 1, and the sprite id becomes 183 or 184.
					int rand = this.random.nextInt() % 2;
					this.shopItem = SpriteLoader.lookup(183 +
						(rand > 0 ? rand : -rand));
					GameCanvas.waitTicks = 60;
				}
				drawMessageBox(g, "\u630917\u8fdb\u5165\u7684\u795e\u79d8\u5546\u5e97\u91cc\u6709\u5f88\u591a\u597d\u4e1c\u897f\u3002");
				// Over a 28-frame cycle the sprite moves right 7 pixels per frame with sequence 4,
				// from x 70 to 168 at index 14, then back with sequence 2; index 20 gives x 126.
				int seqIdx = this.frame % 28;
				if (this.shopItem != null) {
					if (seqIdx > 14) {
						this.shopItem.drawSequence(g, null, 70 + 7 * (28 - seqIdx), 260, 2, GameCanvas.tickCount);
					} else {
						this.shopItem.drawSequence(g, null, 70 + 7 * seqIdx, 260, 4, GameCanvas.tickCount);
					}
				}
				break;
		} /* end switch(effectType) */
		this.frame++;
	} /* end draw() */

	/**
	 * Clears the screen and frames it with two rounded outlines and the "rect" border image. It
	 * then draws a 128 x 141 panel centered horizontally, a third of the way down the free space;
	 * a 240 x 320 screen puts it at (56, 59). The text keeps 7 pixels from each side of the panel.
	 */
	private static void drawMessageBox(Graphics g, String msg) {
		int screenW = GameCanvas.screenWidth;
		int screenH = GameCanvas.screenHeight;
		g.setClip(0, 0, screenW, screenH);
		int rectW = 128;
		int rectH = 141;
		int rectX = (screenW - rectW) / 2;
		int rectY = (screenH - rectH) / 3;
		g.setColor(0);
		g.fillRect(0, 0, screenW, screenH);
		g.setColor(0xFCB000);
		StringUtil.drawRoundRect(g, 0, 0, screenW - 1, screenH - 1, 24, 24);
		g.setColor(0x783A00);
		StringUtil.drawRoundRect(g, 1, 1, screenW - 3, screenH - 3, 23, 23);
		StringUtil.drawBorderedRect(g, GameCanvas.getCachedImage("rect"), 0, 0, screenW, screenH);
		g.setColor(0xFCB000);
		StringUtil.drawRoundRect(g, rectX, rectY, rectW - 1, rectH - 1, 1, 1);
		g.setColor(0x888582);
		StringUtil.drawRoundRect(g, rectX + 1, rectY + 1, rectW - 3, rectH - 3, 1, 1);
		g.setColor(0x0B0908);
		StringUtil.drawRoundRect(g, rectX + 2, rectY + 2, rectW - 5, rectH - 5, 1, 1);
		g.setColor(0x362218);
		g.fillRect(rectX + 3, rectY + 3, rectW - 5, rectH - 5);
		StringUtil.drawBorderedRect(g, GameCanvas.getCachedImage("rect2"), rectX + 2,
			rectY + 2, rectW - 3, rectH - 3);
		drawWrappedText(g, msg, rectX + 7, rectY + 10, rectW - 14);
	} /* end drawMessageBox() */

	/**
	 * charsPerLine treats each character as half of twoCharWidth: wrapWidth 114 and twoCharWidth
	 * 24 give 9. Full lines are drawn first and the remainder last, which is an empty string when
	 * the length is an exact multiple. The heading is centered across the whole screen at startY,
	 * and the text starts one font line below it.
	 */
	private static void drawWrappedText(Graphics g, String text, int startX, int startY, int wrapWidth) {
		int charsPerLine = 2 * wrapWidth / GameCanvas.twoCharWidth;
		int lineCount = text.length() / charsPerLine;
		g.setColor(0xD7D7D7);
		g.drawString("\u5c0f\u63d0\u793a\uff1a", GameCanvas.screenWidth / 2, startY, Graphics.TOP | Graphics.HCENTER);
		int y = startY + GameCanvas.fontHeight;
		int lineIdx;
		for (lineIdx = 0; lineIdx < lineCount; lineIdx++) {
			g.drawString(text.substring(lineIdx * charsPerLine, (lineIdx + 1) * charsPerLine),
				startX, y + lineIdx * GameCanvas.fontHeight, 0);
		}
		g.drawString(text.substring(lineIdx * charsPerLine), startX, y + lineIdx * GameCanvas.fontHeight, 0);
	}

	/**
	 * The "jd" image is drawn whole inside a 142 x 11 clip, then again 9 pixels higher at x +
	 * progress - 18 inside the 124 x 6 inner clip, so a larger progress slides the second copy
	 * right.
	 */
	public static void drawProgressBar(Graphics g, int x, int y, int progress) {
		g.setClip(x, y, 142, 11);
		g.drawImage(GameCanvas.getCachedImage("jd"), x, y, 0);
		g.setClip(x + 9, y + 2, 124, 6);
		g.drawImage(GameCanvas.getCachedImage("jd"), x + 2 + progress - 20, y - 11 + 2, 0);
	}
}
