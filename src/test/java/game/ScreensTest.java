/*
 * Drives the screens outside play through the Phone harness: start-up loading and intro, text
 * variant and sound choices, title, main menu, options, help, about, level list and exit. Screens
 * are reached in order with Phone.choose, which waits for a screen number whose transitionState is
 * 1. Settings land in the S0 record store and are read back with readRecord or a fresh Phone; two
 * tests call canvas methods directly.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class ScreensTest {

    @Test
    public void startRunsLoadingIntroVariantSoundTitleAndMainMenu() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.frames(1);
        assertEquals(0xFFFFFF, p.pixel(80, 55));  // the loading bar starts empty...
        // When loadFlags reaches 7 the bar is full and loadProgress is the sound count plus 19,
        // one step per sound.
        p.until(() -> c.loadFlags == 7);
        assertEquals(0, p.pixel(80, 55));  // ...and fills
        assertEquals(c.getSoundCount() + 8 + 11, c.loadProgress);
        // At each intro picture's second tick the centre pixel's red channel is 200, 150, then
        // 100.
        for (int picture = 0; picture < 3; picture++) {
            final int stage = picture;
            p.until(() -> c.introStage == stage && c.transitionTicks == 2);
            assertEquals(200 - 50 * picture, p.pixel(48, 32) >> 16);
        }
        p.choose(10, 0);
        // Sound entry 2 keeps sound on, so the title plays sound 0 until SELECT leaves for the
        // main menu.
        p.choose(16, 2);
        p.until(() -> c.currentScreen == 2);
        p.until(() -> c.sound.playing);
        assertEquals(0, c.playingSound);
        p.press(Phone.SELECT);
        p.until(() -> c.currentScreen == 3);
        assertFalse(c.sound.playing);
    }

    @Test
    public void textVariantIsSetReloadedAndSavedAndBackReturnsToOptions() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        // Choosing variant 2 reloads the texts and saves it as byte 6.
        p.choose(10, 2);
        assertEquals(2, c.textVariant);
        assertNotNull(c.getText(4));
        assertEquals(2, BattleCanvas.readRecord("S0", 0)[6]);
        p.choose(16, 2);
        p.until(() -> c.currentScreen == 2 && c.transitionState == 1);
        p.press(Phone.SELECT);
        // From options, entry 0 reopens the variant screen with 2 selected; its Back returns to
        // options.
        p.choose(3, 2);
        p.choose(7, 0);
        p.until(() -> c.currentScreen == 10 && c.transitionState == 1);
        assertEquals(2, c.selection);
        p.press(Phone.SOFT_RIGHT);
        p.until(() -> c.currentScreen == 7);
    }

    @Test
    public void soundOffAtStartAndOnFromOptionsAreSaved() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.choose(10, 0);
        // Entry 1 turns sound off, so the title stays silent; options then set volume 1, saved as
        // byte 5.
        p.choose(16, 1);
        assertEquals(0, c.soundVolume);
        p.until(() -> c.currentScreen == 2 && c.transitionState == 1);
        p.frames(12);
        assertFalse(c.sound.playing);
        p.press(Phone.SELECT);
        p.choose(3, 2);
        p.choose(7, 1);
        p.choose(9, 1);
        assertEquals(1, c.soundVolume);
        assertEquals(1, BattleCanvas.readRecord("S0", 0)[5]);
        p.until(() -> c.currentScreen == 7);
    }

    @Test
    public void aSoundPageAtATableOffsetOf128OrMoreLoads() throws Exception {
        BattleCanvas c = new Phone().canvas;
        // Entry 0 points at 128, which a Java byte holds as -128, so the page loads only if
        // loadPage reads the offset unsigned.
        c.unloadPage(false);
        c.pageTable = new byte[130];
        c.pageTable[0] = (byte) 128;  // page 0 at 128: one sound, id 0
        c.pageTable[128] = 1;
        c.loadPage(0);
        assertEquals(1, c.getSoundCount());
        assertNotNull(c.soundData[0]);
    }

    @Test
    public void helpPagesScrollAndBackReturns() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.toMainMenu();
        p.choose(3, 1);
        p.choose(5, 0);
        p.until(() -> c.currentScreen == 6 && c.transitionState == 1);
        for (int i = 0; i < 4; i++) p.press(Phone.DOWN);
        assertTrue(c.slideOffset < 0);
        p.press(Phone.SOFT_RIGHT);
        p.choose(5, 1);
        // Screen 19's two entries open screens 20 and 21; each Back goes one screen up, ending at
        // the main menu.
        p.choose(19, 0);
        p.until(() -> c.currentScreen == 20 && c.transitionState == 1);
        p.press(Phone.SOFT_RIGHT);
        p.choose(19, 1);
        p.until(() -> c.currentScreen == 21 && c.transitionState == 1);
        p.press(Phone.SOFT_RIGHT);
        p.until(() -> c.currentScreen == 19 && c.transitionState == 1);
        p.press(Phone.SOFT_RIGHT);
        p.until(() -> c.currentScreen == 5 && c.transitionState == 1);
        p.press(Phone.SOFT_RIGHT);
        p.until(() -> c.currentScreen == 3);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.toMainMenu();
        p.choose(3, 2);
        p.choose(7, 2);
        p.until(() -> c.currentScreen == 4 && c.transitionState == 1);
        assertEquals("1.5.6", BattleCanvas.menuLabels[0].toString());
        p.press(Phone.SOFT_RIGHT);
        p.until(() -> c.currentScreen == 7);
    }

    @Test
    public void levelMenuListsUnlockedLevelsAndStartsOne() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.toMainMenu();
        p.choose(3, 0);
        p.until(() -> c.currentScreen == 11 && c.transitionState == 1);
        // The level list has one item per unlocked level.
        assertEquals(c.levelsUnlocked, c.builtItems);
        assertEquals("Level 1", BattleCanvas.menuLabels[0].toString());
        p.press(Phone.SOFT_RIGHT);
        p.choose(3, 0);
        p.choose(11, 0);
        // At step 10 the bar is green at x 30, while LevelTest sees x 90 turn green only by step
        // 20.
        p.until(() -> c.currentScreen == 0 && c.loadStep == 10);
        assertTrue(c.levelLoaded);
        assertEquals(0x519825, p.pixel(30, 45));  // the level loading bar, half full
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.toMainMenu();
        // Exit asks on screen 12: entry 0 returns to the main menu, entry 1 goes to screen 17.
        p.choose(3, 3);
        p.choose(12, 0);
        p.choose(3, 3);
        p.choose(12, 1);
        p.until(() -> c.currentScreen == 17 && c.introStage == 1);
        p.press(Phone.SELECT);
        // SELECT there sets the MIDlet's state to 0; run() is called by hand as the harness
        // stopped the frame thread.
        assertEquals(0, p.midlet.state);
        c.run();  // the frame loop now stops the sound and destroys the MIDlet
        assertFalse(c.sound.playing);
    }

    @Test
    public void settingsSurviveARestartAndDefaultWithoutARecord() throws Exception {
        // Saving first makes sure S0 exists, since RecordStore.deleteRecordStore throws for a
        // missing store.
        new Phone().canvas.saveSettings();
        RecordStore.deleteRecordStore("S0");
        Phone first = new Phone();
        assertEquals(1, first.canvas.soundVolume);
        assertEquals(1, first.canvas.levelsUnlocked);
        first.choose(10, 3);
        first.choose(16, 1);
        first.canvas.levelsUnlocked = 4;
        first.canvas.saveSettings();
        BattleCanvas c = new Phone().canvas;
        assertEquals(3, c.variantChoice);
        assertEquals(0, c.soundVolume);
        assertEquals(4, c.levelsUnlocked);
    }

    @Test
    public void pauseAndResumeReloadEverythingAndRedraw() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.toMainMenu();
        // Hiding and pausing free images and the label table; showing again reloads them until
        // loadFlags is 7, and one frame clears fullRedraw.
        c.hideNotify();
        p.midlet.pauseApp();
        assertNull(c.images[c.imageSlots[7]]);
        assertNull(c.labelTable);
        c.showNotify();
        p.until(() -> c.loadFlags == 7);
        p.frames(1);
        assertNotNull(c.images[c.imageSlots[7]]);
        assertNotNull(c.getText(4));
        assertFalse(c.fullRedraw);
        assertEquals(3, c.currentScreen);
    }
}
