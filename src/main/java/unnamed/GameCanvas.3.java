package unnamed;

import CyteVia.CyteVia_2;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * full-screen canvas holding the game state; the map is a 64 by 64 array of shorts indexed x + (y
 * << 6)
 */
public final class GameCanvas extends FullCanvas implements CommandListener {
    public CyteVia_2 midlet;
    public boolean dialogOpen = false;
    public boolean dialogClosing = false;
    public String[] labels;
    public String message;
    public byte gameMode = 0;
    public int fontHeight;
    public int fontOffset;
    public int lineSpacing;
    public Font font;
    public int scale = 256;
    public short status;
    public short[][] units;
    public int[][] buildings;
    public short[] map;
    public int[][] playerStats;
    public int currentScreen;
    public int nextScreen;
    public boolean randomStarts;
    public int rowsDrawn;
    public int extraValue;
    public int gameType;
    public int extraCount;
    public int textTableId;
    public int[] numbers;
    public int screenWidth;
    public int screenHeight;
    public boolean active = true;
    public int frameCount;
    public boolean screenChanged;
    public int mapWidth = 64;
    public int mapHeight = 64;
    public int menuIndex;
    public String loadingText;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    public boolean fullScreenOverlay;
    public int viewX;
    public int viewY;
    public int cameraX;
    public int cameraY;
    public int cursorTile;
    public int cursorX;
    public int cursorY;
    public String[] lines;
    public int titleStyle;
    public int textId;
    public int returnScreen;
    public int lineCount;
    public int textHeight;
    public int textWidth;
    public int scrollY;
    public int maxScrollY;
    public int cameraOffsetX;
    public int cameraOffsetY;
    public int viewWidth;
    public int viewHeight;
    public int animTick;
    public Graphics minimapGraphics;
    public int heldKey;
    public int pressedKey;
    public String variableText;
    public int selectedIndex;
    public TerrainGenerator generator;
    public int mapId;
    public int savedViewX;
    public int savedViewY;
    public int savedCursorX;
    public int savedCursorY;
    public int repeatCount;
    public int lastKey;
    public static int mapParamLow = 12;
    public static int mapParamHigh = 45;

    /**
     * resets dialog state and clipping and builds a new generator; always returns true
     */
    private boolean setUpGame() {
        dialogOpen = false;
        dialogClosing = false;
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
        this.generator = new TerrainGenerator();
        if (gameType == 0) {
            resetDefaults();
            // two bytes at offset 31 hold both map parameters; zero falls back to 8224 = 0x2020,
            // which gives 32 for each
            this.generator.packedParams = readLittleEndian(31, 2);
            if (this.generator.packedParams == 0) {
                this.generator.packedParams = 8224;
            }
            mapParamHigh = (byte) (this.generator.packedParams >>> 8) & 0xff;
            mapParamLow = (byte) (this.generator.packedParams & 0xff);
        }
        // the first two header bytes override the parameters, and if both are zero the generator
        // picks the start positions; randomStarts is only assigned when mapId is nonzero, so
        // otherwise it keeps its earlier value
        if (mapId != 0) {
            byte[] header = GameUtil.loadData(mapId);
            randomStarts = false;
            int high = header[0] & 0xff;
            int low = header[1] & 0xff;
            if ((high | low) != 0) {
                mapParamHigh = high;
                mapParamLow = low;
            } else {
                randomStarts = true;
            }
        }
        this.generator.generate(9, 20, map, randomStarts);
        animTick = 0;
        loadingText = new TextTable(99).lookup(0);
        return true;
    }

