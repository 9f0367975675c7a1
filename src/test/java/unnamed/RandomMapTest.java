/*
 * Plays a generated-map game in the emulated phone. startRandomMap walks the menus to the map.
 * Helpers read the game's unit, building, stat and tile arrays by name to find units and free or
 * resource tiles, and to place buildings with the keys. Positions are packed as x << 8 | y on a 64
 * x 64 map, and tileFlags is indexed x + (y << 6). The earlier tests act only through keys and
 * wait for the game loop. The later ones pause the loop, call the canvas's own methods between
 * frames and change its arrays directly to set up a case.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** A random-map game, played with the keys from the main menu. */
public class RandomMapTest {
    /**
     * Three bytes per slot, one per resource kind, read by cost. build uses slot 10 + building
     * type.
     */
    private static final byte[] PRICES = read("priceTab.bin");

    /**
     * Any I/O failure becomes an AssertionError, which also lets the static initialiser of PRICES
     * use this method.
     */
    private static byte[] read(String name) {
        try {
            return Files.readAllBytes(Paths.get("src/main/resources", name));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** From the main menu: random map, the difficulty, then the map generation. */
    private static void startRandomMap(int difficulty) {
        new Phone();
        waitScene(0);
        press(SELECT);
        waitScene(1);
        press(RIGHT, 2);
        press(SELECT);
        waitScene(10);
        press(RIGHT, difficulty);
        press(SELECT);
        waitScreen(11);
        waitScreen(6);
    }

    /**
     * Each unit takes eight shorts in its player's row, so word w of unit i is at (i << 3) + w.
     * Here word 0 is read as the position, 2 as the target and the low byte of 3 as the type.
     */
    private static int unit(int player, int index, int word) {
        return ((short[][]) get("unitData"))[player][(index << 3) + word];
    }

    /**
     * Each building takes four ints. Word 0 is the position, and the low byte of word 3 is the
     * type. The low byte of word 2 reaches 255 when the building is finished, and bits 16-23 of
     * word 2 hold its training queue.
     */
    private static int building(int player, int index, int word) {
        return ((int[][]) get("buildingData"))[player][(index << 2) + word];
    }

    /**
     * Only the first stat(player, 2) entries, the unit count, are scanned. For units typed 0, 0,
     * 5, a call for type 5 returns 2.
     */
    private static int firstUnit(int player, int type) {
        for (int i = 0; i < stat(player, 2); i++) {
            if ((unit(player, i, 3) & 255) == type) {
                return i;
            }
        }
        throw new AssertionError("no unit of type " + type);
    }

    /**
     * Unpacks x from bits 8-15 and y from the low byte for Phone's tile-by-tile cursor walk.
     */
    private static void moveTo(int position) {
        Phone.moveTo(position >>> 8 & 255, position & 255);
    }

    /**
     * SELECT with the cursor on the unit's own tile selects it. Waiting for screen 6 makes sure
     * the map view takes the next key.
     */
    private static void selectUnit(int player, int index) {
        moveTo(unit(player, index, 0));
        press(SELECT);
        waitScreen(6);
    }

    /** The nearest tile to the town centre that passes the test. */
    private static int nearest(java.util.function.IntPredicate test) {
        // Scans every tile, y outer and x inner. Squared distances 0, 1 and 2 are skipped: the
        // town centre's tile and its eight neighbours. Because of the strict <, the first tile at
        // the smallest distance wins, so ties go to the lower y, then the lower x. The result is
        // -1 if no tile passes.
        int town = stat(0, 8);
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                int d = distance(x << 8 | y, town);
                if (d > 2 && d < bestDistance && test.test(tile(x, y))) {
                    bestDistance = d;
                    best = x << 8 | y;
                }
            }
        }
        return best;
    }

    private static int freeTile() {
        // A free tile has the sign bit clear and nothing in its low twelve bits.
        return nearest(t -> t >= 0 && (t & 0xfff) == 0);
    }

