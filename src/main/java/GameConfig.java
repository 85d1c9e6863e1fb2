/**
 * Settings the game starts with.
 */
public final class GameConfig
{
  /**
   * Music starts on, which is why the in-game menu's sound entry first offers "sound off".
   */
  public static final boolean musicDefault = true;
}
