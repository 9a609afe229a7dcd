/*
 * Runs the main play scene: a minute clock, stats that drain, jobs with schedules, skills, goals,
 * a shop and a map of selectable slots for each location. update runs three loading steps while
 * mode is 1. After that it feeds advanceTime, which turns every 1000 units of delta into game
 * minutes and moves hints, stats, goals, level and the seven job states on. handleKey routes input
 * by pause state and phase, and applyAction carries out the chosen action. render redraws only
 * regions flagged in the static dirtyFlags mask. start must load the tables first, and save and
 * load share one field order.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.BaseState;
import unnamed.CompactString;
import unnamed.GameCore;
import unnamed.ImageHolder;
import unnamed.Painter;
import unnamed.Renderer;
import unnamed.ResourceLoader;

public final class SceneGame extends BaseState {
  /**
   * True while the pause menu is open; update then stops the clock entirely and handleKey sends
   * every key to processKeysPauseMenu.
   */
  private boolean paused;
  /**
   * Menu array in the layout shared with dialogItems, shopItems and craftList: element 2 is the
   * selected offset and item ids start at element 5, so the chosen id is pauseItems[5 +
   * pauseItems[2]]; render reads elements 3 and 4 as the first visible entry and the visible
   * count. Built once in start.
   */
  private short[] pauseItems;
  /**
   * Pause page being shown: 0 the main list, 1 skill bars, 2 slot value bars, 3 job schedule, 4
   * item list, 5 the parts of one group, 6 assigned goals, 7 to 9 confirmation boxes.
   */
  private int subState;
  /**
   * Static bitmask of screen regions render must redraw; each drawing step clears its own bit, and
   * markDirty(-1) sets them all. Bits: 1 clock, 2 slot label, 4 soft keys, 8 stat bars, 0x10 stat
   * icons, 0x20 bottom panel, 0x40 backdrop, 0x80 room, 0x100 slot sprites, 0x200 cursor marker,
   * 0x400 money, 0x800 message box, 0x1000 menu lists. For example 1920 is 0x780: room, sprites,
   * marker and money.
   */
  private static int dirtyFlags;
  /**
   * Static bitmask of one-time hints already shown (0x1 to 0x400 and 0x20000), the pending rewards
   * 0x1000 and 0x2000 set when phases 4 and 5 end, and the 0x800 latch for the empty-stat warning;
   * it is saved with the game.
   */
  private static int eventFlags;
  /**
   * Which list fillShopList rebuilds after a purchase in phase 8: 0 the general shop, 1 to 3 the
   * tier shops.
   */
  private byte shopKind;
  /**
   * Tier 1 to 3 that applyAction offered and that message box kind 5 pays for when confirmed.
   */
  private byte offeredTier;
  /**
   * Bits 2, 4 and 8 record tiers 1, 2 and 3 bought; goals 3, 7 and 11 test them.
   */
  private byte upgrades;
  /**
   * 1 while tables load in update, 2 once another scene is requested, 3 to quit, 4 during play;
   * handleKey ignores mode 1 and acts only in mode 4.
   */
  private int mode = 0;
  /**
   * Scene and argument handed to requestScene by setMode(2); the pause menu sets them to 1 and -1
   * before leaving.
   */
  private int nextScene = 0;
  private int nextSceneArg = -1;
  /**
   * Delta accumulated since the last setMode.
   */
  private int modeTimer;
  /**
   * Mode entered once the loading steps in update finish.
   */
  private int startMode;
  /**
   * Sub-state of play: 0 the opening fade, 1 the map, 2 to 7 timed activities, 8 the shop, 9 an
   * action list, 10 a message box. isPausable covers 0 and 2 to 7; those freeze the clock and
   * update ends them once phaseTimer passes 3000.
   */
  private int phase = 0;
  /**
   * Delta accumulated since setPhase; a message box takes keys only from 512 on, and render drives
   * the fades from it.
   */
  private int phaseTimer = 0;
  /**
   * Selects what confirming a message box does in processKeysGameMessageBox: 0 accept the offered
   * job, 1 accept a goal, 2 accept a milestone bit, 3 buy premium, 5 pay for a tier.
   */
  private byte boxKind = 0;
  /**
   * Delta not yet turned into game minutes; advanceTime drains whole thousands and layoutMap adds
   * 300 on each call.
   */
  private int tickAccum;
  // Game clock in minutes; one day is 1440 minutes.
  private int clock;
  /**
   * Text ids indexed by dayOfWeek, used on the clock panel, the job schedule page and the job
   * acceptance message.
   */
  private static int[] dayNames = {161, 162, 163, 164, 165, 166, 167};
  /**
   * Static tile sheet read by drawTile; the constructor loads it and onExit drops it.
   */
  private static ImageHolder tileImage;
  /**
   * Index into locationData of the place being shown; rebuildSchedule wraps values outside the
   * table.
   */
  private int location = 0;
  /**
   * Four bytes per location, read by drawWorld: left wall rows, right wall rows, floor tile and
   * wall kind.
   */
  private static byte[][] locationData;
  /**
   * Slot number 0 to 19 under the cursor; its four ints start at slotData[cursorSlot << 2].
   */
  private static int cursorSlot = 0;
  /**
   * Slot numbers the four direction keys jump to, recomputed by layoutMap from the cursor's
   * position.
   */
  private static int navUp = 0;
  private static int navDown = 0;
  private static int navLeft = 0;
  private static int navRight = 0;
  /**
   * Scratch pair that measureSprite fills with an offset, shared by layoutMap and the drawing
   * code.
   */
  private static int[] probeXY = new int[2];
  // Five bytes per entry: kind, location, x, y, extra.
  private byte[] scheduleData = new byte[1000];
  // Four ints per slot: kind, x, y, extra.
  private int[] slotData = new int[80];
  /**
   * Slot where the player figure is drawn; applyAction moves it to the slot just used or to the
   * arrival slot after travelling.
   */
  private int selectedSlot = 0;
  /**
   * Two shorts per slot kind from start: the sprite id at 2k and a text id at 2k + 1. layoutMap
   * skips kinds whose text id is negative, so the cursor can't land on them.
   */
  private short[] slotImages;
  /**
   * Number of stats read from the stream; start sizes stats with it.
   */
  private static short statCount;
  /**
   * Per stat: [0] warning text, [1] starting value, [2] signed change applied each time
   * advanceTime moves the clock.
   */
  private static short[][] statTable;
  /**
   * Current stat values, kept between 0 and 4000 by advanceTime; 1400 is the warning threshold,
   * and bars at or below it change palette.
   */
  private static int[] stats;
  /**
   * Menu shown in phase 9, built by prepareList.
   */
  private short[] craftList;
  /**
   * Recipe running now, or -1. recipeTable[activity][1] is the stat it raises, [3] the gain per
   * clock step and [2] its length in steps, copied to activityLeft.
   */
  private int activity;
  /**
   * recipeLists index whose entries findRecipeId searches.
   */
  private int recipeTarget;
  /**
   * Clock steps the current activity has left; advanceTime ends the activity when this reaches 0.
   */
  private int activityLeft;
  /**
   * Rows from start: [0] item id shown in menus, [1] stat index, [2] duration, [3] rate.
   */
  private static short[][] recipeTable;
  /**
   * Recipe id lists per menu; entries 5, 6, 12, 14 and 29 are replaced at run time by
   * buildRecipeLists, processKeysGameInteract and prepareList.
   */
  private static byte[][] recipeLists;
  /**
   * Seven signed values, one per work slot, clamped to ±32767 by processKeysGameInteract and
   * pulled 256 toward 0 at each day start.
   */
  private int[] slotValues;
  /**
   * Type per work slot, 0 meaning not owned; setSlotType moves it along the transitions listed in
   * processKeysGameInteract.
   */
  private byte[] slotTypes;
  /**
   * Per slot type: [0] name text, [1] value threshold used by setSlotType, [2] multiplier for
   * value changes.
   */
  private short[][] slotSpecs;
  /**
   * Sprite and remaining minutes of the marker drawn over the figure's slot after a work slot
   * value changes; the sprite is chosen by the sign of the change and the timer starts at 3.
   */
  private short alertSprite = 4;
  private short alertTimer = 0;
  /**
   * Player money; a new game starts with 240.
   */
  private int money;
  /**
   * skillTable rows are tableWidth wide: column 0 the name text, then columns tableStart to 5 the
   * experience gained at levels 0 to 4.
   */
  private int tableStart = 1;
  private int tableWidth = 6;
  private byte skillCount;
  private int[][] skillTable;
  /**
   * Experience per skill with the level in the upper 16 bits, so 327680 (5 << 16) is both the cap
   * and level 5.
   */
  private int[] skillXp;
  /**
   * Row of jobTable held now, or -1 for none.
   */
  private byte currentJob;
  /**
   * Job given up most recently and the clock at that moment; pickOfferedJob won't offer it again
   * until more than 1440 minutes have passed.
   */
  private byte lastJob;
  private int lastStartMin;
  /**
   * Stage 0 to 2 within the current job; the schedule row is jobTable[currentJob][1 + jobStage].
   */
  private byte jobStage;
  /**
   * Successful shifts in a row; five raise the stage.
   */
  private int successCount;
  /**
   * Missed shifts; a success doesn't reset it, so misses add up across stages.
   */
  private int failCount;
  /**
   * Job offered by the next kind-0 message box, or -1.
   */
  private int offeredJob;
  /**
   * Set when a job is accepted and cleared at the next day start; while set canWorkNow is false
   * and misses are not counted.
   */
  private boolean jobFrozen;
  /**
   * Rows: [0] name text, [1] to [3] the jobSpecs row for stages 0 to 2.
   */
  private static short[][] jobTable;
  /**
   * Rows: [1] weekday bitmask with bit d for dayOfWeek d, [2] start minute, [3] end minute, [4]
   * pay per shift.
   */
  private static short[][] jobSpecs;
  /**
   * Goals a level needs before it rises, indexed by level - 1: level 1 needs goals 0 to 3, level 2
   * goals 4 to 7, level 3 goals 8 to 11.
   */
  private static final int[] levelMasks = {0xf, 0xf0, 0xf00, 0xff000};
  /**
   * Rows: [0] text, [1] lowest level at which the goal can be offered.
   */
  private short[][] goalTable;
  private byte level;
  /**
   * Bit per goal completed.
   */
  private int doneMask;
  /**
   * Time of day, 0 to 1439, at which the next goal offer is attempted.
   */
  private int nextEventMin;
  /**
   * Four goal slots holding goal indices, -1 for free.
   */
  private int[] assignedSlots;
  /**
   * Goal offered by the pending kind-1 message box, or -1.
   */
  private int pendingGoal;
  /**
   * Milestone bits already offered today; each day start resets it to unlockBits, so unclaimed
   * bits stay excluded.
   */
  private int seenBits;
  /**
   * Milestone bits accepted and not yet paid; checkMilestones clears a bit when it pays out.
   */
  private int unlockBits;
  /**
   * Bit offered by the pending kind-2 message box.
   */
  private int pendingBit;
  /**
   * Count per itemTable row; collectItem stops adding at 5.
   */
  private byte[] stockCounts;
  /**
   * Menu arrays for the pause item page and the shop, five header shorts plus one per item.
   */
  private short[] dialogItems;
  private short[] shopItems;
  /**
   * Bit per groupTable row whose trinket has been collected; allGroupsMask 1023 is ten bits, which
   * goal 19 compares against.
   */
  private int completedGroups;
  private int allGroupsMask = 1023;
  /**
   * Bits 1 and 2 set by collecting items 70 and 71; hasTrait(0) and hasTrait(1) gate recipes 54
   * and 55.
   */
  private byte traits;
  /**
   * Bought through message box kind 3; it allows location 4 in relocateJob, changes a slot at
   * location 1 and satisfies goal 17.
   */
  private boolean premium;
  /**
   * Rows: [0] name text, [1] trinket item id, then the itemTable row of each part.
   */
  private short[][] groupTable;
  /**
   * Rows: [0] item id and [1] price.
   */
  private short[][] itemTable;
  /**
   * Step of the loading sequence update runs while mode is 1.
   */
  private int loadStep;
  /**
   * State 0 to 7 of each of the seven jobs; setJobState applies entry actions and the state
   * machine in advanceTime moves between them.
   */
  private static int[] jobStates = new int[7];
  /**
   * Minutes left on each job's state timer; a negative value lets advanceTime move the state on.
   */
  private static int[] jobTimers = new int[7];
  /**
   * Where each job is now, -1 for nowhere; rebuildSchedule shows job i at that location as slot
   * kind 54 + i.
   */
  private static byte[] currentLocations = {5, 9, 13, 16, 20, 21, 22};
  /**
   * Candidate locations per job from the stream; element 0 is where setJobState sends the job in
   * states 0 and 1.
   */
  private byte[][] jobLocations;
  // Six ints per job: name, open from, open until, break from, break until, break day mask.
  private static int[] jobTiming = {140, 480, 1200, 540, 1020, 0, 141, 360, 1260, 420, 480, 0, 138, 360, 1320, 0, 0, 0, 139, 600, 1380, 960, 1320, 0, 142, 360, 1200, 0, 0, 0, 143, 420, 1260, 0, 0, 0, 144, 480, 1320, 0, 0, 0};

  private static void setEventFlag(int flag) {
    eventFlags |= flag;
  }

  private static boolean hasEventFlag(int flag) {
    if ((eventFlags & flag) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Bits stay set until the matching step of render clears them with clearDirty.
   */
  private static void markDirty(int flag) {
    SceneGame.dirtyFlags |= flag;
  }

  private static void clearDirty(int flag) {
    SceneGame.dirtyFlags &= ~flag;
  }

  /**
   * Clock 3000 gives 3000 % 1440 = 120, minute 120 of its day.
   */
  private int timeOfDay() {
    return clock % 1440;
  }

  /**
   * Clock 3000 gives 3000 / 1440 = 2, and 2 % 7 = 2.
   */
  private int dayOfWeek() {
    return clock / 1440 % 7;
  }

  /**
   * The tile image is static, so drawTile uses whichever sheet the last constructor loaded.
   */
  public SceneGame(GameCore core) {
    super(core);
    tileImage = ResourceLoader.loadImage(16);
  }

  /**
   * Resets a core table and releases the static tile sheet when the scene ends.
   */
  public final void onExit() {
    GameCore.applyTable(4344, -1);
    tileImage = null;
  }

  /**
   * During play this opens the pause menu if it isn't open; while paused it only forces a full
   * redraw.
   */
  public final void pause() {
    if (mode == 4 && !paused) {
      markDirty(-1);
      openPauseMenu();
    }
    if (paused) {
      markDirty(-1);
    }
  }

  /**
   * The selection goes back to the first entry each time the menu opens.
   */
  private void openPauseMenu() {
    paused = true;
    subState = 0;
    pauseItems[2] = 0;
    markDirty(4);
    core.setSoftKeys(4, 16);
  }

  /**
   * setPhase(1) runs the fast-forward of a timed phase, so closing the menu during phases 2 to 7
   * finishes that phase at once.
   */
  private void closePauseMenu() {
    paused = false;
    subState = 0;
    markDirty(-1);
    setPhase(1);
  }

  /**
   * Handles keys for every pause page. Page 4 has its own block; pages 7 to 9 are confirmation
   * boxes handled at the end; on the rest an open popup takes the keys first, then back, select
   * and arrows apply.
   */
  private void processKeysPauseMenu(int pressed, int held) {
    GameCore core = this.core;
    if (subState == 4) {
      short[] items = dialogItems;
      int idx = 5 + items[2];
      // Back from the item list returns to the main list.
      if (isKeyPressed(pressed, held, 0, 4)) {
        subState = 0;
        core.setSoftKeys(4, 16);
        markDirty(-1);
        return;
      }
      // Select opens the parts page only for trinkets; moving the list keeps the select soft key
      // shown only while a trinket is highlighted.
      if (isKeyPressed(pressed, held, 4128, 16)) {
        if (isTrinket(items[idx])) {
          subState = 5;
          core.setSoftKeys(4, 0);
          return;
        }
      } else if (core.updateMenu(items, pressed)) {
        if (isTrinket(items[5 + items[2]])) {
          core.setSoftKeys(4, 16);
        } else {
          core.setSoftKeys(4, 0);
        }
        markDirty(4096);
      }
      return;
    }
    if (subState != 7 && subState != 9 && subState != 8) {
      if (isPopupOpen()) {
        handlePopupKeys(pressed, held);
        markDirty(-1);
        return;
      }
      // Back closes the pause menu from the main list and returns to the main list from any other
      // page.
      if (isKeyPressed(pressed, held, 0, 4)) {
        if (!isPopupOpen() && subState == 0) {
          closePauseMenu();
          return;
        }
        openPopup(-1);
        subState = 0;
        markDirty(-1);
        return;
      }
      if (isKeyPressed(pressed, held, 4128, 16)) {
        short item = pauseItems[5 + pauseItems[2]];
        // Page 5 ignores select.
        if (subState != 5) {
          switch (item) {
            case 20: {
              openPopup(0);
              markDirty(-1);
              return;
            }
            case 21: {
              markDirty(-1);
              openPopup(1);
              core.setSoftKeys(4, 0);
              return;
            }
            case 26: {
              closePauseMenu();
              return;
            }
            case 28: {
              markDirty(-1);
              subState = 8;
              core.setSoftKeys(64, 32);
              openText(256);
              return;
            }
            case 29: {
              markDirty(-1);
              subState = 9;
              core.setSoftKeys(64, 32);
              openText(30);
              return;
            }
            case 31: {
              markDirty(-1);
              subState = 7;
              core.setSoftKeys(64, 32);
              openText(32);
              break;
            }
            case 46: {
              subState = 3;
              markDirty(4);
              core.setSoftKeys(4, 0);
              return;
            }
            case 47: {
              subState = 2;
              markDirty(4);
              core.setSoftKeys(4, 0);
              return;
            }
            case 48: {
              subState = 1;
              markDirty(4);
              core.setSoftKeys(4, 0);
              return;
            }
            case 49: {
              subState = 6;
              core.setSoftKeys(4, 0);
              return;
            }
            case 50: {
              // Lists every stocked item, then the trinket of each completed group, with
              // placeholder text 168 when nothing qualifies.
              short[] list = dialogItems;
              byte[] stock = stockCounts;
              boolean has = false;
              GameCore.initMenuRange(list, 50, 10);
              for (int i = 0; i < stock.length; i++) {
                if (stock[i] > 0) {
                  GameCore.addMenuItem(list, itemTable[i][0]);
                  has = true;
                }
              }
              for (int i2 = 0; i2 < groupTable.length; i2++) {
                if (isCompleted(i2)) {
                  GameCore.addMenuItem(list, groupTable[i2][1]);
                  has = true;
                }
              }
              if (!has) {
                GameCore.addMenuItem(list, 168);
              }
              GameCore.clampMenu(list);
              subState = 4;
              markDirty(4);
              core.setSoftKeys(4, isTrinket(dialogItems[5]) ? 16 : 0);
              return;
            }
            default: {
              break;
            }
          }
        }
        return;
      }
      // Pages 1, 2, 3 and 6 are static; on the others the arrows move the main list.
      if (subState != 1 && subState != 2 && subState != 3 && subState != 6) {
        if (core.updateMenu(pauseItems, pressed)) {
          markDirty(4096);
        }
      }
      return;
    }
    // Confirming saves for boxes 8 and 9; boxes 7 and 9 then leave for scene 1, while box 8
    // returns to play.
    if (isKeyPressed(pressed, held, 4128, 32)) {
      if (subState == 9 || subState == 8) {
        core.saveData();
      }
      if (subState != 8) {
        nextScene = 1;
        nextSceneArg = -1;
        setMode(2);
        return;
      }
      closePauseMenu();
      return;
    }
    if (isKeyPressed(pressed, held, 0, 64)) {
      core.setSoftKeys(4, 16);
      markDirty(4096);
      subState = 0;
    }
  }

  /**
   * Turns elapsed delta into whole minutes and runs the simulation step once for them. The clock
   * moves only outside phases 8, 9, 10 and the timed phases; in those phases the minutes are still
   * removed from tickAccum, so that time is dropped, not deferred.
   */
  private void advanceTime(int delta) {
    tickAccum += delta;
    // Strictly greater: exactly 1000 waits for the next call, while 2500 gives 2 minutes and keeps
    // 500.
    if (tickAccum > 1000) {
      int minutes = tickAccum / 1000;
      tickAccum -= minutes * 1000;
      if (phase != 8 && phase != 9 && phase != 10 && !isPausable(phase)) {
        int clockBefore = clock;
        clock += minutes;
        markDirty(1);
        int clockAfter = clock;
        int startMin = clockBefore;
        // One-time hints, shown in order.
        if (!hasEventFlag(1)) {
          setEventFlag(1);
          openText(226);
          setPhase(10);
        } else if (!hasEventFlag(2)) {
          setEventFlag(2);
          openText(227);
          setPhase(10);
        } else if (!hasEventFlag(4)) {
          setEventFlag(4);
          openText(228);
          setPhase(10);
        } else if (!hasEventFlag(8)) {
          setEventFlag(8);
          openText(229);
          setPhase(10);
        } else if (!hasEventFlag(0x10)) {
          setEventFlag(0x10);
          openText(230);
          setPhase(10);
        } else if (!hasEventFlag(0x20) && dropsBelowWarning(3)) {
          setEventFlag(0x20);
          openText(231);
          setPhase(10);
        } else if (!hasEventFlag(0x40) && findJobInState5() >= 0) {
          setEventFlag(0x40);
          openText(232);
          setPhase(10);
        } else if (!hasEventFlag(0x80) && dropsBelowWarning(0)) {
          setEventFlag(0x80);
          openText(233);
          setPhase(10);
        } else if (!hasEventFlag(0x200) && assignedSlots[0] != -1) {
          setEventFlag(0x200);
          openText(235);
          setPhase(10);
        } else if (!hasEventFlag(0x400) && money < 240 && currentJob == -1) {
          setEventFlag(0x400);
          openText(236);
          setPhase(10);
        } else if (!hasEventFlag(0x20000) && money < 240 && currentJob == -1 && location == 0) {
          setEventFlag(0x20000);
          openText(290);
          setPhase(10);
        } else if (hasEventFlag(0x1000)) {
          eventFlags &= ~0x1000;
          advanceSkill(2);
          if (core.randomRange(0, 1) == 1) {
            collectItem(73, false);
            openTextWith(184, 73);
          } else {
            collectItem(72, false);
            openTextWith(184, 72);
          }
          setPhase(10);
        } else if (hasEventFlag(0x2000)) {
          eventFlags &= ~0x2000;
          short item = itemTable[core.randomRange(10, 11)][0];
          advanceSkill(3);
          collectItem(item, false);
          openTextWith(183, item);
          setPhase(10);
        } else {
          // With nothing else pending, the shift start is checked. With start 540, a step from 509
          // to 511 crosses 510 but not 540, so the warning shows; a step that crosses 540 counts a
          // missed shift unless activity 53 is running.
          int start = currentStart();
          if (canWorkNow() && inTimeWindow(startMin, clockAfter, start - 30) && !inTimeWindow(startMin, clockAfter, start)) {
            openText(158);
            setPhase(10);
          }
          if (canWorkNow() && inTimeWindow(startMin, clockAfter, start) && activity != 53) {
            recordOutcome(false);
          }
        }
        // A new day has begun.
        if (inTimeWindow(startMin, clockAfter, 1)) {
          // A new job offer is drawn only from level 2 up, and the freeze on the current job ends.
          if (level > 1) {
            offeredJob = pickOfferedJob();
          }
          jobFrozen = false;
          // Each slot value moves 256 toward zero: 700 becomes 444, -300 becomes -44, and anything
          // from -255 to 255 becomes 0.
          int[] values = slotValues;
          for (int i3 = 0; i3 < 7; i3++) {
            if (values[i3] >= 256) {
              values[i3] -= 256;
            } else if (values[i3] <= -256) {
              values[i3] += 256;
            } else {
              values[i3] = 0;
            }
          }
          // Today's offered bits restart from the unlocked set.
          seenBits = unlockBits;
        }
        // Passing nextEventMin draws a new time even when no offer is made. A goal is offered only
        // outside a message box and only if some unlocked goal is neither done nor in a slot; that
        // count guarantees the retry loop below finds one.
        if (inTimeWindow(startMin, clockAfter, nextEventMin)) {
          nextEventMin = nextEventTime();
          if (phase != 10) {
            int goal = -1;
            int allMask = (1 << goalTable.length) - 1;
            if (doneMask != allMask) {
              int mask = doneMask;
              int count = 0;
              for (int i7 = 0; i7 < assignedSlots.length; i7++) {
                mask |= 1 << assignedSlots[i7];
              }
              for (int i7 = 0; i7 < goalTable.length; i7++) {
                if (isUnlocked(i7) && (1 << i7 & mask) == 0) {
                  count++;
                }
              }
              if (count > 0) {
                do {
                  goal = core.randomRange(0, goalTable.length - 1);
                } while (isDone(goal) || !isUnlocked(goal) || findSlotFor(goal) != -1);
              }
            }
            pendingGoal = goal;
            if (pendingGoal != -1) {
              CompactString text = core.nextStringBuffer();
              core.appendText(150);
              core.appendText(goalTable[pendingGoal][0]);
              core.appendText(152);
              pushMessage(text);
              openMessageBox(1);
              core.playSoundId(2);
              core.vibrate(400);
            }
          }
        }
        // A goal whose condition holds goes into a free slot if it has none; a goal in a slot is
        // then marked done and its slot freed. The loop stops at the first goal completed, so at
        // most one completes per step.
        if (!isPausable(phase) && phase != 10) {
          short found = -1;
          int length = goalTable.length;
          for (int i3 = 0; i3 < length; i3++) {
            boolean ok;
            if (isDone(i3)) {
              ok = false;
            } else {
              boolean cond = false;
              switch (i3) {
                case 0: {
                  cond = countOwned() > 0;
                  break;
                }
                case 1: {
                  cond = currentJob == 0;
                  break;
                }
                case 2: {
                  cond = skillXp[0] > 0;
                  break;
                }
                case 3: {
                  cond = (upgrades & 2) > 0;
                  break;
                }
                case 4: {
                  cond = levelOf(2) >= 1;
                  break;
                }
                case 5: {
                  cond = levelOf(1) >= 1;
                  break;
                }
                case 6: {
                  cond = countSpecial() >= 1;
                  break;
                }
                case 7: {
                  cond = (upgrades & 4) > 0;
                  break;
                }
                case 8: {
                  cond = levelOf(3) >= 2;
                  break;
                }
                case 9: {
                  cond = countSpecial() >= 2;
                  break;
                }
                case 10: {
                  cond = jobStage >= 1;
                  break;
                }
                case 11: {
                  cond = (upgrades & 8) > 0;
                  break;
                }
                case 12: {
                  cond = levelOf(0) >= 3;
                  break;
                }
                case 13: {
                  cond = levelOf(3) >= 3;
                  break;
                }
                case 14: {
                  // Goal 14 needs a work slot of type 5 or 6.
                  int count = 0;
                  for (int i6 = 0; i6 < slotTypes.length; i6++) {
                    if (slotTypes[i6] == 5 || slotTypes[i6] == 6) {
                      count++;
                    }
                  }
                  cond = count >= 1;
                  break;
                }
                case 15: {
                  cond = levelOf(1) == 5 && levelOf(0) == 5 && levelOf(2) == 5 && levelOf(3) == 5;
                  break;
                }
                case 16: {
                  cond = jobStage == 2 || jobStage == 5 || jobStage == 8;
                  break;
                }
                case 17: {
                  cond = premium;
                  break;
                }
                case 18: {
                  cond = countSpecial() >= 3;
                  break;
                }
                case 19: {
                  cond = completedGroups == allGroupsMask;
                  break;
                }
                default: {
                  break;
                }
              }
              ok = cond;
            }
            if (ok) {
              int freeSlot = findSlotFor(-1);
              if (findSlotFor(i3) == -1 && freeSlot != -1) {
                assignedSlots[freeSlot] = i3;
              }
              int assigned;
              short picked;
              if ((assigned = findSlotFor(i3)) != -1 && !isDone(i3)) {
                doneMask |= 1 << i3;
                assignedSlots[assigned] = -1;
                picked = goalTable[i3][0];
              } else {
                picked = -1;
              }
              found = picked;
              if (picked != -1) {
                break;
              }
            }
          }
          if (found != -1) {
            CompactString text = core.nextStringBuffer();
            core.appendText(238);
            core.appendText(found);
            pushMessage(text);
            core.playSoundId(3);
            setPhase(10);
          }
        }
        // At level 1 the mask is 0xf, so once goals 0 to 3 are all in doneMask the level becomes
        // 2; level stops at 4.
        if (level < 4) {
          int mask = levelMasks[level - 1];
          if ((doneMask & mask) == mask) {
            level++;
          }
        }
        // Stats change once per call however many minutes it covers: every stat except the one the
        // activity raises gets its rate, floored at 0.
        int[] arr = SceneGame.stats;
        int act = activity;
        int rate = activityLeft;
        short boosted = -1;
        if (act != -1) {
          boosted = recipeTable[act][1];
        }
        for (int i6 = 0; i6 < SceneGame.stats.length; i6++) {
          if (i6 != boosted) {
            arr[i6] += statTable[i6][2];
            if (arr[i6] < 0) {
              arr[i6] = 0;
            }
            // Tested after the rate was applied, so this warns when the following step would cross
            // 1400.
            if (dropsBelowWarning(i6)) {
              openText(statTable[i6][0]);
              setPhase(10);
            }
          }
        }
        // The raised stat gains the recipe rate, capped at 4000; the activity ends at the cap or
        // when its steps run out, and markDirty(1920) redraws the map.
        if (act != -1) {
          arr[boosted] += recipeTable[act][3];
          if (arr[boosted] >= 4000) {
            arr[boosted] = 4000;
            activity = -1;
            markDirty(1920);
          } else if (rate > 0) {
            activityLeft--;
          } else if (rate == 0) {
            activity = -1;
            markDirty(1920);
          }
        }
        // Only the first empty stat among 0, 1 and 2 reacts. Stat 0 empty shows a text, and
        // closing it leads setPhase(1) back to the start; stat 1 empty forces phase 2, whose end
        // refills it; stat 2 empty refills it to 4000 but quarters stat 3, so 1000 becomes 250.
        if (isDepleted(0)) {
          openText(191);
          setPhase(10);
        } else if (isDepleted(1)) {
          setPhase(2);
        } else if (isDepleted(2)) {
          SceneGame.stats[3] = SceneGame.stats[3] >> 2;
          SceneGame.stats[2] = 4000;
          openText(251);
          setPhase(10);
        }
        // 0x800 latches while stat 4 or 5 is empty so the warning shows once, and unlatches when
        // both are non-zero again.
        if (hasEventFlag(2048)) {
          if (!isDepleted(4) && !isDepleted(5)) {
            eventFlags &= ~0x800;
          }
        } else if (isDepleted(4) || isDepleted(5)) {
          setEventFlag(0x800);
          openText(253);
          setPhase(10);
        }
        markDirty(8);
        // Job state machine, skipped while a message box is up. Outside a job's opening hours
        // states 0 and 3 to 7 become 1, and 1 becomes 0 again strictly inside them. Inside the
        // hours an expired timer moves 0 to 5 (or to 3 if another job is already in 5), 3, 4 and 5
        // to 0, and 6 and 7 to 5.
        if (phase != 10) {
          int timeNow = timeOfDay();
          int weekday = dayOfWeek();
          for (int i3 = 0; i3 < 7; i3++) {
            int i4 = i3 * 6;
            switch (jobStates[i3]) {
              case 0:
              case 3:
              case 4:
              case 5:
              case 6:
              case 7: {
                // A job in state 4 falls back to 0 once stat 3 is empty.
                if (jobStates[i3] == 4 && SceneGame.stats[3] == 0) {
                  setJobState(i3, 0);
                  openText(252);
                  setPhase(10);
                  break;
                }
                if (timeNow <= jobTiming[i4 + 2] && timeNow >= jobTiming[i4 + 1]) {
                  // A break needs the weekday bit in jobTiming[i4 + 5]; every mask in the table is
                  // 0, so with this data the branch doesn't fire.
                  if (timeNow > jobTiming[i4 + 3] && timeNow < jobTiming[i4 + 4] && (jobTiming[i4 + 5] & 1 << weekday) != 0) {
                    setJobState(i3, 2);
                    break;
                  }
                  switch (jobStates[i3]) {
                    case 0: {
                      if (jobTimers[i3] < 0) {
                        if (findJobInState5() >= 0) {
                          setJobState(i3, 3);
                        } else {
                          setJobState(i3, 5);
                        }
                      }
                      break;
                    }
                    case 3:
                    case 4: {
                      if (jobTimers[i3] < 0) {
                        setJobState(i3, 0);
                      }
                      break;
                    }
                    case 5: {
                      if (jobTimers[i3] < 0) {
                        setJobState(i3, 0);
                      }
                      break;
                    }
                    case 6:
                    case 7: {
                      if (jobTimers[i3] < 0) {
                        setJobState(i3, 5);
                      }
                      break;
                    }
                    default: {
                      break;
                    }
                  }
                  break;
                }
                setJobState(i3, 1);
                break;
              }
              case 1: {
                if (timeNow > jobTiming[i4 + 1] && timeNow < jobTiming[i4 + 2]) {
                  setJobState(i3, 0);
                }
                break;
              }
              // State 2 returns to 0 only after the break's end minute.
              case 2: {
                if (timeNow > jobTiming[i4 + 4]) {
                  setJobState(i3, 0);
                }
                break;
              }
              default: {
                break;
              }
            }
            // -48 keeps bit 4 and clears bits 0 to 3 and 5, so the test holds for timers such as
            // 144, 128, 80, 64, 16 and 0 (180 and 176 fail). Those counts trigger a relocation
            // before the timer drops; relocateJob leaves jobs 4 to 6 where they are.
            if ((jobTimers[i3] & -48) == jobTimers[i3]) {
              relocateJob(i3);
            }
            jobTimers[i3] -= minutes;
          }
          if (alertTimer > 0) {
            alertTimer -= minutes;
          }
          // When the marker's time runs out the backdrop bit is set so the next frame erases it.
          if (alertTimer <= 0) {
            markDirty(64);
          }
        }
      }
    }
  }

  // Whether minute "at" lies in (from, to], wrapping around midnight.
  private boolean inTimeWindow(int from, int to, int at) {
    // When the end wraps below the start the window is split into (from, 1439] and (0, to], and
    // minute 0 is accepted separately since neither half holds it. For 1439 to 1441 the halves are
    // empty and (0, 1], so at = 1 is inside; the day-start check therefore tests minute 1.
    int fromMod = from % 1440;
    int toMod;
    if ((toMod = to % 1440) < fromMod) {
      if (!inTimeWindow(fromMod, 1439, at) && at != 0 && !inTimeWindow(0, toMod, at)) {
        return false;
      }
      return true;
    }
    // Plain case: 100 to 160 holds 101 to 160 but not 100.
    if (fromMod >= at || at > toMod) {
      return false;
    }
    return true;
  }

  /**
   * A slot counts as owned when its type is non-zero.
   */
  private int countOwned() {
    int count = 0;
    for (int i1 = 0; i1 < slotTypes.length; i1++) {
      if (slotTypes[i1] != 0) {
        count++;
      }
    }
    return count;
  }

  private int countSpecial() {
    int count = 0;
    for (int i1 = 0; i1 < slotTypes.length; i1++) {
      if (isWorkType(slotTypes[i1])) {
        count++;
      }
    }
    return count;
  }

  /**
   * Switches the work slot under the cursor to type only if its value reaches the new threshold
   * and is either below the current threshold or the new threshold isn't lower. With current 2000
   * and new 1000, value 1500 switches and 2500 stays. Callers chain two calls, and the second sees
   * the type the first set.
   */
  private void setSlotType(int type) {
    int slot;
    if ((slot = findWorkSlot()) == -1) {
      return;
    }
    int value = slotValues[slot];
    byte current = slotTypes[slot];
    short curSpec = slotSpecs[current][1];
    short newSpec = slotSpecs[type][1];
    if (value >= newSpec && (value < curSpec || value >= curSpec && curSpec <= newSpec)) {
      slotTypes[slot] = (byte)type;
    }
  }

  /**
   * True when one more rate step takes the stat from at least 1400 to below it: 1410 with rate -20
   * gives 1390.
   */
  private static boolean dropsBelowWarning(int index) {
    int value = stats[index];
    short rate = statTable[index][2];
    if (1400 <= value && 1400 > value + rate) {
      return true;
    }
    return false;
  }

  private static boolean isDepleted(int index) {
    if (stats[index] == 0) {
      return true;
    }
    return false;
  }

  /**
   * Builds craftList with the given title from recipeLists[listIndex], leaving out blocked
   * recipes, and returns whether any entry remains. With the cursor on a work slot, list 14 is
   * first pointed at list 15 + type, so type 3 uses list 18.
   */
  private boolean prepareList(int listIndex, int title) {
    short[] list;
    GameCore.initMenu(list = new short[15], title);
    int slot;
    if ((slot = findWorkSlot()) != -1) {
      byte type = slotTypes[slot];
      int sprite = 15;
      switch (type) {
        case 0: {
          sprite = 15;
          break;
        }
        case 1: {
          sprite = 16;
          break;
        }
        case 2: {
          sprite = 17;
          break;
        }
        case 3: {
          sprite = 18;
          break;
        }
        case 4: {
          sprite = 19;
          break;
        }
        case 5: {
          sprite = 20;
          break;
        }
        case 6: {
          sprite = 21;
          break;
        }
        case 7: {
          sprite = 22;
          break;
        }
        case 8: {
          sprite = 23;
          break;
        }
        case 9: {
          sprite = 24;
          break;
        }
        default: {
          break;
        }
      }
      // Assigns the array itself, so list 14 and the chosen list are the same object.
      recipeLists[14] = recipeLists[sprite];
    }
    for (int i2 = 0; i2 < recipeLists[listIndex].length; i2++) {
      byte recipe = recipeLists[listIndex][i2];
      short itemId = recipeTable[recipe][0];
      if (!isBlocked(recipe)) {
        GameCore.addMenuItem(list, itemId);
      }
    }
    craftList = list;
    if (list[0] > 0) {
      return true;
    }
    return false;
  }

  /**
   * Availability rules keyed by recipe id; true hides the recipe from menus.
   */
  private boolean isBlocked(int recipe) {
    boolean z;
    switch (recipe) {
      case 2: {
        z = countMatchingGroups() == 0;
        break;
      }
      case 13: {
        z = location != 0 && location != 20 && location != 21 && location != 22;
        break;
      }
      case 21: {
        z = findJobInState5() == -1 || location != 0;
        break;
      }
      case 0: {
        z = location != 21 && location != 20 && location != 22;
        break;
      }
      case 34:
      case 59: {
        z = countOwned() == 0;
        break;
      }
      case 44: {
        z = countOwned() == 0 || countOwned() == 1 && location != 0;
        break;
      }
      case 67: {
        // Recipe 67 shows only before premium is bought and once goals 15 and 16 are done.
        z = premium || !isDone(15) || !isDone(16);
        break;
      }
      case 68: {
        // Recipe 68 shows only when recipes 34, 59, 57 and 67 are all hidden.
        z = !isBlocked(34) || !isBlocked(59) || !isBlocked(57) || !isBlocked(67);
        break;
      }
      case 56: {
        z = isDepleted(4) || isDepleted(5);
        break;
      }
      // Recipe 53 shows only in the 30 minutes before the current shift starts: start 540 at
      // minute 520 leaves 20 and shows it, at 500 it would be 40 and hidden.
      case 53: {
        int slotTime;
        if (currentJob != -1 && canWorkNow()) {
          int now = timeOfDay();
          int start;
          slotTime = (start = currentStart()) >= now && start - now <= 30 ? start - now : -1;
        } else {
          slotTime = -1;
        }
        z = slotTime == -1;
        break;
      }
      case 54: {
        z = !hasTrait(0) || isDepleted(4) || isDepleted(5);
        break;
      }
      case 55: {
        z = !hasTrait(1) || isDepleted(4) || isDepleted(5);
        break;
      }
      case 1: {
        z = slotRecipeList(cursorSlot) != 8;
        break;
      }
      case 57: {
        z = level == 1 && currentJob != -1;
        break;
      }
      case 52: {
        z = location == 0;
        break;
      }
      default: {
        z = false;
        break;
      }
    }
    return z;
  }

  /**
   * Rebuilds shopItems for a shop. Kind 0 lists every itemTable row except tier rows 7 to 9 and 24
   * to 26, hiding a trinket whose group (row minus 18, so row 20 is group 2) is complete and a
   * token whose trait (row minus 28) is set. Kinds 1 to 3 list one tier's pair of rows.
   */
  private void fillShopList(int kind) {
    short[] list = shopItems;
    switch (kind) {
      case 0: {
        GameCore.initMenuRange(list, 69, 10);
        for (int i1 = 0; i1 < itemTable.length; i1++) {
          short item;
          if (i1 == 7 || i1 == 24 || i1 == 8 || i1 == 25 || i1 == 9 || i1 == 26) {
            continue;
          }
          if (isTrinket(item = itemTable[i1][0])) {
            if (isCompleted(i1 - 18)) {
              continue;
            }
          } else if (isToken(item) && hasTrait(i1 - 28)) {
            continue;
          }
          GameCore.addMenuItem(list, item);
        }
        break;
      }
      case 1: {
        GameCore.initMenuRange(list, 262, 10);
        if (!isCompleted(6)) {
          GameCore.addMenuItem(list, itemTable[24][0]);
        }
        GameCore.addMenuItem(list, itemTable[7][0]);
        break;
      }
      case 2: {
        GameCore.initMenuRange(list, 263, 10);
        if (!isCompleted(7)) {
          GameCore.addMenuItem(list, itemTable[25][0]);
        }
        GameCore.addMenuItem(list, itemTable[8][0]);
        break;
      }
      case 3: {
        GameCore.initMenuRange(list, 264, 10);
        if (!isCompleted(8)) {
          GameCore.addMenuItem(list, itemTable[26][0]);
        }
        GameCore.addMenuItem(list, itemTable[9][0]);
        break;
      }
      default: {
        break;
      }
    }
    GameCore.clampMenu(list);
  }

  /**
   * Fills lists 29, 5 and 6 with recipe ids 45 + i, 35 + i and 60 + i for each owned work slot i
   * whose home location isn't the current one, in slot order. List 29 is sized one shorter when
   * location is not 0.
   */
  private void buildRecipeLists() {
    int count = countOwned();
    byte[] list1 = new byte[count - (location == 0 ? 0 : 1)];
    byte[] list2 = new byte[count];
    byte[] list3 = new byte[count];
    int idx = 0;
    for (int i1 = 0; i1 < 7; i1++) {
      if (slotTypes[i1] != 0 && location != jobLocations[i1][0]) {
        list1[idx] = (byte)(i1 + 45);
        list2[idx] = (byte)(i1 + 35);
        list3[idx] = (byte)(i1 + 60);
        idx++;
      }
    }
    recipeLists[29] = list1;
    recipeLists[5] = list2;
    recipeLists[6] = list3;
  }

  /**
   * Maps an item id from the visible menu back to its recipe id in list recipeTarget; the first
   * match wins, and -1 means none.
   */
  private int findRecipeId(int item) {
    byte[][] lists = SceneGame.recipeLists;
    int length = lists[recipeTarget].length;
    for (int i1 = 0; i1 < length; i1++) {
      byte recipe = lists[recipeTarget][i1];
      if (item == recipeTable[recipe][0]) {
        return recipe;
      }
    }
    return -1;
  }

  /**
   * Makes up to min random draws among the first min(level, job count) jobs and keeps one that
   * isn't held now and isn't the last one dropped within 1440 minutes; -1 if every draw fails. At
   * level 1 only job 0 can come up.
   */
  private int pickOfferedJob() {
    int result = -1;
    int min = Math.min(level, jobTable.length);
    for (int i1 = 0; i1 < min; i1++) {
      int pick;
      if ((pick = core.randomRange(0, min - 1)) != currentJob && (pick != lastJob || clock - lastStartMin > 1440)) {
        result = pick;
        break;
      }
    }
    return result;
  }

  /**
   * 200000 >> 16 gives level 3.
   */
  private int levelOf(int skill) {
    return skillXp[skill] >> 16;
  }

  /**
   * Adds the gain for the current level, capped at 327680, and shows a text for maxing out,
   * levelling up or a plain gain. At level 5 it returns with no gain or text; with stat 4 or 5
   * empty a warning replaces the gain.
   */
  private void advanceSkill(int skill) {
    if (!isDepleted(4) && !isDepleted(5)) {
      int[] xp = skillXp;
      int oldLevel;
      if ((oldLevel = levelOf(skill)) == 5) {
        return;
      }
      int gain = skillTable[skill][tableStart + oldLevel];
      xp[skill] += gain;
      if (xp[skill] > 327680) {
        xp[skill] = 327680;
      }
      if (xp[skill] == 327680) {
        openText(189);
      } else if (levelOf(skill) > oldLevel) {
        openText(188);
      } else {
        openText(187);
      }
    } else {
      openText(253);
    }
    setPhase(10);
  }

  /**
   * Passing -1 finds a free slot.
   */
  private int findSlotFor(int goal) {
    for (int i1 = 0; i1 < 4; i1++) {
      if (assignedSlots[i1] == goal) {
        return i1;
      }
    }
    return -1;
  }

  /**
   * 60 to 180 minutes ahead, wrapped: at 1400 with 100 the result is 60.
   */
  private int nextEventTime() {
    return (timeOfDay() + core.randomRange(60, 180)) % 1440;
  }

  private boolean isDone(int index) {
    if ((doneMask & 1 << index) != 0) {
      return true;
    }
    return false;
  }

  private boolean isUnlocked(int index) {
    if (level >= goalTable[index][1]) {
      return true;
    }
    return false;
  }

  /**
   * Pays a milestone when the running activity and location match an unlocked bit: activities 1
   * and 16 give 50 or 100 money depending on location, 45 to 48 give items 77, 78, 79 and 76. The
   * XOR clears the bit since hasFlag just confirmed it. Skipped during timed phases.
   */
  private void checkMilestones() {
    if (!isPausable(phase)) {
      int curLocation = location;
      int bit = -1;
      int points = 0;
      int stage = -1;
      switch (activity) {
        case 1: {
          if (curLocation == 10) {
            bit = 16;
            points = 50;
            break;
          }
          if (curLocation == 13) {
            bit = 32;
            points = 50;
          }
          break;
        }
        case 16: {
          if (curLocation == 7) {
            bit = 64;
            points = 100;
            break;
          }
          if (curLocation == 18) {
            bit = 128;
            points = 100;
          }
          break;
        }
        case 45: {
          bit = 1;
          stage = 77;
          break;
        }
        case 46: {
          bit = 2;
          stage = 78;
          break;
        }
        case 47: {
          bit = 4;
          stage = 79;
          break;
        }
        case 48: {
          bit = 8;
          stage = 76;
          break;
        }
        default: {
          break;
        }
      }
      if (bit != -1 && hasFlag(bit)) {
        GameCore core = this.core;
        money += points;
        if (stage != -1) {
          collectItem(stage, false);
        }
        unlockBits ^= bit;
        CompactString text = core.nextStringBuffer();
        core.appendText(196);
        core.appendText(bitText(bit));
        core.appendText(197);
        if (stage != -1) {
          core.appendText(stage);
        } else {
          core.appendMoney(points);
        }
        pushMessage(text);
        setPhase(10);
      }
    }
  }

  private boolean hasFlag(int bit) {
    if ((unlockBits & bit) != 0) {
      return true;
    }
    return false;
  }

  private static boolean isWorkType(int type) {
    if (type != 2 && type != 3 && type != 4 && type != 5 && type != 6) {
      return false;
    }
    return true;
  }

  /**
   * Text id for each single milestone bit, -1 for anything else.
   */
  private static int bitText(int bit) {
    int result = -1;
    switch (bit) {
      case 1: {
        result = 198;
        break;
      }
      case 2: {
        result = 199;
        break;
      }
      case 4: {
        result = 200;
        break;
      }
      case 8: {
        result = 201;
        break;
      }
      case 16: {
        result = 202;
        break;
      }
      case 32: {
        result = 203;
        break;
      }
      case 64: {
        result = 204;
        break;
      }
      case 128: {
        result = 205;
        break;
      }
      default: {
        break;
      }
    }
    return result;
  }

  /**
   * recipeLists index of the menu a slot kind opens; -1 makes handleKey call applyAction directly
   * with no activity.
   */
  private int slotRecipeList(int slot) {
    int result = -1;
    switch (slotData[slot << 2]) {
      case 0:
      case 3:
      case 7: {
        result = 10;
        break;
      }
      case 1:
      case 4:
      case 5:
      case 8:
      case 34: {
        result = 30;
        break;
      }
      case 12: {
        result = 11;
        break;
      }
      case 13:
      case 26:
      case 27:
      case 30:
      case 44: {
        result = 7;
        break;
      }
      case 16:
      case 66: {
        result = 4;
        break;
      }
      case 17:
      case 37: {
        result = 28;
        break;
      }
      case 19:
      case 49: {
        result = 27;
        break;
      }
      case 21:
      case 53: {
        result = 26;
        break;
      }
      case 22:
      case 41: {
        result = 0;
        break;
      }
      case 23:
      case 46: {
        result = 25;
        break;
      }
      case 25:
      case 43: {
        result = 8;
        break;
      }
      case 32:
      case 38: {
        result = 3;
        break;
      }
      case 33:
      case 42: {
        result = 2;
        break;
      }
      case 47: {
        result = 13;
        break;
      }
      case 54:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60: {
        result = 14;
        break;
      }
      case 67:
      case 68: {
        result = 9;
        break;
      }
      default: {
        break;
      }
    }
    return result;
  }

  /**
   * Returns the slot number, not the array offset, of the first slot holding kind, or -1; i1 walks
   * offsets while i2 counts slots.
   */
  private int slotIndexOf(int kind) {
    int i1 = 0;
    for (int i2 = 0; i1 < 80; i1 += 4) {
      if (slotData[i1] == kind) {
        return i2;
      }
      i2++;
    }
    return -1;
  }

  /**
   * Carries out the action at the cursor slot from its kind and the activity just set. Some kinds
   * travel to another location and rebuild the slots, and slotIdx tracks where the figure ends up.
   * Every path ends by rebuilding the slots, placing the figure and redrawing.
   */
  private void applyAction() {
    int slotIdx = SceneGame.cursorSlot;
    int i = SceneGame.cursorSlot << 2;
    int kind = slotData[i];
    int act = activity;
    switch (kind) {
      case 0: {
        if (act == 58) {
          fillShopList(3);
          setPhase(8);
        }
        break;
      }
      case 3: {
        if (act == 58) {
          fillShopList(2);
          setPhase(8);
        }
        break;
      }
      case 7: {
        if (act == 58) {
          fillShopList(1);
          setPhase(8);
        }
        break;
      }
      // Kind 12 returns home through timed phase 7 with the general shop selected, landing on kind
      // 68 or else 67.
      case 12: {
        shopKind = 0;
        setPhase(7);
        location = 0;
        rebuildSchedule();
        if ((cursorSlot = slotIndexOf(68)) == -1) {
          cursorSlot = slotIndexOf(67);
        }
        layoutMap();
        slotIdx = cursorSlot;
        break;
      }
      // Kinds 17, 20, 45 and 37 only move the figure to a related slot kind.
      case 17: {
        slotIdx = slotIndexOf(26);
        break;
      }
      case 20:
      case 45: {
        slotIdx = slotIndexOf(44);
        break;
      }
      // Kinds 21 and 53 with activities 3 to 12 use one of each part of group 0 to 9.
      case 21:
      case 53: {
        switch (activity) {
          case 3: {
            consumeGroup(0);
            break;
          }
          case 4: {
            consumeGroup(1);
            break;
          }
          case 5: {
            consumeGroup(2);
            break;
          }
          case 6: {
            consumeGroup(3);
            break;
          }
          case 7: {
            consumeGroup(4);
            break;
          }
          case 8: {
            consumeGroup(5);
            break;
          }
          case 9: {
            consumeGroup(6);
            break;
          }
          case 10: {
            consumeGroup(7);
            break;
          }
          case 11: {
            consumeGroup(8);
            break;
          }
          case 12: {
            consumeGroup(9);
            break;
          }
          default: {
            break;
          }
        }
        break;
      }
      case 32:
      case 38: {
        if (act == 16 || act == 15) {
          setPhase(2);
        }
        break;
      }
      case 37: {
        slotIdx = slotIndexOf(13);
        break;
      }
      // Door pairs: 39 and 61 lead to each other, as do 40 and 62; the destination location is the
      // slot's extra value.
      case 39:
      case 40:
      case 61:
      case 62: {
        location = slotData[i + 3];
        rebuildSchedule();
        if (kind == 39) {
          cursorSlot = slotIndexOf(61);
        } else if (kind == 40) {
          cursorSlot = slotIndexOf(62);
        } else if (kind == 62) {
          cursorSlot = slotIndexOf(40);
        } else if (kind == 61) {
          cursorSlot = slotIndexOf(39);
        }
        layoutMap();
        slotIdx = cursorSlot;
        break;
      }
      case 47: {
        switch (act) {
          // Activity 57 opens the kind-0 box for the offered job, or shows a text when none is
          // offered.
          case 57: {
            if (offeredJob != -1) {
              openTextWith(155, jobTable[offeredJob][0]);
              openMessageBox(0);
              break;
            }
            openText(255);
            setPhase(10);
            break;
          }
          // Activities 60 to 66 send an open job into state 6 or 7.
          case 60:
          case 61:
          case 62:
          case 63: {
            int idx = jobIndexOf();
            if (isJobAvailable(idx)) {
              setJobState(idx, 6);
            }
            break;
          }
          case 64:
          case 65:
          case 66: {
            int idx = jobIndexOf();
            if (isJobAvailable(idx)) {
              setJobState(idx, 7);
            }
            break;
          }
          case 67: {
            openText(254);
            openMessageBox(3);
            break;
          }
          default: {
            break;
          }
        }
        break;
      }
      case 54:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60: {
        // Activity 22 at a job slot draws a milestone bit 30% of the time. Owned slots 0 to 3 add
        // bits, the slot under the cursor masks them, and random bits 0 to 7 are drawn until one
        // is in the mask. Slot 0 with slots 0 and 1 owned: 0x41 | 0x12 = 0x53, & 0x14 = 0x10. The
        // bit must be new today, not unlocked, and the type a work type.
        if (act == 22) {
          int slot;
          if ((slot = findWorkSlot()) != -1) {
            int picked;
            if (core.nextPercent() <= 30) {
              byte type = slotTypes[slot];
              int mask = 0;
              byte[] types = slotTypes;
              if (types[0] != 0) {
                mask = 65;
              }
              if (types[1] != 0) {
                mask |= 0x12;
              }
              if (types[2] != 0) {
                mask |= 0x84;
              }
              if (types[3] != 0) {
                mask |= 0x18;
              }
              switch (slot) {
                case 0: {
                  mask &= 0x14;
                  break;
                }
                case 1: {
                  mask &= 0x48;
                  break;
                }
                case 2: {
                  mask &= 0x21;
                  break;
                }
                case 3: {
                  mask &= 0x82;
                  break;
                }
                default: {
                  break;
                }
              }
              int bit = -1;
              if (mask > 0) {
                while (((bit = 1 << core.randomRange(0, 7)) & mask) == 0) {
                }
              }
              if (bit != -1 && !hasFlag(bit) && (seenBits & bit) == 0 && isWorkType(type)) {
                picked = bit;
              } else {
                picked = -1;
              }
            } else {
              picked = -1;
            }
            pendingBit = picked;
            if (pendingBit != -1) {
              GameCore core = this.core;
              CompactString text = core.nextStringBuffer();
              core.appendText(239);
              pushMessage(text.concat(core.getText(bitText(pendingBit))));
              core.playSoundId(2);
              openMessageBox(2);
            }
          }
          break;
        }
        if (act != 33 && act != 26) {
          break;
        }
        core.vibrate(600);
        break;
      }
      case 67:
      case 68: {
        // 1..3 selects the upgrade offer to check against the player's money.
        int tier = 0;
        // Home slot actions; tier becomes 1 to 3 when an upgrade offer must be checked against
        // money.
        switch (act) {
          case 21: {
            setJobState(findJobInState5(), 4);
            break;
          }
          // Travel through timed phase 6: activities 45 to 48 go to a job's home location if that
          // job is open, 52 goes to location 0.
          case 45:
          case 46:
          case 47:
          case 48:
          case 52: {
            setPhase(6);
            if (act == 52) {
              location = 0;
            } else if (isJobAvailable(act - 45)) {
              location = jobLocations[act - 45][0];
            }
            rebuildSchedule();
            if ((cursorSlot = slotIndexOf(68)) == -1) {
              cursorSlot = slotIndexOf(67);
            }
            layoutMap();
            slotIdx = cursorSlot;
            break;
          }
          case 49: {
            if (isJobAvailable(4)) {
              tier = 1;
            }
            break;
          }
          case 50: {
            if (isJobAvailable(5)) {
              tier = 2;
            }
            break;
          }
          case 51: {
            if (isJobAvailable(6)) {
              tier = 3;
            }
            break;
          }
          case 53: {
            setPhase(3);
            break;
          }
          case 54: {
            setPhase(4);
            break;
          }
          case 55: {
            setPhase(5);
            break;
          }
          case 58: {
            fillShopList(0);
            setPhase(8);
            break;
          }
          case 69: {
            tier = 1;
            break;
          }
          case 70: {
            tier = 2;
            break;
          }
          case 71: {
            tier = 3;
            break;
          }
          default: {
            break;
          }
        }
        // Tier prices 95, 110 and 123 are checked here and charged only when box kind 5 is
        // confirmed.
        if (tier == 3) {
          if (money >= 123) {
            openText(289);
            openMessageBox(5);
            offeredTier = 3;
          } else {
            openText(95);
            setPhase(10);
          }
        } else if (tier == 2) {
          if (money >= 110) {
            openText(288);
            openMessageBox(5);
            offeredTier = 2;
          } else {
            openText(95);
            setPhase(10);
          }
        } else if (tier == 1) {
          if (money >= 95) {
            openText(287);
            openMessageBox(5);
            offeredTier = 1;
          } else {
            openText(95);
            setPhase(10);
          }
        }
        break;
      }
      default: {
        break;
      }
    }
    // After the slot action, activities 2 to 12 train skill 0 and 56 trains skill 1.
    switch (activity) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12: {
        advanceSkill(0);
        break;
      }
      case 56: {
        advanceSkill(1);
        break;
      }
      default: {
        break;
      }
    }
    rebuildSchedule();
    selectedSlot = slotIdx;
    markDirty(1984);
  }

  /**
   * Writes only the kind int of slot index.
   */
  private void setSlot(int index, int value) {
    slotData[index << 2] = value;
  }

  /**
   * Moves one of jobs 0 to 3 to a location drawn from the first jobLocations row containing its
   * current location; location 4 is taken only with premium. The map rebuilds if the player's
   * location is the old or new one, and a text shows when the job leaves the player.
   */
  private void relocateJob(int slotIdx) {
    byte[] locs = SceneGame.currentLocations;
    byte[][] homes = jobLocations;
    int found;
    l1: {
      if (slotIdx != 4 && slotIdx != 5 && slotIdx != 6) {
        int curLoc;
        if (slotIdx == -1) {
          curLoc = location;
        } else {
          curLoc = SceneGame.currentLocations[slotIdx];
        }
        for (int i2 = 0; i2 < homes.length; i2++) {
          for (int i3 = 0; i3 < homes[i2].length; i3++) {
            if (curLoc == homes[i2][i3]) {
              found = i2;
              break l1;
            }
          }
        }
        found = -1;
      } else {
        found = -1;
      }
    }
    int group = found;
    if (locs[slotIdx] != -1 && group != -1) {
      int pick = core.randomRange(0, jobLocations[group].length - 1);
      byte newLoc;
      if ((newLoc = jobLocations[group][pick]) == 4 && !premium) {
        newLoc = locs[slotIdx];
      }
      byte oldLoc = locs[slotIdx];
      locs[slotIdx] = newLoc;
      if (location == oldLoc || location == newLoc) {
        rebuildSchedule();
        layoutMap();
      }
      if (oldLoc != newLoc && oldLoc == location) {
        openTextWith(slotImages[(slotIdx + 54 << 1) + 1], 249);
        setPhase(10);
      }
    }
  }

  /**
   * Takes a slot kind 54 to 60, so the job index is kind - 54; the map rebuilds when the player's
   * location is the old or new value.
   */
  private void setCurrentLocation(int slotIdx, int value) {
    byte old = currentLocations[slotIdx - 54];
    currentLocations[slotIdx - 54] = (byte)value;
    if (value == location || old == location) {
      rebuildSchedule();
      layoutMap();
    }
  }

  /**
   * Maps the cursor slot's kind 54 to 60 onto work slot 0 to 6, so kind 56 gives 2; other kinds
   * give -1.
   */
  private int findWorkSlot() {
    int result = -1;
    int idx;
    if ((idx = slotData[cursorSlot << 2] - 54) == 0 || idx == 1 || idx == 2 || idx == 3 || idx == 4 || idx == 5 || idx == 6) {
      result = idx;
    }
    return result;
  }

  /**
   * Activities 35 to 41 and 60 to 66 each name job 0 to 6.
   */
  private int jobIndexOf() {
    switch (activity) {
      case 35:
      case 60: {
        return 0;
      }
      case 36:
      case 61: {
        return 1;
      }
      case 37:
      case 62: {
        return 2;
      }
      case 38:
      case 63: {
        return 3;
      }
      case 39:
      case 64: {
        return 4;
      }
      case 40:
      case 65: {
        return 5;
      }
      case 41:
      case 66: {
        return 6;
      }
      default: {
        return -1;
      }
    }
  }

  /**
   * Only state 0 counts as available; otherwise the running activity is cancelled and a text for
   * the state is shown with the job's name.
   */
  private boolean isJobAvailable(int slot) {
    boolean ok = false;
    int state = jobStates[slot];
    int name = jobTiming[slot * 6];
    int text = -1;
    switch (state) {
      case 0: {
        ok = true;
        break;
      }
      case 1: {
        text = 243;
        break;
      }
      case 2:
      case 3:
      case 6:
      case 7: {
        text = 244;
        break;
      }
      case 4: {
        text = 242;
        break;
      }
      case 5: {
        text = 241;
        break;
      }
      default: {
        break;
      }
    }
    if (!ok) {
      activity = -1;
      activityLeft = 0;
      openTextWith(name, text);
      setPhase(10);
    }
    return ok;
  }

  /**
   * Clears the counters; the freeze lasts until the next day start in advanceTime.
   */
  private void setCurrentJob(int job) {
    currentJob = (byte)job;
    jobStage = 0;
    successCount = 0;
    jobFrozen = true;
    failCount = 0;
  }

  /**
   * A success pays jobSpecs[spec][4] and counts toward five in a row; a miss outside the freeze
   * breaks that run and counts. Example at stage 1: the second miss drops to stage 0, the third
   * sets currentJob to -1 and draws a new offer.
   */
  private void recordOutcome(boolean success) {
    if (success) {
      successCount++;
      short spec = jobTable[currentJob][1 + jobStage];
      money += jobSpecs[spec][4];
    } else if (!jobFrozen) {
      successCount = 0;
      failCount++;
      openText(159);
      setPhase(10);
    }
    // The stage rises only from 0 or 1.
    if (successCount == 5 && jobStage < 2) {
      successCount = 0;
      jobStage++;
      openText(190);
      setPhase(10);
      return;
    }
    if (failCount == 2 && jobStage > 0) {
      jobStage--;
      openText(157);
      setPhase(10);
      return;
    }
    if (failCount == 3) {
      lastJob = currentJob;
      lastStartMin = clock;
      currentJob = -1;
      offeredJob = pickOfferedJob();
      openText(160);
      setPhase(10);
    }
  }

  /**
   * True when a job is held, not frozen, and today's bit is in its weekday mask.
   */
  private boolean canWorkNow() {
    if (currentJob != -1 && !jobFrozen) {
      int bit = 1 << dayOfWeek();
      if ((currentMask() & bit) != 0) {
        return true;
      }
      return false;
    }
    return false;
  }

  private int currentMask() {
    short spec = jobTable[currentJob][1 + jobStage];
    return jobSpecs[spec][1];
  }

  /**
   * Start minute of the current stage's row, or -1 without a job.
   */
  private int currentStart() {
    if (currentJob == -1) {
      return -1;
    }
    short spec = jobTable[currentJob][1 + jobStage];
    return jobSpecs[spec][2];
  }

  /**
   * Counts groups whose trinket is collected and whose parts are all in stock, the groups recipe 2
   * can use.
   */
  private int countMatchingGroups() {
    int count = 0;
    int length = groupTable.length;
    while (--length >= 0) {
      boolean done = isCompleted(length);
      boolean stocked = allStocked(length);
      if (done && stocked) {
        count++;
      }
    }
    return count;
  }

  /**
   * A trinket completes its group, a token sets its trait, anything else adds one to stock.
   * Nothing happens once the row holds 5. When buying, the item is given and paid only if money
   * covers the price, otherwise a text shows. An id not in itemTable uses row 0 with price 0.
   */
  private void collectItem(int item, boolean buy) {
    short[][] items = itemTable;
    int itemIdx = 0;
    short price = 0;
    for (int i2 = 0; i2 < items.length; i2++) {
      if (item == items[i2][0]) {
        itemIdx = i2;
        price = items[itemIdx][1];
        break;
      }
    }
    if (stockCounts[itemIdx] < 5) {
      if (!buy || money >= price) {
        if (isTrinket(item)) {
          for (int i3 = 0; i3 < groupTable.length; i3++) {
            if (item == groupTable[i3][1]) {
              completedGroups |= 1 << i3;
              break;
            }
          }
        } else if (isToken(item)) {
          switch (item) {
            case 70: {
              traits |= 1;
              break;
            }
            case 71: {
              traits |= 2;
              break;
            }
            default: {
              break;
            }
          }
        } else {
          stockCounts[itemIdx]++;
        }
      }
      if (buy) {
        if (money >= price) {
          money -= price;
          return;
        }
        openText(95);
        setPhase(10);
      }
    }
  }

  private static boolean isTrinket(int item) {
    switch (item) {
      case 84:
      case 85:
      case 86:
      case 87:
      case 281:
      case 282:
      case 283:
      case 284:
      case 285:
      case 286: {
        return true;
      }
      default: {
        return false;
      }
    }
  }

  private static boolean isToken(int item) {
    if (item != 70 && item != 71) {
      return false;
    }
    return true;
  }

  private boolean isCompleted(int index) {
    if ((1 << index & completedGroups) != 0) {
      return true;
    }
    return false;
  }

  private boolean hasTrait(int index) {
    if ((1 << index & traits) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Parts start at index 2 of the group row; each must have at least one in stock.
   */
  private boolean allStocked(int index) {
    short[][] groups = groupTable;
    for (int i1 = groups[index].length - 1; i1 >= 2; i1--) {
      short item = groups[index][i1];
      if (stockCounts[item] == 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Removes one of each part; recipe 2 lists a group only when allStocked holds for it.
   */
  private void consumeGroup(int index) {
    short[][] groups = groupTable;
    for (int i1 = groups[index].length - 1; i1 >= 2; i1--) {
      short item = groups[index][i1];
      stockCounts[item]--;
    }
  }

  /**
   * Rebuilds the 20 slots for the current location: wraps location, clears them, then copies each
   * schedule entry of that location into the next free slot. A job located here turns the first
   * kind-63 slot into kind 54 + index, or is moved away when no such slot is left. With premium,
   * location 1's kind-69 slot becomes kind 61.
   */
  private void rebuildSchedule() {
    if (location < 0) {
      location = locationData.length - 1;
    } else if (location >= locationData.length) {
      location = 0;
    }
    int i = 80;
    while (--i >= 0) {
      slotData[i] = -1;
    }
    for (int i1 = 0; i1 < 1000; i1 += 5) {
      if (scheduleData[i1 + 1] == location && scheduleData[i1] >= 0) {
        byte kind = scheduleData[i1];
        byte v1 = scheduleData[i1 + 2];
        byte v2 = scheduleData[i1 + 3];
        byte v3 = scheduleData[i1 + 4];
        for (int i2 = 0; i2 < 80; i2 += 4) {
          if (slotData[i2] == -1) {
            slotData[i2] = kind;
            slotData[i2 + 1] = v1;
            slotData[i2 + 2] = v2;
            slotData[i2 + 3] = v3;
            markDirty(1920);
            break;
          }
        }
      }
    }
    for (int i1 = 0; i1 < currentLocations.length; i1++) {
      if (currentLocations[i1] == location) {
        int slot;
        if ((slot = slotIndexOf(63)) >= 0) {
          setSlot(slot, i1 + 54);
        } else {
          relocateJob(i1);
        }
      }
    }
    if (premium && location == 1) {
      setSlot(slotIndexOf(69), 61);
    }
  }

  // Finds the nearest slot in each of the four diagonal directions for cursor navigation.
  private void layoutMap() {
    // Cone 0 holds slots with dy > |dx|, 1 with dx > |dy|, 2 with -dx > |dy|, 3 with -dy > |dx|;
    // dirs[1] tests wider cones using threefold weights. Each direction takes the nearest slot in
    // its narrow cone, then its wide cone, and failing both wraps to the farthest slot in the
    // opposite cone.
    short[] positions = slotImages;
    int n = cursorSlot;
    int[] probe = SceneGame.probeXY;
    int i = cursorSlot << 2;
    int[] slots = slotData;
    Renderer.measureSprite(probe, positions[slots[i] << 1], 0, 0);
    int x0 = slots[i + 1] + probe[0] + 64;
    int y0 = slots[i + 2] + probe[1];
    int[][] best = new int[2][4];
    int[][] best1 = new int[2][4];
    int[][] best2 = new int[2][4];
    int[][] best3 = new int[2][4];
    int[][][] dirs = new int[2][4][2];
    for (int i3 = 0; i3 < 2; i3++) {
      for (int i4 = 0; i4 < 4; i4++) {
        best[i3][i4] = n;
        best1[i3][i4] = Integer.MAX_VALUE;
        best2[i3][i4] = n;
      }
    }
    int i3 = 0;
    int i4 = 0;
    while (i3 < 80) {
      // Empty slots and kinds with a negative text id are skipped; dist > 0 also skips any slot
      // sharing the cursor's anchor, the cursor included.
      if (slots[i3] != -1 && positions[(slots[i3] << 1) + 1] >= 0) {
        Renderer.measureSprite(probe, positions[slots[i3] << 1], 0, 0);
        int dx = slots[i3 + 1] + probe[0] - x0 + 64;
        int dy = slots[i3 + 2] + probe[1] - y0;
        int dist = dx * dx + dy * dy;
        dirs[0][0][0] = dx + dy;
        dirs[0][0][1] = -dx + dy;
        dirs[0][1][0] = dx - dy;
        dirs[0][1][1] = dx + dy;
        dirs[0][2][0] = -dx - dy;
        dirs[0][2][1] = -dx + dy;
        dirs[0][3][0] = dx - dy;
        dirs[0][3][1] = -dx - dy;
        dirs[1][0][0] = dx + dy * 3;
        dirs[1][0][1] = -dx + dy * 3;
        dirs[1][1][0] = dx * 3 - dy;
        dirs[1][1][1] = dx * 3 + dy;
        dirs[1][2][0] = dx * -3 - dy;
        dirs[1][2][1] = dx * -3 + dy;
        dirs[1][3][0] = dx + dy * -3;
        dirs[1][3][1] = -dx + dy * -3;
        for (int i8 = 0; i8 < 2; i8++) {
          for (int i9 = 0; i9 < 4; i9++) {
            if (dirs[i8][i9][0] > 0 && dirs[i8][i9][1] > 0 && dist > 0) {
              if (dist < best1[i8][i9]) {
                best1[i8][i9] = dist;
                best[i8][i9] = i4;
              }
              if (dist > best3[i8][i9]) {
                best3[i8][i9] = dist;
                best2[i8][i9] = i4;
              }
            }
          }
        }
      }
      i3 += 4;
      i4++;
    }
    for (int i5 = 0; i5 < 4; i5++) {
      if (best[0][i5] == n) {
        best[0][i5] = best[1][i5];
      }
      if (best[0][i5] == n) {
        int i6 = 0;
        switch (i5) {
          case 0: {
            i6 = 3;
            break;
          }
          case 1: {
            i6 = 2;
            break;
          }
          case 2: {
            i6 = 1;
            break;
          }
          case 3: {
            i6 = 0;
            break;
          }
          default: {
            break;
          }
        }
        best[0][i5] = best2[0][i6];
        if (best[0][i5] == n) {
          best[0][i5] = best2[1][i6];
        }
      }
    }
    // Left uses cone 3, down cone 1, up cone 2 and right cone 0.
    navLeft = best[0][3];
    navDown = best[0][1];
    navUp = best[0][2];
    navRight = best[0][0];
    // Each layout adds 300 to tickAccum, so moving the cursor spends game time.
    tickAccum += 300;
  }

  /**
   * Phase 9 keys: select either opens a sub-list for recipes 2, 34, 44 and 59 or runs the recipe;
   * back returns to the map; other keys move the list.
   */
  private void processKeysGameInteract(int pressed, int held) {
    GameCore core = this.core;
    if (isKeyPressed(pressed, held, 4128, 8)) {
      core.resetSoftKeyMode();
      core.clearKeys(4128);
      int doOpen = 1;
      int title = 0;
      int listIndex = 0;
      switch (findRecipeId(craftList[5 + craftList[2]])) {
        case 2: {
          title = 94;
          listIndex = 12;
          short[][] groups = groupTable;
          // Recipe 2 lists ready groups as recipe ids group + 3, the activities 3 to 12 that
          // applyAction turns into consumeGroup.
          byte[] bs = new byte[countMatchingGroups()];
          int i6 = 0;
          for (int i7 = 0; i7 < groups.length; i7++) {
            boolean done = isCompleted(i7);
            boolean stocked = allStocked(i7);
            if (done && stocked) {
              bs[i6++] = (byte)(i7 + 3);
            }
          }
          recipeLists[12] = bs;
          break;
        }
        case 34: {
          title = 101;
          listIndex = 5;
          buildRecipeLists();
          break;
        }
        case 44: {
          title = 108;
          listIndex = 29;
          buildRecipeLists();
          break;
        }
        case 59: {
          title = 103;
          listIndex = 6;
          buildRecipeLists();
          break;
        }
        default: {
          doOpen = 0;
          break;
        }
      }
      if (doOpen != 0) {
        recipeTarget = listIndex;
        markDirty(-1);
        prepareList(listIndex, title);
      }
      if (doOpen == 0) {
        setPhase(1);
        int ok = 1;
        int recipe;
        switch (recipe = findRecipeId(craftList[5 + craftList[2]])) {
          case 1:
          case 13: {
            // Recipe 1 costs 10 at locations 1, 6, 10 and 17 and nothing elsewhere; recipe 13
            // costs 30. Without the money the activity isn't changed.
            int cost = 0;
            switch (recipe) {
              case 1: {
                if (location == 1 || location == 6 || location == 10 || location == 17) {
                  cost = 10;
                }
                break;
              }
              case 13: {
                cost = 30;
                break;
              }
              default: {
                break;
              }
            }
            int paid;
            if (money >= cost) {
              money -= cost;
              paid = 1;
            } else {
              paid = 0;
            }
            if (paid == 0) {
              ok = 0;
              openText(95);
              setPhase(10);
            }
            break;
          }
          default: {
            break;
          }
        }
        if (ok != 0) {
          activity = recipe;
          activityLeft = recipeTable[activity][2];
        }
        applyAction();
        // A work slot under the cursor, or else the job the activity names, has its value changed
        // by delta times its type's multiplier: activity 24 with multiplier 2 adds 8192. Every
        // value is then clamped to ±32767.
        int[] values = slotValues;
        int jobIdx = findWorkSlot();
        int delta = 0;
        if (jobIdx != -1 || (jobIdx = jobIndexOf()) != -1) {
          switch (activity) {
            case 22:
            case 23: {
              delta = 1024;
              break;
            }
            case 24:
            case 25:
            case 26:
            case 27:
            case 28: {
              delta = 4096;
              break;
            }
            case 29:
            case 30: {
              delta = 2048;
              break;
            }
            case 31: {
              delta = -1024;
              break;
            }
            case 32:
            case 33: {
              delta = -4096;
              break;
            }
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41: {
              // Job activities 35 to 41 count only while the job is open.
              if (isJobAvailable(jobIdx)) {
                delta = 1024;
              }
              break;
            }
            default: {
              break;
            }
          }
          int change = delta * slotSpecs[slotTypes[jobIdx]][2];
          values[jobIdx] += change;
          if (findWorkSlot() != -1) {
            if (change > 0) {
              alertSprite = 107;
            } else {
              alertSprite = 106;
            }
            alertTimer = 3;
          }
          for (int i10 = 0; i10 < values.length; i10++) {
            if (values[i10] > 32767) {
              values[i10] = 32767;
            }
            if (values[i10] < -32767) {
              values[i10] = -32767;
            }
          }
        }
        int slotNow;
        // Type transitions tried in order after each action: 0 to 7 or 1, 1 to 7 or 2, 2 to 1 or
        // 3, 3 to 2, 4 or 5, 4 to 3 or 6, 5 to 2 or 6, 6 to 5, 7 to 8 or 1, 8 to 9 or 7, 9 to 8. 3
        // to 5 and 4 to 6 need activities 24 to 26, and each step still has to pass setSlotType's
        // thresholds.
        if ((slotNow = findWorkSlot()) != -1) {
          byte type = slotTypes[slotNow];
          int t = activity;
          switch (type) {
            case 0: {
              setSlotType(7);
              setSlotType(1);
              break;
            }
            case 1: {
              setSlotType(7);
              setSlotType(2);
              break;
            }
            case 2: {
              setSlotType(1);
              setSlotType(3);
              break;
            }
            case 3: {
              setSlotType(2);
              setSlotType(4);
              if (t == 24 || t == 25 || t == 26) {
                setSlotType(5);
              }
              break;
            }
            case 4: {
              setSlotType(3);
              if (t == 24 || t == 25 || t == 26) {
                setSlotType(6);
              }
              break;
            }
            case 5: {
              setSlotType(2);
              setSlotType(6);
              break;
            }
            case 6: {
              setSlotType(5);
              break;
            }
            case 7: {
              setSlotType(8);
              setSlotType(1);
              break;
            }
            case 8: {
              setSlotType(9);
              setSlotType(7);
              break;
            }
            case 9: {
              setSlotType(8);
              break;
            }
            default: {
              break;
            }
          }
        }
        checkMilestones();
        return;
      }
    } else {
      if (isKeyPressed(pressed, held, 0, 4)) {
        core.resetSoftKeyMode();
        setPhase(1);
        return;
      }
      core.updateMenu(craftList, pressed);
    }
  }

  /**
   * Message box keys, reached once the box has been up 512. Keys coded 8 and 64 close it; 32 runs
   * the action for boxKind. The mask for code 8 depends on which soft key shows it. Paths that
   * don't return end in phase 1.
   */
  private void processKeysGameMessageBox(int pressed, int held) {
    GameCore core = this.core;
    scrollMessage(pressed);
    int softMask = ((core.getSoftLeft() | core.getSoftRight()) & 8) != 0 ? 4128 : 0;
    int altMask = softMask == 0 ? 4128 : 0;
    if (isKeyPressed(pressed, held, softMask, 8)) {
      core.resetSoftKeyMode();
      core.clearKeys(softMask);
    } else if (isKeyPressed(pressed, held, altMask, 32)) {
      core.resetSoftKeyMode();
      core.clearKeys(altMask);
      switch (boxKind) {
        case 0: {
          setCurrentJob(offeredJob);
          // Scans the six days after today for the first one in the job's mask, to name in the
          // message; with none, pick ends on the last day scanned.
          int pick = 0;
          int mask = currentMask();
          for (int i5 = 1; i5 < 7; i5++) {
            pick = (dayOfWeek() + i5) % 7;
            if ((mask & 1 << pick) != 0 && (pick != dayOfWeek() || currentStart() >= timeOfDay())) {
              break;
            }
          }
          CompactString text = core.nextStringBuffer();
          core.appendText(156);
          core.appendTime(currentStart());
          core.appendString(" ");
          core.appendText(dayNames[pick]);
          pushMessage(text);
          setPhase(10);
          return;
        }
        case 1: {
          int slot;
          // A goal is accepted only into a free slot; otherwise a refusal text shows.
          if ((slot = findSlotFor(-1)) == -1) {
            openText(153);
          } else {
            assignedSlots[slot] = pendingGoal;
            setPhase(1);
            openText(154);
          }
          setPhase(10);
          return;
        }
        case 2: {
          seenBits |= pendingBit;
          unlockBits |= pendingBit;
          break;
        }
        case 3: {
          // Premium costs 2500 and needs goals 15 and 16 done.
          if (isDone(15) && isDone(16) && money >= 2500) {
            money -= 2500;
            premium = true;
          }
          if (!premium) {
            openText(95);
            setPhase(10);
            return;
          }
          break;
        }
        case 5: {
          // Pays the tier, records its upgrade bit and travels through timed phase 7 to that
          // tier's job home, with cursor and figure on the kind-12 slot.
          switch (offeredTier) {
            case 1: {
              shopKind = 1;
              setPhase(7);
              location = jobLocations[4][0];
              money -= 95;
              upgrades |= 2;
              break;
            }
            case 2: {
              shopKind = 2;
              setPhase(7);
              location = jobLocations[5][0];
              money -= 110;
              upgrades |= 4;
              break;
            }
            case 3: {
              shopKind = 3;
              setPhase(7);
              location = jobLocations[6][0];
              money -= 123;
              upgrades |= 8;
              break;
            }
            default: {
              break;
            }
          }
          rebuildSchedule();
          cursorSlot = slotIndexOf(12);
          layoutMap();
          selectedSlot = cursorSlot;
          return;
        }
        default: {
          return;
        }
      }
    } else {
      if (!isKeyPressed(pressed, held, 0, 64)) {
        return;
      }
      core.resetSoftKeyMode();
      // Dismissing a milestone offer still marks it seen, so it isn't offered again today.
      if (boxKind == 2) {
        seenBits |= pendingBit;
      }
    }
    setPhase(1);
  }

  /**
   * Routes keys by mode, pause state and phase; other modes and phases ignore them.
   */
  public final void handleKey(int pressed, int held) {
    int curMode = mode;
    int curPhase = phase;
    if (curMode == 1) {
      return;
    }
    if (curMode == 4) {
      if (paused) {
        processKeysPauseMenu(pressed, held);
        markDirty(4);
        return;
      }
      // The pause key works in any phase of mode 4.
      if (isKeyPressed(pressed, held, 0, 1)) {
        openPauseMenu();
      }
      if (curPhase == 1) {
        if (isKeyPressed(pressed, held, 4128, 16)) {
          // A kind with a recipe list enters phase 9 when the list has entries; a kind without one
          // acts at once with no activity.
          int listIndex = slotRecipeList(cursorSlot);
          recipeTarget = listIndex;
          if (listIndex != -1) {
            if (prepareList(listIndex, slotImages[(slotData[cursorSlot << 2] << 1) + 1])) {
              setPhase(9);
            }
            return;
          }
          activity = -1;
          activityLeft = 0;
          applyAction();
          return;
        }
        // The direction bits pick which precomputed neighbour becomes the cursor, tested in the
        // order up, down, left, right.
        if (isKeyPressed(pressed, held, 123220, 0)) {
          if ((pressed & 0x8010) != 0) {
            SceneGame.cursorSlot = navUp;
          } else if ((pressed & 0x10040) != 0) {
            SceneGame.cursorSlot = navDown;
          } else if ((pressed & 0x2004) != 0) {
            SceneGame.cursorSlot = navLeft;
          } else if ((pressed & 0x4100) != 0) {
            SceneGame.cursorSlot = navRight;
          }
          alertTimer = 0;
          layoutMap();
          markDirty(1984);
          markDirty(3);
        }
        return;
      }
      if (curPhase == 8) {
        GameCore core = this.core;
        if (isKeyPressed(pressed, held, 4128, 128)) {
          core.resetSoftKeyMode();
          core.clearKeys(4128);
          // Buys the highlighted item; trinkets and tokens drop out of the list once collected, so
          // it is rebuilt.
          short item = shopItems[shopItems[2] + 5];
          collectItem(item, true);
          if (isTrinket(item) || isToken(item)) {
            fillShopList(shopKind);
            markDirty(-1);
          }
          return;
        }
        if (isKeyPressed(pressed, held, 0, 4)) {
          core.resetSoftKeyMode();
          setPhase(1);
          return;
        }
        core.updateMenu(shopItems, pressed);
        markDirty(4096);
        return;
      }
      if (curPhase == 9) {
        processKeysGameInteract(pressed, held);
        return;
      }
      // A box takes keys only after it has been up 512, matching isMessageOpen.
      if (curPhase == 10 && phaseTimer >= 512) {
        processKeysGameMessageBox(pressed, held);
      }
    }
  }

  /**
   * Cuts tile kind from a sheet of eight 16 by 8 cells per row: kind 19 is column 3, row 2,
   * offsets 48 and 16. The clip is narrowed to the cell, trimmed at the bottom of the current
   * clip, then restored; tiles outside the clip are skipped.
   */
  private static void drawTile(Painter painter, int x, int y, int kind) {
    int clipX = painter.graphics.getClipX();
    int clipY = painter.graphics.getClipY();
    int clipWidth = painter.graphics.getClipWidth();
    int clipHeight = painter.graphics.getClipHeight();
    if (x <= clipX + clipWidth && y <= clipY + clipHeight && x + 16 >= clipX && y + 8 >= clipY) {
      int offX = (kind & 7) << 4;
      int offY = kind >> 3 << 3;
      int h = 8;
      if (y + 8 > clipY + clipHeight) {
        h = clipY + clipHeight - y;
      }
      painter.setClipRect(x, y, 16, h);
      painter.drawImage(tileImage, x - offX, y - offY, 20);
      painter.setClipRect(clipX, clipY, clipWidth, clipHeight);
    }
  }

  /**
   * Draws a V from (x, y) reaching leftRows × 16 px left and rightRows × 16 px right at half
   * slope, as four stacked lines in three palette entries; leftRows 3 ends 48 px left and 24 px
   * lower.
   */
  private static void drawBrackets(Painter painter, int x, int y, int leftRows, int rightRows) {
    int dx;
    int dxPix = (dx = leftRows << 4) >> 1;
    int dy;
    int dyPix = (dy = rightRows << 4) >> 1;
    Renderer.setPaletteIndex(painter, 1);
    painter.drawLine(x, y - 3, x - dx, y + dxPix - 3);
    painter.drawLine(x, y - 3, x + dy, y + dyPix - 3);
    Renderer.setPaletteIndex(painter, 5);
    painter.drawLine(x, y - 2, x - dx, y + dxPix - 2);
    painter.drawLine(x, y - 2, x + dy, y + dyPix - 2);
    painter.drawLine(x, y - 1, x - dx, y + dxPix - 1);
    painter.drawLine(x, y - 1, x + dy, y + dyPix - 1);
    Renderer.setPaletteIndex(painter, 31);
    painter.drawLine(x, y, x - dx, y + dxPix);
    painter.drawLine(x, y, x + dy, y + dyPix);
  }

  /**
   * Draws one wall column per row, stepping 16 px sideways and 8 px down; left walls start at 48
   * and move left, right walls at 64 and move right. Kinds 4 and 5 get taller columns and no
   * sprite overlay.
   */
  private void drawRows(Painter painter, int x, int rows, int kind, boolean right) {
    int y = 0;
    int dx = -16;
    int px = 48;
    if (right) {
      dx = 16;
      px = 64;
    }
    for (int r = 0; r < rows; r++) {
      int rowY = y;
      int colX = px + x;
      Painter p2 = painter;
      int off = right ? 16 : 0;
      if (kind == 4 || kind == 5) {
        drawTile(p2, colX, rowY - 42, kind + 24 + off);
        drawTile(p2, colX, rowY - 38, kind + 24 + off);
        drawTile(p2, colX, rowY - 34, kind + 24 + off);
        drawTile(p2, colX, rowY - 30, kind + 24 + off);
        drawTile(p2, colX, rowY - 24, kind + 24 + off);
        drawTile(p2, colX, rowY - 16, kind + 24 + off);
      }
      drawTile(p2, colX, rowY - 8, kind + 24 + off);
      if (kind != 4 && kind != 5) {
        Renderer.drawSprite(p2, right ? 3 : 2, 0, colX, rowY - 8);
      }
      drawTile(p2, colX, rowY, kind + 24 + off);
      drawTile(p2, colX, rowY + 8, kind + 24 + off);
      drawTile(p2, colX, rowY + 16, kind + 24 + off);
      drawTile(p2, colX, rowY + 24, kind + 32 + off);
      y += 8;
      px += dx;
    }
  }

  /**
   * Draws the current location into the 128 × 106 area, offset by x. The backdrop draws only with
   * bit 0x40, the room only with 0x80, slot sprites only with 0x100; the caller's clip is restored
   * on both exits.
   */
  private void drawWorld(Painter painter, int x) {
    int clipX = painter.graphics.getClipX();
    int clipY = painter.graphics.getClipY();
    int clipWidth = painter.graphics.getClipWidth();
    int clipHeight = painter.graphics.getClipHeight();
    byte leftRows = locationData[location][0];
    byte rightRows = locationData[location][1];
    byte floorTile = locationData[location][2];
    byte wallKind = locationData[location][3];
    painter.setClipRect(0, 0, 128, 106);
    if ((SceneGame.dirtyFlags & 0x40) > 0) {
      BaseState.drawBackdrop(painter, 0);
      clearDirty(64);
      markDirty(1920);
    }
    if ((SceneGame.dirtyFlags & 0x80) == 0) {
      painter.setClipRect(clipX, clipY, clipWidth, clipHeight);
      return;
    }
    int rightX = 64;
    int leftStep = -16;
    int rightStep = 16;
    int leftRemain = leftRows;
    int rightRemain = rightRows;
    int rowY = 24;
    // Floor rows start two tiles wide at 48 and 64, each edge moving 16 px outward per row until
    // its wall's rows are used, then inward, until the edges cross. With 2 left and 3 right rows
    // the left edge turns after row 2 and the right after row 3.
    for (int leftX = 48; leftX < rightX; leftX += leftStep, rightX += rightStep) {
      for (int col = 0; col < (rightX - leftX >> 4) + 1; col++) {
        drawTile(painter, x + leftX + (col << 4), rowY, floorTile);
      }
      rowY += 8;
      leftRemain--;
      rightRemain--;
      if (leftRemain <= 0) {
        leftStep = 16;
        drawTile(painter, x + leftX, rowY, floorTile + 16);
      }
      if (rightRemain <= 0) {
        rightStep = -16;
        drawTile(painter, x + rightX, rowY, floorTile + 8);
      }
    }
    drawRows(painter, x, leftRows, wallKind, false);
    drawRows(painter, x, rightRows, wallKind, true);
    if (locationData[location][3] != 4 && locationData[location][3] != 5) {
      drawBrackets(painter, x + 64, 24, leftRows, rightRows);
      drawBrackets(painter, x + 64, -8, leftRows, rightRows);
    }
    Painter q3 = painter;
    if ((SceneGame.dirtyFlags & 0x100) != 0) {
      int[] probe = SceneGame.probeXY;
      GameCore core = this.core;
      for (int i7 = 0; i7 < 80; i7 += 4) {
        if (slotData[i7] != -1) {
          short image = slotImages[slotData[i7] << 1];
          int sx = slotData[i7 + 1] + x + 64;
          int sy = slotData[i7 + 2];
          // Kinds 8, 5, 4, 1 and 34 swap to an alternate sprite while activity 0 runs at that
          // slot.
          if (slotData[i7] == 8) {
            if (activity == 0 && selectedSlot == i7 / 4) {
              Renderer.drawSprite(q3, 37, 0, sx, sy);
            } else {
              Renderer.drawSprite(q3, 36, 0, sx, sy);
            }
          } else if (slotData[i7] == 5) {
            if (activity == 0 && selectedSlot == i7 / 4) {
              Renderer.drawSprite(q3, 48, 0, sx, sy);
            } else {
              Renderer.drawSprite(q3, 47, 0, sx, sy);
            }
          } else if (slotData[i7] == 4) {
            if (activity == 0 && selectedSlot == i7 / 4) {
              Renderer.drawSprite(q3, 50, 0, sx, sy);
            } else {
              Renderer.drawSprite(q3, 49, 0, sx, sy);
            }
          } else if (slotData[i7] == 1) {
            if (activity == 0 && selectedSlot == i7 / 4) {
              Renderer.drawSprite(q3, 54, 0, sx, sy);
            } else {
              Renderer.drawSprite(q3, 53, 0, sx, sy);
            }
          } else if (slotData[i7] == 34) {
            if (activity == 0 && selectedSlot == i7 / 4) {
              Renderer.drawSprite(q3, 68, 0, sx, sy);
            } else {
              Renderer.drawSprite(q3, 67, 0, sx, sy);
            }
          } else {
            Renderer.drawSprite(q3, image, 0, sx, sy);
          }
          if (slotData[i7] == 37) {
            if (activity == 42) {
              Renderer.drawSprite(q3, 77, 0, sx, sy);
            }
          } else if (slotData[i7] == 17 && activity == 42) {
            Renderer.drawSprite(q3, 64, 0, sx, sy);
          }
          // The figure's slot also gets the player sprite at the offset measureSprite gives, its
          // look chosen by slot kind and activity; on other kinds the value marker shows there
          // while alertTimer runs.
          if (selectedSlot == i7 / 4) {
            Renderer.measureSprite(probe, image, 0, 1);
            int px = probe[0];
            int py = probe[1];
            short frame = core.getLookSprite((byte)0);
            if (slotData[i7] != 13 && slotData[i7] != 44 && slotData[i7] != 26 && slotData[i7] != 27 && slotData[i7] != 30) {
              if (slotData[i7] != 49 && slotData[i7] != 19) {
                if (slotData[i7] == 43) {
                  if (activity == 1) {
                    frame = core.getLookSprite((byte)2);
                    Renderer.drawSprite(q3, 17, 0, sx, sy);
                  }
                } else if (slotData[i7] == 25) {
                  if (activity == 1) {
                    frame = core.getLookSprite((byte)2);
                    Renderer.drawSprite(q3, 43, 0, sx, sy);
                  }
                } else if (slotData[i7] == 46) {
                  if (activity == 19) {
                    frame = 4;
                  }
                } else if (slotData[i7] == 23) {
                  if (activity == 19) {
                    frame = 4;
                    Renderer.drawSprite(q3, 57, 0, sx, sy);
                  }
                } else if (slotData[i7] != 42 && slotData[i7] != 33) {
                  if (alertTimer > 0) {
                    Renderer.drawSprite(q3, alertSprite, 0, sx, sy - 35);
                  }
                } else if (activity == 20) {
                  frame = core.getLookSprite((byte)3);
                  Renderer.drawSprite(q3, 6, 0, sx, sy);
                }
              } else if (activity == 17) {
                frame = core.getLookSprite((byte)1);
              }
            } else {
              frame = core.getLookSprite((byte)1);
            }
            Renderer.drawSprite(q3, frame, 0, sx + px, sy + py);
          }
        }
      }
      clearDirty(256);
    }
    clearDirty(128);
    painter.setClipRect(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Redraws the money panel only when bit 0x400 is set.
   */
  private void drawPoints(Painter painter) {
    if ((dirtyFlags & 0x400) == 0) {
      return;
    }
    GameCore core = this.core;
    CompactString text = core.nextStringBuffer();
    core.appendMoney(money);
    Renderer.drawSprite(painter, 111, 0, 97, 11);
    Renderer.setPaletteIndex(painter, 96);
    painter.fillRect(97, 2, 1, 8);
    Renderer.setPaletteIndex(painter, 96);
    painter.fillRect(127, 2, 1, 8);
    core.drawElement(text, 126, 4, 24);
    clearDirty(1024);
  }

  /**
   * Draws one frame: room, bottom panels, phase overlay, pause page, soft keys and popup, each
   * behind its dirty bit. Mode 1 draws the loading backdrop instead. In phases 2 to 7 the room
   * draws only while paused.
   */
  public final void render(Painter painter) {
    GameCore core = this.core;
    byte[] bs = locationData[location];
    int curPhase = phase;
    int timer = phaseTimer;
    if (mode == 1) {
      drawBackdropScreen(painter);
    } else if (mode == 4) {
      if (!isPausable(phase) || curPhase == 0 || isPausable(phase) && paused) {
        // In phase 9 on a work slot the room scrolls so that slot's sprite lands at x 96.
        if (curPhase == 9 && findWorkSlot() != -1) {
          drawWorld(painter, 32 - slotData[(cursorSlot << 2) + 1]);
        } else {
          // Centres the room: 3 left and 1 right rows give (3 - 1) × 16 / 2 = 16.
          int offset = bs[0] - bs[1] << 4 >> 1;
          drawWorld(painter, offset);
          if (curPhase != 10 && curPhase != 9) {
            if ((SceneGame.dirtyFlags & 0x200) != 0 && cursorSlot >= 0) {
              int i2 = cursorSlot << 2;
              int[] probe = SceneGame.probeXY;
              short image = slotImages[slotData[i2] << 1];
              int i3 = slotData[i2 + 1] + 64;
              int i4 = slotData[i2 + 2];
              Renderer.measureSprite(probe, image, 0, 0);
              Renderer.drawSprite(painter, 108, 0, i3 + probe[0] + offset, i4 + probe[1]);
              clearDirty(512);
            }
          }
        }
        Painter q2 = painter;
        if ((SceneGame.dirtyFlags & 0x20) != 0) {
          Renderer.setPaletteIndex(q2, 7);
          q2.fillRect(0, 115, 128, 24);
          clearDirty(32);
        }
        if ((SceneGame.dirtyFlags & 0x10) != 0) {
          Renderer.setPaletteIndex(q2, 6);
          int i = 0;
          int i1 = 2;
          while (i < stats.length) {
            int i2 = 19 - Renderer.spriteWidth(109, i) >> 1;
            q2.fillRect(i1, 117, 19, 16);
            Renderer.drawSprite(q2, 109, i, i1 + i2, 117);
            i++;
            i1 += 21;
          }
          clearDirty(16);
        }
        if ((SceneGame.dirtyFlags & 8) != 0) {
          int i = 0;
          int i1 = 2;
          while (i < stats.length) {
            int value;
            // Bars are 19 px for 4000, so 2000 gives 9; a non-zero value gets at least 1 px, and
            // values of 1400 or less change palette.
            int bar = (value = stats[i]) * 19 / 4000;
            int good = value <= 1400 ? 1 : 0;
            if (bar == 0 && value != 0) {
              bar = 1;
            }
            Renderer.setPaletteIndex(q2, 77);
            q2.fillRect(i1, 133, 19, 4);
            Renderer.setPaletteIndex(q2, good != 0 ? 49 : 46);
            q2.fillRect(i1, 133, bar, 4);
            Renderer.setPaletteIndex(q2, good != 0 ? 51 : 48);
            q2.drawRect(i1 + 1, 134, bar - 3, 0);
            Renderer.setPaletteIndex(q2, good != 0 ? 50 : 47);
            q2.drawRect(i1 + 1, 135, bar - 3, 0);
            i++;
            i1 += 21;
          }
          clearDirty(8);
        }
        if ((SceneGame.dirtyFlags & 2) != 0) {
          int clipX = painter.graphics.getClipX();
          int clipY = painter.graphics.getClipY();
          int clipWidth = painter.graphics.getClipWidth();
          int clipHeight = painter.graphics.getClipHeight();
          int i = cursorSlot << 2;
          Renderer.setPaletteIndex(painter, 6);
          painter.setClipRect(0, 106, 106, 9);
          Renderer.drawSprite(painter, 111, 0, 0, 115);
          short s;
          // Text 58 is replaced by one of four texts picked by the slot's extra value.
          if ((s = slotImages[(slotData[i] << 1) + 1]) == 58) {
            switch (slotData[i + 3]) {
              case 0:
              case 5:
              case 9:
              case 13:
              case 16: {
                s = 195;
                break;
              }
              case 1:
              case 6:
              case 10:
              case 17: {
                s = 192;
                break;
              }
              case 2:
              case 7:
              case 11:
              case 14:
              case 18: {
                s = 193;
                break;
              }
              case 3:
              case 8:
              case 12:
              case 15:
              case 19: {
                s = 194;
                break;
              }
              default: {
                break;
              }
            }
          }
          core.drawTextId(s, 1, 108, 20);
          clearDirty(2);
          painter.setClipRect(clipX, clipY, clipWidth, clipHeight);
        }
        if ((SceneGame.dirtyFlags & 1) != 0) {
          int clipX = painter.graphics.getClipX();
          int clipY = painter.graphics.getClipY();
          int clipWidth = painter.graphics.getClipWidth();
          int clipHeight = painter.graphics.getClipHeight();
          int timeNow = timeOfDay();
          CompactString text = core.nextStringBuffer();
          core.appendTime(timeNow);
          Renderer.setPaletteIndex(painter, 6);
          painter.setClipRect(88, 106, 40, 9);
          Renderer.drawSprite(painter, 111, 0, 88, 115);
          core.drawElement(text, 127, 108, 24);
          core.drawTextId(dayNames[dayOfWeek()], 104, 108, 24);
          clearDirty(1);
          painter.setClipRect(clipX, clipY, clipWidth, clipHeight);
        }
        drawPoints(painter);
      }
      if (curPhase == 8) {
        if ((SceneGame.dirtyFlags & 0x1000) != 0) {
          // Each visible shop row gets its price, found by looking its id up in itemTable.
          drawItemList(painter, shopItems, 2, 124, 1);
          short[] list = shopItems;
          short[][] items = itemTable;
          short first = list[3];
          short count = list[4];
          short price = 0;
          int y = 14;
          for (int i1 = 0; i1 < count; i1++) {
            short id = list[first + 5 + i1];
            for (int i2 = 0; i2 < items.length; i2++) {
              if (id == items[i2][0]) {
                price = items[i2][1];
                break;
              }
            }
            CompactString text = core.nextStringBuffer();
            core.appendMoney(price);
            core.drawElement(text, 122, y, 24);
            y += 9;
          }
          clearDirty(4096);
          markDirty(1024);
        }
        drawPoints(painter);
      }
      if (curPhase == 9) {
        drawItemList(painter, craftList, 2, 84, 0);
        int slotNow;
        if ((slotNow = findWorkSlot()) != -1) {
          int i1 = slotIndexOf(slotNow + 54) << 2;
          int value = slotValues[slotNow];
          int i3;
          if ((i3 = slotData[i1 + 2] - 35) <= 7) {
            i3 = 9;
          }
          // Gauge width is |value| × 32 / 32767, so 16384 fills 16 of 32 px; the palette shows the
          // sign.
          int i4 = (Math.abs(value) << 5) / 32767;
          int i5 = value >= 0 ? 47 : 50;
          short s = slotSpecs[slotTypes[slotNow]][0];
          int width = core.textWidth(s);
          int i6 = 96 - (width >> 1);
          int i7 = i3 - 2 - 5;
          Renderer.setPaletteIndex(painter, 83);
          painter.fillRect(80, i3, 32, 5);
          painter.fillRect(i6 - 1, i7 - 1, width + 2, 7);
          Renderer.setPaletteIndex(painter, i5);
          painter.fillRect(80, i3, i4, 5);
          core.drawTextId(s, i6, i7, 20);
        }
      } else if (curPhase == 10) {
        if ((SceneGame.dirtyFlags & 0x800) != 0) {
          drawMessageBox(painter, timer);
          if (timer > 512) {
            clearDirty(2048);
            markDirty(4);
          }
        }
      } else if (isPausable(phase)) {
        // Timed phases fade: from 1000 to 2000 the level rises as (timer - 1000) << 6, reaching
        // 64000; past 2000 the room is redrawn and the level falls from 65536 to 64 over 1023.
        // update ends the phase past 3000.
        if (timer > 2000) {
          int i = bs[0] - bs[1] << 4 >> 1;
          drawWorld(painter, i);
          markDirty(1920);
          drawWorld(painter, i);
          int i1;
          if ((i1 = timer - 2000) > 1023) {
            i1 = 1023;
          }
          drawFade(painter, 65536 - (i1 << 6) % 65536);
        } else if (timer > 1000) {
          drawFade(painter, (timer - 1000 << 6) % 65536);
        }
      }
      if (paused) {
        // While paused the soft key and menu bits are set every frame so the page stays on top.
        markDirty(4100);
        switch (subState) {
          case 0: {
            if (!isPopupOpen()) {
              if ((SceneGame.dirtyFlags & 0x1000) != 0) {
                drawMenu(painter, pauseItems);
                clearDirty(4096);
              }
            }
            break;
          }
          case 1: {
            int[] levels = skillXp;
            int y = 2;
            BaseState.drawBackdrop(painter, 77);
            for (int i1 = 0; i1 < levels.length; i1++) {
              Renderer.setPaletteIndex(painter, 83);
              painter.fillRect(2, y, 124, 23);
              core.drawTextId(skillTable[i1][0], 4, y + 2, 20);
              y += 21;
              Renderer.setPaletteIndex(painter, 84);
              painter.fillRect(4, y - 5, 120, 5);
              // Skill bars are 120 px for 327680, so each level is 24 px; the four tick lines mark
              // roughly levels 1 to 4.
              int fill = levels[i1] * 120 / 327680;
              Renderer.setPaletteIndex(painter, 46);
              painter.fillRect(4, y - 5, fill, 5);
              Renderer.setPaletteIndex(painter, 85);
              for (int i3 = 1; i3 < 5; i3++) {
                int lineX = 2 + i3 * 24;
                painter.drawLine(lineX, y - 2, lineX, y - 5 + 1);
              }
              y += 4;
            }
            break;
          }
          case 2: {
            int[] values = slotValues;
            int y = 2;
            boolean empty = true;
            BaseState.drawBackdrop(painter, 77);
            for (int i2 = 0; i2 < values.length; i2++) {
              if (slotTypes[i2] != 0) {
                empty = false;
                Renderer.setPaletteIndex(painter, 83);
                painter.fillRect(2, y, 124, 16);
                core.drawTextId(slotImages[(i2 + 54 << 1) + 1], 4, y + 2, 20);
                y += 14;
                Renderer.setPaletteIndex(painter, 84);
                painter.fillRect(4, y - 5, 120, 5);
                int color = values[i2] >= 0 ? 46 : 49;
                // Slot value bars span 120 px for 32767, coloured by sign.
                int fill = Math.abs(values[i2]) * 120 / 32767;
                Renderer.setPaletteIndex(painter, color);
                painter.fillRect(4, y - 5, fill, 5);
              }
            }
            if (empty) {
              Renderer.setPaletteIndex(painter, 83);
              painter.fillRect(2, y, 124, 145);
              core.drawTextId(168, 64, y + 2, 17);
            }
            break;
          }
          case 3: {
            boolean hasJob = currentJob != -1;
            int x = 2;
            BaseState.drawBackdrop(painter, 77);
            if (hasJob) {
              short spec = jobTable[currentJob][1 + jobStage];
              core.drawTextId(jobTable[currentJob][0], 2, 2, 20);
              short from = jobSpecs[spec][2];
              short to = jobSpecs[spec][3];
              CompactString text = core.nextStringBuffer();
              core.appendTime(from);
              core.appendString(" - ");
              core.appendTime(to);
              core.drawElement(text, 2, 9, 20);
              short days = jobSpecs[spec][1];
              for (int i2 = 0; i2 < 7; i2++) {
                if ((days & 1 << i2) != 0) {
                  core.drawTextId(dayNames[i2], x, 16, 20);
                  x += 14;
                }
              }
              break;
            }
            core.drawTextId(169, 2, 2, 20);
            break;
          }
          case 4: {
            BaseState.drawBackdrop(painter, 77);
            drawItemList(painter, dialogItems, 12, 102, 1);
            short first = dialogItems[3];
            int count = dialogItems[4];
            if (dialogItems[5] != 168) {
              int y = 14;
              // Stocked rows get their count; an empty row raises count so the loop still reaches
              // later rows.
              for (int i2 = 0; i2 < count && first + i2 < stockCounts.length; i2++) {
                if (stockCounts[first + i2] > 0) {
                  CompactString text = core.nextStringBuffer();
                  text.append(stockCounts[first + i2]);
                  core.drawElement(text, 110, y, 24);
                  y += 9;
                } else {
                  count++;
                }
              }
            }
            break;
          }
          case 5: {
            short s = dialogItems[5 + dialogItems[2]];
            int group = -1;
            for (int i1 = 0; i1 < groupTable.length; i1++) {
              if (s == groupTable[i1][1]) {
                group = i1;
                s = groupTable[i1][0];
                break;
              }
            }
            // Finds the group of the highlighted trinket and lists its name and the ids of its
            // parts.
            short[] parts = new short[groupTable[group].length - 2];
            for (int i1 = 0; i1 < parts.length; i1++) {
              short part = groupTable[group][i1 + 2];
              parts[i1] = itemTable[part][0];
            }
            int y = 2;
            BaseState.drawBackdrop(painter, 77);
            core.drawTextId(s, 2, 2, 20);
            for (int i2 = 0; i2 < parts.length; i2++) {
              y += 7;
              core.drawTextId(parts[i2], 2, y, 20);
            }
            break;
          }
          case 6: {
            int y = 2;
            BaseState.drawBackdrop(painter, 77);
            core.drawTextId(151, 2, 2, 20);
            y += 7;
            // Lists the four goal slots; a goal's text can wrap over several 7 px lines.
            for (int i1 = 0; i1 < 4; i1++) {
              int slot;
              int lines;
              if ((slot = assignedSlots[i1]) != -1) {
                CompactString text = core.nextStringBuffer();
                core.appendText(goalTable[slot][0]);
                lines = core.layoutElement(text, 0, 128);
                core.drawText(2, y, 20);
              } else {
                core.drawTextId(168, 2, y, 20);
                lines = 1;
              }
              y += lines * 7;
            }
            break;
          }
          case 7:
          case 8:
          case 9: {
            drawMessageBox(painter, 512);
            break;
          }
          default: {
            break;
          }
        }
      }
    }
    if ((SceneGame.dirtyFlags & 4) != 0) {
      core.drawSoftKeys(painter);
      clearDirty(4);
    }
    if (isPopupOpen() && (SceneGame.dirtyFlags & 0x1000) != 0) {
      drawPopup(painter);
      clearDirty(4096);
    }
  }

  public final boolean isGameScene() {
    return true;
  }

  /**
   * Loads every table from resource 10 in a fixed order, then sizes the runtime arrays and
   * restores a save or starts a new game. It must run before update, handleKey or render touch the
   * tables.
   */
  public final void start(int firstMode) {
    setMode(1);
    ResourceLoader loader = core.getLoader();
    try {
      DataInputStream stream;
      byte count;
      // Stream order: job location lists, locations each with four bytes and their schedule
      // entries, slot image pairs, recipe lists, recipes, stats, skills, jobs, job specs, slot
      // types, goals, groups, items. Each count is one signed byte.
      byte[][] bs = new byte[count = (stream = new DataInputStream(loader.openResource(10))).readByte()][];
      for (int i = 0; i < count; i++) {
        byte len = stream.readByte();
        bs[i] = new byte[len];
        for (int i1 = 0; i1 < len; i1++) {
          bs[i][i1] = stream.readByte();
        }
      }
      // All 200 schedule entries start with kind -1, which rebuildSchedule skips.
      int i = 1000;
      while (--i >= 0) {
        scheduleData[i] = -1;
      }
      byte count1;
      byte[][] bs1 = new byte[count1 = stream.readByte()][4];
      int i1 = 0;
      for (int i2 = 0; i2 < count1; i2++) {
        bs1[i2][0] = stream.readByte();
        bs1[i2][1] = stream.readByte();
        bs1[i2][2] = stream.readByte();
        bs1[i2][3] = stream.readByte();
        byte count2 = stream.readByte();
        for (int i3 = 0; i3 < count2; i3++) {
          scheduleData[i1++] = stream.readByte();
          // The location index is inserted as the second byte of each entry; the stream holds four
          // bytes per entry.
          scheduleData[i1++] = (byte)i2;
          scheduleData[i1++] = stream.readByte();
          scheduleData[i1++] = stream.readByte();
          scheduleData[i1++] = stream.readByte();
        }
      }
      byte count3;
      short[] ss = new short[(count3 = stream.readByte()) << 1];
      for (int i2 = 0; i2 < count3; i2++) {
        int i3 = i2 << 1;
        ss[i3] = stream.readShort();
        ss[i3 + 1] = stream.readShort();
      }
      byte count4;
      byte[][] bs2 = new byte[count4 = stream.readByte()][];
      for (int i2 = 0; i2 < count4; i2++) {
        byte len = stream.readByte();
        bs2[i2] = new byte[len];
        for (int i3 = 0; i3 < len; i3++) {
          bs2[i2][i3] = stream.readByte();
        }
      }
      byte count5;
      short[][] ss1 = new short[count5 = stream.readByte()][4];
      for (int i2 = 0; i2 < count5; i2++) {
        ss1[i2][0] = stream.readShort();
        // For recipes the duration byte comes before the stat byte.
        ss1[i2][2] = stream.readByte();
        ss1[i2][1] = stream.readByte();
        ss1[i2][3] = stream.readShort();
      }
      short s;
      short[][] ss2 = new short[s = stream.readByte()][3];
      for (int i2 = 0; i2 < s; i2++) {
        ss2[i2][0] = stream.readShort();
        ss2[i2][1] = stream.readShort();
        ss2[i2][2] = stream.readByte();
      }
      byte count6;
      int[][] is = new int[count6 = stream.readByte()][tableWidth];
      for (int i2 = 0; i2 < count6; i2++) {
        is[i2][0] = stream.readShort();
        for (int x = tableStart; x < tableWidth; x++) {
          is[i2][x] = stream.readInt();
        }
      }
      byte count7;
      short[][] ss3 = new short[count7 = stream.readByte()][4];
      for (int i2 = 0; i2 < count7; i2++) {
        ss3[i2][0] = stream.readShort();
        for (int i3 = 1; i3 < 4; i3++) {
          ss3[i2][i3] = stream.readByte();
        }
      }
      byte count8;
      short[][] ss4 = new short[count8 = stream.readByte()][5];
      for (int i2 = 0; i2 < count8; i2++) {
        ss4[i2][0] = stream.readShort();
        ss4[i2][1] = stream.readByte();
        ss4[i2][2] = stream.readShort();
        ss4[i2][3] = stream.readShort();
        ss4[i2][4] = stream.readShort();
      }
      byte count9;
      short[][] ss5 = new short[count9 = stream.readByte()][3];
      for (int i2 = 0; i2 < count9; i2++) {
        ss5[i2][0] = stream.readShort();
        ss5[i2][1] = stream.readShort();
        ss5[i2][2] = stream.readByte();
      }
      byte count10;
      short[][] ss6 = new short[count10 = stream.readByte()][2];
      for (int i2 = 0; i2 < count10; i2++) {
        ss6[i2][0] = stream.readShort();
        ss6[i2][1] = stream.readByte();
      }
      byte count11;
      short[][] ss7 = new short[count11 = stream.readByte()][];
      for (int i2 = 0; i2 < count11; i2++) {
        short readShort = stream.readShort();
        short readShort1 = stream.readShort();
        byte len = stream.readByte();
        ss7[i2] = new short[len + 2];
        ss7[i2][0] = readShort;
        ss7[i2][1] = readShort1;
        for (int i3 = 0; i3 < len; i3++) {
          ss7[i2][i3 + 2] = stream.readByte();
        }
      }
      byte count12;
      short[][] ss8 = new short[count12 = stream.readByte()][3];
      for (int i2 = 0; i2 < count12; i2++) {
        ss8[i2][0] = stream.readShort();
        ss8[i2][1] = stream.readShort();
        ss8[i2][2] = stream.readShort();
      }
      stream.close();
      jobLocations = bs;
      locationData = bs1;
      slotImages = ss;
      recipeLists = bs2;
      recipeTable = ss1;
      statCount = s;
      statTable = ss2;
      skillCount = count6;
      skillTable = is;
      jobTable = ss3;
      jobSpecs = ss4;
      slotSpecs = ss5;
      goalTable = ss6;
      groupTable = ss7;
      itemTable = ss8;
    } catch (IOException e2) {
    }
    core.runTableFully(8);
    rebuildSchedule();
    layoutMap();
    startMode = firstMode;
    activity = -1;
    // These arrays are sized from the tables and must exist before resetGame writes into them.
    stats = new int[statCount];
    slotValues = new int[7];
    slotTypes = new byte[7];
    skillXp = new int[skillCount];
    stockCounts = new byte[itemTable.length];
    dialogItems = new short[5 + itemTable.length];
    shopItems = new short[dialogItems.length];
    assignedSlots = new int[4];
    if (core.hasSave()) {
      core.loadData();
    } else {
      resetGame();
      offeredJob = pickOfferedJob();
    }
    nextEventMin = nextEventTime();
    // Built only on the first start; its ids are the cases processKeysPauseMenu switches on.
    if (pauseItems == null) {
      pauseItems = new short[20];
      GameCore.initMenu(pauseItems, 25);
      GameCore.addMenuItem(pauseItems, 26);
      GameCore.addMenuItem(pauseItems, 48);
      GameCore.addMenuItem(pauseItems, 47);
      GameCore.addMenuItem(pauseItems, 46);
      GameCore.addMenuItem(pauseItems, 50);
      GameCore.addMenuItem(pauseItems, 49);
      GameCore.addMenuItem(pauseItems, 20);
      GameCore.addMenuItem(pauseItems, 21);
      GameCore.addMenuItem(pauseItems, 28);
      GameCore.addMenuItem(pauseItems, 29);
      GameCore.addMenuItem(pauseItems, 31);
      GameCore.clampMenu(pauseItems);
    }
    pauseItems[3] = 0;
    setPhase(0);
    // Starting phase 0 at 2000 skips the fade-out half, so render fades in and update ends it
    // after about 1000 more.
    phaseTimer = 2000;
    markDirty(-1);
  }

  /**
   * Stores the new state and runs its entry action: back home for 0 and 1, nowhere for 2 and 5 to
   * 7, a random job's home for 3, the player's location for 4. Timers become 180 for 0 and 3 to 5,
   * 15 for 6, 300 for 7. Texts about the change show only in locations 0 to 4.
   */
  private void setJobState(int index, int state) {
    byte[][] locs = jobLocations;
    int oldState = jobStates[index];
    jobStates[index] = state;
    short image = slotImages[(index + 54 << 1) + 1];
    switch (jobStates[index]) {
      case 0: {
        if (isBasicZone()) {
          if (oldState == 4) {
            openTextWith(image, 247);
            setPhase(10);
          } else if (oldState == 5) {
            openTextWith(image, 248);
            setPhase(10);
          }
        }
        setCurrentLocation(index + 54, locs[index][0]);
        jobTimers[index] = 180;
        return;
      }
      case 1: {
        if (oldState == 4 && isBasicZone()) {
          openTextWith(image, 245);
          setPhase(10);
        }
        setCurrentLocation(index + 54, locs[index][0]);
        return;
      }
      case 2: {
        if (oldState == 4 && isBasicZone()) {
          openTextWith(image, 246);
          setPhase(10);
        }
        setCurrentLocation(index + 54, -1);
        return;
      }
      case 3: {
        // randomRange(0, 6) picks one of the seven jobs and uses its home location.
        setCurrentLocation(index + 54, locs[core.randomRange(0, 6)][0]);
        jobTimers[index] = 180;
        return;
      }
      case 4: {
        setCurrentLocation(index + 54, location);
        jobTimers[index] = 180;
        return;
      }
      case 5: {
        setCurrentLocation(index + 54, -1);
        jobTimers[index] = 180;
        if (isBasicZone()) {
          openTextWith(image, 149);
          setPhase(10);
        }
        break;
      }
      case 6: {
        setCurrentLocation(index + 54, -1);
        jobTimers[index] = 15;
        return;
      }
      case 7: {
        setCurrentLocation(index + 54, -1);
        jobTimers[index] = 300;
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * First job in state 5, or -1; advanceTime sends a second job to 3 instead of 5 when one exists.
   */
  private static int findJobInState5() {
    for (int i = 0; i < jobStates.length; i++) {
      if (jobStates[i] == 5) {
        return i;
      }
    }
    return -1;
  }

  private boolean isBasicZone() {
    if (location != 0 && location != 1 && location != 2 && location != 3 && location != 4) {
      return false;
    }
    return true;
  }

  /**
   * While loading, successive calls reset the table, run it until runTable(8) reports done, then
   * enter startMode. During play nothing advances while paused; a timed phase past 3000 returns to
   * the map before time advances.
   */
  public final void update(int delta) {
    if (mode == 1) {
      GameCore core = this.core;
      switch (loadStep) {
        case 0: {
          loadStep++;
          core.resetTable();
          return;
        }
        case 1: {
          if (core.runTable(8)) {
            loadStep++;
            return;
          }
          break;
        }
        case 2: {
          setMode(startMode);
          markDirty(-1);
          core.setSoftKeys(1, 16);
          break;
        }
        default: {
          break;
        }
      }
      return;
    }
    if (paused) {
      return;
    }
    if (isPausable(phase) && phaseTimer > 3000) {
      setPhase(1);
    }
    advanceTime(delta);
    phaseTimer += delta;
    modeTimer += delta;
  }

  /**
   * Sets the phase, restarts phaseTimer, sets soft keys and forces a full redraw. Returning to
   * phase 1 from a timed phase fast-forwards the clock for it; phase is already 1 when advanceTime
   * runs, so the clock moves.
   */
  private void setPhase(int newPhase) {
    GameCore core = this.core;
    int oldPhase = phase;
    phase = newPhase;
    phaseTimer = 0;
    switch (newPhase) {
      case 1: {
        core.setSoftKeys(1, 16);
        if (isPausable(oldPhase)) {
          // Leaving a timed activity: fast-forward the clock by its duration.
          switch (oldPhase) {
            // Phase 2 refills stat 1, starting an empty stat at 100. Steps = (4000 - value) /
            // recipe 16's rate: value 1000 at rate 25 gives 120, and activity 15 caps steps at
            // 120. The stat is then set to its old value plus the gap, at most 4000.
            case 2: {
              int fresh = 0;
              int[] stats2;
              if ((stats2 = SceneGame.stats)[1] == 0) {
                fresh = 1;
                stats2[1] = 100;
              }
              int gap;
              int steps = (gap = 4000 - stats2[1]) / recipeTable[16][3];
              if (activity == 15 && steps > 120) {
                steps = 120;
                gap = recipeTable[16][3] * 120;
              }
              int before = stats2[1];
              advanceTime(steps * 1000);
              stats2[1] = before + gap;
              if (stats2[1] > 4000) {
                stats2[1] = 4000;
              }
              checkMilestones();
              if (fresh != 0) {
                openText(250);
                setPhase(10);
              }
              break;
            }
            // Phase 3 skips to the shift's end minute plus 9 to 17 minutes and counts a success:
            // end 1020 at minute 540 with 10 skips 490 minutes.
            case 3: {
              short spec = jobTable[currentJob][1 + jobStage];
              short endMin = jobSpecs[spec][3];
              int wait = core.randomRange(9, 17);
              advanceTime((endMin - timeOfDay() + wait) * 1000);
              openText(182);
              setPhase(10);
              recordOutcome(true);
              break;
            }
            // Phases 4 to 7 skip 180, 120, 30 and 300 minutes; 4 and 5 set the reward flags
            // advanceTime pays next.
            case 4: {
              setEventFlag(4096);
              advanceTime(180000);
              break;
            }
            case 5: {
              advanceTime(120000);
              setEventFlag(8192);
              break;
            }
            case 6: {
              advanceTime(30000);
              checkMilestones();
              break;
            }
            case 7: {
              advanceTime(300000);
              checkMilestones();
              break;
            }
            default: {
              break;
            }
          }
          break;
        }
        // Closing the box for an empty stat 0 sends the game back to its start.
        if (isDepleted(0) && oldPhase == 10) {
          core.goToStart();
        }
        break;
      }
      case 8: {
        core.setSoftKeys(4, 128);
        break;
      }
      case 9: {
        core.setSoftKeys(4, 8);
        break;
      }
      case 10: {
        core.setSoftKeys(0, 8);
        break;
      }
      default: {
        break;
      }
    }
    markDirty(-1);
  }

  /**
   * setPhase runs first because it sets soft keys that this then replaces.
   */
  private void openMessageBox(int kind) {
    setPhase(10);
    boxKind = (byte)kind;
    core.setSoftKeys(64, 32);
  }

  /**
   * True only in a box's first 512, while its keys are still ignored.
   */
  public final boolean isMessageOpen() {
    if (phase == 10 && phaseTimer < 512) {
      return true;
    }
    return false;
  }

  private static boolean isPausable(int phaseId) {
    if (phaseId != 0 && phaseId != 2 && phaseId != 3 && phaseId != 4 && phaseId != 5 && phaseId != 6 && phaseId != 7) {
      return false;
    }
    return true;
  }

  /**
   * Every change clears key state; mode 2 requests the next scene and mode 3 quits.
   */
  private void setMode(int newMode) {
    GameCore core = this.core;
    mode = newMode;
    modeTimer = 0;
    core.clearKeyState();
    core.resetSoftKeyMode();
    switch (newMode) {
      case 1: {
        core.setSoftKeys(0, 0);
        markDirty(4);
        return;
      }
      case 2: {
        core.requestScene(nextScene, nextSceneArg);
        return;
      }
      case 3: {
        GameCore.quitApp();
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * New-game state: clock 300, money 240, level 1, stats from their table starts, no job, and
   * every job back in state 0, which also places it at home.
   */
  public final void resetGame() {
    cursorSlot = 0;
    eventFlags = 0;
    clock = 300;
    for (int i = 0; i < stats.length; i++) {
      stats[i] = statTable[i][1];
    }
    for (int i = 0; i < slotValues.length; i++) {
      slotValues[i] = 0;
      slotTypes[i] = 0;
    }
    for (int i = 0; i < skillXp.length; i++) {
      skillXp[i] = 0;
    }
    money = 240;
    setCurrentJob(-1);
    lastJob = -1;
    level = 1;
    for (int i = 0; i < 4; i++) {
      assignedSlots[i] = -1;
    }
    int length = stockCounts.length;
    while (--length >= 0) {
      stockCounts[length] = 0;
    }
    completedGroups = 0;
    traits = 0;
    premium = false;
    for (int i = 0; i < 7; i++) {
      setJobState(i, 0);
    }
  }

  /**
   * Reads fields in exactly the order save writes them, so both must change together. Job states
   * go through setJobState, so entry actions run, timers restart and locations reset.
   */
  public final void load(DataInputStream stream) throws IOException {
    eventFlags = stream.readInt();
    core.setLook(stream.readByte());
    for (int i = 0; i < stats.length; i++) {
      stats[i] = stream.readInt();
    }
    for (int i = 0; i < 7; i++) {
      slotValues[i] = stream.readInt();
      slotTypes[i] = stream.readByte();
    }
    for (int i = 0; i < skillXp.length; i++) {
      skillXp[i] = stream.readInt();
    }
    money = stream.readInt();
    clock = stream.readInt();
    currentJob = stream.readByte();
    jobStage = stream.readByte();
    failCount = stream.readInt();
    successCount = stream.readInt();
    jobFrozen = stream.readBoolean();
    lastJob = stream.readByte();
    lastStartMin = stream.readInt();
    doneMask = stream.readInt();
    level = stream.readByte();
    for (int i = 0; i < 4; i++) {
      assignedSlots[i] = stream.readInt();
    }
    for (int i = 0; i < stockCounts.length; i++) {
      stockCounts[i] = stream.readByte();
    }
    completedGroups = stream.readInt();
    traits = stream.readByte();
    premium = stream.readBoolean();
    for (int i = 0; i < 7; i++) {
      setJobState(i, stream.readInt());
    }
    upgrades = stream.readByte();
  }

  /**
   * offeredJob, unlockBits, seenBits, activity and jobTimers are not written here.
   */
  public final void save(DataOutputStream stream) throws IOException {
    stream.writeInt(eventFlags);
    stream.writeByte(core.getLook());
    for (int i = 0; i < stats.length; i++) {
      stream.writeInt(stats[i]);
    }
    for (int i = 0; i < 7; i++) {
      stream.writeInt(slotValues[i]);
      stream.writeByte(slotTypes[i]);
    }
    for (int i = 0; i < skillXp.length; i++) {
      stream.writeInt(skillXp[i]);
    }
    stream.writeInt(money);
    stream.writeInt(clock);
    stream.writeByte(currentJob);
    stream.writeByte(jobStage);
    stream.writeInt(failCount);
    stream.writeInt(successCount);
    stream.writeBoolean(jobFrozen);
    stream.writeByte(lastJob);
    stream.writeInt(lastStartMin);
    stream.writeInt(doneMask);
    stream.writeByte(level);
    for (int i = 0; i < 4; i++) {
      stream.writeInt(assignedSlots[i]);
    }
    for (int i = 0; i < stockCounts.length; i++) {
      stream.writeByte(stockCounts[i]);
    }
    stream.writeInt(completedGroups);
    stream.writeByte(traits);
    stream.writeBoolean(premium);
    for (int i = 0; i < 7; i++) {
      stream.writeInt(jobStates[i]);
    }
    stream.writeByte(upgrades);
  }
}
