/*
 * Central singleton that owns resource loading, sound, fonts and text, key input, scene switching
 * and persistence. Platform key events are queued by pressKey and releaseKey as internal bits;
 * processInput folds them into keyState, performs any scene switch requested through requestScene,
 * and passes keys, soft-key commands and a frame time to the current scene. Text helpers hand out
 * CompactString buffers from fixed rings of ten, so results are reused after enough later calls.
 * Settings and game data live in two record stores, each record starting with the int 7. init()
 * must run before getInstance() returns anything but null.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import game.SceneGame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Built only through init(); the constructor loads sounds, sprites, fonts, text and settings in a
 * fixed order.
 */
public final class GameCore
implements SoundIndexTable, SoundSizeTable, ResourceTable
{
  /**
   * Receives raw key presses instead of the queue while deferInput is true.
   */
  private GameScreen moreGames = null;
  public boolean paused;
  /**
   * Redirects only presses; releaseKey still queues its bit.
   */
  private boolean deferInput = false;
  private ResourceLoader loader = null;
  private Random rng;
  private static GameCore instance = null;
  /**
   * Bitmask of held keys in the layout produced by keyToBit.
   */
  private int keyState;
  public boolean sceneStarted;
  private BaseState currentScene;
  /**
   * -1 means no switch is pending; processInput consumes the request and sets it back to -1.
   */
  private int pendingScene;
  private int pendingArg;
  // pressed keys are queued as positive bits, released keys as negative bits
  private int[] keyQueue;
  /**
   * Number of live entries in keyQueue; events beyond its 8 slots are dropped.
   */
  private int queueCount;
  /**
   * Soft-key command codes; commandLabel turns them into text ids for drawing.
   */
  private int softRight;
  private int softLeft;
  /**
   * Command code delivered to the scene with the keys; set by soft-key presses and cleared by
   * their release.
   */
  private int pendingCommand;
  /**
   * Only slot 0 is used; every text call selects it first.
   */
  private Object[] fonts;
  private int languageCount;
  /**
   * Scratch buffer for readFile, allocated just around file reads and then released; a file is
   * read up to 2600 bytes at most.
   */
  private static byte[] readBuffer;
  /**
   * Ring of ten buffers cycled by getText, so a returned text stays intact only until ten more
   * getText calls.
   */
  private CompactString[] textPool;
  private int poolIndex;
  /**
   * Index into stringPool; paint resets it to 0 each frame.
   */
  private int stringPoolIndex;

  /**
   * Buffer that appendText, appendString, appendInt, appendMoney and appendTime write into; set by
   * nextStringBuffer.
   */
  private CompactString activeText;

  private CompactString[] stringPool;

  /**
   * Either 0 or 1; selects the row of lookSprites.
   */
  private byte look;

  /**
   * Element 0 holds the line count from the last layout call; drawing reads line data from element
   * 1 onward.
   */
  private short[] textLines;

  /**
   * Text from the last layout call, drawn later by drawText and drawTextRange.
   */
  private CompactString shownText;

  private short[][] menuStack;

  /**
   * Position in imageTable where the next runTable call resumes.
   */
  private int tableIndex;

  // pairs of (resource id, mask), terminated by -1
  private static int[] imageTable = {

      14, 4, 15, 4, 1, 8, 7, 8, 9, 8, 8, 8, 17, 8, 5, 8, 3, 8, 12, 12, 11, 12, 13, 8, 18, 12, 4, 8, -1
  };

  /**
   * -1 means no language stored; reset() then requests scene 1 with argument 4 instead of 5.
   */
  private int language;
  private boolean vibrationOn;
  private SoundManager soundPlayer;

  /**
   * One player-name buffer, written to settings as exactly 8 chars.
   */
  private CompactString[] nameBuffers = new CompactString[1];

  /**
   * Becomes true whenever saveData runs.
   */
  private boolean hasSave;

  /**
   * Rows are chosen by look, columns by the index passed to getLookSprite.
   */
  private static short[][] lookSprites = {{82, 83, 84, 81}, {88, 89, 90, 87}};

  public final GameScreen getMoreGames()
  {
    return moreGames;
  }

  public final void setDeferInput(boolean value)
  {
    deferInput = value;
  }

  public final ResourceLoader getLoader()
  {
    return loader;
  }

  public static void init()
  {
    instance = new GameCore();
  }

  public static GameCore getInstance()
  {
    return instance;
  }

  /**
   * The loader must exist first because the sound manager and Renderer read from it, and settings
   * are loaded before fonts because the stored language picks the font path.
   */
  private GameCore()
  {

    sceneStarted = false;

    keyQueue = new int[8];

    queueCount = 0;

    loader = new ResourceLoader();

    SoundManager manager = SoundManager.getInstance();

    // Sounds 0 to 3 are preloaded while playback is off; toggleSound turns it on.
    manager.setEnabled(false);
    manager.setDataSource(loader);
    manager.loadSound(0);
    manager.loadSound(1);
    manager.loadSound(2);
    manager.loadSound(3);
    soundPlayer = manager;

    rng = new Random();

    Renderer.loadSprites(loader);
    Renderer.loadAnimations(loader);
    Renderer.loadPalette(loader);
    moreGames = new GameScreen();

    // Runs once, filling the name with 8 spaces so loadSettings can overwrite it.
    for (int e = 0; e < 1; e++) {

      CompactString buffer = new CompactString(8);
      buffer.setLength(8);
      for (int i = 0; i != 8; i++) {
        buffer.setCharAt(i, ' ');
      }
      nameBuffers[0] = buffer;
    }

    loadSettings();

    initTextLayout();

    GameCore core = this;

    readBuffer = new byte[2600];

    // parseHeader's result is kept as the number of languages.
    core.languageCount = Bootstrap.parseHeader(core.readFile("/hdr"));

    int savedLanguage = Bootstrap.languageIndex(0 + core.language);
    int languageIndex = savedLanguage;

    // A negative lookup falls back to language 0 for loading fonts and text.
    if (languageIndex < 0) {
      languageIndex = 0;
    }

    Object[] loadedFonts = new Object[1];

    ImageHolder[] holders = new ImageHolder[1];

    core.fonts = loadedFonts;

    String prefix = new StringBuffer().append("/").append(Bootstrap.languagePath(languageIndex)).toString();

    // If the image fails to load, holders[0] stays null and is still passed to createFontSet.
    try {

      holders[0] = Bootstrap.loadImage(new StringBuffer().append(prefix).append("small_black.png").toString());
    }
    catch (IOException ex) {}

    byte[] fontData = core.readFile(new StringBuffer().append(prefix).append("small_font.rff").toString());

    loadedFonts[0] = Bootstrap.createFontSet(holders[0], fontData);

    // Dropping the buffer and pausing lets the garbage collector reclaim it before the next
    // allocation.
    readBuffer = null;

    pauseBriefly();

    // Text packs load with the clamped index, but the field then keeps the raw lookup result, so a
    // -1 there still makes reset() choose argument 4.
    core.setLanguage(languageIndex);
    core.language = savedLanguage;

    // The single loaded font fills all five slots the screen expects.
    Object[] listFonts = new Object[5];

    listFonts[0] = loadedFonts[0];
    listFonts[1] = loadedFonts[0];
    listFonts[2] = loadedFonts[0];
    listFonts[3] = loadedFonts[0];
    listFonts[4] = loadedFonts[0];

    core.moreGames.setItems(listFonts);

    readBuffer = new byte[2600];

    core.moreGames.loadData(core.readFile("/moregames"));

    readBuffer = null;

    pauseBriefly();

    if (textPool == null) {
      textPool = new CompactString[10];
      for (int e = 0; e < 10; e++) {
        textPool[e] = new CompactString();
      }
    }

    // Each buffer starts with room for 800 chars.
    stringPool = new CompactString[10];
    for (int i = 0; i < 10; i++) {
      stringPool[i] = new CompactString(800);
    }

    runTableFully(1);
  }

  /**
   * Queues scene 1 for the next processInput instead of switching at once.
   */
  public final synchronized void reset()
  {
    int scene = 5;
    if (language == -1) {
      scene = 4;
    }
    requestScene(1, scene);
    moreGames.show();
    paused = false;
  }

  /**
   * Applies queued releases before presses, so a key pressed and released within one frame is
   * still seen as held by the scene this frame and cleared afterwards.
   */
  public final void processInput(int elapsed)
  {
    GameCore core = this;

    int[] keys = keyQueue;

    for (int idx = core.queueCount - 1; idx >= 0; idx--) {
      if (keys[idx] < 0) {
        // Releasing any of the three soft-key bits cancels the pending command.
        core.keyState &= ~-keys[idx];
        if ((-keys[idx] == 131072) || (-keys[idx] == 262144) || (-keys[idx] == 524288)) {
          core.pendingCommand = 0;
        }
      }
    }

    for (int idx = core.queueCount - 1; idx >= 0; idx--) {
      if (keys[idx] > 0) {
        core.keyState |= keys[idx];

        // Bit 524288 always means command 4; the two soft-key bits take whatever commands
        // setSoftKeys assigned.
        if (keys[idx] == 524288)
          core.pendingCommand = 4;
        else if (keys[idx] == 262144)
          core.pendingCommand = core.softRight;
        else if (keys[idx] == 131072) {
          core.pendingCommand = core.softLeft;
        }
      }

    }

    // Collects the bits of queued releases while clearing every queue entry; they are removed from
    // keyState only after the scene has handled this frame.
    int released = 0;
    for (int bit = 1; bit <= 18; bit++) {
      for (int idx = 0; idx < core.queueCount; idx++) {
        if (keys[idx] < 0)
          released |= -keys[idx];
        else if ((released == 1 << bit) && (keys[idx] > 0)) {
          released &= (keys[idx] ^ 0xFFFFFFFF);
        }
        keys[idx] = 0;
      }
    }
    core.queueCount = 0;

    int frameTime = elapsed;
    // Caps the step at 100, so a 250 ms stall advances the scene by only 100.
    if (elapsed > 100) {
      frameTime = 100;
    }

    // Switching happens here, between frames: the old scene exits and is dropped before the pause
    // so its memory can be reclaimed before the new one is built.
    if (core.pendingScene != -1) {
      int sceneId = core.pendingScene;
      int arg = core.pendingArg;

      if (core.currentScene != null) {
        core.currentScene.onExit();
      }
      core.currentScene = null;

      pauseBriefly();

      // Only ids 1 and 2 construct a scene here.
      switch (sceneId) {
      case 1:
        core.currentScene = new TextEntryState(core);
        break;

      case 2:
        core.currentScene = new SceneGame(core);
      }

      core.currentScene.start(arg);

      // Keys held across the switch are forgotten so the new scene does not see them as fresh
      // presses.
      core.keyState = 0;

      core.resetSoftKeyMode();

      core.pendingScene = -1; core.pendingArg = -1;
    }

    if ((core.currentScene != null) && 
      (core.currentScene != null)) {
      int extra = 0;

      // When neither soft key is mapped to 4, command 4 is delivered once and cleared. If one is,
      // pendingCommand keeps 4 every frame until the key is released.
      if ((core.pendingCommand == 4) && 
        (core.softRight != 4) && (core.softLeft != 4)) {
        extra = 4;

        core.pendingCommand = 0;
      }

      core.currentScene.handleKey(core.keyState, extra | core.pendingCommand);

      core.currentScene.update(frameTime);
    }

    // Drops the keys released this frame from keyState.
    clearKeys(released);
  }

  public static void quitApp()
  {
    SDKMIDlet.stopRunning();
  }

  /**
   * Held keys and a pending command are dropped so nothing stays pressed after resuming.
   */
  public final void pause()
  {
    resetSoftKeyMode();
    keyState = 0;
    if (currentScene != null) {
      currentScene.pause();
    }
    paused = true;
  }

  /**
   * Also discards queued events and resumes without informing the scene.
   */
  public final void clearInput()
  {
    resetSoftKeyMode();
    keyState = 0;
    queueCount = 0;
    paused = false;
  }

  /**
   * Resetting the index lets each frame reuse the string buffers from the start; the scene draws
   * only once sceneStarted is true.
   */
  public final synchronized void paint(Painter painter)
  {
    stringPoolIndex = 0;

    Bootstrap.beginPaint(painter);
    if ((currentScene != null) && 
      (sceneStarted))
      currentScene.render(painter);
  }

  /**
   * Maps a platform key flag to an internal bit, for example 1 to 8192 and 128 to 1; unmapped
   * flags give 0, which pressKey and releaseKey ignore.
   */
  private static int keyToBit(int key)
  {
    switch (key) {
    case 1:
      return 8192;
    case 2:
      return 16384;
    case 4:
      return 32768;
    case 8:
      return 65536;
    case 16:
      return 4096;
    case 32:
      return 131072;
    case 64:
      return 262144;
    case 128:
      return 1;
    case 256:
      return 2;
    case 512:
      return 4;
    case 1024:
      return 8;
    case 2048:
      return 16;
    case 4096:
      return 32;
    case 8192:
      return 64;
    case 16384:
      return 128;
    case 32768:
      return 256;
    case 65536:
      return 512;
    case 131072:
      return 2048;
    case 262144:
      return 1024;
    case 524288:
      return 524288;
    }
    return 0;
  }

  /**
   * While deferInput is set the raw flag, not the mapped bit, goes to moreGames.
   */
  public final void pressKey(int key)
  {
    if (deferInput) {
      moreGames.pressKey(key);
      return;
    }

    int bit;

    if (((bit = keyToBit(key)) != 0) && (queueCount < keyQueue.length)) {
      keyQueue[(queueCount++)] = bit;
    }
  }

  public final void releaseKey(int key)
  {
    int bit;

    if (((bit = keyToBit(key)) != 0) && (queueCount < keyQueue.length)) {
      // Stored negated so processInput can tell releases from presses in one array.
      keyQueue[(queueCount++)] = (-bit);
    }
  }

  public final void clearKeys(int mask)
  {
    // XOR with all ones is the bitwise complement, so only the bits in mask are cleared.
    keyState &= (mask ^ 0xFFFFFFFF);
  }

  public final void clearKeyState()
  {
    keyState = 0;
  }

  public final void resetSoftKeyMode()
  {
    pendingCommand = 0;
    clearKeys(524288);
  }

  public final void setSoftKeys(int left, int right)
  {
    if (left != softLeft) {
      softLeft = left;
    }
    if (right != softRight)
      softRight = right;
  }

  public final int getSoftRight()
  {
    return softRight;
  }

  public final int getSoftLeft()
  {
    return softLeft;
  }

  /**
   * Turns a soft-key command code into a text id, for example 256 into 1; 0 and unknown codes give
   * -1, meaning no label.
   */
  private static final int commandLabel(int key)
  {
    if (key == 0)
      return -1;
    if (key == 1)
      return 9;
    if (key == 2)
      return 10;
    if (key == 4)
      return 11;
    if (key == 8)
      return 12;
    if (key == 16)
      return 13;
    if (key == 32)
      return 15;
    if (key == 64)
      return 16;
    if (key == 128)
      return 17;
    if (key == 256)
      return 1;
    if (key == 512) {
      return 2;
    }
    return -1;
  }

  public final int getLanguageCount()
  {
    return languageCount;
  }

  /**
   * Text packs 1 and 2 are reloaded so later getText calls use the new language.
   */
  public final void setLanguage(int newLanguage)
  {
    language = newLanguage;
    Bootstrap.setLanguage(newLanguage);
    Bootstrap.loadTextPack(1);
    Bootstrap.loadTextPack(2);
  }

  /**
   * Returns a copy sized to the bytes read, or null if the resource is missing or reading fails;
   * readBuffer must be allocated before calling.
   */
  private byte[] readFile(String path)
  {
    byte[] data = null;
    InputStream input = null;
    try {
      if ((input = getClass().getResourceAsStream(path)) != null) {
        int read = input.read(readBuffer);
        int total = 0;
        int remaining = 2600;
        // Stops when a read returns 0 or less, which also happens once all 2600 bytes are filled.
        while (read > 0) {
          total += read; remaining -= read;
          read = input.read(readBuffer, total, remaining);
        }
        data = new byte[total];
        System.arraycopy(readBuffer, 0, data, 0, total);
      }
    }
    catch (IOException ex) {}
    try {
      if (input != null)
        input.close();
    }
    catch (IOException ex) {}
    return data;
  }

  public final void drawTextId(int id, int x, int y, int flags)
  {
    if (id == -1) return;

    drawElement(getText(id), x, y, flags);
  }

  public final void drawElement(CompactString text, int x, int y, int flags)
  {
    if (text == null) return;

    Bootstrap.useFont(fonts[0]);

    // Flag 2 shifts y up by half of the line height minus the non-cap height, e.g. 12 and 6 move
    // it up 3; the flag is cleared before the call.
    if ((flags & 2) != 0) {
      y -= (Bootstrap.getLineHeight() - Bootstrap.getNonCapHeight() >> 1);
      flags &= -3;
    }

    Bootstrap.drawElement(text, x, y, flags);
  }

  public final CompactString getText(int id)
  {
    // Ids below -2 give null; ids above 3 use the text packs, the rest the header.
    if (id < -2) {
      return null;
    }

    CompactString text = textPool[poolIndex];

    poolIndex = ((poolIndex + 1) % 10);

    return id > 3 ? Bootstrap.createText(id, text) : Bootstrap.createHeaderText(Bootstrap.getHeader(), id, text);
  }

  public final int textWidth(int id)
  {
    Bootstrap.useFont(fonts[0]);

    return Bootstrap.measureText(getText(id));
  }

  public final int measureElement(CompactString text)
  {
    Bootstrap.useFont(fonts[0]);

    return Bootstrap.measureText(text);
  }

  /**
   * Advances before clearing, so the first buffer used in a frame is index 1; an eleventh call in
   * one frame reuses an earlier buffer.
   */
  public final CompactString nextStringBuffer()
  {
    stringPoolIndex += 1;
    if (stringPoolIndex >= 10) {
      stringPoolIndex = 0;
    }
    activeText = stringPool[stringPoolIndex];
    activeText.setLength(0);

    return activeText;
  }

  public final void appendText(int id)
  {
    activeText.append(getText(id));
  }

  public final void appendString(String text)
  {

    CompactString target = activeText;

    int length = text.length();
    int start = target.length();
    target.setLength(start + length);
    for (int i = 0; i != length; i++) {
      target.setCharAt(start + i, text.charAt(i));
    }
  }

  /**
   * Emits digits from the billions place down and skips leading zeros; 305 writes 3, 0 and then 5.
   */
  public final void appendInt(int value)
  {
    CompactString target;

    int len = (target = activeText).length();

    if (value == 0) {
      target.setLength(len + 1);
      target.setCharAt(len + 0, '0');
      return;
    }
    if (value < 0) {
      target.setLength(len + 1);
      target.setCharAt(len++, '-');
      value = -value;
    }

    boolean started = false;
    int divisor = 1000000000;

    while (divisor > 0) {
      int digit;
      if (((digit = value / divisor) != 0) || (started)) {
        started = true;
        target.setLength(len + 1);
        target.setCharAt(len++, (char)(48 + digit));
      }
      value -= digit * divisor;
      divisor /= 10;
    }
  }

  /**
   * Formats the digits in a scratch pool buffer, then restores activeText and the pool index so
   * the scratch buffer is free again; -250 appends "-", text 6, then "250".
   */
  public final void appendMoney(int value)
  {
    int savedIndex = stringPoolIndex;
    CompactString target = activeText;

    CompactString digits = nextStringBuffer();

    appendInt(Math.abs(value));
    CompactString money = getText(6).concat(digits);

    if (value < 0) target.append("-");
    target.append(money);

    activeText = target;
    stringPoolIndex = savedIndex;
  }

  /**
   * Converts minutes since midnight to HH:MM with both fields zero-padded; 754 gives hours 12 and
   * minutes 34, written as "12:34". Hours up to 29 keep each hour digit valid.
   */
  public final void appendTime(int minuteOfDay)
  {
    int hours = minuteOfDay / 60;
    int minutes = minuteOfDay - hours * 60;

    int hourUnits = hours;

    CompactString target;
    int len = (target = activeText).length();

    int firstChar = 48;

    if (hours >= 20) {
      firstChar = 50;
      hourUnits -= 20;
    } else if (hours >= 10) {
      firstChar = 49;
      hourUnits -= 10;
    }

    target.setLength(len + 1);
    target.setCharAt(len++, (char)firstChar);
    target.setLength(len + 1);
    target.setCharAt(len++, (char)(48 + hourUnits));
    target.setLength(len + 1);
    target.setCharAt(len++, ':');

    int minuteTens = minutes / 10;
    // Grows by two at once, then fills both minute digits.
    target.setLength(len + 2);
    target.setCharAt(len++, (char)(48 + minuteTens));
    target.setCharAt(len, (char)(48 + (minutes - minuteTens * 10)));
  }

  private void initTextLayout()
  {
    textLines = new short[255];
    textLines[0] = 0;
    menuStack = new short[10][10];
    for (int i = 0; i < 10; i++)
      menuStack[i][0] = 0;
  }

  /**
   * Copies the text into a fresh 800-char buffer so the getText ring can be reused; the second
   * parameter is ignored.
   */
  public final int layoutText(int id, int unused, int width)
  {
    Bootstrap.useFont(fonts[0]);

    if (id == -1) return 0;

    CompactString text = new CompactString(800);
    text.append(getText(id).copy());
    shownText = text;

    // Text 39 gets the MIDlet-Version application property appended.
    if (id == 39) {

      shownText = shownText.concat(SDKMIDlet.getProperty("MIDlet-Version"));
    }

    Bootstrap.layoutText(shownText, textLines, width, (short)124);

    return textLines[0];
  }

  /**
   * Joins the two texts with a space and wraps them at a fixed width of 102.
   */
  public final int layoutPair(int first, int second, int unused)
  {
    Bootstrap.useFont(fonts[0]);

    if ((first == -1) || (second == -1)) return 0;

    CompactString text = new CompactString(800);
    text.append(getText(first));
    text.append(" ");
    text.append(getText(second));
    shownText = text;

    Bootstrap.layoutText(shownText, textLines, 102, (short)124);

    return textLines[0];
  }

  public final int layoutElement(CompactString text, int unused, int width)
  {
    Bootstrap.useFont(fonts[0]);

    if (text == null) {
      return 0;
    }
    CompactString copy = new CompactString(800);
    copy.append(text);
    shownText = copy;

    Bootstrap.layoutText(shownText, textLines, width, (short)124);

    return textLines[0];
  }

  public final int getLineCount()
  {
    return textLines[0];
  }

  public final void drawText(int x, int y, int anchor) {
    Bootstrap.useFont(fonts[0]);

    Bootstrap.layoutRange(shownText, textLines, 1, textLines[0], x, y, anchor);
  }

  /**
   * from counts lines from 0 and count is cut to the lines remaining; with 7 lines, from 5 and
   * count 4, two lines are drawn.
   */
  public final void drawTextRange(int x, int y, int from, int count)
  {
    Bootstrap.useFont(fonts[0]);

    Bootstrap.layoutRange(shownText, textLines, from + 1, Math.min(textLines[0] - from, count), x, y, 1);
  }

  /**
   * Requests a collection and gives other threads a 15 ms gap; an interrupt just ends the sleep
   * early.
   */
  private static void pauseBriefly()
  {
    System.gc();
    Thread.yield();
    try {
      Thread.sleep(15L);
      return;
    }
    catch (InterruptedException ex) {
    }
  }

  /**
   * currentScene must not be null here, since it is dereferenced.
   */
  private SceneGame getGameScene()
  {
    return currentScene.isGameScene() ? (SceneGame)currentScene : null;
  }

  public final void goToStart()
  {
    requestScene(1, -1);
  }

  public final void requestScene(int scene, int arg)
  {
    pendingScene = scene;
    pendingArg = arg;
  }

  /**
   * Both ends are inclusive: 3 and 5 give nextBounded(3) plus 3, so 3, 4 or 5.
   */
  public final int randomRange(int min, int max)
  {
    return min + nextBounded(max + 1 - min);
  }

  public final int nextPercent()
  {
    return nextBounded(100);
  }

  /**
   * For a power of two the top bits of a 31-bit value are scaled down, e.g. bound 8 gives 0 to 7.
   */
  private int nextBounded(int bound) {
    if ((bound & -bound) == bound) {
      return (int)(((long)bound * (rng.nextInt() >>> 1)) >> 31);
    }
    int value;
    int remainder;
    do
    {
      // Draws are repeated while value falls in the last incomplete block of bound, detected by
      // the sum overflowing negative, so every remainder is equally likely.
      remainder = (value = rng.nextInt() >>> 1) % bound;
    }
    while (value - remainder + (bound - 1) < 0);
    return remainder;
  }

  public final void vibrate(int duration)
  {
    if (vibrationOn) {
      soundPlayer.vibrate(duration);
    }
  }

  /**
   * Nothing is drawn without labels; while a game message is open only the bar is filled.
   */
  public final void drawSoftKeys(Painter painter)
  {
    int leftLabel = commandLabel(softLeft);
    int rightLabel = commandLabel(softRight);

    if ((leftLabel < 0) && (rightLabel < 0)) {
      return;
    }
    Renderer.setPaletteIndex(painter, 69);

    painter.fillRect(0, 139, 128, 10);

    SceneGame gameScene;
    if (((gameScene = getGameScene()) != null) && 
      (gameScene.isMessageOpen()))
    {
      return;
    }if (leftLabel >= 0) {
      int edge;
      // Left key: a label 20 wide gives edge 25 plus 7, so 32, and text center (32 plus 11)
      // shifted right by 1, so 21.
      int center = (edge = Math.max(25, textWidth(leftLabel)) + 11 - 4) + 11 >> 1;

      Renderer.drawSprite(painter, 112, 0, edge, 149);
      Renderer.drawSprite(painter, 110, 0, 11, 149);
      drawSoftKey(painter, 13, 149, edge - 11 - 4);

      drawTextId(leftLabel, center, 144, 3);
    }

    if (rightLabel >= 0) {
      int edge;
      // Right key: a label 30 wide gives edge 117 minus 30 plus 4, so 91, and center (91 plus 117)
      // shifted right by 1, so 104.
      int center = (edge = 117 - Math.max(25, textWidth(rightLabel)) + 4) + 117 >> 1;

      Renderer.drawSprite(painter, 112, 0, 117, 149);
      Renderer.drawSprite(painter, 110, 0, edge, 149);
      drawSoftKey(painter, edge + 2, 149, 117 - edge - 4);

      drawTextId(rightLabel, center, 144, 3);
    }
  }

  /**
   * Clips to the given width so sprite 111 is cut to the key's size, then restores the caller's
   * clip.
   */
  private static void drawSoftKey(Painter painter, int x, int y, int width) {
    int clipX = painter.graphics.getClipX();
    int clipY = painter.graphics.getClipY();
    int clipWidth = painter.graphics.getClipWidth();
    int clipHeight = painter.graphics.getClipHeight();

    painter.setClipRect(x, clipY, width, clipHeight);
    Renderer.drawSprite(painter, 111, 0, x, 149);

    painter.setClipRect(clipX, clipY, clipWidth, clipHeight);
  }

  public final void resetTable()
  {
    tableIndex = 0;
  }

  public final boolean runTable(int mask) {
    return runTableStep(mask, null, null, 0);
  }

  /**
   * Loads at most two matching images per call, trying each twice with a pause between, and
   * returns true once the terminator is reached; the last three parameters are ignored.
   */
  private boolean runTableStep(int mask, int[] unusedA, int[] unusedB, int unusedC)
  {
    int steps = 0;

    int index = tableIndex;
    while ((imageTable[index << 1] != -1) && (steps < 2)) {
      if ((imageTable[(index << 1) + 1] & mask) != 0) {
        int tries = 1;

        while ((!Renderer.loadImage(loader, imageTable[index << 1], null, 0)) && (tries < 2)) {
          tries++;

          pauseBriefly();
        }

        steps++;
      }

      index++;
    }

    tableIndex = index;

    return imageTable[index << 1] == -1;
  }

  /**
   * Restarts from the first entry and repeats steps until the table is done.
   */
  public final void runTableFully(int mask)
  {
    tableIndex = 0;
    while (!runTableStep(mask, null, null, 0));
  }

  /**
   * Unloads matching images from one bank, or from all four when target is -1, and leaves bank 0
   * selected.
   */
  public static void applyTable(int mask, int target)
  {
    int idx = 0;

    while (imageTable[idx << 1] != -1) {
      if ((imageTable[(idx << 1) + 1] & mask) != 0) {
        int entry = imageTable[idx << 1];

        if (target == -1) {
          for (int bank = 0; bank < 4; bank++) {
            Renderer.selectBank(bank); Renderer.unloadImage(entry);
          }
        }
        else {
          Renderer.selectBank(target); Renderer.unloadImage(entry);
        }

      }

      idx++;
    }

    Renderer.selectBank(0);

    pauseBriefly();
  }

  public static void initMenu(short[] menu, int value)
  {
    initMenuRange(menu, value, -1);
  }

  /**
   * Menu layout: [0] item count, [1] value, [2] selected index, [3] first visible item, [4]
   * visible rows or -1 for no scrolling; items start at [5].
   */
  public static void initMenuRange(short[] menu, int value, int limit)
  {
    menu[1] = (short)value;
    menu[2] = (menu[3] = 0);
    menu[4] = (short)limit;
    menu[0] = 0;
  }

  /**
   * Items go after the five header slots, so a 10-element menu holds at most five.
   */
  public static void addMenuItem(short[] menu, int item)
  {
    short count = menu[0];
    menu[(count + 5)] = (short)item;
    menu[0] = (short)(count + 1);
  }

  /**
   * Bits 0x2004 move up and 0x4100 move down, both wrapping and cleared from keyState so a held
   * key moves once. With count 3 and selection 0, up gives (0 plus 2) % 3, so 2; count must be
   * above 0.
   */
  public final boolean updateMenu(short[] menu, int keys)
  {
    short count = menu[0];
    short previous = menu[2];

    if ((keys & 0x2004) != 0) {
      clearKeys(8196);

      menu[2] = (short)((previous + count - 1) % count);
    }
    if ((keys & 0x4100) != 0) {
      clearKeys(16640);

      menu[2] = (short)((previous + 1) % count);
    }

    // Keeps the selection inside the visible window: with 4 rows, top 0 and selection 5, top
    // becomes 2.
    if (menu[4] != -1) {
      if (menu[2] - menu[3] >= menu[4]) {
        menu[3] = (short)(menu[2] - menu[4] + 1);
      } else if (menu[2] < menu[3]) {
        menu[3] = menu[2];
      }
    }

    return menu[2] != previous;
  }

  public static void clampMenu(short[] menu)
  {
    menu[4] = (short)Math.min(10, menu[0]);
  }

  public final int getLanguage()
  {
    return language;
  }

  private void resetSettings()
  {
    vibrationOn = true;
    language = -1;
    hasSave = false;
  }

  /**
   * Record layout: int 7, int 1, vibration flag, language byte, 8 name chars, save flag. A missing
   * store gives defaults without writing; another header gives defaults and rewrites the record.
   */
  private void loadSettings()
  {
    RecordStore store = null;
    ByteArrayInputStream input = null;
    DataInputStream data = null;
    try
    {
      byte[] record = (store = RecordStore.openRecordStore("sim3set", false)).getRecord(1);
      input = new ByteArrayInputStream(record);
      data = new DataInputStream(input);

      int magic = data.readInt();
      int version = data.readInt();

      if ((magic == 7) && (version == 1)) {
        vibrationOn = data.readBoolean();
        language = data.readByte();

        boolean spaceSeen = false;

        CompactString nameText = nameBuffers[0];

        // Chars before the first space become the name and later ones are skipped; with no space
        // all 8 are kept, and a leading space leaves the buffer as it was.
        for (int pos = 0; pos < 8; pos++) {
          char ch;
          if ((ch = data.readChar()) == ' ') {
            spaceSeen = true;
          } else if (!spaceSeen) {
            nameText.setLength(pos + 1);
            nameText.setCharAt(pos, ch);
          }
        }

        if (!spaceSeen) {
          nameText.setLength(8);
        }
        hasSave = data.readBoolean();
      } else {
        resetSettings();
        saveSettings();
      }
    } catch (RecordStoreNotFoundException nfe) {
      resetSettings();
    } catch (Exception exception) {
    }
    try {
      if (data != null)
        data.close();
      if (input != null)
        input.close();
      if (store != null)
        store.closeRecordStore();
    }
    catch (Exception ex) {
    }
  }

  /**
   * Deletes and recreates the store so the record is added fresh; the name is padded with spaces
   * to 8 chars. Returns false if any step throws.
   */
  public final boolean saveSettings()
  {
    try
    {
      RecordStore.deleteRecordStore("sim3set");
    }
    catch (Exception exception) {
    }
    boolean failed = false;
    RecordStore store = null;
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(output);
    try {
      data.writeInt(7);
      data.writeInt(1);
      data.writeBoolean(vibrationOn);
      data.writeByte(language);

      CompactString nameText = nameBuffers[0];

      for (int pos = 0; pos != 8; pos++) {
        char ch = ' ';
        if (pos < nameText.length()) {
          ch = nameText.charAt(pos);
        }
        data.writeChar(ch);
      }
      data.writeBoolean(hasSave);

      byte[] bytes = output.toByteArray();
      if ((store = RecordStore.openRecordStore("sim3set", true)).getNumRecords() == 0) {
        store.addRecord(bytes, 0, bytes.length);
      } else {
        store.setRecord(1, bytes, 0, bytes.length);
      }
    } catch (Exception ex) {
      failed = true;
    }
    try {
      data.close();
      output.close();
      store.closeRecordStore();
    } catch (Exception ex) {
      failed = true;
    }
    return !failed;
  }

  private void resetGameScene()
  {
    SceneGame gameScene;
    if ((gameScene = getGameScene()) != null)
      gameScene.resetGame();
  }

  /**
   * When the store is missing or its header is not 7, the game scene is reset and a new save is
   * written, which also sets hasSave.
   */
  public final void loadData()
  {
    RecordStore store = null;
    ByteArrayInputStream input = null;
    DataInputStream data = null;
    try {
      byte[] record = (store = RecordStore.openRecordStore("sim3dat", false)).getRecord(1);
      input = new ByteArrayInputStream(record);
      data = new DataInputStream(input);

      if (data.readInt() == 7) {
        SceneGame gameScene;
        if ((gameScene = getGameScene()) != null)
          gameScene.load(data);
      }
      else {
        resetGameScene();
        saveData();
      }
    } catch (Exception ex) {
      resetGameScene();
      saveData();
    }
    try {
      if (data != null)
        data.close();
      if (input != null)
        input.close();
      if (store != null)
        store.closeRecordStore();
    }
    catch (Exception ex) {
    }
  }

  /**
   * Marks a save and persists settings before writing; the record holds 7 followed by the game
   * scene's data, or only 7 without a game scene.
   */
  public final boolean saveData()
  {
    try
    {
      RecordStore.deleteRecordStore("sim3dat");
    }
    catch (Exception exception) {
    }
    hasSave = true;
    saveSettings();
    boolean failed = false;
    RecordStore store = null;
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(output);
    try {
      data.writeInt(7);
      SceneGame gameScene;
      if ((gameScene = getGameScene()) != null) {
        gameScene.save(data);
      }
      byte[] bytes = output.toByteArray();
      if ((store = RecordStore.openRecordStore("sim3dat", true)).getNumRecords() == 0) {
        store.addRecord(bytes, 0, bytes.length);
      } else {
        store.setRecord(1, bytes, 0, bytes.length);
      }
    } catch (Exception ex) {
      failed = true;
    }
    try {
      data.close();
      output.close();
      if (store != null)
        store.closeRecordStore();
    }
    catch (Exception ex) {
      failed = true;
    }
    return !failed;
  }

  /**
   * Leaves hasSave unchanged; clearHasSave resets it separately.
   */
  public static void deleteData()
  {
    try
    {
      RecordStore.deleteRecordStore("sim3dat");
    }
    catch (Exception ex) {
    }
  }

  public final void clearHasSave()
  {
    hasSave = false;
  }

  /**
   * Option 34 reflects sound and 35 vibration; 37 means on, 38 off, and -1 any other option.
   */
  public final int optionLabel(int key)
  {
    if (key == 34) {
      return soundPlayer.isEnabled() ? 37 : 38;
    }
    if (key == 35)
      return vibrationOn ? 37 : 38;
    return -1;
  }

  public final boolean hasSave()
  {
    return hasSave;
  }

  /**
   * Turning sound on plays sound 0; the sound state is not part of the settings record.
   */
  public final void toggleSound() {
    try {
      soundPlayer.setEnabled(!soundPlayer.isEnabled());
      if (soundPlayer.isEnabled()) {
        soundPlayer.play(0);
        System.out.println("STRING_SOUND:");
      } else {
        soundPlayer.stop();
      }
    } catch (Exception exception) {
    }
  }

  public final void playSoundId(int id) {
    soundPlayer.play(id);
  }

  /**
   * A 400 ms buzz confirms vibration is on, and the change is saved at once.
   */
  public final void toggleVibration()
  {
    vibrationOn = (!vibrationOn);
    if (vibrationOn)
    {
      vibrate(400);
    }
    saveSettings();
  }

  public final byte getLook()
  {
    return look;
  }

  public final void setLook(byte value)
  {
    look = value;
  }

  public final void cycleLook()
  {
    look = (look == 0 ? (byte) 1 : (byte) 0);
  }

  public final short getLookSprite(byte index)
  {
    return lookSprites[look][index];
  }

  public final CompactString getNameBuffer()
  {
    return nameBuffers[0];
  }

  public final int getNameLength()
  {
    return nameBuffers[0].length();
  }

  public final void clearName()
  {
    nameBuffers[0].setLength(0);
  }

  public final void setNameChar(int pos, char ch)
  {
    nameBuffers[0].setCharAt(pos, ch);
  }

  /**
   * Grows by one and shifts chars right from the end down to pos; inserting 'x' at 0 in "ab" gives
   * "xab".
   */
  public final void insertNameChar(int pos, char ch)
  {
    CompactString name;
    int len = (name = nameBuffers[0]).length();
    name.setLength(name.length() + 1);
    for (; pos < len; len--)
      name.setCharAt(len, name.charAt(len - 1));
    name.setCharAt(pos, ch);
  }

  /**
   * pos must be within the name; chars shift left, the last slot is blanked and the length shrinks
   * by one.
   */
  public final void removeNameChar(int pos)
  {
    CompactString name;
    int last = (name = nameBuffers[0]).length() - 1;
    for (; pos != last; pos++)
      name.setCharAt(pos, name.charAt(pos + 1));
    name.setCharAt(pos, ' ');

    name.setLength(last);
  }
}
