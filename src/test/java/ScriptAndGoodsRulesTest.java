/*
 * Runs small scripts and purchases inside one game started by Phone.newGame; each check waits for
 * the game to sit idle on its map with no script running before it touches the shared script list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the journey's jobs: the script interpreter and the bag. */
public class ScriptAndGoodsRulesTest
{

    @BeforeClass
    public static void start()
    {
        Phone.newGame();
    }

    static GameCanvas game()
    {
        return Phone.game();
    }

    static void run(String... lines)
    {
        Phone.waitIdle();
        GameCanvas.scriptLines.removeAllElements();
        for (String line : lines)
        {
            GameCanvas.addScriptLine(line);
        }
        // Rewinds scriptPos so the new lines run from the first, and returns once the interpreter
        // leaves mode 3.
        GameCanvas.scriptPos = 0;
        game().setScriptMode(3);
        Phone.waitFor(() -> GameCanvas.scriptMode != 3);
    }

    @Test
    public void addIfGotoAndReturnSteerTheScript()
    {
        // Of the chest lines only set(chest,2) takes effect: goto(last) skips set(chest,3) and
        // return() stops before set(chest,4).
        run("add(fresh,3)", "add(talked,9)", "if(talked=0,skip)", "set(sword,5)", "skip:", "if(talked!0,skip2)", "set(chest,2)", "skip2:", "goto(last)",
            "set(chest,3)", "last:", "return()", "set(chest,4)");
        assertEquals(3, game().variableValue("fresh"));
        assertEquals(0, game().variableValue("sword"));
        assertEquals(2, game().variableValue("chest"));
        assertEquals(5, GameCanvas.scriptMode);
        // A name never set counts as 0.
        assertTrue(game().evalCondition("nosuch<1"));
        assertFalse(game().evalCondition("chest"));
        assertTrue(game().evalCondition("chest>1"));
    }

    @Test
    public void callRunsAnotherScriptInPlaceOfTheRest()
    {
        // call replaces the rest of the script, so set(sword,9) never runs.
        run("if(sword>0,no)", "call(/sign.spt)", "set(sword,9)", "no:");
        Phone.waitFor(() -> game().state == 104);
        assertEquals("/sign.spt", GameCanvas.currentScript);
        assertEquals(104, game().state);
        assertTrue(String.join("", GameCanvas.hintLines).contains("野外"));
        Phone.waitIdle();
        assertEquals(0, game().variableValue("sword"));
    }

    @Test
    public void theBagHoldsThirtyGoodsAndShortMoneyBuysNothing()
    {
        Phone.waitIdle();
        GameCanvas.goodsList.removeAllElements();
        GameCanvas.shopMode = 0;
        GameCanvas.role.money = 30;
        // With 30 money, goods 9 is refused: nothing added or charged, and the short-money message
        // becomes the last script line.
        game().addGoods(9, false);
        assertEquals(0, GameCanvas.goodsList.size());
        assertEquals(30, GameCanvas.role.money);
        assertEquals("ShowMessage(金币不足！,800)", GameCanvas.scriptLines.lastElement());
        Phone.waitIdle();
        GameCanvas.role.money = 1000;
        for (int i = 0; i < 31; i++)
        {
            game().addGoods(0, false);
        }
        // Goods 0 costs 20: thirty buys take 600 of the 1000, and the 31st is refused uncharged at
        // 30 goods.
        assertEquals(30, GameCanvas.goodsList.size());
        assertEquals(1000 - 30 * 20, GameCanvas.role.money);
        assertEquals("ShowMessage(物品箱已满！,800)", GameCanvas.scriptLines.lastElement());
        Phone.waitIdle();
    }
}
