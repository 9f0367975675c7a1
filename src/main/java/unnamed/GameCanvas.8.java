package unnamed;

import CyteVia.CyteVia_2;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Game state lives in flat arrays. Building records are 4 ints wide and unit records 8 shorts
 * wide. Both are reached through a tile array 64 cells wide.
 */
public final class GameCanvas extends FullCanvas implements CommandListener {
    public CyteVia_2 midlet;
    public boolean running = false;
    public String[] messages;
    public String message;
    public byte state = 0;
    public int selectedIndex;
    /**
     * 256 is 1.0 in 8.8 fixed point. It scales owner 1's drop amount.
     */
    public int zoom = 256;
    public short cursorX;
    public short cursorY;
    public short selectedItem;
    public short[][] unitData;
    public int[][] buildingData;
    public short[][] grid;
    public short[] tileFlags;
    public int[][] playerStats;
    public int lastMenuId;
    public int cameraX;
    public int frame;
    public int timer;
    public int[] values;
    public byte[] data;
    public int score;
    public boolean panelOpen;
    public boolean needsRefresh;
    public int actionCategory;
    public byte[] flags2;

    /**
     * With the panel closed everything is allowed. Each category reads flags2 at its own offset:
     * 0, 10 or 23, plus id.
     */
    private boolean isUnlocked(int id) {
        if (!panelOpen) return true;
        switch (actionCategory) {
            case 0:
                if (flags2[id + 0] == 0) return false;
                // Entry 9 of category 0 stays locked while stats 74 and 65 sum above zero.
                if (id == 9 && playerStats[0][74] + playerStats[0][65] > 0) return false;
                break;

            case 1:
                if (flags2[id + 10] == 0) return false;
                switch (id) {
                    case 1:
                        // These are caps on owner 0 records, busy ones included: 2 of type 1, 4 of
                        // type 11, 5 of type 12.
                        if (countUnits(0, 1, false) >= 2) return false;
                        break;
                    case 11:
                        if (countUnits(0, 11, false) >= 4) return false;
                        break;
                    case 12:
                        if (countUnits(0, 12, false) >= 5) return false;
                        break;
                }
                break;

            case 2:
                if (flags2[id + 23] == 0) return false;
                break;
        }
        return true;
    }

    /**
     * Maps a build type to the record type it draws from. Unlisted types look for record type 0.
     */
    private int claimUnit(int owner, int buildingType) {
        int unitType = 0;
        switch (buildingType) {
            case 7:
                unitType = 2;
                break;
            case 8:
                unitType = 6;
                break;
            case 9:
                unitType = 3;
                break;
            case 2:
            case 3:
                unitType = 10;
                break;
            case 5:
            case 6:
                unitType = 8;
                break;
            case 4:
                unitType = 7;
                break;
            case 0:
                unitType = 11;
                break;
        }

        int stride = 0;
        // Records are 4 ints apart. The return value is a record offset, or -1 if the first
        // matching record has bit 30 set or no record matches.
        for (int i = 0; i < playerStats[owner][4]; i++) {
            if ((buildingData[owner][stride + 3] & 255) == unitType) {
                if ((buildingData[owner][stride + 2] & 1073741824) != 0) {
                    return -1;
                }
                buildingData[owner][stride + 2] += 65536;
                playerStats[owner][49]++;
                // Types 0 and 1 share counter 66.
                int slot = buildingType - 1;
                if (slot < 0) slot = 0;
                playerStats[owner][66 + slot]++;
                return stride;
            }
            stride += 4;
        }
        return -1;
    }

    private int countUnits(int owner, int unitType, boolean idleOnly) {
        int count = 0;
        int stride = 0;
        int total = playerStats[owner][4];
        for (int i = 0; i < total; i++) {
            if ((buildingData[owner][stride + 3] & 255) == unitType) {
                if (idleOnly) {
                    // With idleOnly, only records with bit 30 clear are counted.
                    if ((buildingData[owner][stride + 2] & 1073741824) == 0) {
                        count++;
                    }
                } else {
                    count++;
                }
            }
            stride += 4;
        }
        return count;
    }

