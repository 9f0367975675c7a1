/*
 * Drives a fresh emulated phone with Phone's static helpers: keys are pressed, then game canvas
 * fields are read by name to check the current scene, dialog or sound. Each test builds its own
 * Phone, waits for scene 0, the main menu, and moves with select. Tests that check persistence
 * work on record 1 of the "Rms" store. They end the MIDlet through exit scene 8, wait until
 * canvas() is null, and call phone.start() so that the next run reads what the last one left.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start-up, the menus and the settings, played with the keys. */
public class MenuTest {
    /**
     * Steps the cursor down that many items and confirms; with 0 it confirms the item already
     * under the cursor. Each press waits its own frames, so the cursor has settled before SELECT.
     */
    private static void select(int downs) {
        press(DOWN, downs);
        press(SELECT);
    }

    /**
     * Waits until a dialog takes keys, then checks the command and its text number. The callers
     * pass 0 after main-menu item 3, 1 from scene 7, 2 from scene 9 and 3 from scene 13.
     */
    private static void assertDialog(int text) {
        waitDialog();
        assertEquals(82, get("pendingCommand"));
        assertEquals(text, get("commandMode"));
    }

    @Test
    public void startUpShowsTheSplashScenesThenTheMainMenuWithItsSound() throws Exception {
        new Phone();
        List<Integer> scenes = new ArrayList<Integer>();
        // A scene is recorded only when it differs from the last one seen, so the list holds the
        // order of scenes rather than one entry per 5 ms poll; polling stops on scene 0.
        waitUntil("the main menu", () -> {
            Integer scene = (Integer) get("menuState");
            if (scenes.isEmpty() || !scenes.get(scenes.size() - 1).equals(scene)) {
                scenes.add(scene);
            }
            return scene == 0;
        });
        assertEquals(Arrays.asList(2, 3, 4, 0), scenes);
        assertEquals("V1.0.0", get("dynamicText"));
        // Sound 131 is asked for first. Once MediaManager has no sound pending, its loaded bytes
        // must equal the resource file byte for byte.
        assertEquals(131, get("soundId"));
        waitUntil("the menu sound", () -> !(Boolean) get("MediaManager.soundPending"));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/SoundMenu.bin")),
                (byte[]) get("MediaManager.soundData"));
    }

    @Test
    public void mainMenuItemsOpenWhatTheyNameAndBackReturns() {
        new Phone();
        waitScene(0);
        // The main menu opens with its cursor on 2, its first item. One DOWN gives 3, and UP puts
        // it back before the loop.
        assertEquals(2, get("sceneCursor"));
        press(DOWN);
        assertEquals(3, get("sceneCursor"));
        press(UP);
        // The scene each main-menu item opens, top to bottom. -1 marks the item that shows a
        // dialog instead, which is closed with SELECT rather than SOFT_RIGHT.
        int[] scenes = {1, 13, 9, -1, 7, 8};
        for (int item = 0; item < scenes.length; item++) {
            // The first item is already under the cursor. Every later item is one step below the
            // last, because returning to the menu leaves the cursor where it was.
            select(item == 0 ? 0 : 1);
            if (scenes[item] < 0) {
                assertDialog(0);
                press(SELECT);
            } else {
                waitScene(scenes[item]);
                press(SOFT_RIGHT);
            }
            waitScene(0);
        }
        // After the loop the cursor is on the last item, 7; three UPs take it to 4. SOFT_RIGHT on
        // the main menu jumps back to 7 instead of leaving the scene.
        press(UP, 3);
        press(SOFT_RIGHT);
        waitScene(0);
        assertEquals("back on the main menu goes to its last item", 7, get("sceneCursor"));
    }

    @Test
    public void helpAboutAndCreditsOpenScrollAndClose() {
        new Phone();
        waitScene(0);
        select(3);
        assertDialog(0);
        // Three DOWNs inside the dialog must scroll its text, which shows as scrollY above 0.
        press(DOWN, 3);
        assertTrue((Integer) get("scrollY") > 0);
        press(SELECT);
        waitScene(0);
        // The cursor is still on item 3, so one step down opens scene 7. That scene's item 3 opens
        // dialog 1, which SOFT_RIGHT closes back to scene 7.
        select(1);
        waitScene(7);
        select(3);
        assertDialog(1);
        press(SOFT_RIGHT);
        waitScene(7);
        press(UP);
        press(SELECT);
        waitScreen(10);
        // The credits on screen 10 count as scrolling when animFrame grows over 20 frames.
        int shown = (Integer) get("animFrame");
        waitFrames(20);
        assertTrue("the credits scroll", (Integer) get("animFrame") > shown);
        press(SOFT_RIGHT);
        waitScene(7);
    }

    @Test
    public void scoresShowTheSevenBestCampaignScoresOfTheRecordStore() throws Exception {
        Phone phone = new Phone();
        waitScene(0);
        // Fills the first seven four-byte slots with low byte 11 * (mission + 1) and second byte
        // 1. Read little-endian, slot m is 256 + 11 * (m + 1); mission 0, for example, holds 267.
        byte[] data = record();
        for (int mission = 0; mission < 7; mission++) {
            data[mission << 2] = (byte) (11 * (mission + 1));
            data[(mission << 2) + 1] = 1;
        }
        RecordStore store = RecordStore.openRecordStore("Rms", false);
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
        // SOFT_RIGHT moves the main-menu cursor to its last item, exit, and select(0) opens the
        // yes/no scene 8. UP then SELECT answers yes.
        press(SOFT_RIGHT);
        select(0);
        waitScene(8);
        press(UP);
        press(SELECT);
        // The MIDlet must have ended before start() runs it again on the same in-memory store, so
        // that the new run loads the written scores.
        waitUntil("the MIDlet to end", () -> canvas() == null);
        phone.start();
        waitScene(0);
        select(1);
        waitScene(13);
        press(SELECT);
        assertDialog(3);
        // contains makes the check independent of line order and of any other lines in the scores
        // dialog.
        List<String> lines = Arrays.asList((String[]) get("labelTexts"));
        for (int mission = 0; mission < 7; mission++) {
            assertTrue(lines.contains(String.valueOf(256 + 11 * (mission + 1))));
        }
    }

    @Test
    public void optionsAreStoredAndReadBackAtTheNextStart() throws Exception {
        Phone phone = new Phone();
        waitScene(0);
        select(4);
        waitScene(7);
        // active is on by default, and LEFT turns it off. On the next row, RIGHT turns sound off.
        assertTrue((Boolean) get("active"));
        press(LEFT);
        assertFalse("help hints off", (Boolean) get("active"));
        press(DOWN);
        press(RIGHT);
        assertFalse("sound off", (Boolean) get("MediaManager.soundEnabled"));
        // Both changes are written at once, before the scene is left: bytes 29 and 30 of record 1
        // both become 1.
        assertEquals(1, record()[29]);
        assertEquals(1, record()[30]);
        press(SOFT_RIGHT);
        waitScene(0);
        // The cursor is still on options, so one step down reaches exit.
        select(1);
        waitScene(8);
        press(UP);
        press(SELECT);
        waitUntil("the MIDlet to end", () -> canvas() == null);
        phone.start();
        // Right after start(), before the menu is shown, both settings are already read back as
        // off.
        assertFalse((Boolean) get("active"));
        assertFalse((Boolean) get("MediaManager.soundEnabled"));
        waitScene(0);
        select(4);
        waitScene(7);
        // Reversing the keys turns both settings on again and stores 0 in both bytes.
        press(RIGHT);
        press(DOWN);
        press(LEFT);
        assertTrue((Boolean) get("active"));
        assertTrue((Boolean) get("MediaManager.soundEnabled"));
        assertEquals(0, record()[29]);
        assertEquals(0, record()[30]);
    }

    @Test
    public void yourOpinionShowsItsTitleAndSendsThroughTheOnlineOp() {
        new Phone();
        waitScene(0);
        select(2);
        waitScene(9);
        // Labels 0 and 6 of scene 9 must equal entries 0 and 6 of text table 92.
        String[] labels = (String[]) get("labelTexts");
        assertEquals(new TextTable(92).lookup(0), labels[0]);
        assertEquals(new TextTable(92).lookup(6), labels[6]);
        // SELECT shows dialog 2, and closing it returns to scene 9 rather than to the main menu.
        press(SELECT);
        assertDialog(2);
        press(SELECT);
        waitScene(9);
    }

    @Test
    public void exitNoReturnsAndYesEndsTheMidlet() {
        new Phone();
        waitScene(0);
        select(5);
        waitScene(8);
        // SELECT on the default answer of scene 8 returns to the main menu. With the cursor still
        // on exit, SELECT reopens scene 8, and UP moves to the answer that ends the MIDlet.
        press(SELECT);
        waitScene(0);
        press(SELECT);
        waitScene(8);
        press(UP);
        press(SELECT);
        waitUntil("the MIDlet to end", () -> canvas() == null);
    }

    @Test
    public void hidingOrPausingTheGameShowsThePauseScreenAndAnyKeyResumes() throws Exception {
        new Phone();
        // The pause must arrive during start-up, before 20 frames have been drawn.
        assertTrue("still starting", frames() < 20);
        // pauseApp then startApp is a host suspend and resume. The game then waits for a key;
        // SELECT clears MediaManager.paused, and start-up goes on to the main menu.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        waitFrames(2);
        press(SELECT);
        waitUntil("the game to resume", () -> !(Boolean) get("MediaManager.paused"));
        waitScene(0);
        // Called on the canvas as the host does when the canvas is hidden and shown again. Two
        // frames later MediaManager.paused must be set.
        call("hideNotify");
        call("showNotify");
        waitFrames(2);
        assertTrue((Boolean) get("MediaManager.paused"));
        press(SELECT);
        waitUntil("the game to resume", () -> !(Boolean) get("MediaManager.paused"));
        waitScene(0);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        waitFrames(2);
        assertTrue((Boolean) get("MediaManager.paused"));
        press(SELECT);
        waitUntil("the game to resume", () -> !(Boolean) get("MediaManager.paused"));
        waitScene(0);
    }
}
