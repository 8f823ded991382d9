/*
 * Plays a list of rich-text lines scrolling through a three-line window, advancing the window on
 * each draw call and ending with a prompt plus a key icon. items must hold at least three entries,
 * and position starts at 1, since each frame reads items position-1 through position+1. Once the
 * window reaches the end, a key code other than -1000, or 100 idle frames, removes the panel from
 * the game view's layers and sends the lucky over message.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollPanel implements Renderable {

  public RichTextLayout titleItem;
  public Vector items = new Vector();
  public String backgroundName;
  public int holdCount = 0;
  public int holdLimit = 1;
  public int position = 1;
  public short keyIconId = -1;
  public Animation keyIcon;
  public int idleTicks = 0;


  public final int[] pointerPressed(int[] point) {
    return null;
  }

  public final byte handleCommands(Vector messages) {
      return 0;
  }

  public final void draw(Graphics g) {
    // Counts draw calls spent at the final position; from the hundredth on, a synthetic key press
    // ends the panel.
    if(this.position >= this.items.size() - 2) {
      this.idleTicks++;
      if(this.idleTicks >= 100) {
        this.keyPressed(100);
      }
    }

    if (null != this.backgroundName) {
      GameCanvas.instance.drawTiledBackground(g, this.backgroundName, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    int bodyTop = (GameCanvas.screenHeight - 150) / 2;
    // title
    GameCanvas.instance.drawButton(g, 5, bodyTop, GameCanvas.screenWidth - 10, 29);

    this.titleItem.clipWidth = (GameCanvas.screenWidth - 10);
    this.titleItem.draw(g, 0xffffff, GameCanvas.screenWidth / 2 - this.titleItem.lineWidth / 2, bodyTop + (29 - this.titleItem.lineHeight) / 2, true);

    //正文
    GameCanvas.instance.drawButton(g, 5, bodyTop + 30, GameCanvas.screenWidth - 10, 100);

    g.setColor(0xa98ece);
    // This band sits behind the middle of the three rows, which are drawn 30 pixels apart starting
    // at bodyTop+30.
    g.fillRect(10, bodyTop + 60, GameCanvas.screenWidth - 21, 30);

    for(int i = 0; i < 3; ++i) {
      RichTextLayout line = ((RichTextLayout)this.items.elementAt(this.position - 1 + i));
      line.draw(g, 0, GameCanvas.screenWidth / 2 - line.lineWidth / 2, (bodyTop + 30) + (i * 30), false);
    }

    if(this.position < this.items.size() - 2) {
      // scroll quickly at first, then slow down more and more near the end
      if(this.position < this.items.size() - 6) {
        ++this.position;
      } else {
        if(this.holdCount < this.holdLimit) {
          ++this.holdCount;
        } else {
          ++this.holdLimit;
          this.holdCount = 0;
          ++this.position;
        }
      }
    } else {
      GameCanvas.instance.drawButton(g, 5, bodyTop + 130, GameCanvas.screenWidth - 10, GameCanvas.fontHeight + 6);
      g.setColor(0x984835);
      g.fillRect(10, bodyTop + 133, GameCanvas.screenWidth - 20, GameCanvas.fontHeight);

      g.setColor(0xffffff);
      g.drawString("按5键继续", GameCanvas.screenWidth / 2, bodyTop + 133, Graphics.TOP | Graphics.HCENTER);
      // A button setting is parsed as a sprite id; without one, id 13 is used.
      this.keyIconId = GameCanvas.settings.containsKey("button") ? Short.parseShort((String)GameCanvas.settings.getAndTouch("button", this.holdCount)) : -1;
      if(this.keyIconId == -1) {
        this.keyIconId = 13;
      }
      // The icon is looked up on the first end frame and drawn from the next frame on.
      if(this.keyIcon == null) {
        this.keyIcon = SpriteLoader.lookup(this.keyIconId);
      } else {
        this.keyIcon.drawSequence(g, null, GameCanvas.screenWidth - 33, bodyTop + 153, 0, GameCanvas.tickCount);
      }
    }
  }

  public final int keyPressed(int keyCode) {
    // Keys pressed before the list reaches its end are ignored.
    if(this.position >= this.items.size() - 2 && keyCode != -1000) {
        GameCanvas.gameView.layers.removeElement(this);
        GameCanvas.sendMessage("lucky over");
    }
    return -1000;
  }
}
