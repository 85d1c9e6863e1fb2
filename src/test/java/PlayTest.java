/*
 * Plays stage 1 on one shared MIDlet, with tests run in name order, so each job starts from the
 * game the last one left. Most jobs first call clearField, which holds the stage script and frees
 * the enemy, bullet, item and effect slots, so only what the job places acts. Some jobs put back
 * the health, timers or charges they changed, so later jobs start from known values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage 1 on one MIDlet in job order: a new game, play, items, pause, the in-game menu, and a
 * call that hides the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
  private static Phone phone;

  @BeforeClass
  public static void start() throws Exception {
    phone = Phone.atMenu();
  }

  /**
   * Counts the 20 effect slots that are active and of the given type; type 0 is what the fire key
   * adds in job06b.
   */
  private static int activeEffects(int type) {
    int count = 0;
    for(int i = 0; i < 20; ++i) {
      if(phone.is("effectActive", i) && phone.getInt("effectType", i) == type) {
        ++count;
      }
    }
    return count;
  }

  @Test
  public void job03NewGamePlaysStageOneAndSavesIt() throws Exception {
    phone.press(53);
    assertEquals(7, phone.state());
    phone.waitState(8);
    assertEquals(1, phone.getInt("stage"));
    assertTrue(phone.getInt("stageBannerTimer") > 0);
    assertEquals(1, phone.savedStage());
  }

  @Test
  public void job06aKeysMoveThePlayerWithinTheScreen() throws Exception {
    phone.clearField();
    int x = phone.getInt("playerX");
    // Key 6 moves right, and holding RIGHT for 40 ticks pins x at the right limit of 202.
    phone.hold(54, 3);
    assertTrue(phone.getInt("playerX") > x);
    phone.hold(Phone.RIGHT, 40);
    assertEquals(202, phone.getInt("playerX"));
    // Key 2 held for 60 ticks pins y at the top, 0; keys 4 and DOWN then move the player back off
    // the limits.
    phone.hold(50, 60);
    assertEquals(0, phone.getInt("playerY"));
    phone.hold(52, 3);
    assertTrue(phone.getInt("playerX") < 202);
    phone.hold(Phone.DOWN, 3);
    assertTrue(phone.getInt("playerY") > 0);
  }

  @Test
  public void job06bFireCostsRiderPointsAndStopsWithoutThem() throws Exception {
    phone.clearField();
    phone.set("playerY", 240);
    for(int i = 0; i < 4; ++i) {
      phone.press(51);
      if(i == 0) {
        assertEquals(1, activeEffects(0));
      }
    }
    phone.tick();
    assertEquals(10, phone.getInt("riderHealth"));
    phone.set("riderHealth", 0);
    phone.set("skillCooldown", 0);
    // With the rider bar empty and the cooldown cleared, 20 ticks pass so that no earlier shot is
    // still active when the last press is counted.
    phone.ticks(20);
    phone.press(51);
    assertEquals(0, activeEffects(0));
    phone.set("riderHealth", 11);
  }

  @Test
  public void job06cSwordSlashCancelsBullets() throws Exception {
    phone.clearField();
    int x = phone.getInt("playerX");
    int y = phone.getInt("playerY");
    // A still bullet just right of and above the player, within reach of the key 9 slash.
    phone.call("spawnBullet", 0, x + 20, y - 5, 0, 0);
    phone.set("skillCooldown", 0);
    phone.press(57);
    assertFalse(phone.is("bulletActive", 0));
    assertTrue(phone.is("bulletHit", 0));
  }

  @Test
  public void job06dScriptSpawnsAndEnemiesMoveAndFire() throws Exception {
    phone.clearField();
    phone.set("playerX", 0);
    int spawned = phone.getInt("enemiesSpawned");
    // Entry 2 of stage 1 is formation 1: two enemies of type 1 coming down and aiming.
    phone.set("scriptIndex", 2);
    phone.set("scriptDelay", 1);
    phone.tick();
    phone.tick();
    assertEquals(spawned + 2, phone.getInt("enemiesSpawned"));
    assertEquals(3, phone.getInt("scriptIndex"));
    int y = phone.getInt("enemyY", 0);
    // clearField freed every bullet, so slot 0 turning active means an enemy fired.
    assertTrue(phone.until(() -> phone.is("bulletActive", 0)));
    assertTrue(phone.getInt("enemyY", 0) > y);
    phone.ticks(12);
    // Entry 3 waits out its own delay within 12 more ticks, which moves the index to 4.
    assertEquals(4, phone.getInt("scriptIndex"));
  }

  @Test
  public void job06eContactCostsHealthAndBlinks() throws Exception {
    phone.clearField();
    int health = phone.getInt("playerHealth");
    phone.call("spawnEnemy", 5, phone.getInt("playerX") + 5, phone.getInt("playerY") + 5, 0);
    assertTrue(phone.until(() -> phone.getInt("invulnTimer") > 0));
    assertEquals(health - 1, phone.getInt("playerHealth"));
    phone.clearField();
    phone.until(() -> phone.getInt("invulnTimer") == 0);
  }

  @Test
  public void job06fKillScoresAndDropIsPickedUp() throws Exception {
    phone.clearField();
    phone.set("playerX", 100);
    phone.set("playerY", 240);
    int score = phone.getInt("score");
    int freeze = phone.getInt("freezeCount");
    // A type-1 enemy 12 pixels right of and 90 above the player, dropping type 2, which
    // collectDrops turns into a freeze charge.
    phone.call("spawnEnemy", 1, 112, 150, 2);
    phone.set("skillCooldown", 0);
    phone.press(51);
    assertTrue(phone.until(() -> !phone.is("enemyActive", 0)));
    assertEquals(score + 100, phone.getInt("score"));
    assertTrue(phone.is("itemActive", 0));
    // No key is needed here; the drop is collected within until's 300 ticks.
    assertTrue(phone.until(() -> phone.getInt("freezeCount") == freeze + 1));
    assertFalse(phone.is("itemActive", 0));
  }

  @Test
  public void job07ItemOverlayPicksAndKeyZeroUses() throws Exception {
    phone.clearField();
    // Key 5 during play opens the item overlay, state 20, which has eight entries: LEFT from 0
    // wraps to 7, and key 6 from 7 wraps to 0.
    phone.press(53);
    assertEquals(20, phone.state());
    phone.press(Phone.LEFT);
    assertEquals(7, phone.getInt("menuIndex"));
    phone.press(54);
    assertEquals(0, phone.getInt("menuIndex"));
    phone.press(Phone.RIGHT);
    // RIGHT then SELECT picks entry 1, the freeze item, and returns to play with menuIndex still
    // at 1.
    phone.press(Phone.SELECT);
    assertEquals(8, phone.state());
    assertEquals(1, phone.getInt("menuIndex"));
    int charges = phone.getInt("freezeCount");
    phone.press(48);
    assertTrue(phone.is("freezeActive"));
    assertEquals(charges - 1, phone.getInt("freezeCount"));
  }

  @Test
  public void job07bEachItemSpendsAChargeAndActs() throws Exception {
    // Both arrays are indexed by item number; item 6 has no flag to check, because it refills both
    // bars instead.
    String[] charges = {"blastCount", "freezeCount", "killAllCount", "speedCount", "powerCount", "beastCount", "holyCount", "stealthCount"};
    String[] flags = {"blastActive", "freezeActive", "killAllActive", "speedActive", "powerActive", "beastActive", null, "stealthActive"};
    phone.set("speedCount", 1);
    for(int item = 0; item < 8; ++item) {
      phone.clearField();
      phone.set("menuIndex", item);
      phone.set("playerHealth", 5);
      phone.set("riderHealth", 3);
      // The blast and kill-all hit every enemy on the field.
      phone.call("spawnEnemy", 4, 20, 100, 0);
      phone.call("spawnBullet", 0, 20, 20, 0, 0);
      // The count is read through Number, so the check holds whatever integer type each count
      // field has.
      int charge = ((Number)phone.get(charges[item])).intValue();
      phone.call("keyPressed", 48);
      phone.tick();
      phone.tick();
      assertEquals(charges[item], charge - 1, ((Number)phone.get(charges[item])).intValue());
      if(flags[item] != null && item != 2) {
        assertTrue(flags[item], phone.is(flags[item]));
      }
      if(item == 0 || item == 2) {
        assertFalse(phone.is("enemyActive", 0));
      }
      if(item == 0) {
        assertFalse(phone.is("bulletActive", 0));
      }
      if(item == 6) {
        assertEquals(11, phone.getInt("playerHealth"));
        assertEquals(11, phone.getInt("riderHealth"));
      }
      phone.call("keyReleased", 48);
    }
    // Zeroing the timers lets the timed items run out on the next ticks; job08 still waits for
    // freezeActive to clear.
    for(String timer : new String[]{"freezeTimer", "speedTimer", "powerTimer", "beastTimer", "stealthTimer"}) {
      phone.set(timer, 0);
    }
    phone.set("playerHealth", 11);
  }

  @Test
  public void job08PauseStopsPlayAndMusic() throws Exception {
    phone.clearField();
    // Frozen enemies would not move either.
    phone.until(() -> !phone.is("freezeActive"));
    // A type-1 enemy at the top edge with no drop, so it moves down while play runs.
    phone.call("spawnEnemy", 1, 50, 0, 0);
    phone.press(Phone.RIGHT_SOFT);
    assertTrue(phone.is("paused"));
    assertEquals(Player.PREFETCHED, phone.player().getState());
    int y = phone.getInt("enemyY", 0);
    phone.ticks(3);
    assertEquals(y, phone.getInt("enemyY", 0));
    phone.press(Phone.RIGHT_SOFT);
    assertFalse(phone.is("paused"));
    assertEquals(Player.STARTED, phone.player().getState());
    phone.ticks(2);
    assertTrue(phone.getInt("enemyY", 0) > y);
  }

  @Test
  public void job09InGameMenu() throws Exception {
    phone.clearField();
    // The left soft key in play opens the in-game menu, which reuses state 2 with inSubMenu set.
    phone.press(Phone.LEFT_SOFT);
    assertEquals(2, phone.state());
    assertTrue(phone.is("inSubMenu"));
    // help
    phone.press(56);
    phone.press(Phone.LEFT_SOFT);
    assertEquals(10, phone.state());
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(2, phone.state());
    // sound off and on again
    phone.press(Phone.DOWN);
    phone.press(Phone.SELECT);
    // The array is fetched once, so the second check needs the game to rewrite entry 2 of this
    // same array rather than replace it.
    String[] items = (String[])phone.get("menuItems");
    assertEquals("\u58f0\u97f3\u5f00", items[2]);
    assertEquals(Player.PREFETCHED, phone.player().getState());
    phone.press(Phone.LEFT_SOFT);
    assertEquals("\u58f0\u97f3\u5173", items[2]);
    assertEquals(Player.STARTED, phone.player().getState());
    // about
    phone.press(Phone.DOWN);
    phone.press(Phone.LEFT_SOFT);
    assertEquals(5, phone.state());
    phone.press(Phone.RIGHT_SOFT);
    // resume, wrapping up from entry 0 to the last entry and back
    for(int i = 0; i < 4; ++i) {
      // From entry 3, four presses of key 2 pass 2, 1 and 0, then wrap to 4, the last of five
      // entries.
      phone.press(50);
    }
    assertEquals(4, phone.getInt("submenuIndex"));
    phone.press(Phone.DOWN);
    assertEquals(0, phone.getInt("submenuIndex"));
    phone.press(Phone.LEFT_SOFT);
    assertEquals(8, phone.state());
    // return to the main menu: declined, then confirmed
    phone.press(Phone.LEFT_SOFT);
    // Key 2 from entry 0 wraps to the last entry, whose left soft key asks in state -2.
    phone.press(50);
    phone.press(Phone.LEFT_SOFT);
    assertEquals(-2, phone.state());
    // Here the right soft key declines and leaves the menu on entry 4; the left soft key below
    // confirms.
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(2, phone.state());
    assertTrue(phone.is("inSubMenu"));
    assertEquals(4, phone.getInt("submenuIndex"));
    phone.press(Phone.LEFT_SOFT);
    phone.press(Phone.LEFT_SOFT);
    assertEquals(2, phone.state());
    assertFalse(phone.is("inSubMenu"));
    // The return to the main menu leaves a save behind, which job17 continues from.
    assertTrue(phone.is("hasSave"));
  }

  @Test
  public void job17CallHidesAndShowsTheGame() throws Exception {
    // Continue from the save of stage 1.
    phone.press(Phone.SELECT);
    phone.waitState(8);
    Player before = phone.player();
    Display display = Display.getDisplay(phone.midlet);
    // Showing another Displayable hides the canvas, as an incoming call would; the game closes its
    // player and pauses.
    display.setCurrent(new Form("call"));
    assertTrue(phone.until(() -> before.getState() == Player.CLOSED));
    assertTrue(phone.is("paused"));
    display.setCurrent(phone.canvas);
    phone.waitState(2);
    assertTrue(phone.is("inSubMenu"));
    // A second call while the player is still closed, then sound off and on and resume.
    display.setCurrent(new Form("call"));
    phone.ticks(2);
    display.setCurrent(phone.canvas);
    assertTrue(phone.until(() -> display.getCurrent() == phone.canvas));
    phone.ticks(2);
    // Entry 2 is sound: it goes off, then on again, and two UP presses from 2 then reach entry 0,
    // resume.
    phone.set("submenuIndex", 2);
    phone.press(Phone.LEFT_SOFT);
    assertFalse(phone.is("musicEnabled"));
    phone.press(Phone.LEFT_SOFT);
    phone.press(Phone.UP);
    phone.press(Phone.UP);
    phone.press(Phone.LEFT_SOFT);
    assertEquals(8, phone.state());
    // The second call came after play had left pause, so play is paused again.
    assertTrue(phone.is("paused"));
    phone.press(Phone.RIGHT_SOFT);
    phone.tick();
    // Resuming builds a new player in place of the one the first call closed.
    assertNotSame(before, phone.player());
    assertEquals(Player.STARTED, phone.player().getState());
  }
}
