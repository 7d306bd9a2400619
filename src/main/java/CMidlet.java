import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the canvas, which holds the menu and the game, and starts its frame loop.
 */
public class CMidlet extends MIDlet {

  private CCanvas canvas = null;

  protected void startApp() {
    if (canvas == null)
      canvas = new CCanvas(this);
    Display.getDisplay(this).setCurrent(canvas);
    canvas.start();
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    canvas.stop();
  }
}
