/*
 * JUnit tests that play fights through the Phone helpers: each starts a new game moved to the
 * field map by a script, places NPCs next to the role, presses key codes and waits for the game's
 * thread to reach a state before checking hit points, experience, money and goods. Some tests call
 * prepareFight, getExpNeeded and levelUp directly to check the numbers alone. Connection.accept is
 * switched on and off around points where the game sends a message, and Connection.sent is counted
 * to see whether one went out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Fights on the field, their ends, and the rules they rest on. */
public class FightTest
{

    static GameCanvas game()
    {
        return Phone.game();
    }

    /** A new game, taken through the town's door to the field. */
    @Before
    public void toTheField()
    {
        // Waits for the field map and then for Phone.waitIdle, so each test starts with no script
        // step pending.
        Phone.newGame();
        game().loadScript("/tofield.spt");
        game().setScriptMode(3);
        Phone.waitFor(() -> "/field.m".equals(game().mapName));
        Phone.waitIdle();
    }

    /** Puts the NPC right by the role, on its right level with its feet, facing it. */
    static Actor besideRole(int id)
    {
        Actor npc = game().getNpc(id);
        // Wandering is turned off so the NPC stays where it is put, 16 px right of and 8 px below
        // the role.
        npc.wandering = false;
        npc.x = GameCanvas.role.x + 16;
        npc.y = GameCanvas.role.y + 8;
        npc.setDirection(4);
        return npc;
    }

    static Actor fightSlime()
    {
        Actor slime = besideRole(3);
        // Key -4 walks the role right into NPC 3; the helper waits for animPhase 151 and then for
        // the fight menu to take keys.
        Phone.tap(-4);
        Phone.waitFor(() -> GameCanvas.animPhase == 151);
        Phone.waitFor(() -> game().fightMenu.active);
        return slime;
    }

    static void choose(int item)
    {
        // -4 steps the cursor up by one and -3 down by one, which moves it only when fightMenu has
        // more than one column.
        while (game().fightMenu.cursor != item)
        {
            Phone.press(game().fightMenu.cursor < item ? -4 : -3);
        }
        Phone.press(-5);
        // Returns once the chosen action has taken the menu out of play or the state has left 109.
        Phone.waitFor(() -> !game().fightMenu.active || game().state != 109);
    }

    @Test
    public void hostileNpcsStartTheirFightWhetherTheyOrTheRoleWalkIn()
    {
        Actor slime = game().getNpc(3);
        slime.wandering = false;
        // Placed 6 px right of the role with no key pressed, so the NPC starting the fight is
        // checked apart from the role walking in.
        slime.x = GameCanvas.role.x + 6;
        slime.y = GameCanvas.role.y + 8;
        slime.setDirection(2);
        Phone.waitFor(() -> game().state == 109);
        assertEquals(3, game().npcIndex);
        assertEquals(151, GameCanvas.animPhase);
        Phone.waitFor(() -> game().fightMenu.active);
        // Item 3 returns to state 101 with the slime still at its full 120.
        choose(3);
        assertEquals(101, game().state);
        assertEquals(120, slime.hp);
        besideRole(1);
        Phone.tap(-4);
        Phone.waitFor(() -> game().state == 109);
        assertEquals(1, game().npcIndex);
    }

    @Test
    public void attackHitsThenTheNpcRepliesAndDefendOnlyTakesTheReply()
    {
        Actor slime = fightSlime();
        Actor role = GameCanvas.role;
        choose(0);
        Phone.waitFor(() -> game().fightMenu.active);
        // After one round of item 0 both sides have lost the last round's damage, from 120 and
        // 200.
        assertEquals(120 - game().damageToEnemy, slime.hp);
        assertEquals(200 - game().damageToRole, role.hp);
        int hp = role.hp;
        int slimeHp = slime.hp;
        choose(1);
        // Item 1 sets playerAttack to 0, so the slime keeps its hit points while the role still
        // takes the reply.
        assertEquals(0, game().playerAttack);
        Phone.waitFor(() -> game().fightMenu.active);
        assertEquals(slimeHp, slime.hp);
        assertEquals(hp - game().damageToRole, role.hp);
    }

    @Test
    public void goodsInAFightHealOrStrikeAndWinningPaysOut()
    {
        GameCanvas.goodsList.addElement("0");
        GameCanvas.goodsList.addElement("5");
        Actor role = GameCanvas.role;
        role.hp = 100;
        role.exp = 99;
        Actor slime = fightSlime();
        choose(2);
        Phone.waitFor(() -> game().state == 115);
        // 53 is the 5 key; goods "0" raises hp by 30 and is used up, leaving one entry.
        Phone.press(53, -5);
        Phone.waitFor(() -> game().fightMenu.active);
        assertEquals(130 - game().damageToRole, role.hp);
        assertEquals(120, slime.hp);
        assertEquals(1, GameCanvas.goodsList.size());
        int money = role.money;
        choose(2);
        Phone.press(53, -5);
        Phone.waitFor(() -> game().state == 101);
        assertEquals(300, game().damageToEnemy);
        assertEquals(-1, game().indexOfNpc(3));
        // Goods "5" deals 300 and removes the slime; 18 to 29 experience takes 99 past the level 1
        // threshold of 100 to level 2 with 240 max hp.
        assertTrue(role.exp >= 99 + 18 && role.exp < 99 + 30);
        assertEquals(2, role.level);
        assertEquals(240, role.maxHp);
        int coins = role.money - money;
        int goods = GameCanvas.goodsList.size();
        // The reward is either no coins with at most one goods entry, or 30 to 44 coins with no
        // goods left.
        assertTrue(coins == 0 && goods <= 1 || goods == 0 && coins >= 30 && coins < 45);
        Phone.readAll();
    }

