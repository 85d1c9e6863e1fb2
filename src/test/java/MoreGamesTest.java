/*
 * Checks that main menu entry 1, chosen with the left soft key, opens the portal and ends the
 * MIDlet.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesTest
{
  @Test
  public void job15MoreGamesOpensThePortalAndEnds() throws Exception {
    Phone phone = Phone.atMenu();
    phone.press(Phone.RIGHT);
    phone.press(Phone.LEFT_SOFT);
    assertTrue(phone.openedPortalAndEnded());
  }
}
