/*
 * Calls GameCanvas's private methods one at a time through Phone.call and checks the fields they
 * change, each test on a field the @Before method has cleared. No order is fixed among the tests
 * on the shared MIDlet, so each one sets the fields it reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, through GameCanvas's own methods on a MIDlet that waits at the main
 * menu, where the game's thread leaves the field, the score and the store alone.
 */
public class RulesTest
{
  private static Phone phone;

  @BeforeClass
  public static void start() throws Exception {
    phone = Phone.atMenu();
  }

  @Before
  public void clearField() {
    phone.clearField();
  }

  private static String[] wrap(String text, int maxWidth) {
    // MIDP's proportional face, bold style and small size is the measuring font, and '\n' is the
    // line break passed to wrapText.
    return (String[])phone.call("wrapText", text, maxWidth, Font.getFont(64, 1, 8), '\n');
  }

  @Test
  public void wrapTextBreaksAtWidthAndNewlines() {
    int glyph = Font.getFont(64, 1, 8).charWidth('m');
    // A width of 2 * glyph + 1 holds two m's but not three, so five m's split 2, 2, 1.
    assertArrayEquals(new String[]{"mm", "mm", "m"}, wrap("mmmmm", 2 * glyph + 1));
    // A character wider than the line still advances.
    assertArrayEquals(new String[]{"m", "m"}, wrap("mm", 1));
    // Two newlines in a row give an empty line, a leading newline an empty first line, a trailing
    // one no extra line, and empty text no lines.
    assertArrayEquals(new String[]{"ab", "", "cd"}, wrap("ab\n\ncd", 1000));
    assertArrayEquals(new String[]{"", "ab"}, wrap("\nab", 1000));
    assertArrayEquals(new String[]{"ab"}, wrap("ab\n", 1000));
    assertArrayEquals(new String[0], wrap("", 1000));
  }

  @Test
  public void aimVectorPutsNineOnTheLongerAxis() {
    // The longer axis gets 9 and the shorter its share, both times the last argument: for 30 by 10
    // at 4, x is 9 * 4 = 36 and y is 9 * 10 / 30 * 4 = 12.
    assertArrayEquals(new int[]{36, 12}, (int[])phone.call("computeAimVector", 0, 0, 30, 10, 4));
    assertArrayEquals(new int[]{-36, -12}, (int[])phone.call("computeAimVector", 0, 0, -30, -10, 4));
    assertArrayEquals(new int[]{-3, 9}, (int[])phone.call("computeAimVector", 0, 0, -10, 30, 1));
    assertArrayEquals(new int[]{9, -9}, (int[])phone.call("computeAimVector", 0, 0, 5, -5, 1));
    assertArrayEquals(new int[]{9, 9}, (int[])phone.call("computeAimVector", 7, 7, 7, 7, 1));
  }

  @Test
  public void movementAcceleratesToSixAndRestartsAtThreeOnReversal() {
    phone.set("velocityX", 0);
    phone.set("playerX", 0);
    // Steps of 2 move 3, 4, 5, 6 and 6 pixels, growing by one up to six, which makes 24 in all.
    for(int i = 0; i < 5; ++i) {
      phone.call("movePlayerX", 2);
    }
    assertEquals(24, phone.getInt("playerX"));
    // The speed item's step of 4 moves twice as far.
    phone.call("movePlayerX", -4);
    // The reversal restarts the speed at 3, doubled by the step of 4 to 6, so x goes from 24 to
    // 18.
    assertEquals(18, phone.getInt("playerX"));
    phone.set("velocityY", 5);
    phone.set("playerY", 100);
    phone.call("movePlayerY", 2);
    phone.call("movePlayerY", -2);
    // A velocityY of 5 grows to 6 in the same direction, giving y 106; the reversal restarts at 3,
    // bringing y back to 103.
    assertEquals(103, phone.getInt("playerY"));
  }

