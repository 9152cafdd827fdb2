package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreensTest {

    @Test
    public void startRunsLoadingIntroVariantSoundTitleAndMainMenu() throws Exception {
        Phone p = new Phone();
        BattleCanvas c = p.canvas;
        p.frames(1);
        assertEquals(0xFFFFFF, p.pixel(80, 55));  // the loading bar starts empty...
        p.until(() -> c.scrollOffset == 7);
        assertEquals(0, p.pixel(80, 55));
        assertEquals(c.getSoundCount() + 8 + 11, c.tickCount);  // ...and fills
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
        assertTrue(!c.sound.playing);
    }
}
