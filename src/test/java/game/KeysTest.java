/*
 * A SELECT press released before the key queue advances must still show in keysPressed, as 16, for
 * exactly one advance and then clear.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeysTest {

    @Test
    public void pressAndReleaseInOneFrameStillGiveOneEdge() throws Exception {
        BattleCanvas c = new Phone().canvas;
        c.clearInput();
        c.advanceKeyQueue();
        c.keyPressed(Phone.SELECT);
        c.keyReleased(Phone.SELECT);
        c.advanceKeyQueue();
        assertEquals(16, c.keysPressed);
        c.advanceKeyQueue();
        assertEquals(0, c.keysPressed);
    }
}
