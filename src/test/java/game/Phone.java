package game;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Runs the game on MicroEmulator's headless device: the MIDlet is built as the host builds it,
 * its frame thread is stopped at once, and the test paints the frames itself, one by one.
 */
final class Phone {

    /**
     * Key codes as the canvas receives them: negative for direction, Select and soft keys, 48 for
     * '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, KEY_0 = 48;

    interface Condition {
        boolean holds();
    }

    static {
        // headless device with an in-memory record store; no MIDlet is named, so none is shown
        Headless.main(new String[] {"--usesystemclassloader"});
    }

    final MainMidlet midlet;
    final BattleCanvas canvas;
    /**
     * Off-screen 96 by 65 image the test paints frames into; pixel() reads it.
     */
    final Image screen = Image.createImage(96, 65);
    final Graphics g = screen.getGraphics();

    Phone() throws InterruptedException {
        midlet = new MainMidlet();
        canvas = midlet.canvas;
        // State 0 makes the MIDlet's own frame loop end; the 50 ms give it time to stop before
        // state 2.
        midlet.state = 0;
        Thread.sleep(50);
        midlet.state = 2;
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) canvas.paint(g);
    }

    /** Paints frames until the condition holds; the timed waits of the screens pass at once. */
    void until(Condition condition) {
        // Gives up after 400 frames, leaving the assert to report the condition unmet.
        for (int i = 0; i < 400 && !condition.holds(); i++) {
            // Moving lastMessageTime 2 seconds back each frame makes the timed screens expire.
            canvas.lastMessageTime -= 2000;
            frames(1);
        }
        assertTrue("condition not reached", condition.holds());
    }

    void hold(int keyCode, int n) {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
        // One frame after release so the next key starts from a released state.
        frames(1);
    }

    void holdUntil(int keyCode, Condition condition) {
        canvas.keyPressed(keyCode);
        until(condition);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /** Waits for the screen's menu to open, moves the selection to item and confirms it. */
    void choose(int screen, final int item) {
        until(() -> canvas.currentScreen == screen && canvas.transitionState == 1);
        for (int i = 0; i < 10 && canvas.selection != item; i++) press(DOWN);
        press(SELECT);
    }

    /** From a new start to the main menu: variant 1, sound on, title. */
    void toMainMenu() {
        choose(10, 0);
        choose(16, 2);
        until(() -> canvas.currentScreen == 2 && canvas.transitionState == 1);
        press(SELECT);
        until(() -> canvas.currentScreen == 3 && canvas.transitionState == 1);
    }

    /** From a new start into play in the level of that index. */
    void startLevel(int index) {
        toMainMenu();
        choose(3, 0);
        choose(11, index);
        until(() -> canvas.currentScreen == 0 && canvas.loadStep == 21);
        press(SELECT);
    }

    /** Confirms the result screen, a page at a time. */
    void confirmResult() {
        for (int i = 0; i < 3 && canvas.state == 8 && canvas.currentScreen == 0; i++) press(SELECT);
    }

    int x() {
        // 15 ints per actor in actorData; activeBank picks the actor.
        return canvas.actorData[canvas.activeBank * 15];
    }

    int y() {
        return canvas.actorData[canvas.activeBank * 15 + 1];
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