  @Test
  public void scoreStopsAtItsCeilingAndTheMaximumStays() {
    phone.set("score", 99999990);
    phone.call("addScore", 100);
    assertEquals(99999999, phone.getInt("score"));
    phone.set("score", 0);
    phone.call("addScore", 5);
    assertEquals(5, phone.getInt("score"));
    // maxScore keeps the 99999999 reached above after the score falls back to 0.
    assertEquals(99999999, phone.getInt("maxScore"));
  }

  @Test
  public void fullPoolsDropNewcomers() {
    // An enemy's slot stays taken while its drop is still out.
    phone.set("itemType", 0, 3);
    for(int i = 0; i < 20; ++i) {
      phone.call("spawnEnemy", 1, i, 0, 0);
    }
    // Slot 0 stays held by its drop, so the 20 calls fill slots 1 to 19 and the last call, x 19,
    // is dropped, leaving x 18 in slot 19.
    assertEquals(0, phone.getInt("enemyType", 0));
    assertEquals(18, phone.getInt("enemyX", 19));
    for(int i = 0; i < 51; ++i) {
      phone.call("spawnBullet", 1, i, 0, 0, 0);
      phone.call("spawnEffect", 0, 5, -8, i, 0);
    }
    // With 51 calls each, bullets fill 50 slots and effects 20, so the last slots keep x 49 and 19
    // and every later call is dropped.
    assertEquals(49, phone.getInt("bulletX", 49));
    assertEquals(19, phone.getInt("effectX", 19));
    assertEquals(0, phone.getInt("effectVelX", 19));
    assertEquals(-8, phone.getInt("effectVelY", 19));
  }

  @Test
  public void bulletsPastTheRightOrBottomEdgeFreeTheirSlots() {
    // Both bullets start beyond the 240x320 screen, one past the right edge and one past the
    // bottom, and move on out by 8.
    phone.call("spawnBullet", 1, 245, 100, 8, 0);
    phone.call("spawnBullet", 1, 100, 325, 0, 8);
    phone.call("moveEnemyBullets");
    assertFalse(phone.is("bulletActive", 0));
    assertFalse(phone.is("bulletActive", 1));
  }

  /** One fire shot on an enemy of type 10, which has two hit points and drops item 5. */
  private static void shoot(int enemyType) {
    phone.call("spawnEnemy", enemyType, 100, 100, 5);
    phone.set("enemyHp", 0, 2);
    phone.call("spawnEffect", 0, 0, 0, 100, 100);
    phone.call("updateEffects");
  }

  @Test
  public void shotsHitOnceAndPowerDoublesTheDamage() {
    phone.set("powerActive", false);
    phone.set("bossDefeated", false);
    int score = phone.getInt("score");
    shoot(10);
    assertEquals(1, phone.getInt("enemyHp", 0));
    assertTrue(phone.is("enemyActive", 0));
    assertFalse(phone.is("effectActive", 0));
    clearField();
    phone.set("powerActive", true);
    shoot(10);
    assertFalse(phone.is("enemyActive", 0));
    // Over both shots the score rises by 200, and the kill releases the drop.
    assertEquals(score + 200, phone.getInt("score"));
    assertTrue(phone.is("itemActive", 0));
    assertFalse(phone.is("bossDefeated"));
    clearField();
    shoot(15);
    // Type 15 sets both boss flags, while type 10 left bossDefeated false.
    assertTrue(phone.is("bossDefeated"));
    assertTrue(phone.is("finalBossKilled"));
    phone.set("powerActive", false);
  }

