/*
 * End-to-end tests that start games through Phone and play them by key codes: the negative codes
 * the game reads for directions and soft keys, and 53, 42, 48 and 49 for the 5, star, 0 and 1
 * keys. Each test checks its results in the static fields of GameCanvas and GameScreen and in the
 * text on screen. The helpers wrap paths many tests share: buying a row, talking to the elder from
 * a fixed cell, opening the system menu and walking round the house's corner.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The jobs of a game from the new game on, each through the keys a player presses. */
public class JourneyTest
{

    static GameCanvas game()
    {
        return Phone.game();
    }

    static String shown()
    {
        // State 102 shows messageLines and other states hintLines, so assertions can search
        // whichever text is up.
        return game().state == 102 ? String.join("", GameCanvas.messageLines) : String.join("", GameCanvas.hintLines);
    }

    /** In the trader's buy list: buys the row's goods, confirming with 是. */
    static void buy(int row)
    {
        while (game().shopMenu.cursor != row)
        {
            // In the shop list, -2 moves the cursor down and -1 up; 53 must bring state 113 before
            // -5 confirms.
            Phone.press(game().shopMenu.cursor < row ? -2 : -1);
        }
        Phone.press(53);
        assertEquals(113, game().state);
        Phone.press(-5);
    }

    static void talkToElder()
    {
        // The elder is reached from cell (64, 36); readAll takes the whole conversation.
        Phone.talkFrom(64, 36);
        Phone.readAll();
    }

    static void openSystemMenu()
    {
        // Left soft key, two rows down and select must land in state 108.
        Phone.press(-7, -2, -2, -5);
        assertEquals(108, game().state);
    }

    /** From the west wall at the given height, eight steps right, round the house's corner. */
    static void walkRightPastTheHouseFrom(int y)
    {
        // Walks to x 16 at the current y first, so the walk to the given height runs along the
        // west wall.
        Phone.walk(16, GameCanvas.role.y);
        Phone.walk(16, y);
        for (int i = 0; i < 8; i++)
        {
            Phone.tap(-4);
        }
        // The role must have left x 32, proving it got round the corner.
        assertTrue(GameCanvas.role.x > 32);
    }

    @Test
    public void newGameLoadsTheTownWithTheRoleOnIt()
    {
        Phone.toMenu();
        Phone.activate();
        // Selecting on the menu must give screen state 2 and state 103, then state 104 with the
        // elder's name in the text.
        Phone.press(-5);
        assertEquals(2, GameScreen.screenState);
        assertEquals(103, game().state);
        Phone.waitFor(() -> game().state == 104);
        assertTrue(shown().contains("村长"));
        assertEquals("/town.m", game().mapName);
        // The role is element 0 of sprites and starts at (32, 32) with no money.
        assertEquals(GameCanvas.role, GameCanvas.sprites.elementAt(0));
        assertEquals(32, GameCanvas.role.x);
        assertEquals(32, GameCanvas.role.y);
        assertEquals(0, GameCanvas.role.money);
    }

    @Test
    public void walkingStopsAtEdgesWallsAndNpcsScrollsAndSlides()
    {
        Phone.newGame();
        Actor role = GameCanvas.role;
        Phone.walk(32, 16);
        // Up at y 16 and left at x 16 leave the role in place, and so does down from (64, 36).
        Phone.tap(-1);
        assertEquals(16, role.y);
        Phone.walk(16, 16);
        Phone.tap(-3);
        assertEquals(16, role.x);
        Phone.walk(64, 16);
        Phone.walk(64, 36);
        Phone.tap(-2);
        assertEquals(36, role.y);
        Phone.walk(92, 36);
        for (int i = 0; i < 12; i++)
        {
            Phone.tap(-2);
        }
        // Twelve downs from (92, 36) end at x 96 below y 68: the blocked role slid sideways round
        // the obstacle.
        assertEquals(96, role.x);
        assertTrue(role.y > 68);
        Phone.walk(96, 144);
        assertTrue(game().mapOffsetY < 0);
        // Below the first screen the map scrolls: mapOffsetY goes negative and screenY equals y
        // plus that offset.
        assertEquals(role.y + game().mapOffsetY, role.screenY);
        walkRightPastTheHouseFrom(108);
        // From y 108 the role slides down to 112; from 72 it slides up to 68.
        assertEquals(112, role.y);
        walkRightPastTheHouseFrom(72);
        assertEquals(68, role.y);
    }

