package unnamed;

import CyteVia.CyteVia_2;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the 64 x 64 isometric map with buildings and units, steps units tile by tile and handles
 * the button keys. Record arrays are indexed by player, and runAction always acts for player 0.
 */
public final class GameCanvas extends FullCanvas implements CommandListener {

    public CyteVia_2 game;
    public boolean ready = false;
    public byte phase = 0;
    /** Current font line height */
    public int lineHeight;
    public int cursor;
    public Font font;
    public int zoom = 256;
    public short selectedIndex;
    /** Unit records, eight shorts per unit, per player */
    public short[][] unitData;
    /** Building records, four ints per building, per player */
    public int[][] buildingData;
    /**
     * Per-player shorts. The entries at +2 hold a packed x<<8|y target, and the entries at +3 hold
     * the value passed to drawDirection.
     */
    public short[][] grid;
    /** Terrain map data, 64 x 64 tiles */
    public short[] tileFlags;
    public int[][] playerStats;
    public int cooldown;
    /** Screen bounds width and height */
    public int screenWidth;
    public int screenHeight;
    /** Display frame number */
    public int frame;
    public int cellWidth = 64;
    public int cellHeight = 64;
    public byte[] buffer;
    public int itemCount;
    public int[] costs;
    /** Selected in the button list */
    public int cursorIndex;
    public int focusUnit;
    public int actionCategory;
    public int viewX;
    public int viewY;
    public int centerTile;
    public int lastHover;
    public int lastSelect;
    public int keyCode;
    /** Number of columns and rows to draw */
    public int markerSize;
    public int markerSpan;
    public int attackMode;
    public int attackRange;
    public int selectionType;
    public int enemyColor;
    public byte[] frameData;
    public byte[] spriteHeights;
    public byte[] spriteIndices;
    public int cursorX;
    public int cursorY;
    public int centerX;
    public int centerY;
    /** Initial ring height, timer for animation */
    public int effectHeight;
    public int effectTimer;

