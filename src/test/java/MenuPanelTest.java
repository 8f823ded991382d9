import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules server menus rest on: the menu level stack, the header options, paging and touching. */
public class MenuPanelTest {
    @Before
    public void setUp() throws Exception {
        TestPhone.startGame();
    }

    @Test
    public void backKeyReopensTheMenuALevelUpAndAsksWhenNoneIsLeft() {
        TestPhone.server("<menu(g:a)>A|[x]One");
        // '1' picks One, which pushes level a onto menuStack before menu b arrives.
        TestPhone.tap('1');
        TestPhone.server("<menu(g:b)>B|[y]Two");
        MenuPanel second = TestPhone.menu();
        // Back pops to the stored level; only with the stack empty does it send "?".
        TestPhone.tap(-7);
        assertFalse(GameCanvas.gameView.layers.contains(second));
        assertEquals("x", TestPhone.tagOf(TestPhone.menu(), 0));
        assertEquals(1, GameCanvas.menuStack.size());
        assertFalse(TestPhone.sent("?"));
        TestPhone.tap(-7);
        assertTrue(GameCanvas.outgoingMessages.toString(), TestPhone.sent("?"));
        assertTrue(GameCanvas.menuStack.empty());
    }

    @Test
    public void menuHeaderOptions() {
        MenuPanel panel = GameCanvas.gameView.showMenu("<menu(sel:1)(nonum)(t:l)(tou:3)(x:pre )(l:prev)(r:next)(u)(b)>Title|[a]One|[b]Two", false);
        assertEquals(1, panel.selectedIndex);
        assertEquals('l', panel.align);
        // (tou:3) is stored as the background name "tou3".
        assertEquals("tou3", panel.backgroundName);
        assertEquals("pre ", panel.prefix);
        assertEquals("prev", panel.backTarget);
        assertEquals("next", panel.forwardTarget);
        assertTrue(panel.hasArrows && panel.secure);
        assertEquals("\033back", panel.softKeys[2]);
        assertTrue(panel.header.encodedText.indexOf("Title") >= 0);
        assertTrue("(nonum) leaves the items unnumbered", ((RichTextLayout) panel.items.elementAt(0)).encodedText.indexOf("\tOne") >= 0);

        // One level on the stack, so the check below shows (g:X) leaves it alone.
        GameCanvas.menuStack.push("<menu(g:a)>A|[x]One");
        GameCanvas.gameView.showPopup("<pmg(i)(x:go )(a)(w)(tou:9)(g:X)>Body");
        panel = TestPhone.menu();
        assertEquals(4, panel.type);
        assertEquals("go ", panel.prefix);
        assertTrue(panel.dirty && panel.animating);
        assertNull("only tou3/5/7 are backgrounds", panel.backgroundName);
        assertEquals("\u7ee7\u7eed", panel.softKeys[1]);
        assertEquals("(g:X) keeps the menu levels", 1, GameCanvas.menuStack.size());
    }

    @Test
    public void pagingBackShowsThePageJustBefore() {
        StringBuffer text = new StringBuffer("<qmsg>");
        for (int i = 0; i < 40; i++) {
            text.append("line ").append(i).append('\032');
        }
        TestPhone.server(text.toString());
        MenuPanel panel = GameCanvas.gameView.quickMessagePanel;
        // Forty lines overflow the panel, so it opens on a later page with firstIndex above 0.
        int first = panel.firstIndex;
        assertTrue(first > 0);
        TestPhone.tap(TestPhone.LEFT);
        assertEquals(first - 1, panel.lastIndex);
    }

    @Test
    public void touchInAScrolledMenuWithAnIntroPicksTheTouchedItem() {
        TestPhone.server(TestPhone.longMenu("<menu(nonum)>Title\035intro", 30));
        MenuPanel panel = TestPhone.menu();
        TestPhone.tap(TestPhone.RIGHT);
        // The intro is a fixed row, so scrolling must move past it before the touch.
        assertTrue(panel.firstIndex > panel.fixedCount);
        TestPhone.touch(50, panel.listTopY + 22);
        // 22 px below the list top hits the second visible row; selectedIndex counts items without
        // the fixed rows.
        assertEquals(panel.firstIndex - panel.fixedCount + 1, panel.selectedIndex);
    }

    @Test
    public void menuWithoutItemsShowsItsText() {
        TestPhone.server("<menu>Just a note");
        MenuPanel panel = TestPhone.menu();
        assertEquals(0, panel.items.size());
        assertTrue(panel.header.encodedText.indexOf("Just a note") >= 0);
        TestPhone.server("<menu>Title\035intro");
        // Text after \035 becomes one fixed row even when there are no items.
        assertEquals(1, TestPhone.menu().fixedCount);
    }
}
