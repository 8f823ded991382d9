import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The battle, from the map's <r>combat to the <r>walk that leads back. */
public class BattleScreenTest {
    static BattleScreen openBattle() throws Exception {
        MapScreenTest.openMap();
        // Sixteen frames let the wipe finish before the asserts.
        TestPhone.server("<r>combat 7");
        TestPhone.frames(16);
        assertTrue("the wipe ends in the battle", GameCanvas.currentScreen instanceof BattleScreen);
        // The fields read below: ownerId 7, name Hero, graphicId 11; on the Slime line, spriteId
        // 101.
        TestPhone.server("<r>person 0,1,0:Hero,7,11,201,301,0,0,0,101,7,100,100,0,3,13");
        TestPhone.server("<r>person 1,0,0:Slime,1,60,101,100,0,0,18,10");
        TestPhone.server("<r>fmenu");
        // The menu must be up before a test presses keys.
        TestPhone.frames(12);
        return (BattleScreen) GameCanvas.currentScreen;
    }

    static SpriteLoader person(int index) {
        return (SpriteLoader) BattleScreen.characters.elementAt(index);
    }

    @Test
    public void personLinesPlaceBothSides() throws Exception {
        BattleScreen battle = openBattle();
        assertEquals(7, battle.ownerId);
        assertEquals("Hero", person(0).nameLines[0]);
        assertEquals(11, person(0).graphicId);
        assertEquals(101, person(1).spriteId);
        assertTrue("our side stands left of the enemy", person(0).x < person(1).x);
    }

    @Test
    public void theMenuSendsAttackOnATargetAndDefend() throws Exception {
        BattleScreen battle = openBattle();
        assertTrue("the menu's label shows over the field",
                TestPhone.inked(battle.width / 2 - 30, battle.height / 4 - 1, 60, GameCanvas.fontHeight));
        TestPhone.server("<r>user1");
        assertFalse("<r>user is taken once", GameCanvas.messageQueue.contains("<r>user1"));
        TestPhone.tap('5');
        // The first 5 picks a target, and the second confirms it. The attack names the target by
        // its spriteId, 101.
        assertTrue("the enemy is picked first", person(1).selected);
        TestPhone.tap('5');
        assertTrue(TestPhone.sent("attack 101"));
        TestPhone.server("<r>fmenu");
        // Three presses of 6 move the cursor to the entry that sends recovery.
        TestPhone.tap('6');
        TestPhone.tap('6');
        TestPhone.tap('6');
        TestPhone.tap('5');
        assertTrue(TestPhone.sent("recovery"));
    }

    @Test
    public void actLinesPlayMovesHpNumbersAndSpeech() throws Exception {
        BattleScreen battle = openBattle();
        // The 101 picks the slime by spriteId; -35 is its damage and "Ouch" its speech. Each
        // becomes one floating effect.
        TestPhone.server("<r>act0 0,101,-35,,Ouch,,,");
        assertEquals(-35, person(1).damageTaken);
        assertEquals("the hp number and the speech float", 2, battle.effects.size());
        int homeX = person(0).x;
        TestPhone.server("<r>act1 0,7,101,Slash!");
        TestPhone.frames(3);
        assertTrue("the hero runs at the slime", person(0).x > homeX);
        TestPhone.frames(20);
        // Both are pushed off home so that actr has something to bring back.
        person(0).x += 30;
        person(1).x -= 30;
        TestPhone.server("<r>actr 0,,3");
        TestPhone.frames(6);
        assertEquals("everyone is home", person(0).homeX, person(0).x);
        assertEquals(person(1).homeX, person(1).x);
    }

    @Test
    public void dXYZMovesAPersonsHomeAndPassesOverAnUnknownOne() throws Exception {
        BattleScreen battle = openBattle();
        int homeX = person(1).homeX;
        TestPhone.server("<r>dXYZ 101,3,2");
        assertTrue(person(1).homeX != homeX);
        // An id nobody has must neither throw nor leave the battle.
        TestPhone.server("<r>dXYZ 999,3,2");
        assertEquals(battle, GameCanvas.currentScreen);
    }

    @Test
    public void anEasedTextAlreadyAtItsTargetEnds() throws Exception {
        TestPhone.startGame();
        FloatingText text = new FloatingText();
        text.label = "Win";
        text.easing = 3;
        // Step 4 with easing 3 is taken as already at the target; drawAndAdvance answers true when
        // the text is done.
        text.step = 4;
        assertTrue(text.drawAndAdvance(GameCanvas.bufferGraphics, 0));
    }

    @Test
    public void endfightThenWalkReturnsToTheMap() throws Exception {
        openBattle();
        TestPhone.server("<r>endfight");
        TestPhone.server("<r>walk 7");
        TestPhone.frames(2);
        assertTrue(GameCanvas.currentScreen instanceof GameMap);
    }
}
