/*
 * Stand-in for the phone's camera: replaces MicroEmulator's Manager, whose createPlayer returns null.
 * "capture://video" gives a Player whose VideoControl shows a preview item and returns a PNG snapshot of a
 * test scene drawn at that moment. Runs and tests only; the game jar does not hold it.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!"capture://video".equals(locator)) {
            throw new MediaException("no player for " + locator);
        }
        return new Camera();
    }

    private static final class Camera implements Player, VideoControl {
        private int state = UNREALIZED;

        private ImageItem preview;

        public void realize() { state = REALIZED; }
        public void prefetch() { state = PREFETCHED; }
        public void start() { state = STARTED; }
        public void stop() { state = PREFETCHED; }
        public void deallocate() { state = REALIZED; }
        public void close() { state = CLOSED; }
        public long setMediaTime(long time) { return 0; }
        public long getMediaTime() { return TIME_UNKNOWN; }
        public int getState() { return state; }
        public long getDuration() { return TIME_UNKNOWN; }
        public String getContentType() { return "video/x-raw"; }
        public void setLoopCount(int count) { }
        public void addPlayerListener(PlayerListener listener) { }
        public void removePlayerListener(PlayerListener listener) { }
        public Control[] getControls() { return new Control[] {this}; }

        public Control getControl(String type) {
            return type.endsWith("VideoControl") ? this : null;
        }

        public Object initDisplayMode(int mode, Object arg) {
            byte[] png = scene(160, 120);
            preview = new ImageItem(null, Image.createImage(png, 0, png.length), ImageItem.LAYOUT_CENTER, "camera");
            return preview;
        }

        public void setVisible(boolean visible) {
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            if (state != STARTED) {
                throw new MediaException("camera not started");
            }
            int width = 160;
            int height = 120;
            int at = imageType == null ? -1 : imageType.indexOf("width=");
            if (at >= 0) {
                width = Integer.parseInt(imageType.substring(at + 6).split("&")[0]);
            }
            at = imageType == null ? -1 : imageType.indexOf("height=");
            if (at >= 0) {
                height = Integer.parseInt(imageType.substring(at + 7).split("&")[0]);
            }
            return scene(width, height);
        }

        /** The view in front of the lens: a sky, a ground line and the time it was taken. */
        private static byte[] scene(int width, int height) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x87CEEB));
            g.fillRect(0, 0, width, height);
            g.setColor(new Color(0x3A7D2C));
            g.fillRect(0, height * 2 / 3, width, height / 3);
            g.setColor(Color.BLACK);
            g.drawString(new java.util.Date().toString().substring(11, 19), 4, 14);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e.toString());
            }
            return out.toByteArray();
        }
    }
}
