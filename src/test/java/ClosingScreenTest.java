/*
 * Reaches the closing screen from the exit entry (LEFT wraps entry 0 to 5, the left soft key asks,
 * the right soft key goes on) and checks what its left soft key does.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClosingScreenTest
{
  @Test
  public void job16ClosingScreenLeftSoftOpensThePortalAndEnds() throws Exception {
    Phone phone = Phone.atMenu();
    phone.press(Phone.LEFT);
    phone.press(Phone.LEFT_SOFT);
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(16, phone.state());
    phone.press(Phone.LEFT_SOFT);
    assertTrue(phone.openedPortalAndEnded());
  }
}