    @Test
    public void beatingAnNpcWhoseAttackIsBelowTenEndsTheFight()
    {
        Actor slime = fightSlime();
        slime.attack = 1;
        slime.hp = 1;
        int exp = GameCanvas.role.exp;
        choose(0);
        Phone.waitFor(() -> game().state == 101);
        // With attack below 10 the win gives no experience, yet the NPC is still removed.
        assertEquals(exp, GameCanvas.role.exp);
        assertEquals(-1, game().indexOfNpc(3));
        Phone.readAll();
    }

    @Test
    public void losingOffersRankingAndAPaidRevival()
    {
        // Three losses: round 0 answers ok with sending allowed and one message goes out; round 1
        // goes back with sending refused and nothing goes out; round 2 goes back with sending
        // allowed and the role is revived at full hp on screen state 2.
        for (int round = 0; round < 3; round++)
        {
            if (round > 0)
            {
                toTheField();
            }
            GameCanvas.role.hp = 1;
            // One hit point against attack 500 loses even while defending with item 1.
            fightSlime().attack = 500;
            choose(1);
            Phone.waitFor(() -> Phone.display().getCurrent() instanceof Form);
            assertTrue(String.join("", GameCanvas.hintLines).contains("游戏结束"));
            int sent = Connection.sent.size();
            Connection.accept(round != 1);
            Phone.display().commandAction(round == 0 ? game().okCommand : game().backCommand, Phone.display().getCurrent());
            // Reset at once so no later step can send.
            Connection.accept(false);
            if (round == 2)
            {
                assertEquals(GameCanvas.role.maxHp, GameCanvas.role.hp);
                assertEquals(2, GameScreen.screenState);
                Phone.waitFor(() -> Phone.display().getCurrent() == iApp.screen);
            }
            else
            {
                Phone.waitFor(() -> GameScreen.screenState == 1);
                assertEquals(round == 0 ? sent + 1 : sent, Connection.sent.size());
            }
        }
    }

    @Test
    public void beatingTheDemonKingRunsTheEndingBackToTheMenu()
    {
        Actor boss = besideRole(4);
        Phone.tap(-4);
        Phone.readUntil(109);
        Phone.waitFor(() -> game().fightMenu.active);
        // One hit point lets a single attack win the fight against NPC 4.
        boss.hp = 1;
        int sent = Connection.sent.size();
        Connection.accept(true);
        choose(0);
        Phone.waitFor(() -> game().state == 102);
        assertEquals("公主", GameCanvas.messageTitle);
        assertEquals(-1, game().indexOfNpc(4));
        Phone.press(-5);
        Phone.waitFor(() -> GameScreen.screenState == 1);
        Connection.accept(false);
        assertEquals(sent + 1, Connection.sent.size());
    }

    @Test
    public void theChestOpensOnceAndTheCliffEndsTheGame()
    {
        for (int id = 1; id <= 3; id++)
        {
            // NPCs 1 to 3 are held still so they can't block the walk to the chest.
            game().getNpc(id).wandering = false;
        }
        Phone.walk(48, 160);
        Phone.walk(48, 180);
        Phone.tap(-2);
        Phone.press(-5);
        Phone.readAll();
        // Opening the chest gives 100 money, removes NPC 5 and sets the variable chest to 1.
        assertEquals(100, GameCanvas.role.money);
        assertEquals(-1, game().indexOfNpc(5));
        assertEquals(1, game().variableValue("chest"));
        game().loadScript("/cliff.spt");
        game().setScriptMode(3);
        Phone.waitFor(() -> Phone.display().getCurrent() instanceof Form);
        Phone.display().commandAction(game().backCommand, Phone.display().getCurrent());
        Phone.waitFor(() -> GameScreen.screenState == 1);
    }

    @Test
    public void everyExchangeDealsAtLeastZeroToNineAndDefendingRollsHigher()
    {
        // npcIndex is set by hand so prepareFight has an opponent without any fight on screen.
        game().npcIndex = 1;
        Actor role = GameCanvas.role;
        role.attack = 0;
        role.defense = 1000;
        for (int i = 0; i < 50; i++)
        {
            game().prepareFight(i % 2);
            assertTrue(game().damageToEnemy >= 0 && game().damageToEnemy <= 9);
            assertTrue(game().damageToRole >= 0 && game().damageToRole <= 9);
            // With role defense 1000 the defense rolled is at least 800 for argument 1 and at
            // least 400 for argument 0, while damage stays 0 to 9 each way.
            assertTrue(game().enemyDefense >= (i % 2 == 1 ? 800 : 400));
        }
    }

    @Test
    public void levelThresholdsFollowTheLevel()
    {
        Actor role = GameCanvas.role;
        // The thresholds don't rise with the level: 100, 300, 200 and 140 for levels 1, 2, 3 and
        // 10.
        assertEquals(100, game().getExpNeeded());
        role.level = 2;
        assertEquals(300, game().getExpNeeded());
        role.level = 3;
        assertEquals(200, game().getExpNeeded());
        role.level = 10;
        assertEquals(140, game().getExpNeeded());
        // From level 10 one levelUp gives level 11 with max hp and hp 240 and attack 48.
        game().levelUp();
        assertEquals(11, role.level);
        assertEquals(240, role.maxHp);
        assertEquals(240, role.hp);
        assertEquals(48, role.attack);
    }
}