    private void updateUnitOrder(int owner, int unitIdx, int targetX, int targetY) {
        int action = 0;
        // Cells pack x in the high byte and y in the low byte. The tile array is 64 wide, so x=5,
        // y=3 gives tile 5 + 3*64 = 197.
        int tile = targetX + (targetY << 6);
        // Bits 8-9 of a tile give its kind (256 building, 512 unit, 768 other), bits 10-11 give
        // the owner, and the low byte gives the record number.
        switch (tileFlags[tile] & 768) {
            case 256: {
                int ownerId = (tileFlags[tile] & 3072) >> 10;
                if (ownerId == owner) {
                    int unitType = unitData[owner][unitIdx + 3] & 255;
                    if (unitType <= 2) {
                        if ((unitData[owner][unitIdx + 7] & 15) == 3) {
                            // The high nibble of slot 7 holds the carried resource plus one, so a
                            // value of 1 maps to stat 5 and rate 50.
                            int dropType = ((unitData[owner][unitIdx + 7] & 240) >> 4) - 1;
                            action = 0;
                            unitData[owner][unitIdx + 7] = 0;
                            int amount = 256;
                            if (owner == 1) amount = zoom;
                            // amount is 8.8 fixed point, with 256 meaning one load. At rate 384
                            // the stock grows by (256*384)>>8 = 384. Owner 1 scales by zoom
                            // instead.
                            playerStats[owner][5 + dropType] += (amount * playerStats[owner][50 + dropType]) >> 8;
                            playerStats[owner][90] += amount >> 8;
                            needsRefresh = true;
                            if (owner == 0) {
                                unitData[owner][unitIdx + 2] = unitData[owner][unitIdx + 5];
                                unitData[owner][unitIdx + 3] &= 255;
                            } else {
                                short depCell = unitData[owner][unitIdx + 5];
                                int depTile = (depCell >>> 8) + ((depCell & 255) << 6);
                                int dominantId = getDominance(owner);
                                // The deposit cell is used only if its kind and low bits equal the
                                // result of getDominance. Otherwise findNearestTile is called.
                                if (dominantId == (tileFlags[depTile] & 771)) {
                                    unitData[owner][unitIdx + 2] = unitData[owner][unitIdx + 5];
                                    unitData[owner][unitIdx + 3] &= 255;
                                } else {
                                    findNearestTile(unitData[owner][unitIdx + 0], dominantId);
                                }
                            }
                        } else {
                            int buildingIdx = (tileFlags[tile] & 255) << 2;
                            if ((buildingData[owner][buildingIdx + 2] & 255) < 255) {
                                action = 4;
                                unitData[owner][unitIdx + 7] = 4;
                                unitData[owner][unitIdx + 5] = (short) (targetX << 8 | targetY);
                            }
                        }
                    }
                } else {
                    action = 1;
                    unitData[owner][unitIdx + 7] = 1;
                    int buildingIdx = (tileFlags[tile] & 255) << 2;
                    unitData[owner][unitIdx + 5] = (short) (targetX << 8 | targetY);
                    buildingData[ownerId][buildingIdx + 2] |= 0x80000000;
                }
            }
            break;
            case 512: {
                int ownerId = (tileFlags[tile] & 3072) >> 10;
                if (ownerId == owner) {
                    action = 0;
                    unitData[owner][unitIdx + 7] = 0;
                } else {
                    action = 1;
                    unitData[owner][unitIdx + 7] = 1;
                    int unitIdx2 = (tileFlags[tile] & 255) << 3;
                    unitData[owner][unitIdx + 5] = (short) (targetX << 8 | targetY);
                    int srcX = unitData[owner][unitIdx + 0] >>> 8;
                    int srcY = unitData[owner][unitIdx + 0] & 255;
                    unitData[ownerId][unitIdx2 + 5] = (short) (srcX << 8 | srcY);
                    unitData[ownerId][unitIdx2 + 7] &= 65520;
                    unitData[ownerId][unitIdx2 + 7] |= 1;
                    // The defender faces opposite the attacker's eight-way facing: 2 becomes 6,
                    // and 6 wraps to 2.
                    unitData[ownerId][unitIdx2 + 6] = (short) ((((unitData[owner][unitIdx + 6] & 255) + 4) & 7));
                    updateFacing(ownerId, unitIdx2, srcX, srcY);
                }
            }
            break;
            case 768: {
                if (((tileFlags[tile] & 3) != 0) && unitData[owner][unitIdx + 3] <= 1) {
                    // The state is low nibble 2, with the tile's low two bits in bits 4-5. A tile
                    // value of 2 gives 0x6622.
                    action = 26114 | ((tileFlags[tile] & 3) << 4);
                    unitData[owner][unitIdx + 7] = (short) action;
                    unitData[owner][unitIdx + 5] = (short) (targetX << 8 | targetY);
                    unitData[owner][unitIdx + 3] &= 255;
                }
            }
            break;
        }
        // This write replaces whatever the branches above stored in slot 7, so only the value of
        // action survives. A path that sets no action leaves the unit at state 0.
        unitData[owner][unitIdx + 7] = (short) action;
    }

