/*
 * Runs a tile-map role-playing game on a full-screen MIDP canvas. Each update() runs one script
 * line while scripts are active, moves the role and wandering NPCs, advances any animation phase
 * and then repaints. paint() draws the map layers and the actors sorted by depth, then the menu or
 * panel that the integer state selects. Keys are routed by state (101 walking, 102 dialog, 103
 * loading, 104 timed hint, 105 scrolling, 106 to 117 menus and fight screens), and menu choices
 * return through onMenuEvent. The script, variables, sprites, map cells and goods list are static
 * and shared with saveGame and loadGame, which must read four record stores in the same record
 * order they were written. Fights chain phases 151 to 157, where endAnim of one phase starts the
 * next.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import mmae.util.MiscUtil;
import mmae.util.PakArchive;
import mmae.util.RecordSettings;

/**
 * Each Menu is given this canvas as its listener, and onMenuEvent compares the reported source
 * with each menu field to pick a handler; CommandListener serves the form that script command 39
 * builds.
 */
public final class GameCanvas extends Canvas implements Callback, CommandListener {
   TextField nameInput;
   /**
    * commandAction compares commands by identity with these two fields, so script command 39
    * replaces both with the commands it adds to its form.
    */
   Command okCommand = new Command("确定", Command.OK, 0);
   Command backCommand = new Command("返回", Command.BACK, 0);
   ChoiceGroup connectGroup;
   /**
    * Screen state from 101 to 118 that keyPressed, update and paint each switch on; it starts at
    * 103, the loading screen, which the lf script command ends through finishLoad.
    */
   int state = 103;
   /**
    * State to go back to after using an item: 114 for the walking item list or 109 for a fight;
    * keyPressed and onMenuEvent also use it to tell the two item-use paths apart.
    */
   int returnState;
   /**
    * Phase 150 to 157 that updateAnim advances, or -1 once endAnim has run.
    */
   static int animPhase;
   /**
    * Grows by 5 per tick up to 20 in phase 151; paintFight opens the panel clip and places the
    * name row with it, and draws the fighters only once it reaches 20.
    */
   int panelOffsetY;
   int frameCounter;
   /**
    * hitTimer, attackTimer and roleHitTimer count the ticks of phases 153, 154 and 155; paintFight
    * derives shake offsets and the rise of the damage number from them.
    */
   int hitTimer;
   int attackTimer;
   int roleHitTimer;
   /**
    * Frame counter of an item effect; paintFight advances it once per paint and ends phase 156
    * when it passes the cap for that goods id.
    */
   int hitCount;
   /**
    * Counts the ticks of phase 157; paintFight draws an NPC whose hp is below zero only on odd
    * counts, so it blinks while the menu slides away.
    */
   int deathBlink;
   /**
    * These flags tell paintFight what to draw for the current phase; the fight menu is drawn only
    * when flashShow, hitShow, attackShow, roleHitShow and useItemShow are all false.
    */
   boolean flashShow;
   boolean hitShow;
   boolean attackShow;
   boolean roleHitShow;
   boolean useItemShow;
   /**
    * Rolled by prepareFight: damageToEnemy is playerAttack minus playerDefense and damageToRole is
    * enemyAttack minus enemyDefense, where enemyDefense is scaled from the role's defense and
    * playerDefense from the NPC's defense.
    */
   int playerAttack;
   int enemyDefense;
   int enemyAttack;
   int playerDefense;
   int damageToRole;
   int damageToEnemy;
   /**
    * Goods id 5 to 9 whose effect paintFight draws while useItemShow is set.
    */
   int usedGoodsId;
   /**
    * Map resource path; paint fills empty cells only for /d1.m and /d2.m.
    */
   String mapName;
   /**
    * Tiles cut from the current tile sheet; a cell value v above zero draws cellImages[v - 1].
    */
   static Image[] cellImages;
   /**
    * The player's actor; loadMap puts it back as element 0 of sprites.
    */
   static Actor role;
   /**
    * Actors on the current map with the role at index 0; update skips index 0 and isBlocked treats
    * index 0 as the role when an NPC runs into it.
    */
   static Vector sprites = new Vector<>();
   /**
    * Compared with the requested tile sheet in loadMap; the tiles are cut again whenever the two
    * differ.
    */
   static String lastMapName = "";
   /**
    * Map scroll in pixels: a map pixel x is drawn at screen x + mapOffsetX, so scrolling toward
    * the right or bottom makes these more negative.
    */
   int mapOffsetX;
   int mapOffsetY;
   /**
    * Script that was running when the current map loaded; saveGame stores it so loadGame can run
    * it again to rebuild the map.
    */
   static String currentMap;
   /**
    * Index in PakArchive.data of the current map's cell array, two bytes per cell (layer 0, then
    * layer 1); a negative byte marks the cell impassable and getCellValue strips the sign to get
    * the tile number.
    */
   int dataOffset;
   /**
    * Script file for each cell id (row * mapCols + col), or null; it starts when the role walks
    * onto the cell or presses fire while facing it.
    */
   static String[] cellScripts;
   int mapCols;
   int mapRows;
   /**
    * Cell size in pixels from the map header; while it is 0, before any map is loaded, paint skips
    * the map.
    */
   static int cellWidth;
   static int cellHeight;
   /**
    * Cells that fit across the screen (rounded down) and down it (rounded up, capped at mapRows);
    * getViewCols and getViewRows add one more for a partly shown cell.
    */
   int viewCols;
   int viewRows;
   /**
    * Direction keys held down, set by keyPressed and cleared by keyReleased; pollKeys moves the
    * role once per tick for each flag that is set.
    */
   boolean keyUp;
   boolean keyDown;
   boolean keyLeft;
   boolean keyRight;
   /**
    * Set by the scroll phase 150 and cleared when it ends; keyPressed and keyReleased return at
    * once while it is set.
    */
   boolean inputLocked;
   /**
    * True while '*' is held; pollKeys then counts ticks in holdCount.
    */
   boolean fireHeld;
   /**
    * Ticks since the current phase started; startAnim and endAnim reset it.
    */
   int stateTimer;
   /**
    * While true, update calls updateAnim, which repaints only the area the phase changes, in place
    * of the full repaint.
    */
   boolean animating;
   /**
    * Actor id, not vector index, of the NPC that the role last touched or is fighting; getNpc maps
    * it to a sprite, and -1 means none.
    */
   int npcIndex;
   /**
    * Results of isBlocked: blockedCell is the last cell id it tested, and blockedFlag tells
    * whether a map cell, rather than a sprite or the map edge, stopped the step.
    */
   int blockedCell;
   boolean blockedFlag;
   /**
    * Effect images loaded once by the constructor and shared by every paint.
    */
   static Image flashImage;
   static Image arrowImage;
   static Image slashImage;
   static Image spikeImage;
   static Image waveImage;
   static Image downArrowImage;
   static Image heartImage;
   /**
    * Read cursor into PakArchive.data for readByte while loadMap parses a map.
    */
   int dataPos;
   /**
    * Loading screen text; in state 103 update adds a dot to loadDots every 5 ticks, and startLoad
    * resets it.
    */
   static String gameTitle = "游戏";
   static String loadDots = ".";
   int loadTick;
   int holdCount;
   /**
    * Inventory as decimal goods ids in strings; addGoods stops at 30 entries, and saveGame writes
    * one record per entry.
    */
   static Vector goodsList = new Vector<>();
   /**
    * Base experience threshold; getExpNeeded scales it by level and levelUp stores the scaled
    * value back, so thresholds compound from level to level.
    */
   int expNeeded;
   /**
    * Index into the GameResources sword tables; upgradeWeapon adds that sword's bonuses to the
    * current stats.
    */
   int weaponId;
   /**
    * Menus built once in the constructor, except selectMenu and sellMenu, which buildGoodsMenu
    * rebuilds from goodsList each time they open, and messageMenu, which showTimedText builds.
    */
   Menu mainMenu;
   Menu statusMenu;
   Menu selectMenu;
   Menu systemMenu;
   Menu messageMenu;
   Menu fightMenu;
   Menu shopMenu;
   Menu giftMenu;
   Menu sellMenu;
   Menu tradeMenu;
   Menu confirmMenu;
   /**
    * Wrapped dialog text and speaker for state 102; paint shows two lines starting at
    * messageScroll, and the speaker's first frame when an actor has that name.
    */
   static String[] messageLines;
   static String messageTitle;
   /**
    * A value of 1 raises the dialog box by 70 pixels.
    */
   int messageIconType;
   /**
    * Cycles 0 to 4 in state 102 to bob the down arrow by that many pixels.
    */
   int scrollTick;
   /**
    * Milliseconds that the state 104 hint stays up; update adds the frame delay to waitTick each
    * tick until the duration is reached.
    */
   int messageDuration;
   int waitTick;
   /**
    * First dialog line shown; each confirm key in state 102 moves it on by one line.
    */
   int messageScroll = 0;
   static String[] hintLines;
   int scrollX;
   int scrollY;
   int scrollStep;
   /**
    * 0 for a shop that buys and sells, 1 for sell only, 2 for the gift menu; in mode 2 addGoods
    * adds items without charging.
    */
   public static int shopMode;
   /**
    * Saved scroll, position and facing, copied by loadGame and put back by finishLoad after the
    * map script has placed the role, because loadMap resets both.
    */
   int savedOffsetX;
   int savedOffsetY;
   int savedRoleX;
   int savedRoleY;
   int savedRoleScreenX;
   int savedRoleScreenY;
   int savedRoleDirection;
   boolean hasSave = false;
   /**
    * Index of the next script line; stepScript runs one line per tick while scriptMode is 3.
    */
   public static int scriptPos;
   public static Vector scriptLines;
   /**
    * Named integers from /Variable.spt as GoodsEntry name and value pairs; saved by position, so
    * their order must match between saving and loading.
    */
   public static Vector variables;
   /**
    * 3 runs the script, 4 pauses it while a dialog, hint, scroll or load holds the screen, 5 means
    * finished; talk, touch and cell-entry scripts start only when it is 5 or the last line has
    * run.
    */
   public static int scriptMode;
   public static String currentScript;
   /**
    * Script command names; runScriptLine switches on the matched index, compared ignoring case, so
    * entries must keep their positions. Indices 18, 19, 21, 22, 25 to 32 and 40 have no case there
    * and do nothing.
    */
   public static final String[] commandNames = new String[]{
      "mt",
      "say",
      "exit",
      "lm",
      "showMessage",
      "am",
      "call",
      "add",
      "set",
      "if",
      "goto",
      "return",
      "an",
      "ScrollScreen",
      "setDir",
      "setMapCell",
      "delNpc",
      "snd",
      "moveNpcTo",
      "setNpcShow",
      "sna",
      "",
      "",
      "fight",
      "dcn",
      "",
      "move",
      "startLoad",
      "",
      "",
      "",
      "",
      "",
      "openDealing",
      "ls",
      "lf",
      "swordLevelUp",
      "snffs",
      "sns",
      "over",
      "sms"
   };

