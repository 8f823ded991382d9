/*
 * Contract for a drawable element that also handles key, pointer and queued command input.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Renderable {
    void draw(Graphics g);

    int keyPressed(int key);

    int[] pointerPressed(int[] pointer);

    byte handleCommands(Vector messages);
}