    private int findNearestTarget(int owner, int srcPos, int tileVal) {
        int target;
        // A -1 in stat 8 means there is no target, and srcPos comes back unchanged. The same
        // happens for tile values other than 16, 32 and 48.
        if ((target = playerStats[owner][8]) == -1) {
            return srcPos;
        }
        switch (tileVal & 240) {
            case 16: {
                int target2;
                if ((target2 = playerStats[owner][9]) > 0) {
                    int srcX = srcPos >>> 8;
                    int srcY = srcPos & 255;
                    int x = (target >>> 8) - srcX;
                    int y = (target & 255) - srcY;
                    int d_target = x * x + y * y;
                    x = (target2 >>> 8) - srcX;
                    y = (target2 & 255) - srcY;
                    int d_target2 = x * x + y * y;
                    // These are squared distances, and <= lets the later candidate win a tie.
                    // Candidates of 0 or less count as absent, so cell (0,0) is never picked.
                    if (d_target2 <= d_target) {
                        return target2;
                    }
                }
                return target;
            }
            case 32:
            case 48: {
                int bestTarget = target;
                int srcX = srcPos >>> 8;
                int srcY = srcPos & 255;
                int x = (target >>> 8) - srcX;
                int y = (target & 255) - srcY;
                int bestDist = x * x + y * y;
                for (int k = 0; k < 2; k++) {
                    int candidate = playerStats[owner][10 + k];
                    if (candidate > 0) {
                        x = (candidate >>> 8) - srcX;
                        y = (candidate & 255) - srcY;
                        int dist = x * x + y * y;
                        if (dist <= bestDist) {
                            bestDist = dist;
                            bestTarget = candidate;
                        }
                    }
                }
                return bestTarget;
            }
        }
        return srcPos;
    }

    private void resetCounters(int oldType, int newType) {
        int newIdx;
        if ((newIdx = newType - 1) < 0) newIdx = 0;
        int oldIdx;
        if ((oldIdx = oldType - 1) < 0) oldIdx = 0;
        for (int owner = 0; owner < 2; owner++) {
            int stride = 0;
            int total = playerStats[owner][2];
            for (int i = 0; i < total; i++) {
                if ((unitData[owner][stride + 3] & 255) == oldType) {
                    // Keeps the high byte and swaps the type in the low byte, for both owners.
                    unitData[owner][stride + 3] &= 65280;
                    unitData[owner][stride + 3] |= newType;
                }
                stride += 8;
            }
            // The counters at 57 and 66 move from the old slot to the new one. Types 0 and 1 share
            // slot 0.
            playerStats[owner][57 + newIdx] = playerStats[owner][57 + oldIdx];
            playerStats[owner][57 + oldIdx] = 0;
            playerStats[owner][66 + newIdx] = playerStats[owner][66 + oldIdx];
            playerStats[owner][66 + oldIdx] = 0;
        }
    }

    private void drawIcon(final Graphics g, int x, int y, int resType, int centered) {
        int stride = 20;
        switch (resType) {
            // Only types 0 to 3 draw anything; any other value draws nothing.
            case 3:
                this.drawSprite(g, 6, x, y, 0, 34, stride, 4, centered, 0);
                break;
            case 2:
                this.drawSprite(g, 6, x, y, 0, 16, stride, 18, centered, 0);
                break;
            case 1:
                this.drawSprite(g, 6, x, y, 0, 2, stride, 14, centered, 0);
                break;
            case 0:
                this.drawSprite(g, 6, x, y, 0, 0, stride, 2, centered, 0);
                break;
        }
    }

