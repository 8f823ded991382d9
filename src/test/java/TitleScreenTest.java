import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

/** The title screen (CoverScreen) Heart starts on, its five options, the quit screen, and Heart2's portal page. */
public class TitleScreenTest {
    @Before
    public void setUp() throws Exception {
        TestPhone.startGame();
    }

    /** Moves down from the first option to this one and presses 5 on it. */
    static void choose(int option) {
        for (int i = 0; i < option; i++) {
            TestPhone.tap(TestPhone.DOWN);
        }
        TestPhone.tap('5');
    }

    static String popupText() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < TestPhone.menu().items.size(); i++) {
            text.append(((RichTextLayout) TestPhone.menu().items.elementAt(i)).encodedText);
        }
        return text.toString();
    }

    @Test
    public void heartShowsTheSplashThenTheTitleScreen() throws Exception {
        // A null screen shows the splash is still up. stopped is false so the real loop runs this
        // time.
        GameCanvas.currentScreen = null;
        GameCanvas.stopped = false;
        TestPhone.start(Heart.class);
        Thread.sleep(300);
        assertNull("the splash shows for a second", GameCanvas.currentScreen);
        // the middle of the splash, drawn in the middle of the screen, 19 pixels up
        Image first = GameCanvas.loadImage("first");
        int[] shown = new int[1], splash = new int[1];
        // The screen is 240x320, so its centre (120, 160) moved 19 pixels up is (120, 141).
        GameCanvas.screenBuffer.getRGB(shown, 0, 1, 120, 141, 1, 1);
        first.getRGB(splash, 0, 1, first.getWidth() / 2, first.getHeight() / 2, 1, 1);
        assertEquals(splash[0], shown[0]);
        for (int i = 0; i < 100 && !(GameCanvas.currentScreen instanceof CoverScreen); i++) {
            Thread.sleep(50);
        }
        assertTrue(GameCanvas.currentScreen instanceof CoverScreen);
        // Stops the loop and waits for its thread, so later tests drive frames alone.
        GameCanvas.stopped = true;
        for (int i = 0; i < 100 && TestPhone.gameThreadRuns(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void upAndDownMoveBetweenTheFiveOptions() {
        TestPhone.tap(TestPhone.UP);
        assertEquals("up from the first option comes the last", 4, CoverScreen.selectedOption);
        TestPhone.tap(TestPhone.DOWN);
        // From 4, DOWN wraps to 0 and '8' moves on to 1.
        TestPhone.tap('8');
        assertEquals(1, CoverScreen.selectedOption);
    }

    @Test
    public void fiveOnTheFirstOptionShowsTheAccountAndTheConnection() {
        GameCanvas.settings.put("usr", "li");
        GameCanvas.settings.put("pwd", "pw");
        GameCanvas.connectionMode = 1;
        // as after a start with an account saved
        GameCanvas.currentScreen = new CoverScreen();
        choose(0);
        assertTrue(popupText(), popupText().indexOf("\tli\t") > 0 && popupText().indexOf("\tpw\t") > 0);
        assertTrue(popupText(), popupText().indexOf("\u7f51\u7edcB") > 0);
    }

    @Test
    public void fiveOnHelpShowsTheHelpText() {
        choose(2);
        assertTrue(popupText(), popupText().indexOf("\u65b9\u5411\u952e\u884c\u8d70") >= 0);
    }

    @Test
    public void theNetworkSettingIsSavedAndReadBackAfterARestart() {
        choose(3);
        TestPhone.tap('2');
        assertEquals("\u7f51\u7edcB", 1, GameCanvas.connectionMode);
        // A new Cache, then loadSettings, so the value must come from storage and not from memory.
        GameCanvas.settings = new Cache();
        GameCanvas.loadSettings();
        assertEquals("1", GameCanvas.settings.getAndTouch("setting", GameCanvas.tickCount));
    }

    @Test
    public void quitScreensLeftKeyOpensTheExitPageAndEndsTheGame() {
        choose(4);
        assertTrue(TestPhone.top() instanceof QuitScreen);
        // Cleared first, so the assert proves the key set it.
        GameCanvas.stopped = false;
        TestPhone.tap(-6);
        assertTrue(GameCanvas.stopped);
        assertTrue(((String) TestPhone.requests.lastElement()).startsWith("http://portal.example/exit.jsp?ver=ndshx."));
    }

    @Test
    public void quitScreensRightKeyEndsTheGame() {
        choose(4);
        GameCanvas.stopped = false;
        // Counted first, so the assert shows the right key opened no page.
        int asked = TestPhone.requests.size();
        TestPhone.tap(-7);
        assertTrue(GameCanvas.stopped);
        assertEquals(asked, TestPhone.requests.size());
    }

    @Test
    public void heart2OpensThePortalPageWithTheSavedAccountAndEnds() throws Exception {
        GameCanvas.settings.put("usr", "li");
        GameCanvas.settings.put("pwd", "p&w=1 李");
        GameCanvas.saveSettings();
        // Null so Heart2 has to read the account from the saved settings.
        GameCanvas.settings = null;
        MIDlet portal = TestPhone.start(Heart2.class);
        // '&', '=' and the space are escaped so the password stays one value. 李 is sent as its
        // three UTF-8 bytes.
        assertEquals("the password is one query value", "http://dl.portal.example/ad/fwdkd.jsp?u=li&p=p%26w%3D1%20%E6%9D%8E",
                TestPhone.requests.lastElement());
        // The MIDlet class on the test classpath keeps this in a private field, read here by
        // reflection.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue("it ends", destroyed.getBoolean(portal));

        // The saved account is removed so the second start runs without one.
        GameCanvas.settings.remove("usr");
        GameCanvas.settings.remove("pwd");
        GameCanvas.saveSettings();
        GameCanvas.settings = null;
        TestPhone.start(Heart2.class);
        assertEquals("without an account", "http://dl.portal.example/ad/fwdkd.jsp", TestPhone.requests.lastElement());
    }
}
