/*
 * Stand-in for JSR-135's VideoControl, which no registry serves and MicroEmulator 2.0.4 lacks:
 * the members PhotoUploader calls, for compiling the game and for the camera stand-in.
 * Not part of the game jar.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Extends Control directly and declares USE_GUI_PRIMITIVE itself, unlike JSR-135, whose
 * VideoControl inherits it from GUIControl.
 */
public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