    private void updateSelected() {
        for (int i = 0; i < playerStats[0][2]; i++) {
            clearTileFlags(0, i);
        }
        int count = playerStats[0][4];
        if (count > 0) {
            int time;
            // clearTileFlags runs for every owner 0 unit first. Then one building per frame,
            // chosen round-robin, marks its circle.
            int stride = (time = (this.frame % count)) << 2;
            int pos, posX, posY;
            pos = buildingData[0][stride + 0];
            posX = pos >>> 8;
            posY = pos & 255;
            time = buildingData[0][stride + 3] & 255;
            if ((buildingData[0][stride + 2] & 1073741824) == 0) {
                // Type 12 marks radius 6 and other types radius 3. Records with bit 30 set mark
                // nothing.
                if (time == 12) {
                    markCircle(posX, posY, 6);
                } else {
                    markCircle(posX, posY, 3);
                }
            }
        }
    }

    private void updateGathering(int owner, int unitIdx, int targetIdx, int enemyOwner) {
        int unitType = unitData[owner][unitIdx + 3] & 255;
        switch (tileFlags[targetIdx] & 768) {
            case 256: {
                int buildingIdx = (tileFlags[targetIdx] & 255) << 2;
                int hp = buildingData[enemyOwner][buildingIdx + 2] & 255;
                int bType = buildingData[enemyOwner][buildingIdx + 3] & 255;
                int dmg, newHp;
                // Damage is attack shifted left 4, divided by the stat at 33 plus the building
                // type, which must be non-zero. Attack 5 against 8 removes 80/8 = 10 from the hp
                // byte.
                if ((newHp = hp - ((dmg = playerStats[owner][13 + unitType] << 4) / playerStats[enemyOwner][33 + bType])) <= 0) {
                    removeUnit(enemyOwner, tileFlags[targetIdx] & 255);
                    unitData[owner][unitIdx + 7] = 0;
                } else {
                    buildingData[enemyOwner][buildingIdx + 2] &= -256;
                    buildingData[enemyOwner][buildingIdx + 2] |= (newHp | 0x80000000 | 268435456);
                }
                if (enemyOwner == 0) {
                    updateCounters();
                }
            }
            break;
            case 512: {
                int unitIdx2 = (tileFlags[targetIdx] & 255) << 3;
                int hp = unitData[enemyOwner][unitIdx2 + 4] & 255;
                int uType = unitData[enemyOwner][unitIdx2 + 3] & 255;
                int dmg, newHp;
                // Same formula, divided by the stat at 23 plus the unit type. The hit also sets
                // bit 12 and points the target's slot 2 at the attacker.
                if ((newHp = hp - (dmg = (playerStats[owner][13 + unitType] << 4) / playerStats[enemyOwner][23 + uType])) > 0) {
                    unitData[enemyOwner][unitIdx2 + 4] &= 65280;
                    unitData[enemyOwner][unitIdx2 + 4] |= newHp | 4096;
                    unitData[enemyOwner][unitIdx2 + 2] = unitData[owner][unitIdx + 0];
                } else {
                    removeBuilding(enemyOwner, tileFlags[targetIdx] & 255);
                    unitData[owner][unitIdx + 7] = 0;
                }
            }
            break;
        }
    }

    private void advanceProgress(int owner, int unitIdx) {
        int rallyPosX;
        int rallyPos = unitData[owner][unitIdx + 5];
        rallyPosX = rallyPos >>> 8;
        int rallyPosY = rallyPos & 255;
        int rallyTile = rallyPosX + (rallyPosY << 6);
        int rallyBuildingIdx = (tileFlags[rallyTile] & 255) << 2;
        int hp = buildingData[owner][rallyBuildingIdx + 2] & 255;
        // Progress is random: about half the calls add one to hp.
        if ((nextRandom() & 1) == 0) {
            hp++;
        }
        // Once hp would pass 255, the byte stays at 255 and the unit's state is cleared.
        if (hp <= 255) {
            buildingData[owner][rallyBuildingIdx + 2] &= -256;
            buildingData[owner][rallyBuildingIdx + 2] |= (hp | 0x80000000);
        } else {
            unitData[owner][unitIdx + 7] = 0;
        }
    }

    private void updateIdleUnits() {
        for (int owner = 0; owner < 2; owner++) {
            int time = this.frame;
            int count;
            if ((count = playerStats[owner][2]) != 0) {
                for (int steps = 0; steps < count; steps++) {
                    // Units are visited round-robin from frame. The break below ends the scan
                    // after the first eligible unit, so each call serves at most one unit per
                    // owner.
                    int stride = (time++ % count) << 3;
                    int idleFlag = unitData[owner][stride + 7] & 15;
                    // Engaged units (nibble 1), units with a non-zero high byte in slot 6, and
                    // types below 2 are left alone.
                    if (idleFlag == 1 || ((unitData[owner][stride + 6] & 65280) != 0) ||
                            (unitData[owner][stride + 3] & 255) < 2) {
                        continue;
                    }
                    // Owner 0 units still away from their slot 2 cell are skipped.
                    if ((owner == 0) && unitData[owner][stride + 0] != unitData[owner][stride + 2]) {
                        continue;
                    }
                    if (!tryAttackNearby(owner, stride)) {
                        seekTarget(owner, stride);
                    }
                    break;
                }
            }
        }
    }

