/*
 * Holds shared game data: the archive that images come from, fixed menu and item text, prices,
 * sword stats, and a small cache of images cut into animation frames. Other classes read the
 * static fields directly. dataPak must be set before any archive-backed load. loadImageFrames
 * reuses the frames for a path it has already split until clearCache empties the cache.
 */
import javax.microedition.lcdui.Image;

import mmae.util.MiscUtil;
import mmae.util.PakArchive;

public final class GameResources
{

    public static PakArchive dataPak;
    public static int pakBufferSize = 55000;
    public static int targetFps = 30;
    /** The number of tiles in each map's tile sheet. */
    public static int tileCount = 8;
    static char copyrightSymbol = 169;

    static
    {
        new StringBuffer().append(copyrightSymbol).append("STUDIO2008").toString();
    }

    static final String[] mainMenuItems =
    {
        "新的历程", "旧的回忆", "游戏帮助", "关于游戏", "退出游戏"
    };
    static final String[] soundOnLabels =
    {
        "音乐:开", "振动:开"
    };
    static final String[] soundOffLabels =
    {
        "音乐:关", "振动:关"
    };
    static final String[] menuTabs =
    {
        "状态", "物品", "系统"
    };
    static final String[] statLabels =
    {
        "等 级:", "生命值:", "金 钱:", "经验值:", "武 器:", "攻击力:", "防御力:"
    };
    static final String[] pauseMenuItems =
    {
        "保存游戏", "继续上次", "音乐:", "振动:", "回主菜单"
    };
    static final String[] battleMenuItems =
    {
        "攻击", "防御", "物品", "撤退"
    };
    static final String[] shopItems = new String[]
    {
        "奶酪-20元", "汉堡-50元", "火腿-100元", "圣水-400元", "回城符-500元", "魔剑符-600元", "镇山符-700元", "霹雳符-800元", "日月符-1000元", "必杀符-2000元"
    };
    static final String[] giftItems =
    {
        "奶酪5个1元", "汉堡5个1元", "火腿2个1元", "圣水1个1元", "回城符1个1元", "魔剑符1个1元", "镇山符1个1元", "霹雳符1个1元", "日月符1个1元", "必杀符1个1元"
    };
    static final String[] shopItemNames =
    {
        "奶酪", "汉堡", "火腿", "圣水", "回城符", "魔剑符", "镇山符", "霹雳符", "日月符", "必杀符"
    };
    /**
     * Parallel to shopItemNames, shopItems and goodsDescriptions, which all have ten entries. For
     * example, index 3 is the fourth item, priced at 400.
     */
    static int[] shopPrices = new int[]
    {
        20, 50, 100, 400, 500, 600, 700, 800, 1000, 2000
    };
    static final String[] goodsDescriptions = new String[]
    {
        "补30点生命值", "补60点生命值", "补100点生命值", "补满生命值", "迅速回城", "攻击力300", "攻击力400", "攻击力500", "攻击力650", "攻击力999"
    };
    static final String[] yesNoOptions = new String[]
    {
        "是", "否"
    };
    static final String[] swordNames = new String[]
    {
        "铁剑", "青铜剑", "黄金剑", "圣剑"
    };
    /**
     * Indexed like swordNames and swordDefenseBonus; for example, index 2 gives the third sword
     * attack 200 and defense 120.
     */
    static final int[] swordAttackBonus = new int[]
    {
        30, 100, 200, 450
    };
    static final int[] swordDefenseBonus = new int[]
    {
        30, 60, 120, 400
    };
    static final String[] tradeOptions = new String[]
    {
        "购买物品", "卖出物品"
    };
    /**
     * cachedKeys[i] names the path whose frames sit in cachedImages[i]. cacheCount is the number
     * of filled slots, out of the 10 allocated. Each filled row is replaced by the array that
     * splitFrames returns, so its length is whatever that call produced.
     */
    static int cacheCount = 0;
    static String[] cachedKeys = new String[10];
    static Image[][] cachedImages = new Image[10][12];

    public static final Image[] loadImageFrames(String path, int cellWidth, int cellHeight, int columns, int frameCount)
    {
        int cacheIndex = -1;
        // Linear lookup by exact path match; the first hit wins.
        for (int i = 0; i < cacheCount; ++i)
        {
            if (path.compareTo(cachedKeys[i]) == 0)
            {
                cacheIndex = i;
                break;
            }
        }
        if (cacheIndex == -1)
        {
            // On a miss, the next free slot is filled and returned, so a second call with the same
            // path skips both loading and splitting.
            cachedKeys[cacheCount] = path;
            final Image sourceImage = dataPak.loadImage(path);
            cachedImages[cacheCount] = MiscUtil.splitFrames(sourceImage, cellWidth, cellHeight,
                                                            columns, frameCount);
            ++cacheCount;
            return cachedImages[(cacheCount - 1)];
        }
        return cachedImages[cacheIndex];
    }

    public static final Image loadImage(String path)
    {
        return dataPak.loadImage(path);
    }

    public static final Image loadImageOrNull(String path)
    {
        try
        {
            // Reads straight from the application resources, not from dataPak. Any failure gives
            // null, so callers can treat the image as optional.
            return Image.createImage(path);

        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public static final void clearCache()
    {
        cachedKeys = null;
        cachedImages = null;
        System.gc();
        // Fresh arrays with the same capacity make the cache usable again right after clearing.
        cachedKeys = new String[10];
        cachedImages = new Image[10][12];
        cacheCount = 0;
    }
}
