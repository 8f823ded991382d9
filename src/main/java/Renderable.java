import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Renderable {
    void draw(Graphics g);

    int lookup(int key);

    int[] transform(int[] pointer);

    byte encode(Vector messages);
}
