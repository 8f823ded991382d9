import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The map guide of <mp>. Its format:
//   <mp>HINT\035[CMD]PLACE|[CMD]PLACE...
// Folded, the guide shows HINT in a bar at the top and lets keys through to the map.
// '*' (ChatScreen) unfolds it into the list of places: up/down choose, 5 sends the place's CMD
// (through GameCanvas.sendMessage, so a "\033..." CMD stays on the client), the left soft key opens
// the menu given by <pilot>menu:..., the right soft key folds it. "map TEXT" replaces the hint.
public final class MapPilot implements Renderable {
   public boolean expanded;
   public RichTextLayout hint;
   public Vector places;
   public int selected;

   public MapPilot() {
      this.hint = new RichTextLayout();
      this.places = new Vector();
   }

   public final void parse(String text) {
      // The value 29 is the \035 that ends HINT. Without it the whole text becomes the hint and no
      // places are read.
      int separator = text.indexOf(29);
      if(separator == -1) {
         separator = text.length();
      }

      this.hint.layout(text.substring(0, separator), 0, 1000, '0', '0');
      if(separator < text.length()) {
         StringUtil.tokenize(text, separator + 1, "|[");
         String item;

         while((item = StringUtil.nextToken()) != null) {
            int close = item.indexOf("]");
            // An item that does not start with "[" or has no "]" after its first character is
            // dropped.
            if(item.startsWith("[") && close > 0) {
               RichTextLayout place = new RichTextLayout();
               place.layout(item.substring(close + 1), 0, 1000, '0', '0');
               // The layout shows PLACE, while text carries the CMD that FIRE sends.
               place.text = item.substring(1, close);
               this.places.addElement(place);
            }
         }
      }
   }

   public final byte handleMapCommand(String command) {
      // This drops the 4 characters of "map ", so a command shorter than 4 characters throws.
      this.hint.layout(command.substring(4), 0, 1000, '0', '0');
      return (byte)1;
   }

   private int rowHeight() {
      // Rows are never under 20 px, so a lineHeight of 14 still gives rows of 20.
      return GameCanvas.lineHeight < 20?20:GameCanvas.lineHeight;
   }

   public final void draw(Graphics g) {
      // pointerPressed uses the same height as the tap area of the bar, so change both together.
      int barHeight = this.hint.lineHeight + 4;
      GameCanvas.instance.drawButton(g, 0, 0, GameCanvas.screenWidth, barHeight);
      this.hint.clipWidth = GameCanvas.screenWidth - 8;
      this.hint.draw(g, 0xFFFFFF, 4, 2, this.hint.lineWidth > GameCanvas.screenWidth - 8);
      if(this.expanded) {
         // With lineHeight 16 the bar is 20, the panel starts at 24 and the first row at 28. That
         // is the hint.lineHeight + 12 that pointerPressed uses.
         int top = barHeight + 4;
         GameCanvas.instance.drawButton(g, 10, top, GameCanvas.screenWidth - 20, this.places.size() * this.rowHeight() + 8);

         for(int i = 0; i < this.places.size(); ++i) {
            RichTextLayout place = (RichTextLayout)this.places.elementAt(i);
            int y = top + 4 + i * this.rowHeight();
            if(i == this.selected) {
               // The clip is opened to the whole screen so the highlight is not cut by whatever
               // clip is set.
               g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               g.setColor(0xA98ECE);
               g.fillRect(16, y, GameCanvas.screenWidth - 32, this.rowHeight());
            }

            place.clipWidth = GameCanvas.screenWidth - 40;
            place.draw(g, 0, 20, y + (this.rowHeight() - place.lineHeight) / 2, i == this.selected && place.lineWidth > place.clipWidth);
         }

         // The left label appears only when a pilot menu exists, the only case in which -6 does
         // anything.
         GameCanvas.instance.drawSoftKeys(g, GameCanvas.gameView.pilotMenu != null?"\u83dc\u5355":null, "\u8fd4\u56de", false);
      }
   }

   public final int keyPressed(int key) {
      if(!this.expanded) {
         // While folded, every key goes on to the map. The -1000 below means the guide used the
         // key.
         return key;
      }

      int action = GameCanvas.mapKeyCode(key);
      // Soft keys are matched on their raw codes before any game action.
      if(key == -7) {
         this.expanded = false;
      } else if(key == -6) {
         if(GameCanvas.gameView.pilotMenu != null) {
            this.expanded = false;
            GameCanvas.messageQueue.addElement(GameCanvas.gameView.pilotMenu);
         }
      } else if(action == Canvas.UP && this.places.size() > 0) {
         // Selection wraps: with 3 places, up from 0 goes to 2. The size check keeps % from
         // dividing by zero.
         this.selected = (this.selected + this.places.size() - 1) % this.places.size();
      } else if(action == Canvas.DOWN && this.places.size() > 0) {
         this.selected = (this.selected + 1) % this.places.size();
      } else if(action == Canvas.FIRE && this.selected < this.places.size()) {
         this.expanded = false;
         GameCanvas.sendMessage(((RichTextLayout)this.places.elementAt(this.selected)).text);
      }

      return -1000;
   }

   public final int[] pointerPressed(int[] point) {
      if(point == null) {
         return null;
      }

      if(GameCanvas.isInRect(point, 0, 0, GameCanvas.screenWidth, this.hint.lineHeight + 4)) {
         // A tap on the bar toggles the guide even when folded. Returning null means the tap was
         // used.
         this.expanded = !this.expanded;
         return null;
      }

      if(!this.expanded) {
         return point;
      }

      if(GameCanvas.isInLeftButton(point)) {
         this.keyPressed(-6);
      } else if(GameCanvas.isInRightButton(point)) {
         this.keyPressed(-7);
      } else {
         int top = this.hint.lineHeight + 12;

         for(int i = 0; i < this.places.size(); ++i) {
            if(GameCanvas.isInRect(point, 10, top + i * this.rowHeight(), GameCanvas.screenWidth - 20, this.rowHeight())) {
               // A second tap on the selected row sends it, as key 5 does.
               if(this.selected == i) {
                  this.keyPressed(Canvas.KEY_NUM5);
               } else {
                  this.selected = i;
               }
            }
         }
      }

      return null;
   }

   public final byte handleCommands(Vector commands) {
      return 0;
   }
}
