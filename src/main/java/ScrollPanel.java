import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollPanel implements Renderable {

  public RichTextLayout titleItem;
  public Vector items = new Vector();
  public String notice;
  public int holdCount = 0;
  public int holdLimit = 1;
  public int position = 1;
  public short keyCode = -1;
  public Animation keyIcon;
  public int idleTicks = 0;


  public final int[] transform(int[] in) {
    return null;
  }

  public final byte encode(Vector ul) {
      return 0;
  }

  public final void draw(Graphics ga) {
    if(this.position >= this.items.size() - 2) {
      this.idleTicks++;
      if(this.idleTicks >= 100) {
        this.lookup(100);
      }
    }

    if (null != this.notice) {
      Game.painter.drawTiledBackground(ga, this.notice, 0, 0, Game.screenWidth, Game.screenHeight);
    }

    int bodyTop = (Game.screenHeight - 150) / 2;
    // title
    Game.painter.drawButton(ga, 5, bodyTop, Game.screenWidth - 10, 29);

    this.titleItem.clipWidth = (Game.screenWidth - 10);
    this.titleItem.draw(ga, 0xffffff, Game.screenWidth / 2 - this.titleItem.lineWidth / 2, bodyTop + (29 - this.titleItem.lineHeight) / 2, true);

    //正文
    Game.painter.drawButton(ga, 5, bodyTop + 30, Game.screenWidth - 10, 100);

    ga.setColor(0xa98ece);
    ga.fillRect(10, bodyTop + 60, Game.screenWidth - 21, 30);

    for(int i = 0; i < 3; ++i) {
      RichTextLayout li = ((RichTextLayout)this.items.elementAt(this.position - 1 + i));
      li.draw(ga, 0, Game.screenWidth / 2 - li.lineWidth / 2, (bodyTop + 30) + (i * 30), false);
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
      Game.painter.drawButton(ga, 5, bodyTop + 130, Game.screenWidth - 10, Game.fontHeight + 6);
      ga.setColor(0x984835);
      ga.fillRect(10, bodyTop + 133, Game.screenWidth - 20, Game.fontHeight);

      ga.setColor(0xffffff);
      ga.drawString("按5键继续", Game.screenWidth / 2, bodyTop + 133, Graphics.TOP | Graphics.HCENTER);
      this.keyCode = Short.parseShort((String)Game.settings.get("button", this.holdCount));
      if(this.keyCode == -1) {
        this.keyCode = 13;
      }
      if(this.keyIcon == null) {
        this.keyIcon = AnimationLoader.load(this.keyCode);
      } else {
        this.keyIcon.drawSequence(ga, null, Game.screenWidth - 33, bodyTop + 153, 0, Game.tickCount);
      }
    }
  }

  public final int lookup(int k) {
    if(this.position >= this.items.size() - 2 && k != -1000) {
        Game.gameView.proxyConfig.removeElement(this);
        Game.sendMessage("lucky over");
    }
    return -1000;
  }
}