    private void placeStartingUnits() {
        if (randomStarts) {
            // the map is 64 tiles wide: index = x + (y << 6)
            map[generator.startPositions[0] + 1 + (generator.startPositions[1] + 1 << 6)] = 0;
            map[generator.startPositions[0] - 1 + (generator.startPositions[1] + 1 << 6)] = 0;
            map[generator.startPositions[0] + 1 + (generator.startPositions[1] << 6)] = 0;
            placeUnit(0, 9, generator.startPositions[0], generator.startPositions[1], 255, false);
            placeBuilding(0, 0, generator.startPositions[0] + 1, generator.startPositions[1] + 1, false);
            placeBuilding(0, 0, generator.startPositions[0] - 1, generator.startPositions[1] + 1, false);
            // the third building goes only to player 0, and only while gameMode is below 2
            if (gameMode < 2) {
                placeBuilding(0, 5, generator.startPositions[0] + 1, generator.startPositions[1], false);
            }
            cursorX = generator.startPositions[0];
            cursorY = generator.startPositions[1];
            cursorTile = cursorX + (cursorY << 6);
            // player 1's cleared tiles keep only the sign bit, which the minimap tests
            map[generator.startPositions[2] + 1 + (generator.startPositions[3] + 1 << 6)] = -32768;
            map[generator.startPositions[2] - 1 + (generator.startPositions[3] + 1 << 6)] = -32768;
            placeUnit(1, 9, generator.startPositions[2], generator.startPositions[3], 255, false);
            placeBuilding(1, 0, generator.startPositions[2] + 1, generator.startPositions[3] + 1, false);
            placeBuilding(1, 0, generator.startPositions[2] - 1, generator.startPositions[3] + 1, false);
        }
        if (mapId != 0) {
            loadMap(mapId);
        }
        // after this the generator is null, so drawLoadingBar, which reads generator.progress,
        // must not run again
        generator.release();
        generator = null;
        loadingText = null;
        MediaManager.stopSound();
    }

    private void drawLoadingBar(Graphics graphics) {
        int textY = (screenHeight >> 1) - 10;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, 0, 0, screenWidth, screenHeight);
        graphics.setColor(7039826);
        graphics.drawString(loadingText, 14, textY + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(loadingText, 13, textY, 20);
        int barY = textY + (fontHeight + 3);
        graphics.setColor(7039826);
        graphics.fillRect(11, barY + 2, screenWidth - 21, 10);
        graphics.setColor(0);
        graphics.fillRect(10, barY + 1, screenWidth - 21, 10);
        graphics.setColor(16777215);
        graphics.fillRect(8, barY, screenWidth - 21, 9);
        int barWidth = screenWidth - 23;
        // progress runs on a 0..256 scale; with barWidth 105 and progress 128, 52 pixels are
        // filled
        int filled = generator.progress * barWidth >> 8;
        int shade = 128;
        int stripeHeight = 7;
        barY++;
        // four stripes of height 7, 5, 3 and 1, each one pixel lower and 40 brighter, shade the
        // bar from 128 to 248; the filled part mixes red and green and the rest is red only
        for (int stripe = 0; stripe < 4; stripe++) {
            graphics.setColor(shade << 16 | shade << 8);
            graphics.fillRect(9, barY, filled, stripeHeight);
            graphics.setColor(shade << 16);
            graphics.fillRect(9 + filled, barY, barWidth - filled, stripeHeight);
            stripeHeight -= 2;
            shade += 40;
            barY++;
        }
        if (generator.isDone()) {
            requestScreen(6);
        }
        animTick++;
    }

    private boolean beginViewUpdate() {
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
        // these are kept so restoreView can undo a cancelled move
        savedViewX = viewX;
        savedViewY = viewY;
        savedCursorX = cursorX;
        savedCursorY = cursorY;
        rowsDrawn = 0;
        int sumX = cameraX + cameraOffsetX;
        int sumY = (cameraY << 1) + cameraOffsetY;
        // the view is the minimap pixel of the tile under the camera, less drawTile's 120 offset,
        // with vertical camera units counted double; sumX 64 and sumY 128 give tileA 6 and tileB
        // 2, so viewX is 8 and viewY is 8
        int tileA = sumX + sumY >> 5;
        int tileB = sumY - sumX >> 5;
        viewX = tileA - tileB << 1;
        viewY = tileA + tileB;
        menuIndex = 0;
        pressedKey = 0;
        return true;
    }

    private void restoreView() {
        viewX = savedViewX;
        viewY = savedViewY;
        cursorX = savedCursorX;
        cursorY = savedCursorY;
        heldKey = 0;
        pressedKey = 0;
    }