  @Test
  public void eachDropTypeGivesItsItem() {
    String[] counts = {"blastCount", "freezeCount", "killAllCount", "speedCount", "powerCount", "beastCount"};
    phone.set("playerX", 100);
    phone.set("playerY", 100);
    // Each drop is placed on the player: types 1 to 6 add a charge to the count at index type - 1,
    // 7 fills both bars to 11, 9 the rider bar, 10 the player bar, and 8 none of these.
    for(int type = 1; type <= 10; ++type) {
      phone.set("playerHealth", 5);
      phone.set("riderHealth", 5);
      int[] before = new int[counts.length];
      for(int i = 0; i < counts.length; ++i) {
        before[i] = ((Number)phone.get(counts[i])).intValue();
      }
      phone.set("itemType", 0, type);
      phone.set("itemActive", 0, true);
      phone.set("itemX", 0, 100);
      phone.set("itemY", 0, 100);
      phone.call("collectDrops");
      assertFalse(phone.is("itemActive", 0));
      assertEquals(0, phone.getInt("itemType", 0));
      for(int i = 0; i < counts.length; ++i) {
        assertEquals(counts[i], before[i] + (type == i + 1 ? 1 : 0), ((Number)phone.get(counts[i])).intValue());
      }
      assertEquals("player bar, type " + type, type == 7 || type == 10 ? 11 : 5, phone.getInt("playerHealth"));
      assertEquals("rider bar, type " + type, type == 7 || type == 9 ? 11 : 5, phone.getInt("riderHealth"));
    }
    // Nothing is collected without health; the drop climbs, then falls off the screen.
    phone.set("playerHealth", 0);
    phone.set("itemType", 0, 1);
    phone.set("itemActive", 0, true);
    phone.call("collectDrops");
    // Without health the drop is not collected and climbs 5 pixels, from 100 to 95.
    assertEquals(95, phone.getInt("itemY", 0));
    phone.call("collectDrops");
    phone.call("collectDrops");
    // Two more calls bring it back to 95, turning from climbing to falling.
    assertEquals(95, phone.getInt("itemY", 0));
    phone.set("itemY", 0, 326);
    phone.call("collectDrops");
    assertFalse(phone.is("itemActive", 0));
  }

  @Test
  public void theSaveIsOneRecordOfOneByte() throws Exception {
    assertFalse((Boolean)phone.call("hasSavedGame"));
    phone.set("stage", 3);
    phone.call("saveStage");
    assertTrue((Boolean)phone.call("hasSavedGame"));
    phone.set("stage", 2);
    phone.call("saveStage");
    RecordStore store = RecordStore.openRecordStore("lzjy_rms", false);
    // Saving again rewrites record 1 instead of adding a record, so there is one record holding
    // the single byte 2.
    assertEquals(1, store.getNumRecords());
    assertArrayEquals(new byte[]{2}, store.getRecord(1));
    store.closeRecordStore();
    phone.call("loadStage");
    assertEquals(2, phone.getInt("savedStage"));
  }

  @Test
  public void aDirectionKeyClearsItsOpposite() {
    // The opposite pairs are the digit keys 2/8, 4/6, 1/9 and 3/7, plus LEFT/RIGHT and UP/DOWN,
    // which set the same bits as 4/6 and 2/8.
    int[][] pairs = {{50, 56}, {52, 54}, {49, 57}, {51, 55}, {Phone.LEFT, Phone.RIGHT}, {Phone.UP, Phone.DOWN}};
    int[][] bits = {{0x40000, 0x1000000}, {0x100000, 0x400000}, {0x20000, 0x2000000}, {0x80000, 0x800000},
        {0x100000, 0x400000}, {0x40000, 0x1000000}};
    for(int i = 0; i < pairs.length; ++i) {
      phone.call("keyPressed", pairs[i][0]);
      phone.call("keyPressed", pairs[i][1]);
      int flags = phone.getInt("keyFlags");
      assertEquals(0, flags & bits[i][0]);
      assertEquals(bits[i][1], flags & bits[i][1]);
      phone.call("keyPressed", pairs[i][0]);
      assertEquals(0, phone.getInt("keyFlags") & bits[i][1]);
      phone.call("keyReleased", pairs[i][0]);
      // Pressing the first key again cleared the second's bit, so releasing the first leaves no
      // flag set.
      assertEquals(0, phone.getInt("keyFlags"));
    }
  }
}