   /**
    * A new game queues /Start.spt to run from the first update, while loadSave reads the saved
    * stores instead.
    */
   public GameCanvas(boolean loadSave) {
      this.setFullScreenMode(true);

      try {
         this.state = 103;
         role = new Actor("/rl.r", 0);
         role.type = 1;
         // Sets the first threshold from the role's starting experience and empties the inventory,
         // so it must run after role is created.
         this.resetExpNeed();
         loadDots = ".";
         flashImage = GameResources.loadImage("/rf.i");
         arrowImage = GameResources.loadImage("/s.i");
         slashImage = GameResources.loadImage("/r.i");
         spikeImage = GameResources.loadImage("/md.i");
         waveImage = GameResources.loadImage("/mu.i");
         downArrowImage = GameResources.loadImage("/ad.i");
         heartImage = GameResources.loadImage("/hp.i");
         GameResources.loadImage("/h.i");
         this.mainMenu = new Menu(GameResources.menuTabs, iApp.screenWidth - 60, iApp.screenHeight / 2, 3, 1);
         this.mainMenu.width = 43;
         this.mainMenu.setListener(this);
         // Gives the status menu its own item array, since onMenuEvent overwrites each item with a
         // label plus a value and reads the label from statLabels every time.
         String[] statItems = new String[GameResources.statLabels.length];

         for (int i = 0; i < GameResources.statLabels.length; i++) {
            statItems[i] = GameResources.statLabels[i];
         }

         this.statusMenu = new Menu(statItems, iApp.screenWidth / 2 - 49, 5, 7, 1);
         this.statusMenu.setListener(this);
         this.statusMenu.active = false;
         this.statusMenu.width = 98;
         // Copied for the same reason: refreshSettingsText appends on or off to items 2 and 3 and
         // rebuilds them from pauseMenuItems.
         String[] pauseItems = new String[GameResources.pauseMenuItems.length];

         for (int i = 0; i < GameResources.pauseMenuItems.length; i++) {
            pauseItems[i] = GameResources.pauseMenuItems[i];
         }

         this.systemMenu = new Menu(pauseItems, iApp.screenWidth / 2 - 38, 18, 5, 1);
         this.systemMenu.setListener(this);
         this.systemMenu.width = 76;
         // A single row of four fight choices at screenHeight - 50; phase 151 moves it below the
         // screen and slides it back up to about this height.
         this.fightMenu = new Menu(GameResources.battleMenuItems, iApp.screenWidth / 2 - 70, iApp.screenHeight - 50, 1, 4);
         this.fightMenu.setListener(this);
         this.fightMenu.width = 30;
         this.fightMenu.showBorder = false;
         this.fightMenu.textOffset = -7;
         this.shopMenu = new Menu(GameResources.shopItems, iApp.screenWidth / 2 - 56, 15, 5, 1);
         this.shopMenu.width = 112;
         this.shopMenu.caption = " ";
         this.shopMenu.setListener(this);
         this.giftMenu = new Menu(GameResources.giftItems, iApp.screenWidth / 2 - 58, 15, 5, 1);
         this.giftMenu.width = 116;
         this.giftMenu.caption = null;
         this.giftMenu.setListener(this);
         this.tradeMenu = new Menu(GameResources.tradeOptions, iApp.screenWidth / 2 - 45, 30, 2, 1);
         this.tradeMenu.width = 90;
         this.tradeMenu.setListener(this);
         this.confirmMenu = new Menu(GameResources.yesNoOptions, iApp.screenWidth / 2 - 33, 50, 2, 1);
         this.confirmMenu.caption = " ";
         this.confirmMenu.width = 65;
         this.confirmMenu.setListener(this);
         this.confirmMenu.showBorder = false;
         // initScripts must run before loadScript or loadGame, because both use the scriptLines
         // and variables vectors that it creates.
         this.resetMapOffset();
         this.initScripts();
         if (!loadSave) {
            this.loadScript("/Start.spt");
            this.setScriptMode(3);
         } else {
            this.loadGame();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      iApp.screen.setFrameDelay(iApp.screen.frameDelay);
      // The start script has only been queued, not run, so money it grants later is kept.
      if (!loadSave) {
         role.money = 0;
      }
      iApp.screen.playMusic("/start.o", -1);
   }

   /**
    * Rewrites four record stores: variables by position, then the map script and scroll offsets,
    * then fourteen role fields in a fixed order, then goods ids. loadGame reads records by these
    * positions, so a change to the order or count of fields must be made in both methods.
    */
   public final void saveGame() {
      String storePrefix = "Monster&Sword1.2.1";
      // The stores are deleted first so that the numbering of each store begins again at record 1.
      RecordSettings.deleteStore(storePrefix + "Var");
      RecordSettings.deleteStore(storePrefix + "Map");
      RecordSettings.deleteStore(storePrefix + "Role");
      RecordSettings.deleteStore(storePrefix + "Goods");
      RecordSettings store = new RecordSettings();
      store.open(storePrefix + "Var");

      for (int i = 0; i < variables.size(); i++) {
         store.addRecord(this.intToText(((GoodsEntry) variables.elementAt(i)).value));
      }

      store.close();
      store.open(storePrefix + "Map");
      store.addRecord(currentMap);
      store.addRecord(this.intToText(this.mapOffsetX));
      store.addRecord(this.intToText(this.mapOffsetY));
      store.close();
      store.open(storePrefix + "Role");
      store.addRecord(this.intToText(role.level));
      store.addRecord(this.intToText(role.exp));
      store.addRecord(this.intToText(role.money));
      store.addRecord(this.intToText(this.expNeeded));
      store.addRecord(this.intToText(role.hp));
      store.addRecord(this.intToText(role.maxHp));
      store.addRecord(this.intToText(role.attack));
      store.addRecord(this.intToText(role.defense));
      store.addRecord(this.intToText(role.x));
      store.addRecord(this.intToText(role.y));
      store.addRecord(this.intToText(role.screenX));
      store.addRecord(this.intToText(role.screenY));
      store.addRecord(this.intToText(role.direction));
      store.addRecord(this.intToText(this.weaponId));
      store.close();
      store.open(storePrefix + "Goods");

      for (int i = 0; i < goodsList.size(); i++) {
         store.addRecord((String) goodsList.elementAt(i));
      }

      store.close();
      this.showTimedText("游戏已保存", 800);
   }

   /**
    * Restores a save into the running game. Variables, role fields and goods are read first, then
    * the saved map script runs to completion at once to rebuild the map and its NPCs, and hasSave
    * makes finishLoad put back the saved position afterwards.
    */
   public final void loadGame() {
      try {
         String storePrefix = "Monster&Sword1.2.1";
         RecordSettings store = new RecordSettings();
         store.open(storePrefix + "Var");
         // No variable records means no save: the message is appended to the script and runs on
         // the following updates.
         if (store.getRecordCount() <= 0) {
            addScriptLine("showMessage(游戏没有任何存档数据！,2000)");
            this.setScriptMode(3);
            store.close();
            return;
         }

         // Shows the loading screen; repaintNow paints it at once instead of waiting for a later
         // update.
         this.startLoad("游戏");
         this.repaintNow();

         // Variables are matched to records by position, so /Variable.spt must declare them in the
         // order they had when the game was saved.
         for (int i = 0; i < variables.size(); i++) {
            ((GoodsEntry) variables.elementAt(i)).value = this.parseInt(store.getRecord(i + 1));
         }

         store.close();
         store.open(storePrefix + "Role");
         // Record numbers follow the order in which saveGame added the role fields.
         role.level = this.parseInt(store.getRecord(1));
         role.exp = this.parseInt(store.getRecord(2));
         role.money = this.parseInt(store.getRecord(3));
         this.expNeeded = this.parseInt(store.getRecord(4));
         role.hp = this.parseInt(store.getRecord(5));
         role.maxHp = this.parseInt(store.getRecord(6));
         role.attack = this.parseInt(store.getRecord(7));
         role.defense = this.parseInt(store.getRecord(8));
         role.x = this.parseInt(store.getRecord(9));
         role.y = this.parseInt(store.getRecord(10));
         role.screenX = this.parseInt(store.getRecord(11));
         role.screenY = this.parseInt(store.getRecord(12));
         role.direction = this.parseInt(store.getRecord(13));
         this.weaponId = this.parseInt(store.getRecord(14));
         store.close();
         // Kept aside because running the map script calls loadMap, which resets the role and
         // zeroes the scroll offsets.
         this.savedRoleX = role.x;
         this.savedRoleY = role.y;
         this.savedRoleScreenX = role.screenX;
         this.savedRoleScreenY = role.screenY;
         this.savedRoleDirection = role.direction;
         store.open(storePrefix + "Map");
         this.mapOffsetX = this.parseInt(store.getRecord(2));
         this.savedOffsetX = this.mapOffsetX;
         this.mapOffsetY = this.parseInt(store.getRecord(3));
         this.savedOffsetY = this.mapOffsetY;
         this.loadScript(store.getRecord(1));
         store.close();
         // Makes the next finishLoad, run by the map script's lf line, put back the saved position
         // instead of the one the script set.
         this.hasSave = true;
         store.open(storePrefix + "Goods");
         goodsList.removeAllElements();

         for (int i = 0; i < store.getRecordCount(); i++) {
            goodsList.addElement(store.getRecord(i + 1));
         }

         store.close();
         store.open(storePrefix + "Map");
         this.loadScript(store.getRecord(1));

         // replay the map script so its setup commands run before the saved position is restored
         for (int i = 0; i < scriptLineCount(); i++) {
            this.stepScript();
         }

         // Set again after the script run, since loadMap inside it zeroed the offsets.
         this.mapOffsetX = this.parseInt(store.getRecord(2));
         this.mapOffsetY = this.parseInt(store.getRecord(3));
         store.close();
      } catch (Exception e) {
         // Any exception while loading is rethrown as a NullPointerException with the message
         // LoadGame.
         throw new NullPointerException("LoadGame");
      }
   }

   /**
    * Saved values are stored as decimal text; parseInt and intToText convert in each direction.
    */
   public final int parseInt(String text) {
      return MiscUtil.parseInt(text);
   }

   public final String intToText(int value) {
      return String.valueOf(value);
   }

   /**
    * Sets the base threshold to four times the current experience; for example, starting
    * experience 25 gives 100. It also empties goodsList.
    */
   public final void resetExpNeed() {
      this.expNeeded = role.exp * 4;
      goodsList.removeAllElements();
   }

   /**
    * Scales the stored threshold by level: level 2 triples it, level 3 doubles it, level 4 and
    * above multiply by (150 - level) / 100, and level 1 leaves it. Starting from 100, levelUp
    * stores 100, then 300, then 600, so level 4 needs 600 * 146 / 100 = 876; experience is never
    * subtracted, so the totals add up.
    */
   public final int getExpNeeded() {
      if (role.level > 3) {
         return this.expNeeded * (150 - role.level) / 100;
      } else if (role.level == 3) {
         return this.expNeeded * 2;
      } else {
         return role.level == 2 ? this.expNeeded * 3 : this.expNeeded;
      }
   }

   /**
    * Stores the threshold of the level being left, then raises the level, multiplies max HP,
    * attack and defense by 1.2 with truncation and refills HP; attack 47 becomes 56.
    */
   public final void levelUp() {
      this.expNeeded = this.getExpNeeded();
      role.level++;
      role.maxHp = role.maxHp * 120 / 100;
      role.hp = role.maxHp;
      role.attack = role.attack * 120 / 100;
      role.defense = role.defense * 120 / 100;
   }

   /**
    * Adds the new sword's bonuses on top of the current stats; the previous sword's bonuses stay.
    * The hint pauses the script in state 104 until it times out.
    */
   public final void upgradeWeapon(int weaponId) {
      this.weaponId = weaponId;
      role.attack = role.attack + GameResources.swordAttackBonus[this.weaponId];
      role.defense = role.defense + GameResources.swordDefenseBonus[this.weaponId];
      this.showTimedText("武器升级为:\n   " + GameResources.swordNames[this.weaponId], 1000);
   }

   public final void resetMapOffset() {
      this.mapOffsetY = 0;
      this.mapOffsetX = 0;
   }

   /**
    * First visible column, the scroll distance divided by the cell width, for example offset -70
    * with 16-pixel cells gives column 4; it is 0 before a map has set a cell size.
    */
   public final int getMapViewX() {
      return cellWidth <= 0 ? 0 : Math.abs(this.mapOffsetX) / cellWidth;
   }

   public final int getMapViewY() {
      return cellHeight <= 0 ? 0 : Math.abs(this.mapOffsetY) / cellHeight;
   }

   /**
    * One extra column unless the map's right edge sits exactly on the screen's right edge; a
    * 20-column map of 16-pixel cells on a 176-pixel screen draws 11 columns at offset -144 and 12
    * at any other offset.
    */
   public final int getViewCols() {
      return this.mapCols * cellWidth + this.mapOffsetX == iApp.screenWidth ? this.viewCols : this.viewCols + 1;
   }

   public final int getViewRows() {
      return this.mapRows * cellHeight + this.mapOffsetY == iApp.screenHeight ? this.viewRows : this.viewRows + 1;
   }

   /**
    * Drops the sign of the cell byte, since the sign is the impassable marker read by
    * isCellPassable; layer 0 is the ground tile and layer 1 is drawn over it.
    */
   public final byte getCellValue(int col, int row, int layer) {
      return (byte) Math.abs(PakArchive.data[this.dataOffset + (this.mapCols * row + col) * 2 + layer]);
   }

   public final byte readByte() {
      byte value = PakArchive.data[this.dataPos];
      this.dataPos++;
      return value;
   }

   /**
    * Parses a map entry from the pack: four header bytes (columns, rows, cell width, cell height),
    * then two bytes per cell, then a count byte followed by, for each script, a two-byte cell id,
    * a length byte and that many text bytes. It then cuts the tiles, sizes the view and resumes
    * the script.
    */
   public final boolean loadMap(String mapFile, String tileFile) {
      this.mapName = mapFile;
      // Pauses the script while loading; the mode goes back to 3 at the end, so the line after lm
      // runs on the next tick.
      this.setScriptMode(4);
      this.resetMapOffset();
      currentMap = currentScript;
      cellScripts = null;
      // The role is added back as sprite 0, the position that update and isBlocked rely on.
      sprites.removeAllElements();
      System.gc();
      sprites.addElement(role);
      role.reset();
      GameResources.clearCache();

      // Errors while reading the pack are swallowed; later steps use whatever header values and
      // cell scripts were read before the failure.
      try {
         int entry = GameResources.dataPak.findIndex(mapFile);
         this.dataPos = PakArchive.offsets[entry];
         this.mapCols = this.readByte();
         this.mapRows = this.readByte();
         cellWidth = this.readByte();
         cellHeight = this.readByte();
         // setCellValue later edits this cell array in place inside PakArchive.data.
         this.dataOffset = this.dataPos;
         this.dataPos = this.dataPos + this.mapCols * this.mapRows * 2;
         cellScripts = new String[this.mapCols * this.mapRows];
         byte scriptCount = this.readByte();

         for (int i = 0; i < scriptCount; i++) {
            // High byte shifted, low byte masked to unsigned: bytes 0x01 and 0x2C give 256 + 44 =
            // 300.
            int cellId = (this.readByte() << 8) + (this.readByte() & 0xFF);
            byte length = this.readByte();
            byte[] bytes = new byte[length];
            System.arraycopy(PakArchive.data, this.dataPos, bytes, 0, bytes.length);
            String script = new String(bytes, "ISO_8859_1");
            this.dataPos += length;
            cellScripts[cellId] = script;
         }
      } catch (Exception e) {
      }

      // The tile sheet is cut again only when its path differs from lastMapName.
      if (lastMapName.compareTo(tileFile) != 0) {
         cellImages = null;
         System.gc();
         cellImages = MiscUtil.splitImage(GameResources.loadImage(tileFile), 0, GameResources.tileCount, cellWidth, cellHeight);
      }

      // A 176 by 208 screen with 16-pixel cells gives 11 columns and (208 + 15) / 16 = 13 rows; a
      // 10-row map caps the rows at 10.
      this.viewCols = iApp.screenWidth / cellWidth;
      this.viewRows = (iApp.screenHeight + cellHeight - 1) / cellHeight;
      if (this.mapRows < this.viewRows) {
         this.viewRows = this.mapRows;
      }

      this.setScriptMode(3);
      return true;
   }

   /**
    * Routes a key press by state. Key codes -1 to -4 act as directions, -5, -6 and 5 confirm, and
    * -7 or 9 go back or open the main menu. Menu states pass the key to their menu first, then
    * choose the next state from the key and from confirmMenu's caption or returnState.
    */
   public final void keyPressed(int keyCode) {
      if (this.inputLocked) {
         return;
      }

      // Code 9 opens the main menu from walking before the switch, as -7 does inside it.
      if (this.state == 101 && keyCode == 9) {
         this.mainMenu.reset();
         this.state = 106;
         return;
      }

      switch (this.state) {
         case 101:
            switch (keyCode) {
               case -7:
                  this.mainMenu.reset();
                  this.state = 106;
                  break;
               case -6:
               case -5:
               case KEY_NUM5:
                  // isBlocked returns false when something is in front of the role. A false result
                  // with blockedFlag clear means a sprite or the map's edge was hit, and npcIndex
                  // names the sprite or is -1. A false result with blockedFlag set means a map
                  // cell was hit, and blockedCell names that cell. Nothing starts while a script
                  // runs.
                  if (!this.isBlocked(role) && this.state != 109 && scriptMode == 5) {
                     if (!this.blockedFlag) {
                        if (this.getNpc(this.npcIndex) != null) {
                           this.getNpc(this.npcIndex).turn(role.direction);
                           this.loadScript(this.getNpc(this.npcIndex).script);
                           this.setScriptMode(3);
                        }
                     } else if (this.blockedCell >= 0 && this.blockedCell < this.mapCols * this.mapRows && cellScripts[this.blockedCell] != null) {
                        System.out.println("nextCellID");
                        this.loadScript("/" + cellScripts[this.blockedCell]);
                        this.setScriptMode(3);
                     }
                  }
                  break;
               case -4:
               case KEY_NUM6:
                  this.keyRight = true;
                  break;
               case -3:
               case KEY_NUM4:
                  this.keyLeft = true;
                  break;
               case -2:
               case KEY_NUM8:
                  this.keyDown = true;
                  break;
               case -1:
               case KEY_NUM2:
                  this.keyUp = true;
                  break;
               case KEY_STAR:
                  // '*' starts counting update ticks in holdCount, and pollKeys adds one per tick
                  // while it is held.
                  this.holdCount = 0;
                  this.fireHeld = true;
                  break;
               case KEY_NUM0:
                  // 0 pressed after '*' was held more than 20 ticks adds holdCount * 10 money, so
                  // 25 ticks gives 250.
                  if (this.holdCount > 20) {
                     this.addMoney(this.holdCount * 10, true);
                  }
                  break;
               case KEY_NUM1:
                  // 1 pressed after more than 10 ticks adds holdCount % 100 to attack and defense,
                  // so 130 ticks adds 30 to each.
                  if (this.holdCount > 10) {
                     role.attack = role.attack + this.holdCount % 100;
                     role.defense = role.defense + this.holdCount % 100;
                  }
                  break;
               default:
                  break;
            }

            // The press moves the role one step at once through pollKeys, and holdCount is cleared
            // after every press in this state, so the '*' count has to build up again.
            this.pollKeys();
            this.holdCount = 0;
            return;
         case 102:
            if (keyCode != -6 && keyCode != KEY_NUM5 && keyCode != -5) {
               break;
            }

            this.messageScroll++;
            if (this.messageScroll >= messageLines.length - 1) {
               this.setScriptMode(3);
               this.state = 101;
               return;
            }
            break;
         case 104:
            // Any key ends a timed hint early and resumes the script.
            this.setScriptMode(3);
            return;
         case 106:
            this.mainMenu.handleKey(keyCode);
            if (keyCode != -7 && keyCode != 9) {
               break;
            }

            this.state = 101;
            return;
         case 107:
            if (keyCode != -7 && keyCode != -6 && keyCode != KEY_NUM5 && keyCode != -5 && keyCode != 9) {
               break;
            }

            this.state = 101;
            return;
         case 108:
            this.systemMenu.handleKey(keyCode);
            // A choice that shows a message has left this state, and keeps the one it set.
            if (keyCode != -7 && keyCode != 9 && keyCode != -5 || this.state != 108) {
               break;
            }

            this.state = 101;
            return;
         case 109:
            // Fight keys reach the menu only while it is active, which is between animation
            // phases.
            if (this.fightMenu.active) {
               this.fightMenu.handleKey(keyCode);
               return;
            }
            break;
         case 110:
            this.tradeMenu.handleKey(keyCode);
            if (keyCode != -7 && keyCode != 9) {
               break;
            }

            this.state = 101;
            return;
         case 111:
            this.shopMenu.handleKey(keyCode);
            // Keeps the caption on the description of the goods under the cursor.
            this.shopMenu.caption = GameResources.goodsDescriptions[this.shopMenu.getSelected()];
            if (keyCode == -7 || keyCode == 9) {
               this.state = 110;
            }

            // A confirm opens the prompt with the buy caption; keyPressed, onMenuEvent and paint
            // all test that caption to know what is being confirmed.
            if (keyCode != -6 && keyCode != KEY_NUM5 && keyCode != -5 || this.state != 111) {
               break;
            }

            this.confirmMenu.caption = "是否购买";
            this.confirmMenu.reset();
            this.state = 113;
            return;
         case 112:
            this.sellMenu.handleKey(keyCode);
            if (keyCode == -7 || keyCode == 9) {
               this.state = 101;
            }

            // Selling needs at least one item; the back keys return straight to walking, not to
            // the trade menu.
            if (keyCode != KEY_NUM5 && keyCode != -6 && keyCode != -5 || goodsList.size() <= 0) {
               break;
            }

            this.confirmMenu.caption = "是否售出";
            this.confirmMenu.reset();
            this.state = 113;
            break;
         // 113 confirms on the map and 116 in a fight; a back key returns to the list that the
         // caption names.
         case 113:
         case 116:
            this.confirmMenu.handleKey(keyCode);
            if (keyCode != -7 && keyCode != 9) {
               break;
            }

            if (this.confirmMenu.caption.compareTo("是否购买") == 0) {
               this.state = 111;
               return;
            }

            if (this.confirmMenu.caption.compareTo("是否售出") == 0) {
               this.state = 112;
               return;
            }

            if (this.confirmMenu.caption.compareTo("是否使用") == 0) {
               if (this.returnState == 109) {
                  this.state = 115;
                  return;
               }

               this.state = 114;
               return;
            }
            break;
         case 114:
         case 115:
            this.selectMenu.handleKey(keyCode);
            // Descriptions are shown only outside fights, where the item list is the tall list
            // built by buildGoodsMenu(0).
            if (this.selectMenu.getSelected() >= 0 && this.returnState != 109) {
               this.selectMenu.caption = GameResources.goodsDescriptions[this.goodsIdAt(this.selectMenu.getSelected())];
            }

            if (keyCode == -7 || keyCode == 9) {
               if (this.returnState == 109) {
                  this.state = 109;
               } else {
                  this.state = 101;
               }
            }

            // A confirm on a non-empty list asks whether to use the item; state 116 keeps the
            // fight screen drawn behind the prompt.
            if (keyCode != KEY_NUM5 && keyCode != -6 && keyCode != -5 || this.selectMenu.items.length <= 0) {
               break;
            }

            this.confirmMenu.caption = "是否使用";
            this.confirmMenu.reset();
            if (this.returnState == 109) {
               this.state = 116;
               return;
            }

            this.state = 113;
            return;
         case 117:
            this.giftMenu.handleKey(keyCode);
            if (keyCode != -7 && keyCode != 9 && keyCode != -5 || this.state != 117) {
               break;
            }

            this.state = 101;
            return;
         default:
            break;
      }
   }

   public final void keyReleased(int keyCode) {
      if (this.inputLocked) {
         return;
      }

      switch (keyCode) {
         case -4:
         case KEY_NUM6:
            this.keyRight = false;
            break;
         case -3:
         case KEY_NUM4:
            this.keyLeft = false;
            return;
         case -2:
         case KEY_NUM8:
            this.keyDown = false;
            return;
         case -1:
         case KEY_NUM2:
            this.keyUp = false;
            return;
         case KEY_STAR:
            this.fireHeld = false;
            return;
         default:
            break;
      }
   }

   /**
    * Lists goodsList as a menu. Mode 0 is the tall item list with a description caption, mode 1
    * adds the selling price, and mode 2 is a compact grid of two rows and three columns for
    * fights. Each name is the first '-' field of the shop entry, so a goods id of price 50 in mode
    * 1 reads "name-25元".
    */
   public final Menu buildGoodsMenu(int mode) {
      String[] names = new String[goodsList.size()];

      for (int i = 0; i < names.length; i++) {
         int goodsId = this.goodsIdAt(i);
         names[i] = MiscUtil.splitField(GameResources.shopItems[goodsId], 1, "-").trim();
         if (mode == 1) {
            names[i] = names[i] + "-" + this.goodsPrice(goodsId) / 2 + "元";
         }
      }

      // At most five rows are visible at once.
      int rows = names.length;
      if (rows > 5) {
         rows = 5;
      }

      Menu menu;
      if (mode == 2) {
         menu = new Menu(names, 0, 88, 2, 3);
         menu.width = 40;
         menu.showBorder = false;
         menu.textOffset = -9;
      } else {
         menu = new Menu(names, iApp.screenWidth / 2 - 50, 15, rows, 1);
         menu.width = 100;
         menu.caption = "没有任何物品";
         if (names.length > 0 && mode != 2) {
            menu.caption = GameResources.goodsDescriptions[this.goodsIdAt(0)];
         }
      }

      menu.reset();
      return menu;
   }

   /**
    * Receives a choice from any menu; the source selects the handler, and index is the chosen row,
    * except that the gift handler reads giftMenu.getSelected().
    */
   public final void onMenuEvent(Object source, int event, int index) {
      if (source == this.giftMenu) {
         // Row n grants goods id n, once ActivationManager.sendActivationSms returns true: five
         // each of ids 0 and 1, two of id 2, one each of ids 3 to 9. shopMode is 2 here, so
         // addGoods adds them without charging, subject to the 30-item limit.
         switch (this.giftMenu.getSelected()) {
            case 0:
               if (ActivationManager.sendActivationSms("YOUR_BILLING_CODE")) {
                  this.showTimedText("得到5个奶酪", 1000);

                  for (int i = 0; i < 5; i++) {
                     this.addGoods(0, false);
                  }
               }
               break;
            case 1:
               if (ActivationManager.sendActivationSms("YOUR_BILLING_CODE")) {
                  this.showTimedText("得到5个汉堡", 1000);

                  for (int i = 0; i < 5; i++) {
                     this.addGoods(1, false);
                  }
               }
               break;
            case 2:
               if (ActivationManager.sendActivationSms("YOUR_BILLING_CODE")) {
                  this.showTimedText("得到2个火腿", 1000);

                  for (int i = 0; i < 2; i++) {
                     this.addGoods(2, false);
                  }
               }
               break;
            case 3:
               if (ActivationManager.sendActivationSms("YOUR_BILLING_CODE")) {
                  this.showTimedText("得到圣水1个", 1000);
                  this.addGoods(3, false);
               }
               break;
            case 4:
               if (ActivationManager.sendActivationSms("YOUR_BILLING_CODE")) {
                  this.showTimedText("得到回城符1个", 1000);
                  this.addGoods(4, false);
               }
               break;
            case 5:
               if (ActivationManager.sendActivationSms("YOUR_BILLING_CODE")) {
                  this.showTimedText("得到魔剑符1个", 1000);
                  this.addGoods(5, false);
               }
               break;
            case 6:
               if (ActivationManager.sendActivationSms("YOUR_BILLING_CODE")) {
                  this.showTimedText("得到镇山符1个", 1000);
                  this.addGoods(6, false);
               }
               break;
            case 7:
               if (ActivationManager.sendActivationSms("YOUR_BILLING_CODE")) {
                  this.showTimedText("得到霹雳符1个", 1000);
                  this.addGoods(7, false);
               }
               break;
            case 8:
               if (ActivationManager.sendActivationSms("YOUR_BILLING_CODE")) {
                  this.showTimedText("得到日月符1个", 1000);
                  this.addGoods(8, false);
               }
               break;
            case 9:
               if (ActivationManager.sendActivationSms("YOUR_BILLING_CODE")) {
                  this.showTimedText("得到必杀符1个", 1000);
                  this.addGoods(9, false);
               }
               break;
            default:
               break;
         }
         return;
      }

      if (source == this.mainMenu) {
         switch (index) {
            case 0:
               // Rebuilds each status row from its label and the current value before status state
               // 107 is shown.
               this.statusMenu.items[0] = GameResources.statLabels[0] + role.level;
               this.statusMenu.items[1] = GameResources.statLabels[1] + role.hp;
               this.statusMenu.items[2] = GameResources.statLabels[2] + role.money;
               this.statusMenu.items[3] = GameResources.statLabels[3] + role.exp;
               this.statusMenu.items[4] = GameResources.statLabels[4] + GameResources.swordNames[this.weaponId];
               this.statusMenu.items[5] = GameResources.statLabels[5] + role.attack;
               this.statusMenu.items[6] = GameResources.statLabels[6] + role.defense;
               this.state = 107;
               break;
            case 1:
               // Rebuilds the item list from goodsList; returnState 114 marks use outside a fight,
               // which useGoods checks.
               this.selectMenu = this.buildGoodsMenu(0);
               this.returnState = 114;
               this.state = 114;
               break;
            case 2:
               this.systemMenu.reset();
               this.refreshSettingsText();
               this.state = 108;
               break;
            default:
               break;
         }

         return;
      }

      if (source == this.systemMenu) {
         switch (index) {
            case 0:
               this.saveGame();
               break;
            case 1:
               this.loadGame();
               break;
            case 2:
               if (GameScreen.musicEnabled == 1) {
                  iApp.screen.setMusicEnabled(false);
               } else {
                  iApp.screen.setMusicEnabled(true);
               }

               this.refreshSettingsText();
               break;
            case 3:
               if (GameScreen.vibrateEnabled == 1) {
                  iApp.screen.setVibrateEnabled(false);
               } else {
                  iApp.screen.setVibrateEnabled(true);
               }

               this.refreshSettingsText();
               break;
            case 4:
               // Frees the map data and hands control to the screen's returnToMenu.
               releaseResources();
               break;
            default:
               break;
         }

         return;
      }

      if (source == this.fightMenu) {
         switch (index) {
            // Attack rolls damage both ways, then plays phase 152, which leads through 153 (NPC
            // hit) and 154 (NPC attacks) to 155 (role hit).
            case 0:
               this.prepareFight(0);
               this.startAnim(152);
               break;
            // Defend rolls no player attack and a higher share of the role's defense, and starts
            // at phase 154, so only the NPC strikes.
            case 1:
               this.prepareFight(1);
               this.startAnim(154);
               break;
            // Opens the item list, the compact grid in a fight; prepareFight(1) sets damageToRole
            // for the NPC's counterattack after the item is used.
            case 2:
               this.prepareFight(1);
               if (this.state == 109) {
                  this.selectMenu = this.buildGoodsMenu(2);
               } else {
                  this.selectMenu = this.buildGoodsMenu(0);
               }

               this.returnState = 109;
               this.state = 115;
               break;
            // Ends the encounter without damage and returns to walking, turning the NPC; the NPC
            // stays on the map.
            case 3:
               if (this.getNpc(this.npcIndex).direction == role.direction) {
                  this.getNpc(this.npcIndex).turn(role.direction);
               } else {
                  this.getNpc(this.npcIndex).setDirection(role.direction);
               }

               this.state = 101;
               break;
            default:
               break;
         }

         return;
      }

      if (source == this.tradeMenu) {
         switch (index) {
            case 0:
               // Buying is offered only when shopMode is 0; in mode 1 only the sell row does
               // anything.
               if (shopMode == 0) {
                  this.shopMenu.reset();
                  this.shopMenu.caption = GameResources.goodsDescriptions[0];
                  this.state = 111;
               }
               break;
            case 1:
               this.sellMenu = this.buildGoodsMenu(1);
               this.sellMenu.setListener(this);
               this.sellMenu.caption = "售出物品";
               this.state = 112;
               break;
            default:
               break;
         }

         return;
      }

      if (source == this.confirmMenu) {
         // Either answer returns to the shop list; yes buys through addGoods, which charges the
         // price and refuses when the money is short.
         if (this.confirmMenu.caption.compareTo("是否购买") == 0) {
            this.state = 111;
            if (index == 0) {
               // The shopMenu row index is used directly as the goods id, so the shop list must
               // follow the GameResources.shopPrices order.
               this.addGoods(this.shopMenu.getSelected(), false);
               return;
            }
         } else if (this.confirmMenu.caption.compareTo("是否售出") == 0) {
            // Yes removes the item, rebuilds the list and pays half the price; the cursor stays on
            // its row or moves to the new last row, so selling the last of 4 items with the cursor
            // on row 3 leaves it on row 2.
            if (index == 0) {
               int selected = this.sellMenu.getSelected();
               int goodsId = this.goodsIdAt(selected);
               if (goodsId >= 0) {
                  goodsList.removeElementAt(selected);
                  int cursor = this.sellMenu.cursor;
                  this.sellMenu = this.buildGoodsMenu(1);
                  if (cursor > this.sellMenu.items.length - 1) {
                     this.sellMenu.cursor = cursor - 1;
                  } else {
                     this.sellMenu.cursor = cursor;
                  }

                  this.sellMenu.setListener(this);
                  this.sellMenu.caption = "售出物品";
                  role.money = role.money + this.goodsPrice(goodsId) / 2;
               }
            }

            this.state = 112;
         } else if (this.confirmMenu.caption.compareTo("是否使用") == 0) {
            // When useGoods refuses, it has already switched to its hint state, so this return
            // skips restoring returnState.
            int goodsId = -1;
            int selected;
            if (index == 0 && (selected = this.selectMenu.getSelected()) >= 0) {
               goodsId = this.goodsIdAt(selected);
               if (!this.useGoods(goodsId)) {
                  return;
               }

               goodsList.removeElementAt(selected);
               int cursor = this.selectMenu.cursor;
               this.selectMenu = this.buildGoodsMenu(0);
               if (cursor > this.selectMenu.items.length - 1) {
                  this.selectMenu.cursor = cursor - 1;
               } else {
                  this.selectMenu.cursor = cursor;
               }

               this.selectMenu.setListener(this);
               if (goodsList.size() > 0) {
                  this.selectMenu.caption = GameResources.goodsDescriptions[this.goodsIdAt(0)];
               } else {
                  this.selectMenu.caption = "没有任何物品";
               }
            }

            // In a fight, healing items (ids below 4) let the NPC strike back at once, and attack
            // items above 4 play their effect first; id 4 starts the return script instead.
            this.state = this.returnState;
            if (this.state == 109 && goodsId > -1) {
               if (goodsId < 4) {
                  this.startAnim(154);
                  return;
               }

               if (goodsId > 4) {
                  this.usedGoodsId = goodsId;
                  this.startAnim(156);
               }
            }
         }
      }
   }

   /**
    * Caps HP at maxHp: hp 80 of 100 plus 30 gives 100.
    */
   public final void addHp(int amount) {
      role.hp += amount;
      if (role.hp > role.maxHp) {
         role.hp = role.maxHp;
      }
   }

   /**
    * Rolls one exchange. Attack (action 0) scales the role's attack by 80 to 119 percent and
    * enemyDefense by 40 to 59 percent of the role's defense; defend (action 1) sets playerAttack
    * to 0 and enemyDefense to 80 to 99 percent. The NPC's attack is scaled by 80 to 129 percent
    * and its defense by 40 to 59 percent. For example, role attack 50 at 100 percent against NPC
    * defense 20 at 50 percent deals 40, and a negative result becomes 0 to 9.
    */
   public final void prepareFight(int action) {
      if (action == 1) {
         this.playerAttack = 0;
         this.enemyDefense = role.defense * (80 + Math.abs(iApp.random.nextInt()) % 20) / 100;
      } else {
         this.playerAttack = role.attack * (80 + Math.abs(iApp.random.nextInt()) % 40) / 100;
         this.enemyDefense = role.defense * (40 + Math.abs(iApp.random.nextInt()) % 20) / 100;
      }

      this.enemyAttack = this.getNpc(this.npcIndex).attack * (80 + Math.abs(iApp.random.nextInt()) % 50) / 100;
      this.playerDefense = this.getNpc(this.npcIndex).defense * (40 + Math.abs(iApp.random.nextInt()) % 20) / 100;
      this.damageToEnemy = this.playerAttack - this.playerDefense;
      this.damageToRole = this.enemyAttack - this.enemyDefense;
      if (this.damageToEnemy < 0) {
         this.damageToEnemy = Math.abs(iApp.random.nextInt() % 10);
      }

      if (this.damageToRole < 0) {
         this.damageToRole = Math.abs(iApp.random.nextInt() % 10);
      }
   }

   /**
    * Applies one item and reports whether it was used: ids 0 to 3 heal 30, 60, 100 or to full, id
    * 4 queues /Return.spt, and ids 5 to 9 set damageToEnemy to 300, 400, 500, 650 or 999. Because
    * only phase 153 applies that damage, ids above 4 are refused outside fights.
    */
   public final boolean useGoods(int goodsId) {
      if (this.returnState == 114 && goodsId > 4) {
         this.showTimedText("此物品必须在战斗中才能使用！", 1500);
         return false;
      }

      switch (goodsId) {
         case 0:
            this.addHp(30);
            break;
         case 1:
            this.addHp(60);
            break;
         case 2:
            this.addHp(100);
            break;
         case 3:
            this.addHp(role.maxHp);
            break;
         case 4:
            this.loadScript("/Return.spt");
            this.setScriptMode(3);
            break;
         case 5:
            this.damageToEnemy = 300;
            break;
         case 6:
            this.damageToEnemy = 400;
            break;
         case 7:
            this.damageToEnemy = 500;
            break;
         case 8:
            this.damageToEnemy = 650;
            break;
         case 9:
            this.damageToEnemy = 999;
            break;
         default:
            break;
      }

      return true;
   }

   /**
    * Starts a phase: repaints, sets animPhase, clears stateTimer and prepares the flags that the
    * phase draws with; update then calls updateAnim each tick until endAnim runs.
    */
   public final void startAnim(int phase) {
      this.repaintNow();
      animPhase = phase;
      this.stateTimer = 0;
      this.animating = true;
      switch (phase) {
         case 150:
            this.inputLocked = true;
            // keyReleased ignores releases while input is locked, so held keys are let go here.
            this.keyUp = this.keyDown = this.keyLeft = this.keyRight = this.fireHeld = false;
            return;
         case 151:
            this.panelOffsetY = 0;
            // Puts the menu just below the screen so that phase 151 can slide it up.
            this.fightMenu.y = iApp.screenHeight + 8;
            this.fightMenu.active = false;
            return;
         case 152:
            this.fightMenu.active = false;
            this.flashShow = true;
            return;
         case 153:
            this.hitTimer = 0;
            this.hitShow = true;
            GameScreen.vibrate();
            return;
         case 154:
            this.hitShow = false;
            this.flashShow = false;
            this.fightMenu.active = false;
            this.attackTimer = 3;
            this.attackShow = true;
            return;
         case 155:
            this.roleHitTimer = 0;
            this.roleHitShow = true;
            GameScreen.vibrate();
            return;
         case 156:
            this.useItemShow = true;
            this.hitCount = 0;
            // Phase 156 passes straight on to 152, so 156 is never the running phase; paintFight
            // ends it by calling endAnim(156) when the effect is done.
            this.startAnim(152);
            return;
         case 157:
            this.deathBlink = 0;
            this.fightMenu.active = false;
            // updateAnim then moves the hidden menu down 8 pixels per tick until it leaves the
            // screen.
            break;
         default:
            break;
      }
   }

   public final void repaintNow() {
      iApp.screen.repaint();
      iApp.screen.serviceRepaints();
   }

   public final void repaintRegion(int x, int y, int width, int height) {
      iApp.screen.repaint(x, y, width, height);
      iApp.screen.serviceRepaints();
   }

   /**
    * Advances the running phase by one tick and repaints only the area it changes; each phase
    * calls endAnim when its counter runs out.
    */
   public final void updateAnim() {
      this.stateTimer++;
      switch (animPhase) {
         case 150:
            // Phase 150 moves the map offset by scrollStep each tick until scrollX and scrollY
            // reach 0. Its total movement is -scrollX and -scrollY pixels. For example, (32, 0, 4)
            // scrolls 32 pixels in 8 ticks.
            if (this.scrollX > 0) {
               this.scrollX -= this.scrollStep;
               this.mapOffsetX -= this.scrollStep;
            }

            if (this.scrollX < 0) {
               this.scrollX += this.scrollStep;
               this.mapOffsetX += this.scrollStep;
            }

            if (this.scrollY > 0) {
               this.scrollY -= this.scrollStep;
               this.mapOffsetY -= this.scrollStep;
            }

            if (this.scrollY < 0) {
               this.scrollY += this.scrollStep;
               this.mapOffsetY += this.scrollStep;
            }

            if (this.scrollX == 0 && this.scrollY == 0) {
               this.endAnim(150);
            }

            this.repaintNow();
            return;
         case 151:
            // The panel opens in four steps of 5; then the menu rises 8 pixels per tick, and
            // starting from screenHeight + 8 it takes eight moves to pass screenHeight - 50, after
            // which the phase ends on the next tick.
            if (this.panelOffsetY < 20) {
               this.panelOffsetY += 5;
               this.repaintRegion(4, 25, iApp.screenWidth, 90);
               return;
            }

            if (this.fightMenu.y < iApp.screenHeight - 50) {
               this.endAnim(151);
            } else {
               this.fightMenu.y = this.fightMenu.y - 8;
            }

            this.repaintRegion(0, 115, iApp.screenWidth, 45);
            return;
         case 152:
            // The post-increment test ends the flash on its fourth tick, when the counter reaches
            // 3.
            if (this.frameCounter++ > 2) {
               this.endAnim(152);
            }

            // While an item effect shows, the whole screen is repainted, because paintFight
            // advances the effect during paint.
            if (this.useItemShow) {
               this.repaintNow();
               return;
            }

            this.repaintRegion(20, 65, iApp.screenWidth, 50);
            return;
         case 153:
            // The hit shake lasts four ticks, hitTimer 0 to 3.
            if (this.hitTimer++ >= 3) {
               this.endAnim(153);
            }

            this.repaintRegion(20, 65, iApp.screenWidth, 50);
            return;
         case 154:
            // The lunge lasts from attackTimer 3 to attackTimer 8.
            if (this.attackTimer++ >= 8) {
               this.endAnim(154);
            }

            this.repaintRegion(20, 65, 80, 50);
            return;
         case 155:
            if (this.roleHitTimer++ >= 3) {
               this.endAnim(155);
            }

            this.repaintRegion(20, 65, iApp.screenWidth, 50);
            return;
         case 157:
            this.deathBlink++;
            this.fightMenu.y = this.fightMenu.y + 8;
            if (this.fightMenu.y >= iApp.screenHeight) {
               this.endAnim(157);
            }

            this.repaintRegion(0, 65, iApp.screenWidth, 95);
            break;
         default:
            break;
      }
   }

   /**
    * Ends a phase and starts the next: 152 goes to 153 unless an item effect follows; 153 applies
    * damageToEnemy and goes to 157 on a kill or 154 otherwise; 154 goes to 155; 155 applies
    * damageToRole and goes to 157 or reactivates the menu. Ending 150 unlocks input and resumes
    * the script.
    */
   public final void endAnim(int phase) {
      this.animating = false;
      animPhase = -1;
      this.stateTimer = 0;
      switch (phase) {
         case 150:
            this.inputLocked = false;
            this.state = 101;
            this.setScriptMode(3);
            return;
         case 151:
            this.fightMenu.active = true;
            return;
         case 152:
            this.flashShow = false;
            this.frameCounter = 0;
            if (!this.useItemShow) {
               this.startAnim(153);
               return;
            }
            break;
         case 153:
            this.hitShow = false;
            this.hitTimer = 0;
            // Damage lands when the shake ends, so the health bar drops after the hit animation.
            this.getNpc(this.npcIndex).hp -= this.damageToEnemy;
            if (this.getNpc(this.npcIndex).hp <= 0) {
               this.startAnim(157);
               return;
            }

            this.startAnim(154);
            return;
         case 154:
            this.attackTimer = 0;
            this.attackShow = false;
            this.startAnim(155);
            return;
         case 155:
            this.roleHitTimer = 0;
            this.roleHitShow = false;
            this.fightMenu.active = true;
            // The menu is reactivated before the role's HP is checked; phase 157 hides it again
            // when the role falls.
            role.hp -= this.damageToRole;
            if (role.hp <= 0) {
               this.startAnim(157);
               return;
            }
            break;
         case 156:
            this.useItemShow = false;
            this.hitCount = 0;
            this.startAnim(153);
            return;
         case 157:
            // Either side's defeat leads here; role HP above zero means the NPC lost.
            if (role.hp > 0) {
               int enemyPower = this.getNpc(this.npcIndex).attack;
               // Experience is six tenths of the NPC's attack rounded down to tens, plus a random
               // 0 to four tenths. For example, attack 50 gives 30 plus 0 to 19. An attack below
               // 10 gives 0.
               int expGain = enemyPower / 10 * 6 + Math.abs(iApp.random.nextInt()) % Math.max(1, enemyPower / 10 * 4);
               role.exp = role.exp + expGain;
               addScriptLine("ShowMessage(经验值增加:" + expGain + ",800)");
               // Checked once, so one fight gives at most one level.
               if (role.exp >= this.getExpNeeded()) {
                  this.levelUp();
                  addScriptLine("ShowMessage(升级至:" + role.level + ",800)");
               }

               // Coins are the NPC's attack plus a random part below half of it, so attack 40
               // gives 40 to 59 coins.
               if (Math.abs(iApp.random.nextInt()) % 2 == 1) {
                  int lootPower = this.getNpc(this.npcIndex).attack;
                  int coins = lootPower + Math.abs(iApp.random.nextInt() % Math.max(1, lootPower / 2));
                  this.addMoney(coins, false);
                  addScriptLine("ShowMessage(得到:" + coins + "金币" + ",800)");
               } else if (iApp.random.nextInt() % 2 == 1) {
                  int range = 4;
                  if (iApp.random.nextInt() % 2 == 1) {
                     range = 9;
                  }

                  // range 4 draws a goods id from 0 to 3 and range 9 a goods id from 0 to 8.
                  int goodsId = Math.abs(iApp.random.nextInt()) % range;
                  addScriptLine("ShowMessage(得到:" + GameResources.shopItemNames[goodsId] + ",800)");
                  // the price is credited first so that addGoods can charge it back
                  role.money += this.goodsPrice(goodsId);
                  this.addGoods(goodsId, false);
               }

               // A death script, set by snffs, replaces the current script; without one the NPC is
               // removed from sprites.
               if (this.getNpc(this.npcIndex).hp <= 0) {
                  if (this.getNpc(this.npcIndex).deathScript != null) {
                     this.loadScript(this.getNpc(this.npcIndex).deathScript);
                  } else {
                     this.removeCurrentNpc();
                  }
               }
            } else {
               this.removeCurrentNpc();
               addScriptLine("showMessage(   游戏结束,2000)");
               addScriptLine("over()");
            }

            // Queued lines run from the next update in mode 3.
            this.state = 101;
            this.setScriptMode(3);
            break;
         default:
            break;
      }
   }

   public final void removeCurrentNpc() {
      this.removeNpc(this.npcIndex);
   }

   /**
    * Steps once for each held direction in the order down, up, right, left, so two held keys move
    * twice in a tick and the last call sets the facing.
    */
   public final void pollKeys() {
      if (this.keyDown) {
         this.moveRole(3);
      }

      if (this.keyUp) {
         this.moveRole(1);
      }

      if (this.keyRight) {
         this.moveRole(2);
      }

      if (this.keyLeft) {
         this.moveRole(4);
      }

      if (this.fireHeld) {
         this.holdCount++;
      }
   }

   /**
    * One game tick: runs a script line while the script is active, does the work of the current
    * state, then advances an animation or repaints the whole screen.
    */
   public final void update() {
      this.stepScript();
      switch (this.state) {
         case 101:
            this.pollKeys();

            // Starts at 1 to skip the role, and only NPCs on screen act. A free NPC steps
            // (advanceNpcAnim moves only wandering, movable ones); a blocked wandering NPC rolls a
            // new direction with chance 1; every wandering NPC also rolls with chance 30.
            // isBlocked on an NPC may start its script when it runs into the role.
            for (int i = 1; i < sprites.size(); i++) {
               Actor npc = (Actor) sprites.elementAt(i);
               if (this.isOnScreen(npc)) {
                  if (this.isBlocked(npc)) {
                     this.advanceNpcAnim(npc);
                  } else if (npc.wandering) {
                     this.npcRandomMove(npc, 1);
                  }

                  if (npc.wandering) {
                     this.npcRandomMove(npc, 30);
                  }
               }
            }
            break;
         case 102:
            if (this.scrollTick++ > 3) {
               this.scrollTick = 0;
            }
            break;
         case 103:
            this.loadTick++;
            if (this.loadTick % 5 == 0) {
               loadDots = loadDots + ".";
            }

            this.repaintNow();
            break;
         case 104:
            // waitTick counts milliseconds: an 800 ms hint at a 100 ms frame delay closes after 8
            // ticks.
            this.waitTick += iApp.screen.frameDelay;
            if (this.waitTick >= this.messageDuration) {
               this.waitTick = 0;
               this.setScriptMode(3);
               this.state = 101;
            }
            break;
         default:
            break;
      }

      // If updateAnim ended its phase this tick, the full repaint below still happens.
      if (this.animating) {
         this.updateAnim();
      }

      if (!this.animating) {
         this.repaintNow();
      }
   }

   /**
    * Clears to black, draws the map in every state but loading, then overlays the panel or menus
    * for the state in order, so confirm prompts sit above the list they refer to; the label at the
    * bottom left is drawn last in every state.
    */
   public final void paint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);

      try {
         switch (this.state) {
            case 101:
            case 102:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
               try {
                  if (cellWidth != 0 && cellHeight != 0 && this.state != 103) {
                     // The loops cover the visible cells plus the partly shown row and column; the
                     // bounds test skips cells past the map edge.
                     for (int row = this.getMapViewY(); row < this.getMapViewY() + this.getViewRows(); row++) {
                        for (int col = this.getMapViewX(); col < this.getMapViewX() + this.getViewCols(); col++) {
                           if (row < this.mapRows && col < this.mapCols && row >= 0 && col >= 0) {
                              // A cell value of 0 leaves the background; for /d1.m and /d2.m it is
                              // filled with the black set at the top of paint.
                              if (this.getCellValue(col, row, 0) != 0) {
                                 MiscUtil.drawImage(graphics, cellImages[this.getCellValue(col, row, 0) - 1], col * cellWidth + this.mapOffsetX, row * cellHeight + this.mapOffsetY);
                              } else if (this.mapName.compareTo("/d1.m") == 0 || this.mapName.compareTo("/d2.m") == 0) {
                                 graphics.fillRect(col * cellWidth + this.mapOffsetX, row * cellHeight + this.mapOffsetY, cellWidth, cellHeight);
                              }

                              // Layer 1 of an impassable cell is drawn here, under the actors;
                              // that of a passable cell is drawn after them, so actors pass behind
                              // it.
                              if (!this.isCellPassable(row * this.mapCols + col) && this.getCellValue(col, row, 1) > 0) {
                                 MiscUtil.drawImage(graphics, cellImages[this.getCellValue(col, row, 1) - 1], col * cellWidth + this.mapOffsetX, row * cellHeight + this.mapOffsetY);
                              }
                           }
                        }
                     }

                     // Collects the on-screen actors with their bottom edge, y + height, as depth,
                     // ready for the selection sort below.
                     int[] depths = new int[sprites.size()];
                     int[] order = new int[sprites.size()];
                     int visibleCount = 0;

                     for (int i = 0; i < depths.length; i++) {
                        Actor actor = (Actor) sprites.elementAt(i);
                        if (this.isOnScreen(actor)) {
                           depths[visibleCount] = actor.y + actor.height;
                           order[visibleCount] = i;
                           visibleCount++;
                        }
                     }

                     // sort visible actors by their bottom edge so nearer ones are drawn last
                     for (int i = 0; i < visibleCount - 1; i++) {
                        int minDepth = depths[i];
                        int minOrder = order[i];
                        int minIndex = i;

                        for (int j = i + 1; j < visibleCount; j++) {
                           if (depths[j] < minDepth) {
                              minDepth = depths[j];
                              minOrder = order[j];
                              minIndex = j;
                           }
                        }

                        depths[minIndex] = depths[i];
                        depths[i] = minDepth;
                        order[minIndex] = order[i];
                        order[i] = minOrder;
                     }

                     // Fight states skip map actors, since paintFight draws both fighters itself.
                     if (this.state != 109 && this.state != 115 && this.state != 116) {
                        for (int i = 0; i < visibleCount; i++) {
                           ((Actor) sprites.elementAt(order[i])).paintOnMap(graphics, this.mapOffsetX, this.mapOffsetY);
                        }
                     }

                     for (int row = this.getMapViewY(); row < this.getMapViewY() + this.getViewRows(); row++) {
                        for (int col = this.getMapViewX(); col < this.getMapViewX() + this.getViewCols(); col++) {
                           if (row < this.mapRows && col < this.mapCols && row >= 0 && col >= 0 && this.getCellValue(col, row, 1) != 0 && this.isCellPassable(row * this.mapCols + col)) {
                              MiscUtil.drawImage(graphics, cellImages[this.getCellValue(col, row, 1) - 1], col * cellWidth + this.mapOffsetX, row * cellHeight + this.mapOffsetY);
                           }
                        }
                     }
                  }
               } catch (Exception e) {
               }
               break;
            default:
               break;
         }

         switch (this.state) {
            case 106:
               this.mainMenu.paint(graphics);
               break;
            default:
               break;
         }

         switch (this.state) {
            case 110:
               this.tradeMenu.paint(graphics);
               break;
            case 117:
               this.giftMenu.paint(graphics);
               break;
            default:
               break;
         }

         switch (this.state) {
            case 102: {
               // Icon type 1 raises the box 70 pixels; every y is measured from the screen bottom,
               // so on a 208-pixel screen the title sits at y 136.
               int yShift = 0;
               if (this.messageIconType == 1) {
                  yShift = -70;
               }

               MiscUtil.drawText(graphics, messageTitle, 25, 76 + yShift + 60 + iApp.screenHeight - 208, 255, 255, 255, 0, 0, 0);
               // Looks the speaker up by actor name; when one is found, its first frame is drawn
               // in a 16-pixel box with the clip set to that box.
               int npcId = this.findNpcByName(messageTitle);
               if (npcId >= 0) {
                  Actor npc = this.getNpc(npcId);
                  graphics.setColor(0);
                  graphics.drawRect(3, 75 + yShift + 60 + iApp.screenHeight - 208, 17, 17);
                  graphics.setColor(255, 255, 255);
                  graphics.fillRect(4, 76 + yShift + 60 + iApp.screenHeight - 208, 16, 16);
                  graphics.setClip(4, 76 + yShift + 60 + iApp.screenHeight - 208, 16, 16);
                  int frameIndex = 0 * npc.frameCount;
                  if (frameIndex >= npc.frames.length) {
                     frameIndex = npc.frames.length - 1;
                  }

                  MiscUtil.drawImage(graphics, npc.frames[frameIndex], 4, 76 + yShift + 60 + iApp.screenHeight - 208);
                  graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
               }

               int drawn = 0;

               // At most two lines are drawn, starting at messageScroll.
               for (int line = this.messageScroll; line < messageLines.length; line++) {
                  MiscUtil.drawText(graphics, messageLines[line], 3, 93 + (line - this.messageScroll) * 17 + yShift + 60 + iApp.screenHeight - 208, 0, 0, 0, 255, 255, 255);
                  if (++drawn >= 2) {
                     break;
                  }
               }

               MiscUtil.drawImage(graphics, downArrowImage, 60, 119 + yShift + this.scrollTick + 60 + iApp.screenHeight - 208);
               break;
            }
            case 103: {
               graphics.setColor(0);
               graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
               graphics.setColor(255, 255, 255);
               graphics.setFont(GameScreen.largeFont);
               // Centres each line with MiscUtil.stringWidth, so 100-pixel text on a 176-pixel
               // screen starts at x 38.
               int titleX = (iApp.screenWidth - MiscUtil.stringWidth("进入" + gameTitle)) / 2;
               // The anchor is the top left, so x is the left edge of the centred text.
               graphics.drawString("进入" + gameTitle, titleX, 50, Graphics.TOP | Graphics.LEFT);
               int loadingX = (iApp.screenWidth - MiscUtil.stringWidth("正在加载" + loadDots)) / 2;
               graphics.setFont(GameScreen.largeFont);
               graphics.drawString("正在加载" + loadDots, loadingX, 90, Graphics.TOP | Graphics.LEFT);
               break;
            }
            case 104:
               this.messageMenu.paint(graphics);
               break;
            case 107:
               this.statusMenu.paint(graphics);
               break;
            case 108:
               this.systemMenu.paint(graphics);
               break;
            case 109:
            case 115:
            case 116:
               this.paintFight(graphics);
               break;
            case 111:
               this.shopMenu.paint(graphics);
               MiscUtil.drawText(graphics, "剩余金币:" + role.money, 2, 1, 255, 255, 255, 0, 0, 0);
               break;
            case 112:
               this.sellMenu.paint(graphics);
               break;
            default:
               break;
         }

         switch (this.state) {
            case 114:
            case 115:
            case 116:
               this.selectMenu.paint(graphics);
               break;
            default:
               break;
         }

         // The list under the prompt is chosen by the same captions that keyPressed tests, then
         // the prompt is drawn on top.
         switch (this.state) {
            case 113:
            case 116:
               if (this.confirmMenu.caption.compareTo("是否购买") == 0) {
                  this.shopMenu.paint(graphics);
                  MiscUtil.drawText(graphics, "剩余金币:" + role.money, 2, 1, 255, 255, 255, 0, 0, 0);
               } else if (this.confirmMenu.caption.compareTo("是否售出") == 0) {
                  this.sellMenu.paint(graphics);
               } else if (this.confirmMenu.caption.compareTo("是否使用") == 0) {
                  this.selectMenu.paint(graphics);
               }

               this.confirmMenu.paint(graphics);
               break;
            default:
               break;
         }
      } catch (Exception e) {
      }

      // Drawn in red in every state, after everything else.
      graphics.setColor(255, 0, 0);
      graphics.setFont(GameScreen.smallFont);
      graphics.drawString("菜单", 3, iApp.screenHeight - 26, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws the fight: a gradient panel whose clip opens as panelOffsetY grows, the fighters with
    * shake or lunge offsets for the phase, names and health bars between animations, then either
    * the item effect or the fight menu. offsetX and offsetY centre a 176 by 220 layout on larger
    * screens.
    */
   public final void paintFight(Graphics graphics) {
      int offsetY = (iApp.screenHeight - 220) / 2;
      int offsetX = (iApp.screenWidth - 176) / 2;
      int shake = 0;
      graphics.setClip(iApp.screenWidth / 2 - this.panelOffsetY * 2 - 20 + 15, 74 - this.panelOffsetY + 25 + offsetY, this.panelOffsetY * 5 + 15 + offsetX, this.panelOffsetY * 2 + offsetY);

      int line;
      // Twenty-four lines, each darker and two pixels wider than the last, form the panel; the
      // line after them is drawn black as its edge.
      for (line = 0; line < 24; line++) {
         graphics.setColor(116 - line * 5, 165 - line * 2, 100 - line * 4);
         graphics.drawLine(27 - line + 15, 62 + line + 25 + offsetY, 100 + line + 15 + offsetX, 62 + line + 25 + offsetY);
      }

      graphics.setColor(0);
      graphics.drawLine(27 - line + 15, 62 + line + 25 + offsetY, 100 + line + 15 + offsetX, 62 + line + 25 + offsetY);
      graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
      if (this.panelOffsetY >= 20) {
         if (this.flashShow) {
            MiscUtil.drawImage(graphics, flashImage, 92 + offsetX, 77 + offsetY);
         } else if (this.roleHitShow) {
            // shake is 3 minus the timer, negated on odd ticks, giving 3, -2, 1 and 0 over a
            // four-tick hit.
            shake = 3 - this.roleHitTimer;
            if (this.roleHitTimer % 2 == 1) {
               shake = -shake;
            }

            role.paintAt(graphics, shake + offsetX, 0 + offsetY);
            // The damage number rises 2 pixels per tick of the shake.
            MiscUtil.drawText(graphics, "-" + this.damageToRole, 105 + offsetX, 45 - this.roleHitTimer * 2 + 25 + offsetY, 0, 0, 0, 255, 255, 255);
         } else {
            role.paint(graphics);
         }

         if (this.hitShow) {
            shake = 3 - this.hitTimer;
            if (this.hitTimer % 2 == 1) {
               shake = -shake;
            }

            this.getNpc(this.npcIndex).paintAt(graphics, shake + offsetX, 0 + offsetY);
            MiscUtil.drawText(graphics, "-" + this.damageToEnemy, 35 + offsetX, 45 - this.hitTimer * 2 + 25 + offsetY, 0, 0, 0, 255, 255, 255);
         } else if (this.attackShow && this.attackTimer >= 6) {
            if (this.getNpc(this.npcIndex).hp > 0) {
               // attackTimer 6, 7 and 8 move the NPC 20, 40 and 60 pixels toward the role.
               this.getNpc(this.npcIndex).paintAt(graphics, (this.attackTimer - 5) * 20 + offsetX, 0 + offsetY);
            }
         } else if (this.getNpc(this.npcIndex).hp < 0 && this.deathBlink % 2 == 1 || this.getNpc(this.npcIndex).hp > 0) {
            this.getNpc(this.npcIndex).paint(graphics);
         }
      }

      if (!this.flashShow && !this.hitShow && !this.attackShow && !this.roleHitShow) {
         MiscUtil.drawText(graphics, this.getNpc(this.npcIndex).name, 15, this.panelOffsetY - 15 + 25, 255, 255, 255, 0, 0, 0);
         MiscUtil.drawText(graphics, role.name, iApp.screenWidth / 2 + 5 + 10, this.panelOffsetY - 15 + 25, 255, 255, 255, 0, 0, 0);
         MiscUtil.drawImage(graphics, heartImage, 15, this.panelOffsetY + 3 + 25);
         MiscUtil.drawImage(graphics, heartImage, iApp.screenWidth / 2 + 5 + 10, this.panelOffsetY + 3 + 25);
         graphics.setColor(0);
         if (this.panelOffsetY >= 20) {
            // Bars use tenths of HP, and the black line marks health lost: full HP gives a gap of
            // 0 and a line from 68 to 68, while 45 of 100 gives bar 4, gap 18 and a line from 50
            // to 68.
            int enemyBar = this.getNpc(this.npcIndex).hp * 10 / this.getNpc(this.npcIndex).maxHp;
            if (enemyBar < 0) {
               enemyBar = 0;
            }

            int enemyGap = 30 - enemyBar * 3;
            int roleBar = role.hp * 10 / role.maxHp;
            if (roleBar < 0) {
               roleBar = 0;
            }

            int roleGap = 30 - roleBar * 3;
            graphics.drawLine(56 - enemyGap + 2 + 10, 53, 68, 53);
            graphics.drawLine(121 - roleGap + 25 + 10 + offsetX, 53, 156 + offsetX, 53);
         }
      }

      if (this.useItemShow) {
         System.out.print("fightUseGoodsID" + this.usedGoodsId);
         // The effect advances once per paint, not per tick, and ends phase 156 itself: ids 5 and
         // 7 after 12 frames, id 6 after 10, id 8 after 21 and id 9 after 14. Arrows move 10
         // pixels left per frame.
         switch (this.usedGoodsId) {
            case 5:
               MiscUtil.drawImage(graphics, arrowImage, 80 - this.hitCount * 10 + offsetX, 40 + offsetY);
               MiscUtil.drawImage(graphics, arrowImage, 90 - this.hitCount * 10 + offsetX, 50 + offsetY);
               MiscUtil.drawImage(graphics, arrowImage, 80 - this.hitCount * 10 + offsetX, 60 + offsetY);
               MiscUtil.drawImage(graphics, arrowImage, 90 - this.hitCount * 10 + offsetX, 70 + offsetY);
               MiscUtil.drawImage(graphics, arrowImage, 80 - this.hitCount * 10 + offsetX, 80 + offsetY);
               if (this.hitCount++ > 10) {
                  this.endAnim(156);
               }
               break;
            case 6:
               MiscUtil.drawImage(graphics, slashImage, 0 + offsetX, this.hitCount * 8 + offsetY);
               MiscUtil.drawImage(graphics, slashImage, 15 + offsetX, this.hitCount * 8 - 15 + offsetY);
               MiscUtil.drawImage(graphics, slashImage, 30 + offsetX, this.hitCount * 8 + 10 + offsetY);
               if (this.hitCount++ > 8) {
                  this.endAnim(156);
               }
               break;
            case 7: {
               // One vertical offset per column: odd columns draw spikeImage falling 12 pixels per
               // frame, even columns draw waveImage rising as fast.
               int[] offsets = {23, 45, 49, 11, 54, 23, 26, 27, 8, 39};

               for (int i = 0; i < 10; i++) {
                  if (i % 2 == 1) {
                     MiscUtil.drawImage(graphics, spikeImage, -3 + i * 8 + offsetX, this.hitCount * 12 + offsets[i] + offsetY);
                  } else {
                     MiscUtil.drawImage(graphics, waveImage, 1 + i * 8 + offsetX, 80 - this.hitCount * 12 + offsets[i] + offsetY);
                  }
               }

               if (this.hitCount++ > 10) {
                  this.endAnim(156);
               }
               break;
            }
            case 8: {
               int[] xs = {130, 150, 172, 155, 188, 128, 166, 196, 210, 150};
               int[] ys = {40, 50, 40, 65, 50, 70, 75, 62, 70, 75};
               int[] colors = {0, 1, 1, 1, 0, 1, 1, 0, 0, 1};

               for (int i = 0; i < 10; i++) {
                  if (colors[i] == 0) {
                     graphics.setColor(255, 255, 255);
                  } else {
                     graphics.setColor(126, 140, 245);
                  }

                  // Each circle moves left 10 pixels per frame with up to 9 pixels of random
                  // vertical jitter.
                  graphics.fillArc(xs[i] - this.hitCount * 10 + offsetX, ys[i] + iApp.random.nextInt() % 10 + offsetY, 10, 10, 0, 360);
               }

               if (this.hitCount++ > 19) {
                  this.endAnim(156);
               }
               break;
            }
            case 9:
               for (int i = 0; i < 10; i++) {
                  MiscUtil.drawImage(graphics, flashImage, (10 - this.hitCount) * 15 + iApp.random.nextInt() % 30 + offsetX, (12 - i - this.hitCount) * 25 + offsetY);
               }

               if (this.hitCount++ > 12) {
                  this.endAnim(156);
               }
               break;
            default:
               break;
         }

         return;
      }

      if (!this.flashShow && !this.hitShow && !this.attackShow && !this.roleHitShow) {
         this.fightMenu.paint(graphics);
      }
   }

   /**
    * Returns the actor id, not the vector index, of the first sprite with that name, the role
    * included, or -1; the id is what getNpc expects.
    */
   public final int findNpcByName(String name) {

      for (int i = 0; i < sprites.size(); i++) {
         if (name.compareTo(((Actor) sprites.elementAt(i)).name) == 0) {
            return ((Actor) sprites.elementAt(i)).id;
         }
      }

      return -1;
   }

   /**
    * Turns the role, starts the script of the cell under its box centre when the current script
    * has run its last line, then steps when the way is free or tries to slide round the obstacle.
    */
   public final void moveRole(int direction) {
      role.turn(direction);
      int cellId = this.cellIdAt(role.x + role.boxX + role.boxWidth / 2, role.y + role.boxY + role.boxHeight / 2);
      if (cellScripts[cellId] != null && scriptPos >= scriptLines.size()) {
         System.out.println("roleMove");
         this.loadScript("/" + cellScripts[cellId]);
         this.setScriptMode(3);
      }

      if (this.isBlocked(role)) {
         this.moveRoleDir(direction);
      } else {
         this.stepRole(direction);
      }
   }

   /**
    * Slides the role round a map cell that blocks it, and does nothing when a sprite or the map
    * edge stopped it. If the cell straight ahead of the box centre is passable, the role is nudged
    * toward that cell's edge: right (2) or left (4) for vertical moves, down (3) or up (1) for
    * horizontal ones.
    */
   public final void stepRole(int direction) {
      if (!this.blockedFlag) {
         return;
      }

      int left = role.x + role.boxX;
      int top = role.y + role.boxY;
      int centerX = left + role.boxWidth / 2;
      int centerY = top + role.boxHeight / 2;
      int right = left + role.boxWidth;
      int bottom = top + role.boxHeight;
      switch (direction) {
         case 1:
            if (this.isCellPassable(this.cellIdAt(centerX, top - role.speed))) {
               // With 16-pixel cells and centreX 40, snapX is 32, so role.x 30 nudges right and
               // role.x 34 nudges left.
               int snapX = centerX / cellWidth * cellWidth;
               if (role.x - snapX < 0) {
                  this.moveRoleDir(2);
                  return;
               }

               this.moveRoleDir(4);
               return;
            }
            break;
         case 2:
            if (this.isCellPassable(this.cellIdAt(right + role.speed, centerY))) {
               int snapY = (centerY / cellHeight - 1) * cellHeight;
               if (role.y - snapY < 0) {
                  this.moveRoleDir(3);
                  return;
               }

               this.moveRoleDir(1);
               return;
            }
            break;
         case 3:
            if (this.isCellPassable(this.cellIdAt(centerX, bottom + role.speed * 2))) {
               int snapX = centerX / cellWidth * cellWidth;
               if (role.x - snapX < 0) {
                  this.moveRoleDir(2);
                  return;
               }

               this.moveRoleDir(4);
               return;
            }
            break;
         case 4:
            if (this.isCellPassable(this.cellIdAt(left - role.speed, centerY))) {
               int snapY = (centerY / cellHeight - 1) * cellHeight;
               if (role.y - snapY < 0) {
                  this.moveRoleDir(3);
                  return;
               }

               this.moveRoleDir(1);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Returns true when the actor can take one speed step. Nine points of its collision box at the
    * stepped position (corners, edge midpoints and centre) are tested against impassable cells,
    * then five of them against every other sprite. A touch can start an encounter script as a side
    * effect.
    */
   public final boolean isBlocked(Actor actor) {
      try {
         this.blockedCell = -1;
         this.blockedFlag = false;
         // The stepped x and y are used for the map-edge test, and the stepped box for the cell
         // and sprite tests.
         int boxLeft = actor.x + actor.boxX;
         int boxTop = actor.y + actor.boxY;
         int x = actor.x;
         int y = actor.y;
         switch (actor.direction) {
            case 1:
               boxTop += actor.speed;
               y += actor.speed;
               break;
            case 2:
               boxLeft -= actor.speed;
               x -= actor.speed;
               break;
            case 3:
               boxTop -= actor.speed;
               y -= actor.speed;
               break;
            case 4:
               boxLeft += actor.speed;
               x += actor.speed;
               break;
            default:
               break;
         }

         // A step that would leave the map returns false without setting blockedFlag, so stepRole
         // does not try to slide. For the role it also clears npcIndex.
         if (x >= 0 && y >= 0 && x + actor.width < this.mapCols * cellWidth && y + actor.height < this.mapRows * cellHeight) {
            int cellId = this.cellIdAt(boxLeft + actor.boxWidth / 2, boxTop);
            this.blockedCell = cellId;
            if (!this.isCellPassable(cellId)) {
               this.blockedFlag = true;
               return false;
            }

            this.blockedCell = cellId = this.cellIdAt(boxLeft + actor.boxWidth / 2, boxTop + actor.boxHeight);
            if (!this.isCellPassable(cellId)) {
               this.blockedFlag = true;
               return false;
            }

            this.blockedCell = cellId = this.cellIdAt(boxLeft, boxTop + actor.boxHeight / 2);
            if (!this.isCellPassable(cellId)) {
               this.blockedFlag = true;
               return false;
            }

            this.blockedCell = cellId = this.cellIdAt(boxLeft + actor.boxWidth, boxTop + actor.boxHeight / 2);
            if (!this.isCellPassable(cellId)) {
               this.blockedFlag = true;
               return false;
            }

            this.blockedCell = cellId = this.cellIdAt(boxLeft, boxTop);
            if (!this.isCellPassable(cellId)) {
               this.blockedFlag = true;
               return false;
            }

            this.blockedCell = cellId = this.cellIdAt(boxLeft + actor.boxWidth, boxTop);
            if (!this.isCellPassable(cellId)) {
               this.blockedFlag = true;
               return false;
            }

            this.blockedCell = cellId = this.cellIdAt(boxLeft + actor.boxWidth, boxTop + actor.boxHeight);
            if (!this.isCellPassable(cellId)) {
               this.blockedFlag = true;
               return false;
            }

            this.blockedCell = cellId = this.cellIdAt(boxLeft, boxTop + actor.boxHeight);
            if (!this.isCellPassable(cellId)) {
               this.blockedFlag = true;
               return false;
            }

            this.blockedCell = cellId = this.cellIdAt(boxLeft + actor.boxWidth / 2, boxTop + actor.boxHeight / 2);
            if (!this.isCellPassable(cellId)) {
               this.blockedFlag = true;
               return false;
            }

            int free = 1;

            // free is not reset between sprites; the method returns as soon as one sprite
            // overlaps.
            for (int i = 0; i < sprites.size(); i++) {
               if (!((Actor) sprites.elementAt(i)).equals(actor)) {
                  if (((Actor) sprites.elementAt(i)).contains(boxLeft, boxTop)) {
                     free = 0;
                  } else if (((Actor) sprites.elementAt(i)).contains(boxLeft + actor.boxWidth, boxTop)) {
                     free = 0;
                  } else if (((Actor) sprites.elementAt(i)).contains(boxLeft, boxTop + actor.boxHeight)) {
                     free = 0;
                  } else if (((Actor) sprites.elementAt(i)).contains(boxLeft + actor.boxWidth, boxTop + actor.boxHeight)) {
                     free = 0;
                  } else if (((Actor) sprites.elementAt(i)).contains(boxLeft + actor.boxWidth / 2, boxTop + actor.boxHeight / 2)) {
                     free = 0;
                  }

                  if (free == 0) {
                     // An NPC walking into the role while no script runs and outside a fight
                     // starts its script if it is hostile and alive; resetView prepares the panel
                     // for a fight that script may start.
                     if (!actor.equals(role) && i == 0 && actor.hostile && actor.hp > 0 && scriptMode == 5 && this.state != 109) {
                        this.npcIndex = actor.id;
                        this.resetView();
                        this.loadScript(actor.script);
                        this.setScriptMode(3);
                     }

                     // When the role bumps a sprite, npcIndex records it for the talk key, and a
                     // hostile one starts its script at once.
                     if (actor.equals(role)) {
                        this.npcIndex = ((Actor) sprites.elementAt(i)).id;
                        if (this.getNpc(this.npcIndex) != null && this.state != 109 && this.getNpc(this.npcIndex).hostile) {
                           this.resetView();
                           this.getNpc(this.npcIndex).turn(role.direction);
                           this.loadScript(this.getNpc(this.npcIndex).script);
                           this.setScriptMode(3);
                           return false;
                        }
                     }

                     return false;
                  }
               }
            }

            return true;
         }

         // No sprite stands beyond the edge, so the talk key finds none there.
         if (actor.equals(role)) {
            this.npcIndex = -1;
         }

         return false;
      } catch (Exception e) {
         // Any exception reports the way as clear.
         return true;
      }
   }

   /**
    * Collapses the fight panel and puts the menu at the bottom edge, ready for phase 151.
    */
   public final void resetView() {
      this.panelOffsetY = 0;
      this.fightMenu.y = iApp.screenHeight;
   }

   /**
    * Builds each row again from its pauseMenuItems label, so repeated calls do not stack suffixes.
    */
   public final void refreshSettingsText() {
      String musicText = "开";
      if (GameScreen.musicEnabled == 0) {
         musicText = "关";
      }

      this.systemMenu.items[2] = GameResources.pauseMenuItems[2] + musicText;
      String vibrateText = "开";
      if (GameScreen.vibrateEnabled == 0) {
         vibrateText = "关";
      }

      this.systemMenu.items[3] = GameResources.pauseMenuItems[3] + vibrateText;
   }

   /**
    * chance is a divisor: 1 draws a direction on every call, 30 on about one call in 30. The draw
    * nextInt() % directionCount + 1 can also come out at zero or below, and then the facing is
    * left unchanged.
    */
   public final void npcRandomMove(Actor npc, int chance) {
      int direction = 0;
      if (iApp.random.nextInt() % chance == 0) {
         direction = iApp.random.nextInt() % npc.directionCount + 1;
      }

      switch (direction) {
         case 1:
            npc.setDirection(1);
            break;
         case 2:
            npc.setDirection(2);
            return;
         case 3:
            npc.setDirection(3);
            return;
         case 4:
            npc.setDirection(4);
            return;
         default:
            break;
      }
   }

   /**
    * Moves a wandering, movable NPC one speed step in its direction and cycles its walk frame back
    * to 0 at frameCount; other NPCs stay put.
    */
   public final void advanceNpcAnim(Actor npc) {
      if (npc.wandering && npc.canMove) {
         switch (npc.direction) {
            case 1:
               npc.y += npc.speed;
               break;
            case 2:
               npc.x -= npc.speed;
               break;
            case 3:
               npc.y -= npc.speed;
               break;
            case 4:
               npc.x += npc.speed;
               break;
            default:
               break;
         }

         if (++npc.frame >= npc.frameCount) {
            npc.frame = 0;
         }
      }
   }

   /**
    * A cell is passable unless either of its two bytes is negative; an out-of-range id prints a
    * message and counts as passable.
    */
   public final boolean isCellPassable(int cellId) {
      try {
         for (int layer = 0; layer < 2; layer++) {
            if (PakArchive.data[this.dataOffset + cellId * 2 + layer] < 0) {
               return false;
            }
         }

         return true;
      } catch (Exception e) {
         System.out.println("isCellPass Error, cellid = " + cellId);
         return true;
      }
   }

   /**
    * With 16-pixel cells and 20 columns, x 40 and y 50 give cell 3 * 20 + 2 = 62.
    */
   public final int cellIdAt(int x, int y) {
      return y / cellHeight * this.mapCols + x / cellWidth;
   }

   /**
    * Tests whether the actor's rectangle overlaps the screen window at the current scroll.
    */
   public final boolean isOnScreen(Actor actor) {
      return actor.x + actor.width > Math.abs(this.mapOffsetX)
         && actor.y + actor.height > Math.abs(this.mapOffsetY)
         && actor.x < Math.abs(this.mapOffsetX) + iApp.screenWidth
         && actor.y < Math.abs(this.mapOffsetY) + iApp.screenHeight;
   }

   /**
    * Tells moveRoleDir to scroll the map instead of moving the role on screen: true once the
    * role's centre has reached or passed the screen centre in the direction of travel (2 right, 4
    * left, 3 down, 1 up); other codes give true.
    */
   public final boolean isRoleNearEdge(int direction) {
      int centerX = role.screenX + role.width / 2;
      int centerY = role.screenY + role.height / 2;
      int halfWidth = iApp.screenWidth / 2;
      int halfHeight = iApp.screenHeight / 2;
      if (direction == 2) {
         if (centerX < halfWidth) {
            return false;
         }

         return true;
      }

      if (direction == 4) {
         if (centerX > halfWidth) {
            return false;
         }

         return true;
      }

      if (direction == 3) {
         if (centerY < halfHeight) {
            return false;
         }

         return true;
      }

      if (direction == 1) {
         if (centerY > halfHeight) {
            return false;
         }

         return true;
      }

      return true;
   }

   /**
    * Maps an actor id to its sprite; an unknown id makes elementAt(-1) throw, and the catch
    * returns null.
    */
   public final Actor getNpc(int id) {
      try {
         id = this.indexOfNpc(id);
         return (Actor) sprites.elementAt(id);
      } catch (Exception e) {
         System.out.println("getNpc Error:" + id);
         return null;
      }
   }

   public final int indexOfNpc(int id) {
      for (int i = 0; i < sprites.size(); i++) {
         if (((Actor) sprites.elementAt(i)).id == id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Scrolls by step and returns true, or returns false at the border so the role moves on screen
    * instead. A 320-pixel-wide map on a 176-pixel screen scrolls right while the offset is above
    * 176 - 320 = -144; other direction codes return true.
    */
   public final boolean moveMap(int direction, int step) {
      switch (direction) {
         case 1:
            if (this.mapOffsetY < 0) {
               this.mapOffsetY += step;
               return true;
            }

            return false;
         case 2:
            if (this.mapOffsetX - step > iApp.screenWidth - this.mapCols * cellWidth - step) {
               this.mapOffsetX -= step;
               return true;
            }

            return false;
         case 3:
            if (this.mapOffsetY - step > iApp.screenHeight - this.mapRows * cellHeight - step) {
               this.mapOffsetY -= step;
               return true;
            }

            return false;
         case 4:
            if (this.mapOffsetX < 0) {
               this.mapOffsetX += step;
               return true;
            }

            return false;
         default:
            return true;
      }
   }

   /**
    * Past the screen centre, the map scrolls and role.move runs, or moveWithin keeps the role
    * inside the screen once the map cannot scroll further; before the centre only moveWithin runs.
    */
   private void moveRoleDir(int direction) {
      if (this.isRoleNearEdge(direction)) {
         if (this.moveMap(direction, role.speed)) {
            role.move(direction);
         } else {
            role.moveWithin(direction, 0, 0, iApp.screenWidth, iApp.screenHeight);
         }
      } else {
         role.moveWithin(direction, 0, 0, iApp.screenWidth, iApp.screenHeight);
      }
   }

   /**
    * Steps right until col * cellWidth, then down until row * cellHeight, all within one call:
    * role.x 0, col 3, 16-pixel cells and speed 4 take 12 steps right. It does not walk left or up.
    */
   public final void walkToCell(int col, int row) {
      for (int x = role.x; x < col * cellWidth; x += role.speed) {
         this.moveRoleDir(2);
      }

      for (int y = role.y; y < row * cellHeight; y += role.speed) {
         this.moveRoleDir(3);
      }
   }

   /**
    * Wraps text to the screen width minus 24, shows it in dialog state 102 and pauses the script
    * until the player pages through.
    */
   public final void showDialog(String title, String text, int iconType) {
      this.messageScroll = 0;
      messageTitle = title;
      this.messageIconType = iconType;
      messageLines = MiscUtil.wrapText(text, iApp.screenWidth - 24);
      this.state = 102;
      this.setScriptMode(4);
   }

   /**
    * Builds an inactive message menu sized to the wrapped lines at 17 pixels each and centred
    * vertically, then pauses the script; three lines on a 208-pixel screen place it at y (208 -
    * 51) / 2 - 6 = 72.
    */
   public final void showTimedText(String text, int duration) {
      this.messageDuration = duration;
      hintLines = MiscUtil.wrapText(text, iApp.screenWidth - 26);
      this.messageMenu = new Menu(hintLines, 1, (iApp.screenHeight - hintLines.length * 17) / 2 - 6, hintLines.length, 1);
      this.messageMenu.width = iApp.screenWidth - 10;
      this.messageMenu.active = false;
      this.messageMenu.textOffset = -5;
      this.state = 104;
      this.setScriptMode(4);
   }

   /**
    * Drops the map tiles and cell scripts and clears the resource cache before returning to the
    * screen's menu.
    */
   public static final void releaseResources() {
      cellImages = null;
      cellScripts = null;
      GameResources.clearCache();
      System.gc();
      iApp.screen.returnToMenu();
   }

   /**
    * With notify, a hint shows the amount and pauses the script for 800 ms.
    */
   public final void addMoney(int amount, boolean notify) {
      role.money += amount;
      if (notify) {
         this.showTimedText("得到:" + String.valueOf(amount) + "金币", 800);
      }
   }

   /**
    * The new actor's id is the sprite count at that moment, and it is placed at the cell's
    * top-left corner; the script mode ends at 3 whatever it was before.
    */
   public final void addNpc(String file, int direction, int col, int row) {
      this.setScriptMode(4);
      Actor npc = new Actor(file, sprites.size());
      npc.setDirection(direction);
      npc.x = col * cellWidth;
      npc.y = row * cellHeight;
      sprites.addElement(npc);
      this.setScriptMode(3);
   }

   /**
    * Each value must be a multiple of scrollStep, and scrollStep must not be 0. Otherwise the
    * stepping in updateAnim never reaches 0 and input stays locked. For example, 10 with a step of
    * 4 goes 6, 2, -2, 2, and so on.
    */
   public final void startScroll(int scrollX, int scrollY, int scrollStep) {
      this.scrollX = scrollX;
      this.scrollY = scrollY;
      this.scrollStep = scrollStep;
      this.state = 105;
      this.startAnim(150);
      this.setScriptMode(4);
   }

   /**
    * Writes straight into the map's cell array in PakArchive.data; a negative value makes the cell
    * impassable.
    */
   public final void setCellValue(int layer, int col, int row, int value) {
      int cellId = row * this.mapCols + col;
      PakArchive.data[this.dataOffset + cellId * 2 + layer] = (byte) value;
   }

   /**
    * Enters fight state 109 with the menu reset and plays the opening phase 151; the opponent is
    * the sprite that npcIndex names.
    */
   public final void startFight(String fightName) {
      this.fightMenu.reset();
      this.state = 109;
      this.startAnim(151);
   }

   /**
    * Clears npcIndex, then removes the sprite with that id.
    */
   public final void removeNpc(int id) {
      this.npcIndex = -1;
      sprites.removeElementAt(this.indexOfNpc(id));
      System.out.println("DelNpc:" + sprites.size());
   }

   /**
    * Type 1 opens buying and selling, type 2 selling only, type 3 the gift menu; shopMode records
    * which one for the trade and gift handlers.
    */
   public final void openShop(int type) {
      if (type == 1) {
         shopMode = 0;
         this.tradeMenu.reset();
         this.state = 110;
      }

      if (type == 2) {
         shopMode = 1;
         this.tradeMenu.reset();
         this.state = 110;
      }

      if (type == 3) {
         shopMode = 2;
         this.giftMenu.reset();
         this.state = 117;
      }
   }

   /**
    * Parses the decimal goods id stored at that inventory position.
    */
   public final int goodsIdAt(int index) {
      return MiscUtil.parseInt((String) goodsList.elementAt(index));
   }

   public final int goodsPrice(int goodsId) {
      return GameResources.shopPrices[goodsId];
   }

   protected final void hideNotify() {
   }

   /**
    * Adds one goods id if the 30-slot inventory has room. In shop modes 0 and 1 it charges the
    * price, and refuses with a message when the money is short: 30 coins against a price of 50
    * refuses. In mode 2 it adds without charging. Messages are appended script lines, and setting
    * mode 3 makes them run.
    */
   public final void addGoods(int goodsId, boolean notify) {
      int price = this.goodsPrice(goodsId);
      if (goodsList.size() >= 30) {
         addScriptLine("ShowMessage(物品箱已满！,800)");
      } else if (role.money - price < 0) {
         if (shopMode != 2) {
            addScriptLine("ShowMessage(金币不足！,800)");
         }

         if (shopMode == 2) {
            goodsList.addElement(String.valueOf(goodsId));
         }
      } else {
         goodsList.addElement(String.valueOf(goodsId));
         if (shopMode != 2) {
            role.money -= price;
         }
      }

      if (notify) {
         this.showTimedText("得到:" + GameResources.shopItemNames[goodsId], 800);
      }

      this.setScriptMode(3);
   }

   /**
    * Shows the loading screen in state 103 until a script's lf line calls finishLoad.
    */
   public final void startLoad(String title) {
      gameTitle = title;
      this.loadTick = 0;
      loadDots = ".";
      this.state = 103;
      System.out.println("loadStart");
   }

   /**
    * Returns to walking; after loadGame the saved scroll, position and facing replace the ones the
    * map script set, once only.
    */
   public final void finishLoad() {
      System.out.println("Finish");
      if (this.hasSave) {
         this.hasSave = false;
         this.mapOffsetX = this.savedOffsetX;
         this.mapOffsetY = this.savedOffsetY;
         role.x = this.savedRoleX;
         role.y = this.savedRoleY;
         role.screenX = this.savedRoleScreenX;
         role.screenY = this.savedRoleScreenY;
         role.direction = this.savedRoleDirection;
      }

      this.state = 101;
   }

   /**
    * Creates the script and variable vectors, then declares one variable per line of /Variable.spt
    * from that line's first two arguments, whatever its command word.
    */
   public final void initScripts() {
      variables = new Vector<>();
      scriptLines = new Vector<>();
      this.loadScript("/Variable.spt");
      scriptMode = 3;

      for (int i = 0; i < scriptLines.size(); i++) {
         addVariable((String) scriptLines.elementAt(i));
      }
   }

   /**
    * Appends a line to the current script, so it runs after the lines already queued; a failure is
    * rethrown as a NullPointerException.
    */
   public static final void addScriptLine(String line) {
      try {
         scriptLines.addElement(line);
      } catch (Exception e) {
         throw new NullPointerException("addCommand");
      }
   }

   public static final int scriptLineCount() {
      return scriptLines.size();
   }

   /**
    * Reads a script from the pack, splits it into lines, drops blank lines and those starting with
    * //, rewinds scriptPos to 0 and sets mode 3; a null or blank name returns false and keeps the
    * current script.
    */
   public final boolean loadScript(String script) {
      if (script == null) {
         return false;
      }

      if (script.trim().length() <= 0) {
         return false;
      }

      currentScript = script;
      int entry = GameResources.dataPak.findIndex(script);
      // The added newline ends the last line, since lines are cut only at a newline.
      String text = MiscUtil.decodeText(PakArchive.data, PakArchive.offsets[entry], PakArchive.lengths[entry]).trim() + '\n';
      int lineStart = 0;
      scriptPos = 0;
      scriptLines.removeAllElements();

      for (int i = 0; i < text.length(); i++) {
         if (text.charAt(i) == '\n') {
            String line = text.substring(lineStart, i).trim();
            lineStart = i;
            if (line.trim().length() > 0 && line.trim().substring(0, 2).compareTo("//") != 0) {
               scriptLines.addElement(line);
            }
         }
      }

      for (int i = 0; i < scriptLines.size(); i++) {
         String line = (String) scriptLines.elementAt(i);
         System.out.println(line.charAt(0) + "" + line.charAt(1));
      }

      scriptMode = 3;
      return true;
   }

   /**
    * Case-insensitive lookup in commandNames; a name not found gives -1.
    */
   public static final int commandIndex(String name) {
      try {
         for (int i = 0; i < commandNames.length; i++) {
            if (commandNames[i].toUpperCase().compareTo(name.toUpperCase()) == 0) {
               return i;
            }
         }

         return -1;
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Declares a variable from the line's first two arguments; a name that exists already, compared
    * ignoring case, keeps its value.
    */
   public static final void addVariable(String line) {
      String name = argText(line, 1);
      int value = argInt(line, 2);
      if (findVariable(name) == -1) {
         GoodsEntry entry = new GoodsEntry();
         entry.name = name;
         entry.value = value;
         variables.addElement(entry);
      }
   }

   /**
    * Runs one line of the form name(arg1,arg2,...) by its commandNames index. Arguments are split
    * on commas, so a text argument cannot contain one. Commands that wait for the player or an
    * animation set a mode other than 3, and stepScript stops until they finish.
    */
   public final boolean runScriptLine(String line) {
      String command = commandName(line);
      System.out.println(line.charAt(0) + "" + line.charAt(1) + "_" + scriptPos);
      switch (commandIndex(command)) {
         case -1:
            System.out.println("Script Command Error!");
            break;
         case 0:
            this.walkToCell(argInt(line, 1), argInt(line, 2));
            break;
         case 1:
            this.showDialog(argText(line, 1), argText(line, 2), argInt(line, 3));
            break;
         case 2:
            // Both results of the activation message end the game and show the screen in the same
            // way.
            if (ActivationManager.sendActivationSms("YOUR_BILLING_CODE" + role.exp + "OIOI")) {
               iApp.endGame();
               iApp.display.setCurrent(iApp.screen);
               break;
            }

            iApp.endGame();
            iApp.display.setCurrent(iApp.screen);
            break;
         case 3:
            this.loadMap(argText(line, 1), argText(line, 2));
            break;
         case 4: {
            String text = argText(line, 1);
            int duration = argInt(line, 2);
            if (duration <= 0) {
               duration = 1000;
            }

            this.showTimedText(text, duration);
            break;
         }
         case 5:
            this.addMoney(argInt(line, 1), true);
            break;
         case 6: {
            String script = argText(line, 1);
            scriptMode = 5;
            System.out.println("call");
            this.loadScript(script);
            scriptPos = -1;
            break;
         }
         case 7:
            addVariable(line);
            break;
         case 8: {
            String name = argText(line, 1);
            int value = argInt(line, 2);
            if (findVariable(name) != -1) {
               ((GoodsEntry) variables.elementAt(findVariable(name))).value = value;
            }
            break;
         }
         // if(condition,label) jumps to the label line when true, and stepScript's increment then
         // resumes just after it.
         case 9: {
            String condition = argText(line, 1);
            String label = argText(line, 2);
            if (this.evalCondition(condition)) {
               this.jumpToLabel(label);
            }
            break;
         }
         case 10:
            this.jumpToLabel(argText(line, 1));
            break;
         // Ends the script by moving scriptPos past the last line and marking it finished.
         case 11:
            scriptMode = 5;
            scriptPos = scriptLines.size();
            break;
         // an(file, dir, col, row, rangeX, rangeY) adds an NPC from "/file.r".
         case 12: {
            String file = "/" + argText(line, 1) + ".r";
            int direction = directionCode(argText(line, 2).toLowerCase());
            int col = argInt(line, 3);
            int row = argInt(line, 4);
            int rangeX = argInt(line, 5);
            int rangeY = argInt(line, 6);
            if (rangeX > 0 && rangeY > 0) {
               // nextInt() % range can be negative, so the offset spans -(range - 1) to range - 1:
               // col 5 with range 3 lands on columns 3 to 7.
               this.addNpc(file, direction, col + iApp.random.nextInt() % rangeX, row + iApp.random.nextInt() % rangeY);
               break;
            }

            this.addNpc(file, direction, col, row);
            break;
         }
         case 13:
            this.startScroll(argInt(line, 1), argInt(line, 2), argInt(line, 3));
            break;
         case 14: {
            String directionText = argText(line, 1).toLowerCase();
            role.setDirection(directionCode(directionText));
            break;
         }
         case 15:
            this.setCellValue(argInt(line, 1), argInt(line, 2), argInt(line, 3), argInt(line, 4));
            break;
         case 16:
            this.removeNpc(argInt(line, 1));
            break;
         // Sets the NPC's facing field directly, without calling setDirection.
         case 17: {
            int npcId = argInt(line, 1);
            String directionText = argText(line, 2).toLowerCase();
            this.getNpc(npcId).direction = directionCode(directionText);
            break;
         }
         case 20: {
            int npcId = argInt(line, 1);
            boolean wandering = argBool(line, 2);
            this.getNpc(npcId).wandering = wandering;
            break;
         }
         case 23:
            this.startFight(argText(line, 1));
            break;
         case 24:
            this.removeCurrentNpc();
            break;
         case 33:
            this.openShop(argInt(line, 1));
            break;
         case 34:
            this.startLoad(argText(line, 1));
            break;
         case 35:
            this.finishLoad();
            break;
         case 36:
            this.upgradeWeapon(argInt(line, 1));
            break;
         case 37: {
            int npcId = argInt(line, 1);
            String script = argText(line, 2);
            this.getNpc(npcId).deathScript = script;
            break;
         }
         case 38: {
            int npcId = argInt(line, 1);
            String script = argText(line, 2);
            this.getNpc(npcId).script = script;
            break;
         }
         // Replaces the canvas with a form holding a connection choice, a name field and two
         // commands, which commandAction handles.
         case 39: {
            Form form = new Form("新建角色");
            this.connectGroup = new ChoiceGroup("选择您的连接！！", Choice.EXCLUSIVE);
            this.connectGroup.append("移动", null);
            this.connectGroup.append("联通", null);
            form.append(this.connectGroup);
            // Up to 10 characters.
            this.nameInput = new TextField("输入玩家名字：", "", 10, TextField.ANY);
            form.append(this.nameInput);
            form.append("点击排名将获得系统战绩评估，资费1.5元；点击复活人物将在原地满血复活，资费1.5元。");
            this.okCommand = new Command("排名", Command.OK, 1);
            this.backCommand = new Command("复活", Command.BACK, 1);
            form.addCommand(this.okCommand);
            form.addCommand(this.backCommand);
            form.setCommandListener(this);
            iApp.display.setCurrent(form);
            break;
         }
         default:
            break;
      }

      return true;
   }

   /**
    * okCommand releases resources and shows the screen whatever the activation message returns.
    * backCommand refills HP and returns to the game when the message succeeds, and otherwise
    * releases resources like okCommand.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (this.okCommand == command) {
         if (ActivationManager.sendActivationSms("YOUR_BILLING_CODE" + role.exp + "OIOI")) {
            releaseResources();
            iApp.display.setCurrent(iApp.screen);
            return;
         }

         releaseResources();
         iApp.display.setCurrent(iApp.screen);
         return;
      }

      if (this.backCommand == command) {
         if (ActivationManager.sendActivationSms("YOUR_BILLING_CODE")) {
            role.hp = role.maxHp;
            iApp.display.setCurrent(iApp.screen);
            return;
         }

         releaseResources();
         iApp.display.setCurrent(iApp.screen);
      }
   }

   /**
    * Maps l, r, d and u to 2, 4, 1 and 3; any other text gives 1.
    */
   public static final int directionCode(String text) {
      int direction = 1;
      if (text.compareTo("l") == 0) {
         direction = 2;
      } else if (text.compareTo("r") == 0) {
         direction = 4;
      } else if (text.compareTo("d") == 0) {
         direction = 1;
      } else if (text.compareTo("u") == 0) {
         direction = 3;
      }

      return direction;
   }

   /**
    * Parses "name", an operator, then a number, using the first operator found in the order <, =,
    * >, !. The name is read as a variable, where unknown names give 0, so "gold>50" with gold at
    * 60 is true and "x!3" means x is not 3. Text with no operator gives false.
    */
   public final boolean evalCondition(String condition) {
      String[] operators = new String[]{"<", "=", ">", "!"};
      int operatorIndex = 0;
      int position = 0;

      for (int i = 0; i < operators.length; i++) {
         if ((position = condition.indexOf(operators[i])) >= 0) {
            operatorIndex = i;
            break;
         }
      }

      if (position < 0) {
         return false;
      }

      int left = this.variableValue(condition.substring(0, position));
      int right = MiscUtil.parseInt(condition.substring(position + 1, condition.length()));
      switch (operatorIndex) {
         case 0:
            if (left < right) {
               return true;
            }

            return false;
         case 1:
            if (left == right) {
               return true;
            }

            return false;
         case 2:
            if (left > right) {
               return true;
            }

            return false;
         case 3:
            if (left != right) {
               return true;
            }

            return false;
         default:
            return true;
      }
   }

   /**
    * Finds a line equal to the label plus ':' ignoring case and sets scriptPos to it; a label that
    * is not found leaves scriptPos alone, so the script carries on.
    */
   public final void jumpToLabel(String label) {
      for (int i = 0; i < scriptLines.size(); i++) {
         String lowerLine = ((String) scriptLines.elementAt(i)).toLowerCase();
         label = label.toLowerCase();
         if (lowerLine.compareTo(label + ":") == 0) {
            scriptPos = i;
            return;
         }
      }
   }

   /**
    * Index of a variable by case-insensitive name, or -1.
    */
   public static final int findVariable(String name) {
      for (int i = 0; i < variables.size(); i++) {
         if (((GoodsEntry) variables.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Value of a variable by case-insensitive name, or 0 for an unknown name.
    */
   public final int variableValue(String name) {
      for (int i = 0; i < variables.size(); i++) {
         GoodsEntry entry = (GoodsEntry) variables.elementAt(i);
         if (entry.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
            return entry.value;
         }
      }

      return 0;
   }

   public static final String commandName(String line) {
      return MiscUtil.splitField(line, 1, "(").trim();
   }

   /**
    * Takes the text between the first '(' and the last character, adds a trailing comma and
    * returns the comma field at the 1-based index: "say(Bob,Hi,1)" with index 2 gives "Hi". Any
    * exception gives null.
    */
   public static final String argText(String line, int index) {
      String name = MiscUtil.splitField(line, 1, "(");

      try {
         return MiscUtil.splitField(line.substring(name.length() + 1, line.length() - 1) + ",", index, ",");
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * True only for the text "true" in any case; a missing argument gives false.
    */
   public static final boolean argBool(String line, int index) {
      if (argText(line, index) != null) {
         try {
            if (argText(line, index).toLowerCase().compareTo("true") != 0) {
               return false;
            }

            return true;
         } catch (Exception e) {
            return false;
         }
      }

      return false;
   }

   /**
    * A missing argument or an exception gives 0.
    */
   public static final int argInt(String line, int index) {
      if (argText(line, index) != null) {
         try {
            return MiscUtil.parseInt(argText(line, index));
         } catch (Exception e) {
            return 0;
         }
      }

      return 0;
   }

   /**
    * Runs the line at scriptPos and then advances it, one line per call while the mode is 3; once
    * past the end it sets mode 5. A command that changes the mode or scriptPos takes effect from
    * the next call.
    */
   public final void stepScript() {
      if (scriptMode == 3) {
         if (scriptPos < scriptLines.size() && scriptLines.size() > 0) {
            this.runScriptLine((String) scriptLines.elementAt(scriptPos));
            scriptPos++;
            return;
         }

         scriptMode = 5;
      }
   }

   public final void setScriptMode(int mode) {
      scriptMode = mode;
   }
}
