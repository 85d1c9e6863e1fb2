/*
 * Steps the main menu through Phone on one shared MIDlet, in name order, so each test starts where
 * the last one left off. The step counts expect entry 0 after a return from help or about, with
 * help at entry 2, about at 3, music at 4 and exit at 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main menu without a save, on one MIDlet in job order: start, stepping through the entries,
 * help, about, music, and exit, which ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
  private static Phone phone;

  @BeforeClass
  public static void start() throws Exception {
    // The constructor is used rather than atMenu, so job01 itself waits for the menu and checks
    // what loading left behind.
    phone = new Phone();
  }

  @Test
  public void job01StartShowsTheMenuWithImagesAndMusic() throws Exception {
    phone.waitState(2);
    for(String name : new String[]{"logoImage", "demoImage", "numberImage", "playerImage", "frameImage", "beastImage"}) {
      assertNotNull(name, phone.get(name));
    }
    for(String name : new String[]{"bulletImages", "itemImages", "skillIcons", "playerExplosionImages", "blastImages", "enemyExplosionImages"}) {
      for(Object image : (Object[])phone.get(name)) {
        assertNotNull(name, image);
      }
    }
    Object[] enemies = (Object[])phone.get("enemyImages");
    for(int i = 0; i < 12; ++i) {
      assertNotNull("z" + i, enemies[i]);
    }
    // The menu's own images load on its first paint.
    assertTrue(phone.until(() -> phone.get("titleImage") != null && phone.get("menuFontImage") != null));
    assertEquals(Player.STARTED, phone.player().getState());
    // The sequencer plays 1.mid through the sound device's stand-in.
    assertTrue(phone.player().getMediaTime() > 0);
  }

  @Test
  public void job02MenuStepsThroughSixEntriesAndWraps() throws Exception {
    assertEquals(0, phone.getInt("menuIndex"));
    phone.press(Phone.LEFT);
    // There are six entries, 0 to 5: LEFT from entry 0 wraps to 5, and the number keys 6 and 4
    // (MIDP codes 54 and 52) step like RIGHT and LEFT.
    assertEquals(5, phone.getInt("menuIndex"));
    phone.press(Phone.RIGHT);
    assertEquals(0, phone.getInt("menuIndex"));
    phone.press(54);
    assertEquals(1, phone.getInt("menuIndex"));
    phone.press(52);
    // Only the selected entry is drawn, over the title, from the yellow placeholder imgfont.png.
    assertEquals(0xffff00, phone.pixel(120, 285));
    assertEquals(0x201040, phone.pixel(120, 265));
  }

  @Test
  public void job10HelpScrollsAndReturns() throws Exception {
    // Two steps from entry 0 reach entry 2, which the left soft key opens as help.
    phone.press(54);
    phone.press(54);
    phone.press(Phone.LEFT_SOFT);
    assertEquals(10, phone.state());
    String[] lines = (String[])phone.get("helpLines");
    assertTrue(lines.length > 1);
    // Down scrolls 16 pixels while the text's top is below the point where its last line meets the
    // bottom of the screen.
    int lineHeight = phone.getInt("helpLineHeight");
    // With 16-pixel lines and 30 lines, 320 / 16 - 1 = 19, so bottom is -(30 - 19) * 16 = -176 and
    // 26 steps down to 10. With 10 lines, bottom is 144 and the text stays at 26.
    int bottom = -(lines.length - (320 / lineHeight - 1)) * lineHeight;
    phone.press(56);
    assertEquals(26 > bottom ? 10 : 26, phone.getInt("helpScrollY"));
    phone.press(50);
    // Key 2 scrolls up, ending at 26 in either case.
    assertEquals(26, phone.getInt("helpScrollY"));
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(2, phone.state());
  }

  @Test
  public void job11AboutShowsAndReturns() throws Exception {
    for(int i = 0; i < 3; ++i) {
      phone.press(Phone.RIGHT);
    }
    phone.press(Phone.SELECT);
    assertEquals(5, phone.state());
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(2, phone.state());
  }

  @Test
  public void job12MusicTurnsOffAndOn() throws Exception {
    for(int i = 0; i < 4; ++i) {
      phone.press(Phone.RIGHT);
    }
    phone.press(Phone.LEFT_SOFT);
    assertFalse(phone.is("musicEnabled"));
    // Player.stop leaves an MMAPI player in PREFETCHED, so turning music off stops the player
    // without closing it.
    assertEquals(Player.PREFETCHED, phone.player().getState());
    // Key 5 on the same entry turns the music back on.
    phone.press(53);
    assertTrue(phone.is("musicEnabled"));
    assertEquals(Player.STARTED, phone.player().getState());
  }

  @Test
  public void job16ExitAsksThenCloses() throws Exception {
    phone.press(Phone.RIGHT);
    assertEquals(5, phone.getInt("menuIndex"));
    phone.press(Phone.LEFT_SOFT);
    // Exit first asks in state 99, where the left soft key goes back to the menu at entry 0.
    assertEquals(99, phone.state());
    phone.press(Phone.LEFT_SOFT);
    assertEquals(2, phone.state());
    assertEquals(0, phone.getInt("menuIndex"));
    phone.press(Phone.LEFT);
    phone.press(Phone.LEFT_SOFT);
    phone.press(Phone.RIGHT_SOFT);
    // The right soft key at the question leads to the closing screen, state 16, and the right soft
    // key there ends the MIDlet.
    assertEquals(16, phone.state());
    phone.press(Phone.RIGHT_SOFT);
    assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    // No URL was requested, unlike with the left soft key on that screen in ClosingScreenTest.
    assertTrue(phone.requests.isEmpty());
  }
}
