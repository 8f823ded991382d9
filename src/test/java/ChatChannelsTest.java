import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The channels of <channel>: the on/off menu, kept across a restart, and the history viewer of chat mode 1. */
public class ChatChannelsTest {
    @Before
    public void setUp() throws Exception {
        TestPhone.startGame();
        // Both channels start switched on in the stored settings.
        GameCanvas.settings.put("channelopen0", "1");
        GameCanvas.settings.put("channelopen1", "1");
        TestPhone.server("<channel>World,Team");
    }

    @Test
    public void aChannelSwitchedOffLeavesTheTickerAndStaysOffAfterARestart() {
        // The menu goes through the message queue like a server line.
        GameCanvas.messageQueue.addElement(GameCanvas.buildChannelMenu());
        TestPhone.frames(2);
        TestPhone.tap('1');
        TestPhone.tap(TestPhone.DOWN);
        TestPhone.tap(TestPhone.FIRE);
        assertFalse(ChatChannels.enabled[0]);
        RichTextLayout world = (RichTextLayout) TestPhone.menu().items.elementAt(0);
        // The first item's text now carries the switched-off label.
        assertTrue("the menu comes back with the new state", world.encodedText.indexOf("\u5df2\u5173\u95ed") >= 0);

        TestPhone.server("<msg>[World] hi");
        // A switched-off channel's message stays out of the ticker but still lands in its history.
        assertEquals(0, GameCanvas.gameView.broadcastPanel.items.size());
        TestPhone.server("<msg>[Team] yo");
        assertEquals(1, GameCanvas.gameView.broadcastPanel.items.size());
        assertEquals("both stay in the history", 1, GameCanvas.gameView.channels.messages[0].size());

        // A restart as far as channels go: the settings are reread from storage, and the channel
        // state and view are cleared, so only stored values decide.
        GameCanvas.settings = new Cache();
        GameCanvas.loadSettings();
        ChatChannels.enabled = null;
        GameCanvas.gameView = new ChatScreen();
        TestPhone.server("<channel>World,Team");
        assertFalse(ChatChannels.enabled[0]);
        assertTrue(ChatChannels.enabled[1]);
    }

    @Test
    public void historyTurnsPagesBack() {
        GameCanvas.gameView.loggedIn = true;
        GameCanvas.gameView.messenger.unreadCount = 0;
        ChatChannels.current = 0;
        // Forty messages fill more than one page of history.
        for (int i = 0; i < 40; i++) {
            GameCanvas.messageQueue.addElement("<msg>[World] message " + i);
        }
        TestPhone.frames(2);
        TestPhone.tap('#');
        ChatChannels channels = GameCanvas.gameView.channels;
        assertSame(channels, TestPhone.top());
        int top = channels.topLines[0];
        // The history opens on the newest line, 39 counting from 0.
        assertEquals(39, channels.selectedLines[0]);
        TestPhone.tap(TestPhone.LEFT);
        int page = top - channels.topLines[0];
        assertTrue(page > 1);
        // LEFT moves the selection back by the same page as the top line.
        assertEquals(39 - page, channels.selectedLines[0]);
        TestPhone.tap(TestPhone.UP);
        assertEquals(38 - page, channels.selectedLines[0]);
    }
}
