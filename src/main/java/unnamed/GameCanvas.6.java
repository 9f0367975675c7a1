package unnamed;

import CyteVia.CyteVia_2;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
        extends FullCanvas
        implements CommandListener
{

    /**
     * Clears bits 14-15 in the 3x3 block centred on the unit's field 0 (x << 8 | y). Indices wrap
     * through & 0xfff, so at a map edge the block spills into the neighbouring row or the opposite
     * end of the map.
     */
    private void clearTileFlags(int i, int j)
    {
        int k = unitData[i][0 + (j << 3)];
        int l = (k >>> 8) + ((k & 0xff) << 6);
        tileFlags[(l - 0x41) & 0xfff] &= 0x3fff;
        tileFlags[(l - 0x40) & 0xfff] &= 0x3fff;
        tileFlags[(l - 0x3f) & 0xfff] &= 0x3fff;
        tileFlags[(l - 1) & 0xfff] &= 0x3fff;
        tileFlags[l & 0xfff] &= 0x3fff;
        tileFlags[(l + 1) & 0xfff] &= 0x3fff;
        tileFlags[(l + 0x3f) & 0xfff] &= 0x3fff;
        tileFlags[(l + 0x40) & 0xfff] &= 0x3fff;
        tileFlags[(l + 0x41) & 0xfff] &= 0x3fff;
    }

    // Small pseudo random generator returning a value in 0..255
    public static int nextRandom()
    {
        // The state is static, shared by all instances, and starts from 12 and 45, so the sequence
        // is the same each launch unless reseeded.
        defaultX += defaultY;
        defaultX += (defaultY & 0xff) >> 2;
        defaultY ^= defaultX;
        defaultY += (defaultX & 0xff) >> 1;
        return defaultX & 0xff;
    }

    private void updateUnits()
    {
        // This is non-zero for 8 frames out of every 16, so field 4 grows at half rate.
        int i = frame & 8;
        for(int j = 0; j < 2; j++)
        {
            int k = 0;
            int k1 = 0;
            while(k1 < playerStats[j][2])
            {
                int j1 = unitData[j][7 + k] & 0xf;
                switch(j1)
                {
                case 0: // '\0'
                    // Grows only while the unit stands on its target (field 0 equals field 2). The
                    // low byte stops at 255 without carrying into the high byte.
                    if(i != 0 && unitData[j][0 + k] == unitData[j][2 + k] && (unitData[j][4 + k] & 0xff) < 255)
                        unitData[j][4 + k]++;
                    // fall through

                case 3: // '\003'
                    updateTimer(j, k);
                    break;

                case 1: // '\001'
                {
                    // Bits 8-14 of field 7 hold a tick counter, and adding 256 advances it by one.
                    int l1 = unitData[j][7 + k] & 0x7f00;
                    l1 += 256;
                    int i2 = unitData[j][5 + k] >>> 8;
                    int k2 = i2 + ((unitData[j][5 + k] & 0xff) << 6);
                    // Acts only when field 5's tile belongs to another player (bits 10-11) and is
                    // occupied (low 12 bits non-zero). After this line k2 holds that owner.
                    if(((k2 = (tileFlags[k2] & 0xc00) >> 10) != j) && (tileFlags[(i2 + ((unitData[j][5 + k] & 0xff) << 6))] & 0xfff) != 0)
                    {
                        boolean flag = false;
                        int l2;
                        // Types 4 and 8 need the counter to reach 15 (3840); all others need 8
                        // (2048).
                        if((l2 = unitData[j][3 + k] & 0xff) == 4 || l2 == 8)
                        {
                            if(l1 >= 3840)
                                flag = true;
                        } else
                        if(l1 >= 2048)
                            flag = true;
                        if(flag)
                        {
                            unitData[j][7 + k] &= 0xff;
                            i2 += (unitData[j][5 + k] & 0xff) << 6;
                            updateGathering(j, k, i2, k2);
                        } else
                        {
                            unitData[j][7 + k] &= 0xff;
                            unitData[j][7 + k] += l1 & 0x7f00;
                        }
                    } else
                    {
                        // The target tile is empty or owned by this player, so zeroing the word
                        // returns the unit to state 0.
                        unitData[j][7 + k] = 0;
                    }
                    break;
                }
                case 2: // '\002'
                {
                    // Bits 8-15 count down, and the action fires on the call where they reach
                    // zero.
                    int i1 = unitData[j][7 + k] >>> 8;
                    i1--;
                    if(i1 == 0)
                    {
                        int i3 = findNearestTarget(j, unitData[j][0 + k], unitData[j][7 + k]);
                        unitData[j][2 + k] = (short)i3;
                        unitData[j][7 + k] &= 0xf0;
                        unitData[j][7 + k] |= 3;
                        i3 = (unitData[j][5 + k] >>> 8) | ((unitData[j][5 + k] & 0xff) << 6);
                        // Bits 2-6 hold a remaining count. While it stays above zero on a tile
                        // whose bits 8-9 equal 3, it is written back and bit 7 is set.
                        int j2 = (tileFlags[i3] & 0x7c) >> 2;
                        if(--j2 != 0 && (tileFlags[i3] & 0x300) == 768)
                        {
                            tileFlags[i3] &= 0xff83;
                            tileFlags[i3] |= j2 << 2;
                            tileFlags[i3] |= 0x80;
                        } else
                        {
                            // An exhausted type-3 tile loses its low 12 bits. The eight neighbours
                            // are then searched for a type-3 tile whose low two bits match bits
                            // 4-7 of field 7.
                            if((tileFlags[i3] & 0x300) == 768)
                                tileFlags[i3] &= 0xf000;
                            for(int k3 = 0; k3 < 8; k3++)
                            {
                                int i4 = unitData[j][5 + k] >>> 8;
                                int k4 = unitData[j][5 + k] & 0xff;
                                int i5 = i4 + buffer[k3 << 1];
                                int k5 = k4 + buffer[(k3 << 1) + 1];
                                // (x | y) & ~63 == 0 keeps both coordinates in 0..63, negatives
                                // included, before the unmasked index.
                                if(((i5 | k5) & 0xffffffc0) == 0 && (tileFlags[(i5 + (k5 << 6))] & 0x300) == 768 && ((unitData[j][7 + k] & 0xf0) >> 4) == (tileFlags[(i5 + (k5 << 6))] & 3))
                                {
                                    unitData[j][5 + k] = (short)((i5 << 8) | k5);
                                    k3 = 10;
                                }
                            }

                        }
                    } else
                    {
                        unitData[j][7 + k] &= 0xff;
                        unitData[j][7 + k] |= (short)(i1 << 8);
                    }
                    break;
                }
                case 4: // '\004'
                {
                    int l1 = unitData[j][7 + k] & 0x7f00;
                    l1 += 256;
                    performUnitAction(j, k);
                    unitData[j][7 + k] &= 0xff;
                    // This is written after performUnitAction, so anything that call stored in
                    // bits 8-15 of field 7 is replaced by the counter taken before it. Only the
                    // low byte set by the call survives.
                    unitData[j][7 + k] |= (short)l1;
                    break;
                }
                }
                k1++;
                // Each unit record is 8 shorts.
                k += 8;
            }
        }

    }

    private void updateTimer(int i, int j)
    {
        short value;
        // While the cooldown in bits 8-11 of field 6 is non-zero it is only decreased, and the
        // unit does not step on that call. Unlisted types leave the word unchanged.
        if(((value = unitData[i][6 + j]) & 0xf00) != 0)
        {
            int j2 = 0;
            switch(unitData[i][3 + j] & 0xff)
            {
            default:
                return;

            case 0: // '\0'
            case 1: // '\001'
                j2 = 512;
                break;

            case 2: // '\002'
                j2 = 768;
                break;

            case 3: // '\003'
                j2 = 1024;
                break;

            case 5: // '\005'
                j2 = 1024;
                break;

            case 4: // '\004'
                j2 = 768;
                break;

            case 6: // '\006'
                j2 = 1024;
                break;

            case 7: // '\007'
                j2 = 256;
                break;

            case 9: // '\t'
                j2 = 1536;
                break;

            case 8: // '\b'
                j2 = 256;
                break;
            }
            unitData[i][6 + j] = (short)(((value - j2) & 0xf00) | (value & 0xff));
            // A step larger than the nibble wraps it upward, e.g. 0x300 - 0x400 masks to 0xf00,
            // which exceeds the old value when bits 12-15 are clear. The nibble is then forced to
            // zero instead.
            if(value < unitData[i][6 + j])
            {
                unitData[i][6 + j] &= 0xff;
                return;
            }
        } else
        if(unitData[i][0 + j] != unitData[i][2 + j])
        {
            int k;
            if(i == 0)
            {
                // For player 0, marking comes before the step. clearTileFlags reads field 0 after
                // stepUnit, so it clears around the position as it stands after the step.
                markBlockedTiles(0, k = j >> 3);
                if(stepUnit(0, k))
                    setDirection(0, k);
                clearTileFlags(0, k);
                return;
            }
            if(stepUnit(i, k = j >> 3))
                setDirection(i, k);
        }
    }

    // Sets flag 0x1000 on every tile inside a circle of radius k around (i, j)
    private void markCircle(int i, int j, int k)
    {
        // Midpoint-style rasterisation with decision value 3 - 2k. Both span loops leave bit 12
        // set and bits 13-15 clear. Spans exclude their right end, so k = 1 marks only (i - 1, j)
        // and (i, j).
        int l = k;
        byte base;
        int i1 = (base = 3) - (k << 1);
        for(int j1 = 0; l >= j1; j1++)
        {
            for(int k1 = 0; k1 < j1 << 1; k1++)
            {
                tileFlags[(i - j1 + k1 + ((j + l) << 6)) & 0xfff] &= 0xfff;
                tileFlags[(i - j1 + k1 + ((j + l) << 6)) & 0xfff] |= 0x1000;
                tileFlags[(i - j1 + k1 + ((j - l) << 6)) & 0xfff] &= 0xfff;
                tileFlags[(i - j1 + k1 + ((j - l) << 6)) & 0xfff] |= 0x1000;
            }

            for(int i2 = 0; i2 < l << 1; i2++)
            {
                tileFlags[(i - l + i2 + ((j + j1) << 6)) & 0xfff] &= 0x1fff;
                tileFlags[(i - l + i2 + ((j + j1) << 6)) & 0xfff] |= 0x1000;
                tileFlags[(i - l + i2 + ((j - j1) << 6)) & 0xfff] &= 0x1fff;
                tileFlags[(i - l + i2 + ((j - j1) << 6)) & 0xfff] |= 0x1000;
            }

            if(i1 < 0)
            {
                i1 += base + (j1 << 1);
                continue;
            }
            i1 += (j1 - l << 1) + 10;
            l--;
        }

    }

    /**
     * ORs the low 16 bits of i1 into a k-wide, l-tall rectangle at (i, j), bottom row first. A k
     * or l of zero or less fills nothing.
     */
    private void fillTiles(int i, int j, int k, int l, int i1)
    {
        short mask = (short)i1;
        do
        {
            if(l-- <= 0)
                break;
            for(int j1 = k; j1-- > 0;)
                tileFlags[(i + j1 + ((j + l) << 6)) & 0xfff] |= mask;

        } while(true);
    }

    /**
     * Same walk as fillTiles, but each tile ends with bit 12 set and bits 13-15 clear.
     */
    private void clearVisibleRect(int i, int j, int k, int l)
    {
        do
        {
            if(l-- <= 0)
                break;
            for(int i1 = k; i1-- > 0;)
            {
                tileFlags[(i + i1 + ((j + l) << 6)) & 0xfff] &= 0xfff;
                tileFlags[(i + i1 + ((j + l) << 6)) & 0xfff] |= 0x1000;
            }

        } while(true);
    }

    private void updateEvents()
    {
        for(int i = 0; i < 2; i++)
        {
            int j = 0;
            for(int k = 0; k < playerStats[i][4]; k++)
            {
                int j1;
                if(((j1 = buildingData[i][2 + j]) & 0x40000000) != 0)
                {
                    j1 += 8;
                    int l1 = buildingData[i][3 + j] & 0xff;
                    // j1 already includes this call's +8, e.g. 248 + 8 = 256 completes.
                    if((j1 & 0xffff) >= 255)
                    {
                        // Replaces the whole word and drops bit 30, so this branch is not entered
                        // again.
                        buildingData[i][2 + j] = 255;
                        if(i == 0)
                        {
                            frame2 = 20;
                            TextTable textTable = new TextTable(69);
                            int j2 = l1;
                            // The type 12 message index is offset by how many of flags2[36], [40]
                            // and [43] are set.
                            if(l1 == 12)
                                j2 = l1 + (flags2[36] + flags2[40] + flags2[43]);
                            messageTitle = textTable.lookup(j2);
                            title = textTable.lookup(16);
                            // Fires only when this is the first building of its type counted after
                            // completion.
                            if(active && countUnits(0, l1, true) == 1)
                                handleCommand(0, 70, l1);
                        }
                        switch(l1)
                        {
                        case 1: // '\001'
                            // The first finished type 1 building goes to slot 10 and the second to
                            // slot 11, where -1 means empty. For player 0, flags2[11] is cleared
                            // once slot 10 is taken.
                            if(playerStats[i][10] == -1)
                            {
                                playerStats[i][10] = buildingData[i][0 + j];
                            } else
                            {
                                if(playerStats[i][11] == -1)
                                    playerStats[i][11] = buildingData[i][0 + j];
                                if(i == 0)
                                    flags2[10 + l1] = 0;
                            }
                            break;

                        case 2: // '\002'
                            if(i == 0)
                                flags2[7] = 1;
                            break;

                        case 3: // '\003'
                            if(i == 0)
                                flags2[9] = 1;
                            break;

                        case 7: // '\007'
                            if(i == 0)
                                flags2[4] = 1;
                            break;

                        case 10: // '\n'
                            if(i == 0)
                                flags2[2] = 1;
                            break;

                        case 5: // '\005'
                        {
                            // Raises the rate by half, rounded down, e.g. 10 becomes 15. The same
                            // rate is the per-call step of queued production below.
                            int k1 = playerStats[i][56];
                            playerStats[i][56] += k1 >> 1;
                            break;
                        }
                        case 11: // '\013'
                            if(i == 0)
                            {
                                flags2[0] = 1;
                                needsRefresh = true;
                            }
                            playerStats[i][3] += 5;
                            break;

                        case 8: // '\b'
                            if(i == 0)
                                if(playerStats[0][0] >= 2)
                                    flags2[6] = 1;
                                else
                                    flags2[5] = 1;
                            break;

                        case 9: // '\t'
                            playerStats[i][3] += 5;
                            if(i == 0)
                                needsRefresh = true;
                            break;

                        case 12: // '\f'
                        {
                            int i2 = playerStats[i][45] + playerStats[i][46];
                            playerStats[i][55] += i2;
                            // Grid slots are 4 shorts each. The slot offset goes into bits 24-31
                            // of field 3.
                            int k2 = playerStats[i][48] << 2;
                            grid[i][k2 + 0] = (short)j;
                            grid[i][k2 + 1] = 1000;
                            grid[i][k2 + 3] = 0;
                            playerStats[i][48]++;
                            buildingData[i][3 + j] &= 0xffffff;
                            buildingData[i][3 + j] |= k2 << 24;
                            break;
                        }
                        }
                    } else
                    {
                        buildingData[i][2 + j] += 8;
                    }
                } else
                if((j1 & 0xff0000) != 0)
                    if((j1 & 0x20000000) != 0)
                    {
                        // Progress sits in bits 8-15 and advances 2048 (8 in that byte) per call.
                        // From zero it takes 31 increments and completes on the 32nd call, before
                        // any carry reaches the queue byte.
                        if((j1 & 0xff00) + 2048 >= 65280)
                        {
                            if(i == 0)
                            {
                                int l = -1;
                                switch(buildingData[0][3 + j] & 0xff)
                                {
                                case 0: // '\0'
                                    if(flags2[26] == 0)
                                    {
                                        l = 3;
                                        playerStats[0][50] += 5;
                                    } else
                                    if(flags2[24] == 0)
                                    {
                                        l = 1;
                                        playerStats[0][50] += 5;
                                    }
                                    break;

                                case 1: // '\001'
                                    if(flags2[28] == 0)
                                    {
                                        l = 5;
                                        playerStats[0][52] += 3;
                                    } else
                                    if(flags2[32] == 0)
                                    {
                                        l = 9;
                                        playerStats[0][51] += 3;
                                    } else
                                    if(flags2[42] == 0)
                                    {
                                        l = 19;
                                        playerStats[0][52] += 3;
                                    } else
                                    if(flags2[41] == 0)
                                    {
                                        l = 18;
                                        playerStats[0][51] += 3;
                                    }
                                    break;

                                case 4: // '\004'
                                    if(flags2[37] == 0)
                                    {
                                        l = 14;
                                        for(int i2 = 0; i2 < 13; i2++)
                                            playerStats[0][33 + i2]++;

                                    } else
                                    if(flags2[34] == 0)
                                    {
                                        l = 11;
                                        playerStats[0][42]++;
                                        playerStats[0][45]++;
                                    } else
                                    if(flags2[33] == 0)
                                    {
                                        l = 10;
                                        for(int j2 = 0; j2 < 13; j2++)
                                            playerStats[0][33 + j2]++;

                                    } else
                                    if(flags2[35] == 0)
                                    {
                                        l = 12;
                                        playerStats[0][42]++;
                                        playerStats[0][45]++;
                                    }
                                    break;

                                case 5: // '\005'
                                {
                                    l = 6;
                                    int k2 = playerStats[0][56];
                                    playerStats[0][56] += k2 >> 1;
                                    break;
                                }
                                case 9: // '\t'
                                    // Values 1 and 2 unlock their flag sets. handleCommand
                                    // receives the new value minus one, and no message index is
                                    // set.
                                    playerStats[0][0]++;
                                    if(playerStats[0][0] == 1)
                                    {
                                        flags2[15] = 1;
                                        flags2[16] = 1;
                                        flags2[17] = 1;
                                        flags2[18] = 1;
                                        flags2[2] = 0;
                                        flags2[3] = 1;
                                        resetCounters(2, 3);
                                    } else
                                    if(playerStats[0][0] == 2)
                                    {
                                        flags2[12] = 1;
                                        flags2[14] = 1;
                                        flags2[13] = 1;
                                        flags2[6] = flags2[5];
                                        flags2[5] = 0;
                                        resetCounters(5, 6);
                                    }
                                    needsRefresh = true;
                                    handleCommand(0, 62, playerStats[0][0] - 1);
                                    break;

                                case 6: // '\006'
                                    if(flags2[27] == 0)
                                    {
                                        l = 4;
                                        for(int k1 = 0; k1 < 9; k1++)
                                            playerStats[0][13 + k1]++;

                                    } else
                                    if(flags2[31] == 0)
                                    {
                                        l = 8;
                                        for(int l1 = 0; l1 < 9; l1++)
                                            playerStats[0][23 + l1]++;

                                    } else
                                    if(flags2[30] == 0)
                                    {
                                        l = 7;
                                        for(int i2 = 0; i2 < 9; i2++)
                                            playerStats[0][13 + i2]++;

                                    } else
                                    if(flags2[25] == 0)
                                    {
                                        l = 2;
                                        for(int j2 = 0; j2 < 9; j2++)
                                            playerStats[0][23 + j2]++;

                                    } else
                                    if(flags2[23] == 0)
                                    {
                                        l = 0;
                                        for(int k2 = 0; k2 < 9; k2++)
                                            playerStats[0][13 + k2]++;

                                    } else
                                    if(flags2[38] == 0)
                                    {
                                        l = 15;
                                        flags2[8] = 1;
                                        for(int l2 = 0; l2 < 9; l2++)
                                            playerStats[0][23 + l2]++;

                                    }
                                    break;

                                case 12: // '\f'
                                    if(flags2[36] == 0)
                                    {
                                        l = 13;
                                        playerStats[0][47] = 0;
                                        playerStats[0][46] = 2;
                                        playerStats[0][45] = 15;
                                        playerStats[0][12] = 25;
                                        playerStats[1][12] = 25;
                                    } else
                                    if(flags2[40] == 0)
                                    {
                                        l = 17;
                                        playerStats[0][47] = 3;
                                        playerStats[0][46] = 3;
                                        playerStats[0][45] = 20;
                                        playerStats[0][12] = 36;
                                        playerStats[1][12] = 36;
                                    } else
                                    if(flags2[43] == 0)
                                    {
                                        l = 20;
                                        playerStats[0][47] = 2;
                                        playerStats[0][46] = 4;
                                        playerStats[0][45] = 25;
                                        playerStats[0][12] = 36;
                                        playerStats[1][12] = 36;
                                    }
                                    break;
                                }
                                if(l >= 0)
                                {
                                    // In every branch above, the flag tested is flags2[23 + l], so
                                    // setting it here makes the next completion at that building
                                    // type take the next upgrade in its chain. Type 5 tests no
                                    // flag and always applies.
                                    flags2[23 + l] = 1;
                                    frame2 = 20;
                                    TextTable textTable = new TextTable(68);
                                    messageTitle = textTable.lookup(24);
                                    title = textTable.lookup(l);
                                }
                                setMode(8);
                            }
                            // Keeps only the low byte, so progress, the queue count and the mode
                            // bits are all cleared.
                            buildingData[i][2 + j] &= 0xff;
                        } else
                        {
                            buildingData[i][2 + j] += 2048;
                        }
                    } else
                    if((j1 & 0xff00) + playerStats[i][56] < 65280)
                    {
                        buildingData[i][2 + j] += playerStats[i][56];
                    } else
                    {
                        int l = 0;
                        switch(buildingData[i][3 + j] & 0xff)
                        {
                        case 11: // '\013'
                            l = 0;
                            break;

                        case 10: // '\n'
                            if(playerStats[0][0] == 0)
                                l = 2;
                            else
                                l = 3;
                            break;

                        case 8: // '\b'
                            if(playerStats[0][0] >= 2)
                                l = 6;
                            else
                                l = 5;
                            break;

                        case 3: // '\003'
                            l = 9;
                            break;

                        case 7: // '\007'
                            l = 4;
                            break;

                        case 6: // '\006'
                            l = 8;
                            break;

                        case 2: // '\002'
                            l = 7;
                            break;
                        }
                        // When canAfford fails nothing changes, and the full item is tried again
                        // next call.
                        if(canAfford(i, 0, l))
                        {
                            int i3 = 1;
                            int i4 = 1;
                            int i1 = buildingData[i][0 + j] >>> 8;
                            int l2 = buildingData[i][0 + j] & 0xff;
                            int k4 = i1 + i3;
                            int i5 = l2 + i4;
                            int j4 = 0;
                            int j5 = 1;
                            int l5 = 1;
                            int j3 = 0;
                            boolean flag = false;
                            // Search rings around the building for a free tile on the map
                            do
                            {
                                // The index is masked before the bounds check, so an off-map probe
                                // reads a wrapped tile inside the array and is then rejected. A
                                // tile counts as free when its low 12 bits are zero.
                                if((tileFlags[(k4 + (i5 << 6)) & 0xfff] & 0xfff) == 0 && ((k4 | i5) & 0xffffffc0) == 0)
                                {
                                    flag = true;
                                    break;
                                }
                                // After 9 probes on one ring, the radius l5 grows and the
                                // direction restarts at pair 1.
                                if(++j4 > 8)
                                {
                                    l5++;
                                    j4 = 0;
                                    j5 = 1;
                                }
                                // j5 cycles 0..6 through % 7, so pair 7 of buffer is never used.
                                // Each offset is scaled by the ring radius, and the very first
                                // probe is (x + 1, y + 1).
                                int k5 = (j5 << 1) & 0xf;
                                k4 = i1 + buffer[0 + k5] * l5;
                                i5 = l2 + buffer[0 + k5 + 1] * l5;
                                j5 = (j5 + 1) % 7;
                            } while(j3++ < 64);
                            // No free tile was found in 65 probes, so this returns from
                            // updateEvents itself. Later buildings and the other player are
                            // skipped this call. Progress and queue stay as they are, so the spawn
                            // is retried next call.
                            if(!flag)
                                return;
                            // This is the queue count in bits 16-23 after releasing one item,
                            // already shifted into place.
                            int queued = (j1 & 0xff0000) - 0x10000;
                            if(i == 0)
                            {
                                frame2 = 20;
                                TextTable textTable = new TextTable(66);
                                messageTitle = textTable.lookup(l);
                                title = textTable.lookup(10);
                            }
                            if(placeBuilding(i, l, k4, i5, true))
                            {
                                playerStats[i][49]--;
                                // Unit types 0 and 1 both decrement playerStats[i][66].
                                if(--l < 0)
                                    l = 0;
                                playerStats[i][66 + l]--;
                                // Progress and queue are cleared, then the reduced count is
                                // restored. With none left, the building goes idle.
                                if(queued == 0)
                                {
                                    buildingData[i][2 + j] &= ~0xffff00;
                                } else
                                {
                                    buildingData[i][2 + j] &= ~0xffff00;
                                    buildingData[i][2 + j] |= queued;
                                }
                            } else
                            {
                                // Placement failed, so progress and the whole queue are dropped,
                                // not just one item.
                                buildingData[i][2 + j] &= ~0xffff00;
                                buildingData[i][2 + j] &= ~0xff0000;
                            }
                            if(i == 0)
                                setMode(8);
                        }
                    }
                j += 4;
            }

        }

    }

    private void drawUnitFrame(javax.microedition.lcdui.Graphics g, int unit, int x, int y, int direction, int variant, int state)
    {
        // State 3 draws nothing.
        if(state == 3)
            return;
        byte type = frameData[unit];
        // Each unit has 8 bytes from frameData[10 + unit * 8], holding a frame and width pair for
        // each of four directions. For example, unit 1, direction 2 reads bytes 22 and 23. The
        // local frame hides the field.
        int i = (unit << 3) + 10 + (direction << 1);
        int frame = frameData[i++];
        int w = frameData[i];
        drawUnitSprite(g, 22 + unit, x, y, frame, 0, w, type, variant, state);
    }

    /**
     * Fills a diamond of 16 rows down from y - 16 and 16 mirror rows up from y + 15. Each row is 4
     * wider and starts 2 further left, so all rows are centred on x + 1. The widest rows, 62
     * pixels, are y - 1 and y.
     */
    private static void drawSelectionBox(Graphics g, int x, int y, int color)
    {
        g.setColor(color);
        int o = 2;
        int x1 = x;
        int y1 = y - 16;
        int y2 = y + 15;
        for(int i = 0; i < 16; i++)
        {
            g.fillRect(x1, y1, o, 1);
            g.fillRect(x1, y2, o, 1);
            x1 -= 2;
            o += 4;
            y1++;
            y2--;
        }

    }

    public CyteVia_2 game;
    public String[] labels;
    public String caption;
    public byte phase = 0;
    public int scrollOffset2;
    public int lineHeight;
    public int cursor;
    public Font font;
    public short cachedTileA;
    public short selectedIndex;
    /**
     * Per player, 8 shorts per unit. Field 0 is the position and field 2 the target, both as x <<
     * 8 | y. Field 3's low byte is the type, field 5 a packed tile, field 6 the cooldown in bits
     * 8-11, and field 7 holds the state nibble and a counter.
     */
    public short unitData[][];
    /**
     * Per player, 4 ints per building. Field 2 bit 30 means under construction, bit 29 selects the
     * upgrade path, bits 16-23 are the queue count and bits 8-15 the progress.
     */
    public int buildingData[][];
    public short grid[][];
    /**
     * A 64 by 64 map, with tile (x, y) at x + (y << 6). Most callers mask with 0xfff, so
     * out-of-range coordinates wrap rather than throw.
     */
    public short tileFlags[];
    public int playerStats[][];
    public boolean active = true;
    public int frame;
    public boolean dirty;
    public boolean exitRequested;
    /**
     * Read as (dx, dy) byte pairs of neighbour offsets.
     */
    public byte buffer[];
    public int frame2;
    public String title;
    public String messageTitle;
    public boolean needsRefresh;
    public byte flags2[];
    public byte frameData[];
    public static int defaultX = 12;
    public static int defaultY = 45;
}
