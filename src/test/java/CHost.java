import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator, headless, and hands the tests its canvas.
 */
public class CHost {

  private static CCanvas canvas;

  public static synchronized CCanvas canvas() throws Exception {
    if (canvas == null) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "CMidlet"});
      for (int i = 0; i < 200 && canvas == null; i++) {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m != null && Display.getDisplay(m).getCurrent() instanceof CCanvas)
          canvas = (CCanvas) Display.getDisplay(m).getCurrent();
        else
          Thread.sleep(50);
      }
      // the tests draw the frames themselves
      canvas.stop();
      Thread.sleep(200);
    }
    return canvas;
  }

  /** Draws n frames as the canvas's frame loop does. */
  public static void frames(int n) throws Exception {
    for (int i = 0; i < n; i++)
      canvas.frame();
  }

  public static Object get(Object o, String name) throws Exception {
    Field f = field(o, name);
    return f.get(o);
  }

  public static void set(Object o, String name, Object value) throws Exception {
    field(o, name).set(o, value);
  }

  private static Field field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
