import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The stages and the save on one MIDlet, in steps that build on each other: stage clear (job 13),
 * game over (14), continue (4), the last boss (13), start over (5).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
  private static Phone phone;

  @BeforeClass
  public static void start() throws Exception {
    phone = Phone.atMenu();
  }

  /** Puts the stage's boss, down to its last hit point, above the player and shoots it. */
  private static void shootBoss(int type) throws Exception {
    phone.clearField();
    phone.call("spawnEnemy", type, phone.getInt("playerX") - 30, phone.getInt("playerY") - 160, 0);
    phone.set("enemyHp", 0, 1);
    phone.set("skillCooldown", 0);
    phone.press(51);
    assertTrue(phone.until(() -> phone.is("bossDefeated")));
    phone.clearField();
  }

  @Test
  public void step1StageClearLoadsTheNextStage() throws Exception {
    phone.press(Phone.SELECT);
    phone.waitState(8);
    shootBoss(13);
    phone.ticks(10);
    assertEquals(8, phone.state());
    phone.waitState(15);
    phone.press(Phone.LEFT_SOFT);
    phone.waitState(8);
    assertEquals(2, phone.getInt("stage"));
    assertEquals(2, phone.savedStage());
  }

  @Test
  public void step2GameOverReturnsToTheMenuOfferingContinue() throws Exception {
    phone.clearField();
    phone.set("playerHealth", 0);
    phone.until(() -> phone.getInt("invulnTimer") == 0);
    phone.call("spawnEnemy", 5, phone.getInt("playerX") + 5, phone.getInt("playerY") + 5, 0);
    assertTrue(phone.until(() -> phone.is("gameOver")));
    phone.ticks(40);
    assertEquals(8, phone.state());
    phone.waitState(2);
    assertTrue(phone.is("hasSave"));
    assertEquals(0, phone.getInt("menuIndex"));
    phone.press(Phone.LEFT);
    assertEquals(6, phone.getInt("menuIndex"));
    phone.press(Phone.RIGHT);
    assertEquals(0, phone.getInt("menuIndex"));
  }

  @Test
  public void step3ContinuePlaysTheSavedStage() throws Exception {
    phone.press(Phone.LEFT_SOFT);
    assertEquals(7, phone.state());
    phone.waitState(8);
    assertEquals(2, phone.getInt("stage"));
    assertFalse(phone.is("hasSave"));
  }

  @Test
  public void step4LastBossLeadsToTheFinalScreen() throws Exception {
    shootBoss(14);
    phone.waitState(15);
    phone.press(53);
    phone.waitState(8);
    assertEquals(3, phone.getInt("stage"));
    shootBoss(15);
    phone.waitState(9);
    phone.press(Phone.LEFT_SOFT);
    assertEquals(2, phone.state());
    assertFalse(phone.is("inSubMenu"));
  }

  @Test
  public void step5StartOverAsksThenStartsAtStageOne() throws Exception {
    phone.press(53);
    phone.waitState(8);
    // Back to the main menu through the in-game menu's last entry, which finds the save.
    phone.press(Phone.LEFT_SOFT);
    phone.press(Phone.UP);
    phone.press(Phone.LEFT_SOFT);
    phone.press(Phone.LEFT_SOFT);
    assertEquals(2, phone.state());
    phone.press(54);
    phone.press(Phone.LEFT_SOFT);
    assertEquals(90, phone.state());
    phone.press(Phone.LEFT_SOFT);
    assertEquals(2, phone.state());
    assertTrue(phone.is("hasSave"));
    assertEquals(1, phone.getInt("menuIndex"));
    phone.press(Phone.LEFT_SOFT);
    assertEquals(90, phone.state());
    // The last continue loaded stage 2; yes starts over at stage 1 all the same.
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(7, phone.state());
    phone.waitState(8);
    assertEquals(1, phone.getInt("stage"));
    assertFalse(phone.is("hasSave"));
  }
}