    private boolean tryAttackNearby(int owner, int unitIdx) {
        int unitType = unitData[owner][unitIdx + 3] & 255;
        short posShort = unitData[owner][unitIdx + 0];
        int posX = posShort >>> 8;
        int posY = posShort & 255;
        int range = 0;
        switch (unitType) {
            case 9:
            case 8:
            case 5:
            case 4:
                // Ranges are squared: 16 is four cells and 9 is three. Other types keep 0 and
                // react only to adjacency.
                range = 16;
                break;
            case 7:
            case 6:
            case 3:
            case 2:
                range = 9;
                break;
        }
        int enemyOwner = owner ^ 1;
        int stride = 0;
        int total = playerStats[enemyOwner][2];
        for (int i = 0; i < total; i++) {
            int dx = (unitData[enemyOwner][stride + 0] >>> 8) - posX;
            int dy = (unitData[enemyOwner][stride + 0] & 255) - posY;
            int dist;
            // This is squared distance. 1 means orthogonally adjacent; a diagonal neighbour gives
            // 2 and falls through to the range test.
            if ((dist = dx * dx + dy * dy) <= 1) {
                // 65520 clears the low nibble state and keeps the upper bits.
                unitData[owner][unitIdx + 7] &= 65520;
                unitData[owner][unitIdx + 7] |= 1;
                unitData[owner][unitIdx + 5] = unitData[enemyOwner][stride + 0];
                unitData[owner][unitIdx + 2] = unitData[owner][unitIdx + 0];
                int enemyPos = unitData[enemyOwner][stride + 0];
                updateFacing(owner, unitIdx, enemyPos >>> 8, enemyPos & 255);
                if ((unitData[enemyOwner][stride + 7] & 15) != 1) {
                    unitData[enemyOwner][stride + 7] &= 65520;
                    unitData[enemyOwner][stride + 7] |= 1;
                    unitData[enemyOwner][stride + 5] = unitData[owner][unitIdx + 0];
                    unitData[enemyOwner][stride + 2] = unitData[enemyOwner][stride + 0];
                    updateFacing(enemyOwner, stride, posX, posY);
                }
                return true;
            }
            if (dist <= range) {
                int eStride = stride;
                // Types 4 and 8 engage from range and stay put. Other types are sent toward the
                // enemy cell through slot 2.
                switch (unitType) {
                    case 8:
                    case 4:
                        unitData[owner][unitIdx + 7] &= 65520;
                        unitData[owner][unitIdx + 7] |= 1;
                        unitData[owner][unitIdx + 5] = unitData[enemyOwner][stride + 0];
                        unitData[owner][unitIdx + 2] = unitData[owner][unitIdx + 0];
                        updateFacing(owner, unitIdx, unitData[enemyOwner][stride + 0] >>> 8,
                                unitData[enemyOwner][stride + 0] & 255);
                        if ((unitData[enemyOwner][eStride + 7] & 15) != 1) {
                            unitData[enemyOwner][eStride + 2] = unitData[owner][unitIdx + 0];
                            updateFacing(enemyOwner, eStride, posX, posY);
                        }
                        return true;
                }
                unitData[owner][unitIdx + 2] = unitData[enemyOwner][eStride + 0];
                return true;
            }
            stride += 8;
        }
        return false;
    }

    private boolean setMode(int newMode) {
        // Modes 7 and 8 are accepted only when cameraX already equals lastMenuId and lastMenuId is
        // not 1. A refusal leaves cameraX unchanged.
        if ((this.cameraX != lastMenuId) && (newMode == 8)) {
            return false;
        }
        if ((this.cameraX != lastMenuId) && (newMode == 7)) {
            return false;
        }
        if (((newMode == 7) || (newMode == 8)) && lastMenuId == 1) {
            return false;
        }
        this.cameraX = newMode;
        return true;
    }

