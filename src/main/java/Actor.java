import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mmae.util.MiscUtil;
import mmae.util.PakArchive;

/**
 * A sprite read from a .r entry of the pak: one line of comma-separated fields,
 * name,image,frameWidth,frameHeight,frameCount,directionCount,boxX,boxY,boxWidth,boxHeight,speed,
 * level,exp,money,hp,attack,defense,hostile,wandering,canMove,script,deathScript.
 * The image holds frameCount frames a row, one row per direction (down, left, up, right).
 * direction is 1 down, 2 left, 3 up, 4 right; move and moveWithin take 1 up, 2 right, 3 down,
 * 4 left.
 */
public final class Actor
{

    int id;
    int type;
    String name;
    Image[] frames;
    int frameCount;
    int frame;
    int directionCount;
    int width;
    int height;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    int speed;
    int x;
    int y;
    int screenX;
    int screenY;
    int direction = 1;
    int level;
    int exp;
    int money;
    int hp;
    int maxHp;
    int attack;
    int defense;
    boolean hostile;
    boolean wandering;
    boolean canMove;
    String script;
    String deathScript;

    public Actor(String file, int id)
    {
        this.id = id;
        int entry = GameResources.dataPak.findIndex(file);
        String line = MiscUtil.decodeText(PakArchive.data, PakArchive.offsets[entry], PakArchive.lengths[entry]).trim() + ",";
        name = field(line, 1);
        width = number(line, 3);
        height = number(line, 4);
        frameCount = number(line, 5);
        directionCount = number(line, 6);
        boxX = number(line, 7);
        boxY = number(line, 8);
        boxWidth = number(line, 9);
        boxHeight = number(line, 10);
        speed = number(line, 11);
        level = number(line, 12);
        exp = number(line, 13);
        money = number(line, 14);
        hp = maxHp = number(line, 15);
        attack = number(line, 16);
        defense = number(line, 17);
        hostile = number(line, 18) == 1;
        wandering = number(line, 19) == 1;
        canMove = number(line, 20) == 1;
        script = field(line, 21);
        deathScript = field(line, 22);
        if (deathScript.length() == 0)
        {
            deathScript = null;
        }
        frames = GameResources.loadImageFrames(field(line, 2), width, height, frameCount, frameCount * 4);
    }

    private static String field(String line, int index)
    {
        return MiscUtil.splitField(line, index, ",").trim();
    }

    private static int number(String line, int index)
    {
        return MiscUtil.parseInt(field(line, index));
    }

    public final void setDirection(int direction)
    {
        this.direction = direction;
    }

    /** Faces the opposite of d: an NPC turned by the role's direction faces the role. */
    public final void turn(int d)
    {
        direction = (d + 1) % 4 + 1;
    }

    public final void reset()
    {
        x = y = screenX = screenY = 0;
        frame = 0;
    }

    private static int stepX(int keyDirection, int step)
    {
        return keyDirection == 2 ? step : keyDirection == 4 ? -step : 0;
    }

    private static int stepY(int keyDirection, int step)
    {
        return keyDirection == 3 ? step : keyDirection == 1 ? -step : 0;
    }

    /** One step on the map, the screen position kept: the map scrolls under the role. */
    public final void move(int keyDirection)
    {
        x += stepX(keyDirection, speed);
        y += stepY(keyDirection, speed);
        frame = (frame + 1) % frameCount;
    }

    /** One step on the map and on the screen, as long as it stays inside the given bounds. */
    public final void moveWithin(int keyDirection, int left, int top, int right, int bottom)
    {
        int newX = screenX + stepX(keyDirection, speed);
        int newY = screenY + stepY(keyDirection, speed);
        if (newX >= left && newY >= top && newX + width <= right && newY + height <= bottom)
        {
            screenX = newX;
            screenY = newY;
            move(keyDirection);
        }
    }

    public final boolean contains(int px, int py)
    {
        return px >= x + boxX && px < x + boxX + boxWidth && py >= y + boxY && py < y + boxY + boxHeight;
    }

    private Image currentFrame()
    {
        return frames[Math.min(frames.length - 1, (direction - 1) * frameCount + frame)];
    }

    public final void paintOnMap(Graphics g, int offsetX, int offsetY)
    {
        MiscUtil.drawImage(g, currentFrame(), x + offsetX, y + offsetY);
    }

    public final void paint(Graphics g)
    {
        paintAt(g, 0, 0);
    }

    /** The fight pose: the NPC on the left facing right, the role on the right facing left. */
    public final void paintAt(Graphics g, int dx, int dy)
    {
        int pose = type == 1 ? 2 : 4;
        MiscUtil.drawImage(g, frames[Math.min(frames.length - 1, (pose - 1) * frameCount)], (type == 1 ? 105 : 35) + dx, 107 - height + dy);
    }
}
