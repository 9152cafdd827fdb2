/*
 * Plays the first levels through the Phone harness and checks the canvas's state arrays after each
 * key sequence. Expected values rest on frame counts: hold and press paint a fixed number of
 * frames, and a held RIGHT moves the actor two pixels per frame. Phone.x() and y() read actorData
 * at activeBank * 15, so after a switch they follow the second actor. The helpers pick,
 * onThePassage and capture hold the menu and route sequences that several tests share.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {

    /**
     * Entity indices of the first level's objects; the tests read bit 1 of an entityFlags entry as
     * that object taken or removed.
     */
    static final int ITEM = 0, DOOR = 1, ENEMY = 2, LEADER = 3, PASSAGE = 5, PASSAGE_END = 6;

    @Test
    public void levelLoadsInTwentyStepsBesideItsIntroAndSelectStartsPlay() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.toMainMenu();
        p.choose(3, 0);
        p.choose(11, 0);
        // By loadStep 2 the level's intro text is set while the loading bar at (90, 45) is still
        // white; it is green by step 20.
        p.until(() -> c.currentScreen == 0 && c.loadStep == 2);
        assertEquals("Level 1: capture the leader.", c.getText(c.resultTextId).toString());
        assertEquals(0xFFFFFF, p.pixel(90, 45));
        p.until(() -> c.loadStep == 20);
        assertEquals(0x519825, p.pixel(90, 45));
        p.until(() -> c.loadStep == 21);
        // Loading ends only on SELECT once step 21 is reached.
        p.press(Phone.SELECT);
        assertEquals(-1, c.loadStep);
        assertEquals(0, c.state);
        assertEquals("Menu", c.rightLabel.toString());
    }

    @Test
    public void actorsWalkClimbAndFollowTheViewFollowsAndWallsStop() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.startLevel(0);
        int follower = c.actorData[15];
        p.hold(Phone.RIGHT, 29);
        // From the start x of 16, 29 held frames at two pixels each: 16 + 58 = 74.
        assertEquals(74, p.x());
        assertTrue(c.actorData[15] > follower);
        p.hold(Phone.UP, 5);
        assertEquals(26, p.y());  // nothing to climb above the top floor
        // holdUntil lets go at x 148, so the ten further frames show the door holding the actor
        // there.
        p.holdUntil(Phone.RIGHT, () -> p.x() >= 148);
        assertEquals(DOOR, c.collidedIndex);
        p.hold(Phone.RIGHT, 10);
        assertEquals(148, p.x());  // the locked door stops the actor
        assertTrue(c.viewX > 50);
        p.holdUntil(Phone.LEFT, () -> p.x() == 74);
        // The drop from y 26 to 58 takes 16 frames at two pixels, so the extra four show the climb
        // stopping on the lower floor.
        p.hold(Phone.DOWN, 20);
        assertEquals(58, p.y());
        p.hold(Phone.LEFT, 60);
        assertEquals(8, p.x());  // the map's edge is a wall, seen 8 pixels ahead
        assertEquals(0, c.viewX);
    }

    @Test
    public void fireKillsTheUnitInFrontAfterItHitTheActor() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.startLevel(0);
        // To the lower floor: x 74, 16 frames down to y 58, then two frames toward the enemy.
        p.hold(Phone.RIGHT, 29);
        p.hold(Phone.DOWN, 16);
        p.hold(Phone.RIGHT, 2);
        // actorData[10] starts at 5; dropping below it shows the enemy hit the actor.
        p.until(() -> c.actorData[10] < 5);
        // SELECT is held until the enemy's cursorData entry falls below 1, which counts one in
        // counters[4].
        p.holdUntil(Phone.SELECT, () -> c.cursorData[ENEMY] < 1);
        assertEquals(8, c.animState[ENEMY]);
        assertEquals(1, c.counters[4]);
        p.until(() -> (c.entityFlags[ENEMY] & 1) != 0);
        p.frames(1);
        for (int n = 0; n < c.activeCount; n++) assertTrue(c.activeIds[n] != ENEMY);
    }

    @Test
    public void defeatShowsItsResultThenSelectGoesBackToTheCheckpoint() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.startLevel(0);
        p.hold(Phone.RIGHT, 29);
        p.hold(Phone.DOWN, 16);
        p.until(() -> c.actorData[10] < 1);
        // The result waits for resultDeadline: state is still 0 when it is set and turns 8 one
        // tick past it.
        long shown = c.resultDeadline;
        assertEquals(0, c.state);
        p.until(() -> c.state == 8);
        assertEquals(shown, c.ticks - 1);
        assertEquals(196613, c.resultTextId);
        // Confirming restarts at the level start with actorData[10] refilled to 5.
        p.confirmResult();
        assertEquals(0, c.state);
        assertEquals(16, p.x());
        assertEquals(26, p.y());
        assertEquals(5, c.actorData[10]);
    }

    @Test
    public void contextMenuTakesItemsShowsMessagesSwitchesActorsAndCloses() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.startLevel(0);
        // Twelve frames right, x = 16 + 24 = 40, reach the item, whose menu starts with Take.
        p.hold(Phone.RIGHT, 12);
        p.press(Phone.SOFT_LEFT);
        assertEquals(6, c.state);
        assertEquals("Take", BattleCanvas.menuLabels[0].toString());
        p.press(Phone.SELECT);
        assertEquals(1, c.counters[1]);
        assertTrue((c.entityFlags[ITEM] & 1) != 0);
        p.holdUntil(Phone.RIGHT, () -> c.collidedIndex == DOOR);
        p.press(Phone.SOFT_LEFT);
        assertEquals(3, c.menuEntryCount);  // open, use key, switch
        // Entry 0 shows a message, state 7, still up three frames later until SELECT returns to
        // the menu.
        p.press(Phone.SELECT);
        assertEquals(7, c.state);
        p.frames(3);
        assertEquals(7, c.state);
        p.press(Phone.SELECT);
        assertEquals(6, c.state);  // the message gone, the menu is back
        // Two steps down reach switch: the second actor takes control and the menu stays open with
        // its four entries.
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.SELECT);
        assertEquals(1, c.activeBank);
        assertEquals(6, c.state);
        assertEquals(4, c.menuEntryCount);  // open, pick lock, enter, switch
        assertEquals("Pick lock", BattleCanvas.menuLabels[1].toString());
        p.press(Phone.SOFT_RIGHT);
        assertEquals(0, c.state);
    }

    @Test
    public void aDoorUnlockedThenOpenedWithTheKeyLetsTheActorsThrough() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.startLevel(0);
        p.holdUntil(Phone.RIGHT, () -> c.collidedIndex == DOOR);
        p.press(Phone.SOFT_LEFT);
        // The second actor picks the door's lock, clearing bit 8 of its flags, before the first
        // uses the key.
        pick(p, "Switch");
        pick(p, "Examine");
        pick(p, "Pick lock");
        assertEquals(0, c.entityFlags[DOOR] & 8);
        pick(p, "Switch");
        pick(p, "Use key");
        assertEquals(0, c.actorData[12]);
        // The actor now gets past x 170, beyond the 148 where the door stopped it.
        p.holdUntil(Phone.RIGHT, () -> p.x() > 170);
        assertTrue(c.collidedIndex != DOOR);
        p.frames(40);
        assertEquals(0, c.flags & 0x602);
    }

    @Test
    public void backEndsALookBehindADoorAndALonePassage() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.startLevel(0);
        p.holdUntil(Phone.RIGHT, () -> c.collidedIndex == DOOR);
        p.frames(20);
        int view = c.viewX;
        p.press(Phone.SOFT_LEFT);
        pick(p, "Switch");
        pick(p, "Enter");  // the view pans to the span behind the door
        assertEquals("Back", c.rightLabel.toString());
        p.frames(50);
        assertTrue((c.flags & 0x80) != 0);
        assertTrue(c.viewX > view);
        // Back ends the look at once, clearing 0x80 without opening the pause menu, and the view
        // returns within one frame.
        p.press(Phone.SOFT_RIGHT);
        assertEquals(0, c.flags & 0x80);
        assertEquals(0, c.currentScreen);  // no pause menu
        assertEquals("Menu", c.rightLabel.toString());
        p.frames(1);
        assertTrue(c.viewX <= view);

        p.holdUntil(Phone.LEFT, () -> c.touchesActor(PASSAGE) != 0);
        int x = p.x();
        p.press(Phone.SOFT_LEFT);
        pick(p, "Enter");  // the second actor goes down alone
        assertEquals(58, p.y());
        assertEquals("Back", c.rightLabel.toString());
        // After walking below, Back returns the actor to the recorded x on the upper floor and
        // clears bit 1 of flags.
        p.hold(Phone.LEFT, 5);
        p.press(Phone.SOFT_RIGHT);
        assertEquals(0, c.flags & 1);
        assertEquals(x, p.x());
        assertEquals(26, p.y());
        assertEquals("Menu", c.rightLabel.toString());
    }

    @Test
    public void theKeyThroughAPassageBlanksTheLabelsWhileItsViewLasts() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        onThePassage(p, "Use key");
        // While flag 0x200 is set the right label is blank and the actor is already below; Menu
        // returns after it clears.
        p.until(() -> (c.flags & 0x200) != 0);
        assertEquals(null, c.rightLabel);
        assertEquals(58, p.y());
        p.until(() -> (c.flags & 0x200) == 0);
        assertEquals("Menu", c.rightLabel.toString());
    }

    @Test
    public void anOpenedPassageTakesBothActorsToTheNextCheckpoint() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        onThePassage(p, "Open");
        p.frames(5);
        assertEquals(26, p.y());  // opening alone takes no one through
        // One frame on the opened passage takes both actors to y 58, actorData[16] being the
        // second's y, and sets checkpoint 1.
        p.hold(Phone.RIGHT, 1);
        assertEquals(58, p.y());
        assertEquals(58, c.actorData[16]);
        assertEquals(1, c.checkpoint);
        assertTrue((c.entityFlags[PASSAGE_END] & 1) != 0);
        p.hold(Phone.RIGHT, 3);  // on through the follower: it keeps to the trail below
        assertEquals(58, c.actorData[16]);
        // After this result play restarts at the new checkpoint, (96, 58).
        p.until(() -> c.state == 8);
        p.confirmResult();
        assertEquals(96, p.x());
        assertEquals(58, p.y());
    }

    @Test
    public void removingTheLeaderEndsTheLevelUnlocksTheNextAndTheLastShowsTheEnding() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        c.levelsUnlocked = 1;
        p.startLevel(0);
        capture(p);
        p.until(() -> c.state == 8);
        assertEquals(196609, c.resultTextId);
        assertEquals(33, c.getScorePercent());
        p.confirmResult();
        p.until(() -> c.currentScreen == 11 && c.transitionState == 1);
        // Finishing the only unlocked level raises levelsUnlocked to 2 and saves it at once, as
        // byte 7 of the S0 record.
        assertEquals(2, c.levelsUnlocked);
        assertEquals(2, BattleCanvas.readRecord("S0", 0)[7]);

        // Seven unlocked levels list seven items, so index 6 is the last level, whose finish leads
        // to screen 15.
        c.levelsUnlocked = 7;
        p.press(Phone.SOFT_RIGHT);
        p.choose(3, 0);
        p.choose(11, 6);
        p.until(() -> c.loadStep == 21);
        p.press(Phone.SELECT);
        capture(p);
        p.until(() -> c.state == 8);
        p.confirmResult();
        p.until(() -> c.currentScreen == 15);
    }

    /** Waits for the context menu, moves its selection to the entry of that label and confirms it. */
    private static void pick(Phone p, String label) {
        BattleCanvas c = p.canvas;
        p.until(() -> c.state == 6);
        // At most six steps down, so a label absent from the menu fails the assertion below.
        for (int i = 0; i < 6 && !label.equals(BattleCanvas.menuLabels[c.menuSelect].toString()); i++) {
            p.press(Phone.DOWN);
        }
        assertEquals(label, BattleCanvas.menuLabels[c.menuSelect].toString());
        p.press(Phone.SELECT);
    }

    /** From a new start, walks the first actor onto the passage and chooses that menu entry. */
    private static void onThePassage(Phone p, String entry) {
        p.startLevel(0);
        p.holdUntil(Phone.RIGHT, () -> p.canvas.touchesActor(PASSAGE) != 0);
        p.press(Phone.SOFT_LEFT);
        pick(p, entry);
    }

    /** Kills the enemy, stuns the leader, switches actors at the door and has the second finish it. */
    private void capture(Phone p) {
        BattleCanvas c = p.canvas;
        p.hold(Phone.RIGHT, 29);
        p.hold(Phone.DOWN, 16);
        p.hold(Phone.RIGHT, 2);
        p.holdUntil(Phone.SELECT, () -> c.cursorData[ENEMY] < 1);
        // Walk until the leader is within 93 pixels of the view's left edge, then press KEY_0
        // until its animState is 5.
        p.holdUntil(Phone.RIGHT, () -> c.entityX[LEADER] - c.viewX < 93);
        for (int i = 0; i < 8 && c.animState[LEADER] != 5; i++) p.press(Phone.KEY_0);
        assertEquals(5, c.animState[LEADER]);
        // Back up at the door, menu entry 2, switch, gives control to the second actor; the right
        // soft key closes the menu.
        p.holdUntil(Phone.LEFT, () -> p.x() == 74);
        p.hold(Phone.UP, 16);
        p.holdUntil(Phone.RIGHT, () -> c.collidedIndex == DOOR);
        p.press(Phone.SOFT_LEFT);
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.SELECT);
        p.press(Phone.SOFT_RIGHT);
        assertEquals(1, c.activeBank);
        p.holdUntil(Phone.LEFT, () -> p.x() == 74);
        p.hold(Phone.DOWN, 16);
        p.holdUntil(Phone.RIGHT, () -> c.touchesActor(LEADER) != 0);
        p.press(Phone.SOFT_LEFT);
        assertEquals("Finish", BattleCanvas.menuLabels[0].toString());
        p.press(Phone.SELECT);
    }

    @Test
    public void inLevelMenuResumesShowsTheTextRestartsAndShowsHelp() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.startLevel(0);
        // Ten frames right put the actor at x 36, which resuming through entry 0 keeps.
        p.hold(Phone.RIGHT, 10);
        p.press(Phone.SOFT_RIGHT);
        p.choose(18, 0);
        p.until(() -> c.currentScreen == 0);
        p.frames(1);
        assertEquals(36, p.x());
        assertEquals(0, c.state);
        p.press(Phone.SOFT_RIGHT);
        // Entry 1 shows the level's text as a result, its id one less than levelInfo[1].
        p.choose(18, 1);
        p.until(() -> c.currentScreen == 0 && c.state == 8);
        assertEquals(c.levelInfo[1] - 1, c.resultTextId);
        p.frames(1);
        p.confirmResult();
        p.until(() -> c.currentScreen == 18);
        // Entry 3 opens help, whose Back returns to screen 18; entry 2 restarts the level at x 16.
        p.choose(18, 3);
        p.until(() -> c.currentScreen == 6 && c.transitionState == 1);
        p.press(Phone.SOFT_RIGHT);
        p.choose(18, 2);
        p.until(() -> c.currentScreen == 0);
        assertEquals(16, p.x());
    }

    @Test
    public void inLevelMenuLeavesForTheMainMenuOrTheExitAfterConfirming() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.startLevel(0);
        p.press(Phone.SOFT_RIGHT);
        // Entry 4, confirmed by entry 1 of screen 12, leaves for the main menu and unloads the
        // level.
        p.choose(18, 4);
        p.choose(12, 1);
        p.until(() -> c.currentScreen == 3);
        assertFalse(c.levelLoaded);
        p.choose(3, 0);
        p.choose(11, 0);
        p.until(() -> c.loadStep == 21);
        p.press(Phone.SELECT);
        p.press(Phone.SOFT_RIGHT);
        p.choose(18, 5);
        p.choose(12, 1);
        p.until(() -> c.currentScreen == 17);
    }
}