    private void seekTarget(int owner, int unitIdx) {
        int posX, posY, pos;
        posX = ((pos = unitData[owner][unitIdx + 0]) >>> 8) & 63;
        posY = pos & 63;
        int unitType = unitData[owner][unitIdx + 3] & 255;
        int range = 0;
        switch (unitType) {
            case 9:
            case 8:
            case 5:
            case 4:
                range = 16;
                break;
            case 7:
            case 6:
            case 3:
            case 2:
                range = 9;
                break;
        }
        int minDist = Integer.MAX_VALUE;
        int bestIdx = -1;
        int enemyOwner = owner ^ 1;
        int stride = 0;
        int total = playerStats[enemyOwner][4];
        for (int i = 0; i < total; i++) {
            int cx, cy;
            pos = buildingData[enemyOwner][stride + 0];
            cx = (pos >>> 8) & 63;
            cy = pos & 63;
            int dx = cx - posX;
            int dy = cy - posY;
            int dist;
            // dist > 0 skips a building on the unit's own cell. Types with range 0 never find one.
            if ((dist = dx * dx + dy * dy) > 0 && dist <= range) {
                int type = buildingData[enemyOwner][stride + 3] & 255;
                // A type 12 building within range wins at once, over any nearer building.
                if (type == 12) {
                    bestIdx = stride;
                    break;
                }
                // Strict < keeps the earlier record when distances are equal.
                if (dist < minDist) {
                    minDist = dist;
                    bestIdx = stride;
                }
            }
            stride += 4;
        }
        if (bestIdx >= 0) {
            switch (unitType) {
                case 8:
                case 4:
                    unitData[owner][unitIdx + 7] &= 65520;
                    unitData[owner][unitIdx + 7] |= 1;
                    unitData[owner][unitIdx + 5] = (short) buildingData[enemyOwner][bestIdx + 0];
                    updateFacing(owner, unitIdx, buildingData[enemyOwner][bestIdx + 0] >>> 8,
                            buildingData[enemyOwner][bestIdx + 0] & 255);
                    unitData[owner][unitIdx + 2] = unitData[owner][unitIdx + 0];
                    break;
                default:
                    unitData[owner][unitIdx + 2] = (short) buildingData[enemyOwner][bestIdx + 0];
                    break;
            }
        }
    }

    private void assignTargets() {
        for (int owner = 0; owner < 2; owner++) {
            int count;
            if ((count = playerStats[owner][48]) != 0) {
                int time;
                int stride = (time = (this.frame % count)) << 2;
                int count2 = count << 2;
                while (true) {
                    // Free entries hold 1000 in slot 1. The scan starts at frame % count and
                    // wraps, so at most one free entry per owner is filled per call. A count that
                    // reaches 0 means no entry is free.
                    if (grid[owner][stride + 1] != 1000) {
                        stride += 4;
                        if (stride >= count2) {
                            stride = 0;
                        }
                        if (--count <= 0) break;
                    } else {
                        break;
                    }
                }
                if (count > 0) {
                    int range = playerStats[owner][12];
                    int idx = grid[owner][stride + 0];
                    int buildingPos = buildingData[owner][idx + 0];
                    int bx = (buildingPos >>> 8) & 63;
                    int by = buildingPos & 63;
                    int enemyOwner = owner ^ 1;
                    int sStride = 0;
                    int total = playerStats[enemyOwner][2];
                    for (int k = 0; k < total; k++) {
                        int ex = ((unitData[enemyOwner][sStride + 0] >>> 8) & 63) - bx;
                        int ey = (unitData[enemyOwner][sStride + 0] & 63) - by;
                        if (ex * ex + ey * ey <= range) {
                            grid[owner][stride + 3] = 0;
                            grid[owner][stride + 1] = (short) sStride;
                            grid[owner][stride + 2] = unitData[enemyOwner][sStride + 0];
                            buildingData[owner][idx + 3] &= ~0xffff00;
                            // Bits 8-23 of slot 3 carry the target cell, and the type in the low
                            // byte is kept.
                            buildingData[owner][idx + 3] |= (grid[owner][stride + 2] & 65535) << 8;
                            // This ends the loop, so the first enemy in list order within range is
                            // taken, not the nearest one.
                            k = 1000;
                        }
                        sStride += 8;
                    }
                }
            }
        }
    }

