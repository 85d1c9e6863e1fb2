import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * The phone around the game: MicroEmulator's headless host starts MainMidlet and paints the
 * canvas on each repaint, keys go to the canvas with MicroEmulator's codes, and time passes in
 * the game's own ticks of 100 ms.
 */
final class Phone
{
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int SELECT = -5;

  final MIDlet midlet;
  final Displayable canvas;
  /** URLs the MIDlet asked the host to open, as the host reports them. */
  final List<String> requests = new Vector<>();
  private final Image screen;

  Phone() throws Exception {
    Message.addListener((level, title, text, throwable) -> {
      if(text.contains("URL: ")) {
        this.requests.add(text.substring(text.indexOf("URL: ") + 5));
      }
    });
    // The system class loader: MicroEmulator's own MIDlet class loader cannot define the accessor
    // classes that repeated reflection makes on this JVM.
    Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "MainMidlet"});
    this.midlet = MIDletBridge.getCurrentMIDlet();
    // setCurrent reaches the display through the host's event thread.
    for(int i = 0; i < 100 && Display.getDisplay(this.midlet).getCurrent() == null; ++i) {
      Thread.sleep(20);
    }
    this.canvas = Display.getDisplay(this.midlet).getCurrent();
    this.screen = Image.createImage(240, 320);
  }

  /** Starts the game and waits for the main menu. */
  static Phone atMenu() throws Exception {
    Phone phone = new Phone();
    phone.waitState(2);
    return phone;
  }

  /** Waits for the game's next tick, at most two seconds. */
  void tick() throws Exception {
    int frame = this.getInt("frameCount");
    for(int i = 0; i < 400 && this.getInt("frameCount") == frame; ++i) {
      Thread.sleep(5);
    }
  }

  void ticks(int count) throws Exception {
    for(int i = 0; i < count; ++i) {
      this.tick();
    }
  }

  /** Ticks until the condition holds, for at most 300 ticks; false if it never does. */
  boolean until(BooleanSupplier condition) throws Exception {
    for(int i = 0; i < 300; ++i) {
      if(condition.getAsBoolean()) {
        return true;
      }

      this.tick();
    }
    return condition.getAsBoolean();
  }

  void waitState(int state) throws Exception {
    if(!this.until(() -> this.state() == state)) {
      throw new AssertionError("state " + this.state() + " never became " + state);
    }
  }

  /** A key held for two ticks, so that a whole pass of the game sees it, then released. */
  void press(int keyCode) throws Exception {
    this.hold(keyCode, 2);
  }

  void hold(int keyCode, int ticks) throws Exception {
    this.call("keyPressed", keyCode);
    this.ticks(ticks);
    this.call("keyReleased", keyCode);
  }

  /** Paints the canvas into a 240x320 image and reads the colour of one pixel. */
  int pixel(int x, int y) {
    this.call("paint", this.screen.getGraphics());
    int[] rgb = new int[1];
    this.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  int state() {
    return this.getInt("gameState");
  }

  int getInt(String name) {
    return (Integer)this.get(name);
  }

  boolean is(String name) {
    return (Boolean)this.get(name);
  }

  Object get(String name) {
    try {
      return this.field(name).get(this.canvas);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  void set(String name, Object value) {
    try {
      this.field(name).set(this.canvas, value);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  /** Sets one element of an int or boolean array field. */
  void set(String name, int index, Object value) {
    java.lang.reflect.Array.set(this.get(name), index, value);
  }

  int getInt(String name, int index) {
    return java.lang.reflect.Array.getInt(this.get(name), index);
  }

  boolean is(String name, int index) {
    return java.lang.reflect.Array.getBoolean(this.get(name), index);
  }

  /** Empties the field and holds the stage script, so that only what a test places acts. */
  void clearField() {
    this.set("scriptDelay", 1000000);
    for(int i = 0; i < 20; ++i) {
      this.set("enemyType", i, 0);
      this.set("enemyActive", i, false);
      this.set("itemType", i, 0);
      this.set("itemActive", i, false);
      this.set("effectActive", i, false);
    }
    for(int i = 0; i < 50; ++i) {
      this.set("bulletActive", i, false);
    }
  }

  /** Calls the canvas's method of that name and argument count, private ones too. */
  Object call(String name, Object... args) {
    for(Class<?> type = this.canvas.getClass(); type != null; type = type.getSuperclass()) {
      for(Method method : type.getDeclaredMethods()) {
        if(method.getName().equals(name) && method.getParameterCount() == args.length) {
          method.setAccessible(true);
          try {
            return method.invoke(this.canvas, args);
          } catch (InvocationTargetException e) {
            throw new AssertionError(e.getCause());
          } catch (IllegalAccessException e) {
            throw new AssertionError(e);
          }
        }
      }
    }
    throw new AssertionError("no method " + name);
  }

  /** Whether the MIDlet asked the host to open the portal and then ended. */
  boolean openedPortalAndEnded() throws Exception {
    return this.until(() -> !this.requests.isEmpty()) && this.requests.get(0).equals("http://portal.games.example/more")
        && MIDletBridge.getCurrentMIDlet() != this.midlet;
  }

  Player player() {
    return (Player)this.get("musicPlayer");
  }

  /**
   * The saved stage, or -1 without a record, read once the stage banner is over, since paint
   * writes the store while it shows.
   */
  int savedStage() throws Exception {
    this.until(() -> this.getInt("stageBannerTimer") == 0);
    this.tick();
    RecordStore store = RecordStore.openRecordStore("lzjy_rms", true);
    try {
      return store.getNumRecords() == 0 ? -1 : store.getRecord(1)[0];
    } finally {
      store.closeRecordStore();
    }
  }

  private Field field(String name) {
    try {
      Field field = this.canvas.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field;
    } catch (NoSuchFieldException e) {
      throw new AssertionError(e);
    }
  }
}
