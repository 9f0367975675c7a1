package unnamed;

import CyteVia.CyteVia_2;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements CommandListener {
    
    public boolean ready = false;

    public int[] defaultCounts;

    public String[] labels;

    public int lineHeight;

    public int scrollOffset2;

    public int cursor;

    public Font font;

    public int zoom = 256;

    public short cachedTileA;

    public short selectedIndex;

    public short cachedTileC;

    public short[][] unitData;

    public int[][] buildingData;

    public short[][] grid;

    public short[] tileFlags;

    public int[][] playerStats;

    public int lastMenuId;

    public int inputMode;

    public int focusIndex;

    public int pendingCommand;

    public int iconBase;

    public int screenWidth;

    public int screenHeight;

    public int selX;

    public int lastUnit;

    public int frame;

    public int cellWidth = 64;

    public int cellHeight = 64;

    public int commandCount;

    public int[] commandQueue;

    public String title;

    public String messageTitle;

    public int spriteFrame;

    public int iconImageId;

    public int clipLeft;

    public int clipRight;

    public int clipTop;

    public int clipBottom;

    public boolean needsRefresh;

    public byte[] flags2;

    public int viewX;

    public int viewY;

    public int commandTarget;

    public int commandMode;

    public int moveMode;

    public int selectionType;

    public int enemyColor;

    public int selectionPlayer;

    public int attackMode2;

    public String dynamicText;

    public int menuState;

    public static int defaultX = 12;

    public static int defaultY = 45;

    public boolean autoPlay = true;

    public int cycleThreshold;

    public int cycleCounter = 0;

    public int pointIndex;

    public int targetCell;

    public int bonusAmount;

    public int fogLevel;

    public int resetFlag;

    public int slowThreshold;

    public int fastCounter;

    public int fastThreshold;

    public int centerX;

    public int centerY;

    public int effectHeight;

    public int effectTimer;

    public byte[] iconData;

    public int[] counters;

    public CyteVia_2 game;

    public static Canvas currentCanvas;

    private boolean timerActive = false;

    private boolean secondaryRunning;

    private Timer mainTimer;

    private Timer secondaryTimer;

    private TimerTask mainTask;

    private TimerTask secondaryTask;

    private int period;

    private int scheduleMode;

    private Image backBuffer;

    private Graphics backGraphics;

    private boolean skipFirstPaint = true;

    /**
     * AI tick: statistics, unit production, and auto-play strategy.
     */
    private void updateAi() {
        int i = 0;
        int enemyCount = 0;
        
        if ((enemyCount = this.playerStats[0][2]) != 0) {
            int scanState = this.playerStats[1][54];
            int ownStrength = this.playerStats[1][55];
            int enemyStrength = this.playerStats[0][55];
            int scanIndex = 0;
            int bestDistance = 0;
            // The scan state packs the enemy index in bits 24-30 and the best squared distance in
            // the low 24 bits. 0x03000050 means index 3, distance 80.
            scanIndex = (scanState & 2130706432) >> 24;
            bestDistance = scanState & 16777215;

            if (scanIndex >= enemyCount) {
                attackMode2 = 0;
                // Attack mode 2 is chosen when the enemy's strength is under 1.25 times ours and
                // ours reaches bonusAmount. With ours at 40, the enemy must be below 50.
                if (enemyStrength < ownStrength + (ownStrength >> 2) && ownStrength >= this.bonusAmount) {
                    attackMode2 = 2;
                } else if (bestDistance <= this.fogLevel) {
                    attackMode2 = 1;
                }
                // Resets to index 0 with the largest 24-bit distance, so the next pass finds a new
                // nearest enemy.
                this.playerStats[1][54] = 16777215;
            } else {
                int basePos = this.playerStats[1][8];
                if (basePos >= 0) {
                    // Positions pack x in the high byte and y in the low byte.
                    int baseX = basePos >>> 8;
                    int baseY = basePos & 255;
                    scanIndex++;
                    int enemyPos = this.unitData[0][(scanIndex << 3) + 0];
                    int enemyX = enemyPos >>> 8;
                    int enemyY = enemyPos & 255;
                    int dx = baseX - enemyX;
                    int dy = baseY - enemyY;
                    // A squared distance avoids a square root, and every value it is compared with
                    // is squared too.
                    int distance = dx * dx + dy * dy;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        this.playerStats[1][53] = this.unitData[0][(scanIndex << 3) + 0];
                    }

                    // Only one enemy is examined per tick, so a full pass spreads over several
                    // ticks.
                    this.playerStats[1][54] = bestDistance & 16777215 | scanIndex << 24;
                }
            }
        }

        if (autoPlay) {
            // The post-increment compares the old value, so the income lands every fastThreshold +
            // 1 ticks.
            if (fastCounter++ >= fastThreshold) {
                playerStats[1][5] += playerStats[1][57];
                playerStats[1][6] += playerStats[1][57];
                playerStats[1][7] += playerStats[1][57];

                fastCounter = 0;
            }

            if (cycleCounter++ >= cycleThreshold) {
                findTarget();

                // The counter is reset only on success, so an unaffordable build is retried on the
                // next tick.
                if (fireAtTarget()) {
                        cycleCounter = 0;
                }
            }

            // issueCommand runs only after the slow counter passes its threshold. frame % 10 picks
            // a unit type from 0 to 9.
            if (resetFlag++ >= slowThreshold && issueCommand(frame % 10)) {
                resetFlag = 0;
            }
        }

        // Idle units without a job get sent to the nearest tile of the scarcest resource
        int offset = 0;
        int count = playerStats[1][2];
        // With no units, the attack orders below are skipped as well.
        if (count == 0) return;
        do {
            // Each unit occupies 8 shorts: word 0 is its position, word 2 its destination, and the
            // low byte of word 3 its type. Only types below 2 with a zero low byte in word 7 are
            // redirected, and only once they stand on their destination or on word 1.
            if ((unitData[1][offset + 3] & 255) < 2 && (unitData[1][offset + 7] & 255) == 0)
                if (unitData[1][offset + 2] == unitData[1][offset + 0] || unitData[1][offset + 1] == unitData[1][offset + 0])
                    unitData[1][offset + 2] = (short) this.findNearestTile(unitData[1][offset + 0], this.getDominance(1));

            offset += 8;
        } while (--count > 0);

        if (!autoPlay) return;

        offset = 0;
        short primaryTarget = -1;
        short secondaryTarget = -1;
        int secondaryEnd = count;
        
        primaryTarget = secondaryTarget = -1;
        count = playerStats[1][2];
        int primaryEnd = 0;

        switch (attackMode2) {
            case 1:
                if (playerStats[1][8] != -1) {
                    // The target is jittered around the enemy base by frame: y moves by 0 or 1 and
                    // x by -2 to 1. Frame 5 gives x-1, y+1, spreading attackers over neighbouring
                    // tiles.
                    primaryTarget = (short) (playerStats[0][8] + (frame & 1) + ((frame & 3) - 2 << 8));
                    secondaryTarget = (short) playerStats[1][53];
                    secondaryEnd >>= 3;
                    primaryEnd = count - secondaryEnd;
                }
                break;
            case 2:
                if (playerStats[0][8] != -1) {
                    primaryTarget = (short) (playerStats[0][8] + (frame & 1) + ((frame & 3) - 2 << 8));
                    secondaryEnd >>= 2;
                    primaryEnd = count - secondaryEnd;
                }
                break;
        }
        
        if (attackMode2 != 0) {
            offset = 0;
            // A negative target means no order is given in this mode.
            if (primaryTarget >= 0) {
                for (int j = 0; j < primaryEnd; j++) {
                    // Only types 2 and above are sent, skipping units whose word 7 low nibble is
                    // 1.
                    if ((unitData[1][offset + 3] & 255) >= 2 && (unitData[1][offset + 7] & 15) != 1) unitData[1][offset + 2] = primaryTarget;
                    offset += 8;
                }
            }

            if (secondaryTarget >= 0) {
                for (int j = primaryEnd; j < secondaryEnd; j++) {
                    if ((unitData[1][offset + 3] & 255) >= 2 && (unitData[1][offset + 7] & 15) != 1) unitData[1][offset + 2] = secondaryTarget;
                    offset += 8;
                }
            }

            // Cleared so that orders go out once per attack decision.
            attackMode2 = 0;
        }
    }

    /**
     * Places the picked unit on a free cell near the player's position when it can be afforded.
     */
    private boolean fireAtTarget() {
        int target;
        // Returns true when there is nothing to build or no base position, so the caller resets
        // its counter. Returns false only when the build is unaffordable.
        if (targetCell == -1) return true;
        if (!canAfford(1, 1, targetCell)) return false;
        if ((target = playerStats[1][8]) == -1) return true;
        target = findFreeCell(target);
        placeUnit(1, targetCell, target >>> 8, target & 255, 1073741824, false);
        return true;
    }

    /**
     * Picks the next entry of the build order whose unit count is still below its target.
     */
    private void findTarget() {
        // The build order holds pairs of unit type and wanted count, scanned from pointIndex until
        // a negative type.
        int i = pointIndex;
        for (; buildOrder[i] >= 0; i += 2)
            if (countUnits(1, buildOrder[i], false) < buildOrder[i + 1]) {
                targetCell = buildOrder[i];
                return;
            }

        // A -1 terminator closes a stage, and later scans start after it. Any other negative value
        // keeps later scans at this stage.
        if (buildOrder[i] == -1) pointIndex = i + 1;
        targetCell = -1;
    }

    /**
     * Returns a free cell near `cell` for placement, or `cell` as fallback.
     */
    private int findFreeCell(int cell) {
        int fallback = cell;
        int cellX = cell >>> 8;
        int cellY = cell & 255;
        int ring = 0;
        int low = -2;
        int high = 2;

        // Tiles run 64 per row (y << 6). Each round checks every second cell in a square that
        // widens by one cell per side, for up to 11 rounds. The result is the packed x << 8 | y of
        // the first cell whose low 12 flag bits are zero.
        do {
            for (int i = low; i <= high; i += 2) {
                for (int j = low; j <= high; j += 2) {
                    int x = cellX + i;
                    int y = cellY + j;
                    // (x | y) >= 0 holds only when both x and y are non-negative.
                    if (((x | y) >= 0) && x < cellWidth && y < cellHeight) {
                        int index = x + (y << 6);
                        if ((tileFlags[index] & 768) == 0 && (tileFlags[index] & 4095) == 0) return x << 8 | y;
                    }
                }
            }

            low--;
            high++;
        } while (ring++ < 10);

        return fallback;
    }

    /**
     * Spiral search for the nearest tile of the given kind, caching the result per kind.
     */
    private short findNearestTile(int position, int kind) {
        int turns = 0;
        int x = position >>> 8 & 63;
        int y = position & 63;
        short tile = 0;
        
        int steps = 0;
        int direction = 0;
        int legLength = 2;
        int iterations = 0;
        
        tile = 0;

        // The kind is kept to 0..3. Each of kinds 1 to 3 remembers its last found tile, which is
        // reused while that tile's low 15 flag bits are non-zero.
        switch (kind &= 3) {
            case 1:
                tile = cachedTileA;
                break;
            case 2:
                tile = cachedTileC;
                break;
            case 3:
                tile = selectedIndex;
                break;
        }

        if (tile >= 0) {
            x = tile >>> 8 & 63;
            y = tile & 63;

            if ((tileFlags[x + (y << 6)] & 32767) != 0) return tile;
        }

        do {
            // This is zero only when both x and y lie in 0..63. Steps off the map are walked but
            // not tested.
            if (((x | y) & -64) == 0) {
                int index = x | y << 6;

                // A match needs flag bits 8 and 9 set and the low two bits equal to the kind.
                if ((tileFlags[index] & 768) == 768) {
                    if ((tileFlags[index] & 3) == kind) {
                        tile = (short) (x << 8 | y);

                        switch (kind) {
                            case 1:
                                cachedTileA = tile;
                                break;
                            case 2:
                                cachedTileC = tile;
                                break;
                            case 3:
                                selectedIndex = tile;
                                break;
                        }

                        return tile;
                    }
                }
            }

            switch (direction) {
                case 0:
                    x++;
                    break;
                case 1:
                    y++;
                    break;
                case 2:
                    x--;
                    break;
                case 3:
                    y--;
                    break;
            }

            // Legs grow 2, 2, 3, 3, 4, 4, and so on, so the walk spirals outward from the start.
            steps++;
            if (steps == legLength) {
                steps = 0;
                turns++;
                direction = direction + 1 & 3;
                if (turns == 2) {
                    turns = 0;
                    legLength++;
                }
            }
        } while (iterations++ < 65536);

        // After 65537 steps without a match, the starting position is returned.
        return (short) position;
    }

    /**
     * Returns the tile kind of the resource the player is short of: 769 or 771 when that share
     * is below a third, else 770.
     */
    private int getDominance(int player) {
        int first = playerStats[player][5];
        int third = playerStats[player][7];
        int total = first + third + playerStats[player][6];
        // Shares are in 16.16 fixed point, and 21845 is a third of 65536. For example, 10 of a
        // total of 40 gives 16384, below a third, so the result is 769. The total must be
        // non-zero, or the division throws ArithmeticException.
        if ((first << 16) / total < 21845) return 769;
        if ((third << 16) / total < 21845) return 771;
        return 770;
    }

    /**
     * Issue a build command when can afford and queue/unit limits allow.
     */
    private boolean issueCommand(int unitType) {
        int population;
        // Population counts existing units plus stat 49, capped by stat 3 and by 26.
        if ((population = playerStats[1][2] + playerStats[1][49]) >= playerStats[1][3])return false;
        if (population >= 26) return false;
        // Affordability is checked for the requested type before the remaps below change it.
        if (!canAfford(1, 0, unitType)) return false;
        int age;
        // The remaps read player 0's stat 0.
        if ((age = playerStats[0][0]) != 0 && unitType == 2) unitType = 3;
        if (age == 0 && unitType == 3) unitType = 2;
        if (age < 2 && unitType == 6) unitType = 5;
        if (age >= 2 && unitType == 5) unitType = 6;
        if (unitType == 8 && countUnits(1, 3, true) == 0) return false;

        int slot;
        // Types 0 and 1 share slot 0. The two values at 57 + slot and 66 + slot must together stay
        // under the limit at 75 + slot.
        if ((slot = unitType - 1) < 0) slot = 0;
        int queued;
        if ((queued = playerStats[1][57 + slot] + playerStats[1][66 + slot]) >= playerStats[1][75 + slot]) return false;
        claimUnit(1, unitType);
        return true;
    }

    /**
     * Stores a command; command 98 ends the mission and records progress and score.
     */
    private void handleCommand(int target, int cmd, int mode) {
        // Nothing is stored unless setMode(2) succeeds. Only command 98 goes on past storing.
        if (setMode(2)) {
            commandTarget = target;
            pendingCommand = cmd;
            commandMode = mode;
            switch (pendingCommand) {
                default:
                    return;
                case 98: // b
                    break;
            }

            // The clip returns to the full screen before the menu opens.
            clipTop = 0;
            clipLeft = 0;
            clipBottom = screenHeight;
            clipRight = screenWidth;

            openMenu(132 + mode, false);
            resetState();

            switch (inputMode) {
                default:
                    break;
                case 0:
                    // Packs defaultX high and defaultY low: 12 << 8 | 45 = 3117, written as two
                    // bytes at offset 31.
                    writeLittleEndian(31, 2, defaultX << 8 | defaultY);
                    lastMenuId = 12;
                    menuState = 1;
                    break;
                case 16:
                    if (mode == 0) if (lastUnit == focusIndex) {
                        if (lastUnit < 2) {
                            lastUnit++;
                            menuState = 11;
                        } else {
                            commandMode = 2;
                            menuState = 1;
                        }
                    }
                    lastMenuId = 4;
                    break;
                case 32:
                    if (selX < 6) {
                        if (mode == 0 && selX < focusIndex + 1) selX = focusIndex + 1;
                        menuState = 12;
                    } else {
                        menuState = 1;
                    }

                    int score = playerStats[0][90] * 3 + playerStats[1][87] * 124 + playerStats[0][86] * 421 - playerStats[0][87] * 9 - playerStats[1][86] * 12;
                    // A new best score per focusIndex is kept and written as four bytes at offset
                    // focusIndex * 4.
                    if (defaultCounts[focusIndex] < score) {
                        defaultCounts[focusIndex] = score;
                        writeLittleEndian(0 + (focusIndex << 2), 4, score);
                        flush();
                    }
                    lastMenuId = 12;
                    break;
            }

            if (mode == 0) {
                // lastUnit and selX share one byte as nibbles, so both must stay below 16.
                writeLittleEndian(28, 1, lastUnit << 4 | selX);
                flush();
            }
        }
    }

    /**
     * Draws two shrinking diamond outlines around the effect centre.
     */
    private void drawRings(Graphics g) {
        int x = centerX - viewX;
        int y = centerY - viewY;
        // The colour drops by 0x7F007F per ring: 0xFFFFFF becomes 0x80FF80, then 0x01FF01.
        int color = 16777215;
        int colorStep = 8323199;
        int size = effectHeight;
        int ring = 0;

        do {
            int rightX = x + size;
            int bottomY = y + (size >> 1);
            int leftX = x - size;
            int topY = y - (size >> 1);
            color -= colorStep;
            g.setColor(color);
            g.drawLine(rightX, y, x, bottomY);
            g.drawLine(x, bottomY, leftX, y);
            g.drawLine(leftX, y, x, topY);
            g.drawLine(x, topY, rightX, y);
            // The inner ring uses (size + 31) / 2, so 64 gives 47.
            size = size + 31 >> 1;
        } while (++ring < 2);

        // Each call shrinks the effect towards 32, so 64 becomes 48.
        effectHeight = effectHeight + 32 >> 1;
        effectTimer--;
    }

    /**
     * Runs the mission script: each block is a condition followed by actions; disabled blocks
     * (negative opcode) are skipped.
     */
    private void runScript() {
        int i = 0;
        int blockStart = 0;

        // Opcode 127 ends the script. A negative opcode marks a disabled block, which is skipped
        // whole.
        while (iconData[i] != 127) {
            blockStart = i;
            if (iconData[i] < 0) {
                i = skipInstruction(i);
            } else {
                int result;
                if ((result = evaluateCondition(i)) >= 0) {
                    // A true condition runs the actions. A false one returns the negated position,
                    // which skipToEnd uses to pass over them.
                    i = runScriptOps(result, blockStart);
                } else {
                    i = skipToEnd(-result);
                }
            }
        }

        // Counters advance once per script run, the unit that condition 2 measures in tens.
        for (int j = 0; j < 4; ++j) {
            counters[j]++;
        }

        // Queued commands are cleared after each run, so condition 5 only sees commands added
        // since the previous run.
        commandCount = 0;
    }

    /**
     * Evaluates the condition at `position`; returns the position after it, negated when false.
     */
    private int evaluateCondition(int position) {
        switch (iconData[position++]) {
            case 1: {
                int negate = iconData[position++] & 255;
                int player = iconData[position++] & 255;
                int unit = iconData[position++] & 255;
                int areaX = iconData[position++] & 255;
                int areaY = iconData[position++] & 255;
                int areaWidth = iconData[position++] & 255;
                int areaHeight = iconData[position++] & 255;
                // Negating here inverts the test. Each later "return -position" then yields a
                // positive, passing value, and the final "return position" yields a failing one.
                if (negate == 1) position = -position;
                unit <<= 3;
                // The unit index times 8 gives its first word. A non-zero high byte in word 6
                // always fails the test.
                if ((unitData[player][unit + 6] & 65280) != 0) return -position;
                int unitPos;
                unitPos = unitData[player][unit + 0];
                int unitX = unitPos >>> 8;
                int unitY = unitPos & 255;
                // The area is half-open, so x runs from areaX to areaX + areaWidth - 1.
                if (unitX < areaX) return -position;
                if (unitY < areaY) return -position;
                if (unitX >= areaX + areaWidth) return -position;
                if (unitY >= areaY + areaHeight) return -position;
                return position;
            }
            case 2: {
                // The counter index is read as a signed byte.
                int counter = iconData[position++];
                int threshold = iconData[position++] & 255;
                if (threshold * 10 <= counters[counter]) return position;
                break;
            }
            case 3:
                if (iconData[position++] == lastMenuId) return position;
                break;
            case 4: {
                int negate = iconData[position++] & 255;
                int player = iconData[position++] & 255;
                int move = (iconData[position++] & 255) << 8;
                int type = iconData[position++];
                int color = iconData[position++];
                if (negate == 1) position = -position;
                if (selectionPlayer != player) return -position;
                if (enemyColor != color) return -position;
                if (moveMode != move) return -position;
                // Type -1 matches any selection type.
                if (type != -1 && selectionType != type) return -position;

                return position;
            }
            case 5: {
                int cmd = iconData[position++] & 255;
                int key = iconData[position++] & 255;
                byte expected = iconData[position++];
                int found;
                if ((found = lookupCommand(cmd, key)) < 0) return -position;
                // Expected -1 accepts any stored value, and expected 0 also accepts 1.
                if (expected != -1) {
                    if (found != expected) {
                        if (expected == 0 && found < 2) return position;
                        return -position;
                    }
                }
                return position;
            }
            case 6: {
                int index = iconData[position++] & 255;
                int value = iconData[position++] & 255;
                if (flags2[index] == value) return position;
                break;
            }
            case 7: {
                int player = iconData[position++] & 255;
                int stat = iconData[position++] & 255;
                int op = iconData[position++] & 255;
                int value = iconData[position++] & 255;
                // Op 0 tests equal, 1 greater and 2 less; any other op fails. Values run from 0 to
                // 255.
                if (op == 0) {
                    if (playerStats[player][stat] == value) {
                        return position;
                    }
                } else if (op == 1) {
                    if (playerStats[player][stat] > value) {
                        return position;
                    }
                } else if (op == 2 && playerStats[player][stat] < value) {
                    return position;
                }
            }
        }

        return -position;
    }

    /**
     * Executes the actions of a block until its end marker (126).
     */
    private int runScriptOps(int start, int blockStart) {
        int i = 0;
        i = start;

        while (true) {
            // Unknown opcodes consume no operands. skipToEnd steps over the same operand counts
            // per opcode, so both must change together.
            switch (iconData[i++]) {
                case 0: {
                    int target = iconData[i++] & 255;
                    int mode = iconData[i++] & 255;
                    handleCommand(target, iconBase, mode);
                    break;
                }
                case 1: {
                    int block = advanceScript(iconData[i++] & 255);
                    // Enables a block by making its opcode positive.
                    if (iconData[block] < 0) iconData[block] = (byte) (-iconData[block]);
                    break;
                }
                case 2: {
                    byte blockIndex = iconData[i++];
                    int block = blockStart;
                    // A negative index disables the block that is running now.
                    if (blockIndex >= 0) block = advanceScript(blockIndex);
                    if (iconData[block] > 0) iconData[block] = (byte) (-iconData[block]);
                    break;
                }
                case 3: {
                    byte counter = iconData[i++];
                    counters[counter] = 0;
                    break;
                }
                case 4:
                    // Opcodes 4 and 5 skip one operand byte and end the mission with mode 0 or 1.
                    ++i;
                    handleCommand(0, 98, 0);
                    break;
                case 5:
                    ++i;
                    handleCommand(0, 98, 1);
                    break;
                case 6: {
                    int first = iconData[i++] & 255;
                    int second = iconData[i++] & 255;
                    int third = iconData[i++] & 255;
                    int fourth = iconData[i++] & 255;
                    placeBuilding(first, second, third, fourth, false);
                    break;
                }
                case 7: {
                    int player = iconData[i] & 255;
                    ++i;
                    byte selector = iconData[i];
                    ++i;
                    int x = iconData[i] & 255;
                    ++i;
                    int y = iconData[i] & 255;
                    ++i;
                    int offset = 0;
                    // Selector -1 moves units of types 0 and 1. Another negative value moves units
                    // of type -selector, and non-negative values go to updateTimer.
                    if (selector == -1) {
                        for (int n = 0; n < playerStats[player][2]; ++n) {
                            if ((unitData[player][offset + 3] & 255) < 2) {
                                unitData[player][offset + 2] = (short) ((x << 8 | y) & '\uffff');
                            }

                            offset += 8;
                        }
                    } else {
                        if (selector >= 0) {
                            updateTimer(player, i << 3);
                            break;
                        }

                        int kind = -selector;

                        for (int n = 0; n < playerStats[player][2]; ++n) {
                            if ((unitData[player][offset + 3] & 255) == kind) {
                                unitData[player][offset + 2] = (short) ((x << 8 | y) & '\uffff');
                            }

                            offset += 8;
                        }
                    }
                    break;
                }
                case 8: {
                    byte player = iconData[i++];
                    int stat = iconData[i++] & 255;
                    byte value = iconData[i++];

                    // Stats 5 to 7 mark the view for refresh.
                    if (stat >= 5 && stat <= 7) needsRefresh = true;

                    // Player -1 sets the stat for both players. The value is a signed byte, from
                    // -128 to 127.
                    if (player == -1) {
                        for (int n = 0; n < 2; ++n) playerStats[n][stat] = value;
                    } else {
                        playerStats[player][stat] = value;
                    }
                    break;
                }
                case 9: {
                    int index = iconData[i++] & 255;
                    int value = iconData[i++] & 255;
                    flags2[index] = (byte) value;
                    break;
                }
                case 126:
                    return i;
            }
        }
    }

    private int advanceScript(int index) {
        int i = 0;

        // The block index counts blocks from the start, disabled ones included. Index 0 is
        // position 0.
        for (int j = 0; j < index; ++j) {
            i = skipInstruction(i);
        }

        return i;
    }

    private int skipInstruction(int position) {
        int opcode;
        if ((opcode = iconData[position++]) < 0) opcode = -opcode;

        switch (opcode) {
            case 1:
                position += 7;
                break;
            case 2:
                position += 2;
                break;
            case 3:
                position += 1;
                break;
            case 4:
                position += 5;
                break;
            case 5:
            case 6:
                position += 3;
                break;
            case 7:
                position += 4;
                break;
        }

        return skipToEnd(position);
    }

    private int skipToEnd(int offset) {
        while (true) {
            switch (iconData[offset++]) {
                case 0:
                case 9:
                    offset += 2;
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    offset += 1;
                    break;
                case 6:
                case 7:
                    offset += 4;
                    break;
                case 8:
                    offset += 3;
                    break;
                case 126:
                    return offset;
            }
        }
    }

    private void addCommand(int cmd, int max, int count) {
        // At most 15 entries of three ints are kept, and further commands are dropped, so
        // commandQueue needs 45 slots.
        if (commandCount < 15) {
            int index = commandCount * 3;
            commandQueue[index++] = cmd;
            commandQueue[index++] = max;
            commandQueue[index] = count;
            ++commandCount;
        }
    }

    /**
     * Returns the value stored with the matching queued command, or -1.
     */
    private int lookupCommand(int cmd, int key) {
        for (int entry = 0; entry < commandCount; entry++) {
            int i = entry * 3;
            // A negative cmd matches any command, and the first matching key wins.
            if ((cmd < 0 || commandQueue[i] == cmd) && commandQueue[i + 1] == key) {
                return commandQueue[i + 2];
            }
        }

        return -1;
    }

    public GameCanvas(CyteVia_2 game) {
        Display.getDisplay(game).setCurrent(this);

        currentCanvas = this;
        // A back buffer is made only when the display does not double-buffer. paint draws into it
        // and then copies it to the screen.
        if (!isDoubleBuffered()) {
            backBuffer = Image.createImage(getWidth(), getHeight());
            backGraphics = backBuffer.getGraphics();
        }

        System.gc();

        this.dynamicText = new StringBuffer("V").append(game.getAppProperty("MIDlet-Version")).toString();
        this.game = game;
    }

    public final void paint(Graphics g) {
        // The first paint request draws nothing.
        if (skipFirstPaint) {
            skipFirstPaint = false;
        } else {
            if (isDoubleBuffered()) {
                paintScene(g);
            } else {
                paintScene(backGraphics);
                // Anchor 20 is TOP | LEFT.
                g.drawImage(backBuffer, 0, 0, 20);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        onKey(keyCode);
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        releaseKey();
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void hideNotify() {
        suspend();
    }

    public final void showNotify() {
        resume();
    }

    public final void sizeChanged(int w, int h) {
        resize(w, h);
    }

    /**
     * Starts the game loop timer; mode 1 uses fixed delay, others fixed rate.
     */
    private void startTimer(int period, int scheduleMode) {
        // Any running task is stopped first, so only one timer drives onTick.
        if (mainTask != null) stopTimers();

        this.scheduleMode = scheduleMode;
        this.period = period;

        timerActive = true;
        secondaryRunning = false;

        this.mainTask = new TimerTask() {
            public final GameCanvas owner;

            {
                owner = GameCanvas.this;
            }
            
            public final void run() {
                GameCanvas owner = this.owner;
                if (!GameCanvas.isTimerActive(owner)) return;

                // in mode 3 ticks that are already a full period late are dropped
                if (GameCanvas.getScheduleMode(owner) == 3) {
                    if (System.currentTimeMillis() - scheduledExecutionTime() >= GameCanvas.getPeriod(owner)) return;
                }

                this.owner.onTick();
                
                if (!GameCanvas.isSecondaryRunning(this.owner)) {
                    GameCanvas owner2 = this.owner;
                    owner2.repaint();
                    // serviceRepaints finishes the paint before run returns. This is skipped while
                    // the secondary timer runs.
                    owner2.serviceRepaints();
                }
            }
        };

        mainTimer = new Timer();

        // Mode 1 is fixed-delay, so late ticks push later ones back. Other modes are fixed-rate
        // and catch up.
        if (scheduleMode == 1) {
            mainTimer.schedule(mainTask, 0L, period);
        } else {
            mainTimer.scheduleAtFixedRate(mainTask, 0L, period);
        }
    }

    public final void stopTimers() {
        if (mainTimer != null) {
            mainTimer.cancel();
        }
        if (mainTask != null) {
            mainTask.cancel();
        }
        if (secondaryRunning) {
            if (secondaryTimer != null) {
                secondaryTimer.cancel();
            }
            if (secondaryTask != null) {
                secondaryTask.cancel();
            }
        }
        // Cleared even when no timer existed, so a task already queued returns at once.
        timerActive = false;
        secondaryRunning = false;
        mainTimer = secondaryTimer = null;
        secondaryTimer = null;
        secondaryTask = null;
    }

    public static boolean isTimerActive(GameCanvas gc) {
        return gc.timerActive;
    }

    public static int getScheduleMode(GameCanvas gc) {
        return gc.scheduleMode;
    }

    public static int getPeriod(GameCanvas gc) {
        return gc.period;
    }

    public static boolean isSecondaryRunning(GameCanvas gc) {
        return gc.secondaryRunning;
    }
}
