import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The title screen's character choice (mode 80) and creation (mode 60). */
public class CharacterChoiceTest {
    private CoverScreen cover;

    @Before
    public void setUp() throws Exception {
        TestPhone.startGame();
        cover = (CoverScreen) GameCanvas.currentScreen;
        // Three slots. Slot 1 is Hero with graphicId 11; "1,0:" has no name, which makes slots 2
        // and 3 empty.
        TestPhone.server("<r>charset |[1]7,11,201,301,0,0,0,101:Hero|[2]1,0:|[3]1,0:");
    }

    @Test
    public void charsetListsTheCharactersAndFiveEntersOne() throws Exception {
        assertEquals(80, CoverScreen.mode);
        assertEquals("Hero", cover.characters[0].nameLines[0]);
        assertEquals(11, cover.characters[0].graphicId);
        TestPhone.tap('5');
        assertEquals("the enter menu opens", 1, GameCanvas.gameView.layers.size());
    }

    @Test
    public void anEmptySlotLeadsToCreationWhichSendsCreate() throws Exception {
        // Key 6 moves to the second slot; selectedCharacter counts from 0.
        TestPhone.tap('6');
        TestPhone.frames(5);
        assertEquals(1, cover.selectedCharacter);
        TestPhone.tap('5');
        assertEquals("choosing the look of a new character", 60, CoverScreen.mode);
        // The second 5 opens the name input.
        TestPhone.tap('5');
        TextInputCanvas input = GameCanvas.textInput;
        input.fields[0].setString("Li");
        input.commandAction(TestPhone.OK, input.currentForm);
        TestPhone.frame();
        // The slot number, a colon, then the typed name.
        assertTrue(TestPhone.sent("<create>1:Li"));
    }
}
