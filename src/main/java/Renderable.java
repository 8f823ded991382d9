import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Renderable {
    void draw(Graphics g);

    int lookup(int key);

    int[] transform(int[] data);

    byte encode(Vector vector);
}
