import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** The server's forms and panels (<table>, <page>, <input>, <card>, <lucky>), fed through the game loop and pressed as on the phone. */
public class FormsTest {
    /** The 确定 command, as the phone passes it to commandAction (made once the phone is up). */
    static Command OK;

    /** Starts the game once with its loop stopped: the tests run its frames themselves. */
    static void startGame() throws Exception {
        if (GameCanvas.instance == null) {
            GameCanvas.stopped = true;
            TestPhone.start(Heart.class);
            for (int i = 0; i < 100 && GameCanvas.currentScreen == null; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(300);
        }
        OK = new Command("确定", Command.OK, 1);
        // sendMessage only queues while a network thread is set
        GameCanvas.networkThread = new TunnelClient();
        GameCanvas.outgoingMessages.removeAllElements();
        GameCanvas.messageQueue.removeAllElements();
        GameCanvas.gameView.layers.removeAllElements();
        GameCanvas.gameView.popupShown = false;
        GameCanvas.gameView.chatMode = 0;
        GameCanvas.toastTimer = -1;
        GameCanvas.inputLocked = false;
        GameCanvas.blockInput = false;
        GameCanvas.lastKey = -1000;
        GameCanvas.keyHeld = false;
    }

    /** One pass of GameCanvas.run's loop. */
    static void frame() {
        GameCanvas.tickCount++;
        if (GameCanvas.lastKey != -1000) {
            GameCanvas.lastKey = GameCanvas.gameView.lookup(GameCanvas.lastKey);
        }
        byte processed = GameCanvas.currentScreen.encode(GameCanvas.messageQueue);
        if (processed == 0) {
            GameCanvas.lastKey = GameCanvas.currentScreen.lookup(GameCanvas.lastKey);
            GameCanvas.gameView.encode(GameCanvas.messageQueue);
        }
        GameCanvas.currentScreen.draw(GameCanvas.bufferGraphics);
        GameCanvas.gameView.draw(GameCanvas.bufferGraphics);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A key tapped on the phone: pressed for one frame, then released. */
    static void tap(int key) {
        GameCanvas.instance.keyPressed(key);
        frame();
        GameCanvas.instance.keyReleased(key);
        frames(2);
    }

    static void server(String line) {
        GameCanvas.messageQueue.addElement(line);
        frames(2);
    }

    static boolean sent(String message) {
        return GameCanvas.outgoingMessages.contains(message);
    }

    static Object top() {
        return GameCanvas.gameView.layers.lastElement();
    }

    @Before
    public void setUp() throws Exception {
        startGame();
    }

    @Test
    public void tableSendsTheChosenCellAndCloses() {
        server("<table(cells:3*2)(x:shop )(noFirst)>Shop|Name|Price/|[buy 1]Sword|[buy 1]100/|[buy 2]Coat|[buy 2]80");
        CellMenu table = (CellMenu) top();
        tap('8');
        tap(-6);
        assertTrue(GameCanvas.outgoingMessages.toString(), sent("shop buy 2"));
        assertFalse(GameCanvas.gameView.layers.contains(table));
    }

    @Test
    public void pageSendsItsEditedFieldsWithSeparators() throws Exception {
        server("<page(line)>Name: [(n:8)Li]\032Age: [(t:n)(n:3)18]");
        OptionMenu page = (OptionMenu) top();
        tap('5');
        // the page shows its TextBox with Display.setCurrent, whose event thread the test phone does not run
        java.lang.reflect.Field shown = OptionMenu.class.getDeclaredField("inputBox");
        shown.setAccessible(true);
        TextBox box = (TextBox) shown.get(page);
        assertEquals("Li", box.getString());
        box.setString("Wang");
        page.commandAction(OK, box);
        tap(-6);
        assertTrue(GameCanvas.outgoingMessages.toString(), sent("\035Wang\03518"));
        tap(-7);
        assertTrue("without (x:) the page sends a plain cancel", sent("cancel"));
    }

    @Test
    public void inputFormTakesAFaceAndGoodsAndSendsThemWithItsPrefix() throws Exception {
        server("<input(@)(x:say )>Words");
        TextInputCanvas input = GameCanvas.state;
        input.fields[0].setString("hi");
        // 插入 opens the choice of what to insert; 表情 asks the server for the faces
        input.commandAction(new Command("插入", Command.BACK, 2), input.currentForm);
        frames(2);
        tap('4');
        assertTrue(GameCanvas.outgoingMessages.toString(), sent("chatgoods 表情"));
        server("<faces>");
        assertSame("the face picker", input, GameCanvas.currentDisplayable);
        input.keyPressed('1');
        assertSame(input.currentForm, GameCanvas.currentDisplayable);
        server("<chatgoods>[剑]|77|青锋剑");
        input.commandAction(OK, input.currentForm);
        String face = "{" + GameCanvas.headerNames[0] + "}";
        assertTrue(GameCanvas.outgoingMessages.toString(), sent("say hi" + face + "[剑]{goods}77|青锋剑"));
    }

    @Test
    public void inputAsTextBoxSendsItsText() {
        server("<input(box)(num)(x:age )>Your age\03518");
        TextBox box = (TextBox) GameCanvas.state.currentForm;
        assertEquals("18", box.getString());
        box.setString("21");
        GameCanvas.state.commandAction(OK, box);
        assertTrue(GameCanvas.outgoingMessages.toString(), sent("age 21"));
    }

    @Test
    public void cardTabsTurnWithLeftAndRightAndKeepTheKeys() throws Exception {
        server("<card(title:Pet)>{B1\035:10,1,2\035:Lv5\035:80/100\035:20/50\035:5/100\034M1\035Atk:12\035Def:8}"
                + "Pet+B1+M1\036Horse+B1+M1");
        CardListScreen card = (CardListScreen) top();
        java.lang.reflect.Field selected = CardListScreen.class.getDeclaredField("selectedIndex");
        selected.setAccessible(true);
        tap('6');
        assertEquals(1, selected.getInt(card));
        assertEquals("the key does not reach the screen below", -1000, GameCanvas.gameView.lookup('6'));
        assertEquals("past the last tab comes the first", 0, selected.getInt(card));
        tap('4');
        assertEquals(1, selected.getInt(card));
        tap(-7);
        assertFalse(GameCanvas.gameView.layers.contains(card));
    }

    @Test
    public void luckyEndsInLuckyOver() {
        server("<lucky(tou:5)>Draw\035A|B|C|D");
        Object lucky = top();
        frames(3);
        tap('5');
        assertTrue(GameCanvas.outgoingMessages.toString(), sent("lucky over"));
        assertFalse(GameCanvas.gameView.layers.contains(lucky));
    }
}
