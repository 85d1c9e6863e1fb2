/*
 * Runs a vertical-scrolling shooter on a fixed 240x320 canvas. The constructor starts one thread
 * whose run loop advances the current gameState at most once every frameDelay milliseconds, then
 * calls handleInput and repaint, while paint draws whatever that state shows. Key callbacks only
 * raise static flags and set bits in keyFlags, and handleInput consumes them on the game thread,
 * so input takes effect at the next tick. During play (state 8) effects, drops, bullets and
 * enemies live in parallel fixed-size arrays indexed by slot, enemies come from per-stage scripts,
 * and a boss death or game over moves to another screen. Images load lazily in the loading states
 * 0 and 7, the stage number is kept in a record store, and the MIDI player is rebuilt after the
 * canvas has been hidden.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable for its own game thread and CommandListener with an empty commandAction.
 * Most of the game state is held in static fields, so every instance of the class shares it.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
  private Image helpImage;
  /**
   * Top of the intro text drawn in state 22. run lowers it by 5 on every second tick until it
   * reaches -350, whatever the state, so from 220 it takes 114 steps, which is 228 ticks.
   */
  private int scrollY = 220;
  /**
   * Help body in which '\n' marks line breaks. wrapText splits it into helpLines whenever the help
   * screen opens, and each '\n' ends a line there.
   */
  private String helpText = "[\u952e\u4f4d\u63a7\u5236]\n\u5728\u83dc\u5355\u4e2d\uff0c\u5de6\u8f6f\u952e\u548cOK\u952e\uff0c\u4ee5\u53ca5\u952e\u5177\u6709\u786e\u5b9a\u529f\u80fd\uff0c\u53f3\u8f6f\u952e\u5177\u6709\u8fd4\u56de\u529f\u80fd\u3002\u5728\u6e38\u620f\u4e2d\uff0c\u5de6\u8f6f\u952e\u8fd4\u56de\u4e3b\u83dc\u5355\u63a7\u5236\u754c\u9762\uff0c\u53f3\u8f6f\u952e\u53ef\u4ee5\u6682\u505c\u6e38\u620f\uff0c\u518d\u6b21\u6309\u53f3\u8f6f\u952e\u53ef\u4ee5\u8fd4\u56de\u6e38\u620f\u3002\n\u64cd\u7eb5\u4e3b\u89d2\u65f6\uff1a2\u6216\u4e0a\uff1a\u5411\u4e0a\u79fb\u52a8\uff1b4\u6216\u5de6\uff1a\u5411\u5de6\u79fb\u52a8;6\u6216\u53f3\uff1a\u5411\u53f3\u79fb\u52a8\uff1b8\u6216\u4e0b\uff1a\u5411\u4e0b\u79fb\u52a8\uff1b5\u6216\u786e\u8ba4\uff1a\u8c03\u51fa\u9053\u5177\uff1b0\uff1a\u4f7f\u7528\u9053\u5177\uff1b3\uff1a\u706b\u9f99\u653b\u51fb;9:\u795e\u5251\u653b\u51fb\u3002\n[\u6e38\u620f\u73a9\u6cd5]\n\u5de6\u4e0b\u89d2\u8840\u6761\u4e3a\u4e3b\u89d2\u4f53\u529b\uff0c\u53f3\u4e0b\u89d2\u8840\u6761\u4e3a\u5750\u9a91\u4f53\u529b\u3002\u706b\u9f99\u653b\u51fb\u6d88\u8017\u5750\u9a91\u4f53\u529b\uff0c\u53ef\u4ee5\u8fdc\u7a0b\u653b\u51fb\uff0c\u5750\u9a91\u65e0\u4f53\u529b\u65f6\u4e0d\u80fd\u4f7f\u7528\u3002\u795e\u5251\u653b\u51fb\u4e3a\u8fd1\u8eab\u653b\u51fb\uff0c\u53ef\u4ee5\u6d88\u51cf\u654c\u4eba\u5b50\u5f39\u3002\n[\u9053\u5177\u6982\u8ff0]\n\u56de\u590d\u9053\u5177\u5206\u4e3a\u6062\u590d\u4e3b\u89d2\u4f53\u529b\u548c\u6062\u590d\u5750\u9a91\u4f53\u529b\uff0c\u4f7f\u7528\u9053\u5177\u6709\u516b\u79cd\uff0c\u5206\u522b\u4e3a\uff1a1\uff1a\u9ed1\u6697\u79d8\u672f\uff1b2\uff1a\u5b9a\u6d77\u795e\u9488\uff1b3\uff1a\u9ed1\u6697\u7206\u672f\uff1b4\uff1a\u901f\u5ea6\u52a0\u500d\uff1b5\uff1a\u529b\u91cf\u52a0\u500d\uff1b6\uff1a\u53ec\u5524\u9b54\u517d\uff1b7\uff1a\u5168\u6ee1\u6062\u590d\uff1b8\uff1a\u4e3b\u89d2\u9690\u8eab\u3002";
  private String introText = "\u5de6\u8f6f\u952e\u5f00\u59cb\u6e38\u620f\u3002\u897f\u5143327\u5e74\uff0c\u827e\u6cfd\u62c9\u601d\u5927\u9646\u7684\u4e0a\u7a7a\u51fa\u73b0\u4e86\u4e00\u4e2a\u602a\u5f02\u9ed1\u6d1e,\u4ece\u9ed1\u6d1e\u4e2d\u51fa\u73b0\u4e86\u8bb8\u591a\u4e16\u754c\u4e0a\u6ca1\u6709\u7684\u9b54\u7269,\u901a\u8fc7\u667a\u8005\u4eec\u7684\u5224\u65ad,\u662f\u6709\u90aa\u6076\u4e4b\u4eba\u5f00\u542f\u4e86\u4eba\u754c\u4e0e\u9b54\u754c\u8fde\u63a5\u7684\u901a\u9053,\u5984\u60f3\u901a\u8fc7\u5229\u7528\u9b54\u7269\u6765\u8fbe\u5230\u6bc1\u706d\u4e16\u754c\u7684\u76ee\u7684.\u56e0\u6b64\u5927\u9646\u4e0a\u7684\u5404\u56fd\u7eb7\u7eb7\u6d3e\u51fa\u81ea\u5df1\u56fd\u5bb6\u6700\u5f3a\u7684\u519b\u56e2\u4e0e\u9b54\u7269\u4eec\u8fdb\u884c\u6218\u6597\u4e0e\u4fdd\u536b\u81ea\u5df1\u7684\u5bb6\u56ed.\u6211\u4eec\u7684\u4e3b\u89d2\u5c31\u662f\u98ce\u66b4\u57ce\u7687\u5bb6\u9a91\u58eb\u56e2\u7684\u56e2\u957f,\u4ed6\u5c06\u5e26\u9886\u4ed6\u624b\u4e0b\u7684\u9f99\u9a91\u58eb\u4eec\u8fdb\u884c\u4e00\u573a\u4e0e\u9b54\u7269\u7684\u751f\u6b7b\u5927\u6218...";
  private Image demoImage;
  private Image introImage;
  /**
   * musicPlaying records whether the play loop has already started the current player. midiLoaded
   * records whether musicPlayer holds an open player. hideNotify clears both after closing the
   * player, and the play branch of run then rebuilds and restarts it.
   */
  private boolean musicPlaying = true;
  private boolean midiLoaded = true;
  /**
   * Each usable item has a count of how many the player holds and, for the timed ones, a timer in
   * ticks plus an active flag. The play tick decrements every timer once and clears the flag at 0.
   * newGame sets freezeCount to 2 and most other counts to 1.
   */
  private int holyCount;
  private Image powerupImage;
  private int powerCount;
  private int powerTimer;
  private boolean powerActive;
  private int stealthCount;
  private int stealthTimer;
  private boolean stealthActive;
  private Image dismissImage;
  private Image diseffectImage;
  /**
   * Counter for the two beast sprites in drawPlayer. It advances once per repaint and wraps after
   * 7, so each frame shows for about three repaints.
   */
  private int beastFrame;
  private boolean beastActive;
  private int beastCount;
  private int beastTimer;
  /**
   * One background per stage. State 7 loads the current stage's image and nulls the earlier ones
   * so that their memory can be collected.
   */
  private Image[] bgImages = new Image[4];
  private Image beastImage;
  /**
   * Drop slots share their index with the enemy slot that carries them. itemType is written when
   * the enemy spawns, but itemActive, the position and itemState only when the enemy is destroyed.
   * spawnEnemy does not reuse an index while its itemType is nonzero, so a carried drop reserves
   * its slot until collectDrops or resetLevel zeroes it.
   */
  private int[] itemState = new int[20];
  private int[] itemX = new int[20];
  private int[] itemY = new int[20];
  private boolean[] itemActive = new boolean[20];
  private int[] itemType = new int[20];
  /**
   * Edge flags raised by keyPressed for keys 3 and 9. handleInput clears each one after a single
   * attack, so holding the key does not repeat the attack.
   */
  private boolean fireKeyPressed;
  private boolean swordKeyPressed;
  /**
   * Right-hand bar, from 0 to 11. Every fire attack is counted in fireShotCount; once that count
   * exceeds 3 the play tick resets it and removes one point. Four fire attacks therefore cost one
   * point, and no fire attack can start at 0.
   */
  private int riderHealth;
  private int fireShotCount;
  private Image dragonImage;
  private Image barIcon;
  private boolean speedActive;
  private int speedTimer;
  private int speedCount;
  /**
   * Position where the freeze item was used. drawSkillEffects anchors the seal animation there, so
   * the seal stays put while the player moves.
   */
  private int sealX;
  private int sealY;
  private Image sealImage;
  private boolean freezeActive;
  private int freezeCount;
  private int freezeTimer;
  /**
   * Player position when the blast item was used. The blast images are drawn centred 18 pixels to
   * the right of this point.
   */
  private int blastX;
  private int blastY;
  private int killAllCount;
  private int blastFrame;
  /**
   * Raised by key 0 and consumed by handleInput, which spends one of the item selected by
   * menuIndex. keyReleased also clears it.
   */
  private boolean useItemPressed;
  /**
   * Counts repaints of the item screen. The arrow positions switch at 3 and at 6, and the counter
   * then starts again.
   */
  private int menuSwordFrame = 0;
  private Image frameImage;
  private Image numberImage;
  private Image swordImage;
  private Image leanImage;
  /**
   * Set when OK opens the item screen. Select and OK close the screen only while it is set.
   */
  private boolean itemMenuOpen;
  private Image playerImage;
  private Image[] itemImages = new Image[10];
  private Image[] skillIcons = new Image[8];
  /**
   * Per-effect animation counters. drawEffects advances them, so their speed follows repaints
   * rather than ticks, and spawnEffect resets both for a new shot.
   */
  private int[] effectFrame = new int[20];
  private int[] effectFrame2 = new int[20];
  /**
   * Set when an enemy of type 15 dies. Once the boss delay has run out, it chooses the all-clear
   * screen 9 instead of the stage-clear screen 15.
   */
  private boolean finalBossKilled;
  private Image[] playerExplosionImages = new Image[6];
  private Image lifeIcon;
  private Image barBackground;
  private int[] savedValues = new int[20];
  private boolean levelFlag;
  /**
   * Repaint counter for the six explosion images shown when the player loses the last health
   * point.
   */
  private int playerExplosionFrame = 0;
  private Image menuFontImage;
  private Image arrowImage;
  /**
   * While true, run skips the whole play update but handleInput still runs. The back key toggles
   * it, and hideNotify and showNotify set it.
   */
  private boolean paused = false;
  /**
   * Flipped on every repaint of the title menu, so the two arrows beside the selected entry show
   * on every other repaint.
   */
  private boolean blinkOn;
  /**
   * Ticks counted by run in every state. The entry state 6 uses it to choose between the loading
   * screen and the title.
   */
  private int frameCount = 0;
  private Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  /**
   * Chooses which menu state 2 shows. False gives the title menu, driven by menuIndex; true gives
   * the in-game menu, driven by submenuIndex. Select during play sets it, and the branches that go
   * back to the title clear it.
   */
  private boolean inSubMenu;
  private InputStream midiStream;
  private static Player musicPlayer;
  /**
   * The player's music setting, taken from GameConfig. Every start of musicPlayer checks it, and
   * each toggle stops or restarts the player.
   */
  private boolean musicEnabled = GameConfig.musicDefault;
  /**
   * playerDead is set on game over and stops the explosion. playerExplosionActive starts the
   * explosion when the last point goes, and drawPlayer clears it after the sixth image.
   */
  private boolean playerDead = false;
  private boolean playerExplosionActive = true;
  /**
   * One sprite-animation counter per enemy slot for each enemy type. Only drawEnemies advances
   * them. Types 1 and 9 share animFrame1, and types 14 and 15 share animFrame13.
   */
  private int[] animFrame1 = new int[20];
  private int[] animFrame2 = new int[20];
  private int[] animFrame3 = new int[20];
  private int[] animFrame4 = new int[20];
  private int[] animFrame5 = new int[20];
  private int[] animFrame6 = new int[20];
  private int[] animFrame7 = new int[20];
  private int[] animFrame8 = new int[20];
  private int[] animFrame9 = new int[20];
  private int[] animFrame10 = new int[20];
  private int[] animFrame11 = new int[20];
  private int[] animFrame12 = new int[20];
  private int[] animFrame13 = new int[20];
  private boolean[] stateVisited = new boolean[9];
  private Image[] enemyExplosionImages = new Image[3];
  private Image[] blastImages = new Image[6];
  private byte blastCount = 1;
  private boolean blastActive;
  private boolean killAllActive;
  /**
   * Two offsets per stage, indices 0-1 for stage 1, 2-3 for stage 2, 4-5 for stage 3 and 6-7 for
   * stage 4. Each holds the position of one of the two stacked copies of the scrolling background.
   */
  private int[] bgScrollOffsets = new int[10];
  private MainMidlet midlet;
  private Thread gameThread;
  private Random random;
  /**
   * Set to 240 and 320 in the constructor, not read from the device. Nearly all layout assumes
   * that size.
   */
  private int screenWidth;
  private int screenHeight;
  /**
   * Height of the default font, used to place the soft-key labels and the wait text in state 7.
   */
  private int fontHeight = Font.getDefaultFont().getHeight();
  /**
   * Forty entries scaled by 10. Index 0 holds cos 10, index 8 holds 0, index 16 holds -10 and
   * index 24 holds 0, and entries 32 to 39 repeat entries 0 to 7. Callers multiply an entry and
   * divide by 10, so cosTable[16] * 6 / 10 gives -6.
   */
  private static int[] cosTable = {10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8, -7, -6, -3,
      -2, 0, 2, 3, 6, 7, 8, 9, 10, 10, 10, 9, 8, 7, 6, 3, 2};
  /**
   * Companion of cosTable with the same indexing: index 0 holds 0, index 8 holds -10, index 16
   * holds 0 and index 24 holds 10. The bosses use it as the horizontal part of bullet velocities,
   * so index 16 gives a straight vertical shot.
   */
  private static int[] sinTable = {0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8, -7, -6, -3, -2, 0, 2, 3, 6, 7, 8, 9,
      10, 10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10};
  /**
   * Current screen. paint, run, handleInput and updateSoftKeyLabels all switch on it. setState is
   * the usual way to change it and also resets menuIndex, stateTimer and frameDelay and refreshes
   * the labels; a few branches assign it directly and skip those steps.
   */
  private static int gameState;
  /**
   * Minimum time in milliseconds between two ticks of run. setState always puts it back to 100.
   */
  private static int frameDelay;
  /**
   * Ticks since the last setState. The loading states 0 and 7 use it to pace image loading and to
   * size their progress bars.
   */
  private static int stateTimer;
  /**
   * One bit per held key: 0x40000 for 2, 0x100000 for 4, 0x400000 for 6, 0x1000000 for 8, 0x20000
   * for 1, 0x80000 for 3, 0x800000 for 7, 0x2000000 for 9, 0x200000 for 5 and 0x10000 for 0.
   * Pressing a key also clears the bit of the key opposite it on the keypad (2 and 8, 4 and 6, 1
   * and 9, 3 and 7), so two opposites are never set together.
   */
  private static int keyFlags;
  private static int gameAction;
  /**
   * One-shot flags raised by the key callbacks and handled and cleared by handleInput once per
   * tick. Select and back return straight after being handled, so the remaining flags wait for the
   * next tick.
   */
  private static boolean selectPressed;
  private static boolean backPressed;
  private static boolean okPressed;
  private static boolean upPressed;
  private static boolean downPressed;
  private static boolean leftPressed;
  private static boolean rightPressed;
  /**
   * Ticks spent in state 1; setState resets it on entry, and run moves on to the title at 20.
   */
  private static int introTimer;
  /**
   * Counts play ticks after a boss dies. At 15 the play tick frees the boss image and leaves the
   * stage.
   */
  private static int bossDeathTimer;
  /**
   * Shared cursor. It is the title-menu entry in state 2, the item on the item screen, and the
   * item that key 0 uses during play, whose icon is drawn top right. setState sets it to 0 for
   * every state except 8.
   */
  private static int menuIndex;
  /**
   * Texts drawn in the bottom corners on every repaint. updateSoftKeyLabels sets them from
   * gameState.
   */
  private static String leftSoftLabel;
  private static String rightSoftLabel;
  private static Image titleImage;
  private Image[] enemyImages = new Image[15];
  private Image fireShotImage;
  private Image slashImage;
  private Image beastShotImage;
  private Image[] bulletImages = new Image[5];
  /**
   * Cleared by a collision in the play tick. The next play tick then either revives the player
   * with invulnerability or, when no health is left, ends the game.
   */
  private static boolean playerAlive;
  private static int deathTimer;
  private static int playerX;
  private static int playerY;
  /**
   * Current step per tick on each axis, between 3 and 6 in either direction, kept by movePlayerX
   * and movePlayerY and zeroed by resetLevel.
   */
  private static int velocityX;
  private static int velocityY;
  /**
   * Ticks of immunity after a hit. Odd values also hide the player sprite, which makes it blink,
   * and block OK from opening the item screen.
   */
  private static int invulnTimer;
  private static int hitCooldown;
  /**
   * Shared by every player attack. fireSkill decrements it on each call and fires only at 0 or
   * below, then sets it to 2.
   */
  private static int skillCooldown;
  /**
   * Twenty player-attack slots: type 0 is the fire shot, 1 the sword slash and 2 the beast shot.
   * drawEffects picks the image by type and updateEffects picks the hit box by type. effectVelX is
   * always 0 because spawnEffect writes 0.
   */
  private static boolean[] effectActive;
  private int[] effectType = new int[20];
  private int[] effectX = new int[20];
  private int[] effectY = new int[20];
  private int[] effectVelX = new int[20];
  private int[] effectVelY = new int[20];
  /**
   * Ticks until the next command of the stage script. resetLevel sets it to 0, and each command
   * read sets it to 14.
   */
  private int scriptDelay;
  /**
   * Twenty enemy slots kept in parallel arrays. enemyType 0 means the slot is free; a nonzero type
   * with enemyActive false is an enemy shown exploding until updateEnemies frees it. enemyMode
   * holds the movement phase of each type and enemyTimer its firing clock.
   */
  private int[] enemyType = new int[20];
  private boolean[] enemyActive = new boolean[20];
  private int[] enemyHp = new int[20];
  private int[] enemyX = new int[20];
  private int[] enemyY = new int[20];
  private int[] enemyWidth = new int[20];
  private int[] enemyHeight = new int[20];
  private int[] enemyMode = new int[20];
  private int[] enemyTimer = new int[20];
  private int[] enemyFrame = new int[20];
  private int[] enemyScore = new int[20];
  /**
   * Fifty enemy-bullet slots. bulletType 0 to 4 selects both the image and the hit box. bulletHit
   * marks a bullet cancelled by the sword, which drawEnemyBullets then shows as a short burst at
   * its last position.
   */
  private boolean[] bulletActive = new boolean[50];
  private boolean[] bulletHit = new boolean[50];
  private int[] bulletType = new int[50];
  private int[] bulletX = new int[50];
  private int[] bulletY = new int[50];
  private int[] bulletVelX = new int[50];
  private int[] bulletVelY = new int[50];
  private int[] bulletFrame = new int[50];
  private int[] bulletHitFrame = new int[50];
  /**
   * Current stage, from 1 to 5. advanceStage wraps from 5 back to 1, and it is the value that
   * saveStage writes.
   */
  private static int stage;
  /**
   * Capped at 99999999 by addScore. Only the last six digits are shown.
   */
  private static int score;
  private static int maxScore;
  private static int enemiesSpawned;
  private static int enemiesKilled;
  private static int playerHealth;
  private static boolean bossDefeated;
  private static boolean gameOver;
  /**
   * Position in the current stage's script array. resetLevel sets it to 0, and reading a 77 makes
   * it jump to 88.
   */
  private static int scriptIndex;
  /**
   * Set to 20 by resetLevel and decremented each play tick. While it is positive, paint shows the
   * stage banner and may save the stage.
   */
  private static int stageBannerTimer;
  private static int stageClearTimer;
  private static int bossClearTimer;
  /**
   * Latest result of computeAimVector, held only until the next spawnBullet reads it.
   */
  private static int[] aimVector;
  /**
   * Whether the title shows the continue entry. It is read from the record store at startup and
   * after the return prompt, set on game over and when leaving through the in-game menu, and
   * cleared when a game starts, which lets the stage banner write the stage.
   */
  private static boolean hasSave;
  /**
   * Stage read by loadStage. newGame starts there when hasSave is set, and the start-over branch
   * puts it back to 1.
   */
  private static int savedStage;
  /**
   * Labels of the in-game menu. Entry 2 is overwritten in place each time sound is toggled from
   * that menu.
   */
  private static String[] menuItems;
  private static Font bigFont;
  private Image logoImage = null;
  /**
   * Cursor of the in-game menu, from 0 to 4. Up and down wrap around at both ends.
   */
  private static int submenuIndex;
  private static int menuScroll;
  /**
   * setColor uses only the low 24 bits, so -1 draws white.
   */
  private static int textColor;
  private static String recordStoreName;
  private String[] helpLines;
  /**
   * Y position of the first help line. Up raises it by 16 until it is back at 26, and down lowers
   * it by 16 until it reaches the limit in the down handler.
   */
  private int helpScrollY = 26;
  /**
   * Spacing of help lines: the menu font height plus one pixel.
   */
  private int helpLineHeight = menuFont.getHeight() + 1;
  /**
   * 0 means normal play. showNotify sets 1, and the next paused repaint draws the scene once and
   * sets 2, so the pause message appears over a fresh frame.
   */
  private int resumeState = 0;

  static {
    // The first screen is state 6, whose first repaint moves on to loading or to the title.
    gameState = 6;
    frameDelay = 100;
    stateTimer = 0;
    keyFlags = 0;
    gameAction = 0;
    selectPressed = false;
    backPressed = false;
    okPressed = false;
    upPressed = false;
    downPressed = false;
    leftPressed = false;
    rightPressed = false;
    introTimer = 0;
    bossDeathTimer = 0;
    menuIndex = 0;
    leftSoftLabel = "";
    rightSoftLabel = "";
    playerAlive = true;
    deathTimer = 0;
    invulnTimer = 0;
    hitCooldown = 0;
    effectActive = new boolean[20];
    stage = 1;
    score = 0;
    maxScore = 0;
    enemiesSpawned = 0;
    enemiesKilled = 0;
    bossDefeated = false;
    gameOver = false;
    scriptIndex = 0;
    stageBannerTimer = 0;
    stageClearTimer = 0;
    bossClearTimer = 0;
    aimVector = new int[2];
    hasSave = false;
    savedStage = 1;
    menuItems = new String[]{"返回游戏", "游戏帮助", "声音关", "游戏关于", "返回菜单"};
    bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    menuScroll = 0;
    textColor = -1;
    recordStoreName = "lzjy_rms";
  }

  /**
   * Builds the canvas, reads whether a saved stage exists, creates the looping MIDI player and
   * starts the game thread. The title and the rest of the images are loaded later by the loading
   * state.
   */
  public GameCanvas(Display display, MainMidlet midlet) {
    this.setFullScreenMode(true);
    // Layout uses these fixed values rather than getWidth and getHeight, except for a few centring
    // calculations in states 0 and 2.
    this.screenWidth = 240;
    this.screenHeight = 320;
    this.midiLoaded = true;
    hasSave = hasSavedGame();

    try {
      // The logo comes first, so that a phone without MIDI still has it for the closing screen.
      this.logoImage = Image.createImage("/logo/last.png");
      // If the resource is missing or cannot be played, the exception is printed and musicPlayer
      // keeps its earlier value, which is null the first time.
      this.midiStream = this.getClass().getResourceAsStream("/1.mid");
      musicPlayer = Manager.createPlayer(this.midiStream, "audio/midi");
    } catch (MediaException e) {
      System.out.println(e.toString());
    } catch (IOException e) {
      System.out.println("2");
    }

    try {
      // -1 makes the player loop without end. The call has its own try because musicPlayer may
      // still be null here, and any exception from it is ignored.
      musicPlayer.setLoopCount(-1);
    } catch (Exception e) {
    }

    this.stateVisited[0] = true;
    for(int i = 1; i < 9; ++i) {
      this.stateVisited[i] = false;
    }

    for(int i = 0; i < 10; ++i) {
      this.bgScrollOffsets[i] = 0;
    }

    this.killAllActive = false;
    this.blastActive = false;
    this.gameThread = null;
    this.random = new Random();
    this.midlet = midlet;
    // The loop starts running while the constructor is still finishing, but it uses only fields
    // that are already set, since the thread is created after them.
    this.gameThread = new Thread(this);
    this.gameThread.start();
    updateSoftKeyLabels();
  }

  /**
   * Draws the text four times in outlineColor, shifted one pixel left, right, up and down, then
   * once in color at the exact spot, which gives a one-pixel outline.
   */
  private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int outlineColor, int color) {
    graphics.setColor(outlineColor);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.drawString(text, x - 1, y, anchor);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.drawString(text, x, y - 1, anchor);
    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }

  /**
   * Draws the screen for gameState, then both soft-key labels on top. It runs on the UI thread
   * while run changes the same fields. Several draw helpers also advance animation counters here,
   * so animations follow the number of repaints rather than ticks.
   */
  public final void paint(Graphics graphics) {
    switch(gameState) {
    // Prompt for returning to the title, reached from the in-game menu. Select leaves for the
    // title and back goes back to the in-game menu.
    case -2:
      graphics.setFont(this.menuFont);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      drawOutlinedText(graphics, "是否返回主菜单？", this.screenWidth >> 1, this.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER, 0, textColor);
      drawOutlinedText(graphics, "确定", 13, this.screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT, 0, textColor);
      drawOutlinedText(graphics, "返回", this.screenWidth - 13, this.screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT, 0, textColor);
      break;
    case 0:
      // The bar follows stateTimer, which run increments each tick. Its fill is (stateTimer - 6) *
      // 99 / 16 + 1 pixels wide, so at 14 it is 8 * 99 / 16 + 1 = 50, and at 22, the last loading
      // tick, it is 100, the bar's full inner width.
      graphics.drawString("载入中...", this.screenWidth / 2, (this.getHeight() - 48) / 2 + 48 + 10 + 8, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(8421504);
      graphics.drawRect((this.getWidth() - 100) / 2, (this.getHeight() - 48) / 2 + 48 + 10, 100, 6);
      graphics.setColor(16777215);
      graphics.setColor(55500);
      graphics.fillRect((this.getWidth() - 100) / 2 + 1, (this.getHeight() - 48) / 2 + 48 + 11, (stateTimer - 6) * 99 / 16 + 1, 4);
      graphics.setColor(16777215);
      break;
    case 1:
    case 11:
    case 20:
      // item selection screen drawn over the frozen game
      this.drawBackground(graphics);
      this.drawStatusBars(graphics);
      this.drawSkillEffects(graphics);
      this.drawEffects(graphics);
      this.drawEnemyBullets(graphics);
      this.drawEnemies(graphics);
      this.drawDrops(graphics);
      // menuIndex picks the icon, the three description lines and which count is shown. The two
      // numbers read as position menuIndex + 1 out of 8, and drawDigits shows only the last digit
      // of each count.
      graphics.drawImage(this.demoImage, 2, 11, 0);
      graphics.drawImage(this.leanImage, this.screenWidth / 2, this.screenHeight / 2, 0);
      this.drawDigits(graphics, this.numberImage, menuIndex + 1, this.screenWidth / 2 - 8, this.screenHeight / 2);
      this.drawDigits(graphics, this.numberImage, 8, this.screenWidth / 2 + 8, this.screenHeight / 2);
      graphics.drawImage(this.frameImage, this.screenWidth / 2 - this.frameImage.getWidth() / 2, this.screenHeight / 2 + this.frameImage.getHeight() / 2, 0);
      graphics.drawImage(this.skillIcons[menuIndex], this.screenWidth / 2 - this.skillIcons[menuIndex].getWidth() / 2, this.screenHeight / 2 + this.skillIcons[menuIndex].getHeight() / 2 + 2, 0);
      this.menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.menuFont);
      if(menuIndex == 0) {
        this.drawDigits(graphics, this.numberImage, this.blastCount, this.screenWidth / 2 + 6, this.screenHeight / 2 + this.skillIcons[menuIndex].getHeight());
        graphics.drawString(" \u5149\u70c8\u7206:\u53ec\u5524\u5149\u795e", 4, 14, 0);
        graphics.drawString(" \u529b\u91cf\u7ed9\u654c\u4eba\u6700\u5f3a", 4, 30, 0);
        graphics.drawString(" \u5149\u7cfb\u9b54\u6cd5\u653b\u51fb", 4, 46, 0);
      } else if(menuIndex == 1) {
        this.drawDigits(graphics, this.numberImage, this.freezeCount, this.screenWidth / 2 + 6, this.screenHeight / 2 + this.skillIcons[menuIndex].getHeight());
        graphics.drawString(" \u5b9a\u8eab\u672f:\u9ed1\u6697\u4e4b\u672f", 4, 14, 0);
        graphics.drawString(" \u4f7f\u654c\u4eba\u5728\u77ed\u65f6\u95f4", 4, 30, 0);
        graphics.drawString(" \u5185\u4e27\u5931\u884c\u52a8\u80fd\u529b", 4, 46, 0);
      } else if(menuIndex == 2) {
        this.drawDigits(graphics, this.numberImage, this.killAllCount, this.screenWidth / 2 + 6, this.screenHeight / 2 + this.skillIcons[menuIndex].getHeight());
        graphics.drawString(" \u6b7b\u4ea1\u4e4b\u543b:\u4f7f\u56db\u5468", 4, 14, 0);
        graphics.drawString(" \u7684\u654c\u4eba\u5728\u4e00\u77ac\u95f4", 4, 30, 0);
        graphics.drawString(" \u5168\u4f53\u6b7b\u4ea1", 4, 46, 0);
      } else if(menuIndex == 3) {
        this.drawDigits(graphics, this.numberImage, this.speedCount, this.screenWidth / 2 + 6, this.screenHeight / 2 + this.skillIcons[menuIndex].getHeight());
        graphics.drawString(" \u6025\u901f\u4e4b\u9b54\uff1a\u53ec\u5524", 4, 14, 0);
        graphics.drawString(" \u98ce\u795e\u7684\u529b\u91cf\uff0c\u63d0", 4, 30, 0);
        graphics.drawString(" \u9ad8\u5750\u9a91\u79fb\u52a8\u901f\u5ea6", 4, 46, 0);
      } else if(menuIndex == 4) {
        this.drawDigits(graphics, this.numberImage, this.powerCount, this.screenWidth / 2 + 6, this.screenHeight / 2 + this.skillIcons[menuIndex].getHeight());
        graphics.drawString("  \u529b\u91cf\u795d\u798f\uff1a\u7206\u53d1", 4, 14, 0);
        graphics.drawString(" \u81ea\u8eab\u7684\u5168\u90e8\u6f5c\u529b\uff0c", 4, 30, 0);
        graphics.drawString(" \u63d0\u9ad8\u653b\u51fb\u529b\u91cf", 4, 46, 0);
      } else if(menuIndex == 5) {
        this.drawDigits(graphics, this.numberImage, this.beastCount, this.screenWidth / 2 + 6, this.screenHeight / 2 + this.skillIcons[menuIndex].getHeight());
        graphics.drawString(" \u9b54\u517d\u53ec\u5524\uff1a\u53ec\u5524", 4, 14, 0);
        graphics.drawString(" \u9f99\u65cf\u6218\u58eb,\u5e2e\u52a9\u81ea", 4, 30, 0);
        graphics.drawString(" \u8eab\u653b\u51fb", 4, 46, 0);
      } else if(menuIndex == 6) {
        this.drawDigits(graphics, this.numberImage, this.holyCount, this.screenWidth / 2 + 6, this.screenHeight / 2 + this.skillIcons[menuIndex].getHeight());
        graphics.drawString(" \u5723\u5149\u672f\uff1a\u4f7f\u81ea\u8eab", 4, 14, 0);
        graphics.drawString(" \u548c\u5750\u9a91\u7684\u4f53\u529b\u5168", 4, 30, 0);
        graphics.drawString(" \u90e8\u6062\u590d", 4, 46, 0);
      } else if(menuIndex == 7) {
        this.drawDigits(graphics, this.numberImage, this.stealthCount, this.screenWidth / 2 + 6, this.screenHeight / 2 + this.skillIcons[menuIndex].getHeight());
        graphics.drawString("  \u9690\u8eab\u672f\uff1a\u83b7\u5f97\u9ed1", 4, 14, 0);
        graphics.drawString(" \u6697\u7684\u4fdd\u62a4\uff0c\u4e00\u6bb5", 4, 30, 0);
        graphics.drawString(" \u65f6\u95f4\u9690\u907f\u81ea\u5df1", 4, 46, 0);
      }

      // animated arrows beside the item frame
      ++this.menuSwordFrame;
      // menuSwordFrame is incremented once per repaint. Values 1 and 2 draw the arrows at the
      // inner position, 3 to 5 draw them four pixels further out, and at 6 the counter returns to
      // 0 with the inner position drawn again. Each side shows one half of swordImage through its
      // own clip.
      if(this.menuSwordFrame < 3) {
        graphics.setClip(this.screenWidth / 2 - this.frameImage.getWidth() / 2 - this.swordImage.getWidth() / 2, this.screenHeight / 2 + this.frameImage.getHeight(), this.swordImage.getWidth() / 2, this.swordImage.getHeight());
        graphics.drawImage(this.swordImage, this.screenWidth / 2 - this.frameImage.getWidth() / 2 - this.swordImage.getWidth() / 2, this.screenHeight / 2 + this.frameImage.getHeight(), 0);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setClip(this.screenWidth / 2 + this.swordImage.getWidth() / 2 - 17, this.screenHeight / 2 + this.frameImage.getHeight(), this.swordImage.getWidth() / 2, this.swordImage.getHeight());
        graphics.drawImage(this.swordImage, this.screenWidth / 2 - this.frameImage.getWidth() / 2 - 4, this.screenHeight / 2 + this.frameImage.getHeight(), 0);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        break;
      }

      if(this.menuSwordFrame < 6) {
        graphics.setClip(this.screenWidth / 2 - this.frameImage.getWidth() / 2 - this.swordImage.getWidth() / 2 - 4, this.screenHeight / 2 + this.frameImage.getHeight(), this.swordImage.getWidth() / 2, this.swordImage.getHeight());
        graphics.drawImage(this.swordImage, this.screenWidth / 2 - this.frameImage.getWidth() / 2 - this.swordImage.getWidth() / 2 - 4, this.screenHeight / 2 + this.frameImage.getHeight(), 0);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setClip(this.screenWidth / 2 + this.swordImage.getWidth() / 2 - 13, this.screenHeight / 2 + this.frameImage.getHeight(), this.swordImage.getWidth() / 2, this.swordImage.getHeight());
        graphics.drawImage(this.swordImage, this.screenWidth / 2 - this.frameImage.getWidth() / 2 + 3 - 4, this.screenHeight / 2 + this.frameImage.getHeight(), 0);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        break;
      }

      this.menuSwordFrame = 0;
      graphics.setClip(this.screenWidth / 2 - this.frameImage.getWidth() / 2 - this.swordImage.getWidth() / 2, this.screenHeight / 2 + this.frameImage.getHeight(), this.swordImage.getWidth() / 2, this.swordImage.getHeight());
      graphics.drawImage(this.swordImage, this.screenWidth / 2 - this.frameImage.getWidth() / 2 - this.swordImage.getWidth() / 2, this.screenHeight / 2 + this.frameImage.getHeight(), 0);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setClip(this.screenWidth / 2 + this.swordImage.getWidth() / 2 - 17, this.screenHeight / 2 + this.frameImage.getHeight(), this.swordImage.getWidth() / 2, this.swordImage.getHeight());
      graphics.drawImage(this.swordImage, this.screenWidth / 2 - this.frameImage.getWidth() / 2 - 4, this.screenHeight / 2 + this.frameImage.getHeight(), 0);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      break;
    case 2:
      if(!this.inSubMenu) {
        try {
          // Each image is created on first use and kept in its field. The title can therefore be
          // drawn even if it is reached before the loader has set those fields.
          if(titleImage == null) {
            titleImage = Image.createImage("/title.png");
          }

          if(this.arrowImage == null) {
            this.arrowImage = Image.createImage("/imgjt.png");
          }

          if(this.menuFontImage == null) {
            this.menuFontImage = Image.createImage("/imgfont.png");
          }

          if(this.arrowImage == null) {
            this.arrowImage = Image.createImage("/imgjt.png");
          }
        } catch (IOException e) {
          e.printStackTrace();
        }

        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Each entry is a 53x13 strip of imgfont.png chosen by its vertical offset. The order
        // matches the select handler: with a save, index 0 resumes, 1 starts over through a
        // prompt, then come platformRequest, help, about, music and exit. Without a save the
        // resume entry is dropped and the rest move up one index, so offset 0 always goes with
        // starting a game.
        if(hasSave) {
          switch(menuIndex) {
          case 0:
            graphics.drawRegion(this.menuFontImage, 0, 78, 53, 13, Sprite.TRANS_NONE, (this.screenWidth - 53) / 2, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
            break;
          case 1:
            graphics.drawRegion(this.menuFontImage, 0, 0, 53, 13, Sprite.TRANS_NONE, (this.screenWidth - 53) / 2, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
            break;
          case 2:
            graphics.drawRegion(this.menuFontImage, 0, 91, 53, 13, Sprite.TRANS_NONE, (this.screenWidth - 53) / 2, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
            break;
          case 3:
            graphics.drawRegion(this.menuFontImage, 0, 13, 53, 13, Sprite.TRANS_NONE, (this.screenWidth - 53) / 2, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
            break;
          case 4:
            graphics.drawRegion(this.menuFontImage, 0, 26, 53, 13, Sprite.TRANS_NONE, (this.screenWidth - 53) / 2, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
            break;
          case 5:
            // The music entry uses one of two strips, 52 or 39, depending on the current setting,
            // so the label follows each toggle.
            if(this.musicEnabled) {
              graphics.drawRegion(this.menuFontImage, 0, 52, 53, 13, Sprite.TRANS_NONE, (this.screenWidth - 53) / 2, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
            } else {
              graphics.drawRegion(this.menuFontImage, 0, 39, 53, 13, Sprite.TRANS_NONE, (this.screenWidth - 53) / 2, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
            }
            break;
          case 6:
            graphics.drawRegion(this.menuFontImage, 0, 65, 53, 13, Sprite.TRANS_NONE, (this.screenWidth - 53) / 2, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
            break;
          default:
            break;
          }
        } else {
          switch(menuIndex) {
          case 0:
            graphics.drawRegion(this.menuFontImage, 0, 0, 53, 13, Sprite.TRANS_NONE, (this.screenWidth - 53) / 2, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
            break;
          case 1:
            graphics.drawRegion(this.menuFontImage, 0, 91, 53, 13, Sprite.TRANS_NONE, (this.screenWidth - 53) / 2, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
            break;
          case 2:
            graphics.drawRegion(this.menuFontImage, 0, 13, 53, 13, Sprite.TRANS_NONE, (this.screenWidth - 53) / 2, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
            break;
          case 3:
            graphics.drawRegion(this.menuFontImage, 0, 26, 53, 13, Sprite.TRANS_NONE, (this.screenWidth - 53) / 2, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
            break;
          case 4:
            if(this.musicEnabled) {
              graphics.drawRegion(this.menuFontImage, 0, 52, 53, 13, Sprite.TRANS_NONE, (this.screenWidth - 53) / 2, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
            } else {
              graphics.drawRegion(this.menuFontImage, 0, 39, 53, 13, Sprite.TRANS_NONE, (this.screenWidth - 53) / 2, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
            }
            break;
          case 5:
            graphics.drawRegion(this.menuFontImage, 0, 65, 53, 13, Sprite.TRANS_NONE, (this.screenWidth - 53) / 2, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
            break;
          default:
            break;
          }
        }

        // Flipped on every repaint, so the two 8x13 arrow halves beside the entry flash at half
        // the repaint rate.
        this.blinkOn = !this.blinkOn;
        if(this.blinkOn) {
          graphics.drawRegion(this.arrowImage, 0, 0, 8, 13, Sprite.TRANS_NONE, (this.screenWidth - 53) / 2 - 8 - 1 - 3, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
          graphics.drawRegion(this.arrowImage, 8, 0, 8, 13, Sprite.TRANS_NONE, (this.screenWidth - 53) / 2 + 53 + 1 + 3, this.screenHeight - 30 - 10, Graphics.TOP | Graphics.LEFT);
        }
      } else {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setFont(this.menuFont);

        for(int i = 0; i < menuItems.length; ++i) {
          if(submenuIndex == i) {
            drawOutlinedText(graphics, menuItems[i], this.screenWidth >> 1, 60 + i * (this.menuFont.getHeight() + 10), Graphics.TOP | Graphics.HCENTER, 0, 16776960);
          } else {
            drawOutlinedText(graphics, menuItems[i], this.screenWidth >> 1, 60 + i * (this.menuFont.getHeight() + 10), Graphics.TOP | Graphics.HCENTER, 0, textColor);
          }
        }
      }
      break;
    case 5:
      // Fixed text on black. Select is not handled here; back returns to the title.
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(255, 255, 255);
      graphics.setColor(16777215);
      graphics.drawString("游戏关于", this.screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("发行商：样例发行", 6, 20, 0);
      graphics.drawString("（样例）网络科技公司", 6, 40, 0);
      graphics.drawString("客服电话：000-00000000", 6, 60, 0);
      graphics.drawString("客服邮箱：service@publisher.example", 6, 80, 0);
      graphics.drawString("开发商：样例工作室", 6, 100, 0);
      graphics.drawString("样例软件公司", 6, 120, 0);
      break;
    // Entry state set by the static initializer. While fewer than 20 ticks have run, the repaint
    // moves to loading state 0; after that it collects garbage and goes straight to the title,
    // skipping loading.
    case 6:
      this.menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setFont(this.menuFont);
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      if(this.frameCount < 20) {
        this.setState(0);
        break;
      }

      System.gc();
      this.setState(2);
      break;
    // Stage-loading screen. The bar fill is stateTimer * 99 / 23, so at 11 it is 1089 / 23 = 47
    // pixels and at 23, when run starts play, it is 99.
    case 7:
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth + 1, this.screenHeight + 1);
      graphics.setColor(8421504);
      graphics.drawString("请稍等", this.screenWidth / 2, this.screenHeight / 2 - 5 + 1 - 2 - this.fontHeight + 1, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(16777215);
      graphics.drawString("请稍等", this.screenWidth / 2, this.screenHeight / 2 - 5 + 1 - 2 - this.fontHeight, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(8421504);
      graphics.drawRect(this.screenWidth / 2 - 50 + 1, this.screenHeight / 2 - 5 + 1, 101, 7);
      graphics.setColor(16777215);
      graphics.drawRect(this.screenWidth / 2 - 50, this.screenHeight / 2 - 5, 101, 7);
      graphics.setColor(55555);
      graphics.fillRect(this.screenWidth / 2 - 50 + 1, this.screenHeight / 2 - 5 + 1, stateTimer * 99 / 23, 6);
      graphics.setColor(16777215);
      break;
    case 8:
      // drawEffects runs twice here, before and after drawPlayer. Each call advances every
      // effect's animation counter, so effects animate two steps per repaint during play but one
      // step on the item screen.
      if(!this.paused) {
        this.drawBackground(graphics);
        this.drawStatusBars(graphics);
        this.drawSkillEffects(graphics);
        this.drawEffects(graphics);
        this.drawEnemyBullets(graphics);
        this.drawEnemies(graphics);
        this.drawDrops(graphics);
        this.drawPlayer(graphics);
        this.drawEffects(graphics);
        // Setting hasSave in paint makes the title offer the continue entry after a game over. The
        // stage record kept from the last banner is the one resumed.
        if(gameOver) {
          hasSave = true;
          graphics.setColor(8421504);
          graphics.drawString("游戏结束", this.screenWidth / 2, this.screenHeight / 2 + 1, Graphics.TOP | Graphics.HCENTER);
          graphics.setColor(16777215);
          graphics.drawString("游戏结束", this.screenWidth / 2, this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
          break;
        }

        if(stageBannerTimer > 0) {
          // hasSave stays false after a game starts, so saveStage writes the stage byte again on
          // every repaint during the 20-tick banner.
          if(!hasSave) {
            saveStage();
          }

          graphics.setColor(8421504);
          graphics.drawString("第" + stage + "关", this.screenWidth / 2 - 15, this.screenHeight / 2 + 1 - 10, Graphics.TOP | Graphics.LEFT);
          graphics.drawString("开始", this.screenWidth / 2 - 12, this.screenHeight / 2 + 17 + 5, Graphics.TOP | Graphics.LEFT);
          graphics.setColor(16777215);
          graphics.drawString("第" + stage + "关", this.screenWidth / 2 - 15, this.screenHeight / 2 + 1 - 10, Graphics.TOP | Graphics.LEFT);
          graphics.drawString("开始", this.screenWidth / 2 - 12, this.screenHeight / 2 + 17 + 5, Graphics.TOP | Graphics.LEFT);
        }
        break;
      }

      // redraw the game once after resuming from the background
      if(this.resumeState == 1) {
        this.resumeState = 2;
        this.drawBackground(graphics);
        this.drawStatusBars(graphics);
        this.drawSkillEffects(graphics);
        this.drawEffects(graphics);
        this.drawEnemyBullets(graphics);
        this.drawEnemies(graphics);
        this.drawDrops(graphics);
        this.drawPlayer(graphics);
        this.drawEffects(graphics);
        if(gameOver) {
          hasSave = true;
          graphics.setColor(8421504);
          graphics.drawString("游戏结束", this.screenWidth / 2, this.screenHeight / 2 + 1, Graphics.TOP | Graphics.HCENTER);
          graphics.setColor(16777215);
          graphics.drawString("游戏结束", this.screenWidth / 2, this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        } else if(stageBannerTimer > 0) {
          if(!hasSave) {
            saveStage();
          }

          graphics.setColor(8421504);
          graphics.drawString("第" + stage + "关", this.screenWidth / 2 - 15, this.screenHeight / 2 + 1 - 10, Graphics.TOP | Graphics.LEFT);
          graphics.drawString("开始", this.screenWidth / 2 - 12, this.screenHeight / 2 + 17 + 5, Graphics.TOP | Graphics.LEFT);
          graphics.setColor(16777215);
          graphics.drawString("第" + stage + "关", this.screenWidth / 2 - 15, this.screenHeight / 2 + 1 - 10, Graphics.TOP | Graphics.LEFT);
          graphics.drawString("开始", this.screenWidth / 2 - 12, this.screenHeight / 2 + 17 + 5, Graphics.TOP | Graphics.LEFT);
        }
      }

      // While paused the scene is not redrawn, except once after showNotify, so this black band
      // and message are painted over whatever the screen last showed.
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, this.screenHeight / 2 - 10, this.screenWidth, 40);
      graphics.setColor(255);
      graphics.drawString("暂停游戏，右软键返回", this.screenWidth / 2, this.screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
      break;
    case 9:
      // All-clear screen, shown after the type-15 boss falls. Select or OK returns to the title
      // with inSubMenu cleared.
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(8421504);
      graphics.drawString("恭喜您！ 所有任务完成！", this.screenWidth / 2, this.screenHeight / 2 + 1, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(16777215);
      graphics.drawString("恭喜您！ 所有任务完成！", this.screenWidth / 2, this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
      break;
    case 10:
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth + 1, this.screenHeight + 1);
      this.menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      graphics.setColor(16777215);
      graphics.setFont(this.menuFont);
      graphics.drawString("游戏帮助", this.screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER);
      // The clip starts at y 26, so lines scrolled above it cannot overwrite the title. Line i is
      // drawn at helpScrollY + i * helpLineHeight.
      graphics.setClip(0, 26, this.screenWidth, this.screenHeight);
      graphics.setColor(16777215);

      for(int i = 0; i < this.helpLines.length; ++i) {
        graphics.drawString(this.helpLines[i], 1, this.helpScrollY + i * this.helpLineHeight, 0);
      }
      break;
    case 15:
      // Stage-clear screen. Select or OK advances to the next stage, or from stage 5 switches to
      // state 13.
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth + 1, this.screenHeight + 1);
      graphics.setColor(255);
      graphics.drawString("任务完成", this.screenWidth / 2, this.screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("进入下一关", this.screenWidth / 2, this.screenHeight / 2 + 15, Graphics.TOP | Graphics.HCENTER);
      break;
    case 16: {
      // Closing screen reached from the exit prompt. Select calls platformRequest and exits; back
      // exits directly.
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.drawImage(this.logoImage, 0, 0, 0);
      graphics.setColor(16777215);
      int line1Width = bigFont.stringWidth("更多精彩游戏");
      int line2Width = bigFont.stringWidth("尽在游戏频道");
      int line3Width = bigFont.stringWidth("wap.games.example");
      int height = bigFont.getHeight();
      graphics.setFont(bigFont);
      graphics.drawString("更多精彩游戏", (this.screenWidth - line1Width) / 2, (this.screenHeight - height) / 2 - 25, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("尽在游戏频道", (this.screenWidth - line2Width) / 2, (this.screenHeight - height) / 2, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("wap.games.example", (this.screenWidth - line3Width) / 2, (this.screenHeight - height) / 2 + 20, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("确认", 10, this.screenHeight - height - 10, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("退出", this.screenWidth - 50, this.screenHeight - height - 10, Graphics.TOP | Graphics.LEFT);
      break;
    }
    case 22:
      // Draws introText in slices of 13 characters, 20 pixels apart, starting at scrollY. run
      // keeps lowering scrollY, which scrolls the text upwards.
      graphics.drawImage(this.introImage, 0, 0, 0);
      graphics.setColor(16777215);

      for(int i = 0; i < this.introText.length() / 8; ++i) {
        graphics.drawString(this.introText.substring(i * 13, (i + 1) * 13), 30, i * 20 + this.scrollY, 0);
      }
      break;
    case 90: {
      // Prompt for starting over. The left text goes with select, which returns to the title, and
      // the right with back, which starts a new game at stage 1.
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(16777215);
      int questionWidth = bigFont.stringWidth("确认删除存档?");
      int noWidth = bigFont.stringWidth("否");
      int height = bigFont.getHeight();
      graphics.setFont(bigFont);
      graphics.drawString("确认删除存档?", (this.screenWidth - questionWidth) / 2, (this.screenHeight - height) / 2, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("否", 10, this.screenHeight - height - 10, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("是", this.screenWidth - noWidth - 10, this.screenHeight - height - 10, Graphics.TOP | Graphics.LEFT);
      break;
    }
    case 99: {
      // Exit prompt. Select returns to the title with menuIndex 0, and back moves to the closing
      // screen 16.
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(16777215);
      int questionWidth = bigFont.stringWidth("确认退出？");
      int noWidth = bigFont.stringWidth("否");
      int height = bigFont.getHeight();
      graphics.setFont(bigFont);
      graphics.drawString("确认退出？", (this.screenWidth - questionWidth) / 2, (this.screenHeight - height) / 2, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("否", 10, this.screenHeight - height - 10, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("是", this.screenWidth - noWidth - 10, this.screenHeight - height - 10, Graphics.TOP | Graphics.LEFT);
      break;
    }
    default:
      break;
    }

    // Drawn last on every repaint, in white. The right label sits 40 pixels from the right edge
    // and 10 pixels higher than the left one.
    graphics.setColor(16777215);
    graphics.drawString(leftSoftLabel, 0, this.screenHeight - this.fontHeight, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(rightSoftLabel, this.screenWidth - 40, this.screenHeight - this.fontHeight - 10, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Game loop on its own thread. It spins with Thread.yield and acts only when frameDelay
   * milliseconds have passed since the last tick. Each tick advances the current state, then runs
   * handleInput, the counters, repaint and a garbage collection. An exception anywhere in a tick
   * is swallowed and the rest of that tick is skipped, and the loop goes on.
   */
  public final void run() {
    long lastTime = 0L;

    try {
      while(true) {
        Thread.yield();

        try {
          if(System.currentTimeMillis() - lastTime >= frameDelay) {
            lastTime = System.currentTimeMillis();
            switch(gameState) {
            case 0:
              try {
                // stateTimer 0 only counts. Ticks 1 to 21 load the first image group, each image
                // only while its field is still null, so repeat ticks cost little. Tick 22 loads
                // the second group, starts looping music if enabled and opens the title. If a load
                // throws, ++stateTimer is skipped and the same step runs again next tick.
                if(stateTimer != 0) {
                  if(stateTimer > 0 && stateTimer < 22) {
                    if(this.demoImage == null) {
                      this.demoImage = Image.createImage("/demo.png");
                    }

                    if(this.helpImage == null) {
                      this.helpImage = Image.createImage("/help.png");
                    }

                    if(this.introImage == null) {
                      this.introImage = Image.createImage("/intro.png");
                    }

                    if(this.dismissImage == null) {
                      this.dismissImage = Image.createImage("/dismiss.png");
                    }

                    if(this.powerupImage == null) {
                      this.powerupImage = Image.createImage("/powerup.png");
                    }

                    if(this.diseffectImage == null) {
                      this.diseffectImage = Image.createImage("/diseffect.png");
                    }

                    if(this.fireShotImage == null) {
                      this.fireShotImage = Image.createImage("/tshot0.png");
                    }

                    if(this.slashImage == null) {
                      this.slashImage = Image.createImage("/tshot1.png");
                    }

                    if(this.beastShotImage == null) {
                      this.beastShotImage = Image.createImage("/tshot2.png");
                    }

                    for(int i = 0; i < 5; ++i) {
                      if(this.bulletImages[i] == null) {
                        this.bulletImages[i] = Image.createImage("/e" + i + ".png");
                      }
                    }

                    if(this.swordImage == null) {
                      this.swordImage = Image.createImage("/sword.png");
                    }

                    if(this.numberImage == null) {
                      this.numberImage = Image.createImage("/number.png");
                    }

                    if(this.lifeIcon == null) {
                      this.lifeIcon = Image.createImage("/lifeicon.png");
                    }

                    if(this.leanImage == null) {
                      this.leanImage = Image.createImage("/lean.png");
                    }

                    for(int i = 0; i < 10; ++i) {
                      if(this.itemImages[i] == null) {
                        this.itemImages[i] = Image.createImage("/k" + i + ".png");
                      }
                    }

                    for(int i = 0; i < 8; ++i) {
                      if(this.skillIcons[i] == null) {
                        this.skillIcons[i] = Image.createImage("/i" + i + ".png");
                      }
                    }

                    if(this.sealImage == null) {
                      this.sealImage = Image.createImage("/stand.png");
                    }

                    if(this.barIcon == null) {
                      this.barIcon = Image.createImage("/fill.png");
                    }

                    if(this.barBackground == null) {
                      this.barBackground = Image.createImage("/fillin.png");
                    }

                    if(this.dragonImage == null) {
                      this.dragonImage = Image.createImage("/dragon.png");
                    }
                  } else {
                    if(this.playerImage == null) {
                      this.playerImage = Image.createImage("/player0.png");
                    }

                    if(this.frameImage == null) {
                      this.frameImage = Image.createImage("/kuang.png");
                    }

                    for(int i = 0; i < 6; ++i) {
                      if(this.playerExplosionImages[i] == null) {
                        this.playerExplosionImages[i] = Image.createImage("/mb" + i + ".png");
                      }
                    }

                    if(this.beastImage == null) {
                      this.beastImage = Image.createImage("/double.png");
                    }

                    for(int i = 0; i < 6; ++i) {
                      if(this.blastImages[i] == null) {
                        this.blastImages[i] = Image.createImage("/b" + i + ".png");
                      }
                    }

                    for(int i = 0; i < 3; ++i) {
                      if(this.enemyExplosionImages[i] == null) {
                        this.enemyExplosionImages[i] = Image.createImage("/eb" + i + ".png");
                      }
                    }

                    for(int i = 0; i < 12; ++i) {
                      if(this.enemyImages[i] == null) {
                        this.enemyImages[i] = Image.createImage("/z" + i + ".png");
                      }
                    }

                    if(this.musicEnabled) {
                      try {
                        musicPlayer.setLoopCount(-1);
                        musicPlayer.start();
                      } catch (Exception e) {
                      }
                    }

                    this.setState(2);
                  }
                }

                ++stateTimer;
              } catch (Exception e) {
              }
              break;
            case 1:
              // Waits 20 ticks, then starts the music and opens the title.
              if(++introTimer >= 20) {
                try {
                  musicPlayer.start();
                } catch (Exception e) {
                }

                this.setState(2);
              }
              break;
            case 7:
              try {
                // Same pacing as state 0. Each stage loads its background and the boss sprite that
                // its script spawns, enemyImages[11 + stage], and stages 2 and 3 null the earlier
                // backgrounds first so that memory can be reclaimed. At stateTimer 23 play begins.
                if(stateTimer != 0) {
                  if(stateTimer > 0 && stateTimer < 23) {
                    if(stage == 1) {
                      if(this.bgImages[0] == null) {
                        this.bgImages[0] = Image.createImage("/bg0.png");
                      }

                      if(this.enemyImages[12] == null) {
                        this.enemyImages[12] = Image.createImage("/z12.png");
                      }
                    } else if(stage == 2) {
                      this.bgImages[0] = null;
                      System.gc();
                      if(this.bgImages[1] == null) {
                        this.bgImages[1] = Image.createImage("/bg1.png");
                      }

                      if(this.enemyImages[13] == null) {
                        this.enemyImages[13] = Image.createImage("/z13.png");
                      }
                    } else if(stage == 3) {
                      for(int i = 0; i < 2; ++i) {
                        this.bgImages[i] = null;
                        System.gc();
                      }

                      if(this.bgImages[2] == null) {
                        this.bgImages[2] = Image.createImage("/bg2.png");
                      }

                      if(this.enemyImages[14] == null) {
                        this.enemyImages[14] = Image.createImage("/z14.png");
                      }
                    } else if(stage == 4) {
                      for(int i = 0; i < 3; ++i) {
                        this.bgImages[i] = null;
                        System.gc();
                      }
                    }
                  } else {
                    this.setState(8);
                  }
                }

                ++stateTimer;
              } catch (Exception e) {
              }
              break;
            case 8:
              // Each play tick handles music, the death of the player, the rider drain and the
              // item timers. It then moves player attacks, applies item hits, moves drops and
              // bullets and updates enemies, tests collisions with the player, runs the spawn
              // script, and finally checks for the end of the stage.
              if(!this.paused) {
                // Recreates the MIDI player after hideNotify closed it, then restarts it if it is
                // not marked as playing. A new player is not playing, even where a menu's music
                // toggle marked the closed one so.
                if(this.musicEnabled && !this.midiLoaded) {
                  this.midiLoaded = true;
                  this.musicPlaying = false;

                  try {
                    this.midiStream = this.getClass().getResourceAsStream("/1.mid");
                    musicPlayer = Manager.createPlayer(this.midiStream, "audio/midi");
                  } catch (MediaException e) {
                    System.out.println(e.toString());
                  } catch (IOException e) {
                    System.out.println("2");
                  }
                }

                if(this.musicEnabled && !this.musicPlaying) {
                  try {
                    musicPlayer.setLoopCount(-1);
                    musicPlayer.start();
                  } catch (Exception e) {
                  }

                  this.musicPlaying = true;
                }

                if(!playerAlive) {
                  ++deathTimer;
                  // Losing a life revives the player at once with 10 ticks of invulnerability.
                  // When the last point goes, playerExplosionActive starts the explosion in
                  // drawPlayer, but gameOver is set only by a further hit while health is at 0.
                  if(playerHealth > 0) {
                    playerAlive = true;
                    deathTimer = 0;
                    invulnTimer = 10;
                    if(--playerHealth <= 0) {
                      this.playerExplosionActive = true;
                    }
                  } else {
                    gameOver = true;
                    this.playerDead = true;
                  }
                }

                // Four counted fire attacks raise fireShotCount to 4, and the next tick resets it
                // and takes a point: 11 points last 44 fire attacks.
                if(this.riderHealth > 0 && this.fireShotCount > 3) {
                  this.fireShotCount = 0;
                  --this.riderHealth;
                }

                // Each timed item counts down once per play tick and its flag is cleared at 0. At
                // the 100 ms delay, speed and power (150 ticks) last about 15 s, beast and stealth
                // (100 ticks) about 10 s, and freeze (35 ticks) about 3.5 s.
                if(this.freezeTimer > 0) {
                  --this.freezeTimer;
                }

                if(this.freezeTimer <= 0) {
                  this.freezeActive = false;
                }

                if(this.speedTimer > 0) {
                  --this.speedTimer;
                }

                if(this.speedTimer <= 0) {
                  this.speedActive = false;
                }

                if(this.beastTimer > 0) {
                  --this.beastTimer;
                }

                if(this.beastTimer <= 0) {
                  this.beastActive = false;
                }

                // The beast attacks on every tick it is active, but through fireSkill, so it
                // shares the cooldown with the player's own keys.
                if(this.beastActive) {
                  this.fireSkill(2);
                }

                if(this.stealthTimer > 0) {
                  --this.stealthTimer;
                }

                if(this.stealthTimer <= 0) {
                  this.stealthActive = false;
                }

                if(this.powerTimer > 0) {
                  --this.powerTimer;
                }

                if(this.powerTimer <= 0) {
                  this.powerActive = false;
                }

                if(hitCooldown > 0) {
                  --hitCooldown;
                }

                if(invulnTimer > 0) {
                  --invulnTimer;
                }

                if(stageBannerTimer > 0) {
                  --stageBannerTimer;
                }

                if(stageClearTimer > 0) {
                  --stageClearTimer;
                }

                this.updateEffects();
                this.applySkillHits();
                this.collectDrops();
                this.moveEnemyBullets();
                // During freeze, enemies neither move, fire nor finish exploding, while their
                // bullets already in flight keep moving.
                if(!this.freezeActive) {
                  this.updateEnemies();
                }

                if(playerAlive) {
                  // The player's hit box is the 10x10 square offset 11 pixels from playerX and
                  // playerY. At (100, 200) an enemy is touching when its box overlaps x 111 to 120
                  // and y 211 to 220. Stealth or invulnerability skip every test. Only playerAlive
                  // changes here; the loss is handled on the next tick.
                  for(int i = 0; i < 20; ++i) {
                    if(!this.stealthActive && invulnTimer <= 0 && this.enemyType[i] != 0 && this.enemyActive[i]
                        && playerX + 11 < this.enemyX[i] + this.enemyWidth[i] && playerX + 11 + 10 > this.enemyX[i]
                        && playerY + 11 < this.enemyY[i] + this.enemyHeight[i] && playerY + 11 + 10 > this.enemyY[i]) {
                      playerAlive = false;
                    }
                  }

                  // Bullet hit-box sizes indexed by bulletType. updateEffects holds the same table
                  // for sword cancelling.
                  int[] bulletWidths = {7, 6, 10, 7, 12};
                  int[] bulletHeights = {6, 6, 8, 7, 12};
                  for(int i = 0; i < 50; ++i) {
                    if(!this.stealthActive && invulnTimer <= 0 && this.bulletActive[i]
                        && playerX + 11 < this.bulletX[i] + bulletWidths[this.bulletType[i]] && playerX + 11 + 10 > this.bulletX[i]
                        && playerY + 11 < this.bulletY[i] + bulletHeights[this.bulletType[i]] && playerY + 10 + 11 > this.bulletY[i]) {
                      playerAlive = false;
                    }
                  }
                }

                // spawn script of the stage; 77 marks its end
                --this.scriptDelay;
                // A command is read every 14 ticks, about 1.4 s at the default delay, starting on
                // the first play tick because resetLevel zeroes scriptDelay. Command 0, and any
                // value without a case, spawns nothing and only waits one step.
                if(this.scriptDelay <= 0) {
                  int[] script;
                  switch(stage) {
                  case 1:
                    script = new int[]{0, 0, 1, 10, 0, 26, 13, 0, 27, 0, 0, 28, 0, 0, 30, 0, 10, 31, 0, 15, 0, 32, 0, 0, 0, 33, 0, 14, 0, 3, 15, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 16, 0, 17, 0, 18, 0, 0, 19, 0, 0, 20, 0, 0, 21, 0, 22, 0, 23, 0, 24, 0, 25, 0, 26, 0, 27, 0, 10, 0, 0, 0, 0, 17, 0, 0, 34, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 13, 0, 0, 0, 0, 0, 77, 0};
                    break;
                  case 2:
                    script = new int[]{0, 0, 3, 17, 14, 0, 3, 0, 10, 0, 15, 1, 9, 0, 5, 10, 5, 0, 5, 9, 0, 13, 3, 3, 9, 0, 22, 18, 0, 16, 0, 5, 18, 2, 5, 9, 10, 13, 18, 20, 0, 4, 0, 10, 0, 14, 0, 24, 0, 21, 0, 23, 0, 4, 17, 5, 14, 0, 3, 15, 0, 13, 0, 25, 0, 3, 31, 0, 19, 0, 0, 0, 26, 0, 33, 0, 18, 0, 32, 0, 0, 0, 0, 0, 0, 35, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 30, 0, 0, 77, 0};
                    break;
                  case 3:
                    script = new int[]{0, 0, 20, 5, 10, 21, 18, 20, 0, 13, 0, 0, 7, 1, 5, 0, 6, 0, 10, 14, 22, 0, 9, 2, 5, 0, 21, 0, 10, 14, 0, 13, 0, 9, 10, 0, 20, 9, 0, 16, 0, 27, 10, 28, 3, 0, 11, 0, 0, 20, 0, 2, 0, 15, 21, 0, 0, 28, 0, 21, 0, 0, 0, 19, 0, 30, 0, 8, 24, 0, 0, 13, 0, 25, 0, 0, 31, 0, 19, 0, 0, 0, 0, 0, 0, 36, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 30, 0, 0, 77, 0};
                    break;
                  case 4:
                    script = new int[]{0, 0, 14, 4, 0, 0, 10, 18, 8, 9, 13, 4, 5, 4, 5, 0, 16, 14, 19, 17, 2, 2, 1, 0, 18, 0, 1, 10, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    break;
                  case 5:
                    script = new int[]{0, 0, 13, 0, 14, 0, 15, 0, 16, 0, 0, 15, 0, 16, 0, 17, 18, 0, 0, 13, 17, 0, 19, 0, 19, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    break;
                  default:
                    script = null;
                    break;
                  }

                  // Each command spawns one to three enemies of a fixed type at fixed spots. The
                  // fourth spawnEnemy argument is the drop the enemy leaves when destroyed, 0 for
                  // none. Commands 34, 35 and 36 spawn the bosses of types 13, 14 and 15, which
                  // appear in the scripts of stages 1, 2 and 3.
                  int command = script[scriptIndex];
                  switch(command) {
                  case 1:
                    this.spawnEnemy(1, this.screenWidth / 2, -8, 0);
                    this.spawnEnemy(1, this.screenWidth / 2 + 60, -8, 1);
                    break;
                  case 2:
                    this.spawnEnemy(1, 23, -8, 0);
                    this.spawnEnemy(1, 83, -8, 2);
                    break;
                  case 3:
                    this.spawnEnemy(1, (this.screenWidth - 23) / 2 - 30, -8, 0);
                    this.spawnEnemy(1, (this.screenWidth - 23) / 2 + 30, -8, 0);
                    break;
                  case 4:
                    this.spawnEnemy(2, -8, this.screenHeight / 2 + 30, 0);
                    this.spawnEnemy(2, 0, this.screenHeight / 2 - 30, 3);
                    break;
                  case 5:
                    this.spawnEnemy(2, -8, 30, 0);
                    this.spawnEnemy(2, 0, 90, 0);
                    break;
                  case 6:
                    this.spawnEnemy(2, -8, this.screenHeight - 30, 0);
                    this.spawnEnemy(2, -4, this.screenHeight - 60, 4);
                    break;
                  case 7:
                    this.spawnEnemy(3, this.screenWidth + 8, this.screenHeight / 2 + 30, 0);
                    this.spawnEnemy(3, this.screenWidth, this.screenHeight / 2 - 30, 5);
                    break;
                  case 8:
                    this.spawnEnemy(3, this.screenWidth + 8, 30, 0);
                    this.spawnEnemy(3, this.screenWidth, 90, 0);
                    break;
                  case 9:
                    this.spawnEnemy(3, this.screenWidth + 8, this.screenHeight - 30, 0);
                    this.spawnEnemy(3, this.screenWidth, this.screenHeight - 90, 0);
                    break;
                  case 10:
                    this.spawnEnemy(4, this.screenWidth / 2, 0, 0);
                    this.spawnEnemy(4, this.screenWidth / 2 + 20, -8, 0);
                    this.spawnEnemy(4, this.screenWidth / 2 + 60, -18, 1);
                    break;
                  case 13:
                    this.spawnEnemy(5, (this.screenWidth - 23) / 2 - 30, -8, 0);
                    break;
                  case 14:
                    this.spawnEnemy(5, (this.screenWidth - 23) / 2, -8, 8);
                    break;
                  case 15:
                    this.spawnEnemy(5, (this.screenWidth - 23) / 2 + 30, -8, 0);
                    break;
                  case 16:
                    this.spawnEnemy(6, this.screenWidth, 20, 0);
                    break;
                  case 17:
                    this.spawnEnemy(6, 0, 20, 3);
                    break;
                  case 18:
                    this.spawnEnemy(6, this.screenWidth, 60, 5);
                    break;
                  case 19:
                    this.spawnEnemy(6, 0, 60, 0);
                    break;
                  case 20:
                    this.spawnEnemy(7, this.screenWidth / 2 - 10, 0, 0);
                    break;
                  case 21:
                    this.spawnEnemy(7, this.screenWidth / 2 + 40, 0, 7);
                    this.spawnEnemy(7, this.screenWidth / 2 - 40, 0, 0);
                    break;
                  case 22:
                    this.spawnEnemy(8, this.screenWidth + 10, 20, 0);
                    break;
                  case 23:
                    this.spawnEnemy(8, -30, 20, 5);
                    break;
                  case 24:
                    this.spawnEnemy(8, this.screenWidth + 40, 60, 0);
                    break;
                  case 25:
                    this.spawnEnemy(8, -30, 60, 0);
                    break;
                  case 26:
                    this.spawnEnemy(9, -30, 0, 0);
                    break;
                  case 27:
                    this.spawnEnemy(9, this.screenWidth + 30, 0, 4);
                    break;
                  case 28:
                    this.spawnEnemy(10, this.screenWidth / 2 + 22, 0, 7);
                    break;
                  case 30:
                    this.spawnEnemy(11, this.screenWidth + 30, 30, 0);
                    break;
                  case 31:
                    this.spawnEnemy(11, this.screenWidth + 30, 30, 6);
                    break;
                  case 32:
                    this.spawnEnemy(12, this.screenWidth + 30, 30, 8);
                    break;
                  case 33:
                    this.spawnEnemy(12, this.screenWidth + 30, 30, 0);
                    break;
                  case 34:
                    this.spawnEnemy(13, this.screenWidth / 2 - 50, -100, 0);
                    break;
                  case 35:
                    this.spawnEnemy(14, this.screenWidth / 2 - 50, -100, 0);
                    break;
                  case 36:
                    this.spawnEnemy(15, this.screenWidth / 2 - 50, -100, 0);
                    break;
                  default:
                    break;
                  }

                  if(gameState == 8) {
                    ++scriptIndex;
                  }

                  // Tests the element after the command just run, so a 77 is never itself run as a
                  // command.
                  if(script[scriptIndex] == 77) {
                    scriptIndex = 88;
                  }

                  this.scriptDelay = 14;
                }

                // After a boss dies the play tick waits 15 ticks, frees that stage's boss sprite,
                // then shows the all-clear screen if the type-15 boss fell, or the stage-clear
                // screen otherwise. After game over it waits 50 ticks and returns to the title
                // menu.
                if(!gameOver) {
                  if(bossDefeated && ++bossDeathTimer >= 15) {
                    if(stage == 1) {
                      if(this.enemyImages[12] != null) {
                        this.enemyImages[12] = null;
                      }
                    } else if(stage == 2) {
                      if(this.enemyImages[13] != null) {
                        this.enemyImages[13] = null;
                      }
                    } else if(stage == 3 && this.enemyImages[14] != null) {
                      this.enemyImages[14] = null;
                    }

                    System.gc();
                    if(this.finalBossKilled) {
                      this.inSubMenu = false;
                      this.setState(9);
                    } else {
                      this.setState(15);
                    }
                  }
                } else if(++bossClearTimer >= 50) {
                  this.inSubMenu = false;
                  this.setState(2);
                }
              }
              break;
            default:
              break;
            }

            // handleInput runs after the state update in every state, including while paused. Key
            // presses made during a tick therefore act at its end.
            this.handleInput();
            ++this.frameCount;
            // The intro scroll advances on even ticks whatever the state, so the intro may already
            // be partly scrolled when it is first drawn.
            if(this.frameCount % 2 == 0 && this.scrollY > -350) {
              this.scrollY -= 5;
            }

            this.repaint();
            System.gc();
          }
        } catch (Exception e) {
        }
      }
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Required by CommandListener. No commands are attached to this canvas, so nothing calls it with
   * work to do.
   */
  public final void commandAction(Command command, Displayable displayable) {
  }

  /**
   * Writes the current stage as a single byte into record 1, adding the record when the store is
   * empty and overwriting it otherwise. Stages 1 to 5 fit in a byte. Any exception is printed and
   * the save is skipped.
   */
  private static void saveStage() {
    try {
      RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      dataStream.writeByte(stage);
      byte[] data = byteStream.toByteArray();
      if(store.getNumRecords() <= 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }

      dataStream.close();
      byteStream.close();
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the stage byte from record 1 into savedStage. With no record, savedStage keeps its
   * previous value, which is 1 unless an earlier load changed it.
   */
  private static void loadStage() {
    try {
      RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
      if(store.getNumRecords() > 0) {
        byte[] record = store.getRecord(1);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
        DataInputStream dataStream = new DataInputStream(byteStream);
        savedStage = dataStream.readByte();
        dataStream.close();
        byteStream.close();
        store.closeRecordStore();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * True when the store holds at least one record. Opening with create set makes an empty store
   * the first time, and any exception is reported as no save.
   */
  private static boolean hasSavedGame() {
    try {
      RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
      if(store.getNumRecords() > 0) {
        store.closeRecordStore();
        return true;
      }

      store.closeRecordStore();
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Moves to the next stage, wrapping from 5 back to 1, and resets the level. Score, item counts
   * and player health carry over; resetLevel refills only the rider bar.
   */
  private void advanceStage() {
    if(++stage > 5) {
      stage = 1;
    }

    this.resetLevel();
  }

  /**
   * Frees the slot at once, with no explosion and no score, and counts a kill. Enemies of type 9
   * that leave the top and types that fall through the default case use it.
   */
  private void removeEnemy(int index) {
    this.enemyType[index] = 0;
    ++enemiesKilled;
  }

  /**
   * Adds points, caps the total at 99999999 and keeps maxScore as the highest total seen. For
   * example, 99999950 plus 100 becomes 99999999.
   */
  private static void addScore(int points) {
    if((score += points) > 99999999) {
      score = 99999999;
    }

    if(maxScore < score) {
      maxScore = score;
    }
  }

  /**
   * Takes the first free slot of 20. With all slots busy the effect is dropped. The horizontal
   * velocity argument is ignored and 0 is stored, and both animation counters restart.
   */
  private void spawnEffect(int type, int unusedVelX, int velY, int x, int y) {
    for(int i = 0; i < 20; ++i) {
      if(!effectActive[i]) {
        effectActive[i] = true;
        this.effectType[i] = type;
        this.effectX[i] = x;
        this.effectY[i] = y;
        this.effectVelX[i] = 0;
        this.effectVelY[i] = velY;
        this.effectFrame[i] = 0;
        this.effectFrame2[i] = 0;
        return;
      }
    }
  }

  /**
   * Takes the first free slot of 50. With all slots busy the bullet is dropped silently, which
   * limits how dense the boss patterns can get.
   */
  private void spawnBullet(int type, int x, int y, int velX, int velY) {
    for(int i = 0; i < 50; ++i) {
      if(!this.bulletActive[i]) {
        this.bulletActive[i] = true;
        this.bulletType[i] = type;
        this.bulletX[i] = x;
        this.bulletY[i] = y;
        this.bulletVelX[i] = velX;
        this.bulletVelY[i] = velY;
        this.bulletFrame[i] = 0;
        this.bulletHitFrame[i] = 0;
        this.bulletHit[i] = false;
        return;
      }
    }
  }

  private void spawnEnemy(int type, int x, int y, int drop) {
    // Tables indexed by enemy type. Type 5 gets a 20x29 box, 1000 points and 1 hit point; type 13
    // gets a 135x135 box, 200 points and 100 hit points. The first slot with both enemyType and
    // itemType at 0 is taken, and with no such slot the spawn is dropped.
    int[] widths = {0, 12, 14, 14, 7, 20, 20, 25, 66, 43, 33, 39, 49, 135, 135, 82};
    int[] heights = {0, 14, 12, 12, 16, 29, 34, 21, 78, 43, 38, 51, 55, 135, 100, 80};
    int[] scores = {0, 100, 100, 100, 300, 1000, 1000, 2000, 500, 200, 200, 200, 200, 200, 200, 200};
    int[] hitPoints = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 100, 150, 500};

    for(int i = 0; i < 20; ++i) {
      if(this.enemyType[i] == 0 && this.itemType[i] == 0) {
        ++enemiesSpawned;
        this.enemyType[i] = type;
        this.enemyActive[i] = true;
        this.enemyFrame[i] = 0;
        this.enemyWidth[i] = widths[type];
        this.enemyHeight[i] = heights[type];
        this.enemyMode[i] = 0;
        this.enemyTimer[i] = 0;
        this.enemyHp[i] = 1;
        this.enemyScore[i] = scores[type];
        this.enemyX[i] = x;
        this.enemyY[i] = y;
        this.enemyHp[i] = hitPoints[type];
        this.itemType[i] = drop;
        // For types 3, 6, 8 and 10, an enemy starting in the left half (x <= 120) gets mode 1 and
        // one in the right half mode 0. updateEnemies uses this to choose the direction for types
        // 6, 8 and 10. Type 2 gets mode 10 in the left half.
        switch(type) {
        case 2:
          if(this.enemyX[i] <= this.screenWidth / 2) {
            this.enemyMode[i] = 10;
            return;
          }

          this.enemyMode[i] = 0;
          return;
        case 3:
          if(this.enemyX[i] <= this.screenWidth / 2) {
            this.enemyMode[i] = 1;
            return;
          }

          this.enemyMode[i] = 0;
          return;
        case 6:
        case 8:
        case 10:
          if(this.enemyX[i] <= this.screenWidth / 2) {
            this.enemyMode[i] = 1;
            return;
          }

          this.enemyMode[i] = 0;
          break;
        default:
          break;
        }
        return;
      }
    }
  }

  /**
   * Splits text into lines at '\n' and before the first character that would make a line wider
   * than maxWidth in font. The separator argument is not read. For "ab\ncd" with room to spare,
   * the loop finds '\n' at count 2, emits "ab" and resumes at 3, then reaches the end without a
   * break and emits "cd".
   */
  private static String[] wrapText(String text, int maxWidth, Font font, char separator) {
    Vector lines = new Vector();
    int pos = 0;
    int length = text.length();

    while(pos < length) {
      // A '\n' at the start of a line emits an empty line, so two breaks in a row leave a blank
      // line.
      if(text.charAt(pos) == '\n') {
        lines.addElement("");
        ++pos;
        continue;
      }

      boolean split = false;
      for(int count = 1; pos + count < length; ++count) {
        if(text.charAt(pos + count) == '\n') {
          lines.addElement(text.substring(pos, pos + count));
          pos += count + 1;
          split = true;
          break;
        }

        // Measuring count + 1 characters from pos cuts the line just before the first character
        // that would overflow. Because count starts at 1, every line keeps at least one character,
        // even one wider than maxWidth.
        if(font.charsWidth(text.toCharArray(), pos, count + 1) > maxWidth) {
          lines.addElement(text.substring(pos, pos + count));
          pos += count;
          split = true;
          break;
        }
      }

      // No break was found before the end, so the rest of the text becomes the last line.
      if(!split) {
        lines.addElement(text.substring(pos));
        break;
      }
    }

    int size = lines.size();
    String[] result = new String[size];
    for(int i = 0; i < size; ++i) {
      result[i] = (String)lines.elementAt(i);
    }

    return result;
  }

  /**
   * Consumes the edge flags raised by the key callbacks in this order: attack keys, item key,
   * select, back, OK, then the four directions. It finally applies held direction keys to the
   * player during play. Select and back return as soon as they are handled, so a direction pressed
   * in the same tick waits for the next call.
   */
  private void handleInput() {
    // Both attacks check playerHealth here and playerAlive inside fireSkill, so neither fires once
    // the last point is gone.
    if(playerHealth > 0 && this.swordKeyPressed) {
      this.swordKeyPressed = false;
      this.fireSkill(9);
    }

    // fireShotCount counts every press made while the rider has health, even when fireSkill fires
    // nothing because of the cooldown.
    if(playerHealth > 0 && this.fireKeyPressed) {
      this.fireKeyPressed = false;
      if(this.riderHealth > 0) {
        this.fireSkill(3);
        ++this.fireShotCount;
      }
    }

    // key 0 uses the selected item
    if(playerHealth > 0 && this.useItemPressed) {
      this.useItemPressed = false;
      // Works only during play. Each branch spends one of the selected item's count and does
      // nothing at 0. Blast and freeze record the player's position for their animations.
      if(gameState == 8) {
        if(menuIndex == 0) {
          if(this.blastCount > 0) {
            this.blastActive = true;
            --this.blastCount;
            this.blastX = playerX;
            this.blastY = playerY;
          }
        } else if(menuIndex == 1) {
          if(this.freezeCount > 0) {
            this.freezeTimer = 35;
            --this.freezeCount;
            this.freezeActive = true;
            this.sealX = playerX;
            this.sealY = playerY;
          }
        } else if(menuIndex == 2) {
          if(this.killAllCount > 0) {
            this.killAllActive = true;
            --this.killAllCount;
          }
        } else if(menuIndex == 3) {
          if(this.speedCount > 0) {
            this.speedTimer = 150;
            --this.speedCount;
            this.speedActive = true;
          }
        } else if(menuIndex == 4) {
          if(this.powerCount > 0) {
            this.powerTimer = 150;
            --this.powerCount;
            this.powerActive = true;
          }
        } else if(menuIndex == 5) {
          if(this.beastCount > 0) {
            this.beastTimer = 100;
            --this.beastCount;
            this.beastActive = true;
          }
        } else if(menuIndex == 6) {
          // Restores both bars to 11 at once. Unlike the drops, it is limited by holyCount.
          if(this.holyCount > 0) {
            --this.holyCount;
            playerHealth = 11;
            this.riderHealth = 11;
          }
        } else if(menuIndex == 7 && this.stealthCount > 0) {
          this.stealthTimer = 100;
          --this.stealthCount;
          this.stealthActive = true;
        }
      }
    }

    if(selectPressed) {
      // Select is handled according to the state, and the handler returns after clearing the flag,
      // which skips OK and the directions this tick.
      switch(gameState) {
      case -2:
        // Reading the store again here makes the title show the continue entry only if a stage
        // record exists.
        hasSave = hasSavedGame();
        this.setState(2);
        this.inSubMenu = false;
        menuIndex = 0;
        break;
      case 2:
        if(!this.inSubMenu) {
          if(hasSave) {
            switch(menuIndex) {
            case 0:
              // newGame still sees hasSave set, so it starts at the stage just loaded. Clearing
              // hasSave afterwards lets the stage banner save again.
              loadStage();
              this.newGame();
              this.setState(7);
              hasSave = false;
              break;
            case 1:
              // Assigned directly, so menuIndex, stateTimer and the labels keep their values.
              gameState = 90;
              break;
            case 2:
              try {
                // platformRequest is followed by destroyApp. notifyDestroyed runs even when either
                // call throws, because it sits after the catch.
                this.midlet.platformRequest("http://portal.games.example/more");
                this.midlet.destroyApp(false);
              } catch (Exception e) {
                e.printStackTrace();
              }

              this.midlet.notifyDestroyed();
              break;
            case 3:
              // Wraps the help text 35 pixels narrower than the screen and starts it at the top of
              // the scroll range.
              this.helpLines = wrapText(this.helpText, this.screenWidth - 35, this.menuFont, '\n');
              this.helpScrollY = 26;
              this.setState(10);
              break;
            case 4:
              this.setState(5);
              break;
            case 5:
              // Toggles music. When enabling, the player is set to loop again before start, and
              // musicPlaying is marked so the play loop does not start it a second time.
              this.musicEnabled = !this.musicEnabled;
              if(!this.musicEnabled) {
                try {
                  musicPlayer.stop();
                } catch (Exception e) {
                }
                break;
              }

              try {
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
              } catch (Exception e) {
              }

              this.musicPlaying = true;
              break;
            case 6:
              gameState = 99;
              break;
            default:
              break;
            }
            break;
          }

          // Title menu without a save: the same actions as above, less the resume entry, each one
          // index lower.
          switch(menuIndex) {
          case 0:
            this.newGame();
            this.setState(7);
            hasSave = false;
            break;
          case 1:
            try {
              this.midlet.platformRequest("http://portal.games.example/more");
              this.midlet.destroyApp(false);
            } catch (Exception e) {
              e.printStackTrace();
            }

            this.midlet.notifyDestroyed();
            break;
          case 2:
            this.helpLines = wrapText(this.helpText, this.screenWidth - 35, this.menuFont, '\n');
            this.helpScrollY = 26;
            this.setState(10);
            break;
          case 3:
            this.setState(5);
            break;
          case 4:
            this.musicEnabled = !this.musicEnabled;
            if(!this.musicEnabled) {
              try {
                musicPlayer.stop();
              } catch (Exception e) {
              }
              break;
            }

            try {
              musicPlayer.setLoopCount(-1);
              musicPlayer.start();
            } catch (Exception e) {
            }

            this.musicPlaying = true;
            break;
          case 5:
            gameState = 99;
            break;
          default:
            break;
          }
          break;
        }

        // In-game menu. Entry 0 returns to play with the level state intact. Entry 2 toggles sound
        // and rewrites its own label. Entry 4 marks hasSave and asks before going to the title.
        switch(submenuIndex) {
        case 0:
          this.setState(8);
          break;
        case 1:
          this.helpLines = wrapText(this.helpText, this.screenWidth - 45, this.menuFont, '\n');
          this.helpScrollY = 26;
          this.setState(10);
          break;
        case 2:
          this.musicEnabled = !this.musicEnabled;
          if(!this.musicEnabled) {
            try {
              musicPlayer.stop();
            } catch (Exception e) {
            }

            menuItems[2] = "声音开";
            break;
          }

          try {
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
          } catch (Exception e) {
          }

          this.musicPlaying = true;
          menuItems[2] = "声音关";
          break;
        case 3:
          this.setState(5);
          break;
        case 4:
          hasSave = true;
          this.setState(-2);
          break;
        default:
          break;
        }
        break;
      // Select during play leaves any pause and opens the in-game menu; it does nothing after game
      // over.
      case 8:
        if(!gameOver) {
          if(this.paused) {
            this.paused = false;
          }

          this.inSubMenu = true;
          this.setState(2);
        }
        break;
      case 9:
        if(this.paused) {
          this.paused = false;
        }

        this.inSubMenu = false;
        this.setState(2);
        break;
      case 14:
        this.setState(2);
        break;
      // From stage 5 this switches to state 13. Otherwise it advances the stage and loads it
      // through state 7.
      case 15:
        if(stage >= 5) {
          this.setState(13);
          break;
        }

        this.advanceStage();
        this.setState(7);
        break;
      case 16:
        if(!this.inSubMenu) {
          try {
            this.midlet.platformRequest("http://portal.games.example/more");
            this.midlet.destroyApp(false);
            this.midlet.notifyDestroyed();
          } catch (Exception e) {
          }
        }
        break;
      case 20:
        // Closes the item screen and returns to play. setState(8) keeps menuIndex, so the item
        // chosen there stays selected.
        if(this.itemMenuOpen) {
          this.itemMenuOpen = false;
          this.setState(8);
        }
        break;
      case 22:
        this.newGame();
        this.setState(7);
        break;
      case 90:
        gameState = 2;
        break;
      case 99:
        this.setState(2);
        menuIndex = 0;
        break;
      default:
        break;
      }

      selectPressed = false;
      return;
    }

    if(backPressed) {
      // Back is handled according to the state and returns after clearing its flag, like select.
      switch(gameState) {
      case -2:
        // Going back from the return prompt reopens the in-game menu; setState clears menuIndex,
        // and inSubMenu is set again here.
        this.setState(2);
        this.inSubMenu = true;
        menuIndex = 0;
        break;
      case 4:
      case 5:
        this.setState(2);
        break;
      case 8:
        // Back toggles the pause during play, stopping the music when pausing and restarting it on
        // resume if enabled. It is ignored after game over.
        if(!gameOver) {
          this.paused = !this.paused;
          if(!this.paused) {
            if(this.musicEnabled) {
              try {
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
              } catch (Exception e) {
              }
            }
            break;
          }

          if(this.musicEnabled) {
            try {
              musicPlayer.stop();
            } catch (MediaException e) {
            }
          }
        }
        break;
      case 10:
        this.setState(2);
        break;
      case 16:
        if(!this.inSubMenu) {
          try {
            this.midlet.destroyApp(false);
            this.midlet.notifyDestroyed();
          } catch (Exception e) {
          }
        }
        break;
      case 90:
        // Starting over: savedStage becomes 1, and newGame, still seeing hasSave set, starts at
        // stage 1. The stage banner then overwrites the stored record with 1.
        savedStage = 1;
        this.newGame();
        this.setState(7);
        hasSave = false;
        break;
      case 99:
        // Assigned directly, so the closing screen keeps the labels of the exit prompt.
        gameState = 16;
        break;
      default:
        break;
      }

      backPressed = false;
      return;
    }

    if(okPressed) {
      // OK largely repeats select on the menus, but it does not return, so the direction flags are
      // still handled in the same tick.
      switch(gameState) {
      case 2:
        if(!this.inSubMenu) {
          if(hasSave) {
            switch(menuIndex) {
            case 0:
              loadStage();
              this.newGame();
              this.setState(7);
              hasSave = false;
              break;
            case 1:
              gameState = 90;
              break;
            case 2:
              try {
                this.midlet.platformRequest("http://portal.games.example/more");
                this.midlet.destroyApp(false);
              } catch (Exception e) {
                e.printStackTrace();
              }

              this.midlet.notifyDestroyed();
              break;
            case 3:
              this.helpLines = wrapText(this.helpText, this.screenWidth - 35, this.menuFont, '\n');
              this.helpScrollY = 26;
              this.setState(10);
              break;
            case 4:
              this.setState(5);
              break;
            case 5:
              this.musicEnabled = !this.musicEnabled;
              if(!this.musicEnabled) {
                try {
                  musicPlayer.stop();
                } catch (Exception e) {
                }
                break;
              }

              try {
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
              } catch (Exception e) {
              }
              break;
            case 6:
              gameState = 99;
              break;
            default:
              break;
            }
            break;
          }

          switch(menuIndex) {
          case 0:
            this.newGame();
            this.setState(7);
            hasSave = false;
            break;
          case 1:
            try {
              this.midlet.platformRequest("http://portal.games.example/more");
              this.midlet.destroyApp(false);
            } catch (Exception e) {
              e.printStackTrace();
            }

            this.midlet.notifyDestroyed();
            break;
          case 2:
            this.helpLines = wrapText(this.helpText, this.screenWidth - 35, this.menuFont, '\n');
            this.helpScrollY = 26;
            this.setState(10);
            break;
          case 3:
            this.setState(5);
            break;
          case 4:
            this.musicEnabled = !this.musicEnabled;
            if(!this.musicEnabled) {
              try {
                musicPlayer.stop();
              } catch (Exception e) {
              }
              break;
            }

            try {
              musicPlayer.setLoopCount(-1);
              musicPlayer.start();
            } catch (Exception e) {
            }
            break;
          case 5:
            gameState = 99;
            break;
          default:
            break;
          }
          break;
        }

        switch(submenuIndex) {
        case 0:
          this.setState(8);
          break;
        case 1:
          this.helpLines = wrapText(this.helpText, this.screenWidth - 35, this.menuFont, '\n');
          this.helpScrollY = 26;
          this.setState(10);
          break;
        case 2:
          this.musicEnabled = !this.musicEnabled;
          if(!this.musicEnabled) {
            try {
              musicPlayer.stop();
            } catch (Exception e) {
            }

            menuItems[2] = "声音开";
            break;
          }

          try {
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
          } catch (Exception e) {
          }

          menuItems[2] = "声音关";
          break;
        case 3:
          this.setState(5);
          break;
        case 4:
          hasSave = true;
          this.setState(-2);
          break;
        default:
          break;
        }
        break;
      case 8:
        // Opens the item screen only when the player is visible (even invulnTimer), alive and not
        // paused. setState(20) zeroes menuIndex, so the screen always starts at the first item.
        if((invulnTimer & 1) == 0 && playerAlive && !this.paused) {
          this.itemMenuOpen = true;
          this.setState(20);
        }
        break;
      case 9:
        if(this.paused) {
          this.paused = false;
        }

        this.inSubMenu = false;
        this.setState(2);
        break;
      case 15:
        if(stage >= 5) {
          this.setState(13);
          break;
        }

        this.advanceStage();
        this.setState(7);
        break;
      case 20:
        if(this.itemMenuOpen) {
          this.itemMenuOpen = false;
          this.setState(8);
        }
        break;
      case 22:
        this.newGame();
        this.setState(7);
        break;
      case 90:
        gameState = 2;
        break;
      default:
        break;
      }

      okPressed = false;
    }

    if(upPressed) {
      // Up wraps the in-game menu cursor from 0 to 4 and scrolls help up by 16 until it is back at
      // 26.
      switch(gameState) {
      case 2:
        if(this.inSubMenu && --submenuIndex < 0) {
          submenuIndex = 4;
        }
        break;
      case 3:
        if(menuIndex > 0) {
          --menuIndex;
        }
        break;
      case 4:
      case 9:
        if(menuIndex > 0) {
          --menuIndex;
        }
        break;
      case 10:
        if(this.helpScrollY < 26) {
          this.helpScrollY += 16;
        }
        break;
      default:
        break;
      }

      upPressed = false;
    }

    if(downPressed) {
      // On the help screen the limit is the line count minus the lines that fit on screen, times
      // the line height. With 30 lines at 16 pixels, 320 / 16 - 1 = 19, so scrolling goes on while
      // helpScrollY is above -(30 - 19) * 16 = -176.
      switch(gameState) {
      case 2:
        if(this.inSubMenu && ++submenuIndex > 4) {
          submenuIndex = 0;
        }
        break;
      case 3:
        if(menuIndex < 3) {
          ++menuIndex;
        }
        break;
      case 4:
        if(menuIndex == 2) {
          menuIndex = 0;
          break;
        }

        if(menuIndex < 3) {
          ++menuIndex;
        }
        break;
      case 9:
        if(menuIndex == 2) {
          menuIndex = 0;
          break;
        }

        if(menuIndex < 3) {
          ++menuIndex;
        }
        break;
      case 10:
        if(this.helpScrollY > -(this.helpLines.length - (this.screenHeight / this.helpLineHeight - 1)) * this.helpLineHeight) {
          this.helpScrollY -= 16;
        }
        break;
      default:
        break;
      }

      downPressed = false;
    }

    if(leftPressed) {
      // Left on the title wraps from entry 0 to the last entry, 6 with a save and 5 without;
      // otherwise it moves back one.
      switch(gameState) {
      case 2:
        if(!this.inSubMenu) {
          if(hasSave) {
            if(menuIndex == 0) {
              menuIndex = 6;
              break;
            }

            if(menuIndex >= 0) {
              --menuIndex;
            }
            break;
          }

          if(menuIndex == 0) {
            menuIndex = 5;
            break;
          }

          if(menuIndex >= 0) {
            --menuIndex;
          }
          break;
        }

        if(menuIndex == 0) {
          menuIndex = 3;
          break;
        }

        if(menuIndex >= 0) {
          --menuIndex;
        }
        break;
      case 15:
        if(menuIndex == 0) {
          menuIndex = 3;
          break;
        }

        if(menuIndex >= 0) {
          --menuIndex;
        }
        break;
      case 20:
        // On the item screen, left and right walk the eight items 0 to 7, wrapping at both ends.
        if(menuIndex == 0) {
          menuIndex = 7;
          break;
        }

        if(menuIndex == 1) {
          menuIndex = 0;
          break;
        }

        if(menuIndex == 2) {
          menuIndex = 1;
          break;
        }

        if(menuIndex == 3) {
          menuIndex = 2;
          break;
        }

        if(menuIndex == 4) {
          menuIndex = 3;
          break;
        }

        if(menuIndex == 5) {
          menuIndex = 4;
          break;
        }

        if(menuIndex == 6) {
          menuIndex = 5;
          break;
        }

        if(menuIndex == 7) {
          menuIndex = 6;
        }
        break;
      default:
        break;
      }

      leftPressed = false;
    }

    if(rightPressed) {
      switch(gameState) {
      case 2:
        if(!this.inSubMenu) {
          if(hasSave) {
            if(menuIndex == 6) {
              menuIndex = 0;
              break;
            }

            if(menuIndex < 7) {
              ++menuIndex;
            }
            break;
          }

          if(menuIndex == 5) {
            menuIndex = 0;
            break;
          }

          if(menuIndex < 6) {
            ++menuIndex;
          }
          break;
        }

        if(menuIndex == 3) {
          menuIndex = 0;
          break;
        }

        if(menuIndex < 4) {
          ++menuIndex;
        }
        break;
      case 15:
        if(menuIndex == 3) {
          menuIndex = 0;
          break;
        }

        if(menuIndex < 4) {
          ++menuIndex;
        }
        break;
      case 20:
        if(menuIndex == 0) {
          menuIndex = 1;
          break;
        }

        if(menuIndex == 1) {
          menuIndex = 2;
          break;
        }

        if(menuIndex == 2) {
          menuIndex = 3;
          break;
        }

        if(menuIndex == 3) {
          menuIndex = 4;
          break;
        }

        if(menuIndex == 4) {
          menuIndex = 5;
          break;
        }

        if(menuIndex == 5) {
          menuIndex = 6;
          break;
        }

        if(menuIndex == 6) {
          menuIndex = 7;
          break;
        }

        if(menuIndex == 7) {
          menuIndex = 0;
        }
        break;
      default:
        break;
      }

      rightPressed = false;
    }

    switch(gameState) {
    // Holding key 1 stops all movement, and so does holding 3, 7 or 9, so the player stands still
    // while the fire or sword key is held. Speed doubles the direction passed, from 2 to 4.
    case 8:
      if(playerAlive && !this.paused) {
        if(0 != (keyFlags & 0x20000)) {
          if(this.speedActive) {
          }
        } else if(0 == (keyFlags & 0x80000) && 0 == (keyFlags & 0x800000) && 0 == (keyFlags & 0x2000000)) {
          if(0 != (keyFlags & 0x40000)) {
            if(this.speedActive) {
              movePlayerY(-4);
            } else {
              movePlayerY(-2);
            }
          }

          if(0 != (keyFlags & 0x100000)) {
            if(this.speedActive) {
              movePlayerX(-4);
            } else {
              movePlayerX(-2);
            }

            // Raising leftPressed on each tick a direction is held keeps it set through the
            // repaint, even though the left handler above clears it every tick. drawPlayer and
            // fireSkill read it to face the sprite and place shots.
            leftPressed = true;
          }

          if(0 != (keyFlags & 0x400000)) {
            if(this.speedActive) {
              movePlayerX(4);
            } else {
              movePlayerX(2);
            }

            rightPressed = true;
          }

          if(0 != (keyFlags & 0x1000000)) {
            if(this.speedActive) {
              movePlayerY(4);
            } else {
              movePlayerY(2);
            }
          }
        }
      }

      // Keeps the player's top-left corner within 0 to 202 horizontally and 0 to 282 vertically.
      // The clamp runs on every play tick, even while paused or dead.
      if(playerX < 0) {
        playerX = 0;
      }

      if(playerX > this.screenWidth - 38) {
        playerX = this.screenWidth - 38;
      }

      if(playerY < 0) {
        playerY = 0;
      }

      if(playerY > this.screenHeight - 38) {
        playerY = this.screenHeight - 38;
      }
      return;
    default:
      return;
    }
  }

  /**
   * The sign of direction sets the velocity. Starting or reversing sets speed 3, and holding adds 1
   * per tick up to 6, so five ticks of right at direction 2 move 3+4+5+6+6 = 24 pixels; the speed
   * item's direction 4 moves twice as far. Velocity is never decayed, so pressing the same direction
   * again resumes at the last speed.
   */
  private static void movePlayerX(int direction) {
    if(direction < 0) {
      if(velocityX >= 0) {
        velocityX = -3;
      } else if(velocityX > -6) {
        --velocityX;
      }
    }

    if(direction > 0) {
      if(velocityX <= 0) {
        velocityX = 3;
      } else if(velocityX < 6) {
        ++velocityX;
      }
    }

    playerX += velocityX * Math.abs(direction) / 2;
  }

  /**
   * Vertical twin of movePlayerX using velocityY. Holding up at direction -2 moves 3, 4, 5, 6 and
   * then 6 pixels upward on successive ticks; at -4 the first tick already moves 6.
   */
  private static void movePlayerY(int direction) {
    if(direction < 0) {
      if(velocityY >= 0) {
        velocityY = -3;
      } else if(velocityY > -6) {
        --velocityY;
      }
    }

    if(direction > 0) {
      if(velocityY <= 0) {
        velocityY = 3;
      } else if(velocityY < 6) {
        ++velocityY;
      }
    }

    playerY += velocityY * Math.abs(direction) / 2;
  }

  /**
   * Starts a game at savedStage when hasSave is set and at stage 1 otherwise. It zeroes the score,
   * refills both bars to 11, restocks the items and then resets the level.
   */
  private void newGame() {
    if(!hasSave) {
      stage = 1;
    } else {
      stage = savedStage;
    }

    score = 0;
    this.finalBossKilled = false;
    this.freezeCount = 2;
    this.blastCount = 1;
    this.killAllCount = 1;
    this.savedValues[0] = 0;
    this.playerExplosionActive = true;
    this.playerDead = false;
    this.powerCount = 1;
    this.stealthCount = 1;
    this.beastCount = 1;
    this.holyCount = 1;
    playerHealth = 11;
    this.riderHealth = 11;
    this.resetLevel();
  }

  /**
   * Clears every timed item, the game-over and boss flags and all effect, bullet, enemy and drop
   * slots. It places the player at ((240 - 38) / 2, 320 / 4 * 3) = (101, 240) with no velocity and
   * starts the 20-tick banner. Score, item counts and player health are kept.
   */
  private void resetLevel() {
    this.stealthActive = false;
    this.speedActive = false;
    this.beastActive = false;
    this.stealthActive = false;
    this.powerActive = false;
    this.freezeActive = false;
    this.riderHealth = 11;
    this.freezeActive = false;
    gameOver = false;
    bossDefeated = false;
    playerAlive = true;
    this.finalBossKilled = false;
    this.blastActive = false;
    this.levelFlag = false;
    deathTimer = 0;
    playerX = (this.screenWidth - 38) / 2;
    playerY = this.screenHeight / 4 * 3;
    velocityX = 0;
    velocityY = 0;
    this.levelFlag = false;
    scriptIndex = 0;
    bossDeathTimer = 0;
    skillCooldown = 0;
    stageBannerTimer = 20;
    hitCooldown = 0;
    stageClearTimer = 0;
    bossClearTimer = 0;
    enemiesSpawned = 0;
    enemiesKilled = 0;

    for(int i = 0; i < 20; ++i) {
      effectActive[i] = false;
    }

    for(int i = 0; i < 50; ++i) {
      this.bulletActive[i] = false;
    }

    // Zero makes the first script command run on the first play tick.
    this.scriptDelay = 0;

    for(int i = 0; i < 20; ++i) {
      this.enemyType[i] = 0;
      this.itemType[i] = 0;
      this.enemyActive[i] = false;
      this.enemyFrame[i] = 0;
      this.itemActive[i] = false;
    }
  }

  /**
   * menuIndex is kept only when entering play, so returning from the item screen keeps the chosen
   * item, while every other change, opening the item screen included, starts the cursor at 0.
   * stateTimer and frameDelay restart for every state.
   */
  private void setState(int state) {
    gameState = state;
    if(state != 8) {
      menuIndex = 0;
    }

    stateTimer = 0;
    frameDelay = 100;
    switch(state) {
    case 1:
      introTimer = 0;
      break;
    default:
      break;
    }

    updateSoftKeyLabels();
  }

  /**
   * Runs on the UI thread and only records input. -7 and -6 raise backPressed and selectPressed,
   * digit keys set their keyFlags bit and edge flag, and any other code goes through getGameAction
   * so that arrow and fire keys act like 2, 4, 6, 8 and 5.
   */
  public final void keyPressed(int keyCode) {
    switch(keyCode) {
    case -7:
      backPressed = true;
      return;
    case -6:
      selectPressed = true;
      return;
    case KEY_POUND:
      keyFlags |= 8;
      return;
    case KEY_STAR:
      keyFlags |= 0x400;
      return;
    case KEY_NUM0:
      keyFlags |= 0x10000;
      this.useItemPressed = true;
      return;
    case KEY_NUM1:
      keyFlags = (keyFlags | 0x20000) & ~0x2000000;
      return;
    case KEY_NUM2:
      keyFlags = (keyFlags | 0x40000) & ~0x1000000;
      upPressed = true;
      return;
    case KEY_NUM3:
      keyFlags = (keyFlags | 0x80000) & ~0x800000;
      this.fireKeyPressed = true;
      return;
    case KEY_NUM4:
      keyFlags = (keyFlags | 0x100000) & ~0x400000;
      leftPressed = true;
      return;
    case KEY_NUM5:
      keyFlags |= 0x200000;
      okPressed = true;
      return;
    case KEY_NUM6:
      keyFlags = (keyFlags | 0x400000) & ~0x100000;
      rightPressed = true;
      return;
    case KEY_NUM7:
      keyFlags = (keyFlags | 0x800000) & ~0x80000;
      return;
    case KEY_NUM8:
      keyFlags = (keyFlags | 0x1000000) & ~0x40000;
      downPressed = true;
      return;
    case KEY_NUM9:
      keyFlags = (keyFlags | 0x2000000) & ~0x20000;
      this.swordKeyPressed = true;
      return;
    default:
      try {
        gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      switch(gameAction) {
      case UP:
        keyFlags = (keyFlags | 0x40000) & ~0x1000000;
        upPressed = true;
        return;
      case LEFT:
        keyFlags = (keyFlags | 0x100000) & ~0x400000;
        leftPressed = true;
        return;
      case RIGHT:
        keyFlags = (keyFlags | 0x400000) & ~0x100000;
        rightPressed = true;
        return;
      case DOWN:
        keyFlags = (keyFlags | 0x1000000) & ~0x40000;
        downPressed = true;
        return;
      case FIRE:
        keyFlags |= 0x200000;
        okPressed = true;
        break;
      default:
        break;
      }
      return;
    }
  }

  /**
   * Clears the released key's bit. For keys 0, 3, 4, 5, 6 and 9 it also withdraws an edge flag
   * still waiting, so a press and release that both fall between two ticks have no effect.
   * Releasing 2 or 8 leaves upPressed and downPressed for handleInput.
   */
  public final void keyReleased(int keyCode) {
    switch(keyCode) {
    case KEY_POUND:
      keyFlags &= ~8;
      return;
    case KEY_STAR:
      keyFlags &= ~0x400;
      return;
    case KEY_NUM0:
      keyFlags &= ~0x10000;
      this.useItemPressed = false;
      return;
    case KEY_NUM1:
      keyFlags &= ~0x20000;
      return;
    case KEY_NUM2:
      keyFlags &= ~0x40000;
      return;
    case KEY_NUM3:
      keyFlags &= ~0x80000;
      this.fireKeyPressed = false;
      return;
    case KEY_NUM4:
      keyFlags &= ~0x100000;
      leftPressed = false;
      return;
    case KEY_NUM5:
      keyFlags &= ~0x200000;
      okPressed = false;
      return;
    case KEY_NUM6:
      keyFlags &= ~0x400000;
      rightPressed = false;
      return;
    case KEY_NUM7:
      keyFlags &= ~0x800000;
      return;
    case KEY_NUM8:
      keyFlags &= ~0x1000000;
      return;
    case KEY_NUM9:
      keyFlags &= ~0x2000000;
      this.swordKeyPressed = false;
      return;
    default:
      try {
        gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
        // If getGameAction throws, every held-key bit is dropped, so no direction stays held.
        keyFlags = 0;
      }

      switch(gameAction) {
      case UP:
        keyFlags &= ~0x40000;
        return;
      case LEFT:
        keyFlags &= ~0x100000;
        leftPressed = false;
        return;
      case RIGHT:
        keyFlags &= ~0x400000;
        rightPressed = false;
        return;
      case DOWN:
        keyFlags &= ~0x1000000;
        return;
      case FIRE:
        keyFlags &= ~0x200000;
        okPressed = false;
        break;
      default:
        break;
      }
      return;
    }
  }

  /**
   * Sets both label texts from gameState. States 16 to 20 keep the previous left label. Only
   * states 3, 4, 5 and 10 get a right label and only 21 to 26 the other right text, so most states
   * end with empty labels.
   */
  private static void updateSoftKeyLabels() {
    switch(gameState) {
    case 3:
    case 4:
    case 6:
    case 9:
      leftSoftLabel = "选择";
      break;
    case 8:
      leftSoftLabel = "";
      break;
    case 10:
      leftSoftLabel = "";
      break;
    case 13:
    case 14:
      leftSoftLabel = "";
      break;
    case 15:
      leftSoftLabel = "开始";
      break;
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
      break;
    default:
      leftSoftLabel = "";
      break;
    }

    switch(gameState) {
    case 3:
    case 4:
    case 5:
    case 10:
      rightSoftLabel = "返回";
      return;
    case 21:
    case 23:
    case 24:
    case 25:
    case 26:
      rightSoftLabel = "确定";
      return;
    default:
      rightSoftLabel = "";
      return;
    }
  }

  // velocity of length 9 per axis from (fromX, fromY) towards (toX, toY), scaled by factor
  private static int[] computeAimVector(int fromX, int fromY, int toX, int toY, int factor) {
    // The longer axis gets a step of 9 and the shorter a proportional share, truncated, then both
    // are multiplied by factor. From (100, 0) towards (130, 60): dy is longer, so stepY = 9 and
    // stepX = 30 * 9 / 60 = 4, and factor 4 gives {16, 36}. Enemy type 1 then divides by 7, which
    // gives a velocity of {2, 5}.
    int stepX;
    int stepY;
    if(Math.abs(fromX - toX) > Math.abs(fromY - toY)) {
      if(toX < fromX) {
        stepX = -9;
      } else {
        stepX = 9;
      }

      if(toY < fromY) {
        stepY = -(Math.abs(fromY - toY) * 9 / Math.abs(fromX - toX));
      } else {
        stepY = Math.abs(fromY - toY) * 9 / Math.abs(fromX - toX);
      }
    } else if(Math.abs(fromX - toX) < Math.abs(fromY - toY)) {
      if(toY < fromY) {
        stepY = -9;
      } else {
        stepY = 9;
      }

      if(toX < fromX) {
        stepX = -(Math.abs(fromX - toX) * 9 / Math.abs(fromY - toY));
      } else {
        stepX = Math.abs(fromX - toX) * 9 / Math.abs(fromY - toY);
      }
    } else {
      if(toY < fromY) {
        stepY = -9;
      } else {
        stepY = 9;
      }

      if(toX < fromX) {
        stepX = -9;
      } else {
        stepX = 9;
      }
    }

    return new int[]{stepX * factor, stepY * factor};
  }

  /**
   * Draws nothing while invulnTimer is odd, which makes the player blink. The beast and power
   * overlays are drawn first; stealth draws its own sprite instead of the player and returns.
   */
  private void drawPlayer(Graphics graphics) {
    if(playerHealth > 0) {
      if((invulnTimer & 1) == 0) {
        if(this.beastActive) {
          ++this.beastFrame;
          // The beasts sit on both sides above the player. Each one shows half of beastImage
          // through a clip and swaps halves at beastFrame 4 and 7.
          graphics.setClip(playerX - this.beastImage.getWidth() / 4, playerY - this.beastImage.getHeight(), this.beastImage.getWidth() / 2, this.beastImage.getHeight());
          if(this.beastFrame < 4) {
            graphics.drawImage(this.beastImage, playerX - this.beastImage.getWidth() / 4, playerY - this.beastImage.getHeight(), 0);
          } else if(this.beastFrame < 7) {
            graphics.drawImage(this.beastImage, playerX - this.beastImage.getWidth() / 4 - this.beastImage.getWidth() / 2, playerY - this.beastImage.getHeight(), 0);
          } else {
            this.beastFrame = 0;
            graphics.drawImage(this.beastImage, playerX - this.beastImage.getWidth() / 4, playerY - this.beastImage.getHeight(), 0);
          }

          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          graphics.setClip(playerX + this.beastImage.getWidth() / 2 + 3, playerY - this.beastImage.getHeight(), this.beastImage.getWidth() / 2, this.beastImage.getHeight());
          if(this.beastFrame < 4) {
            graphics.drawImage(this.beastImage, playerX + this.beastImage.getWidth() / 2 + 3, playerY - this.beastImage.getHeight(), 0);
          } else if(this.beastFrame < 7) {
            graphics.drawImage(this.beastImage, playerX + this.beastImage.getWidth() / 2 + 3 - this.beastImage.getWidth() / 2, playerY - this.beastImage.getHeight(), 0);
          } else {
            this.beastFrame = 0;
            graphics.drawImage(this.beastImage, playerX + this.playerImage.getWidth() / 3 + 3 + this.beastImage.getWidth() / 2, playerY - this.beastImage.getHeight(), 0);
          }

          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }

        if(this.powerActive) {
          // Both the power and player strips hold three frames side by side: moving right shows
          // the third, moving left the first, and otherwise the middle one.
          graphics.setClip(playerX - 1, playerY - 1, this.powerupImage.getWidth() / 3, this.powerupImage.getHeight());
          if(rightPressed) {
            graphics.drawImage(this.powerupImage, playerX - 1 - (this.powerupImage.getWidth() / 3 << 1), playerY - 1, 0);
          } else if(leftPressed) {
            graphics.drawImage(this.powerupImage, playerX - 1, playerY - 1, 0);
          } else {
            graphics.drawImage(this.powerupImage, playerX - 1 - this.powerupImage.getWidth() / 3, playerY - 1, 0);
          }

          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }

        if(this.stealthActive) {
          graphics.setClip(playerX, playerY, this.dismissImage.getWidth() / 3, this.dismissImage.getHeight());
          if(rightPressed) {
            graphics.drawImage(this.dismissImage, playerX - (this.dismissImage.getWidth() / 3 << 1), playerY, 0);
          } else if(leftPressed) {
            graphics.drawImage(this.dismissImage, playerX, playerY, 0);
          } else {
            graphics.drawImage(this.dismissImage, playerX - this.dismissImage.getWidth() / 3, playerY, 0);
          }

          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          return;
        }

        graphics.setClip(playerX, playerY, this.playerImage.getWidth() / 3, this.playerImage.getHeight());
        if(rightPressed) {
          graphics.drawImage(this.playerImage, playerX - (this.playerImage.getWidth() / 3 << 1), playerY, 0);
        } else if(leftPressed) {
          graphics.drawImage(this.playerImage, playerX, playerY, 0);
        } else {
          graphics.drawImage(this.playerImage, playerX - this.playerImage.getWidth() / 3, playerY, 0);
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        return;
      }
    } else if(!this.playerDead && this.playerExplosionActive) {
      // explosion when the last health point is lost
      ++this.playerExplosionFrame;
      // The explosion advances one image every two repaints over six images, and clearing
      // playerExplosionActive ends it. It plays only while playerDead is false.
      if(this.playerExplosionFrame < 3) {
        graphics.drawImage(this.playerExplosionImages[0], playerX + 9, playerY + 10, Graphics.HCENTER | Graphics.VCENTER);
        return;
      }

      if(this.playerExplosionFrame < 5) {
        graphics.drawImage(this.playerExplosionImages[1], playerX + 9, playerY + 10, Graphics.HCENTER | Graphics.VCENTER);
        return;
      }

      if(this.playerExplosionFrame < 7) {
        graphics.drawImage(this.playerExplosionImages[2], playerX + 9, playerY + 10, Graphics.HCENTER | Graphics.VCENTER);
        return;
      }

      if(this.playerExplosionFrame < 9) {
        graphics.drawImage(this.playerExplosionImages[3], playerX + 9, playerY + 10, Graphics.HCENTER | Graphics.VCENTER);
        return;
      }

      if(this.playerExplosionFrame < 11) {
        graphics.drawImage(this.playerExplosionImages[4], playerX + 9, playerY + 10, Graphics.HCENTER | Graphics.VCENTER);
        return;
      }

      if(this.playerExplosionFrame < 13) {
        graphics.drawImage(this.playerExplosionImages[5], playerX + 9, playerY + 10, Graphics.HCENTER | Graphics.VCENTER);
        this.playerExplosionActive = false;
        this.playerExplosionFrame = 0;
      }
    }
  }

  private void drawEffects(Graphics graphics) {
    for(int i = 0; i < 20; ++i) {
      if(effectActive[i]) {
        switch(this.effectType[i]) {
        case 0:
          graphics.setClip(this.effectX[i], this.effectY[i], this.fireShotImage.getWidth() / 3, this.fireShotImage.getHeight());
          // The fire shot cycles through three frames, changing every 8 counter steps. During play
          // the counter advances twice per repaint.
          ++this.effectFrame[i];
          if(this.effectFrame[i] < 9) {
            graphics.drawImage(this.fireShotImage, this.effectX[i], this.effectY[i], 0);
          } else if(this.effectFrame[i] < 17) {
            graphics.drawImage(this.fireShotImage, this.effectX[i] - this.fireShotImage.getWidth() / 3, this.effectY[i], 0);
          } else if(this.effectFrame[i] < 25) {
            graphics.drawImage(this.fireShotImage, this.effectX[i] - (this.fireShotImage.getWidth() / 3 << 1), this.effectY[i], 0);
          } else {
            graphics.drawImage(this.fireShotImage, this.effectX[i], this.effectY[i], 0);
            this.effectFrame[i] = 0;
          }

          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          break;
        case 1:
          // The slash is removed when its counter reaches 5. With two drawEffects calls per play
          // repaint it advances 1, 2, then 3, 4, and is cleared on the third repaint;
          // updateEffects tests its hits in the meantime.
          graphics.setClip(this.effectX[i], this.effectY[i], this.slashImage.getWidth() / 2, this.slashImage.getHeight());
          ++this.effectFrame[i];
          if(this.effectFrame[i] < 3) {
            graphics.drawImage(this.slashImage, this.effectX[i], this.effectY[i], 0);
          } else if(this.effectFrame[i] < 5) {
            graphics.drawImage(this.slashImage, this.effectX[i] - this.slashImage.getWidth() / 2, this.effectY[i], 0);
          } else {
            effectActive[i] = false;
            this.effectFrame[i] = 0;
          }

          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          break;
        case 2:
          graphics.drawImage(this.beastShotImage, this.effectX[i], this.effectY[i], 0);
          break;
        default:
          break;
        }
      }
    }
  }

  private void drawEnemies(Graphics graphics) {
    for(int i = 0; i < 20; ++i) {
      // Each enemy type t draws enemyImages[t - 1] as a strip of frames shown through a clip one
      // frame wide. Frame timing differs per type but always restarts its counter at the end of
      // the strip.
      if(this.enemyType[i] != 0) {
        if(this.enemyActive[i]) {
          switch(this.enemyType[i]) {
          case 1:
            graphics.setClip(this.enemyX[i], this.enemyY[i], this.enemyImages[0].getWidth() / 2, this.enemyImages[0].getHeight());
            ++this.animFrame1[i];
            if(this.animFrame1[i] < 4) {
              graphics.drawImage(this.enemyImages[0], this.enemyX[i], this.enemyY[i], 0);
            } else if(this.animFrame1[i] < 7) {
              graphics.drawImage(this.enemyImages[0], this.enemyX[i] - this.enemyImages[0].getWidth() / 2, this.enemyY[i], 0);
            } else {
              this.animFrame1[i] = 0;
              graphics.drawImage(this.enemyImages[0], this.enemyX[i], this.enemyY[i], 0);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
          case 2:
            graphics.setClip(this.enemyX[i], this.enemyY[i], this.enemyImages[1].getWidth() / 2, this.enemyImages[1].getHeight());
            ++this.animFrame2[i];
            if(this.animFrame2[i] < 4) {
              graphics.drawImage(this.enemyImages[1], this.enemyX[i], this.enemyY[i], 0);
            } else if(this.animFrame2[i] < 7) {
              graphics.drawImage(this.enemyImages[1], this.enemyX[i] - this.enemyImages[1].getWidth() / 2, this.enemyY[i], 0);
            } else {
              this.animFrame2[i] = 0;
              graphics.drawImage(this.enemyImages[1], this.enemyX[i], this.enemyY[i], 0);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
          case 3:
            graphics.setClip(this.enemyX[i], this.enemyY[i], this.enemyImages[2].getWidth() / 2, this.enemyImages[2].getHeight());
            ++this.animFrame3[i];
            if(this.animFrame3[i] < 4) {
              graphics.drawImage(this.enemyImages[2], this.enemyX[i], this.enemyY[i], 0);
            } else if(this.animFrame3[i] < 7) {
              graphics.drawImage(this.enemyImages[2], this.enemyX[i] - this.enemyImages[2].getWidth() / 2, this.enemyY[i], 0);
            } else {
              this.animFrame3[i] = 0;
              graphics.drawImage(this.enemyImages[2], this.enemyX[i], this.enemyY[i], 0);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
          case 4:
            graphics.setClip(this.enemyX[i], this.enemyY[i], this.enemyImages[3].getWidth() / 2, this.enemyImages[3].getHeight());
            ++this.animFrame4[i];
            if(this.animFrame4[i] < 4) {
              graphics.drawImage(this.enemyImages[3], this.enemyX[i], this.enemyY[i], 0);
            } else if(this.animFrame4[i] < 7) {
              graphics.drawImage(this.enemyImages[3], this.enemyX[i] - this.enemyImages[3].getWidth() / 2, this.enemyY[i], 0);
            } else {
              this.animFrame4[i] = 0;
              graphics.drawImage(this.enemyImages[3], this.enemyX[i], this.enemyY[i], 0);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
          case 5:
            graphics.setClip(this.enemyX[i], this.enemyY[i], this.enemyImages[4].getWidth() / 2, this.enemyImages[4].getHeight());
            ++this.animFrame5[i];
            if(this.animFrame5[i] < 4) {
              graphics.drawImage(this.enemyImages[4], this.enemyX[i], this.enemyY[i], 0);
            } else if(this.animFrame5[i] < 7) {
              graphics.drawImage(this.enemyImages[4], this.enemyX[i] - this.enemyImages[4].getWidth() / 2, this.enemyY[i], 0);
            } else {
              this.animFrame5[i] = 0;
              graphics.drawImage(this.enemyImages[4], this.enemyX[i], this.enemyY[i], 0);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
          case 6:
            graphics.setClip(this.enemyX[i], this.enemyY[i], this.enemyImages[5].getWidth() / 2, this.enemyImages[5].getHeight());
            ++this.animFrame6[i];
            if(this.animFrame6[i] < 4) {
              graphics.drawImage(this.enemyImages[5], this.enemyX[i], this.enemyY[i], 0);
            } else if(this.animFrame6[i] < 7) {
              graphics.drawImage(this.enemyImages[5], this.enemyX[i] - this.enemyImages[5].getWidth() / 2, this.enemyY[i], 0);
            } else {
              this.animFrame6[i] = 0;
              graphics.drawImage(this.enemyImages[5], this.enemyX[i], this.enemyY[i], 0);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
          case 7:
            graphics.setClip(this.enemyX[i], this.enemyY[i], this.enemyImages[6].getWidth() / 3, this.enemyImages[6].getHeight());
            ++this.animFrame7[i];
            if(this.animFrame7[i] < 2) {
              graphics.drawImage(this.enemyImages[6], this.enemyX[i], this.enemyY[i], 0);
            } else if(this.animFrame7[i] < 3) {
              graphics.drawImage(this.enemyImages[6], this.enemyX[i] - this.enemyImages[6].getWidth() / 3, this.enemyY[i], 0);
            } else if(this.animFrame7[i] < 4) {
              graphics.drawImage(this.enemyImages[6], this.enemyX[i] - (this.enemyImages[6].getWidth() / 3 << 1), this.enemyY[i], 0);
            } else {
              this.animFrame7[i] = 0;
              graphics.drawImage(this.enemyImages[6], this.enemyX[i], this.enemyY[i], 0);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
          case 8:
            graphics.setClip(this.enemyX[i], this.enemyY[i], this.enemyImages[7].getWidth() / 3, this.enemyImages[7].getHeight());
            ++this.animFrame8[i];
            if(this.animFrame8[i] < 3) {
              graphics.drawImage(this.enemyImages[7], this.enemyX[i], this.enemyY[i], 0);
            } else if(this.animFrame8[i] < 5) {
              graphics.drawImage(this.enemyImages[7], this.enemyX[i] - this.enemyImages[7].getWidth() / 3, this.enemyY[i], 0);
            } else if(this.animFrame8[i] < 7) {
              graphics.drawImage(this.enemyImages[7], this.enemyX[i] - (this.enemyImages[7].getWidth() / 3 << 1), this.enemyY[i], 0);
            } else {
              this.animFrame8[i] = 0;
              graphics.drawImage(this.enemyImages[7], this.enemyX[i], this.enemyY[i], 0);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
          case 9:
            graphics.setClip(this.enemyX[i], this.enemyY[i], this.enemyImages[8].getWidth() / 6, this.enemyImages[8].getHeight());
            // Type 9 uses two loops. Mode 0 alternates the first two frames. Mode 1 plays frames 2
            // to 5 once, then resets its counter to 8 so that afterwards only frames 4 and 5
            // repeat.
            if(this.enemyMode[i] == 0) {
              ++this.animFrame1[i];
              if(this.animFrame1[i] < 3) {
                graphics.drawImage(this.enemyImages[8], this.enemyX[i], this.enemyY[i], 0);
              } else if(this.animFrame1[i] < 5) {
                graphics.drawImage(this.enemyImages[8], this.enemyX[i] - this.enemyImages[8].getWidth() / 6, this.enemyY[i], 0);
              } else {
                graphics.drawImage(this.enemyImages[8], this.enemyX[i], this.enemyY[i], 0);
                this.animFrame1[i] = 0;
              }

              graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            } else if(this.enemyMode[i] == 1) {
              graphics.setClip(this.enemyX[i], this.enemyY[i], this.enemyImages[8].getWidth() / 6, this.enemyImages[8].getHeight());
              ++this.animFrame9[i];
              if(this.animFrame9[i] < 4) {
                graphics.drawImage(this.enemyImages[8], this.enemyX[i] - (this.enemyImages[8].getWidth() / 6 << 1), this.enemyY[i], 0);
              } else if(this.animFrame9[i] < 7) {
                graphics.drawImage(this.enemyImages[8], this.enemyX[i] - this.enemyImages[8].getWidth() / 6 * 3, this.enemyY[i], 0);
              } else if(this.animFrame9[i] < 11) {
                graphics.drawImage(this.enemyImages[8], this.enemyX[i] - (this.enemyImages[8].getWidth() / 6 << 2), this.enemyY[i], 0);
              } else if(this.animFrame9[i] < 15) {
                graphics.drawImage(this.enemyImages[8], this.enemyX[i] - this.enemyImages[8].getWidth() / 6 * 5, this.enemyY[i], 0);
              } else {
                this.animFrame9[i] = 8;
                graphics.drawImage(this.enemyImages[8], this.enemyX[i] - (this.enemyImages[8].getWidth() / 6 << 2), this.enemyY[i], 0);
              }
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
          case 10:
            graphics.setClip(this.enemyX[i], this.enemyY[i], this.enemyImages[9].getWidth() / 2, this.enemyImages[9].getHeight());
            ++this.animFrame10[i];
            if(this.animFrame10[i] < 4) {
              graphics.drawImage(this.enemyImages[9], this.enemyX[i], this.enemyY[i], 0);
            } else if(this.animFrame10[i] < 7) {
              graphics.drawImage(this.enemyImages[9], this.enemyX[i] - this.enemyImages[9].getWidth() / 2, this.enemyY[i], 0);
            } else {
              this.animFrame10[i] = 0;
              graphics.drawImage(this.enemyImages[9], this.enemyX[i], this.enemyY[i], 0);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
          case 11:
            graphics.setClip(this.enemyX[i], this.enemyY[i], this.enemyImages[10].getWidth() / 2, this.enemyImages[10].getHeight());
            ++this.animFrame11[i];
            if(this.animFrame11[i] < 4) {
              graphics.drawImage(this.enemyImages[10], this.enemyX[i], this.enemyY[i], 0);
            } else if(this.animFrame11[i] < 7) {
              graphics.drawImage(this.enemyImages[10], this.enemyX[i] - this.enemyImages[10].getWidth() / 2, this.enemyY[i], 0);
            } else {
              this.animFrame11[i] = 0;
              graphics.drawImage(this.enemyImages[10], this.enemyX[i], this.enemyY[i], 0);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
          case 12:
            graphics.setClip(this.enemyX[i], this.enemyY[i], this.enemyImages[11].getWidth() / 3, this.enemyImages[11].getHeight());
            ++this.animFrame12[i];
            if(this.animFrame12[i] < 4) {
              graphics.drawImage(this.enemyImages[11], this.enemyX[i], this.enemyY[i], 0);
            } else if(this.animFrame12[i] < 7) {
              graphics.drawImage(this.enemyImages[11], this.enemyX[i] - this.enemyImages[11].getWidth() / 3, this.enemyY[i], 0);
            } else if(this.animFrame12[i] < 10) {
              graphics.drawImage(this.enemyImages[11], this.enemyX[i] - (this.enemyImages[11].getWidth() / 3 << 1), this.enemyY[i], 0);
            } else {
              this.animFrame12[i] = 0;
              graphics.drawImage(this.enemyImages[11], this.enemyX[i], this.enemyY[i], 0);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
          case 13:
            graphics.drawImage(this.enemyImages[12], this.enemyX[i], this.enemyY[i], 0);
            break;
          case 14:
            graphics.setClip(this.enemyX[i], this.enemyY[i], this.enemyImages[13].getWidth() / 2, this.enemyImages[13].getHeight());
            ++this.animFrame13[i];
            if(this.animFrame13[i] < 4) {
              graphics.drawImage(this.enemyImages[13], this.enemyX[i], this.enemyY[i], 0);
            } else if(this.animFrame13[i] < 7) {
              graphics.drawImage(this.enemyImages[13], this.enemyX[i] - this.enemyImages[13].getWidth() / 2, this.enemyY[i], 0);
            } else {
              this.animFrame13[i] = 0;
              graphics.drawImage(this.enemyImages[13], this.enemyX[i], this.enemyY[i], 0);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
          case 15:
            graphics.setClip(this.enemyX[i], this.enemyY[i], this.enemyImages[14].getWidth() / 2, this.enemyImages[14].getHeight());
            ++this.animFrame13[i];
            if(this.animFrame13[i] < 4) {
              graphics.drawImage(this.enemyImages[14], this.enemyX[i], this.enemyY[i], 0);
            } else if(this.animFrame13[i] < 7) {
              graphics.drawImage(this.enemyImages[14], this.enemyX[i] - this.enemyImages[14].getWidth() / 2, this.enemyY[i], 0);
            } else {
              this.animFrame13[i] = 0;
              graphics.drawImage(this.enemyImages[14], this.enemyX[i], this.enemyY[i], 0);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
          default:
            break;
          }
        } else {
          // explosion of a destroyed enemy
          ++this.enemyFrame[i];
          // drawEnemies here and updateEnemies both advance enemyFrame, and updateEnemies frees
          // the slot when it reaches 5. The later explosion images show only if enough repaints
          // fall between ticks.
          if(this.enemyFrame[i] < 5) {
            graphics.drawImage(this.enemyExplosionImages[0], this.enemyX[i], this.enemyY[i], 0);
          } else if(this.enemyFrame[i] < 9) {
            graphics.drawImage(this.enemyExplosionImages[1], this.enemyX[i], this.enemyY[i], 0);
          } else if(this.enemyFrame[i] < 13) {
            graphics.drawImage(this.enemyExplosionImages[2], this.enemyX[i], this.enemyY[i], 0);
            this.enemyFrame[i] = 0;
          }
        }
      }
    }
  }

  /**
   * Moves each live enemy by its type's pattern and fires its bullets, and frees finished
   * explosions. Most types simply set enemyType to 0 on leaving the screen, which frees the slot
   * without counting a kill.
   */
  private void updateEnemies() {
    for(int i = 0; i < 20; ++i) {
      if(this.enemyType[i] != 0 && !this.enemyActive[i]) {
        ++this.enemyFrame[i];
        if(this.enemyFrame[i] >= 5) {
          this.enemyType[i] = 0;
        }
      } else {
        switch(this.enemyType[i]) {
        case 0:
          break;
        case 1:
          // Falls 5 pixels per tick. Its timer first fires an aimed shot at 10 and is then set to
          // -10, so it fires again every 20 ticks.
          this.enemyY[i] += 5;
          if(this.enemyY[i] >= this.screenHeight) {
            this.enemyType[i] = 0;
          }

          ++this.enemyTimer[i];
          if(this.enemyTimer[i] >= 10) {
            aimVector = computeAimVector(this.enemyX[i], this.enemyY[i], playerX, playerY, 4);
            this.spawnBullet(3, this.enemyX[i], this.enemyY[i], aimVector[0] / 7, aimVector[1] / 7);
            this.enemyTimer[i] = -10;
          }
          break;
        case 2:
          this.enemyX[i] += 4;
          if(this.enemyX[i] >= this.screenWidth) {
            this.enemyType[i] = 0;
          }
          break;
        case 3:
          this.enemyX[i] -= 4;
          if(this.enemyX[i] <= -26) {
            this.enemyType[i] = 0;
          }

          ++this.enemyTimer[i];
          // Crosses right to left at 4 pixels per tick, firing an aimed shot every 15 ticks.
          if(this.enemyTimer[i] >= 15) {
            aimVector = computeAimVector(this.enemyX[i], this.enemyY[i], playerX, playerY, 4);
            this.spawnBullet(3, this.enemyX[i], this.enemyY[i], aimVector[0] / 8, aimVector[1] / 8);
            this.enemyTimer[i] = 0;
          }
          break;
        case 4:
          this.enemyY[i] += 5;
          if(this.enemyY[i] >= this.screenHeight) {
            this.enemyType[i] = 0;
          }
          break;
        case 5:
          // Drops 4 per tick until past mid-screen, then climbs and leaves above y -50. On the
          // even ticks 30 to 38, each shot has about a one-in-three chance, since nextInt() % 3
          // ranges from -2 to 2.
          if(this.enemyMode[i] == 0) {
            if(this.enemyY[i] <= this.screenHeight / 2) {
              this.enemyY[i] += 4;
            } else {
              this.enemyMode[i] = 1;
            }
          }

          if(this.enemyMode[i] == 1) {
            this.enemyY[i] -= 4;
            if(this.enemyY[i] < -50) {
              this.enemyType[i] = 0;
            }
          }

          ++this.enemyTimer[i];
          if(this.enemyTimer[i] >= 30 && this.enemyTimer[i] < 40 && (this.enemyTimer[i] & 1) == 0 && this.random.nextInt() % 3 == 0) {
            aimVector = computeAimVector(this.enemyX[i], this.enemyY[i], playerX, playerY, 3);
            this.spawnBullet(1, this.enemyX[i], this.enemyY[i], aimVector[0] / 9, aimVector[1] / 9);
          }
          break;
        case 6:
          // Mode 0 slides left at 4 pixels per tick and also starts falling once x reaches half
          // its width; mode 1 does the same to the right at 3. Between ticks 10 and 19 the test %
          // 3 == 0 fires a three-bullet fan on 12, 15 and 18.
          if(this.enemyMode[i] == 0) {
            if(this.enemyX[i] <= this.enemyWidth[i] / 2) {
              this.enemyY[i] += 4;
            }

            this.enemyX[i] -= 4;
          } else if(this.enemyMode[i] == 1) {
            if(this.enemyX[i] >= this.enemyWidth[i] / 2) {
              this.enemyY[i] += 3;
            }

            this.enemyX[i] += 3;
          }

          if(this.enemyY[i] >= this.screenHeight) {
            this.enemyType[i] = 0;
          }

          ++this.enemyTimer[i];
          if(this.enemyTimer[i] >= 10 && this.enemyTimer[i] < 20 && this.enemyTimer[i] % 3 == 0) {
            this.spawnBullet(3, this.enemyX[i], this.enemyY[i], -2, 12);
            this.spawnBullet(3, this.enemyX[i], this.enemyY[i], 0, 15);
            this.spawnBullet(3, this.enemyX[i], this.enemyY[i], 2, 12);
          }
          break;
        case 7:
          this.enemyY[i] += 5;
          if(this.enemyY[i] >= this.screenHeight + 75) {
            this.enemyType[i] = 0;
          }
          break;
        case 8:
          // Slides in to mid-screen (mode 0 from the right, mode 1 from the left up to x 160). At
          // tick 20 it fires three bullets and sets mode -20, which matches neither branch, so it
          // stops moving.
          if(this.enemyMode[i] == 0) {
            if(this.enemyX[i] >= this.screenWidth / 2) {
              this.enemyX[i] -= 4;
            }
          } else if(this.enemyMode[i] == 1 && this.enemyX[i] <= this.screenWidth / 2 + 40) {
            this.enemyX[i] += 4;
          }

          ++this.enemyTimer[i];
          if(this.enemyTimer[i] == 20) {
            this.spawnBullet(2, this.enemyX[i] + 30, this.enemyY[i] + 30, 3, 7);
            this.spawnBullet(2, this.enemyX[i] + 30, this.enemyY[i] + 30, 0, 7);
            this.spawnBullet(2, this.enemyX[i] + 30, this.enemyY[i] + 30, -3, 7);
            this.enemyMode[i] = -20;
          }
          break;
        case 9:
          // Descends 3 pixels per tick to mid-screen, then rises 2 and is removed above the top.
          // It fires only if it passes y 158 exactly while rising: from y 0 it goes 159, 162,
          // switches mode, then 160, 158 and fires once. A start with other parity can miss 158
          // and never fire.
          if(this.enemyMode[i] == 0) {
            this.enemyY[i] += 3;
            if(this.enemyY[i] >= this.screenHeight / 2) {
              this.enemyMode[i] = 1;
            }
          } else if(this.enemyMode[i] == 1) {
            this.enemyY[i] -= 2;
            if(this.enemyY[i] <= -this.enemyHeight[i]) {
              this.removeEnemy(i);
            }
          }

          if(this.enemyMode[i] == 1 && this.enemyY[i] == this.screenHeight / 2 - 2) {
            aimVector = computeAimVector(this.enemyX[i], this.enemyY[i], playerX, playerY, 4);
            this.spawnBullet(0, this.enemyX[i], this.enemyY[i], aimVector[0] / 8, aimVector[1] / 8);
          }
          break;
        case 10:
          // Falls 2 pixels per tick and fires a type 4 aimed shot whenever its timer is a multiple
          // of 30.
          ++this.enemyTimer[i];
          this.enemyY[i] += 2;
          if(this.enemyY[i] > this.screenHeight + 4) {
            this.enemyType[i] = 0;
          }

          if(this.enemyTimer[i] % 30 == 0) {
            aimVector = computeAimVector(this.enemyX[i], this.enemyY[i], playerX, playerY, 4);
            this.spawnBullet(4, this.enemyX[i] + 7, this.enemyY[i] + 5, aimVector[0] / 8, aimVector[1] / 8);
          }
          break;
        case 11:
          // Crosses the screen at 3 pixels per tick. spawnEnemy leaves mode 0 for this type, so it
          // moves left and is removed below x -100.
          if(this.enemyMode[i] == 0) {
            this.enemyX[i] -= 3;
            if(this.enemyX[i] < -100) {
              this.enemyType[i] = 0;
            }
            break;
          }

          if(this.enemyMode[i] == 1) {
            this.enemyX[i] += 3;
            if(this.enemyX[i] > this.screenWidth + 1) {
              this.enemyType[i] = 0;
            }
          }
          break;
        case 12:
          // Moves like type 6, but its fans use bullet type 2 and fire on ticks 12 and 16.
          if(this.enemyMode[i] == 0) {
            if(this.enemyX[i] <= this.enemyWidth[i] / 2) {
              this.enemyY[i] += 4;
            }

            this.enemyX[i] -= 4;
          } else if(this.enemyMode[i] == 1) {
            if(this.enemyX[i] >= this.enemyWidth[i] / 2) {
              this.enemyY[i] += 3;
            }

            this.enemyX[i] += 3;
          }

          if(this.enemyY[i] >= this.screenHeight) {
            this.enemyType[i] = 0;
          }

          ++this.enemyTimer[i];
          if(this.enemyTimer[i] >= 10 && this.enemyTimer[i] < 20 && this.enemyTimer[i] % 4 == 0) {
            this.spawnBullet(2, this.enemyX[i], this.enemyY[i], -2, 12);
            this.spawnBullet(2, this.enemyX[i], this.enemyY[i], 0, 15);
            this.spawnBullet(2, this.enemyX[i], this.enemyY[i], 2, 12);
          }
          break;
        case 13: {
          // Entering from y -100, it descends to 0, rises to -45, then sways between x 0 and 105
          // (240 - 135). The timer is pinned at 2 during the descent, so it reads 3 after the
          // increment and nothing fires until the descent ends.
          switch(this.enemyMode[i]) {
          case 0:
            this.enemyTimer[i] = 2;
            this.enemyY[i] += 4;
            if(this.enemyY[i] >= 0) {
              this.enemyMode[i] = 1;
            }
            break;
          case 1:
            this.enemyY[i] -= 4;
            if(this.enemyY[i] <= -45) {
              this.enemyMode[i] = 2;
            }
            break;
          case 2:
            this.enemyX[i] -= 2;
            if(this.enemyX[i] <= 0) {
              this.enemyMode[i] = 3;
            }
            break;
          case 3:
            this.enemyX[i] += 2;
            if(this.enemyX[i] >= this.screenWidth - 135) {
              this.enemyMode[i] = 2;
            }
            break;
          default:
            break;
          }

          ++this.enemyTimer[i];
          int[] evenTypes = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
          int[] alternateTypes = {1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2};
          // For the first 100 ticks, two bullets leave on each even tick with random table angles
          // from 16 to 31 and a random horizontal offset of -8 to 8. From the table entries, their
          // horizontal speed is sin * 2 / 10 and their vertical speed cos * 6 / 10.
          if(this.enemyTimer[i] < 100) {
            int angle = Math.abs(this.random.nextInt() % 16) + 16;
            int offset = Math.abs(this.random.nextInt() % 17) - 8;
            if(this.enemyTimer[i] % 2 == 0) {
              this.spawnBullet(2, offset + this.enemyX[i] + 50, this.enemyY[i] + 40, (sinTable[angle] << 1) / 10, cosTable[angle] * 6 / 10);
            }

            int angle2 = Math.abs(this.random.nextInt() % 16) + 16;
            int offset2 = Math.abs(this.random.nextInt() % 17) - 8;
            if(this.enemyTimer[i] % 2 == 0) {
              this.spawnBullet(2, offset2 + this.enemyX[i] + 50, this.enemyY[i] + 40, (sinTable[angle2] << 1) / 10, cosTable[angle2] * 6 / 10);
            }
          } else if(this.enemyTimer[i] == 113) {
            for(int j = 0; j < 16; ++j) {
              this.spawnBullet(alternateTypes[j], this.enemyX[i] + 50, this.enemyY[i] + 50, (sinTable[(j << 1) + 16] << 2) / 10, (cosTable[(j << 1) + 16] << 2) / 10);
            }
          } else if(this.enemyTimer[i] == 116) {
            for(int j = 0; j < 16; ++j) {
              this.spawnBullet(alternateTypes[j], this.enemyX[i] + 50, this.enemyY[i] + 50, (sinTable[(j << 1) + 16] << 2) / 10, (cosTable[(j << 1) + 16] << 2) / 10);
            }
          } else if(this.enemyTimer[i] == 119) {
            for(int j = 0; j < 16; ++j) {
              this.spawnBullet(alternateTypes[j], this.enemyX[i] + 50, this.enemyY[i] + 50, (sinTable[(j << 1) + 16] << 2) / 10, (cosTable[(j << 1) + 16] << 2) / 10);
            }
          } else if(this.enemyTimer[i] == 140) {
            for(int j = 0; j < 16; ++j) {
              this.spawnBullet(evenTypes[j], this.enemyX[i] + 50, this.enemyY[i] + 50, sinTable[(j << 1) + 16] * 6 / 10, cosTable[(j << 1) + 16] * 6 / 10);
            }
          } else if(this.enemyTimer[i] == 143) {
            for(int j = 0; j < 16; ++j) {
              this.spawnBullet(evenTypes[j], this.enemyX[i] + 50, this.enemyY[i] + 50, sinTable[(j << 1) + 16] * 6 / 10, cosTable[(j << 1) + 16] * 6 / 10);
            }
          } else if(this.enemyTimer[i] == 146) {
            for(int j = 0; j < 16; ++j) {
              this.spawnBullet(evenTypes[j], this.enemyX[i] + 50, this.enemyY[i] + 50, sinTable[(j << 1) + 16] * 6 / 10, cosTable[(j << 1) + 16] * 6 / 10);
            }
          } else if(this.enemyTimer[i] == 149) {
            for(int j = 0; j < 16; ++j) {
              this.spawnBullet(evenTypes[j], this.enemyX[i] + 50, this.enemyY[i] + 50, sinTable[(j << 1) + 16] * 6 / 10, cosTable[(j << 1) + 16] * 6 / 10);
            }
          } else if(this.enemyTimer[i] >= 160 && this.enemyTimer[i] < 185) {
            // Ticks 160 to 184 send two mirrored streams through angles 0 to 2, and from 200 the
            // timer restarts the cycle.
            int angle = (this.enemyTimer[i] - 160) % 3;
            this.spawnBullet(0, this.enemyX[i] + 70, this.enemyY[i] + 70, (sinTable[angle] << 2) / 10, (cosTable[angle] << 2) / 10);
            this.spawnBullet(0, this.enemyX[i] + 70, this.enemyY[i] + 70, (-sinTable[angle] << 2) / 10, (cosTable[angle] << 2) / 10);
          } else if(this.enemyTimer[i] >= 200) {
            this.enemyTimer[i] = 0;
          }

          // Independently of the cycle, every 10 ticks it fires two aimed bullets from the same
          // point. The second aim starts 50 pixels to its left, so the pair spreads.
          if(this.enemyTimer[i] % 10 == 0) {
            aimVector = computeAimVector(this.enemyX[i] + 70, this.enemyY[i] + 70, playerX, playerY, 4);
            this.spawnBullet(1, this.enemyX[i] + 70, this.enemyY[i] + 70, aimVector[0] / 9, aimVector[1] / 9);
            aimVector = computeAimVector(this.enemyX[i] + 20, this.enemyY[i] + 70, playerX, playerY, 4);
            this.spawnBullet(1, this.enemyX[i] + 70, this.enemyY[i] + 70, aimVector[0] / 9, aimVector[1] / 9);
          }
          break;
        }
        case 14: {
          // Descends to y -20, then sways between x -10 and 165 (240 - 75).
          switch(this.enemyMode[i]) {
          case 0:
            this.enemyY[i] += 4;
            if(this.enemyY[i] >= -20) {
              this.enemyMode[i] = 1;
            }
            break;
          case 1:
            this.enemyX[i] -= 2;
            if(this.enemyX[i] <= -10) {
              this.enemyMode[i] = 2;
            }
            break;
          case 2:
            this.enemyX[i] += 2;
            if(this.enemyX[i] >= this.screenWidth - 75) {
              this.enemyMode[i] = 1;
            }
            break;
          default:
            break;
          }

          ++this.enemyTimer[i];
          int[] evenTypes = {2, 2, 2, 2, 2, 2, 2, 2, 2};
          int[] alternateTypes = {1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2};
          // The timer goes back to 0 at 65, so this boss repeats the rings at 14 and 20 and the
          // nine-bullet spreads on ticks 51, 54 and 57.
          if(this.enemyTimer[i] == 14) {
            for(int j = 0; j < 16; ++j) {
              this.spawnBullet(alternateTypes[j], this.enemyX[i] + 75, this.enemyY[i] + 60, (sinTable[(j << 1) + 16] << 2) / 10, (cosTable[(j << 1) + 16] << 2) / 10);
            }
          }

          if(this.enemyTimer[i] == 20) {
            for(int j = 0; j < 16; ++j) {
              this.spawnBullet(alternateTypes[j], this.enemyX[i] + 75, this.enemyY[i] + 60, (sinTable[(j << 1) + 16] << 2) / 10, (cosTable[(j << 1) + 16] << 2) / 10);
            }
            break;
          }

          if(this.enemyTimer[i] >= 30 && this.enemyTimer[i] < 39) {
            break;
          }

          if(this.enemyTimer[i] >= 50 && this.enemyTimer[i] < 60 && this.enemyTimer[i] % 3 == 0) {
            this.spawnBullet(2, this.enemyX[i] + 75, this.enemyY[i] + 57, 0, 3);
            this.spawnBullet(2, this.enemyX[i] + 75, this.enemyY[i] + 57, -15, 3);
            this.spawnBullet(2, this.enemyX[i] + 75, this.enemyY[i] + 57, 15, 3);
            this.spawnBullet(2, this.enemyX[i] + 75, this.enemyY[i] + 57, 0, 3);
            this.spawnBullet(2, this.enemyX[i] + 75, this.enemyY[i] + 57, -35, 4);
            this.spawnBullet(2, this.enemyX[i] + 75, this.enemyY[i] + 57, 35, 4);
            this.spawnBullet(2, this.enemyX[i] + 75, this.enemyY[i] + 57, 0, 4);
            this.spawnBullet(2, this.enemyX[i] + 75, this.enemyY[i] + 57, -50, 6);
            this.spawnBullet(2, this.enemyX[i] + 75, this.enemyY[i] + 57, 50, 6);
            break;
          }

          if(this.enemyTimer[i] == 65) {
            this.enemyTimer[i] = 0;
            break;
          }

          if(this.enemyTimer[i] >= 80 && this.enemyTimer[i] < 89 || this.enemyTimer[i] >= 100 && this.enemyTimer[i] < 109) {
            if(this.enemyTimer[i] % 2 == 0) {
              this.spawnBullet(2, this.enemyX[i] + 75, this.enemyY[i] + 6 + 25, 0, 6);
              this.spawnBullet(2, this.enemyX[i] + 75, this.enemyY[i] + 6 + 25, 0, 6);
              this.spawnBullet(2, this.enemyX[i] + 75, this.enemyY[i] + 6 + 25, 0, 6);
              this.spawnBullet(2, this.enemyX[i] + 75, this.enemyY[i] + 6 + 25, 0, 6);
              this.spawnBullet(2, this.enemyX[i] + 75, this.enemyY[i] + 6 + 25, 0, 6);
              this.spawnBullet(2, this.enemyX[i] + 75, this.enemyY[i] + 6 + 25, 0, 6);
            }
            break;
          }

          if(this.enemyTimer[i] >= 120 && this.enemyTimer[i] < 160) {
            if(this.enemyTimer[i] >= 120 && this.enemyTimer[i] < 133) {
              if(this.random.nextInt() % 2 == 0) {
                int angle = Math.abs(this.random.nextInt() % 16) + 16;
                this.spawnBullet(0, this.enemyX[i] + 76, this.enemyY[i] + 42, sinTable[angle] * 3 / 10, cosTable[angle] * 3 / 10);
                int angle2 = Math.abs(this.random.nextInt() % 16) + 16;
                this.spawnBullet(0, this.enemyX[i] + 62, this.enemyY[i] + 46, sinTable[angle2] * 3 / 10, cosTable[angle2] * 3 / 10);
                int angle3 = Math.abs(this.random.nextInt() % 16) + 16;
                this.spawnBullet(0, this.enemyX[i] + 68, this.enemyY[i] + 40, sinTable[angle3] * 3 / 10, cosTable[angle3] * 3 / 10);
              }

              if(this.random.nextInt() % 2 == 0) {
                int angle = Math.abs(this.random.nextInt() % 16) + 16;
                this.spawnBullet(0, this.enemyX[i] + 75, this.enemyY[i] + 52, sinTable[angle] * 3 / 10, cosTable[angle] * 3 / 10);
                int angle2 = Math.abs(this.random.nextInt() % 16) + 16;
                this.spawnBullet(0, this.enemyX[i] + 75, this.enemyY[i] + 56, sinTable[angle2] * 3 / 10, cosTable[angle2] * 3 / 10);
                int angle3 = Math.abs(this.random.nextInt() % 16) + 16;
                this.spawnBullet(0, this.enemyX[i] + 75, this.enemyY[i] + 50, sinTable[angle3] * 3 / 10, cosTable[angle3] * 3 / 10);
              }
            } else if(this.enemyTimer[i] >= 150 && this.enemyTimer[i] < 165 && (this.enemyTimer[i] == 159 || this.enemyTimer[i] == 160)) {
              for(int j = 0; j < 9; ++j) {
                this.spawnBullet(evenTypes[j], this.enemyX[i] + 75, this.enemyY[i] + 60, (sinTable[(j << 1) + 16] << 2) / 10, (cosTable[(j << 1) + 16] << 2) / 10);
              }
            }

            if(this.enemyTimer[i] % 10 == 0) {
              aimVector = computeAimVector(this.enemyX[i] - 24 + 10, this.enemyY[i] + 16 + 20, playerX, playerY, 4);
              this.spawnBullet(2, this.enemyX[i] + 75, this.enemyY[i] + 16 + 20, aimVector[0] / 10, aimVector[1] / 10);
              aimVector = computeAimVector(this.enemyX[i] + 24 - 10, this.enemyY[i] + 16 + 20, playerX, playerY, 4);
              this.spawnBullet(2, this.enemyX[i] + 75, this.enemyY[i] + 16 + 20, aimVector[0] / 10, aimVector[1] / 10);
            }
            break;
          }

          if(this.enemyTimer[i] >= 240) {
            this.enemyTimer[i] = 0;
          }
          break;
        }
        case 15: {
          // Moves like type 14. Before tick 110 it fires a seven-bullet fan of type 2 every 7
          // ticks and a fan of type 0 every 9 ticks.
          switch(this.enemyMode[i]) {
          case 0:
            this.enemyY[i] += 4;
            if(this.enemyY[i] >= -20) {
              this.enemyMode[i] = 1;
            }
            break;
          case 1:
            this.enemyX[i] -= 2;
            if(this.enemyX[i] <= -10) {
              this.enemyMode[i] = 2;
            }
            break;
          case 2:
            this.enemyX[i] += 2;
            if(this.enemyX[i] >= this.screenWidth - 75) {
              this.enemyMode[i] = 1;
            }
            break;
          default:
            break;
          }

          ++this.enemyTimer[i];
          int[] alternateTypes = {1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2};
          if(this.enemyTimer[i] < 110) {
            if(this.enemyTimer[i] % 7 == 0) {
              this.spawnBullet(2, this.enemyX[i] + 44, this.enemyY[i] + 28, -3, 4);
              this.spawnBullet(2, this.enemyX[i] + 44, this.enemyY[i] + 28, -1, 5);
              this.spawnBullet(2, this.enemyX[i] + 44, this.enemyY[i] + 28, 0, 6);
              this.spawnBullet(2, this.enemyX[i] + 44, this.enemyY[i] + 28, 1, 5);
              this.spawnBullet(2, this.enemyX[i] + 44, this.enemyY[i] + 28, 3, 4);
              this.spawnBullet(2, this.enemyX[i] + 40, this.enemyY[i] + 28 - 8, -4, 4);
              this.spawnBullet(2, this.enemyX[i] + 40, this.enemyY[i] + 28 - 8, 4, 4);
            }

            if(this.enemyTimer[i] % 9 == 0) {
              this.spawnBullet(0, this.enemyX[i] + 40 + 14, this.enemyY[i] + 28, -3, 4);
              this.spawnBullet(0, this.enemyX[i] + 40 + 14, this.enemyY[i] + 28, -1, 5);
              this.spawnBullet(0, this.enemyX[i] + 40 + 14, this.enemyY[i] + 28, 0, 6);
              this.spawnBullet(0, this.enemyX[i] + 40 + 14, this.enemyY[i] + 28, 18, 5);
              this.spawnBullet(0, this.enemyX[i] + 40 + 14, this.enemyY[i] + 28, 36, 4);
              this.spawnBullet(0, this.enemyX[i] + 40 + 14, this.enemyY[i] + 28 - 8, -4, 4);
              this.spawnBullet(0, this.enemyX[i] + 40 + 14, this.enemyY[i] + 28 - 8, 4, 4);
            }
          } else if(this.enemyTimer[i] == 123) {
            // Single shots at ticks 123 to 131, then a burst and rings at 133 and 140 to 149; the
            // timer restarts at 175.
            this.spawnBullet(2, this.enemyX[i] + 40, this.enemyY[i] + 28, sinTable[16] * 6 / 10, cosTable[16] * 6 / 10);
          } else if(this.enemyTimer[i] == 125) {
            this.spawnBullet(2, this.enemyX[i] + 40, this.enemyY[i] + 28, -sinTable[16] * 6 / 10, cosTable[16] * 6 / 10);
          } else if(this.enemyTimer[i] == 125) {
            this.spawnBullet(2, this.enemyX[i] + 40, this.enemyY[i] + 28, sinTable[16] * 6 / 10, -cosTable[16] * 6 / 10);
          } else if(this.enemyTimer[i] == 127) {
            this.spawnBullet(2, this.enemyX[i] + 40, this.enemyY[i] + 28, -sinTable[16] * 6 / 10, -cosTable[16] * 6 / 10);
          } else if(this.enemyTimer[i] == 129) {
            this.spawnBullet(2, this.enemyX[i] + 40, this.enemyY[i] + 28, sinTable[16] * 6 / 10, cosTable[16] * 6 / 10);
          } else if(this.enemyTimer[i] == 131) {
            this.spawnBullet(2, this.enemyX[i] + 40, this.enemyY[i] + 28, -sinTable[16] * 6 / 10, cosTable[16] * 6 / 10);
          }

          if(this.enemyTimer[i] == 133) {
            for(int j = 0; j <= 0; ++j) {
              this.spawnBullet(2, this.enemyX[i] + 40, this.enemyY[i] + 28, sinTable[16] * 6 / 10, cosTable[16] * 6 / 10);
              this.spawnBullet(2, this.enemyX[i] + 40, this.enemyY[i] + 28, -sinTable[16] * 6 / 10, cosTable[16] * 6 / 10);
              this.spawnBullet(2, this.enemyX[i] + 40, this.enemyY[i] + 28, sinTable[16] * 6 / 10, -cosTable[16] * 6 / 10);
              this.spawnBullet(2, this.enemyX[i] + 40, this.enemyY[i] + 28, -sinTable[16] * 6 / 10, -cosTable[16] * 6 / 10);
              this.spawnBullet(2, this.enemyX[i] + 40, this.enemyY[i] + 28, sinTable[24] * 6 / 10, cosTable[24] * 6 / 10);
              this.spawnBullet(2, this.enemyX[i] + 40, this.enemyY[i] + 28, -sinTable[24] * 6 / 10, cosTable[24] * 6 / 10);
            }

            for(int j = 0; j < 16; ++j) {
              this.spawnBullet(alternateTypes[j], this.enemyX[i] + 40, this.enemyY[i] + 20 + 28, (sinTable[(j << 1) + 16] << 2) / 10, (cosTable[(j << 1) + 16] << 2) / 10);
            }
            break;
          }

          if(this.enemyTimer[i] == 140) {
            for(int j = 0; j < 16; ++j) {
              this.spawnBullet(alternateTypes[j], this.enemyX[i] + 40, this.enemyY[i] + 20 + 28, sinTable[(j << 1) + 16] * 6 / 10, cosTable[(j << 1) + 16] * 6 / 10);
            }
            break;
          }

          if(this.enemyTimer[i] == 143) {
            for(int j = 0; j < 16; ++j) {
              this.spawnBullet(alternateTypes[j], this.enemyX[i] + 40, this.enemyY[i] + 20 + 28, sinTable[(j << 1) + 16] * 6 / 10, cosTable[(j << 1) + 16] * 6 / 10);
            }
            break;
          }

          if(this.enemyTimer[i] == 146) {
            for(int j = 0; j < 16; ++j) {
              this.spawnBullet(alternateTypes[j], this.enemyX[i] + 40, this.enemyY[i] + 20 + 28, sinTable[(j << 1) + 16] * 6 / 10, cosTable[(j << 1) + 16] * 6 / 10);
            }
            break;
          }

          if(this.enemyTimer[i] == 149) {
            for(int j = 0; j < 16; ++j) {
              this.spawnBullet(alternateTypes[j], this.enemyX[i] + 40, this.enemyY[i] + 20 + 28, sinTable[(j << 1) + 16] * 6 / 10, cosTable[(j << 1) + 16] * 6 / 10);
            }
            break;
          }

          if(this.enemyTimer[i] == 175) {
            this.enemyTimer[i] = 0;
          }
          break;
        }
        default:
          // Any other type falls 6 pixels per tick and is removed with a kill counted once it
          // passes y 336.
          this.enemyY[i] += 6;
          if(this.enemyY[i] >= this.screenHeight + 16) {
            this.removeEnemy(i);
          }
          break;
        }
      }
    }
  }

  /**
   * Runs two passes per tick, so each effect moves and tests hits twice: a fire shot at velocity
   * -8 climbs 16 pixels per tick. Effects are removed past x -10 or x 250, above y 0 or below y
   * 330.
   */
  private void updateEffects() {
    for(int pass = 0; pass < 2; ++pass) {
      for(int i = 0; i < 20; ++i) {
        if(effectActive[i]) {
          this.effectX[i] += this.effectVelX[i];
          this.effectY[i] += this.effectVelY[i];
          if(this.effectX[i] < -10) {
            effectActive[i] = false;
          }

          if(this.effectX[i] > this.screenWidth + 10) {
            effectActive[i] = false;
          }

          if(this.effectY[i] < 0) {
            effectActive[i] = false;
          }

          if(this.effectY[i] > this.screenHeight + 10) {
            effectActive[i] = false;
          }

          // Hit boxes by effect type: fire 15x29, slash 36x40, beast 9x26.
          int[] effectWidths = {15, 36, 9};
          int[] effectHeights = {29, 40, 26};
          int[] bulletWidths = {7, 6, 10, 7, 12};
          int[] bulletHeights = {6, 6, 8, 7, 12};

          // The effect is disabled on its first hit, but the loop still tests the other enemies,
          // so a shot overlapping two enemies damages both. Power doubles the damage: the 100 hit
          // points of boss 13 take 50 hits instead of 100.
          for(int j = 0; j < 20; ++j) {
            if(this.enemyType[j] != 0 && this.enemyActive[j] && this.effectX[i] < this.enemyX[j] + this.enemyWidth[j]
                && this.effectX[i] + effectWidths[this.effectType[i]] > this.enemyX[j]
                && this.effectY[i] < this.enemyHeight[j] + this.enemyY[j]
                && this.effectY[i] + effectHeights[this.effectType[i]] > this.enemyY[j]) {
              effectActive[i] = false;
              --this.enemyHp[j];
              if(this.powerActive) {
                --this.enemyHp[j];
              }

              if(this.enemyHp[j] <= 0) {
                this.enemyActive[j] = false;
                addScore(this.enemyScore[j]);
                if(this.itemType[j] != 0) {
                  this.itemActive[j] = true;
                  this.itemX[j] = this.enemyX[j];
                  this.itemY[j] = this.enemyY[j];
                  this.itemState[j] = 0;
                }

                if(this.enemyType[j] == 13 || this.enemyType[j] == 14 || this.enemyType[j] == 15) {
                  bossDefeated = true;
                }

                if(this.enemyType[j] == 15) {
                  this.finalBossKilled = true;
                }
              }
            }
          }

          // the sword slash also cancels enemy bullets
          if(this.effectType[i] == 1) {
            // The slash box is fixed at 36x40 here. Each bullet inside it is removed and flagged
            // bulletHit so that the cancel burst is drawn.
            for(int j = 0; j < 50; ++j) {
              if(this.bulletActive[j] && this.effectX[i] < this.bulletX[j] + bulletWidths[this.bulletType[j]] && this.effectX[i] + 36 > this.bulletX[j]
                  && this.effectY[i] < this.bulletY[j] + bulletHeights[this.bulletType[j]] && this.effectY[i] + 40 > this.bulletY[j]) {
                this.bulletActive[j] = false;
                effectActive[i] = false;
                this.bulletHit[j] = true;
              }
            }
          }
        }
      }
    }
  }

  /**
   * The cancel burst shows two half-frames of diseffectImage at the bullet's last position and
   * ends on the third repaint. Live bullets then animate by type, and type 1 uses a three-frame
   * strip while the others use two frames.
   */
  private void drawEnemyBullets(Graphics graphics) {
    for(int i = 0; i < 50; ++i) {
      if(this.bulletHit[i]) {
        ++this.bulletHitFrame[i];
        graphics.setClip(this.bulletX[i], this.bulletY[i], this.diseffectImage.getWidth() / 2, this.diseffectImage.getHeight());
        if(this.bulletHitFrame[i] < 2) {
          graphics.drawImage(this.diseffectImage, this.bulletX[i], this.bulletY[i], 0);
        } else if(this.bulletHitFrame[i] < 3) {
          graphics.drawImage(this.diseffectImage, this.bulletX[i] - this.diseffectImage.getWidth() / 2, this.bulletY[i], 0);
        } else {
          this.bulletHit[i] = false;
          this.bulletHitFrame[i] = 0;
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      }
    }

    for(int i = 0; i < 50; ++i) {
      if(this.bulletActive[i]) {
        if(this.bulletType[i] == 0) {
          graphics.setClip(this.bulletX[i], this.bulletY[i], this.bulletImages[0].getWidth() / 2, this.bulletImages[0].getHeight());
          ++this.bulletFrame[i];
          if(this.bulletFrame[i] < 3) {
            graphics.drawImage(this.bulletImages[0], this.bulletX[i], this.bulletY[i], 0);
          } else if(this.bulletFrame[i] < 5) {
            graphics.drawImage(this.bulletImages[0], this.bulletX[i] - this.bulletImages[0].getWidth() / 2, this.bulletY[i], 0);
          } else {
            graphics.drawImage(this.bulletImages[0], this.bulletX[i], this.bulletY[i], 0);
            this.bulletFrame[i] = 0;
          }

          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        } else if(this.bulletType[i] == 1) {
          graphics.setClip(this.bulletX[i], this.bulletY[i], this.bulletImages[1].getWidth() / 3, this.bulletImages[1].getHeight());
          ++this.bulletFrame[i];
          if(this.bulletFrame[i] < 3) {
            graphics.drawImage(this.bulletImages[1], this.bulletX[i], this.bulletY[i], 0);
          } else if(this.bulletFrame[i] < 5) {
            graphics.drawImage(this.bulletImages[1], this.bulletX[i] - this.bulletImages[1].getWidth() / 3, this.bulletY[i], 0);
          } else if(this.bulletFrame[i] < 7) {
            graphics.drawImage(this.bulletImages[1], this.bulletX[i] - (this.bulletImages[1].getWidth() / 3 << 1), this.bulletY[i], 0);
          } else {
            this.bulletFrame[i] = 0;
            graphics.drawImage(this.bulletImages[1], this.bulletX[i], this.bulletY[i], 0);
          }

          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        } else if(this.bulletType[i] == 2) {
          graphics.setClip(this.bulletX[i], this.bulletY[i], this.bulletImages[2].getWidth() / 2, this.bulletImages[2].getHeight());
          ++this.bulletFrame[i];
          if(this.bulletFrame[i] < 3) {
            graphics.drawImage(this.bulletImages[2], this.bulletX[i], this.bulletY[i], 0);
          } else if(this.bulletFrame[i] < 5) {
            graphics.drawImage(this.bulletImages[2], this.bulletX[i] - this.bulletImages[2].getWidth() / 2, this.bulletY[i], 0);
          } else {
            this.bulletFrame[i] = 0;
            graphics.drawImage(this.bulletImages[2], this.bulletX[i], this.bulletY[i], 0);
          }

          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        } else if(this.bulletType[i] == 3) {
          graphics.setClip(this.bulletX[i], this.bulletY[i], this.bulletImages[3].getWidth() / 2, this.bulletImages[3].getHeight());
          ++this.bulletFrame[i];
          if(this.bulletFrame[i] < 3) {
            graphics.drawImage(this.bulletImages[3], this.bulletX[i], this.bulletY[i], 0);
          } else if(this.bulletFrame[i] < 5) {
            graphics.drawImage(this.bulletImages[3], this.bulletX[i] - this.bulletImages[3].getWidth() / 2, this.bulletY[i], 0);
          } else {
            this.bulletFrame[i] = 0;
            graphics.drawImage(this.bulletImages[3], this.bulletX[i], this.bulletY[i], 0);
          }

          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        } else if(this.bulletType[i] == 4) {
          graphics.setClip(this.bulletX[i], this.bulletY[i], this.bulletImages[4].getWidth() / 2, this.bulletImages[4].getHeight());
          ++this.bulletFrame[i];
          if(this.bulletFrame[i] < 3) {
            graphics.drawImage(this.bulletImages[4], this.bulletX[i], this.bulletY[i], 0);
          } else if(this.bulletFrame[i] < 5) {
            graphics.drawImage(this.bulletImages[4], this.bulletX[i] - this.bulletImages[4].getWidth() / 2, this.bulletY[i], 0);
          } else {
            this.bulletFrame[i] = 0;
            graphics.drawImage(this.bulletImages[4], this.bulletX[i], this.bulletY[i], 0);
          }

          graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
      }
    }
  }

  /**
   * The cooldown drops by one per call and fires at 0 or below, then goes back to 2, so of
   * repeated calls every second one fires. It is not decremented while the player is dead. Fire
   * shots leave above the player moving up 8, the slash stays in place above the player, and the
   * beast fires from both side positions.
   */
  private void fireSkill(int kind) {
    if(playerAlive && --skillCooldown <= 0) {
      if(kind == 3) {
        if(rightPressed) {
          this.spawnEffect(0, 0, -8, playerX + 14, playerY - 7);
        } else if(leftPressed) {
          this.spawnEffect(0, 0, -8, playerX + 8, playerY - 7);
        } else {
          this.spawnEffect(0, 0, -8, playerX + 11, playerY - 7);
        }
      } else if(kind == 9) {
        if(rightPressed) {
          this.spawnEffect(1, 0, 0, playerX + 11, playerY - 15);
        } else if(leftPressed) {
          this.spawnEffect(1, 0, 0, playerX + 5, playerY - 15);
        } else {
          this.spawnEffect(1, 0, 0, playerX + 8, playerY - 15);
        }
      } else if(kind == 2) {
        this.spawnEffect(2, 0, -8, playerX - this.beastImage.getWidth() / 3 + 9, playerY - this.beastImage.getHeight());
        this.spawnEffect(2, 0, -8, playerX + this.beastImage.getWidth() / 2 + 9, playerY - this.beastImage.getHeight());
      }

      skillCooldown = 2;
    }
  }

  /**
   * Moves every live bullet by its velocity. A bullet is removed past x or y -100 or past 10
   * pixels beyond the right or bottom edge, so bullets can start well above the screen.
   */
  private void moveEnemyBullets() {
    for(int i = 0; i < 50; ++i) {
      if(this.bulletActive[i]) {
        switch(this.bulletType[i]) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
          this.bulletX[i] += this.bulletVelX[i];
          this.bulletY[i] += this.bulletVelY[i];
          if(this.bulletX[i] <= -100) {
            this.bulletActive[i] = false;
          }

          if(this.bulletX[i] >= this.screenWidth + 10) {
            this.bulletActive[i] = false;
          }

          if(this.bulletY[i] <= -100) {
            this.bulletActive[i] = false;
          }

          if(this.bulletY[i] >= this.screenHeight + 10) {
            this.bulletActive[i] = false;
          }
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Draws two copies of the stage background, one 320 pixels above the other, and during play
   * moves both down 2 pixels per repaint. A copy at the bottom is sent back to the top: after 160
   * repaints offset 0 reaches 320 and becomes -320 while its twin sits at 0. It also draws the
   * item icon and the score.
   */
  private void drawBackground(Graphics graphics) {
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    if(stage == 1) {
      graphics.drawImage(this.bgImages[0], 0, this.bgScrollOffsets[0], Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.bgImages[0], 0, this.bgScrollOffsets[1] - this.screenHeight, Graphics.TOP | Graphics.LEFT);
      if(gameState == 8) {
        this.bgScrollOffsets[0] += 2;
        this.bgScrollOffsets[1] += 2;
      }

      if(this.bgScrollOffsets[0] >= this.screenHeight) {
        this.bgScrollOffsets[0] = -this.screenHeight;
      }

      if(this.bgScrollOffsets[1] - this.screenHeight >= this.screenHeight) {
        this.bgScrollOffsets[1] = 0;
      }
    } else if(stage == 2) {
      graphics.drawImage(this.bgImages[1], 0, this.bgScrollOffsets[2], Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.bgImages[1], 0, this.bgScrollOffsets[3] - this.screenHeight, Graphics.TOP | Graphics.LEFT);
      if(gameState == 8) {
        this.bgScrollOffsets[2] += 2;
        this.bgScrollOffsets[3] += 2;
      }

      if(this.bgScrollOffsets[2] >= this.screenHeight) {
        this.bgScrollOffsets[2] = -this.screenHeight;
      }

      if(this.bgScrollOffsets[3] - this.screenHeight >= this.screenHeight) {
        this.bgScrollOffsets[3] = 0;
      }
    } else if(stage == 3) {
      graphics.drawImage(this.bgImages[2], 0, this.bgScrollOffsets[4], Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.bgImages[2], 0, this.bgScrollOffsets[5] - this.screenHeight, Graphics.TOP | Graphics.LEFT);
      if(gameState == 8) {
        this.bgScrollOffsets[4] += 2;
        this.bgScrollOffsets[5] += 2;
      }

      if(this.bgScrollOffsets[4] >= this.screenHeight) {
        this.bgScrollOffsets[4] = -this.screenHeight;
      }

      if(this.bgScrollOffsets[5] - this.screenHeight >= this.screenHeight) {
        this.bgScrollOffsets[5] = 0;
      }
    } else if(stage == 4) {
      graphics.drawImage(this.bgImages[3], 0, this.bgScrollOffsets[6], Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.bgImages[3], 0, this.bgScrollOffsets[7] - this.screenHeight, Graphics.TOP | Graphics.LEFT);
      this.bgScrollOffsets[6] += 2;
      this.bgScrollOffsets[7] += 2;
      if(this.bgScrollOffsets[6] >= this.screenHeight) {
        this.bgScrollOffsets[6] = -this.screenHeight;
      }

      if(this.bgScrollOffsets[7] - this.screenHeight >= this.screenHeight) {
        this.bgScrollOffsets[7] = 0;
      }
    }

    graphics.drawImage(this.frameImage, this.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
    graphics.drawImage(this.skillIcons[menuIndex], this.screenWidth - 1, 1, Graphics.TOP | Graphics.RIGHT);

    // six score digits, each 8x10 pixels from the number strip
    int digit = score / 100000 % 10;
    graphics.setClip(1, 1, 8, 10);
    graphics.drawImage(this.numberImage, 1 - (digit << 3), 1, 0);
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    digit = score / 10000 % 10;
    graphics.setClip(9, 1, 8, 10);
    graphics.drawImage(this.numberImage, 9 - (digit << 3), 1, 0);
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    digit = score / 1000 % 10;
    graphics.setClip(17, 1, 8, 10);
    graphics.drawImage(this.numberImage, 17 - (digit << 3), 1, 0);
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    digit = score / 100 % 10;
    graphics.setClip(25, 1, 8, 10);
    graphics.drawImage(this.numberImage, 25 - (digit << 3), 1, 0);
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    digit = score / 10 % 10;
    graphics.setClip(33, 1, 8, 10);
    graphics.drawImage(this.numberImage, 33 - (digit << 3), 1, 0);
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    digit = score % 10;
    graphics.setClip(41, 1, 8, 10);
    graphics.drawImage(this.numberImage, 41 - (digit << 3), 1, 0);
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
  }

  private void drawSkillEffects(Graphics graphics) {
    // blastFrame advances once per repaint. Frames 1 to 6 show the six blast images centred 18
    // pixels right of where the item was used, and the seventh ends blastActive.
    if(this.blastActive && !gameOver) {
      ++this.blastFrame;
      if(this.blastFrame < 2) {
        graphics.drawImage(this.blastImages[0], this.blastX + 18, this.blastY - this.blastImages[5].getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      } else if(this.blastFrame < 3) {
        graphics.drawImage(this.blastImages[1], this.blastX + 18, this.blastY - this.blastImages[5].getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      } else if(this.blastFrame < 4) {
        graphics.drawImage(this.blastImages[2], this.blastX + 18, this.blastY - this.blastImages[5].getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      } else if(this.blastFrame < 5) {
        graphics.drawImage(this.blastImages[3], this.blastX + 18, this.blastY - this.blastImages[5].getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      } else if(this.blastFrame < 6) {
        graphics.drawImage(this.blastImages[4], this.blastX + 18, this.blastY - this.blastImages[5].getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      } else if(this.blastFrame < 7) {
        graphics.drawImage(this.blastImages[5], this.blastX + 18, this.blastY - this.blastImages[5].getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      } else {
        this.blastActive = false;
        this.blastFrame = 0;
      }
    }

    // The seal animation shows only while freezeTimer is above 24: frame 0 at 34 and 35, frame 1
    // at 31 to 33, and frame 2 at 28 to 30. From 25 to 27 nothing is drawn within the clip.
    if(menuIndex == 1 && gameState == 8 && this.freezeCount >= 0 && playerAlive && this.freezeActive && this.freezeTimer > 24) {
      graphics.setClip(this.sealX - this.sealImage.getWidth() / 6 + 20, this.sealY - this.sealImage.getHeight(), this.sealImage.getWidth() / 3, this.sealImage.getHeight());
      if(this.freezeTimer > 33) {
        graphics.drawImage(this.sealImage, this.sealX + 20, this.sealY - this.sealImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      } else if(this.freezeTimer > 30) {
        graphics.drawImage(this.sealImage, this.sealX + 20 - this.sealImage.getWidth() / 3, this.sealY - this.sealImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      } else if(this.freezeTimer > 27) {
        graphics.drawImage(this.sealImage, this.sealX + 20 - (this.sealImage.getWidth() / 3 << 1), this.sealY - this.sealImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
  }

  /**
   * Applies the two area items. Blast clears bullets and damages enemies on every tick it is
   * active, and kill-all damages once. A killed enemy scores, releases its drop at its position
   * and can set the boss flags, in the same way as in updateEffects.
   */
  private void applySkillHits() {
    // light blast clears all bullets and damages every enemy
    if(menuIndex == 0 && gameState == 8 && this.blastCount >= 0 && playerAlive && this.blastActive) {
      for(int i = 0; i < 50; ++i) {
        if(this.bulletActive[i]) {
          this.bulletActive[i] = false;
        }
      }

      // This runs on every tick while blastActive is set, and only drawSkillEffects clears
      // blastActive, after six repaints. Active enemies therefore lose 10 points (13 with power)
      // on each of those ticks, and bullets are cleared each time, as long as menuIndex still
      // selects this item.
      for(int i = 0; i < 20; ++i) {
        if(this.enemyActive[i]) {
          this.enemyHp[i] -= 10;
          if(this.powerActive) {
            this.enemyHp[i] -= 3;
          }

          if(this.enemyHp[i] <= 0) {
            this.enemyActive[i] = false;
            addScore(this.enemyScore[i]);
            if(this.itemType[i] != 0) {
              this.itemActive[i] = true;
              this.itemX[i] = this.enemyX[i];
              this.itemY[i] = this.enemyY[i];
              this.itemState[i] = 0;
            }

            if(this.enemyType[i] == 13 || this.enemyType[i] == 14 || this.enemyType[i] == 15) {
              bossDefeated = true;
            }

            if(this.enemyType[i] == 15) {
              this.finalBossKilled = true;
            }
          }
        }
      }
    }

    // The kill-all item hits only once, because killAllActive is cleared before its 10 damage is
    // dealt, and power adds nothing to it.
    if(menuIndex == 2 && gameState == 8 && this.killAllCount >= 0 && playerAlive && this.killAllActive) {
      this.killAllActive = false;

      for(int i = 0; i < 20; ++i) {
        if(this.enemyActive[i]) {
          this.enemyHp[i] -= 10;
          if(this.enemyHp[i] <= 0) {
            this.enemyActive[i] = false;
            addScore(this.enemyScore[i]);
            if(this.itemType[i] != 0) {
              this.itemActive[i] = true;
              this.itemX[i] = this.enemyX[i];
              this.itemY[i] = this.enemyY[i];
              this.itemState[i] = 0;
            }

            if(this.enemyType[i] == 13 || this.enemyType[i] == 14 || this.enemyType[i] == 15) {
              bossDefeated = true;
            }

            if(this.enemyType[i] == 15) {
              this.finalBossKilled = true;
            }
          }
        }
      }
    }
  }

  /**
   * Shows only the last decimal digit of value, using a strip of ten equal-width digits: 12 shows
   * 2. The clip is reset to the full screen afterwards.
   */
  private void drawDigits(Graphics graphics, Image image, int value, int x, int y) {
    int digit = value % 10;
    int digitWidth = image.getWidth() / 10;
    graphics.setClip(x, y, digitWidth, image.getHeight());
    graphics.drawImage(image, x - digit * digitWidth, y, 0);
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
  }

  /**
   * A drop is collected when its 16x11 box overlaps the player's 20x25 box, as long as the player
   * has health. Types 1 to 6 add one item each, 7 refills both bars, 9 the rider and 10 the
   * player; other values change nothing. The slot is then cleared so spawnEnemy can reuse it.
   */
  private void collectDrops() {
    for(int i = 0; i < 20; ++i) {
      if(playerHealth > 0 && this.itemActive[i] && this.itemX[i] < playerX + 20 && this.itemX[i] + 16 > playerX && this.itemY[i] < playerY + 25 && this.itemY[i] + 11 > playerY) {
        if(this.itemType[i] == 1) {
          ++this.blastCount;
        } else if(this.itemType[i] == 2) {
          ++this.freezeCount;
        } else if(this.itemType[i] == 3) {
          ++this.killAllCount;
        } else if(this.itemType[i] == 4) {
          ++this.speedCount;
        } else if(this.itemType[i] == 5) {
          ++this.powerCount;
        } else if(this.itemType[i] == 6) {
          ++this.beastCount;
        } else if(this.itemType[i] == 7) {
          this.riderHealth = 11;
          playerHealth = 11;
        } else if(this.itemType[i] != 8) {
          if(this.itemType[i] == 9) {
            this.riderHealth = 11;
          } else if(this.itemType[i] == 10) {
            playerHealth = 11;
          }
        }

        this.itemActive[i] = false;
        this.itemState[i] = 0;
        this.itemType[i] = 0;
      }
    }

    // A released drop hops twice, 5 pixels up each tick while drifting left, then falls 5 per tick
    // and is removed below y 327.
    for(int i = 0; i < 20; ++i) {
      if(this.itemActive[i]) {
        switch(this.itemState[i]) {
        case 0:
          if(this.itemX[i] > 6) {
            this.itemX[i] -= 5;
          }

          this.itemY[i] -= 5;
          this.itemState[i] = 1;
          break;
        case 1:
          if(this.itemX[i] > 4) {
            this.itemX[i] -= 6;
          }

          this.itemY[i] -= 5;
          this.itemState[i] = 2;
          break;
        case 2:
          this.itemY[i] += 5;
          if(this.itemY[i] > this.screenHeight + 7) {
            this.itemActive[i] = false;
            this.itemState[i] = 0;
            this.itemType[i] = 0;
          }
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Drop type t uses itemImages[t - 1], so types 1 to 10 map to the images loaded as k0 to k9.
   */
  private void drawDrops(Graphics graphics) {
    for(int i = 0; i < 20; ++i) {
      if(this.itemActive[i]) {
        graphics.drawImage(this.itemImages[this.itemType[i] - 1], this.itemX[i], this.itemY[i], 0);
      }
    }
  }

  /**
   * Both bars draw one 5-pixel icon per point from 3 pixels inside their background, so 11 points
   * span 50 pixels plus one icon. After game over only the rider bar is filled.
   */
  private void drawStatusBars(Graphics graphics) {
    graphics.drawImage(this.dragonImage, this.screenWidth - this.dragonImage.getWidth(), this.screenHeight - this.barBackground.getHeight() - 17, 0);
    graphics.drawImage(this.lifeIcon, 0, this.screenHeight - this.barBackground.getHeight() - 17, 0);
    graphics.drawImage(this.barBackground, 0, this.screenHeight - this.barBackground.getHeight(), 0);
    graphics.drawImage(this.barBackground, this.screenWidth - this.barBackground.getWidth(), this.screenHeight - this.barBackground.getHeight(), 0);
    if(!gameOver) {
      for(int i = 0; i < playerHealth; ++i) {
        graphics.drawImage(this.barIcon, 3 + i * 5, this.screenHeight - 7, 0);
      }
    }

    for(int i = 0; i < this.riderHealth; ++i) {
      graphics.drawImage(this.barIcon, this.screenWidth - this.barBackground.getWidth() + 3 + i * 5, this.screenHeight - 7, 0);
    }
  }

  /**
   * Raises both selectPressed and backPressed, so the next handleInput runs the select branch of
   * the current state and returns. During play that ends the pause set here and opens the in-game
   * menu, and backPressed is consumed on the tick after. Direction and attack flags are cleared so
   * no key counts as held.
   */
  protected final void showNotify() {
    selectPressed = true;
    backPressed = true;
    keyFlags &= ~0x400000;
    rightPressed = false;
    keyFlags &= ~0x100000;
    leftPressed = false;
    okPressed = false;
    keyFlags &= ~0x40000;
    upPressed = false;
    keyFlags &= ~0x1000000;
    downPressed = false;
    this.useItemPressed = false;
    this.fireKeyPressed = false;
    this.swordKeyPressed = false;
    if(gameState == 8) {
      this.paused = true;
      this.resumeState = 1;
      this.repaint();
    }
  }

  /**
   * Pauses the game and clears the direction, OK and attack flags along with their bits. Keys
   * whose release the canvas does not see while hidden therefore do not stay held.
   */
  protected final void hideNotify() {
    this.paused = true;
    keyFlags &= ~0x400000;
    rightPressed = false;
    keyFlags &= ~0x100000;
    leftPressed = false;
    okPressed = false;
    keyFlags &= ~0x40000;
    upPressed = false;
    keyFlags &= ~0x1000000;
    downPressed = false;
    this.useItemPressed = false;
    this.fireKeyPressed = false;
    this.swordKeyPressed = false;
    // The player is stopped, deallocated and closed. midiLoaded false makes the play loop build a
    // new player from the MIDI resource when music is next needed, and keeps a second hide before
    // then from stopping the closed player.
    if(this.musicEnabled && this.midiLoaded) {
      try {
        musicPlayer.stop();
      } catch (MediaException e) {
      }

      musicPlayer.deallocate();
      musicPlayer.close();
      this.midiLoaded = false;
      this.musicPlaying = false;
    }
  }
}
