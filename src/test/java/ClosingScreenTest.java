import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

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
    assertTrue(phone.until(() -> !phone.requests.isEmpty()));
    assertEquals("http://portal.games.example/more", phone.requests.get(0));
    assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
  }
}
