import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The one GameCanvas runs the game on its own thread and ends the
 * MIDlet itself through destroyApp and notifyDestroyed.
 */
public final class MainMidlet extends MIDlet
{
  private GameCanvas canvas;

  protected void startApp() {
    // The phone calls startApp again after a pause, so the canvas and its thread are made once.
    if(this.canvas == null) {
      this.canvas = new GameCanvas(Display.getDisplay(this), this);
    }

    Display.getDisplay(this).setCurrent(this.canvas);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