    private static int resource(int kind) {
        // Resource tiles have both bits of 0x300 set and the kind in the low two bits. The tests
        // use kinds 1, 2 and 3 to fill stats 5, 6 and 7.
        return nearest(t -> (t & 0x300) == 0x300 && (t & 3) == kind);
    }

    private static int cost(int slot, int resource) {
        return PRICES[slot * 3 + resource];
    }

    /** Opens the building panel, picks the item with its digit key and places it; returns its record. */
    private static int build(int key, int type, int position) {
        // POUND opens the building panel on screen 7, and the digit key is pressed twice before
        // the map view returns. The cursor is then in mode 1 with the chosen type. The new
        // building is the last record, stat(0, 4) - 1. Its wood price, slot 10 + type, is taken at
        // once: a type 11 building reads PRICES[63].
        int wood = stat(0, 5);
        press(POUND);
        waitScreen(7);
        press(key);
        press(key);
        waitScreen(6);
        assertEquals(1, get("cursorMode"));
        assertEquals(type, get("placementType"));
        moveTo(position);
        press(SELECT);
        int index = stat(0, 4) - 1;
        assertEquals(position, building(0, index, 0));
        assertEquals(type, building(0, index, 3) & 255);
        assertEquals("the building is paid for", wood - cost(10 + type, 0), stat(0, 5));
        // Polls until the low byte of word 2 reads 255. A dialog follows, which must be closed
        // before the map view takes keys again.
        waitUntil("the building to be finished", () -> building(0, index, 2) == 255);
        closeDialog();
        waitScreen(6);
        return index;
    }

