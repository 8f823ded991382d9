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
    @Before
    public void setUp() throws Exception {
        TestPhone.startGame();
    }

    @Test
    public void tableSendsTheChosenCellAndCloses() {
        // (cells:3*2) is three rows of two; one '8' moves from the first goods row to the second,
        // and the left soft key (-6) sends the (x:) prefix followed by that row's tag.
        TestPhone.server("<table(cells:3*2)(x:shop )(noFirst)>Shop|Name|Price/|[buy 1]Sword|[buy 1]100/|[buy 2]Coat|[buy 2]80");
        CellMenu table = (CellMenu) TestPhone.top();
        TestPhone.tap('8');
        TestPhone.tap(-6);
        assertTrue(GameCanvas.outgoingMessages.toString(), TestPhone.sent("shop buy 2"));
        assertFalse(GameCanvas.gameView.layers.contains(table));
    }

    @Test
    public void aTableLongerThanTheScreenStopsAboveTheSoftKeys() {
        // Thirty rows cannot fit on the screen, so the strip 20 px above the bottom, where the
        // soft keys go, must stay unpainted.
        StringBuffer table = new StringBuffer("<table(cells:30*2)>Long");
        for (int i = 0; i < 30; i++) {
            table.append("|[r").append(i).append("]Row ").append(i).append("|[r").append(i).append("]WWWWWWWWWW/");
        }
        TestPhone.server(table.toString());
        assertFalse(TestPhone.inked(60, GameCanvas.screenHeight - 20, 120, 18));
    }

    @Test
    public void pageSendsItsEditedFieldsWithSeparators() throws Exception {
        // \032 breaks lines; each field is sent led by \035, so two fields give \035Wang\03518.
        TestPhone.server("<page(line)>Name: [(n:8)Li]\032Age: [(t:n)(n:3)18]");
        OptionMenu page = (OptionMenu) TestPhone.top();
        // '5' opens the selected field, which is the first one, in its TextBox.
        TestPhone.tap('5');
        // the page shows its TextBox with Display.setCurrent, whose event thread the test phone does not run
        java.lang.reflect.Field shown = OptionMenu.class.getDeclaredField("inputBox");
        shown.setAccessible(true);
        TextBox box = (TextBox) shown.get(page);
        assertEquals("Li", box.getString());
        box.setString("Wang");
        // OK writes the box text back into the page; without it -6 would still send "Li".
        page.commandAction(TestPhone.OK, box);
        TestPhone.tap(-6);
        assertTrue(GameCanvas.outgoingMessages.toString(), TestPhone.sent("\035Wang\03518"));
        TestPhone.tap(-7);
        assertTrue("without (x:) the page sends a plain cancel", TestPhone.sent("cancel"));
    }

    @Test
    public void aLongPageScrollsToTheSelectedField() throws Exception {
        StringBuffer page = new StringBuffer("<page>First: [(n:8)a]\032");
        for (int i = 0; i < 30; i++) {
            page.append("Note ").append(i).append("\032");
        }
        TestPhone.server(page.append("Last: [(n:8)b]").toString());
        TestPhone.tap(TestPhone.DOWN);
        // Thirty frames give the scroll time to finish; a cleared scrollPending means it did.
        TestPhone.frames(30);
        java.lang.reflect.Field pending = OptionMenu.class.getDeclaredField("scrollPending");
        pending.setAccessible(true);
        assertFalse("the selected field is in view", pending.getBoolean(TestPhone.top()));
    }

    @Test(timeout = 10000)
    public void aPageHeaderOptionWithoutItsParenthesisEndsAtTheHeader() {
        TestPhone.server("<page(line>Name: [Li]");
        assertTrue(TestPhone.top() instanceof OptionMenu);
    }

    @Test
    public void inputFormTakesAFaceAndGoodsAndSendsThemWithItsPrefix() throws Exception {
        TestPhone.server("<input(@)(x:say )>Words");
        TextInputCanvas input = GameCanvas.textInput;
        input.fields[0].setString("hi");
        // 插入 opens the choice of what to insert; 表情 asks the server for the faces
        input.commandAction(new Command("插入", Command.BACK, 2), input.currentForm);
        TestPhone.frames(2);
        // '4' picks 表情 from the insert choices.
        TestPhone.tap('4');
        assertTrue(GameCanvas.outgoingMessages.toString(), TestPhone.sent("chatgoods 表情"));
        TestPhone.server("<faces>");
        assertSame("the face picker", input, GameCanvas.currentDisplayable);
        // '1' picks the first face, which adds {faceNames[0]} to the text; the form comes back in
        // place of the picker.
        input.keyPressed('1');
        assertSame(input.currentForm, GameCanvas.currentDisplayable);
        // Goods arriving after the face are appended after it as [name]{goods}id|title.
        TestPhone.server("<chatgoods>[剑]|77|青锋剑");
        input.commandAction(TestPhone.OK, input.currentForm);
        String face = "{" + GameCanvas.faceNames[0] + "}";
        assertTrue(GameCanvas.outgoingMessages.toString(), TestPhone.sent("say hi" + face + "[剑]{goods}77|青锋剑"));
    }

    @Test
    public void inputAsTextBoxSendsItsText() {
        // \035 splits the prompt from the preset text 18; (box) makes currentForm a TextBox.
        TestPhone.server("<input(box)(num)(x:age )>Your age\03518");
        TextBox box = (TextBox) GameCanvas.textInput.currentForm;
        assertEquals("18", box.getString());
        box.setString("21");
        GameCanvas.textInput.commandAction(TestPhone.OK, box);
        assertTrue(GameCanvas.outgoingMessages.toString(), TestPhone.sent("age 21"));
    }

    @Test
    public void cardTabsTurnWithLeftAndRightAndKeepTheKeys() throws Exception {
        // Two entries split by \036 give two tabs, which is why a second '6' wraps to the first.
        TestPhone.server("<card(title:Pet)>{B1\035:10,1,2\035:Lv5\035:80/100\035:20/50\035:5/100\034M1\035Atk:12\035Def:8}"
                + "Pet+B1+M1\036Horse+B1+M1");
        CardListScreen card = (CardListScreen) TestPhone.top();
        java.lang.reflect.Field selected = CardListScreen.class.getDeclaredField("selectedIndex");
        selected.setAccessible(true);
        TestPhone.tap('6');
        assertEquals(1, selected.getInt(card));
        // This direct keyPressed is a second '6'; the card on top takes it and returns -1000.
        assertEquals("the key does not reach the screen below", -1000, GameCanvas.gameView.keyPressed('6'));
        assertEquals("past the last tab comes the first", 0, selected.getInt(card));
        TestPhone.tap('4');
        assertEquals(1, selected.getInt(card));
        TestPhone.tap(-7);
        assertFalse(GameCanvas.gameView.layers.contains(card));
    }

    @Test
    public void luckyEndsInLuckyOver() {
        TestPhone.server("<lucky(tou:5)>Draw\035A|B|C|D");
        Object lucky = TestPhone.top();
        TestPhone.frames(3);
        TestPhone.tap('5');
        assertTrue(GameCanvas.outgoingMessages.toString(), TestPhone.sent("lucky over"));
        assertFalse(GameCanvas.gameView.layers.contains(lucky));
    }
}
