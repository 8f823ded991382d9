import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The battle, from the map's <r>combat to the <r>walk that leads back. */
public class BattleScreenTest {
    static BattleScreen openBattle() throws Exception {
        MapScreenTest.openMap();
        MapScreenTest.server("<r>combat 7");
        MapScreenTest.frames(16);
        assertTrue("the wipe ends in the battle", GameCanvas.currentScreen instanceof BattleScreen);
        MapScreenTest.server("<r>person 0,1,0:Hero,7,11,201,301,0,0,0,101,7,100,100,0,3,13");
        MapScreenTest.server("<r>person 1,0,0:Slime,1,60,101,100,0,0,18,10");
        MapScreenTest.server("<r>fmenu");
        MapScreenTest.frames(12);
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
        openBattle();
        MapScreenTest.server("<r>user1");
        MapScreenTest.frame();
        assertFalse("<r>user is taken once", GameCanvas.messageQueue.contains("<r>user1"));
        MapScreenTest.tap('5');
        assertTrue("the enemy is picked first", person(1).selected);
        MapScreenTest.tap('5');
        assertTrue(MapScreenTest.sent("attack 101"));
        MapScreenTest.server("<r>fmenu");
        MapScreenTest.frame();
        MapScreenTest.tap('6');
        MapScreenTest.tap('6');
        MapScreenTest.tap('6');
        MapScreenTest.tap('5');
        assertTrue(MapScreenTest.sent("recovery"));
    }

    @Test
    public void actLinesPlayMovesHpNumbersAndSpeech() throws Exception {
        BattleScreen battle = openBattle();
        MapScreenTest.server("<r>act0 0,101,-35,,Ouch,,,");
        MapScreenTest.frame();
        assertEquals(-35, person(1).damageTaken);
        assertEquals("the hp number and the speech float", 2, battle.effects.size());
        int homeX = person(0).x;
        MapScreenTest.server("<r>act1 0,7,101,Slash!");
        MapScreenTest.frames(3);
        assertTrue("the hero runs at the slime", person(0).x > homeX);
    }

    @Test
    public void endfightThenWalkReturnsToTheMap() throws Exception {
        openBattle();
        MapScreenTest.server("<r>endfight");
        MapScreenTest.server("<r>walk 7");
        MapScreenTest.frames(2);
        assertTrue(GameCanvas.currentScreen instanceof GameMap);
    }
}