    @Test
    public void talkingRunsTheNpcScriptAndASecondTalkAnswersOtherwise()
    {
        Phone.newGame();
        Phone.talkFrom(64, 36);
        assertEquals(102, game().state);
        assertEquals("村长", GameCanvas.messageTitle);
        assertTrue(game().findNpcByName("村长") > 0);
        assertTrue(GameCanvas.messageLines.length > 2);
        // The first select scrolls the message to messageScroll 1 and stays in state 102.
        Phone.press(-5);
        assertEquals(102, game().state);
        assertEquals(1, game().messageScroll);
        // Raw key presses feed the game's thread without waiting, and the test waits for the
        // scroll to return to 0.
        Phone.display().keyPressed(-5);
        Phone.display().keyPressed(-5);
        Phone.waitFor(() -> game().state == 102 && game().messageScroll == 0);
        assertTrue(shown().contains("金币"));
        Phone.readAll();
        // The first talk pays 200 money and sets the variable talked to 1.
        assertEquals(200, GameCanvas.role.money);
        assertEquals(1, game().variableValue("talked"));
        GameCanvas.role.y = 0;
        Phone.tap(-1);
        Phone.press(-5);
        // Select with nothing in reach falls back to state 101.
        assertEquals(101, game().state);
        GameCanvas.role.y = 36;
        Phone.tap(-2);
        Phone.press(-5);
        assertTrue(shown().contains("打不过"));
        Phone.readAll();
        // A second talk gives other text and pays nothing more.
        assertEquals(200, GameCanvas.role.money);
        Actor villager = game().getNpc(game().findNpcByName("村民"));
        villager.wandering = false;
        // The villager is held at (208, 256) so it is in reach from (208, 228).
        villager.x = 208;
        villager.y = 256;
        Phone.walk(208, 36);
        Phone.talkFrom(208, 228);
        Phone.waitFor(() -> game().state == 104);
        assertTrue(shown().contains("天气真好"));
        Phone.waitIdle();
        // Select moves on to the next text, which must name the smith.
        Phone.press(-5);
        Phone.waitFor(() -> game().state == 104);
        assertTrue(shown().contains("铁匠"));
    }

    @Test
    public void cellScriptsAnswerOkAndDoorsLeadBetweenTheMaps()
    {
        Phone.newGame();
        Phone.walk(32, 112);
        Phone.walk(64, 112);
        // Up from (64, 112) is blocked; select there runs a cell script that shows text in state
        // 104.
        Phone.tap(-1);
        assertEquals(112, GameCanvas.role.y);
        Phone.press(-5);
        assertEquals(104, game().state);
        assertTrue(shown().contains("野外"));
        Phone.waitIdle();
        Phone.walk(32, 112);
        Phone.walk(32, 36);
        talkToElder();
        Phone.walk(224, 36);
        Phone.walk(224, 148);
        Phone.walk(280, 148);
        Phone.display().keyPressed(-4);
        // The key is held until input locks at the door and only then released.
        Phone.waitFor(() -> game().inputLocked);
        Phone.display().keyReleased(-4);
        assertEquals("/field.m", game().mapName);
        Phone.waitIdle();
        int x = GameCanvas.role.x;
        Phone.pause(300);
        // Across 300 ms after the map change the role stays put, so the released key doesn't keep
        // walking.
        assertEquals(x, GameCanvas.role.x);
        Phone.walk(32, 144);
        for (int i = 0; i < 4; i++)
        {
            Phone.tap(-3);
        }
        // Four steps left from (32, 144) go back to the town with the role at x 32.
        Phone.waitFor(() -> "/town.m".equals(game().mapName));
        Phone.waitIdle();
        assertEquals(32, GameCanvas.role.x);
    }

