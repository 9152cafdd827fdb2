package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

  public Display display;
  public BattleCanvas canvas;
  // 1 = created, 2 = shown, 0 = destroyed
  public byte state = 1;

  public MainMidlet() {
    this.display = Display.getDisplay(this);
    if (this.state == 1) {
      // The canvas is built, loaded and its thread started in the constructor, so it already runs
      // before startApp makes it current.
      this.canvas = new BattleCanvas(this);
      this.canvas.loadResources();
      Thread t = new Thread(this.canvas);
      t.start();
    }
  }

  // Invoked when the application is started or resumed
  public void startApp() {
    // A resume after pause is ignored, since state is already 2.
    if (this.state == 1) {
      this.display.setCurrent(canvas);
      this.state = 2;
    }
  }

  // Invoked when the application is paused
  public void pauseApp() {
    this.canvas.fullRedraw = true;
  }

  // Invoked when the application is exited
  public void destroyApp(boolean unconditional) {
    this.state = 0;
  }
}
