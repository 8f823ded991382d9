import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** The GameView's panels (<menu>, <pmg>, <qmsg>, <msg>, <smg>, <mp>, <sell>), fed through the game loop and pressed as on the phone. */
public class ChatScreenTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** A touch at (x, y), handled as GameCanvas.run does, then released. */
    static void touch(int x, int y) {
        GameCanvas.instance.pointerPressed(x, y);
        GameCanvas.pointerPos = GameCanvas.gameView.transform(GameCanvas.pointerPos);
        GameCanvas.instance.pointerReleased(x, y);
        FormsTest.frames(2);
    }

    static MenuPanel menu() {
        return (MenuPanel) FormsTest.top();
    }

    static String tagOf(MenuPanel panel, int item) {
        return ((RichTextLayout) panel.items.elementAt(item)).text;
    }

    @Before
    public void setUp() throws Exception {
        TestPhone.setUp();
        FormsTest.startGame();
        GameCanvas.gameView = new ChatScreen();
        GameCanvas.menuStack.removeAllElements();
    }

    @Test
    public void menuTakesNumbersAndUpDown() {
        FormsTest.server("<menu(g:a)(t:c)(tou:5)(c:[1]Open|[2]Close)>Title\035intro|[a1]First|[a2]Second|[a3]Third");
        assertEquals("the intro line stays above the items", 1, menu().fixedCount);
        FormsTest.tap('2');
        assertTrue(GameCanvas.outgoingMessages.toString(), FormsTest.sent("a2"));
        assertEquals(0, GameCanvas.gameView.layers.size());

        FormsTest.server("<menu>|[b1]First|[b2]Second|[b3]Third");
        FormsTest.tap(UP);
        FormsTest.tap(FIRE);
        assertTrue("up from the first item wraps to the last", FormsTest.sent("b3"));
    }

    @Test
    public void menuTurnsPages() {
        StringBuffer items = new StringBuffer("<menu(nonum)>");
        for (int i = 0; i < 40; i++) {
            items.append("|[i").append(i).append("]Item ").append(i);
        }
        FormsTest.server(items.toString());
        MenuPanel panel = menu();
        int page = panel.lastIndex + 1;
        assertTrue(page > 1 && page < 40);
        FormsTest.tap(RIGHT);
        assertEquals(page, panel.firstIndex);
        FormsTest.tap(FIRE);
        assertTrue(GameCanvas.outgoingMessages.toString(), FormsTest.sent("i" + page));
    }

    @Test
    public void menuItemWithSubmenuSendsItsTagAndTheChosenCommand() {
        FormsTest.server("<menu(x:pet )(c:[feed]Feed|[free]Free)>|[7]Cat\030z|[8]Dog");
        MenuPanel panel = menu();
        FormsTest.tap('1');
        assertNotNull("\\030z opens every command as a submenu", panel.subMenu);
        FormsTest.tap(DOWN);
        FormsTest.tap(FIRE);
        assertTrue(GameCanvas.outgoingMessages.toString(), FormsTest.sent("pet 7free"));
        assertFalse(GameCanvas.gameView.layers.contains(panel));
    }

    @Test
    public void popGoesBackThroughTheMenuLevels() {
        FormsTest.server("<menu(g:a)>A|[x]One");
        FormsTest.tap('1');
        FormsTest.server("<menu(g:b)>B|[y]Two");
        FormsTest.tap('1');
        FormsTest.server("<menu(g:c)>C|[z]Three");
        FormsTest.tap('1');
        assertEquals(3, GameCanvas.menuStack.size());

        FormsTest.server("<pop>c");
        assertEquals("y", tagOf(menu(), 0));
        assertTrue("an even level asks the server again", FormsTest.sent("?"));
        GameCanvas.outgoingMessages.removeAllElements();
        FormsTest.server("<pop>b");
        assertEquals("x", tagOf(menu(), 0));
        assertFalse(FormsTest.sent("?"));
    }

    @Test
    public void popupSendsItsSoftKeyCommand() {
        FormsTest.server("<pmg(c:[yes]OK|[no]Cancel)>Note\035Are you sure?");
        assertTrue(GameCanvas.gameView.popupShown);
        assertEquals("Cancel", menu().softKeys[3]);
        FormsTest.tap(-7);
        assertTrue(GameCanvas.outgoingMessages.toString(), FormsTest.sent("no"));
        assertFalse(GameCanvas.gameView.popupShown);
        assertEquals(0, GameCanvas.gameView.layers.size());
    }

    @Test
    public void quickMessageReplyAsksForTheText() {
        FormsTest.server("<qmsg(x:\033<imMsg u42)(c:[1]Reply|[0]Back)>hi");
        assertSame(GameCanvas.gameView.quickMessagePanel, FormsTest.top());
        FormsTest.tap(-6);
        FormsTest.frames(2);
        assertEquals("\033<im u42 say ", GameCanvas.state.prefix);
    }

    @Test
    public void channelMessagesRunInTheTickerAndStayInTheHashHistory() {
        GameCanvas.gameView.loggedIn = true;
        GameCanvas.gameView.messenger.unreadCount = 0;
        ChatChannels.current = 0;
        GameCanvas.settings.put("channelopen0", "1");
        FormsTest.server("<channel>World,Team");
        FormsTest.server("<msg(name:Li)>[World] hi");
        assertTrue(GameCanvas.gameView.broadcastActive);
        assertEquals(1, GameCanvas.gameView.broadcastPanel.items.size());

        FormsTest.tap('#');
        ChatChannels channels = GameCanvas.gameView.channels;
        assertSame(channels, FormsTest.top());
        assertEquals(1, channels.messages[0].size());
        FormsTest.tap('0');
        assertEquals("0 goes to the next channel", 1, ChatChannels.current);
    }

    @Test
    public void marqueeScrollsInAndGoes() {
        FormsTest.server("<smg>Welcome to town");
        RichTextLayout marquee = GameCanvas.gameView.marquee;
        assertNotNull(marquee);
        assertTrue(marquee.encodedText.indexOf("Welcome to town") >= 0);
        FormsTest.frames(60);
        assertNull(GameCanvas.gameView.marquee);
    }

    @Test
    public void mapGuideUnfoldsWithStarAndSendsThePlace() {
        FormsTest.server("<mp>Go east\035[\033map At the gate]Gate|[walk 3]Well");
        MapPilot pilot = GameCanvas.gameView.pilot;
        assertSame(pilot, FormsTest.top());
        FormsTest.tap('*');
        assertTrue(pilot.expanded);
        FormsTest.tap(DOWN);
        FormsTest.tap(FIRE);
        assertTrue(GameCanvas.outgoingMessages.toString(), FormsTest.sent("walk 3"));
        assertFalse(pilot.expanded);

        touch(100, 5);
        FormsTest.tap(UP);
        FormsTest.tap(FIRE);
        assertTrue("a map command changes the hint", pilot.hint.encodedText.indexOf("At the gate") >= 0);

        FormsTest.server("<pilot>menu:<menu>Guide|[home]Home");
        FormsTest.tap('*');
        FormsTest.tap(-6);
        assertEquals("home", tagOf(menu(), 0));
        FormsTest.server("<pilot>delete");
        assertNull(GameCanvas.gameView.pilot);
        assertFalse(GameCanvas.gameView.layers.contains(pilot));
    }

    @Test
    public void shopAsksHowManyAndSendsTheGoodsCommand() {
        FormsTest.server("<sell(tou:5)>Smith\035[buy 7]Sword 100|[buy 8]Coat 80");
        assertEquals("tou5", menu().headImage);
        FormsTest.tap('2');
        TextBox box = (TextBox) GameCanvas.state.currentForm;
        assertEquals("1", box.getString());
        box.setString("3");
        GameCanvas.state.commandAction(FormsTest.OK, box);
        FormsTest.frames(2);
        assertTrue(GameCanvas.outgoingMessages.toString(), FormsTest.sent("buy 8 3"));
    }
}
