/*
 * Shows an exit screen on construction by adding itself to the game view's layer list, with text
 * from the quitNote setting or three built-in lines otherwise. The left soft key, or a tap on the
 * left button, issues a platform request carrying the game's version string and then sets
 * GameCanvas.stopped, whether or not the request throws. The right soft key or right button sets
 * it directly.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class QuitScreen implements Renderable {

  public String[] lines;


  public QuitScreen() {
    String note;
    if((note = (String)GameCanvas.settings.getAndTouch("quitNote", GameCanvas.tickCount)) != null) {
      // Rounds up to whole 8-character lines: a 20-character note gives 27/8 = 3 lines holding
      // characters 0-7, 8-15 and 16-19.
      this.lines = new String[(7 + note.length()) / 8];
      for(int i = 0; i < this.lines.length; ++i) {
        // The last chunk takes the remainder, because substring with an end past the note length
        // would throw.
        if(8 + i * 8 >= note.length()) {
          this.lines[i] = note.substring(i * 8);
          break;
        }
        this.lines[i] = note.substring(i * 8, 8 + i * 8);
      }
    } else {
      this.lines = new String[3];
      this.lines[0] = "\u8BBF\u95EE\u624B\u673A\u6E38\u620F\u4E13\u4E1A\u7F51\u7AD9";
      this.lines[1] = "\u4E0B\u8F7D\u66F4\u591A\u514D\u8D39";
      this.lines[2] = "\u7CBE\u5F69\u6E38\u620F\u548C\u5B9E\u7528\u7A0B\u5E8F";
    }
    GameCanvas.gameView.layers.addElement(this);
  }

  public final int keyPressed(int key) {
    // -6: left soft key, -7: right soft key
    if(key == -6) {
      try {
        GameCanvas.midlet.platformRequest(new StringBuffer().append("http://portal.example/exit.jsp?ver=").append(GameCanvas.getVersionString(null)).toString());
        GameCanvas.stopped = true;
      } catch(Exception e) {
        GameCanvas.stopped = true;
      }
    } else if(key == -7) {
      GameCanvas.stopped = true;
    }
    // Every key, handled or not, returns -1000.
    return -1000;
  }

  public final void draw(Graphics g) {
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setColor(0xffffff);
    // Starts half the line count above the centre, in whole lines; with 3 lines, integer division
    // puts the first line one font height above the middle.
    int y = GameCanvas.screenHeight / 2 - lines.length / 2 * GameCanvas.fontHeight;
    for(int i = 0; i < this.lines.length; ++i) {
      g.drawString(this.lines[i], GameCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
      y += GameCanvas.fontHeight;
    }

    GameCanvas.instance.drawSoftKeys(g, "\u786E\u5B9A", "\u53D6\u6D88", false);
  }

  public final byte handleCommands(Vector messages){
  return 0;
  }

  public final int[] pointerPressed(int[] pointer) {
    if(pointer != null) {
      if(GameCanvas.isInLeftButton(pointer)) {
        keyPressed(-6);
      } else if(GameCanvas.isInRightButton(pointer)) {
        keyPressed(-7);
      }
    }
    return null;
  }
}
