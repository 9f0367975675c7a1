package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.Test;

/** Tutorials and campaign missions started from their menus, and the trigger scripts they run. */
public class MissionTest {
    /** From the main menu to the mission choice: game mode 0 tutorials (scene 11), 1 campaign. */
    private static void missionChoice(int mode) {
        waitScene(0);
        press(SELECT);
        waitScene(1);
        press(RIGHT, mode);
        press(SELECT);
        waitScene(11 + mode);
    }

    /** Waits for the text of that row and index, and closes it. */
    private static void text(int row, int index) {
        waitDialog();
        assertEquals(row + "/" + index, get("pendingCommand") + "/" + get("commandMode"));
        press(SELECT);
    }

    /** Moves the map cursor there and confirms. */
    private static void selectAt(int x, int y) {
        waitScreen(6);
        moveTo(x, y);
        press(SELECT);
        waitFrames(4);
    }

    @Test
    public void tutorialOneIsPlayedWithTheKeysAndWinningItOffersTutorialTwo() throws Exception {
        new Phone();
        missionChoice(0);
        press(SELECT);
        text(78, 0);
        text(78, 9);
        text(78, 1);
        selectAt(20, 20);
        text(78, 2);
        selectAt(26, 26);
        text(78, 3);
        text(78, 4);
        press(KEY_0);
        text(78, 5);
        waitScreen(1);
        waitFrames(10);
        press(SELECT);
        text(78, 6);
        selectAt(39, 41);
        selectAt(39, 41);
        text(78, 7);
        selectAt(46, 36);
        text(78, 8);
        selectAt(56, 47);
        text(98, 0);
        waitScene(11);
        assertEquals("tutorial progress", 0x10, record()[28]);
        press(SELECT);
        text(79, 0);
    }

    @Test
    public void campaignOneShowsItsBriefingIsWonAndKeepsItsScore() throws Exception {
        new Phone();
        missionChoice(1);
        press(SELECT);
        text(71, 0);
        text(71, 1);
        selectAt(28, 20);
        selectAt(28, 20);
        assertEquals("both rams", -1, get("selectionRecord"));
        selectAt(56, 4);
        text(98, 0);
        waitScreen(12);
        press(SELECT);
        waitScene(12);
        byte[] data = record();
        int score = (data[0] & 255) | (data[1] & 255) << 8 | (data[2] & 255) << 16 | data[3] << 24;
        assertTrue(score > 0);
        assertEquals("campaign progress", 1, data[28]);
        press(SOFT_RIGHT);
        waitScene(1);
        press(SOFT_RIGHT);
        waitScene(0);
        press(DOWN);
        press(SELECT);
        waitScene(13);
        press(SELECT);
        waitScreen(2);
        assertEquals("the scores text", 3, get("commandMode"));
        assertTrue(Arrays.asList((String[]) get("labelTexts")).contains(String.valueOf(score)));
    }

    @Test
    public void aLockedMissionCannotBeChosen() {
        new Phone();
        missionChoice(1);
        press(RIGHT);
        press(RIGHT);
        press(LEFT);
        press(SELECT);
        text(71, 0);
        assertEquals("mission 1", 0, get("focusIndex"));
    }

    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /** Starts tutorial 1 with the script in place of its own; its map is known. */
    private static void runScript(byte[] script) {
        new Phone();
        missionChoice(0);
        press(SELECT);
        waitScreen(2);
        set("triggerScript", script);
        text(78, 0);
        waitScreen(6);
    }

    /** Runs a block whose only action disables it, and tells whether its condition held. */
    private static boolean holds(int... condition) {
        byte[] script = Arrays.copyOf(bytes(condition), condition.length + 4);
        System.arraycopy(bytes(2, -1, 126, 127), 0, script, condition.length, 4);
        set("triggerScript", script);
        waitFrames(3);
        return script[0] < 0;
    }

