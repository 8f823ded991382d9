import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Private messages (ChatManager, the GameView's messenger): <imold, the # key, reply, delete, RMS "ndshx2". */
public class InstantMessengerTest {
    /**
     * The first (im:) field is the message time and the second the sender id, as the later asserts
     * on latestTime and fromId show.
     */
    static final String IMOLD = "<imold(im:1700000000\035li-4\035Li\0357)>hello";

    /** What the program does at start: a fresh ChatScreen makes its messenger from RMS. */
    static ChatManager restart() {
        // A new messenger holds nothing until refresh, so every count read after restart comes
        // only from RMS.
        GameCanvas.gameView.messenger = new ChatManager();
        GameCanvas.gameView.messenger.refresh();
        return GameCanvas.gameView.messenger;
    }

    static MessageGroup group(ChatManager messenger, String from) {
        for (int i = 0; i < messenger.groups.size(); i++) {
            MessageGroup group = (MessageGroup) messenger.groups.elementAt(i);
            if (from.equals(group.fromId)) {
                return group;
            }
        }
        return null;
    }

    @Before
    public void setUp() throws Exception {
        TestPhone.startGame();
        try {
            // Dropping the store keeps one test's messages out of the next; it throws when there
            // is no store yet.
            RecordStore.deleteRecordStore("ndshx2");
        } catch (Exception e) {
            // none yet
        }
        restart();
        GameCanvas.gameView.loggedIn = true;
    }

    @Test
    public void anArrivedMessageIsReadWithHashAndAnsweredAndKeptAcrossARestart() {
        TestPhone.server(IMOLD);
        ChatManager messenger = GameCanvas.gameView.messenger;
        assertEquals(1, messenger.unreadCount);
        // The unread count survives a restart, so it is written to RMS on arrival.
        assertEquals(1, restart().unreadCount);

        TestPhone.tap('#');
        messenger = GameCanvas.gameView.messenger;
        assertEquals("reading", 2, messenger.state);
        assertEquals(0, messenger.unreadCount);
        // the quick message's left soft key is 回复 (reply); it asks for the text
        TestPhone.tap(-6);
        TextInputCanvas input = GameCanvas.textInput;
        input.fields[0].setString("hi there");
        input.commandAction(TestPhone.OK, input.currentForm);
        TestPhone.frames(2);
        // A reply goes out as \026xxim, the sender id, "say" and the text.
        assertTrue(GameCanvas.outgoingMessages.toString(), TestPhone.sent("\026xxim li-4 say hi there"));

        MessageGroup kept = group(restart(), "li-4");
        assertEquals(0, kept.unreadCount);
        // The reply is kept as a second message of the same conversation, marked read and led by
        // 你回复道：.
        assertEquals(2, kept.messages.size());
        assertEquals("你回复道：hi there", ((String[]) kept.messages.elementAt(1))[1]);
    }

    @Test
    public void theOldestConversationLeavesRmsWhenTheLimitIsReached() {
        ChatManager messenger = GameCanvas.gameView.messenger;
        // Each arrival is from a new sender; reaching maxGroups drops the oldest conversation, u0,
        // and leaves maxGroups - 1.
        for (int i = 0; i < messenger.maxGroups; i++) {
            TestPhone.server("<imold(im:" + (1700000000 + i) + "\035u" + i + "\035U\0351)>hi");
        }
        assertEquals(messenger.maxGroups - 1, messenger.groups.size());
        assertEquals("its unread message went with it", messenger.maxGroups - 1, messenger.unreadCount);
        ChatManager reloaded = restart();
        assertEquals(messenger.maxGroups - 1, reloaded.groups.size());
        assertNull(group(reloaded, "u0"));
    }

    @Test
    public void deletingAConversationRemovesItFromRms() {
        TestPhone.server(IMOLD);
        TestPhone.server("<imold(im:1700000050\035u9\035Wu\0353)>yo");
        // what the list menu's 删除消息 option sends for li-4
        TestPhone.server("<imAcc li-4 dsel");
        ChatManager messenger = restart();
        assertEquals(1, messenger.groups.size());
        assertEquals("u9", ((MessageGroup) messenger.groups.elementAt(0)).fromId);
        assertEquals(1700000050L, messenger.latestTime);
    }
}
