/*
 * Asserts the host canvas exists and its menu is shown after calling frames(3).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CStartTest {

  @Test
  public void startOpensMainMenu() throws Exception {
    CCanvas c = CHost.canvas();
    assertNotNull(c);
    CHost.frames(3);
    assertTrue(c.menu.shown);
  }
}