    /**
     * Two passes over the same staggered rows: first the ground and the upper cursor half, then
     * objects and the lower half. This way every object overlaps all the ground.
     */
    private void paintTerrain(Graphics g) {
        // Color of the tile cursor, green while in attack mode
        int cursorColor = 16711680;
        if (attackMode == 1) {
            cursorColor = 65280;
        }

        // Clear the paint buffer to black
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Draw diamond shaped blocks for terrain
        int tileLimit = markerSpan;
        // Screen position turned into isometric axes, 32 units per tile, hence the >> 5 and &
        // 0x1f.
        int isoX = viewX + (viewY << 1);
        int isoY = (viewY << 1) - viewX;
        // x and y offsets to line up tiles
        int offsetX = -(isoX & 0x1f) + (isoY & 0x1f);
        int offsetY = (isoX & 0x1f) + (isoY & 0x1f) >> 1;
        int diamondX = offsetX + 32;
        int diamondY = 1 - offsetY;
        int currentX = isoX >> 5;
        int currentY = isoY >> 5;
        int colorY = 64;
        int startX = diamondX;
        int startY = diamondY;
        int tileX = currentX;
        int tileY = currentY;
        // Parked off-screen, so a cursor tile outside the view draws nowhere.
        cursorX = -64;
        cursorY = -64;

        // Draw terrain blocks for each row
        while (tileLimit-- > 0) {
            int drawX = diamondX - colorY;
            for (int col = markerSize; (col--) > 0;) {
                int terrainColor = 8874;
                // Only tiles inside the 64 x 64 map
                if (((currentX | currentY) & ~0x3f) == 0) {
                    int tile;
                    if ((tile = currentX + (currentY << 6)) == centerTile) {
                        cursorX = drawX;
                        cursorY = diamondY;
                    }
                    // Exactly 768 in the low twelve bits keeps the outside-map colour. A 0x8000
                    // high nibble leaves the tile undrawn.
                    if ((tileFlags[tile] & 0xfff) == 768) {
                        terrainColor = 8874;
                    } else {
                        terrainColor = 43520;
                        if ((tileFlags[tile] & 0xf000) == 32768) {
                            terrainColor = 0;
                        } else if ((tileFlags[tile] & 0xc00) != 0) {
                            terrainColor = 11141120;
                        } else if ((tileFlags[tile] & 0xf000) == 16384) {
                            terrainColor = 30464;
                        }
                    }
                }
                if (terrainColor != 0) {
                    drawSelectionBox(g, drawX, diamondY, terrainColor);
                }
                drawX += 64;
                currentX++;
                currentY--;
            }
            // Adjust diamond offsets for the next row
            if (colorY == 0) {
                // Each column step went x+1, y-1. Undoing them and adding one, alternately to y
                // and to x, starts the next row half a diamond lower and shifted by 32.
                colorY ^= 0x20;
                currentX -= markerSize;
                currentY += markerSize + 1;
            } else {
                colorY = 0;
                currentX -= markerSize - 1;
                currentY += markerSize;
            }
            // Rows are 16 apart, half the 32-pixel diamond height, because of the stagger.
            diamondY += 16;
        }

        // Upper half of the tile cursor
        if (centerTile >= 0) {
            // In attack mode a tile with the sign bit set gets no cursor.
            if (attackMode != 1 || tileFlags[centerTile] >= 0) {
                g.setColor(cursorColor);
                g.drawLine(cursorX - 32, cursorY, cursorX, cursorY - 16);
                g.drawLine(cursorX + 32, cursorY, cursorX, cursorY - 16);
                cursorX++;
                // A second pass one pixel to the right gives two-pixel lines. cursorX is restored
                // so the lower half lines up.
                g.drawLine(cursorX - 32, cursorY, cursorX, cursorY - 16);
                g.drawLine(cursorX + 32, cursorY, cursorX, cursorY - 16);
                cursorX--;
            }
        }

        // Draw effect ring animation
        if (effectTimer > 0) {
            drawRings(g);
        }

        int startCX = startX;
        int startCY = startY;
        int tileCX = tileX;
        int tileCY = tileY;
        int colorCY = 32;
        int limitCY = markerSpan;
        while (limitCY-- > 0) {
            int drawX = startCX - colorCY;
            for (int limitCX = markerSize; (limitCX--) > 0;) {
                if (((tileCX | tileCY) & ~0x3f) == 0) {
                    int currentBuildPos = tileCX + (tileCY << 6);
                    // Draw unit or building based on tile's flag
                    short cb;
                    // Low byte is the record index, bits 8-9 the kind and bits 10-11 the player. A
                    // positive value means occupied with the sign bit clear.
                    int kind = (cb = tileFlags[currentBuildPos]) & 0x300;
                    if (cb > 0) {
                        switch (kind) {
                            case 256:
                                paintStructure(g, drawX, startCY, currentBuildPos);
                                break;
                            case 512:
                                paintUnit(g, drawX, startCY, currentBuildPos);
                                break;
                            case 768:
                                if ((tileFlags[currentBuildPos] & 3) != 0) {
                                    paintUnitWithBar(g, drawX, startCY, currentBuildPos);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // With the sign bit set, only units in mode 1 are drawn, after
                        // clearTileFlags runs for them.
                        switch (kind) {
                            case 512:
                                {
                                    int p = (cb & 0xc00) >> 10;
                                    int unitTile = cb & 0xff;
                                    if ((unitData[p][(unitTile << 3) + 7] & 0xff) == 1) {
                                        clearTileFlags(p, unitTile);
                                        paintUnit(g, drawX, startCY, currentBuildPos);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    }

                    // Lower half of the tile cursor
                    if (currentBuildPos == centerTile && (attackMode != 1 || tileFlags[centerTile] >= 0)) {
                        g.setColor(cursorColor);
                        g.drawLine(cursorX - 32, cursorY, cursorX, cursorY + 16);
                        g.drawLine(cursorX + 32, cursorY, cursorX, cursorY + 16);
                        cursorX++;
                        g.drawLine(cursorX - 32, cursorY, cursorX, cursorY + 16);
                        g.drawLine(cursorX + 32, cursorY, cursorX, cursorY + 16);
                        cursorX--;
                    }
                }
                drawX += 64;
                tileCX++;
                tileCY--;
            }

            if (colorCY == 0) {
                colorCY ^= 0x20;
                tileCX -= markerSize;
                tileCY += markerSize + 1;
            } else {
                colorCY = 0;
                tileCX -= markerSize - 1;
                tileCY += markerSize;
            }
            startCY += 16;
        }
    }

    private void paintUnitWithBar(Graphics g, int x, int y, int uTile) {
        // Draw unit sprite
        drawSprite(g, 0 + (tileFlags[uTile] & 3), x, y, 0);

        // Draw progress bar if flagged
        if ((tileFlags[uTile] & 0x80) != 0) {
            x -= 8;
            y -= 4;

            g.setColor(0);
            g.fillRect(x, y, 18, 4);

            g.setColor(14474460);
            // The gray rect sits one pixel up and left, so the black one shows only on the right
            // and bottom edges.
            g.fillRect(x - 1, y - 1, 18, 4);

            // Bits 2-6 give 0..31, halved rounding up to 0..16 pixels: 31 gives 16, 1 gives 1.
            int barWidth = ((tileFlags[uTile] & 0x7c) >> 2) + 1 >> 1;
            g.setColor(65280);
            g.fillRect(x, y, barWidth, 2);
            g.setColor(16711680);
            g.fillRect(x + barWidth, y, 16 - barWidth, 2);
        }
    }

    private void paintStructure(Graphics g, int x, int y, int sTile) {
        short tileValue;
        // Four ints per building, so the index is multiplied by 4.
        int bIndex = ((tileValue = tileFlags[sTile]) & 0xff) << 2;
        int player = (tileValue & 0xc00) >> 10;

        int building = buildingData[player][bIndex + 2];
        int extraInfo = buildingData[player][bIndex + 3];
        int flags = player;
        int frame;
        if (extraInfo >= 12) {
            int frameOffset = 0;
            frame = spriteIndices[((extraInfo & 0xff) << 2) + 3] + 33;
        } else {
            frame = spriteIndices[((extraInfo & 0xff) << 2) + 3] + 33;
        }

        if ((building & 0x40000000) != 0) {
            frame = 32;
            int progress;
            if ((progress = building & 0xffff) >= 255) {
                // Writing 255 replaces the whole word, dropping every flag bit including
                // 0x40000000.
                buildingData[player][bIndex + 2] = 255;
            } else {
                buildingData[player][bIndex + 2] = building & ~0xff | progress;
            }
        }
        if ((building & 0x10000000) != 0) {
            // A one-shot flag, consumed by this draw.
            buildingData[player][bIndex + 2] &= 0xefffffff;
            flags = 3;
        }

        if ((extraInfo & ~0xff) != 0 && frame != 32) {
            int frontTile = extraInfo >>> 24;

            short target;
            int xTile = (target = grid[player][frontTile + 2]) >>> 8;
            int yTile = target & 0xff;

            int offsetX = xTile - (buildingData[player][bIndex + 0] >>> 8);
            int offsetY = yTile - (buildingData[player][bIndex + 0] & 0xff);

            // Tile offset to screen offset: one tile along x is (+26, +12), one along y is (-26,
            // +12).
            int lineX = (offsetX - offsetY) * 26;
            int lineY = (offsetX + offsetY) * 12;
            int lineColor = playerStats[player][47];

            // Draw the line in front of or behind the sprite
            if (lineY >= -10) {
                drawSprite(g, frame, x, y, flags);
                drawDirection(g, x, y - 32, x + lineX, y + lineY, grid[player][frontTile + 3], lineColor);
            } else {
                drawDirection(g, x, y - 32, x + lineX, y + lineY, grid[player][frontTile + 3], lineColor);
                drawSprite(g, frame, x, y, flags);
            }
        } else {
            drawSprite(g, frame, x, y, flags);
        }

        // Health or progress bar with counter
        if ((building & ~0xffff) != 0 || (building & 0x80000000) != 0) {
            // spriteHeights holds two bytes per frame, the second being the height. The bar sits 5
            // pixels above the sprite top.
            int barY = y - spriteHeights[(frame << 1) + 1];
            x -= 16;
            barY -= 5;

            g.setColor(0);
            g.fillRect(x, barY, 34, 4);

            g.setColor(14474460);
            g.fillRect(x - 1, barY - 1, 34, 4);

            int health;
            // With a zero count in bits 16-23, the low byte is health. Otherwise bits 8-15 are
            // progress, and the count is printed unless 0x20000000 is set.
            if ((building & 0xff0000) == 0) {
                health = (building & 0xff) + 1;
                g.setColor(65280);
            } else {
                health = ((building & 0xff00) >> 8) + 1;
                if ((building & 0x20000000) == 0) {
                    String others = new StringBuffer().append(building >> 16 & 0xff).toString();
                    // Anchor 20 is TOP|LEFT. The text is right-aligned by hand 4 pixels left of
                    // the bar and raised by half a line.
                    g.drawString(others, x - measureText(others) - 4, barY - (lineHeight >> 1), 20);
                    g.setColor(255);
                } else {
                    g.setColor(16711935);
                }
            }

            // 1..256 over 8 gives 0..32 pixels; byte 127 gives 16, half the bar.
            int barWidth = health >> 3;
            g.fillRect(x, barY, barWidth, 2);

            if ((building & 0xff0000) == 0) {
                g.setColor(16711680);
            } else {
                g.setColor(8421631);
            }
            g.fillRect(x + barWidth, barY, 32 - barWidth, 2);
        }
    }

    private void paintUnit(Graphics g, int x, int y, int uTile) {
        short tileValue;
        // Eight shorts per unit. Word 0 is the position x<<8|y, 1 the previous position, 2 the
        // path target, 3 the error and type, 4 health and flags, 5 the line target, 6 the
        // direction, and 7 the mode and facing.
        int unitTile = ((tileValue = tileFlags[uTile]) & 0xff) << 3;
        int player = (tileValue & 0xc00) >> 10;
        int unitID = unitData[player][unitTile + 3] & 0xff;
        int flags = player;
        int unitMode = unitData[player][unitTile + 7] & 0xf;

        // Hidden enemy units are not drawn
        if (player != 0 && (tileValue & 0x4000) != 0 && unitMode != 1) {
            return;
        }

        int drawMode = 0;
        int direction = 0;
        int facing = unitData[player][unitTile + 7] >>> 8 & 0xff;
        switch (unitMode) {
            case 0:
            case 3:
                direction = (unitData[player][unitTile + 6] & 0xff00) >> 8;
                break;
            case 1:
                if (unitID != 4 && unitID != 8) {
                    direction = -MediaManager.abs(MediaManager.sine((facing & 7) << 7) >> 14);
                    drawMode = 4;
                    break;
                }
                drawMode = 3;
                break;
            case 2:
                direction = -MediaManager.abs(MediaManager.sine((facing & 7) << 7) >> 14);
                drawMode = 2;
                break;
            case 4:
                direction = -MediaManager.abs(MediaManager.sine((facing & 7) << 7) >> 14);
                drawMode = 1;
                break;
            default:
                break;
        }

        // Offsets 80 to 95 of buffer hold one x,y byte pair per direction. Both bytes are scaled
        // by the value chosen above, so zero puts the unit on the tile centre and stops the
        // two-frame alternation.
        int sB = ((unitData[player][unitTile + 6] & 0xff) << 1) + 80;
        int unitFrame = 0;
        if (direction != 0) {
            unitFrame = frame & 1;
        }

        int offsetXY = direction * buffer[sB++];
        int offsetYX = direction * buffer[sB];
        int mirror = 0;
        if ((unitData[player][unitTile + 4] & 0x4000) != 0) {
            mirror = 2;
        }
        if ((unitData[player][unitTile + 4] & 0x2000) != 0) {
            unitFrame += 2;
        }
        if ((unitData[player][unitTile + 4] & 0x1000) != 0) {
            // A one-shot flag: it is cleared as it is drawn, so flags 3 applies to this frame
            // only.
            flags = 3;
            unitData[player][unitTile + 4] &= 0xefff;
        }

        switch (drawMode) {
            case 0:
                drawUnitFrame(g, unitID, x + offsetXY, y + offsetYX, unitFrame, mirror, flags);
                break;
            case 1:
            case 2:
            case 4:
                {
                    // With unitFrame 0 the unit is drawn under the icon, otherwise over it.
                    if (unitFrame == 0) {
                        drawUnitFrame(g, unitID, x + offsetXY, y + offsetYX, unitFrame, mirror, flags);
                    }
                    // Draw tool icon if required
                    int icon;
                    // Only four of the eight facing values draw an icon.
                    if ((icon = facing + 2 & 7) < 4) {
                        int iconOffset = 0;
                        // After the earlier ++, sB points at the y byte, so the post-decrement
                        // reads y and then steps back to x.
                        int iconY = 12 * buffer[sB--];
                        drawIcon(g, x - 12 * buffer[sB] - 8, y - iconY - 8, icon, mirror);
                    }
                    if (unitFrame != 0) {
                        drawUnitFrame(g, unitID, x + offsetXY, y + offsetYX, unitFrame, mirror, flags);
                    }
                    break;
                }
            case 3:
                {
                    // Draw unit and the line to its target
                    if (unitFrame == 0) {
                        drawUnitFrame(g, unitID, x + offsetXY, y + offsetYX, unitFrame, mirror, flags);
                    }

                    int destXY = unitData[player][unitTile + 5] >>> 8;
                    int destYX = unitData[player][unitTile + 5] & 0xff;
                    int offX = destXY - (unitData[player][unitTile + 0] >>> 8);
                    int offY = destYX - (unitData[player][unitTile + 0] & 0xff);

                    int lineX = (offX - offY) * 26;
                    int lineY = (offX + offY) * 12;

                    if (unitID == 4) {
                        drawDirection(g, x, y - 4, x + lineX, y + lineY, facing, 1);
                    } else {
                        drawDirection(g, x, y - 4, x + lineX, y + lineY, facing, 0);
                    }
                    if (unitFrame != 0) {
                        drawUnitFrame(g, unitID, x + offsetXY, y + offsetYX, unitFrame, mirror, flags);
                    }
                    break;
                }
            default:
                break;
        }

        short uPlayer = unitData[player][unitTile + 4];
        int barX = x + offsetXY;
        int barY = y + (offsetYX - 5) - ((frameData[unitID] >> 1) + 5);

        int iconRow = 0;
        switch (unitData[player][unitTile + 7] & 0xf) {
            case 0:
                iconRow = -1;
                break;
            case 1:
                iconRow = 16;
                break;
            case 4:
                iconRow = 32;
                break;
            default:
                break;
        }

        // Mode icon left of the health bar
        if (iconRow >= 0) {
            drawFrameIcon(g, 9, barX - 20, barY - 9, 0, iconRow, 16, 16, 0, 0);
            // With an icon the bar starts 9 pixels further right, because the 9 is taken back
            // below only when the bar is drawn.
            barX += 9;
        }

        int health = uPlayer & 0xff;
        int outlineColor = 16777215;

        // A unit at full health gets a bar only while 0x8000 is set.
        if (health < 255 || (uPlayer & 0x8000) != 0) {
            barX -= 9;
            int healthColor;
            if ((uPlayer & 0x8000) != 0) {
                g.setColor(0);
                g.fillRect(barX, barY, 18, 4);
                if (enemyColor == -1) {
                    outlineColor = 0;
                }
                g.setColor(outlineColor);
                g.fillRect(barX - 1, barY - 1, 18, 4);
                if (selectionType == -1) {
                    healthColor = 8703;
                } else {
                    healthColor = 65280;
                }
            } else {
                g.setColor(0);
                g.fillRect(barX - 1, barY - 1, 18, 4);
                healthColor = 65280;
            }

            // Health 0..255 gives 1..16 pixels; for example 128 gives 9.
            int barWidth = (health >> 4) + 1;
            g.setColor(healthColor);
            g.fillRect(barX, barY, barWidth, 2);
            g.setColor(16711680);
            g.fillRect(barX + barWidth, barY, 16 - barWidth, 2);
        }
    }

    /** Provide unit movement along its current pathway */
    private boolean stepUnit(int index, int unit) {
        // Callers pass a unit number; it becomes a record offset here. Returns true only when the
        // unit moved one tile. It returns false when the unit is already at its target, when the
        // target itself is blocked, or when the direct step and all seven detours are blocked.
        unit = unit << 3;

        short currentPos = unitData[index][unit + 0];
        short targetPos;
        // No move when the unit already stands on its target
        if ((targetPos = unitData[index][unit + 2]) == currentPos) {
            return false;
        }

        short lastPos = unitData[index][unit + 1];
        int sourceY = currentPos & 0xff;
        int sourceX = currentPos >>> 8;
        short temp = (short) (tileFlags[sourceX + (sourceY << 6)] & 0xfff);
        int startX = sourceX;
        int startY = sourceY;

        int stopY = targetPos & 0xff;
        int stopX;
        int deltaX = (stopX = targetPos >>> 8) - sourceX;
        int negX = 1;
        if (deltaX == 0) {
            negX = 0;
        } else if (deltaX < 0) {
            negX = -1;
            deltaX = -deltaX;
        }

        int deltaY = stopY - sourceY;
        int negY = 1;
        if (deltaY == 0) {
            negY = 0;
        } else if (deltaY < 0) {
            negY = -1;
            deltaY = -deltaY;
        }

        // Determine the next x and y value along the line
        int error = unitData[index][unit + 3] >> 8;
        int nextError;
        if (deltaX > deltaY) {
            if ((nextError = error + deltaY) << 1 >= deltaX) {
                sourceY += negY;
                nextError -= deltaX;
            }
            sourceX += negX;
        } else {
            if ((nextError = error + deltaX) << 1 >= deltaY) {
                sourceX += negX;
                nextError -= deltaY;
            }
            sourceY += negY;
        }

        if ((sourceX & 0xff) > 63) {
            startX = sourceX;
        }
        if ((sourceY & 0xff) > 63) {
            startY = sourceY;
        }

        unitData[index][unit + 3] &= 0xff;
        // A negative error sign-extends when shifted, but its low eight bits are zero, so the OR
        // cannot disturb the unit type.
        unitData[index][unit + 3] |= (short) nextError << 8;

        // Is the next tile obstructed or the tile just left
        int nextPos = (sourceX << 8) + sourceY;
        // Refusing the tile just left keeps a unit from bouncing between two tiles beside an
        // obstacle.
        if ((tileFlags[sourceX + (sourceY << 6)] & 0xfff) != 0 || nextPos == lastPos) {
            unitData[index][unit + 3] &= 0xff;

            // The blocked tile is the target: stop here
            if (nextPos == unitData[index][unit + 2]) {
                short previous = unitData[index][unit + 0];
                unitData[index][unit + 1] = previous;
                unitData[index][unit + 0] = (short) nextPos;
                setDirection(index, unit >> 3);
                unitData[index][unit + 6] &= 0xff;
                unitData[index][unit + 2] = previous;
                unitData[index][unit + 0] = previous;
                updateUnitOrder(index, unit, sourceX, sourceY);
                return false;
            }

            // Test neighbouring tiles for an unobstructed step
            int path = ((unitData[index][unit + 6] & 0xff) << 3) + 16;
            sourceX = startX;
            sourceY = startY;

            int i;
            for (i = 0; i < 7; i++) {
                byte newPos = buffer[path++];
                int indexX = sourceX + buffer[newPos];
                int indexY = sourceY + buffer[newPos + 1];

                if (((indexX | indexY) & ~0x3f) == 0
                        && (tileFlags[indexX + (indexY << 6)] & 0xfff) == 0
                        && (indexX << 8 | indexY) != lastPos) {
                    sourceX = indexX;
                    sourceY = indexY;
                    unitData[index][unit + 3] &= 0xff;
                    // Setting i to 10 ends the loop with i at 11, so i == 7 below means every
                    // candidate failed.
                    i = 10;
                }
            }

            // None of the adjacent tiles are free
            if (i == 7) {
                unitData[index][unit + 6] &= 0xff;
                return false;
            }
        }

        int newX = sourceX & 0x3f;
        int newY = sourceY & 0x3f;

        // The low twelve occupant bits travel with the unit. They are cleared on the tile left and
        // copied onto the new tile, whose upper bits stay.
        tileFlags[startX + (startY << 6)] &= ~0xfff;
        tileFlags[newX + (newY << 6)] = (short) (tileFlags[newX + (newY << 6)] & ~0xfff | temp);

        // Apply changes to the unit's position
        unitData[index][unit + 1] = unitData[index][unit + 0];
        unitData[index][unit + 0] = (short) (newX << 8 | newY);
        return true;
    }

    /**
     * Calculate which direction the unit is drawn in given its previous
     * tile position
     */
    private void setDirection(int index, int unit) {
        unit = unit << 3;
        int xTile = (unitData[index][unit + 0] & 0xff00) >>> 8;
        int yTile = unitData[index][unit + 0] & 0xff;
        // Step from the current to the previous tile, packed as two signed bytes
        int dx = ((((unitData[index][unit + 1] & 0xff00) >>> 8) - xTile) << 8 & 0xff00)
                | ((unitData[index][unit + 1] & 0xff) - yTile & 0xff);

        int newDirection = 0;
        switch (dx) {
            case 1:
                newDirection = 2;
                unitData[index][unit + 4] |= 0x2000;
                unitData[index][unit + 4] |= 0x4000;
                break;
            case 255:
                newDirection = 6;
                unitData[index][unit + 4] &= 0xdfff;
                unitData[index][unit + 4] &= 0xbfff;
                break;
            case 256:
                newDirection = 0;
                unitData[index][unit + 4] |= 0x2000;
                unitData[index][unit + 4] &= 0xbfff;
                break;
            case 257:
                newDirection = 1;
                unitData[index][unit + 4] |= 0x2000;
                break;
            case 511:
                newDirection = 7;
                unitData[index][unit + 4] &= 0xbfff;
                break;
            case 65280:
                newDirection = 4;
                unitData[index][unit + 4] &= 0xdfff;
                unitData[index][unit + 4] |= 0x4000;
                break;
            case 65281:
                newDirection = 3;
                unitData[index][unit + 4] |= 0x4000;
                break;
            case 65535:
                newDirection = 5;
                unitData[index][unit + 4] &= 0xdfff;
                break;
            default:
                break;
        }

        // The high byte becomes 15; stepUnit clears it right after this call.
        unitData[index][unit + 6] = (short) (newDirection | 0xf00);
    }

    /**
     * Set the facing flags from the unit's current and target position
     */
    private void updateFacing(int index, int unit, int stopX, int stopY) {
        // Here unit must already be a record offset (number times 8), unlike setDirection. Scaling
        // by 181 never changes a sign, so only the direction of the offset counts. A zero diff or
        // sum leaves its flag as it was.
        int xIndex = (unitData[index][unit + 0] & 0xff00) >>> 8;
        int yIndex = unitData[index][unit + 0] & 0xff;
        int deltax = (stopX - xIndex) * 181;
        int deltay = (stopY - yIndex) * 181;
        int diff = deltax - deltay;
        int sum = deltay + deltax;

        if (diff > 0) {
            unitData[index][unit + 4] |= 0x4000;
        } else if (diff < 0) {
            unitData[index][unit + 4] &= 0xbfff;
        }

        if (sum < 0) {
            unitData[index][unit + 4] |= 0x2000;
            return;
        }
        if (sum > 0) {
            unitData[index][unit + 4] &= 0xdfff;
        }
    }

    private void handleKey() {
        boolean complete = false;
        boolean enable = false;
        // 1000 masks to 232 below, which leaves the cursor alone unless itemCount exceeds 232.
        int index = 1000;

        switch (keyCode) {
            // Keys 2 to 10 pick buttons 0 to 8 directly. Keys 19, 21, 23 and 25 step by a row of
            // three or by one.
            case 2:
                index = 0;
                break;
            case 3:
                index = 1;
                break;
            case 4:
                index = 2;
                break;
            case 5:
                index = 3;
                break;
            case 6:
                index = 4;
                break;
            case 7:
                index = 5;
                break;
            case 8:
                index = 6;
                break;
            case 9:
                index = 7;
                break;
            case 10:
                index = 8;
                break;
            case 19:
                index = cursorIndex - 3;
                complete = true;
                break;
            case 21:
                index = cursorIndex - 1;
                complete = true;
                break;
            case 22:
            case 38:
                enable = true;
                break;
            case 23:
                index = cursorIndex + 1;
                complete = true;
                break;
            case 25:
                index = cursorIndex + 3;
                complete = true;
                break;
            case 47:
                {
                    setMode(6);
                    lastHover = centerTile;
                    return;
                }
            default:
                break;
        }

        int selected;
        // Choosing the button already under the cursor activates it, so a direct key selects on
        // the first press and runs on the second. A step below 0 masks to 255 and is ignored
        // unless itemCount exceeds 255.
        if ((selected = index & 0xff) == cursorIndex) {
            enable = true;
        } else if (selected < itemCount) {
            cursorIndex = selected;
        }

        if (complete) {
            return; // cursor moved among the buttons only
        }

        // The cooldown restarts only when the button differs from the one last recorded.
        if (cursorIndex != lastSelect) {
            cooldown = 40;
        }
        lastSelect = cursorIndex; // Set last selected button index

        if (enable) {
            runAction();
            setMode(8);
            lastHover = centerTile;
        }
    }

    private void runAction() {
        switch (actionCategory) {
            case 0:
                // Room for another unit and enough resources
                if (playerStats[0][2] + playerStats[0][49] < playerStats[0][3] && canAfford(0, 0, costs[lastSelect])) {
                    claimUnit(0, costs[lastSelect]);
                    return;
                }
                break;
            case 1:
                {
                    int ability;
                    // Only the range is capped at 12; canAfford still receives the full cost.
                    if ((ability = costs[lastSelect]) > 12) {
                        ability = 12;
                    }
                    // Start the ring effect at the cursor
                    if (canAfford(0, 1, costs[lastSelect])) {
                        attackMode = 1;
                        attackRange = ability;
                        // Adding the view offset puts the ring centre in the same space as viewX
                        // and viewY.
                        centerX = viewX + cursorX;
                        centerY = viewY + cursorY;
                        effectHeight = screenHeight;
                        effectTimer = 8;
                        return;
                    }
                    break;
                }
            case 2:
                if (canAfford(0, 2, costs[lastSelect])) {
                    // 0x20000000 hides the count and picks the magenta bar. Bit 16 makes the count
                    // nonzero so bits 8-15 are read as progress, and those are cleared to start at
                    // zero.
                    buildingData[0][focusUnit + 2] |= 0x20000000;
                    buildingData[0][focusUnit + 2] |= 0x10000;
                    buildingData[0][focusUnit + 2] &= ~0xff00;
                    deductCost(0, 2, costs[lastSelect]);
                }
                break;
            default:
                break;
        }
    }
}
