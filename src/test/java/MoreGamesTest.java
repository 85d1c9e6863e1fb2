import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest
{
  @Test
  public void job15MoreGamesOpensThePortalAndEnds() throws Exception {
    Phone phone = Phone.atMenu();
    phone.press(Phone.RIGHT);
    phone.press(Phone.LEFT_SOFT);
    assertTrue(phone.until(() -> !phone.requests.isEmpty()));
    assertEquals("http://portal.games.example/more", phone.requests.get(0));
    assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
  }
}
