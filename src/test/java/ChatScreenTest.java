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
    @Before
    public void setUp() throws Exception {
        TestPhone.startGame();
    }

    @Test
    public void menuTakesNumbersAndUpDown() {
        // Text before \035 is the title, and the line after it is fixed above the items. The
        // number key picks the item by position and sends its tag, then the menu closes.
        TestPhone.server("<menu(g:a)(t:c)(tou:5)(c:[1]Open|[2]Close)>Title\035intro|[a1]First|[a2]Second|[a3]Third");
        assertEquals("the intro line stays above the items", 1, TestPhone.menu().fixedCount);
        TestPhone.tap('2');
        assertTrue(GameCanvas.outgoingMessages.toString(), TestPhone.sent("a2"));
        assertEquals(0, GameCanvas.gameView.layers.size());

        TestPhone.server("<menu>|[b1]First|[b2]Second|[b3]Third");
        TestPhone.tap(TestPhone.UP);
        TestPhone.tap(TestPhone.FIRE);
        assertTrue("up from the first item wraps to the last", TestPhone.sent("b3"));
    }

    @Test
    public void menuTurnsPages() {
        // After RIGHT, FIRE sends the first item of page two, whose index equals the first page's
        // size.
        TestPhone.server(TestPhone.longMenu("<menu(nonum)>", 40));
        MenuPanel panel = TestPhone.menu();
        int page = panel.lastIndex + 1;
        assertTrue(page > 1 && page < 40);
        TestPhone.tap(TestPhone.RIGHT);
        assertEquals(page, panel.firstIndex);
        TestPhone.tap(TestPhone.FIRE);
        assertTrue(GameCanvas.outgoingMessages.toString(), TestPhone.sent("i" + page));
    }

    @Test
    public void menuItemWithSubmenuSendsItsTagAndTheChosenCommand() {
        // The (x:) prefix, the item tag and the chosen command are joined with no separator,
        // giving "pet " + "7" + "free".
        TestPhone.server("<menu(x:pet )(c:[feed]Feed|[free]Free)>|[7]Cat\030z|[8]Dog");
        MenuPanel panel = TestPhone.menu();
        TestPhone.tap('1');
        assertNotNull("\\030z opens every command as a submenu", panel.subMenu);
        TestPhone.tap(TestPhone.DOWN);
        TestPhone.tap(TestPhone.FIRE);
        assertTrue(GameCanvas.outgoingMessages.toString(), TestPhone.sent("pet 7free"));
        assertFalse(GameCanvas.gameView.layers.contains(panel));
    }

    @Test
    public void popGoesBackThroughTheMenuLevels() {
        TestPhone.server("<menu(g:a)>A|[x]One");
        TestPhone.tap('1');
        TestPhone.server("<menu(g:b)>B|[y]Two");
        TestPhone.tap('1');
        TestPhone.server("<menu(g:c)>C|[z]Three");
        TestPhone.tap('1');
        // Each 1 opens the next level's menu, and each level is kept on the stack.
        assertEquals(3, GameCanvas.menuStack.size());

        // Popping a level shows the menu of the level below it.
        TestPhone.server("<pop>c");
        assertEquals("y", TestPhone.tagOf(TestPhone.menu(), 0));
        assertTrue("an even level asks the server again", TestPhone.sent("?"));
        GameCanvas.outgoingMessages.removeAllElements();
        TestPhone.server("<pop>b");
        assertEquals("x", TestPhone.tagOf(TestPhone.menu(), 0));
        assertFalse(TestPhone.sent("?"));

        GameCanvas.menuStack.removeAllElements();
        // Stacking c, d, then b checks that a level ranked above every kept one is not stacked on
        // them.
        TestPhone.server("<menu(g:c)>C|[z]Three");
        TestPhone.server("<menu(g:d)>D|[w]Four");
        TestPhone.server("<menu(g:b)>B|[y]Two");
        assertEquals("a level above all kept ones stands alone", 1, GameCanvas.menuStack.size());
    }

    @Test
    public void popupSendsItsSoftKeyCommand() {
        TestPhone.server("<pmg(c:[yes]OK|[no]Cancel)>Note\035Are you sure?");
        assertTrue(GameCanvas.gameView.popupShown);
        assertEquals("Cancel", TestPhone.menu().softKeys[3]);
        // Key code -7 answers with the command under softKeys[3].
        TestPhone.tap(-7);
        assertTrue(GameCanvas.outgoingMessages.toString(), TestPhone.sent("no"));
        assertFalse(GameCanvas.gameView.popupShown);
        assertEquals(0, GameCanvas.gameView.layers.size());
    }

    @Test
    public void quickMessageReplyAsksForTheText() {
        // The reply keeps the \033 local mark; the input prefix below is what the (x:) text
        // becomes.
        TestPhone.server("<qmsg(x:\033<imMsg u42)(c:[1]Reply|[0]Back)>hi");
        assertSame(GameCanvas.gameView.quickMessagePanel, TestPhone.top());
        TestPhone.tap(-6);
        TestPhone.frames(2);
        assertEquals("\033<im u42 say ", GameCanvas.textInput.prefix);
    }

    @Test
    public void channelMessagesRunInTheTickerAndStayInTheHashHistory() {
        // Logged in with nothing unread, so # goes to the channel history.
        GameCanvas.gameView.loggedIn = true;
        GameCanvas.gameView.messenger.unreadCount = 0;
        ChatChannels.current = 0;
        GameCanvas.settings.put("channelopen0", "1");
        TestPhone.server("<channel>World,Team");
        // The [World] tag files the message under channel 0.
        TestPhone.server("<msg(name:Li)>[World] hi");
        assertTrue(GameCanvas.gameView.broadcastActive);
        assertEquals(1, GameCanvas.gameView.broadcastPanel.items.size());

        TestPhone.tap('#');
        ChatChannels channels = GameCanvas.gameView.channels;
        assertSame(channels, TestPhone.top());
        assertEquals(1, channels.messages[0].size());
        TestPhone.tap('0');
        assertEquals("0 goes to the next channel", 1, ChatChannels.current);
    }

    @Test
    public void hashBeforeAnyChannelListSkipsTheHistory() {
        GameCanvas.gameView.loggedIn = true;
        GameCanvas.gameView.messenger.unreadCount = 0;
        TestPhone.tap('#');
        assertFalse(GameCanvas.gameView.layers.contains(GameCanvas.gameView.channels));
    }

    @Test
    public void marqueeScrollsInAndGoes() {
        TestPhone.server("<smg>Welcome to town");
        RichTextLayout marquee = GameCanvas.gameView.marquee;
        assertNotNull(marquee);
        assertTrue(marquee.encodedText.indexOf("Welcome to town") >= 0);
        // Sixty frames let a short line scroll in and leave.
        TestPhone.frames(60);
        assertNull(GameCanvas.gameView.marquee);

        TestPhone.server("<smg>A long notice that runs well past the right edge of the phone's screen: END");
        RichTextLayout longMarquee = GameCanvas.gameView.marquee;
        // The line is wider than the screen by more than 40 pixels, so its end starts off screen.
        assertTrue(longMarquee.lineWidth > GameCanvas.screenWidth + 40);
        // State -10 marks the end of the scroll, capped at 200 frames.
        for (int i = 0; i < 200 && GameCanvas.gameView.marqueeState != -10; i++) {
            TestPhone.frame();
        }
        // Pixels must be drawn in the rightmost 40 columns.
        assertTrue("the end of a long line shows once it has scrolled in",
                TestPhone.inked(GameCanvas.screenWidth - 40, 2, 40, longMarquee.lineHeight - 4));
    }

    @Test
    public void mapGuideUnfoldsWithStarAndSendsThePlace() {
        // Before \035 is the hint. A bracketed command starting with \033 is handled locally and
        // changes the hint rather than being sent.
        TestPhone.server("<mp>Go east\035[\033map At the gate]Gate|[walk 3]Well");
        MapPilot pilot = GameCanvas.gameView.pilot;
        assertSame(pilot, TestPhone.top());
        TestPhone.tap('*');
        assertTrue(pilot.expanded);
        TestPhone.tap(TestPhone.DOWN);
        TestPhone.tap(TestPhone.FIRE);
        assertTrue(GameCanvas.outgoingMessages.toString(), TestPhone.sent("walk 3"));
        assertFalse(pilot.expanded);

        // A touch near the top unfolds the guide again, and UP reaches the Gate entry.
        TestPhone.touch(100, 5);
        TestPhone.tap(TestPhone.UP);
        TestPhone.tap(TestPhone.FIRE);
        assertTrue("a map command changes the hint", pilot.hint.encodedText.indexOf("At the gate") >= 0);

        // A menu: line replaces what * opens; -6 then shows that menu.
        TestPhone.server("<pilot>menu:<menu>Guide|[home]Home");
        TestPhone.tap('*');
        TestPhone.tap(-6);
        assertEquals("home", TestPhone.tagOf(TestPhone.menu(), 0));
        TestPhone.server("<pilot>delete");
        assertNull(GameCanvas.gameView.pilot);
        assertFalse(GameCanvas.gameView.layers.contains(pilot));
    }

    @Test
    public void shopAsksHowManyAndSendsTheGoodsCommand() {
        // The (tou:) value becomes the menu background name "tou5". The quantity box starts at 1,
        // and the sent command is the tag, a space, then the count.
        TestPhone.server("<sell(tou:5)>Smith\035[buy 7]Sword 100|[buy 8]Coat 80");
        assertEquals("tou5", TestPhone.menu().backgroundName);
        TestPhone.tap('2');
        TextBox box = (TextBox) GameCanvas.textInput.currentForm;
        assertEquals("1", box.getString());
        box.setString("3");
        GameCanvas.textInput.commandAction(TestPhone.OK, box);
        TestPhone.frames(2);
        assertTrue(GameCanvas.outgoingMessages.toString(), TestPhone.sent("buy 8 3"));
    }
}
