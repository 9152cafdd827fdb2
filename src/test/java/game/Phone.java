package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Runs the game on MicroEmulator's headless device: the MIDlet is built as the host builds it,
 * its frame thread is stopped at once, and the test paints the frames itself, one by one.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static {
        // headless device with an in-memory record store; no MIDlet is named, so none is shown
        Headless.main(new String[] {"--usesystemclassloader"});
    }

    final MainMidlet midlet;
    final BattleCanvas canvas;
    final Graphics g = Image.createImage(96, 65).getGraphics();

    Phone() throws InterruptedException {
        midlet = new MainMidlet();
        canvas = midlet.canvas;
        midlet.state = 0;
        Thread.sleep(50);
        midlet.state = 2;
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) canvas.paint(g);
    }

    void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(1);
    }
}