    @Test
    public void theGameMenuShowsStatsUsesGoodsAndSetsTheSystem()
    {
        Phone.newGame();
        // 2000 extra money lets rows 0, 4 and 5 all be bought, leaving three goods entries.
        game().addMoney(2000, false);
        Phone.talkFrom(128, 36);
        Phone.readUntil(110);
        Phone.press(-5);
        buy(0);
        buy(4);
        buy(5);
        Phone.press(-7, -7);
        assertEquals(3, GameCanvas.goodsList.size());
        GameCanvas.role.hp = 50;
        Phone.press(-7, -5);
        assertEquals(107, game().state);
        // The status menu shows hp in item 1 and money in item 2.
        assertEquals("生命值:50", game().statusMenu.items[1]);
        assertEquals("金 钱:" + GameCanvas.role.money, game().statusMenu.items[2]);
        Phone.press(-5, -7, -2, -5);
        assertEquals(114, game().state);
        Phone.press(-2, -2, 53, -5);
        assertTrue(shown().contains("战斗"));
        // The goods chosen from state 114 answers with text and the goods count stays at 3.
        assertEquals(3, GameCanvas.goodsList.size());
        Phone.waitIdle();
        Phone.press(-7, -2, -5, 53, -5);
        // Another goods raises hp from 50 to 80 and is used up.
        assertEquals(80, GameCanvas.role.hp);
        assertEquals(2, GameCanvas.goodsList.size());
        Phone.press(53, -5);
        // The last goods moves the role back to (32, 32) and is used up.
        Phone.waitFor(() -> GameCanvas.role.x == 32 && GameCanvas.role.y == 32);
        Phone.waitIdle();
        assertEquals(1, GameCanvas.goodsList.size());
        openSystemMenu();
        Phone.press(-2, -2, 53);
        // Item 2 turns the music off and its label changes to match.
        assertEquals(0, GameScreen.musicEnabled);
        assertEquals("音乐:关", game().systemMenu.items[2]);
        int vibrate = GameScreen.vibrateEnabled;
        Phone.press(-2, 53);
        // Item 3 flips vibration from whichever value it had, and its label ends with the new
        // setting.
        assertEquals(1 - vibrate, GameScreen.vibrateEnabled);
        assertTrue(game().systemMenu.items[3].endsWith(vibrate == 1 ? "关" : "开"));
        Phone.press(-2, 53);
        // The next item leads back to screen state 1.
        Phone.waitFor(() -> GameScreen.screenState == 1);
    }

    @Test
    public void tradersBuyWithConfirmationRefuseShortMoneyAndBuyBackAtHalfPrice()
    {
        Phone.newGame();
        talkToElder();
        Phone.talkFrom(128, 36);
        Phone.readUntil(110);
        Phone.press(-5);
        buy(1);
        // After the elder's 200 money, row 1 costs 50.
        assertEquals(150, GameCanvas.role.money);
        buy(3);
        Phone.waitFor(() -> game().state == 104);
        // Row 3 is refused for short money and adds no goods.
        assertTrue(shown().contains("金币不足"));
        Phone.waitIdle();
        assertEquals(1, GameCanvas.goodsList.size());
        Phone.talkFrom(192, 36);
        Phone.readUntil(110);
        Phone.press(-5);
        assertEquals(110, game().state);
        // The second trader's second choice opens the sell list in state 112.
        Phone.press(-2, -5);
        assertEquals(112, game().state);
        assertEquals("汉堡-25元", game().sellMenu.items[0]);
        Phone.press(53, -5);
        // The burger bought for 50 sells back for 25, from 150 to 175.
        assertEquals(175, GameCanvas.role.money);
        assertEquals(0, GameCanvas.goodsList.size());
    }