    @Test
    public void scriptConditionsReadTheGameState() {
        // Block 0 restarts counter 1 once; block 1 holds once the counter reaches 20 runs.
        byte[] counter = bytes(2, 1, 0, 3, 1, 2, -1, 126, 2, 1, 2, 2, -1, 126, 127);
        runScript(counter);
        waitFrames(10);
        assertTrue(counter[0] < 0);
        assertFalse(counter[8] < 0);
        waitFrames(15);
        assertTrue("20 runs", counter[8] < 0);

        // The villager of tutorial01.map stands in slot 0 at (20, 20); areas are [x, x + w).
        assertTrue(holds(1, 0, 0, 0, 20, 20, 1, 1));
        assertFalse(holds(1, 0, 0, 0, 19, 20, 1, 1));
        assertFalse(holds(1, 0, 0, 0, 20, 19, 1, 1));
        assertFalse(holds(1, 0, 0, 0, 21, 16, 5, 5));
        assertFalse(holds(1, 0, 0, 0, 16, 21, 5, 5));
        assertTrue("outside", holds(1, 1, 0, 0, 21, 16, 5, 5));
        assertFalse("outside", holds(1, 1, 0, 0, 20, 20, 1, 1));

        assertTrue(holds(3, 6));
        assertFalse(holds(3, 1));

        set("selectionPlayer", 0);
        set("selectionKind", 512);
        set("selectionType", 2);
        set("selectionRecord", 8);
        assertTrue(holds(4, 0, 0, 2, 2, 8));
        assertTrue("any type", holds(4, 0, 0, 2, -1, 8));
        assertFalse(holds(4, 0, 0, 2, 0, 8));
        assertFalse(holds(4, 0, 0, 1, 2, 8));
        assertFalse(holds(4, 0, 0, 2, 2, -1));
        assertFalse(holds(4, 0, 1, 2, 2, 8));
        assertTrue("not selected", holds(4, 1, 0, 2, 0, 8));

        ((int[][]) get("playerStats"))[0][6] = 10;
        assertTrue(holds(7, 0, 6, 0, 10));
        assertFalse(holds(7, 0, 6, 0, 9));
        assertTrue(holds(7, 0, 6, 1, 9));
        assertFalse(holds(7, 0, 6, 1, 10));
        assertTrue(holds(7, 0, 6, 2, 11));
        assertFalse(holds(7, 0, 6, 2, 10));
        assertFalse(holds(7, 1, 6, 0, 10));

        // Block 0 makes a villager of type 1; the others look for that event in the same run.
        byte[] events = bytes(2, 0, 0, 6, 0, 1, 30, 30, 2, -1, 126,
                5, 0, 2, 1, 2, -1, 126,
                5, 0, 2, 0, 2, -1, 126,
                5, 0, 2, -1, 2, -1, 126,
                5, 0, 2, 2, 2, -1, 126,
                5, 1, 2, -1, 2, -1, 126,
                5, 0, 3, -1, 2, -1, 126, 127);
        set("triggerScript", events);
        waitFrames(5);
        int[] starts = {0, 11, 18, 25, 32, 39, 46};
        boolean[] fired = new boolean[starts.length];
        for (int i = 0; i < starts.length; i++) {
            fired[i] = events[starts[i]] < 0;
        }
        assertEquals("[true, true, true, true, false, false, false]", Arrays.toString(fired));
    }

    @Test
    public void scriptActionsAndDisabledOrFalseBlocksKeepTheScriptInStep() throws Exception {
        // Blocks 0-6 are disabled, one per condition; block 7 enables blocks 2 and 5 and disables
        // block 8. Enabled, blocks 2 and 5 hold and restart counter 3. The operands are picked so
        // that skipping any opcode by one byte too few or too many changes what is enabled.
        runScript(bytes(127));
        ((int[][]) get("playerStats"))[0][6] = 5;
        byte[] blocks = bytes(-1, 0, 0, 0, 1, 1, 8, 1, 3, 0, 126,
                -2, 3, 1, 2, 1, 126,
                -3, 6, 3, 3, 126,
                -4, 0, 0, 2, 3, 6, 2, 5, 126,
                -5, 0, 2, 1, 1, 5, 126,
                -7, 0, 6, 0, 5, 3, 3, 126,
                -6, 30, 0, 126,
                2, 0, 0, 1, 2, 1, 5, 2, 8, 2, -1, 126,
                3, 6, 126, 127);
        set("triggerScript", blocks);
        waitFrames(5);
        int[] starts = {0, 11, 17, 22, 31, 38, 46, 50, 62};
        boolean[] enabled = new boolean[starts.length];
        for (int i = 0; i < starts.length; i++) {
            enabled[i] = blocks[starts[i]] > 0;
        }
        assertEquals("[false, false, true, false, false, true, false, false, false]",
                Arrays.toString(enabled));
        assertTrue("counter 3 restarted", ((int[]) get("counters"))[3] < 3);

        // A false block skips one action of each kind, and the next block still runs.
        byte[] skipped = bytes(7, 0, 6, 0, 99, 4, 2, 5, 1, 1, 0, 0, 1, 9, 6, 1, 1, 58, 6, 2, 0,
                7, 1, -2, 25, 7, 3, 1, 126,
                2, 0, 0, 2, -1, 126, 127);
        set("triggerScript", skipped);
        waitFrames(3);
        assertTrue(skipped[0] > 0);
        assertTrue(skipped[29] < 0);
        assertEquals(6, get("currentScreen"));
        assertEquals(0, ((int[][]) get("playerStats"))[1][2]);

        // Player 1 gets a pikeman and a scout; a unit cannot be made on the villager's tile. Then
        // only pikemen are sent.
        set("triggerScript", bytes(2, 0, 0, 6, 1, 2, 30, 30, 6, 1, 5, 31, 31, 6, 1, 2, 20, 20,
                7, 1, -2, 40, 41, 2, -1, 126, 127));
        waitFrames(2);
        short[] units = ((short[][]) get("unitData"))[1];
        assertEquals(2, ((int[][]) get("playerStats"))[1][2]);
        assertEquals("pikeman", 2, units[3]);
        assertEquals("to (40, 41)", 40 << 8 | 41, units[2]);
        assertEquals("scout", 5, units[8 + 3]);
        assertEquals("stays at (31, 31)", 31 << 8 | 31, units[8 + 2]);

        set("triggerScript", bytes(2, 0, 0, 0, 1, 5, 2, -1, 126, 127));
        waitScreen(2);
        assertEquals(new TextTable(99).lookup(1), ((String[]) get("labelTexts"))[0]);
        text(78, 5);

        set("triggerScript", bytes(2, 0, 0, 5, 0, 126, 127));
        text(98, 1);
        waitScene(11);
        assertEquals("nothing unlocked", 0, record()[28]);
    }
}
