import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Colour keys in server text: '0'..';' from the palette, 'b'..'z' from the settings. */
public class RichTextLayoutTest {
    @Test
    public void settingColourKeysAreDrawnInTheirColour() throws Exception {
        TestPhone.startGame();
        // Setting "b" = 255 should draw as 0x0000FF, pure blue, which the loop below looks for.
        GameCanvas.settings.put("b", "255");
        RichTextLayout line = new RichTextLayout();
        line.noShadow = true;
        line.layout("\033bBLUE\033<x", 0, 1000, '0', '0');
        Image image = Image.createImage(240, 30);
        line.draw(image.getGraphics(), 0, 0, 0, false);
        int[] pixels = new int[240 * 30];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 30);
        boolean blue = false;
        for (int i = 0; i < pixels.length; i++) {
            // The mask drops alpha, so only the exact RGB counts.
            blue |= (pixels[i] & 0xFFFFFF) == 0xFF;
        }
        assertTrue(blue);
    }
}