    @Test
    public void startsAtEachDifficultyWithBothTownsOnLandMadeFromTheStoredSeed() {
        new Phone();
        // Expected per difficulty 0 to 2: aiGatherScale, and how many scouts player 0 starts with.
        int[] aiGatherScale = {512, 786, 2048};
        int[] scouts = {1, 1, 0};
        int[] towns = new int[2];
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            waitScene(0);
            press(SELECT);
            waitScene(1);
            // Scene 1 keeps its cursor from the last game, so only the first round steps right.
            // Likewise, difficulty moves one step further right each round from the last choice.
            if (difficulty == 0) {
                press(RIGHT, 2);
            }
            press(SELECT);
            waitScene(10);
            press(RIGHT, difficulty == 0 ? 0 : 1);
            press(SELECT);
            waitScreen(11);
            waitScreen(6);
            assertEquals(difficulty, ((Number) get("difficulty")).intValue());
            assertEquals(aiGatherScale[difficulty], get("aiGatherScale"));
            for (int player = 0; player < 2; player++) {
                int town = stat(player, 8);
                assertNotEquals(-1, town);
                int townTile = tile(town >>> 8, town & 255);
                // The town tile must carry 0x100 and the owner in bit 10. Its low byte indexes the
                // owner's buildings, and that building must be type 9.
                assertEquals(0x100 | player << 10, townTile & 0xf00);
                assertEquals(9, building(player, townTile & 255, 3) & 255);
                int villagers = 0;
                int scoutCount = 0;
                for (int i = 0; i < stat(player, 2); i++) {
                    villagers += (unit(player, i, 3) & 255) == 0 ? 1 : 0;
                    scoutCount += (unit(player, i, 3) & 255) == 5 ? 1 : 0;
                }
                assertEquals(2, villagers);
                assertEquals("player 0 alone gets a scout, below hard", player == 0 ? scouts[difficulty] : 0, scoutCount);
                // Round 0 records both towns. The later rounds, at other difficulties, must place
                // them on the same tiles, because the map comes from the stored seed.
                if (difficulty == 0) {
                    towns[player] = town;
                }
                assertEquals("the stored seed makes the same land each time", towns[player], town);
            }
            // SOFT_LEFT opens game-menu scene 6. Selecting cursor position 3 there returns to the
            // main menu for the next round.
            press(SOFT_LEFT);
            waitScene(6);
            press(DOWN, 3 - (Integer) get("sceneCursor"));
            press(SELECT);
        }
    }

    @Test
    public void cursorAndViewMoveAndASelectedUnitGoesWhereItIsSent() {
        startRandomMap(0);
        int x = (Integer) get("cursorDX");
        int y = (Integer) get("cursorDY");
        // UP moves the cursor one tile back on both x and y. Keys 9 and 7 then step x and y
        // forward again, as in Phone.moveTo.
        press(UP);
        assertEquals(x - 1, get("cursorDX"));
        assertEquals(y - 1, get("cursorDY"));
        press(KEY_9);
        press(KEY_7);
        assertEquals(x, get("cursorDX"));
        assertEquals(y, get("cursorDY"));
        int viewX = (Integer) get("viewX");
        // Three RIGHTs take the cursor far enough that viewX must grow.
        press(RIGHT, 3);
        assertTrue("the view follows the cursor", (Integer) get("viewX") > viewX);
        int scout = firstUnit(0, 5);
        selectUnit(0, scout);
        assertEquals(512, get("selectionKind"));
        assertEquals(5, get("selectionType"));
        int target = freeTile();
        moveTo(target);
        press(SELECT);
        // The scout's position word must equal the packed target exactly.
        waitUntil("the scout to arrive", () -> unit(0, scout, 0) == target);
    }

    @Test
    public void villagersGatherAndTheStockGrowsByOneLoadAtTheDropOff() {
        startRandomMap(0);
        int[] kinds = {1, 2};
        // Two different villagers: the second is whichever of slots 0 and 1 the first is not.
        int[] villagers = {firstUnit(0, 0), -1};
        villagers[1] = villagers[0] == 0 ? 1 : 0;
        int[] before = new int[3];
        for (int i = 0; i < 2; i++) {
            before[i] = stat(0, 5 + i);
            selectUnit(0, villagers[i]);
            moveTo(resource(kinds[i]));
            press(SELECT);
        }
        int[] after = new int[2];
        // Each stock is recorded the first time it changes, so a later second load cannot hide the
        // first. That first change must be exactly one load, which is stat 50 for wood and 51 for
        // gold.
        waitUntil("a load of wood and of gold", () -> {
            for (int i = 0; i < 2; i++) {
                if (after[i] == 0 && stat(0, 5 + i) != before[i]) {
                    after[i] = stat(0, 5 + i);
                }
            }
            return after[0] != 0 && after[1] != 0;
        });
        for (int i = 0; i < 2; i++) {
            assertEquals("one load lands at the town centre", before[i] + stat(0, 50 + i), after[i]);
        }
        // The second villager is sent to stone, and its load is stat 52.
        before[2] = stat(0, 7);
        selectUnit(0, villagers[1]);
        moveTo(resource(3));
        press(SELECT);
        waitUntil("a load of stone", () -> stat(0, 7) != before[2]);
        assertEquals(before[2] + stat(0, 52), stat(0, 7));
    }

    @Test
    public void aBuildingFromTheBuildingPanelIsPaidForFinishedAndRaisesThePopulationLimit() {
        startRandomMap(0);
        int limit = stat(0, 3);
        // Key 4 makes type 11. Once it is finished, the population limit in stat 3 rises by 5 and
        // validTab[0] becomes 1.
        build('4', 11, freeTile());
        assertEquals(limit + 5, stat(0, 3));
        assertEquals("villagers can be made", 1, ((byte[]) get("validTab"))[0]);
    }

    @Test
    public void aUnitIsQueuedUpToThePopulationLimitTakenBackAndTrainedForItsPrice() {
        startRandomMap(0);
        int house = build('4', 11, freeTile());
        // STAR opens the action panel with category 0 and first item 0; SOFT_RIGHT closes it.
        press(STAR);
        waitScreen(7);
        assertEquals(0, get("actionCategory"));
        assertEquals(0, ((int[]) get("menuItems"))[0]);
        press(SOFT_RIGHT);
        waitScreen(6);
        moveTo(building(0, house, 0));
        // room + 1 SELECTs on the building each try to queue a unit, and the last one is refused.
        // Stat 49 and bits 16-23 of word 2 both stop at room. For example, limit 9 with 4 units
        // gives room 5: six presses and a queue of 5.
        int room = stat(0, 3) - stat(0, 2);
        for (int i = 0; i <= room; i++) {
            press(SELECT);
            waitScreen(6);
        }
        assertEquals("the queue stops at the population limit", room, stat(0, 49));
        assertEquals(room, building(0, house, 2) >> 16 & 255);
        // SOFT_LEFT takes the last queued unit back.
        press(SOFT_LEFT);
        assertEquals(room - 1, stat(0, 49));
        int units = stat(0, 2);
        int wood = stat(0, 5);
        // By the time the villager appears, its wood price, slot 0, has been paid.
        waitUntil("a villager", () -> stat(0, 2) == units + 1);
        assertEquals("the villager is paid for", wood - cost(0, 0), stat(0, 5));
    }

    @Test
    public void anAgeAdvanceAndATechnologyAreResearchedForTheirPriceAndApply() {
        startRandomMap(0);
        // With a type 10 building in place, the town centre's panel opens on item 21. SELECT pays
        // all three prices of slot 47 at once.
        build('3', 10, freeTile());
        int[] stock = {stat(0, 5), stat(0, 6), stat(0, 7)};
        moveTo(stat(0, 8));
        press(SELECT);
        waitScreen(7);
        assertEquals(21, get("lastSelect"));
        press(SELECT);
        for (int i = 0; i < 3; i++) {
            assertEquals(stock[i] - cost(26 + 21, i), stat(0, 5 + i));
        }
        // Stat 0 becomes 1 when the research ends, and validTab entries 15 to 18 then read 1.
        waitUntil("the feudal age", () -> stat(0, 0) == 1);
        closeDialog();
        byte[] flags = (byte[]) get("validTab");
        assertArrayEquals("the mill, blacksmith, archery range and stable are offered",
                new byte[] {1, 1, 1, 1}, java.util.Arrays.copyOfRange(flags, 15, 19));
        waitScreen(6);
        // The type 0 building's panel opens on item 3. Its research sets validTab[26] and raises
        // the wood load in stat 50 by 5.
        int camp = build('1', 0, freeTile());
        int load = stat(0, 50);
        moveTo(building(0, camp, 0));
        press(SELECT);
        waitScreen(7);
        assertEquals(3, get("lastSelect"));
        press(SELECT);
        waitUntil("the double-bit axe", () -> ((byte[]) get("validTab"))[26] == 1);
        assertEquals("villagers carry more wood", load + 5, stat(0, 50));
    }

    @Test
    public void theMinimapOpensAndClosesKeepingOrRestoringTheView() {
        startRandomMap(0);
        int x = (Integer) get("cursorDX");
        // Two rounds. SOFT_RIGHT leaves the minimap and restores the cursor x. KEY_0 leaves it and
        // keeps the place RIGHT moved to. rowsDrawn of 10 is taken as the minimap taking keys.
        for (int close : new int[] {SOFT_RIGHT, KEY_0}) {
            press(KEY_0);
            waitScreen(1);
            waitUntil("the minimap to take keys", () -> (Integer) get("rowsDrawn") >= 10);
            press(RIGHT, 3);
            press(close);
            waitScreen(6);
            assertEquals("back restores the cursor, 0 keeps the new place", close == SOFT_RIGHT, get("cursorDX").equals(x));
        }
    }

    @Test
    public void theGameMenuContinuesHelpsSetsOptionsAsksBeforeExitAndAbandons() {
        startRandomMap(0);
        // SELECT on scene 6's first item continues the game. The cursor then stays where it was
        // left: one DOWN for the help dialog, two more for options (scene 7) and one more for exit
        // (scene 8), whose default answer returns. Two UPs then reach the item that goes to the
        // main menu.
        press(SOFT_LEFT);
        waitScene(6);
        press(SELECT);
        waitScreen(6);
        press(SOFT_LEFT);
        waitScene(6);
        press(DOWN);
        press(SELECT);
        closeDialog();
        waitScene(6);
        press(DOWN, 2);
        press(SELECT);
        waitScene(7);
        press(SOFT_RIGHT);
        waitScene(6);
        press(DOWN);
        press(SELECT);
        waitScene(8);
        press(SELECT);
        waitScene(6);
        press(UP, 2);
        press(SELECT);
        waitScene(0);
    }

    @Test
    public void theComputerGathersBuildsTrainsAndAttacksAndTowersShoot() {
        startRandomMap(2);
        int town = stat(0, 8);
        // At difficulty 2, key 5 builds type 12, and stat 48 counts it.
        build('5', 12, nearest(t -> t >= 0 && (t & 0xfff) == 0) );
        int towers = stat(0, 48);
        assertEquals(1, towers);
        String[] hint = new String[2];
        boolean[] shot = new boolean[1];
        waitUntil("the town to be attacked", () -> {
            shot[0] |= ((short[][]) get("grid"))[0][1] != 1000;
            hint[0] = (String) get("hintLine1");
            hint[1] = (String) get("hintLine2");
            return hint[0] != null && hint[0].equals(new TextTable(99).lookup(5));
        });
        assertEquals(new TextTable(99).lookup(4), hint[1]);
        // Player 1's stats 90, 88 and 86 must show gathering, more than one building and more than
        // two units.
        assertTrue("the computer gathered", stat(1, 90) > 0);
        assertTrue("the computer built", stat(1, 88) > 1);
        assertTrue("the computer trained", stat(1, 86) > 2);
        waitUntil("the tower to shoot", () -> shot[0] |= ((short[][]) get("grid"))[0][1] != 1000);
        assertEquals(town, stat(0, 8));
    }

    /** Leaves a finished building of the given player with so many hit points. */
    private static void weaken(int player, int index, int hitPoints) {
        ((int[][]) get("buildingData"))[player][(index << 2) + 2] = hitPoints;
    }

    @Test
    public void destroyingTheEnemyTownCentreWinsAndShowsTheStatistics() throws Exception {
        startRandomMap(0);
        int enemyTown = stat(1, 8);
        int index = tile(enemyTown >>> 8, enemyTown & 255) & 255;
        // One hit does (attack << 4) / armour, with attack in stat 18 and armour in stat 42.
        // Leaving 1 + hit makes the first hit leave exactly 1: attack 3 over armour 8 does 48 / 8
        // = 6, taking 7 down to 1.
        int hit = (stat(0, 13 + 5) << 4) / stat(1, 33 + 9);
        weaken(1, index, 1 + hit);
        selectUnit(0, firstUnit(0, 5));
        moveTo(enemyTown);
        press(SELECT);
        waitUntil("the first hit", () -> (building(1, index, 2) & 255) <= hit);
        assertEquals("a hit takes attack << 4 over armour", 1, building(1, index, 2) & 255);
        waitScreen(2);
        byte[] data = record();
        // Bytes 31 and 32 of record 1 must not both be zero after the win.
        assertTrue("the seed is kept for the next map", data[31] != 0 || data[32] != 0);
        assertEnding(0, "SoundWon.bin");
    }

    /** The victory (0) or defeat (1) text and tune, then the statistics, then the menu. */
    private static void assertEnding(int mode, String tune) {
        // The second label is entry mode of table 98. The sound object is kept because, after the
        // statistics on screen 12 and the way back through scene 1, its getState must return 3
        // once the menu sound has loaded.
        assertEquals(98, get("pendingCommand"));
        assertEquals(mode, get("commandMode"));
        assertEquals(new TextTable(98).lookup(mode), ((String[]) get("labelTexts"))[1]);
        waitUntil("the tune", () -> !(Boolean) get("MediaManager.soundPending"));
        assertArrayEquals(read(tune), (byte[]) get("MediaManager.soundData"));
        Object sound = get("MediaManager.currentSound");
        closeDialog();
        waitScreen(12);
        press(SELECT);
        waitScene(1);
        press(SOFT_RIGHT);
        waitScene(0);
        waitUntil("the menu sound", () -> !(Boolean) get("MediaManager.soundPending"));
        try {
            assertEquals("the menu sound releases the tune", 3, sound.getClass().getMethod("getState").invoke(sound));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void losingTheTownCentreLoses() {
        startRandomMap(2);
        int town = stat(0, 8);
        // Setting the own town centre's word 2 to 1 is enough for the defeat dialog, mode 1, to
        // follow.
        weaken(0, tile(town >>> 8, town & 255) & 255, 1);
        waitScreen(2);
        assertEnding(1, "SoundLost.bin");
    }

    /** Stops the game loop, so that the game's own steps can be called between two frames. */
    private static void pause() {
        // After pauseGame, the 300 ms sleep lets a frame already running finish before the test
        // calls game methods directly.
        call("pauseGame");
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The free tiles of the map, nearest to the position first. */
    private static int[] freeTiles(int position) {
        // Tile t is x = t & 63, y = t >> 6. Unlike freeTile, the sign bit is not tested. Kept
        // tiles are packed x << 8 | y and stably sorted by squared distance.
        return java.util.stream.IntStream.range(0, 4096).filter(t -> (tile(t & 63, t >> 6) & 0xfff) == 0)
                .map(t -> (t & 63) << 8 | t >> 6).boxed()
                .sorted(java.util.Comparator.comparingInt(p -> distance(p, position)))
                .mapToInt(Integer::intValue).toArray();
    }

    private static int distance(int a, int b) {
        // Squared distance is enough for comparing; (3, 4) from (0, 0) gives 25.
        int dx = (a >>> 8) - (b >>> 8);
        int dy = (a & 255) - (b & 255);
        return dx * dx + dy * dy;
    }

    /** The tiles of the 3 x 3 block centred on the position. */
    private static int[] block(int position) {
        // Rows of three from the top left. Both coordinates wrap with & 63, since & binds after +
        // and -, so a block at the edge takes tiles from the far side.
        return java.util.stream.IntStream.range(0, 9)
                .map(i -> tile((position >>> 8) + i % 3 - 1 & 63, (position & 255) + i / 3 - 1 & 63)).toArray();
    }

    private static boolean placeUnit(int player, int type, int position, boolean paid) {
        // The canvas's five-argument placeUnit returns whether the unit was made.
        return (Boolean) call("placeUnit", player, type, position >>> 8, position & 255, paid);
    }

    /** Places a finished building, unpaid. */
    private static void placeBuilding(int player, int type, int position) {
        call("placeBuilding", player, type, position >>> 8, position & 255, 0, false);
    }

    @Test
    public void removingAUnitOrABuildingLeavesTheOthersAsTheyWereAndAUnitPastTheLimitCostsNothing() {
        startRandomMap(0);
        pause();
        // Player 0's fourth unit stands away from every building; player 1 gets a fourth unit and
        // loses it.
        int open = java.util.Arrays.stream(freeTiles(stat(0, 8)))
                .filter(p -> java.util.Arrays.stream(block(p)).allMatch(t -> (t & 0x1000) == 0)).findFirst().getAsInt();
        // The chosen tile's 3 x 3 block has no 0x1000 bit. After player 1's unit 3 is removed, the
        // same block must still have no 0xc000 bits.
        placeUnit(0, 5, open, false);
        assertEquals(4, stat(0, 2));
        int[] free = freeTiles(stat(1, 8));
        placeUnit(1, 2, free[0], false);
        placeUnit(1, 2, free[1], false);
        call("removeUnit", 1, 3);
        for (int t : block(open)) {
            assertEquals("player 0 still sees around its unit", 0, t & 0xc000);
        }

        // A house, then a tower; the house goes and the tower moves into its slot.
        free = freeTiles(stat(0, 8));
        placeBuilding(0, 11, free[0]);
        placeBuilding(0, 12, free[1]);
        // Removing building 1 moves the tower into slot 1, and grid[0][0] becomes index 1 shifted
        // left by 2.
        call("removeBuilding", 0, 1);
        assertEquals(free[1], building(0, 1, 0));
        assertEquals("the tower's grid entry follows it", 1 << 2, ((short[][]) get("grid"))[0][0]);

        free = freeTiles(stat(0, 8));
        // Scouts are added unpaid up to 26 units. The non-zero total price makes the unchanged
        // stock below prove that the refused villager was not paid for.
        for (int i = 0; stat(0, 2) < 26; i++) {
            placeUnit(0, 5, free[i], false);
        }
        int[] stock = {stat(0, 5), stat(0, 6), stat(0, 7)};
        assertTrue(cost(0, 0) + cost(0, 1) + cost(0, 2) > 0);
        assertFalse(placeUnit(0, 0, freeTiles(stat(0, 8))[0], true));
        assertArrayEquals("a 27th unit is not paid for", stock, new int[] {stat(0, 5), stat(0, 6), stat(0, 7)});
    }

    @Test
    public void theComputerScansEveryEnemySendsAnEighthToTheNearestAndTowersLeaveFightersOnTheirTarget() {
        startRandomMap(0);
        assertTrue((Boolean) get("autoPlay"));
        pause();
        int[][] stats = (int[][]) get("playerStats");
        // With the top byte of stat 54 at 0, one updateAi scans enemy 0: stat 53 becomes unit 0's
        // position and the top byte becomes 1.
        stats[1][54] = 0xffffff;
        call("updateAi");
        assertEquals("the scan starts at enemy 0", unit(0, 0, 0), stat(1, 53));
        assertEquals(1, stat(1, 54) >>> 24);

        // Ten units, the enemy far stronger and one enemy close by after a full scan: attack mode
        // 1 sends the last eighth, one pikeman, to that enemy.
        int[] free = freeTiles(stat(1, 8));
        for (int i = 0; stat(1, 2) < 10; i++) {
            placeUnit(1, 2, free[i], false);
        }
        // Enemy stat 55 is raised to 1000, and the scan count is set to all of player 0's units.
        // Stat 53 is set to the town centre moved 5 in y, so updateAi sends unit 9 there but not
        // unit 8.
        stats[0][55] = 1000;
        stats[1][54] = stat(0, 2) << 24;
        int nearest = stats[1][53] = stat(0, 8) + 5;
        call("updateAi");
        assertEquals(nearest, unit(1, 9, 2));
        assertNotEquals(nearest, unit(1, 8, 2));

        // A tower hits player 1's villager 0 while it fights, having cut wood.
        free = freeTiles(stat(0, 8));
        // The tower takes grid entry 0. Grid words 1 to 3 are set to 0, the fighter's position and
        // 15. updateTargets must lower the low byte of word 4 below 255 and leave the target word
        // on the fighter's own tile.
        placeBuilding(0, 12, free[0]);
        short[] fighter = ((short[][]) get("unitData"))[1];
        fighter[7] = 0x6611;
        fighter[2] = fighter[0];
        short[] grid = ((short[][]) get("grid"))[0];
        grid[1] = 0;
        grid[2] = fighter[0];
        grid[3] = 15;
        call("updateTargets");
        assertTrue("hit", (fighter[4] & 255) < 255);
        assertEquals("it keeps fighting where it stands", fighter[0], fighter[2]);
    }
}
