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
        p.until(() -> c.scrollOffset == 7);
        assertEquals(0, p.pixel(80, 55));  // ...and fills
        assertEquals(c.getSoundCount() + 8 + 11, c.tickCount);
        for (int picture = 0; picture < 3; picture++) {
            final int stage = picture;
            p.until(() -> c.introStage == stage && c.eventCount == 2);
            assertEquals(200 - 50 * picture, p.pixel(48, 32) >> 16);
        }
        p.choose(10, 0);
        p.choose(16, 2);
        p.until(() -> c.fadeState == 2);
        p.until(() -> c.sound.playing);
        assertEquals(0, c.playingSound);
        p.press(Phone.SELECT);
        p.until(() -> c.fadeState == 3);
        assertFalse(c.sound.playing);
    }

    @Test
    public void textVariantIsSetReloadedAndSavedAndBackReturnsToOptions() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.choose(10, 2);
        assertEquals(2, c.stateCode);
        assertNotNull(c.getText(4));
        assertEquals(2, BattleCanvas.readRecord("S0", 0)[6]);
        p.choose(16, 2);
        p.until(() -> c.fadeState == 2 && c.transitionState == 1);
        p.press(Phone.SELECT);
        p.choose(3, 2);
        p.choose(7, 0);
        p.until(() -> c.fadeState == 10 && c.transitionState == 1);
        assertEquals(2, c.zoom);
        p.press(Phone.SOFT_RIGHT);
        p.until(() -> c.fadeState == 7);
    }

    @Test
    public void soundOffAtStartAndOnFromOptionsAreSaved() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.choose(10, 0);
        p.choose(16, 1);
        assertEquals(0, c.playRate);
        p.until(() -> c.fadeState == 2 && c.transitionState == 1);
        p.frames(12);
        assertFalse(c.sound.playing);
        p.press(Phone.SELECT);
        p.choose(3, 2);
        p.choose(7, 1);
        p.choose(9, 1);
        assertEquals(1, c.playRate);
        assertEquals(1, BattleCanvas.readRecord("S0", 0)[5]);
        p.until(() -> c.fadeState == 7);
    }

    @Test
    public void aSoundPageAtATableOffsetOf128OrMoreLoads() throws Exception {
        BattleCanvas c = new Phone().canvas;
        c.unloadPage(false);
        c.dataBytes = new byte[130];
        c.dataBytes[0] = (byte) 128;  // page 0 at 128: one sound, id 0
        c.dataBytes[128] = 1;
        c.loadPage(0);
        assertEquals(1, c.getSoundCount());
        assertNotNull(c.frameData[0]);
    }

    @Test
    public void helpPagesScrollAndBackReturns() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.toMainMenu();
        p.choose(3, 1);
        p.choose(5, 0);
        p.until(() -> c.fadeState == 6 && c.transitionState == 1);
        for (int i = 0; i < 4; i++) p.press(Phone.DOWN);
        assertTrue(c.slideOffset < 0);
        p.press(Phone.SOFT_RIGHT);
        p.choose(5, 1);
        p.choose(19, 0);
        p.until(() -> c.fadeState == 20 && c.transitionState == 1);
        p.press(Phone.SOFT_RIGHT);
        p.choose(19, 1);
        p.until(() -> c.fadeState == 21 && c.transitionState == 1);
        p.press(Phone.SOFT_RIGHT);
        p.until(() -> c.fadeState == 19 && c.transitionState == 1);
        p.press(Phone.SOFT_RIGHT);
        p.until(() -> c.fadeState == 5 && c.transitionState == 1);
        p.press(Phone.SOFT_RIGHT);
        p.until(() -> c.fadeState == 3);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.toMainMenu();
        p.choose(3, 2);
        p.choose(7, 2);
        p.until(() -> c.fadeState == 4 && c.transitionState == 1);
        assertEquals("1.5.6", BattleCanvas.labels2[0].toString());
        p.press(Phone.SOFT_RIGHT);
        p.until(() -> c.fadeState == 7);
    }

    @Test
    public void levelMenuListsUnlockedLevelsAndStartsOne() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.toMainMenu();
        p.choose(3, 0);
        p.until(() -> c.fadeState == 11 && c.transitionState == 1);
        assertEquals(c.menuFlag, c.landTime);
        assertEquals("Level 1", BattleCanvas.labels2[0].toString());
        p.press(Phone.SOFT_RIGHT);
        p.choose(3, 0);
        p.choose(11, 0);
        p.until(() -> c.fadeState == 0 && c.score == 10);
        assertTrue(c.levelLoaded);
        assertEquals(0x519825, p.pixel(30, 45));  // the level loading bar, half full
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.toMainMenu();
        p.choose(3, 3);
        p.choose(12, 0);
        p.choose(3, 3);
        p.choose(12, 1);
        p.until(() -> c.fadeState == 17 && c.introStage == 1);
        p.press(Phone.SELECT);
        assertEquals(0, p.midlet.state);
        c.run();  // the frame loop now stops the sound and destroys the MIDlet
        assertFalse(c.sound.playing);
    }

    @Test
    public void settingsSurviveARestartAndDefaultWithoutARecord() throws Exception {
        new Phone().canvas.saveSettings();
        RecordStore.deleteRecordStore("S0");
        Phone first = new Phone();
        assertEquals(1, first.canvas.playRate);
        assertEquals(1, first.canvas.menuFlag);
        first.choose(10, 3);
        first.choose(16, 1);
        first.canvas.menuFlag = 4;
        first.canvas.saveSettings();
        BattleCanvas c = new Phone().canvas;
        assertEquals(3, c.difficulty2);
        assertEquals(0, c.playRate);
        assertEquals(4, c.menuFlag);
    }

    @Test
    public void pauseAndResumeReloadEverythingAndRedraw() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.toMainMenu();
        c.hideNotify();
        p.midlet.pauseApp();
        assertNull(c.images[c.iconData[7]]);
        assertNull(c.labelTable);
        c.showNotify();
        p.until(() -> c.scrollOffset == 7);
        p.frames(1);
        assertNotNull(c.images[c.iconData[7]]);
        assertNotNull(c.getText(4));
        assertFalse(c.exiting);
        assertEquals(3, c.fadeState);
    }
}
