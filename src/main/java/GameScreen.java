/*
 * Drives the title flow and hands control to the game, with screenState choosing what keyPressed,
 * tick and paint do. State 0 loads the menu images and moves to state 1, the main menu. From the
 * menu, an entry opens a scrolling text box (states 3 and 4), shows the activation prompt (state
 * 6), or starts play (state 2), where keys, updates and drawing go to gameCanvas. Music and
 * vibration flags are static, read from and written back to a two-record store, and playMusic and
 * vibrate check them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import mmae.ui.BaseCanvas;
import mmae.util.MiscUtil;
import mmae.util.PakArchive;
import mmae.util.RecordSettings;

public final class GameScreen extends BaseCanvas implements CommandListener, Callback
{

    /**
     * Starts at 0, so the first tick runs showIntro. The value -1 is set only while startGame
     * builds the game canvas, and no switch has a case for it.
     */
    static int screenState;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    boolean hasSavedRole;
    int introFrames;
    boolean introActive;
    Image splashImage;
    Image downArrowImage;
    Image upArrowImage;
    int menuIndex;
    int animTick;
    /**
     * 1 means on and 0 off, for this flag and musicEnabled alike; vibration is stored as record 2
     * of the settings store and music as record 1.
     */
    static int vibrateEnabled;
    static int musicEnabled;
    /**
     * Name of the last track started. The single space means none yet, so the first playMusic call
     * with any other name builds a player.
     */
    String currentTrack = " ";
    Menu storyBox;
    Menu activationBox;
    Menu versionBox;
    Menu settingsMenu;
    static GameCanvas gameCanvas;
    static Player bgmPlayer;

    public GameScreen()
    {
        setFullScreenMode(true);
        setCommandListener(this);

        // The archive has to exist before showIntro runs, because the arrow images load through
        // it.
        GameResources.dataPak = new PakArchive("/data.pak",
                                               GameResources.pakBufferSize);
        setFrameDelay(120);
        RecordSettings r = new RecordSettings();
        r.open("Monster&Sword1.2.1Setting");

        // Record 1 holds music and record 2 vibration, in the order written here and in
        // saveSettings. A new, empty store gets both set to 1.
        if (r.getRecordCount() > 0)
        {
            musicEnabled = MiscUtil.parseInt(r.getRecord(1));
            vibrateEnabled = MiscUtil.parseInt(r.getRecord(2));
        }
        else
        {
            vibrateEnabled = (musicEnabled = 1);
            r.addRecord("1");
            r.addRecord("1");
        }
        r.close();
    }

    public final void setVibrateEnabled(boolean enabled)
    {
        if (enabled)
        {
            vibrateEnabled = 1;
        }
        else
        {
            vibrateEnabled = 0;
        }
        saveSettings();
    }

    /**
     * Turning music on restarts currentTrack with endless looping, and turning it off stops the
     * player. Both paths save the flags and repaint.
     */
    public final void setMusicEnabled(boolean enabled)
    {
        if (enabled)
        {
            musicEnabled = 1;
            playMusic(currentTrack, -1);
        }
        else
        {
            musicEnabled = 0;
            stopMusic();
        }
        saveSettings();
        repaint();
    }

    private void saveSettings()
    {
        // Deleting first and then adding both values keeps them at record numbers 1 and 2, which
        // the constructor reads.
        RecordSettings.deleteStore("Monster&Sword1.2.1Setting");
        final RecordSettings rs = new RecordSettings();
        rs.open("Monster&Sword1.2.1Setting");
        rs.addRecord(String.valueOf(musicEnabled));
        rs.addRecord(String.valueOf(vibrateEnabled));
        rs.close();
    }

    public final void keyPressed(int keyCode)
    {
        // Keys are ignored during the first ticks of the menu, until tick clears introActive.
        if (introActive)
        {
            return;
        }
        switch (screenState)
        {
            case 0:
                return;
            case 1:
                switch (keyCode)
                {
                    // Both keys move up and wrap around; with five items, moving up from 0 goes to
                    // 4.
                    case KEY_NUM2:
                    case -1:
                        if (menuIndex > 0)
                        {
                            menuIndex--;
                        }
                        else
                        {
                            menuIndex = GameResources.mainMenuItems.length - 1;
                        }
                        break;
                    case KEY_NUM8:
                    case -2:
                        if (menuIndex < (GameResources.mainMenuItems.length - 1))
                        {
                            menuIndex++;
                        }
                        else
                        {
                            menuIndex = 0;
                        }
                        break;
                    case KEY_NUM5:
                    case 8:
                    case -6:
                    case -5:
                        // 0 starts a new game and 1 continues a saved one; both need the
                        // activation flag first, otherwise the prompt in state 6 opens. 2 and 3
                        // open text boxes, and 4 exits.
                        switch (menuIndex)
                        {
                            case 0:
                                if (ActivationManager.isActivated())
                                {
                                    hasSavedRole = false;
                                    startGame();
                                }
                                else
                                {
                                    final String[] strings = MiscUtil.wrapText("您第1次开始游戏，请发送短信激活游戏，资费每条1元，*号键确定，#号键取消", iApp.screenWidth - 60);
                                    // The prompt is wrapped to the screen width minus 60 and shown
                                    // in a frameless, cursorless scrolling box. State 6 then sends
                                    // keys to it.
                                    activationBox = new Menu(strings, -8, 5, 7, 1);
                                    activationBox.showFrame = false;
                                    activationBox.showCursor = false;
                                    activationBox.width = iApp.screenWidth - 60;
                                    activationBox.scrollText = true;
                                    screenState = 6;
                                    setFrameDelay(super.defaultDelay);
                                }
                                break;
                            case 1:
                                if (ActivationManager.isActivated())
                                {
                                    // The saved game is used only if the role store holds at least
                                    // one record; with none, play starts as new.
                                    final RecordSettings savedRole = new RecordSettings();
                                    savedRole.open("Monster&Sword1.2.1Role");
                                    if (savedRole.getRecordCount() <= 0)
                                    {
                                        hasSavedRole = false;
                                    }
                                    else
                                    {
                                        hasSavedRole = true;
                                    }
                                    savedRole.close();
                                    startGame();
                                }
                                else
                                {
                                    final String[] strings = MiscUtil.wrapText("您第1次开始游戏，请发送短信激活游戏，资费每条1元，*号键确定，#号键取消", iApp.screenWidth - 60);

                                    activationBox = new Menu(strings, -8, 5, 7, 1);
                                    activationBox.showFrame = false;
                                    activationBox.showCursor = false;
                                    activationBox.width = iApp.screenWidth - 60;
                                    activationBox.scrollText = true;
                                    screenState = 6;
                                    setFrameDelay(super.defaultDelay);
                                }
                                break;
                            case 2:
                                super.fullRedraw = true;

                                // The help text is wrapped like the prompt and shown in state 3
                                // until a closing key is pressed.
                                final String[] strings = MiscUtil.wrapText("           - 剑浴红颜 -\n     当时间回溯，让传说久远，英勇的骑士追寻那一份神圣的爱，面对着邪恶和魔法的恐怖一往无前，心爱的人给与他无穷的勇气......\n          - 按键说明 - \n移动:\n 方向键或2,4,6,8\n确定:\n 右功能键或5或OK\n取消及游戏菜单:\n 左功能键\n", iApp.screenWidth - 60);
                                storyBox = new Menu(strings, -8, 5, 7, 1);
                                storyBox.showFrame = false;
                                storyBox.showCursor = false;
                                storyBox.width = iApp.screenWidth - 60;
                                storyBox.scrollText = true;
                                screenState = 3;
                                setFrameDelay(super.defaultDelay);
                                break;
                            case 3:
                                super.fullRedraw = true;

                                final String[] str = MiscUtil.wrapText("\n\n           - 剑浴红颜 -\n\n版本号:1.2.1\n", iApp.screenWidth - 60);

                                versionBox = new Menu(str, -8, 5, 7, 1);
                                versionBox.showFrame = false;
                                versionBox.showCursor = false;
                                versionBox.width = iApp.screenWidth - 60;
                                versionBox.scrollText = true;
                                screenState = 4;
                                setFrameDelay(super.defaultDelay);
                                break;
                            case 4:
                                iApp.exit();
                        }

                        repaint();
                        serviceRepaints();
                        break;
                }
                return;
            case 2:

                gameCanvas.keyPressed(keyCode);
                return;
            case 3:
                storyBox.handleKey(keyCode);
                // Any of these key codes closes the box and returns to the main menu; other keys
                // only go to the box.
                if ((keyCode == -7) || (keyCode == -6) || (keyCode == -5) || (keyCode == 9))
                {
                    screenState = 1;
                }
                repaint();
                return;
            case 4:
                versionBox.handleKey(keyCode);
                if ((keyCode == -7) || (keyCode == -6) || (keyCode == -5) || (keyCode == 9))
                {
                    screenState = 1;
                }
                repaint();
                return;
            case 6:
                activationBox.handleKey(keyCode);
                // '*' sends the activation SMS, '#' cancels
                if (keyCode == KEY_STAR)
                {
                    // The flag is written only when sendActivationSms reports true. Both outcomes
                    // return to the menu, so the player must select the entry again to start.
                    if (ActivationManager.sendActivationSms("SMS_APP_CODE"))
                    {
                        ActivationManager.markActivated();
                        screenState = 1;
                    }
                    else
                    {
                        screenState = 1;
                    }
                }
                if (keyCode == KEY_POUND)
                {
                    screenState = 1;
                }
        }
    }

    public final void keyReleased(int keyCode)
    {
        switch (screenState)
        {
            default:
                break;
            case 2:
                // Only gameplay receives key releases.
                gameCanvas.keyReleased(keyCode);
        }
    }

    public final void tick()
    {
        switch (screenState)
        {
            case 0:
                showIntro();
                return;
            case 1:
                // The fourth tick in state 1, when introFrames reaches 4, ends the key lock that
                // showIntro set.
                introFrames++;
                if (introFrames > 3)
                {
                    introActive = false;
                }
                repaint();
                return;
            case 2:

                // In state 2 every tick updates the game. States 3 and 4 advance their box and
                // repaint, and state 6 gets no tick work.
                gameCanvas.update();
                return;
            case 3:
                storyBox.update();
                repaint();
                return;
            case 4:
                versionBox.update();
                repaint();
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics g)
    {
        g.setFont(largeFont);
        // An exception while drawing is printed and leaves the rest of that frame undrawn.
        try
        {
            switch (screenState)
            {
                default:
                    break;
                case 2:
                    // Fixed text is drawn at the top-left before gameCanvas paints, so anything
                    // the canvas draws there covers it.
                    g.setColor(0xff00);
                    g.drawString("111111", 0, 0, Graphics.TOP | Graphics.LEFT);
                    gameCanvas.paint(g);
                    break;
                case 1:
                    g.setColor(89, 0, 45);
                    g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                    if (splashImage != null)
                    {
                        g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    // Only the selected item is drawn, centred horizontally. The vertical offset
                    // centres a layout built for a 220-pixel height; for example, a 320-pixel
                    // screen puts the text at y 163.
                    final int textWidth = MiscUtil.stringWidth(GameResources.mainMenuItems[menuIndex]);
                    g.setColor(255, 255, 255);
                    g.drawString(GameResources.mainMenuItems[menuIndex], (iApp.screenWidth - textWidth) / 2, 113 + ((iApp.screenHeight - 220) / 2), Graphics.TOP | Graphics.LEFT);
                    // animTick cycles 1, 2, 3, 0 across paints. The up arrow moves down and the
                    // down arrow moves up by that amount, so the pair bobs around the text.
                    if (animTick++ >= 3)
                    {
                        animTick = 0;
                    }
                    if (upArrowImage != null)
                    {
                        g.drawImage(upArrowImage, (iApp.screenWidth - 10) / 2 + 1, 74 + animTick + 30 + ((iApp.screenHeight - 220) / 2), Graphics.TOP | Graphics.LEFT);
                    }
                    if (downArrowImage != null)
                    {
                        g.drawImage(downArrowImage, (iApp.screenWidth - 10) / 2 + 1, (103 - animTick) + 30 + ((iApp.screenHeight - 220) / 2), Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 3:
                    g.setColor(0);
                    g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                    storyBox.paint(g);
                    break;
                case 4:
                    g.setColor(0);
                    g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                    versionBox.paint(g);
                    break;
                case 5:
                    // Labels are refreshed from the flags on every paint, so the menu shows the
                    // current values after each toggle.
                    if (musicEnabled == 1)
                    {
                        settingsMenu.items[0] = GameResources.soundOnLabels[0];
                    }
                    else
                    {
                        settingsMenu.items[0] = GameResources.soundOffLabels[0];
                    }
                    if (vibrateEnabled == 1)
                    {
                        settingsMenu.items[1] = GameResources.soundOnLabels[1];
                    }
                    else
                    {
                        settingsMenu.items[1] = GameResources.soundOffLabels[1];
                    }
                    settingsMenu.paint(g);
                    break;
                case 6:
                    g.setColor(0);
                    g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                    activationBox.paint(g);
                    break;
            }
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
    }

    /**
     * Vibrates for 100 ms when enabled; errors from the display are ignored.
     */
    public static final void vibrate()
    {
        if (vibrateEnabled == 0)
        {
            return;
        }
        try
        {
            iApp.display.vibrate(100);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Starts the background track, looping loopCount times; setMusicEnabled passes -1, which loops
     * without end. Nothing happens while music is off.
     */
    public final void playMusic(String trackName, int loopCount)
    {
        if (musicEnabled == 0)
        {
            return;
        }
        // A different name replaces the player, but the stream always comes from /bg.mid.
        // musicEnabled is held at 0 during the swap and set back to 1 at the end, where
        // currentTrack takes the new name.
        if (trackName.compareTo(currentTrack) != 0)
        {
            musicEnabled = 0;
            try
            {
                if (bgmPlayer != null)
                {
                    bgmPlayer.stop();
                    bgmPlayer.close();
                    bgmPlayer = null;
                    System.gc();
                }
                final InputStream is = "0".getClass().getResourceAsStream("/bg.mid");
                bgmPlayer = Manager.createPlayer(is, "audio/midi");
            }
            catch (MediaException ex)
            {
            }
            catch (IOException ex)
            {
            }
        }
        Thread.yield();
        if (bgmPlayer != null)
        {
            try
            {
                // Stopping before realize and start lets a repeat call with the same name restart
                // the track on the existing player.
                bgmPlayer.stop();
                bgmPlayer.realize();
                bgmPlayer.setLoopCount(loopCount);
                bgmPlayer.start();
            }
            catch (MediaException ex)
            {
            }
        }
        musicEnabled = 1;
        currentTrack = trackName;
    }

    /**
     * Stops without closing, so playMusic can restart the same player later.
     */
    public static final void stopMusic()
    {
        try
        {
            if (bgmPlayer == null)
            {
                return;
            }
            if (bgmPlayer != null)
            {
                bgmPlayer.stop();
            }
        }
        catch (MediaException ex)
        {
        }
    }

    /**
     * The arrows load through dataPak and the splash from resources, where it may be missing. The
     * menu then opens with keys locked for a few ticks.
     */
    public final void showIntro()
    {
        splashImage = GameResources.loadImageOrNull("/s.i");
        downArrowImage = GameResources.loadImage("/ad.i");
        upArrowImage = GameResources.loadImage("/au.i");
        menuIndex = 0;
        screenState = 1;
        introFrames = 0;
        introActive = true;
        stopMusic();
    }

    public final void startGame()
    {
        super.fullRedraw = true;
        // Menu images are released and collected before the game canvas is built, to free memory
        // for it.
        splashImage = null;
        downArrowImage = null;
        upArrowImage = null;
        System.gc();
        // While the constructor runs, state -1 makes tick, paint and keyPressed do nothing. Only
        // afterwards does state 2 route them to the new canvas.
        screenState = -1;
        gameCanvas = new GameCanvas(hasSavedRole);
        screenState = 2;
    }

    public final void returnToMenu()
    {
        screenState = 0;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
    }

    /**
     * Only the settings menu is handled: index 0 toggles music and any other index toggles
     * vibration. Each toggle is saved at once through the setters.
     */
    public final void onMenuEvent(Object menu, int event, int index)
    {
        if (menu != settingsMenu)
        {
            return;
        }
        if (index == 0)
        {
            if (musicEnabled == 1)
            {
                setMusicEnabled(false);
            }
            else if (musicEnabled == 0)
            {
                setMusicEnabled(true);
            }
        }
        else
        {
            if (vibrateEnabled == 1)
            {
                setVibrateEnabled(false);
            }
            else if (vibrateEnabled == 0)
            {
                setVibrateEnabled(true);
            }
        }
        repaint();
    }
}
