import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The chat channels from <channel>NAME,NAME,... and the history viewer of chat mode 1.
// A message belongs to the channel whose "[NAME]" it carries (as in
// "<msg(name:Li)>[World] hi"). enabled[] (kept in the settings as "channelopen"+i) says whether
// that channel's messages also run in the ticker.
public final class ChatChannels implements Renderable {
   public static boolean[] enabled;
   public static int current;
   public String[] names;
   public String[] keys;
   public int[] selectedLines;
   public int[] counts;
   public int[] topLines;
   public Vector[] messages;
   public int messageCount;
   public int headerHeight;
   public int cursor;
   public RichTextLayout footer;

   public ChatChannels() {
      this.footer = new RichTextLayout();
      this.headerHeight = GameCanvas.fontHeight + 6;
   }

   /**
    * Every per-channel array is rebuilt, so old lines and scroll positions are dropped.
    */
   public final void setChannels(String list) {
      this.names = StringUtil.split(list, ",");
      this.keys = new String[this.names.length];
      this.selectedLines = new int[this.names.length];
      this.counts = new int[this.names.length];
      this.topLines = new int[this.names.length];
      this.messages = new Vector[this.names.length];

      for(int i = 0; i < this.names.length; ++i) {
         // channelOf searches messages for this "[NAME]" key.
         this.keys[i] = new StringBuffer().append("[").append(this.names[i]).append("]").toString();
         this.messages[i] = new Vector();
      }

      // enabled must be sized before loadChannelStates, which walks its length.
      enabled = new boolean[this.names.length];
      GameCanvas.loadChannelStates();
      // current is static and can outlive a longer channel list.
      if(current >= this.names.length) {
         current = 0;
      }
   }

   /**
    * Returns the first channel whose key appears anywhere in the message. Returns -1 when none
    * matches or no list has been set.
    */
   public final int channelOf(String message) {
      if(this.keys != null) {
         for(int i = 0; i < this.keys.length; ++i) {
            if(message.indexOf(this.keys[i]) != -1) {
               return i;
            }
         }
      }

      return -1;
   }

   // The text is laid out in lines of the given width; a channel keeps its last 100 lines.
   // The goods and sender of a message are not shown by the viewer.
   public final void addMessage(String text, char style, int width, int channel, String goodsInfo, String sender, String goodsId) {
      int pos = 0;
      char lineStyle = style;

      while(pos < text.length()) {
         RichTextLayout line = new RichTextLayout();
         // layout returns the next unread position. The style in force at the end of one line
         // carries into the next.
         pos = line.layout(text, pos, width, lineStyle, style);
         lineStyle = RichTextLayout.currentStyle;
         this.messages[channel].addElement(line);
         ++this.counts[channel];
      }

      // Dropping the oldest line shifts every index down by one. The marked and top lines move
      // with it and may go negative; keyPressed and draw clamp them again.
      while(this.messages[channel].size() > 100) {
         this.messages[channel].removeElementAt(0);
         --this.counts[channel];
         --this.selectedLines[channel];
         --this.topLines[channel];
      }

      if(channel == current) {
         this.messageCount = this.messages[channel].size();
      }
   }

   /**
    * This is the number of rows between the header and the 20-pixel footer, each at least 20
    * pixels tall. For example, (320 - 20 - 18) / 20 = 14.
    */
   private int rows() {
      return (GameCanvas.screenHeight - 20 - this.headerHeight) / (GameCanvas.lineHeight < 20?20:GameCanvas.lineHeight);
   }

   public final void draw(Graphics g) {
      int lineHeight = GameCanvas.lineHeight < 20?20:GameCanvas.lineHeight;
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int x = 4;

      for(int i = 0; i < this.names.length; ++i) {
         int w = GameCanvas.font.stringWidth(this.names[i]) + 8;
         if(i == current) {
            g.setColor(0xA98ECE);
            g.fillRect(x, 2, w, this.headerHeight - 4);
         }

         g.setColor(ChatChannels.enabled[i]?0xFFFFFF:0x808080);
         g.drawString(this.names[i], x + 4, 4, Graphics.TOP | Graphics.LEFT);
         x += w + 2;
      }

      // topLines is negative after trimming, or after switching to a channel with fewer lines than
      // rows.
      if(this.topLines[current] < 0) {
         this.topLines[current] = 0;
      }

      Vector lines = this.messages[current];
      int y = this.headerHeight;

      for(int i = this.topLines[current]; i < lines.size() && i < this.topLines[current] + this.rows(); ++i) {
         RichTextLayout line = (RichTextLayout)lines.elementAt(i);
         if(i == this.selectedLines[current]) {
            g.setColor(0x584D1F);
            g.fillRect(0, y, GameCanvas.screenWidth, lineHeight);
         }

         line.clipWidth = GameCanvas.screenWidth - 8;
         line.draw(g, 0xFFFFFF, 8, y + (lineHeight - line.lineHeight) / 2, false);
         y += lineHeight;
      }

      this.footer.draw(g, 0xFFFFFF, 0, GameCanvas.screenHeight - 20, this.footer.lineWidth > GameCanvas.screenWidth);
   }

   // Up/down move the marked line, left/right turn a page, 0 goes to the next channel.
   public final int keyPressed(int key) {
      if(key == Canvas.KEY_NUM0) {
         current = (current + 1) % this.names.length;
         this.messageCount = this.messages[current].size();
         // After a switch, the last line is marked and the view ends at it.
         this.selectedLines[current] = this.messageCount - 1;
         this.topLines[current] = this.messageCount - this.rows();
         this.footer.layout(new StringBuffer().append("<").append(this.names[current]).append(">\u6309\u5de6\u53f3\u7ffb\u9875,\u63090\u6362\u9891\u9053").toString(), 0, 1000, '1', '1');
         // -1000 is the no-key value of GameCanvas.lastKey, so the key counts as consumed.
         return -1000;
      }

      int step;
      switch(GameCanvas.mapKeyCode(key)) {
      case Canvas.UP:
         step = -1;
         break;
      case Canvas.LEFT:
         step = -this.rows();
         break;
      case Canvas.RIGHT:
         step = this.rows();
         break;
      case Canvas.DOWN:
         step = 1;
         break;
      default:
         // Keys not handled here go back to the caller for the next handler.
         return key;
      }

      int last = this.messages[current].size() - 1;
      this.selectedLines[current] += step;
      if(this.selectedLines[current] > last) {
         this.selectedLines[current] = last;
      }

      if(this.selectedLines[current] < 0) {
         this.selectedLines[current] = 0;
      }

      // A single step scrolls just far enough to keep the mark visible. A page step moves the view
      // by a whole page.
      if(step == -1 || step == 1) {
         if(this.selectedLines[current] < this.topLines[current]) {
            this.topLines[current] = this.selectedLines[current];
         } else if(this.selectedLines[current] >= this.topLines[current] + this.rows()) {
            this.topLines[current] = this.selectedLines[current] - this.rows() + 1;
         }
      } else {
         this.topLines[current] += step;
         // The last page is kept full. With 50 lines and 14 rows, the top line is at most 36.
         if(this.topLines[current] > last - this.rows() + 1) {
            this.topLines[current] = last - this.rows() + 1;
         }

         if(this.topLines[current] < 0) {
            this.topLines[current] = 0;
         }
      }

      return -1000;
   }

   public final int[] pointerPressed(int[] point) {
      // A tap on the on-screen keypad is consumed; any other point is passed on.
      if(point != null && GameCanvas.handleKeypadTouch(this)) {
         return null;
      }

      return point;
   }

   public final byte handleCommands(Vector commands) {
      return 0;
   }
}