    private void paintGameScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(3438335);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        Image image;
        if ((image = createSprite(20, 240, 120, 3438335)) == null) {
            return;
        }
        if (rowsDrawn < mapHeight) {
            // build the minimap a few rows per frame
            for (int row = 0; row <= 64 && rowsDrawn < mapHeight; row++) {
                for (int column = 0; column < mapWidth; column++) {
                    drawTile(minimapGraphics, column, rowsDrawn);
                }
                rowsDrawn++;
            }
        } else {
            for (int player = 0; player < 2; player++) {
                int offset = 0;
                int unitCount = playerStats[player][2];
                // unit records are eight shorts: [0] the current and [1] the previous position,
                // each with x in the high byte and y in the low byte, and [6] an action in its
                // high nibble
                int unit = 0;
                while (unit < unitCount) {
                    short position;
                    int posX = (position = units[player][offset + 0]) >>> 8;
                    int posY = position & 0xff;
                    short lastPosition;
                    int lastX = (lastPosition = units[player][offset + 1]) >>> 8;
                    int lastY = lastPosition & 0xff;
                    int action = units[player][offset + 6] & 0xf0;
                    // a unit's old and new tiles are redrawn when it moved with a zero action
                    // nibble, and one unit per frame is redrawn in rotation; tiles with bit 0x8000
                    // set are left alone. The loop guard runs first, so unitCount is never zero at
                    // the modulo
                    if (((lastX != posX || lastY != posY) && action == 0 || unit == frameCount % unitCount) && (map[posX + (posY << 6)] & 0x8000) == 0) {
                        drawTile(minimapGraphics, lastX, lastY);
                        drawTile(minimapGraphics, posX, posY);
                    }
                    unit++;
                    offset += 8;
                }
                int building;
                if ((building = playerStats[player][4]) != 0) {
                    if (building > 1) {
                        building = frameCount % (building - 1) << 2;
                    }
                    int packed;
                    // building records are four ints apart; the first int packs x above bit 8 and
                    // y in the low byte
                    int buildingX = (packed = buildings[player][building + 0]) >>> 8;
                    drawTile(minimapGraphics, buildingX, packed & 0xff);
                }
            }
        }
        // subtracting viewX and the 120 offset puts the minimap pixel at viewX, viewY on the
        // screen centre
        int originX = centerX - viewX - 120;
        int originY = centerY - viewY;
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        GameUtil.drawRegion(graphics, image, 0, 0, 240, 120, 0, originX, originY, 0);
        graphics.setColor(16777215);
        // frameCount & 3 becomes the triangle wave 0, 1, 2, 1, so the viewport corners pulse
        // outward by up to 2 pixels
        if ((frameCount & 3) >= 2) {
            animTick = 4 - (frameCount & 3);
        } else {
            animTick = frameCount & 3;
        }
        int halfWidth = (viewWidth >> 1) + animTick;
        // the vertical half-size is a quarter of viewHeight because minimap rows advance half as
        // far as columns
        int halfHeight = (viewHeight >> 2) + animTick;
        int corner = viewWidth / 3 + 1;
        int left = centerX - halfWidth;
        int top = centerY - halfHeight;
        int right = centerX + halfWidth;
        int bottom = centerY + halfHeight;
        graphics.drawLine(right, bottom, right - corner, bottom);
        graphics.drawLine(right, bottom, right, bottom - corner);
        graphics.drawLine(left, top, left + corner, top);
        graphics.drawLine(left, top, left, top + corner);
        graphics.drawLine(right, top, right - corner, top);
        graphics.drawLine(right, top, right, top + corner);
        graphics.drawLine(left, bottom, left + corner, bottom);
        graphics.drawLine(left, bottom, left, bottom - corner);
        if (rowsDrawn >= 10) {
            int key = this.heldKey;
            if (pressedKey == 0) {
                return;
            }
            // heldKey acts at once; a pressedKey only takes effect after it has stayed unchanged
            // for five further calls, which gives auto-repeat
            if (pressedKey == lastKey) {
                repeatCount++;
                if (repeatCount >= 5) {
                    key = pressedKey;
                }
            } else {
                repeatCount = 0;
                lastKey = pressedKey;
            }
            switch (key) {
                case 1:
                case 6:
                case 22:
                case 38:
                    savedViewX = viewX;
                    savedViewY = viewY;
                    savedCursorX = cursorX;
                    savedCursorY = cursorY;
                    // falls through: 47 leaves without keeping the new view
                case 47:
                    clipTop = 0;
                    clipBottom = screenHeight;
                    screenChanged = true;
                    nextScreen = 8;
                    applyScreen();
                    break;
                // the keys are remapped to direction bytes, so 255 is up-left, 31 up-right, 241
                // down-left and 17 down-right
                case 2:
                    key = 255;
                    break;
                case 3:
                case 19:
                    key = 15;
                    break;
                case 4:
                    key = 31;
                    break;
                case 5:
                case 21:
                    key = 240;
                    break;
                case 7:
                case 23:
                    key = 16;
                    break;
                case 8:
                    key = 241;
                    break;
                case 9:
                case 25:
                    key = 1;
                    break;
                case 10:
                    key = 17;
                    break;
                default:
                    key = 0;
                    break;
            }
            // high nibble: horizontal direction, low nibble: vertical direction
            if ((key & 0xf0) == 240) {
                if (viewX > -119) {
                    viewX -= 4;
                    cursorX--;
                    cursorY++;
                }
            } else if ((key & 0xf0) == 16 && viewX < 119) {
                viewX += 4;
                cursorX++;
                cursorY--;
            }
            // a vertical step moves x and y together, which changes py by 2 and leaves px alone
            if ((key & 0xf) == 15) {
                if (viewY > 0) {
                    viewY -= 2;
                    cursorX--;
                    cursorY--;
                    return;
                }
            } else if ((key & 0xf) == 1 && viewY < 119) {
                viewY += 2;
                cursorX++;
                cursorY++;
            }
        }
    }

    private void drawTile(Graphics graphics, int mapx, int mapy) {
        int topColor = 0;
        int centerColor = 0;
        int leftColor = 0;
        int rightColor = 0;
        int bottomColor = 0;
        // the & 0xfff keeps the index inside the 4096 entries of a 64 by 64 map
        short tile = map[mapx + (mapy << 6) & 0xfff];
        graphics.setClip(0, 0, 240, 120);
        int doubleX = mapx + mapx;
        int doubleY = mapy + mapy;
        // the minimap is isometric with px = 2x - 2y + 120 and py = x + y, so tile (10, 5) lands
        // at (130, 15); each tile is a five-pixel plus shape spanning px - 1 to px + 1 and py to
        // py + 2
        int px = doubleX - doubleY + 120;
        int py = doubleY + doubleX >> 1;
        int owner = (tile & 0xc00) >> 10;
        // a tile with the sign bit set draws black unless its low twelve bits are exactly 768;
        // player 1's start tiles are written as -32768
        if (tile >= 0) {
            switch (tile & 0x300) {
                case 0:
                    if ((tile & 0x4000) != 0) {
                        topColor = 2385412;
                        centerColor = 2385412;
                        leftColor = 2385412;
                        rightColor = 2385412;
                        bottomColor = 2385412;
                        break;
                    }
                    topColor = 47872;
                    centerColor = 47872;
                    leftColor = 47872;
                    rightColor = 47872;
                    bottomColor = 47872;
                    break;
                case 256:
                    if (owner == 0) {
                        topColor = 128;
                        centerColor = 128;
                        leftColor = 128;
                        rightColor = 128;
                        bottomColor = 128;
                        graphics.setColor(128);
                        graphics.fillRect(px + 1, py, 1, 1);
                        graphics.setColor(128);
                        graphics.fillRect(px - 1, py, 1, 1);
                        break;
                    }
                    topColor = 15728640;
                    centerColor = 15728640;
                    leftColor = 15728640;
                    rightColor = 15728640;
                    bottomColor = 15728640;
                    break;
                case 512:
                    // while the first full build runs, type 512 tiles are skipped, so they appear
                    // only when the per-frame refresh redraws them
                    if (rowsDrawn < mapHeight) {
                        return;
                    }
                    rightColor = 2121728;
                    leftColor = 2121728;
                    bottomColor = 2121728;
                    if (owner == 0) {
                        topColor = 15790320;
                        centerColor = 128;
                        break;
                    }
                    topColor = 15790320;
                    centerColor = 15728640;
                    break;
                case 768:
                    {
                        int kind;
                        if ((kind = tile & 3) == 0) {
                            // the same colour as the background fill in paintGameScreen
                            topColor = 3438335;
                            centerColor = 3438335;
                            leftColor = 3438335;
                            rightColor = 3438335;
                            bottomColor = 3438335;
                            break;
                        }
                        if (kind == 1) {
                            graphics.setColor(2129920);
                            graphics.fillRect(px, py - 2, 1, 1);
                            graphics.setColor(8433664);
                            graphics.fillRect(px, py - 1, 1, 1);
                            graphics.setColor(2129920);
                            graphics.fillRect(px + 1, py, 1, 1);
                            graphics.setColor(2129920);
                            graphics.fillRect(px - 1, py, 1, 1);
                            topColor = 4235264;
                            centerColor = 8404992;
                            leftColor = 2129920;
                            rightColor = 8404992;
                            bottomColor = 8404992;
                            break;
                        }
                        if (kind == 2) {
                            topColor = 15790080;
                            centerColor = 8421376;
                            leftColor = 12632192;
                            rightColor = 15790080;
                            bottomColor = 8421376;
                            break;
                        }
                        if (kind == 3) {
                            topColor = 8421504;
                            centerColor = 10526848;
                            leftColor = 10526848;
                            rightColor = 8421504;
                            bottomColor = 10526975;
                        }
                        break;
                    }
                default:
                    break;
            }
        } else if ((tile & 0xfff) == 768) {
            topColor = 3438335;
            centerColor = 3438335;
            leftColor = 3438335;
            rightColor = 3438335;
            bottomColor = 3438335;
        }
        graphics.setColor(topColor);
        graphics.fillRect(px, py, 1, 1);
        graphics.setColor(centerColor);
        graphics.fillRect(px, py + 1, 1, 1);
        graphics.setColor(leftColor);
        graphics.fillRect(px - 1, py + 1, 1, 1);
        graphics.setColor(rightColor);
        graphics.fillRect(px + 1, py + 1, 1, 1);
        graphics.setColor(bottomColor);
        graphics.fillRect(px, py + 2, 1, 1);
    }

    private boolean openMenuScreen(int mode) {
        // the clip has to be set before wrapText, which wraps at clipRight - clipLeft, i.e.
        // screenWidth - 15
        clipLeft = 5;
        clipRight = screenWidth - 10;
        // only mode 0 records where to return; other modes keep the earlier returnScreen
        if (mode == 0) {
            returnScreen = currentScreen;
        }
        wrapText(textId);
        animTick = 0;
        dialogOpen = true;
        dialogClosing = false;
        return true;
    }

    /**
     * splits a text table entry into centred lines and measures the widest line and the total
     * height
     */
    private void wrapText(int textIndex) {
        TextTable table = new TextTable(textTableId);
        String text = table.lookup(textIndex);
        int last = text.length() - 1;
        // line 0 holds the title, so at most 65 body lines fit; one more is out of range
        lines = new String[66];
        int titleId = 3;
        if (titleStyle == 1) {
            titleId = 1;
        }
        TextTable titles = new TextTable(99);
        lines[0] = titles.lookup(titleId);
        lineCount = 1;
        int pos = 0;
        int lineStart = 0;
        int breaks = 0;
        textHeight = 0;
        textWidth = 0;
        // empty or one-character text adds no body lines because the loop needs pos < last
        while (pos < last) {
            int wordStart = pos;
            for (; pos < last; pos++) {
                char ch;
                // a space or '@' ends a word unless the next character is 'n'; pos < last keeps
                // charAt(pos + 1) in range
                if (((ch = text.charAt(pos)) == '@' || ch == ' ') && text.charAt(pos + 1) != 'n') {
                    breaks++;
                    break;
                }
            }
            if (text.charAt(pos++) == '@') {
                // '@' codes: negative values insert numbers, labels or the variable text, 10 an arrow
                int code = 0;
                switch (text.charAt(pos++)) {
                    case '1':
                        code = -1;
                        break;
                    case '2':
                        code = -2;
                        break;
                    case '3':
                        code = -3;
                        break;
                    case '4':
                        code = -4;
                        break;
                    case '5':
                        code = -5;
                        break;
                    case '6':
                        code = -6;
                        break;
                    case '7':
                        code = -7;
                        break;
                    case 'A':
                        code = 10;
                        break;
                    case 'B':
                        code = -8;
                        break;
                    case 'C':
                        code = -9;
                        break;
                    case 'D':
                        code = -10;
                        break;
                    case 'E':
                        code = -11;
                        break;
                    case 'F':
                        code = -12;
                        break;
                    case 'G':
                        code = -13;
                        break;
                    case 'V':
                        code = -1000;
                        break;
                    default:
                        break;
                }
                int width;
                // a value code becomes a line of its own, and the text gathered since lineStart is
                // not emitted; codes 1 to 7 read numbers[0..6] and B to G read labels[0..5]
                if (code < 0) {
                    if (code == -1000) {
                        lines[lineCount] = variableText;
                    } else {
                        int valueIndex;
                        if ((valueIndex = -code) > 7) {
                            lines[lineCount] = new StringBuffer().append(labels[valueIndex - 8]).toString();
                        } else {
                            lines[lineCount] = new StringBuffer().append(numbers[valueIndex - 1]).toString();
                        }
                    }
                    width = measureText(lines[lineCount++]);
                    textHeight += fontHeight + lineSpacing + 2;
                } else if (code == 0) {
                    lines[lineCount] = text.substring(lineStart, pos - 2);
                    width = measureText(lines[lineCount++]);
                    textHeight += fontHeight + lineSpacing + 2;
                } else {
                    lines[lineCount++] = null;
                    width = 64;
                    textHeight += 32 + lineSpacing + 2 + (fontHeight << 1);
                }
                lineStart = pos;
                breaks = 0;
                if (textWidth < width) {
                    textWidth = width;
                }
                continue;
            }
            if (font.substringWidth(text, lineStart, pos - lineStart) >= clipRight - clipLeft) {
                if (breaks < 1) {
                    lineStart = pos;
                    breaks = 0;
                    continue;
                }
                // when the line is too wide, the words before the current one are emitted and the
                // current word is rescanned at the start of the next line
                lines[lineCount] = text.substring(lineStart, wordStart);
                int width = measureText(lines[lineCount++]);
                textHeight += fontHeight + lineSpacing + 2;
                lineStart = wordStart;
                pos = wordStart;
                breaks = 0;
                if (textWidth < width) {
                    textWidth = width;
                }
                if (pos >= last) {
                    break;
                }
                continue;
            }
            if (pos >= last) {
                lines[lineCount] = text.substring(lineStart, last + 1);
                int width = measureText(lines[lineCount++]);
                textHeight += fontHeight + lineSpacing + 2;
                if (textWidth < width) {
                    textWidth = width;
                }
                break;
            }
        }
        scrollY = 0;
        // this is negative when the text fits; drawScrollArrows then clamps scrollY to 0 and shows
        // no arrows
        maxScrollY = textHeight - (clipBottom - clipTop) + 16 + (fontHeight << 1);
        pressedKey = 0;
        heldKey = 0;
    }

    private void closeTextScreen() {
        pressedKey = 0;
        heldKey = 0;
        clearArray(lines);
        // while closing, dialogOpen stays true with dialogClosing set
        dialogOpen = true;
        dialogClosing = true;
        clipLeft = 0;
        clipRight = screenWidth;
    }

    /**
     * draws the wrapped text in a frame clamped to the screen, with a title tab, and handles
     * scrolling and closing
     */
    private void paintTextScreen(Graphics graphics) {
        int boxX = (screenWidth - textWidth >> 1) - 8;
        int boxY = (clipBottom - clipTop - textHeight >> 1) + clipTop - 8;
        int boxWidth = textWidth + 16;
        int boxHeight = textHeight + 24;
        // this is taken from the box before clamping
        int titleY = boxY + boxHeight - 8;
        if (boxX < 0) {
            boxX = 0;
        }
        if (boxWidth > screenWidth) {
            boxWidth = screenWidth;
        }
        if (boxY < clipTop) {
            boxY = clipTop;
        }
        if (boxHeight > clipBottom - clipTop) {
            boxHeight = clipBottom - clipTop;
        }
        drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
        int frameX = boxX;
        boxX += 2;
        boxY += 6;
        boxWidth -= 4;
        boxHeight -= 12;
        graphics.setClip(boxX, boxY, boxWidth, boxHeight);
        boxY += 2;
        int lineY = boxY - scrollY;
        for (int line = 1; line < lineCount; line++) {
            if (lines[line] == null) {
                // a null line is drawn as a red diamond
                int arrowTop = lineY + fontHeight;
                int middle;
                int arrowLeft;
                int arrowRight = (arrowLeft = (middle = screenWidth >> 1) - 32) + 64;
                int arrowMid = arrowTop + 16;
                int arrowBottom = arrowTop + 32;
                graphics.setColor(16711680);
                graphics.drawLine(arrowLeft, arrowMid, middle, arrowTop);
                graphics.drawLine(arrowRight, arrowMid, middle, arrowTop);
                graphics.drawLine(arrowLeft, arrowMid, middle, arrowBottom);
                graphics.drawLine(arrowRight, arrowMid, middle, arrowBottom);
                arrowLeft++;
                graphics.drawLine(arrowLeft, arrowMid, middle, arrowTop);
                graphics.drawLine(arrowRight, arrowMid, middle, arrowTop);
                graphics.drawLine(arrowLeft, arrowMid, middle, arrowBottom);
                graphics.drawLine(arrowRight, arrowMid, middle, arrowBottom);
                lineY = arrowBottom;
            } else {
                int lineX = screenWidth - measureText(lines[line]) >> 1;
                drawShadowText(graphics, lines[line], lineX, lineY, animTick - line);
                lineY += fontHeight + lineSpacing + 2;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int frameWidth = boxWidth;
        int titleWidth = measureText(lines[0]) + 12;
        // the title frame is centred on the right edge of the inset box, whose width is 4 less
        // than the frame's
        int titleX = frameX + frameWidth - (titleWidth >> 1);
        int titleHeight = fontHeight + 12;
        int titleTop = titleY;
        if (titleX + titleWidth > screenWidth) {
            titleX = screenWidth - titleWidth;
        }
        if (titleTop + titleHeight > clipBottom) {
            titleTop = clipBottom - titleHeight;
        }
        drawFrame(graphics, titleX, titleTop, titleWidth, titleHeight);
        titleX += 6;
        int textBaseY = titleTop + (6 + lineSpacing);
        int glow = (MediaManager.wave((animTick << 6) + 512) >> 10) + 128;
        graphics.setColor(16777215);
        graphics.drawString(lines[0], titleX + 1, textBaseY + 1, 20);
        graphics.setColor((glow << 16 | glow << 4) & 0xffff00);
        graphics.drawString(lines[0], titleX, textBaseY, 20);
        // keys are ignored until animTick passes 10, so the text stays up for at least eleven
        // frames
        if (animTick++ > 10) {
            switch (pressedKey) {
                case 3:
                case 19:
                    // the scroll limits are applied by drawScrollArrows later in the same call
                    scrollY -= 4;
                    break;
                case 6:
                case 22:
                case 38:
                case 47:
                    nextScreen = returnScreen;
                    pressedKey = 0;
                    heldKey = 0;
                    break;
                case 9:
                case 25:
                    scrollY += 4;
                    break;
                default:
                    break;
            }
        }
        drawScrollArrows(graphics, screenWidth - 6 >> 1, textBaseY);
    }

    private void drawScrollArrows(Graphics graphics, int x, int y) {
        // the maximum is clamped first and 0 second, so a negative maxScrollY leaves scrollY at 0
        if (scrollY > maxScrollY) {
            scrollY = maxScrollY;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        // blink on every other frame
        if ((frameCount & 1) == 0) {
            return;
        }
        if (maxScrollY > 0) {
            if (scrollY > 0) {
                drawSpriteFrame(graphics, 21, x, clipTop + 2, 0, 0, 7, 6, 0, 0);
            }
            if (scrollY < maxScrollY) {
                drawSpriteFrame(graphics, 21, x, clipBottom - 8, 7, 0, 7, 6, 0, 0);
            }
        }
    }

    private boolean openOverlay() {
        clipLeft = 0;
        clipRight = screenWidth;
        selectedIndex = -1;
        // only an overlay opened with the clip at the top of the screen counts as full screen, and
        // this method never clears the flag
        if (clipTop == 0) {
            fullScreenOverlay = true;
        }
        dialogOpen = true;
        dialogClosing = false;
        return true;
    }

    private void paintOverlay(Graphics graphics) {
        // screen 8 is requested on every paint while the flag stays set
        if (fullScreenOverlay) {
            requestScreen(8);
        }
        updateWorld();
        // key 22 is consumed here, before applyScreen runs
        if (pressedKey == 22) {
            pressedKey = 0;
        }
        heldKey = 0;
        applyScreen();
        paintWorld(graphics);
    }
}
