import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class MessageGroupTest {
    @Test
    public void loadGivesBackWhatToBytesWroteAndCountsUnreadAndTimes() throws Exception {
        MessageGroup group = new MessageGroup();
        group.fromId = "u42";
        group.nickname = "李四";
        group.level = "7";
        group.messages = new Vector();
        // Each message is {time, text, flag}; two carry flag "1" and count as unread, and the
        // negative time -3 is still kept and becomes the earliest.
        group.messages.addElement(new String[] {"1700000000", "hello", "1"});
        group.messages.addElement(new String[] {"-3", "你回复道：hi", "0"});
        group.messages.addElement(new String[] {"1700000100", "again", "1"});

        MessageGroup loaded = new MessageGroup();
        // load takes the RMS record id and marks the group as saved.
        loaded.load(group.toBytes(), 5);

        assertEquals("u42", loaded.fromId);
        assertEquals("李四", loaded.nickname);
        assertEquals("7", loaded.level);
        assertEquals(3, loaded.messages.size());
        String[] reply = (String[]) loaded.messages.elementAt(1);
        assertEquals("-3|你回复道：hi|0", reply[0] + "|" + reply[1] + "|" + reply[2]);
        assertEquals(2, loaded.unreadCount);
        assertEquals(1700000100L, loaded.latestTime);
        assertEquals(-3L, loaded.earliestTime);
        assertEquals(5, loaded.recordId);
        assertTrue(loaded.saved);
    }
}
