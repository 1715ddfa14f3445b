/*
 * Walks the main menu through the emulated phone; each test starts from the menu index and screen
 * the one before left, so the methods must run in name order. The menu wraps over five entries,
 * every side screen returns to state 1, and the last test quits the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu, run in order: the gate is refused before the stand-in is set to accept. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest
{

    @BeforeClass
    public static void start()
    {
        Phone.start();
    }

    @Test
    public void a_upAndDownWrapAround()
    {
        Phone.press(-1);
        // From 0, -1 wraps to 4; two presses of 56 step 4→0→1.
        assertEquals(4, iApp.screen.menuIndex);
        Phone.press(56, 56);
        assertEquals(1, iApp.screen.menuIndex);
        // 50 steps back to 0, four -2 presses reach 4, and one more wraps to 0.
        Phone.press(50, -2, -2, -2, -2);
        assertEquals(4, iApp.screen.menuIndex);
        Phone.press(-2);
        assertEquals(0, iApp.screen.menuIndex);
    }

    @Test
    public void b_helpScrollsAndGoesBack()
    {
        // Index 2 opens help; with over seven lines the box can scroll.
        Phone.press(-2, -2, -5);
        assertEquals(3, GameScreen.screenState);
        assertTrue(iApp.screen.storyBox.items.length > 7);
        int top = iApp.screen.storyBox.top;
        Phone.press(-2);
        assertTrue(iApp.screen.storyBox.top != top);
        Phone.press(-7);
        assertEquals(1, GameScreen.screenState);
    }

    @Test
    public void c_aboutShowsTheVersionAndGoesBack()
    {
        Phone.press(-2, 53);
        assertEquals(4, GameScreen.screenState);
        assertTrue(String.join("", iApp.screen.versionBox.items).contains("1.2.1"));
        Phone.press(-6);
        assertEquals(1, GameScreen.screenState);
        // About left the index at 3; three -1 presses return it to 0.
        Phone.press(-1, -1, -1);
        assertEquals(0, iApp.screen.menuIndex);
    }

    @Test
    public void d_gateRefusedLeavesTheGameLocked()
    {
        Phone.press(-5);
        assertEquals(6, GameScreen.screenState);
        Phone.press(42);
        assertEquals(1, GameScreen.screenState);
        assertFalse(ActivationManager.isActivated());
        // Index 1 opens the same gate.
        Phone.press(-2, -5);
        assertEquals(6, GameScreen.screenState);
        Phone.press(35);
        assertEquals(1, GameScreen.screenState);
        assertFalse(ActivationManager.isActivated());
    }

    @Test
    public void e_settingsSurviveARestart()
    {
        // Phone starts the emulator with an in-memory record store, so saved settings outlive a
        // new GameScreen only within this JVM.
        iApp.screen.setMusicEnabled(false);
        iApp.screen.setVibrateEnabled(true);
        new GameScreen();
        assertEquals(0, GameScreen.musicEnabled);
        assertEquals(1, GameScreen.vibrateEnabled);
        iApp.screen.setMusicEnabled(true);
        iApp.screen.setVibrateEnabled(false);
        new GameScreen();
        assertEquals(1, GameScreen.musicEnabled);
        assertEquals(0, GameScreen.vibrateEnabled);
    }

    @Test
    public void f_gateAcceptedActivatesForGood()
    {
        // The gate test left the index at 1.
        Phone.press(-1);
        Phone.activate();
        assertEquals(1, GameScreen.screenState);
        assertTrue(ActivationManager.isActivated());
        new GameScreen();
        assertTrue(ActivationManager.isActivated());
    }

    @Test
    public void g_quitEndsTheMidlet()
    {
        // -1 wraps to entry 4, which quits the MIDlet.
        Phone.press(-1, -5);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(iApp.instance));
    }
}
