import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * sendMessage's local routes, and the jobs of the phone's devices: the camera's photo sent to the stand-in server
 * (stubs/src/StubServer.java) on loopback, and gold bought by SMS through the carrier stand-in.
 */
public class DevicesTest {
    @Before
    public void setUp() throws Exception {
        TestPhone.startGame();
    }

    @After
    public void tearDown() throws Exception {
        // paid is static, so it is reset after each test.
        Connection.paid = false;
    }

    @Test
    public void escapeDeliversLocally() {
        // \033 delivers the rest to the local queue and sends nothing.
        GameCanvas.sendMessage("\033<smg>hi");
        assertEquals("<smg>hi", GameCanvas.messageQueue.lastElement());
        assertEquals(0, GameCanvas.outgoingMessages.size());
    }

    @Test
    public void fsAnswersFromTheSettingsOrAsksTheServer() {
        // \034 looks the key up in tempSettings, then settings. A miss sends "cache" plus the key
        // and starts a 60-tick wait bar.
        GameCanvas.tempSettings.put("t1", "<smg>now");
        GameCanvas.settings.put("t2", "<smg>kept");
        GameCanvas.sendMessage("\034t1");
        GameCanvas.sendMessage("\034t2");
        assertEquals("[<smg>now, <smg>kept]", GameCanvas.messageQueue.toString());
        GameCanvas.sendMessage("\034t3");
        assertTrue(TestPhone.sent("cache t3"));
        assertEquals("the wait bar", 60, GameCanvas.waitTicks);
    }

    @Test
    public void tildeSendsAndShowsTheWaitBar() {
        // The tilde is dropped from the sent text.
        GameCanvas.sendMessage("~look 7");
        assertTrue(TestPhone.sent("look 7"));
        assertEquals(60, GameCanvas.waitTicks);
    }

    /** The soft key with this label on the form the phone shows, passed to the form's listener as the phone does. */
    static void press(String label) throws Exception {
        // A fresh Command carries only the label, so this works only with a listener that tells
        // commands apart by label.
        listener().commandAction(new Command(label, Command.OK, 1), form());
    }

    static CommandListener listener() throws Exception {
        // setAccessible lets the call through even where the method is not public.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        return (CommandListener) listener.invoke(form());
    }

    static Form form() {
        return (Form) GameCanvas.currentDisplayable;
    }

    /**
     * <photo>: the camera form, its snapshot, a name (one too short is refused), then 发送 over network B to the
     * stand-in, or over network A to another host through the stand-in as the gateway, at this path; answers the stand-in's log.
     */
    private String sendPhoto(boolean networkA, String path) throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Port 0 makes the system pick free ports; httpPort reports the one actually bound.
        StubServer server = StubServer.start(new String[] {"--port", "0", "--http-port", "0"}, new PrintStream(log, true, "UTF-8"));
        String standIn = "127.0.0.1:" + server.httpPort();
        TestPhone.setAppProperty("Heart-Gateway", standIn);
        // On network A the photo host is not the local server, so the upload must go through the
        // Heart-Gateway address.
        GameCanvas.settings.put("photo", "http://" + (networkA ? "photo.example" : standIn) + path);
        GameCanvas.settings.put("usr", "li");
        GameCanvas.settings.put("pwd", "pw");
        TestPhone.server("<photo>");
        assertEquals("\u62cd\u7167", form().getTitle());
        press("\u62cd\u7167");
        ((TextField) form().get(0)).setString("abc");
        press("\u786e\u5b9a");
        assertEquals("\u60a8\u8f93\u5165\u7684\u540d\u5b57\u592a\u77ed\u4e86(4~16\u5b57)\uff01\uff01\uff01", ((TextField) form().get(0)).getLabel());
        ((TextField) form().get(0)).setString("Lake");
        press("\u786e\u5b9a");
        ((ChoiceGroup) form().get(0)).setSelectedIndex(networkA ? 0 : 1, true);
        press("\u53d1\u9001");
        // The upload finishes off the test's thread, so the test waits for the success popup.
        TestPhone.await(GameCanvas.messageQueue, "<pmg>\u7167\u7247\u53d1\u9001\u6210\u529f");
        // The server is closed before its log is read.
        server.close();
        return log.toString("UTF-8");
    }

    @Test
    public void photoIsTakenNamedAndSentOverNetworkB() throws Exception {
        String log = sendPhoto(false, "/photo");
        assertTrue(log, log.indexOf("-- upload /photo: ") >= 0 && log.indexOf("photo \"Lake\"") > 0);
        // An empty path uploads to "/".
        assertTrue(sendPhoto(false, "").indexOf("-- upload /: ") >= 0);
    }

    @Test
    public void backOnTheCameraOrTheNameFormClosesTheCamera() throws Exception {
        TestPhone.server("<photo>");
        PhotoUploader camera = (PhotoUploader) listener();
        press("返回");
        // Back must close the camera's player both before and after a snapshot.
        assertEquals(Player.CLOSED, camera.player.getState());
        assertEquals(GameCanvas.instance, GameCanvas.currentDisplayable);
        TestPhone.server("<photo>");
        camera = (PhotoUploader) listener();
        press("拍照");
        press("返回");
        assertEquals(Player.CLOSED, camera.player.getState());
    }

    @Test
    public void photoOverNetworkAGoesThroughTheGateway() throws Exception {
        String log = sendPhoto(true, "/photo");
        assertTrue(log, log.indexOf("-- upload /photo (X-Online-Host: photo.example): ") >= 0);
    }

    @Test
    public void smsIsReportedUnsentWhileTheCarrierIsUnpaid() throws Exception {
        // The (x:) prefix and the count (2) shape the report as "smsok sent/total"; the body is
        // number:text.
        TestPhone.server("<sms(x:smsok )(2)>10661234:CZ100");
        TestPhone.await(GameCanvas.outgoingMessages, "smsok 0/2");
    }

    @Test
    public void smsIsSentAndCountedOnceTheCarrierIsPaid() throws Exception {
        Connection.paid = true;
        TestPhone.server("<sms(x:smsok )(2)>10661234:CZ100");
        // Once paid, both sends count, and the carrier gets the body as given.
        TestPhone.await(GameCanvas.outgoingMessages, "smsok 2/2");
        assertEquals("10661234:CZ100", Connection.sent.lastElement());
    }
}