    @Test
    public void giftsComeOnlyWhenThePaidMessageIsTaken()
    {
        Phone.newGame();
        Phone.talkFrom(64, 164);
        Phone.readUntil(117);
        // With sending refused, 53 gives nothing.
        Phone.press(53);
        assertEquals(0, GameCanvas.goodsList.size());
        org.microemu.cldc.sms.Connection.accept(true);
        Phone.press(53);
        org.microemu.cldc.sms.Connection.accept(false);
        // Once the message is sent, five goods arrive and money stays 0.
        assertEquals(5, GameCanvas.goodsList.size());
        assertEquals(0, GameCanvas.role.money);
    }

    @Test
    public void theSmithUpgradesTheSwordOnce()
    {
        Phone.newGame();
        Phone.talkFrom(128, 164);
        Phone.readAll();
        // The smith sets weaponId 1 with attack 140 and defense 80.
        assertEquals(1, game().weaponId);
        assertEquals(140, GameCanvas.role.attack);
        assertEquals(80, GameCanvas.role.defense);
        Phone.press(-5);
        assertTrue(shown().contains("好好使用"));
        Phone.readAll();
        // A second visit gives other text and leaves attack at 140.
        assertEquals(140, GameCanvas.role.attack);
    }

    @Test
    public void continueStartsANewGameWithoutASaveAndRestoresASavedOne()
    {
        Phone.newGame();
        Phone.toMenu();
        // Continue with no save starts the elder's opening as a new game does.
        Phone.press(-2, -5);
        Phone.waitFor(() -> game().state == 104);
        assertTrue(shown().contains("村长"));
        Phone.waitIdle();
        talkToElder();
        Phone.walk(128, 36);
        GameCanvas.goodsList.addElement("3");
        openSystemMenu();
        // 53 in the system menu saves and shows the saved text.
        Phone.press(53);
        assertTrue(shown().contains("已保存"));
        Phone.waitIdle();
        Phone.toMenu();
        Phone.press(-2, -5);
        Phone.waitIdle();
        assertEquals("/town.m", game().mapName);
        assertEquals(128, GameCanvas.role.x);
        assertEquals(36, GameCanvas.role.y);
        assertEquals(200, GameCanvas.role.money);
        assertEquals(1, game().variableValue("talked"));
        assertEquals(1, GameCanvas.goodsList.size());
        // Continue restores map, position, money, variable, goods and a cell's passability.
        assertTrue(game().isCellPassable(10 * 20 + 17));
    }

    @Test
    public void holdingStarThenZeroOrOneAddsMoneyOrStrength()
    {
        Phone.newGame();
        // Star (42) is held; 0 after 3.5 s adds money, then 1 after 2 s more adds strength.
        Phone.display().keyPressed(42);
        Phone.pause(3500);
        Phone.tap(48);
        assertTrue(GameCanvas.role.money > 200);
        Phone.pause(2000);
        Phone.tap(49);
        Phone.display().keyReleased(42);
        assertTrue(GameCanvas.role.attack > 40);
        // Attack and defense rise by the same amount above their starting 40 and 20.
        assertEquals(GameCanvas.role.attack - 40, GameCanvas.role.defense - 20);
    }

    @Test
    public void musicPlaysWhileOnAndStopsWhenTurnedOff()
    {
        Phone.newGame();
        // The music player runs after a new game, stops when music is turned off and runs again
        // when it is turned back on.
        assertEquals(Player.STARTED, GameScreen.bgmPlayer.getState());
        openSystemMenu();
        Phone.press(-2, -2, 53);
        assertNotEquals(Player.STARTED, GameScreen.bgmPlayer.getState());
        Phone.press(53);
        assertEquals(Player.STARTED, GameScreen.bgmPlayer.getState());
    }
}