    private void updateTargets() {
        for (int owner = 0; owner < 2; owner++) {
            int stride = 0;
            int total = playerStats[owner][48];
            for (int i = 0; i < total; i++) {
                int uIdx;
                if ((uIdx = grid[owner][stride + 1]) != 1000) {
                    // The low four bits of slot 3 count calls. Damage lands only when the count
                    // rolls from 15 to 16, once every 16 calls after assignment.
                    int timer = grid[owner][stride + 3] + 1;
                    grid[owner][stride + 3] = (short) (timer & 15);
                    if (timer >= 16) {
                        int target = grid[owner][stride + 2];
                        int tx = (target >>> 8) & 63;
                        int ty = target & 63;
                        int tile = tx + (ty << 6);
                        int enemyOwner = (tileFlags[tile] & 3072) >> 10;
                        // A target cell that is now the shooter's own, or has no kind, owner or
                        // index bits, releases the entry.
                        if (enemyOwner != owner && (tileFlags[tile] & 4095) != 0) {
                            switch (tileFlags[tile] & 768) {
                                case 256:
                                default:
                                    grid[owner][stride + 1] = 1000;
                                    buildingData[owner][grid[owner][stride + 0] + 3] &= ~0xffff00;
                                    break;
                                case 512:
                                    int hp = unitData[enemyOwner][uIdx + 4] & 255;
                                    int dmg, newHp;
                                    if ((newHp = hp - (dmg = (playerStats[owner][46] << 4) / playerStats[enemyOwner][23 + (unitData[enemyOwner][uIdx + 3] & 255)])) <= 0) {
                                        removeBuilding(enemyOwner, tileFlags[tile] & 255);
                                        grid[owner][stride + 1] = 1000;
                                        buildingData[owner][grid[owner][stride + 0] + 3] &= ~0xffff00;
                                    } else {
                                        unitData[enemyOwner][uIdx + 4] &= -256;
                                        unitData[enemyOwner][uIdx + 4] |= (newHp | 4096);
                                        if (enemyOwner == 0) {
                                            // Owner 0 units turn on the shooter only when they
                                            // stand on their slot 2 cell and are not engaged.
                                            // Owner 1 units turn whenever they are not engaged.
                                            if (unitData[enemyOwner][uIdx + 2] == unitData[enemyOwner][uIdx + 0] && (unitData[enemyOwner][uIdx + 7] & 255) != 1) {
                                                unitData[enemyOwner][uIdx + 2] = (short) buildingData[owner][grid[owner][stride + 0] + 0];
                                            }
                                        } else if ((unitData[enemyOwner][uIdx + 7] & 255) != 1) {
                                            unitData[enemyOwner][uIdx + 2] = (short) buildingData[owner][grid[owner][stride + 0] + 0];
                                        }
                                    }
                                    break;
                            }
                        } else {
                            grid[owner][stride + 1] = 1000;
                            buildingData[owner][grid[owner][stride + 0] + 3] &= ~0xffff00;
                        }
                    }
                }
                stride += 4;
            }
        }
    }

    private static void drawDirection(final Graphics g, final int sx, final int sy, final int ex, final int ey, int step, final int lineType) {
        // Step wraps into 0..15. The point reaches the end cell near step 13, since 20*13/256 is
        // about 1.
        step &= 15;
        final int dx = (ex - sx) * 20;
        final int dy = (ey - sy) * 20;
        // current and previous point along the line, lifted into an arc
        int x1 = (dx * step >> 8) + sx;
        int y1 = sy + (dy * step - (MathUtil.cosine((step << 6) + 64) >> 4) >> 8);
        // At step 0 both points are equal, so nothing is drawn.
        if (--step < 0) {
            step = 0;
        }
        int x2 = (dx * step >> 8) + sx;
        int y2 = sy + (dy * step - (MathUtil.cosine((step << 6) + 64) >> 4) >> 8);
        if (x1 == x2 && y1 == y2) {
            return;
        }
        // The default type draws grey with a head dot, type 1 draws white without one, and type 0
        // draws yellow with one.
        switch (lineType) {
            default:
                g.setColor(12632256);
                g.drawLine(x1, y1, x2, y2);
                // Centres a 3x3 dot on the head point.
                g.fillRect(--x1, --y1, 3, 3);
                return;
            case 1:
                g.setColor(16777215);
                g.drawLine(x1, y1, x2, y2);
                return;
            case 0:
                g.setColor(16776960);
                g.drawLine(x1, y1, x2, y2);
                g.fillRect(--x1, --y1, 3, 3);
                return;
        }
    }
}
