import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilTest {
    @Test
    public void emptyFieldsAreEmptyAndTheEndIsNull() {
        // Starts at index 6, just after "<r>lm ", so the first token is "7".
        StringUtil.tokenize("<r>lm 7,,3", 6, ",");
        assertEquals(7, StringUtil.nextInt());
        assertEquals("", StringUtil.nextToken());
        assertEquals("3", StringUtil.nextToken());
        assertNull(StringUtil.nextToken());
        assertNull(StringUtil.nextToken());
    }

    @Test
    public void aTwoCharacterDelimiterLeavesItsSecondCharacterOnTheNextToken() {
        String menu = "<menu>Title|[a1]First|[a2]Second";
        // Starts one past "|", on the '[', so each token keeps the '[' of the delimiter.
        StringUtil.tokenize(menu, menu.indexOf("|[") + 1, "|[");
        assertEquals("[a1]First", StringUtil.nextToken());
        // 21 is the index of the second "|[" ("<menu>Title|[a1]First" is 21 characters long).
        // position - 1 steps back over the '[' already taken.
        assertEquals("more items follow", 21, StringUtil.source.indexOf(StringUtil.delimiter, StringUtil.position - 1));
        assertEquals("[a2]Second", StringUtil.nextToken());
        assertEquals("that was the last", -1, StringUtil.source.indexOf(StringUtil.delimiter, StringUtil.position - 1));
        assertNull(StringUtil.nextToken());
    }

    @Test
    public void splitKeepsEveryField() {
        // A trailing empty field is kept too.
        assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtil.split("a,,b,", ","));
        assertArrayEquals(new String[] {"x"}, StringUtil.split("x", "|"));
    }
}
