package unnamed;

import CyteVia.CyteVia_2;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//此处为游戏的主类 用来更新游戏状况 包括渲染 音乐等
//自定义的画布类 负责游戏渲染 处理输入事件
public final class GameCanvas extends FullCanvas implements CommandListener {
    public CyteVia_2 game;
    public int lastHintFrame;
    public boolean showLeftArrow = false;
    public boolean showRightArrow = false;
    public boolean exitRequested = false;
    public int[] savedValues;
    public String[] labels;
    public String tickerText;
    public byte difficulty = 0;
    /** Current font line height */
    public int lineHeight;
    public int textBoxHeight;
    public int textOffsetY;
    public Font font;
    /**
     * 256 is 1.0 in 8.8 fixed point. It scales owner 1's drop amount.
     */
    public int aiGatherScale = 256;
    public short cachedTreeTile;
    public short cachedStoneTile;
    public short cachedGoldTile;
    /**
     * Per player, 8 shorts per unit. Field 0 is the position and field 2 the target, both as x <<
     * 8 | y. Field 3's low byte is the type, field 5 a packed tile, field 6 the cooldown in bits
     * 8-11, and field 7 holds the state nibble and a counter.
     */
    public short[][] unitData;
    /**
     * Per player, 4 ints per building. Field 2 bit 30 means under construction, bit 29 selects the
     * upgrade path, bits 16-23 are the queue count and bits 8-15 the progress.
     */
    public int[][] buildingData;
    /**
     * Per-player shorts. The entries at +2 hold a packed x<<8|y target, and the entries at +3 hold
     * the value passed to drawProjectile.
     */
    public short[][] grid;
    /**
     * A 64 by 64 map, with tile (x, y) at x + (y << 6). Most callers mask with 0xfff, so
     * out-of-range coordinates wrap rather than throw.
     */
    public short[] tileFlags;
    public int[][] playerStats;
    public int currentScreen;
    public int nextScreen;
    public int loadStep;
    public boolean randomStarts;
    public int rowsDrawn;
    public int tickerScroll;
    public int gameType;
    public int focusIndex;
    public int pendingCommand;
    public int missionTextTable;
    public int[] argValues;
    /** Screen bounds width and height */
    public int screenWidth;
    public int screenHeight;
    public boolean active = true;
    public int campaignProgress;
    public int tutorialProgress;
    /** Display frame number */
    public int frameCount;
    public boolean lowMemory;
    public boolean awaitingMemory;
    public int mapWidth = 64;
    public int mapHeight = 64;
    public int commandCount;
    public int[] commandQueue;
    /**
     * Read as (dx, dy) byte pairs of neighbour offsets.
     */
    public byte[] tabSequence;
    public int hintTimer;
    public String hintLine1;
    public String hintLine2;
    public int panelTextTable;
    public int iconImageId;
    public boolean panelOpen;
    public boolean busy;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    public boolean needsRefresh;
    public int itemCount;
    public int panelCapacity;
    public int[] menuItems;
    /** Selected in the button list */
    public int cursorIndex;
    public int focusBuilding;
    public int actionCategory;
    public byte[] priceTab;
    public byte[] validTab;
    public int viewX;
    public int viewY;
    public int originX;
    public int originY;
    public int centerTile;
    public int lastHover;
    public int cursorDX;
    public int cursorDY;
    public int lastSelect;
    public String[] labelTexts;
    public int titleStyle;
    public int commandMode;
    public int returnScreen;
    public int lineCount;
    public int textHeight;
    public int maxLineWidth;
    public int scrollY;
    public int maxScrollY;
    public int viewOriginX;
    public int viewOriginY;
    /** Number of columns and rows to draw */
    public int visibleCols;
    public int visibleRows;
    public int animFrame;
    public int cursorMode;
    public int placementType;
    public int selectionKind;
    public int selectionType;
    public int selectionRecord;
    public int selectionPlayer;
    public int aiAttackMode;
    public Graphics minimapGraphics;
    public byte[] frameData;
    public byte[] spriteOffsets;
    public Image[] imageCache;
    public byte[] spriteInfo;
    public byte[] saveData;
    public int keyMapSize;
    public byte[] keyMap;
    public int keyAction;
    public int eventCode;
    public int pendingKeyAction;
    public String dynamicText;
    public int tickerY;
    public int soundId;
    public boolean soundLoop;
    public String pauseText = "\u6682\u505c\u4e2d";
    public String resumeHint;
    /**
     * Scene layout: header byte 0 holds the parent scene, byte 1 the saved cursor, byte 2 the
     * entry count, byte 3 the label count, bytes 4-5 the target scroll; entries start at +6. An
     * entry holds type flags, a parent reference, angle, speed, stored x/y, width, height, a kind
     * byte at +8, then kind arguments and one or two actions.
     */
    public byte[] sceneData;
    public int menuState;
    public int lastScene;
    public int nextScene;
    public int sceneStart;
    public int entryCount;
    public int sceneCursor;
    public int offsetX;
    public int offsetY;
    private long sceneTimestamp;
    public TerrainGenerator generator;
    public int mapId;
    public int savedViewX;
    public int savedViewY;
    public int savedCursorX;
    public int savedCursorY;
    public int repeatCount;
    public int lastKey;
    public static int rngState1 = 12;
    public static int rngState2 = 45;
    public int cursorX;
    public int cursorY;
    public boolean autoPlay = true;
    public int cycleThreshold;
    public int cycleCounter = 0;
    public int buildOrderStart;
    public int buildTarget;
    public int minAttackStrength;
    public int attackDistanceSq;
    public int slowCounter;
    public int slowThreshold;
    public int fastCounter;
    public int fastThreshold;
    public byte[] buildOrder = {11, 2, 10, 1, 12, 2, -1, 11, 3, 12, 5, 6, 1, 7, 1, 5, 1, 10, 1, -1, 11, 5, 12, 5, 8, 1, 7, 1,
            10, 1, 2, 1, -1, 11, 5, 8, 1, 12, 5, 7, 1, 3, 1, 2, 1, 10, 1, 10, 1, -2};
    public int effectX;
    public int effectY;
    /** Initial ring height, timer for animation */
    public int effectHeight;
    public int effectTimer;
    public byte[] triggerScript;
    public int[] counters;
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

    private void loadSpriteTables() {
        frameData = null;
        spriteOffsets = null;
        imageCache = null;
        spriteInfo = null;
        frameData = ResourceLoader.readResource(102);
        spriteOffsets = ResourceLoader.readResource(100);
        imageCache = new Image[67];
        spriteInfo = ResourceLoader.readResource(101);
    }

    public final void releaseImages() {
        // All 67 slots and the shared Graphics are released so the collector can reclaim them, and
        // getSprite reloads on demand.
        for (int i = 0; i < 67; i++) {
            imageCache[i] = null;
        }
        minimapGraphics = null;
        System.gc();
    }

    //创建并缓存一张纯色底图 之后通过graphics在上面绘制
    private Image createBackImage(int index, int width, int height, int color) {
        // A cached slot is returned without refilling. Only a newly created image gets the colour
        // fill, and graphics is left pointing at it for further drawing.
        if (imageCache[index] != null) {
            return imageCache[index];
        }
        try {
            imageCache[index] = Image.createImage(width, height);
        } catch (Exception e) {
            lowMemory = true;
            return null;
        }
        minimapGraphics = imageCache[index].getGraphics();
        minimapGraphics.setColor(color);
        minimapGraphics.fillRect(0, 0, width, height);
        return imageCache[index];
    }

    private static Image loadImage(int resourceId, int offset, int variant) {
        Image image = null;
        // Resources 12, 13 and 14 come from PNG files rather than packed data, and 13 uses a
        // different file name. A load failure returns null.
        if (resourceId != 12 && resourceId != 13 && resourceId != 14) {
            image = MediaManager.decodeImage(ResourceLoader.readResource(resourceId), offset, variant);
        } else if (resourceId == 12) {
            try {
                image = Image.createImage("/12.png");
            } catch (Exception e) {
                image = null;
            }
        } else if (resourceId == 13) {
            try {
                image = Image.createImage("/15.png");
            } catch (Exception e) {
                image = null;
            }
        } else if (resourceId == 14) {
            try {
                image = Image.createImage("/14.png");
            } catch (Exception e) {
                image = null;
            }
        }
        return image;
    }

    //按精灵编号和变体取得缓存位置 不同变体占用不同的缓存槽
    private Image getSprite(int sprite, int variant) {
        // The cache slot depends on both sprite and variant, but the resource is always loaded
        // from the original sprite number plus 2. Variant 1 shares variant 0's slot, so it is
        // never cached separately. For example, sprite 2 with variant 2 uses slot 61, and sprite
        // 18 with any nonzero variant uses slot 64.
        int resourceIndex = sprite;
        if (variant == 1) {
            variant = 0;
        }
        if (sprite <= 3) {
            if (variant == 2) {
                sprite += 59;
            }
        } else if (sprite >= 17 && sprite <= 19) {
            if (variant != 0) {
                sprite = sprite - 17 + 63;
            }
        } else if (sprite >= 22) {
            sprite += (variant & 3) * 38;
        }
        // Images load lazily on first use. With under 2000 bytes free, or when loading throws,
        // lowMemory is set and null is returned, and callers then skip the draw. renderFrame later
        // releases the whole cache.
        if (imageCache[sprite] == null) {
            if (Runtime.getRuntime().freeMemory() < 2000L) {
                lowMemory = true;
                return null;
            }
            try {
                imageCache[sprite] = loadImage(2 + resourceIndex, 0, variant);
            } catch (Exception e) {
                lowMemory = true;
                return null;
            }
        }
        return imageCache[sprite];
    }

    private void drawSprite(Graphics graphics, int sprite, int x, int y, int variant) {
        // Variant 3 draws nothing at all.
        if (variant == 3) {
            return;
        }
        // spriteOffsets holds two bytes per sprite, an x anchor then a y anchor, and both are
        // subtracted from the target position.
        int offset = sprite << 1;
        int drawX = x - spriteOffsets[offset++];
        int drawY = y - spriteOffsets[offset];
        // When menuState is 3, the requested sprite is ignored. The whole screen is filled white and
        // a fixed image is centred.
        if (menuState != 3) {
            Image image;
            if ((image = getSprite(sprite, variant)) != null) {
                graphics.drawImage(image, drawX, drawY, 0);
                return;
            }
        } else {
            Image image;
            try {
                image = Image.createImage("/13.png");
            } catch (Exception e) {
                image = null;
            }
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(image, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    //绘制精灵的一部分 mirrored非0时逐列水平翻转绘制
    private void drawSpriteClipped(Graphics graphics, int sprite, int x, int y, int srcX, int srcY, int width, int height, int mirrored, int variant) {
        int offset = sprite << 1;
        int drawX = x - spriteOffsets[offset++];
        int drawY = y - spriteOffsets[offset];
        Image image;
        if ((image = getSprite(sprite, variant)) != null) {
            // Unmirrored regions take a single drawRegion call. Mirrored regions are copied as
            // one-pixel columns in reverse order. With width 7, column 0 takes source column
            // srcX+6 and column 6 takes srcX.
            if (mirrored == 0) {
                ResourceLoader.drawClippedImage(graphics, image, srcX, srcY, width, height, mirrored, drawX, drawY, 0);
                return;
            }
            for (int column = 0; column < width; column++) {
                ResourceLoader.drawClippedImage(graphics, image, srcX + width - 1 - column, srcY, 1, height, 0, drawX + column, drawY, 0);
            }
            return;
        }
    }

    private void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // The shifts give width/64+1 columns, height/16+2 rows, an origin x of width/4 and an
        // origin y of (height+16)/2. At 176x208 that is 3 columns, 15 rows, x 44 and y 112.
        visibleCols = (screenWidth >> 6) + 1;
        visibleRows = (screenHeight >> 4) + 2;
        viewOriginX = screenWidth >> 1 >> 1;
        viewOriginY = screenHeight + 16 >> 1;
        // The ticker band is textBoxHeight+11 pixels high, at least 14, and tickerY is measured up
        // from the bottom edge. It must run after textBoxHeight is set, which initGame does before
        // calling this.
        tickerY = textBoxHeight + 9 + 2;
        if (tickerY < 14) {
            tickerY = 14;
        }
        tickerY = screenHeight - tickerY;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Commands are routed through the key handler, using their command type as the key code.
        keyPressed(command.getCommandType());
    }

    public final int initGame() {
        System.gc();
        MediaManager.initSineTable();
        keyAction = 0;
        loadKeyMap(129);
        saveData = null;
        // A fresh 314-byte zeroed buffer is what loadSettings writes as record 1 when the store is
        // empty. Otherwise it is replaced by the stored record.
        saveData = new byte[314];
        loadSettings();
        loadSpriteTables();
        playerStats = new int[2][91];
        unitData = new short[2][208];
        buildingData = new int[2][88];
        grid = new short[2][20];
        // 4096 entries is one per tile of the default 64x64 map.
        tileFlags = new short[4096];
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = 14;
        textOffsetY = 0;
        // Ticker and text boxes are one pixel taller than the font.
        textBoxHeight = font.getHeight() - 2 + 3;
        setScreenSize(getWidth(), getHeight());
        sceneData = ResourceLoader.readResource(117);
        nextScreen = 4;
        menuState = 2;
        frameCount = 0;
        savedValues = new int[7];
        argValues = new int[7];
        counters = new int[4];
        loadSettings();
        //第28字节高4位与低4位分别保存两项设置
        int packedSettings = readLittleEndian(28, 1);
        tutorialProgress = packedSettings >> 4;
        campaignProgress = packedSettings & 0xf;
        // In both flags a zero byte means enabled, so an empty or new save has vibration and sound
        // on.
        if (saveData[29] == 0) {
            active = true;
        } else {
            active = false;
        }
        if (saveData[30] == 0) {
            MediaManager.soundEnabled = true;
        } else {
            MediaManager.soundEnabled = false;
        }
        // Seven 4-byte values occupy bytes 0 through 27, just before the packed settings byte.
        for (int i = 0; i < 7; i++) {
            savedValues[i] = readLittleEndian(0 + (i << 2), 4);
        }
        tickerScroll = 0;
        return -1;
    }

    public final void resumeGame() {
        setScreenSize(getWidth(), getHeight());
        startTimer(40, 1);
    }

    public final void pauseGame() {
        stopTimers();
    }

    //按键码查表得到对应的动作 表中为(按键码, 动作)成对存放
    private void mapKeyCode(int keyCode) {
        // Codes above 127 fold to negatives so they can be matched in the signed byte table. For
        // example, 129 becomes -1 and 130 becomes -2.
        if (keyCode > 127) {
            keyCode = -(keyCode - 128);
        }
        keyAction = 0;
        // The table holds (key code, action) byte pairs. The first match wins, and a code not in
        // the table yields action 0.
        for (int i = 0; i < keyMapSize; i++) {
            if (keyCode == keyMap[i << 1]) {
                keyAction = keyMap[(i << 1) + 1];
                break;
            }
        }
        pendingKeyAction = keyAction;
        eventCode = pendingKeyAction;
    }

    private void clearKeys() {
        keyAction = 0;
        lastKey = 0;
        pendingKeyAction = 0;
        eventCode = 0;
    }

    private synchronized void requestPause() {
        // The hint is loaded even for the requests of the first 20 frames, which are otherwise
        // ignored, because pauseApp may show the pause screen that early.
        resumeHint = new TextTable(99).lookup(8);
        if (frameCount < 20) {
            return;
        }
        rowsDrawn = 0;
        needsRefresh = true;
    }

    private synchronized void enterPause() {
        if (frameCount < 20) {
            return;
        }
        MediaManager.interrupted = false;
        if (!MediaManager.interrupted) {
            MediaManager.paused = true;
        }
        // Images are dropped on pause, and awaitingMemory holds rendering until at least 2000
        // bytes are free.
        releaseImages();
        awaitingMemory = true;
        pendingKeyAction = 0;
    }

    private void applySize(int width, int height) {
        setScreenSize(width, height);
    }

    private void loadKeyMap(int resourceId) {
        keyMap = ResourceLoader.readResource(resourceId);
        // Each entry is two bytes, so an odd trailing byte is ignored.
        keyMapSize = keyMap.length >> 1;
    }

    private void loadSettings() {
        try {
            RecordStore store;
            // On first run the current saveData becomes record 1. Otherwise saveData is replaced
            // by record 1, so its length follows the stored record. A RecordStoreException leaves
            // saveData as it was.
            if ((store = RecordStore.openRecordStore("Rms", true)).getNumRecords() == 0) {
                store.addRecord(saveData, 0, saveData.length);
            } else {
                saveData = store.getRecord(1);
            }
            store.closeRecordStore();
            return;
        } catch (RecordStoreException e) {
            return;
        }
    }

    private void saveSettings() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("Rms", true)).getNumRecords() == 0) {
                store.addRecord(saveData, 0, saveData.length);
            } else {
                store.setRecord(1, saveData, 0, saveData.length);
            }
            store.closeRecordStore();
            return;
        } catch (RecordStoreException e) {
            return;
        }
    }

    private int textWidth(String text) {
        // Null text measures as zero width, so a missing hint or ticker string does not throw
        // here.
        if (text == null) {
            return 0;
        }
        return font.stringWidth(text);
    }

    public final void exitIfRequested() {
        if (exitRequested) {
            game.quit();
        }
    }

    private void showHint() {
        // lastHintFrame only moves forward once at least 50 frames have passed. The hint itself is
        // shown for 20 frames.
        if (frameCount - lastHintFrame >= 50) {
            lastHintFrame = frameCount;
        }
        hintTimer = 20;
        hintLine1 = null;
        hintLine2 = null;
        TextTable texts = new TextTable(99);
        hintLine1 = texts.lookup(5);
        hintLine2 = texts.lookup(4);
    }

    private void playSound(int soundId, boolean soundLoop) {
        // Requesting the sound that is already current does nothing, so repeated calls each frame
        // do not restart it. Playback actually starts in renderFrame.
        if (this.soundId == soundId) {
            return;
        }
        MediaManager.soundPending = true;
        this.soundId = soundId;
        this.soundLoop = soundLoop;
    }

    private void renderFrame(Graphics graphics) {
        frameCount++;
        // While memory is short, each frame only collects garbage and draws nothing, and
        // frameCount still advances.
        if (awaitingMemory) {
            if (Runtime.getRuntime().freeMemory() < 2000L) {
                System.gc();
                return;
            }
            awaitingMemory = false;
        }
        //从暂停恢复 清屏并重新载入资源
        if (MediaManager.resumeRequested) {
            clipLeft = 0;
            clipTop = 0;
            clipRight = screenWidth;
            clipBottom = screenHeight;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // After a resume, screen 7 goes to screen 6. The menu screen passes through 9 while
            // nextScreen stays 4, so prepareScreen reloads the menu.
            if (currentScreen == 7) {
                nextScreen = 6;
            }
            if (currentScreen == 4) {
                nextScreen = 4;
                currentScreen = 9;
            }
            clipTop = 0;
            clipBottom = screenHeight;
            MediaManager.resumeRequested = false;
            // All images are dropped and reloaded lazily, and the next frames wait for memory
            // first.
            releaseImages();
            lowMemory = false;
            awaitingMemory = true;
            return;
        }
        //暂停画面 任意按键后恢复
        if (MediaManager.paused) {
            rowsDrawn = 0;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setFont(font);
            graphics.setColor(16777215);
            graphics.drawString(pauseText, screenWidth - textWidth(pauseText) >> 1, (screenHeight - lineHeight >> 1) + textOffsetY, Graphics.TOP | Graphics.LEFT);
            // The resume hint sways horizontally with frameCount, while the pause text stays
            // centred.
            int wobble = MediaManager.cosine(frameCount << 5) >> 11;
            graphics.drawString(resumeHint, wobble + (screenWidth - textWidth(resumeHint) >> 1), (screenHeight - lineHeight >> 1) + textOffsetY + (lineHeight << 1), Graphics.TOP | Graphics.LEFT);
            // Any key leaves the pause screen, and the resume path runs on the following frame.
            if (pendingKeyAction != 0) {
                MediaManager.paused = false;
                MediaManager.resumeRequested = true;
                pendingKeyAction = 0;
            }
            return;
        }
        graphics.setFont(font);
        // Screen drawing is confined to the current clip rectangle. Arrows and overlays below
        // reset it to the full screen.
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        if (prepareScreen()) {
            paintScreen(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (showLeftArrow) {
                drawSpriteClipped(graphics, 21, 4, screenHeight - 6, 14, 0, 7, 6, 0, 0);
            }
            if (showRightArrow) {
                drawSpriteClipped(graphics, 21, screenWidth - 10, screenHeight - 6, 21, 0, 7, 6, 0, 0);
            }
            switch (currentScreen) {
                case 2:
                case 4:
                case 5:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    break;
                case 7:
                    runScript();
                    break;
                default:
                    updateUnits();
                    updateBuildings();
                    assignTargets();
                    updateTargets();
                    updateAi();
                    updateIdleUnits();
                    updateFog();
                    runScript();
                    // Each hint line is drawn black, then white one pixel up and left, to give a
                    // shadow.
                    if (hintTimer > 0 && currentScreen != 4 && currentScreen != 12) {
                        if (hintLine1 != null) {
                            graphics.setColor(0);
                            graphics.drawString(hintLine1, clipLeft + 2, clipBottom - (lineHeight - textOffsetY) + 2, Graphics.TOP | Graphics.LEFT);
                            graphics.setColor(16777215);
                            graphics.drawString(hintLine1, clipLeft + 1, clipBottom - (lineHeight - textOffsetY + 1) + 2, Graphics.TOP | Graphics.LEFT);
                        }
                        if (hintLine2 != null) {
                            graphics.setColor(0);
                            graphics.drawString(hintLine2, clipLeft + 2, clipBottom - ((lineHeight << 1) - textOffsetY) + 2, Graphics.TOP | Graphics.LEFT);
                            graphics.setColor(16777215);
                            graphics.drawString(hintLine2, clipLeft + 1, clipBottom - ((lineHeight << 1) - textOffsetY + 1) + 2, Graphics.TOP | Graphics.LEFT);
                        }
                        hintTimer--;
                        if (hintTimer == 0) {
                            hintLine1 = null;
                            hintLine2 = null;
                        }
                    }
                    break;
            }
            //底部滚动文字 文字过长时循环滚动
            if (clipBottom != screenHeight && currentScreen == 6 || currentScreen == 7 && itemCount != 0) {
                int tickerTop = tickerY + 2;
                int tickerWidth = screenWidth - 19;
                int textW = textWidth(tickerText);
                graphics.setClip(19, tickerTop, tickerWidth, textBoxHeight);
                graphics.setColor(0);
                graphics.fillRect(19, tickerTop, tickerWidth, textBoxHeight);
                int textX;
                // Long text enters from the right edge and moves 2 pixels per frame, wrapping
                // after tickerWidth+textW pixels. For example, at width 176 the box is 157 wide,
                // so 200-pixel text repeats every 357 pixels. Short text sits still at x 19.
                if (textW > tickerWidth) {
                    textX = 19 - (tickerScroll++ << 1) % (tickerWidth + textW);
                } else {
                    textX = 19 - tickerWidth;
                }
                graphics.setFont(font);
                tickerTop++;
                graphics.setColor(16777215);
                graphics.drawString(tickerText, textX + tickerWidth, tickerTop + textOffsetY, Graphics.TOP | Graphics.LEFT);
            }
            // This runs after updates that may change nextScreen, so the old screen's leave hook
            // fires before the new one starts loading.
            leaveScreen();
        }
        if (MediaManager.soundPending) {
            if (!MediaManager.soundEnabled) {
                MediaManager.soundPending = false;
                return;
            }
            // A negative id keeps the request pending without playing.
            if (soundId < 0) {
                return;
            }
            // Under 30000 bytes free, the sound waits and is retried next frame. A failed
            // playSound also stays pending. Sound ids run one above their resource ids.
            if (Runtime.getRuntime().freeMemory() < 30000L) {
                System.gc();
            } else if (MediaManager.playSound(soundId - 1)) {
                MediaManager.soundPending = false;
            }
        }
        // Any image failure during the frame clears the cache and pauses rendering until memory
        // recovers.
        if (lowMemory) {
            releaseImages();
            lowMemory = false;
            awaitingMemory = true;
        }
        TextRenderer.drawLines(graphics, lineHeight, textOffsetY, screenHeight);
    }

    //切换画面时逐帧载入 载入完成后才把nextScreen设为当前画面
    private boolean prepareScreen() {
        // A switch spreads over frames: loadStep grows by one per unready frame and resets to 0
        // when the screen becomes current.
        if (nextScreen == currentScreen) {
            return true;
        }
        boolean ready = false;
        switch (nextScreen) {
            case 1:
                ready = openMinimap();
                break;
            case 2:
                ready = openTextScreen(loadStep);
                break;
            case 4:
                ready = prepareMenu(loadStep);
                break;
            case 5:
                ready = loadLevel(loadStep);
                break;
            case 6:
                ready = openMapView();
                break;
            case 7:
                ready = buildItemList();
                break;
            case 8:
                ready = resetLayout();
                break;
            case 9:
                ready = isReady();
                break;
            case 10:
                ready = initTextScreen();
                break;
            case 11:
                ready = setUpGame();
                break;
            case 12:
                ready = initStats();
                break;
            // A nextScreen with no case is never ready, so currentScreen stays 0.
            default:
                break;
        }
        if (ready) {
            currentScreen = nextScreen;
            loadStep = 0;
            return true;
        }
        // Screen 0 makes paintScreen draw nothing while loading.
        currentScreen = 0;
        loadStep++;
        return false;
    }

    private void paintScreen(Graphics graphics) {
        if (currentScreen == 0) {
            return;
        }
        switch (currentScreen) {
            case 1:
                paintMinimap(graphics);
                return;
            case 2:
                paintTextScreen(graphics);
                return;
            case 4:
                drawSceneObjects(graphics);
                return;
            case 5:
                loadOrGenerateMap();
                return;
            case 6:
                paintMapView(graphics);
                return;
            case 7:
                paintBuildPanel(graphics);
                return;
            case 8:
                paintHud(graphics);
                return;
            case 9:
                applyScene();
                return;
            case 10:
                drawTextScroll(graphics);
                return;
            case 11:
                drawLoadingBar(graphics);
                return;
            case 12:
                drawStats(graphics);
                break;
            default:
                break;
        }
    }

    private void leaveScreen() {
        if (currentScreen == nextScreen) {
            return;
        }
        switch (currentScreen) {
            case 1:
                restoreView();
                return;
            case 2:
                closeTextScreen();
                return;
            case 4:
                leaveMenu();
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                clearItemList();
                return;
            case 8:
                return;
            case 9:
                return;
            case 10:
                resetText();
                return;
            case 11:
                placeStartingUnits();
                return;
            case 12:
                closeStats();
                break;
            default:
                break;
        }
    }

    private boolean prepareMenu(int step) {
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
        hintTimer = 0;
        loadScene();
        // Step 0 does all the setup and reports not ready, so the menu becomes current on the next
        // frame. loadScene runs on every step.
        if (step == 0) {
            if (lastScene >= 0) {
                // A nonnegative lastScene is written into the first byte of this menu's data
                // before it shows.
                sceneData[sceneStart + 0] = (byte) lastScene;
            }
            showLeftArrow = true;
            showRightArrow = true;
            if (menuState == 2) {
                sceneTimestamp = System.currentTimeMillis();
            }
            switch (menuState) {
                case 0:
                case 10:
                    playSound(131, true);
                    break;
                // No break here, so menu 3 also hides both arrows.
                case 3:
                    playSound(131, true);
                    //继续执行下一分支 同样隐藏左右箭头
                case 2:
                case 4:
                    showLeftArrow = false;
                    showRightArrow = false;
                    break;
                case 6:
                    showLeftArrow = true;
                    showRightArrow = false;
                    break;
                case 7:
                    {
                        int vibrationOffset = getEntryOffset(4) + 9;
                        int vibrationValue = 0;
                        // Vibration is written as 1 when enabled, but sound is written as 0 when
                        // enabled, matching the save byte encoding.
                        if (active) {
                            vibrationValue = 1;
                        }
                        sceneData[vibrationOffset + 2] = (byte) vibrationValue;
                        int soundOffset = getEntryOffset(5) + 9;
                        int soundValue = 1;
                        if (MediaManager.soundEnabled) {
                            soundValue = 0;
                        }
                        sceneData[soundOffset + 2] = (byte) soundValue;
                        break;
                    }
                case 8:
                    {
                        int itemOffset = getEntryOffset(5) + 9;
                        sceneData[itemOffset + 2] = (byte) lastScene;
                        break;
                    }
                case 11:
                    {
                        int itemOffset = getEntryOffset(4) + 9;
                        // The byte after the item offset gets the setting plus one and the next
                        // byte the setting itself. The difficulty menu below follows the same
                        // layout.
                        sceneData[itemOffset + 1] = (byte) (tutorialProgress + 1);
                        sceneData[itemOffset + 2] = (byte) tutorialProgress;
                        playSound(131, true);
                        break;
                    }
                case 12:
                    {
                        int itemOffset = getEntryOffset(4) + 9;
                        sceneData[itemOffset + 1] = (byte) (campaignProgress + 1);
                        sceneData[itemOffset + 2] = (byte) campaignProgress;
                        playSound(131, true);
                        break;
                    }
                default:
                    break;
            }
            return false;
        }
        return true;
    }

    private void leaveMenu() {
        clearArray(labelTexts);
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
    }

    /**
     * Lays out, draws and runs every entry of the current scene for one frame, then handles one
     * key. Scenes 2-4 advance on their own after 2.5 s (2 to 3 to 4 to 0); scene 5 is held by the
     * range check but has no successor.
     */
    private void drawSceneObjects(Graphics g) {
        long now;
        if (this.menuState >= 2 && this.menuState <= 5) {
            if ((now = System.currentTimeMillis()) - this.sceneTimestamp >= 2500L) {
                boolean transition = true;
                switch (this.menuState) {
                    default:
                        transition = false;
                        break;
                    case 2:
                        this.nextScene = 3;
                        break;
                    case 3:
                        this.nextScene = 4;
                        break;
                    case 4:
                        this.nextScene = 0;
                }

                if (transition) {
                    this.sceneTimestamp = System.currentTimeMillis();
                    // lastScene is recorded only if the mode change was accepted.
                    if (this.setMode(9)) {
                        this.lastScene = this.menuState;
                    }
                }
            }
        }

        // If sceneCursor matches no entry, input goes to the first entry.
        int sel = this.sceneStart + 6;
        // move the scroll offset halfway toward the scene's target offset
        this.offsetX = this.offsetX + this.sceneData[this.sceneStart + 4] >> 1;
        this.offsetY = this.offsetY + this.sceneData[this.sceneStart + 5] >> 1;
        int entryOff = this.sceneStart + 6;
        int ox = 0;
        int oy = 0;
        int i = 0;

        // The outer loop always returns after a single pass.
        while (true) {
            while (i < this.entryCount) {
                if (i == this.sceneCursor) {
                    sel = entryOff;
                }

                byte typ;
                // Entries without bit 32 are skipped entirely: they are neither drawn nor run.
                if (((typ = this.sceneData[entryOff + 0]) & 32) == 0) {
                    entryOff = this.nextEntry(entryOff);
                    ++i;
                    continue;
                }

                if ((typ & 64) != 0) {
                    byte b;
                    // With parent index 127, ox and oy carry over from the previous entry
                    // processed, so entries chain relative to each other. Otherwise they start
                    // from the named entry's stored position.
                    if (((b = this.sceneData[entryOff + 1]) & 127) != 127) {
                        int refOff;
                        refOff = this.getEntryOffset(b & 127);
                        ox = this.sceneData[refOff + 4];
                        oy = this.sceneData[refOff + 5];
                    }

                    int w = this.sceneData[entryOff + 6] & 255;
                    int h = this.sceneData[entryOff + 7] & 255;
                    int mode = this.sceneData[entryOff + 2];
                    int speed = this.sceneData[entryOff + 3] & 255;
                    // The high bit of byte 1 selects fixed placement. Angle -1 puts the entry an
                    // eighth of the screen above centre; any other value is an x shift, with oy
                    // fixed at -4.
                    if ((b & -128) != 0) {
                        if (mode == -1) {
                            oy = -(this.screenHeight >> 3);
                        } else {
                            ox += mode;
                            oy = -4;
                        }
                    } else {
                        // This is a polar step: the angle byte is scaled by 8, and the speed times
                        // sine/cosine is shifted down by 16 bits.
                        ox += speed * MediaManager.cosine(mode << 3) >> 16;
                        oy += speed * MediaManager.sine(mode << 3) >> 16;
                    }

                    // Entry coordinates have their origin at screen centre with y pointing up; dy
                    // flips them to screen space.
                    int dx = ox + (this.screenWidth >> 1);
                    int dy = (this.screenHeight >> 1) - oy;
                    // Type bit 4 pins an entry to the screen so it ignores scrolling.
                    if ((typ & 4) == 0) {
                        dx -= this.offsetX;
                        dy += this.offsetY;
                    }

                    byte layout;
                    // Layout bit 16 anchors the left edge (bit 32 set instead anchors the right
                    // edge), and clearing both centres the entry. Bit 64 anchors the top, and bit
                    // -128 centres the entry on a quarter of the screen height.
                    if (((layout = this.sceneData[entryOff + 8]) & 16) == 0) {
                        if ((layout & 32) == 0) {
                            dx -= w >> 1;
                        } else {
                            dx -= w;
                        }
                    }

                    if ((layout & 64) == 0) {
                        if ((layout & -128) == 0) {
                            dy -= h >> 1;
                        } else {
                            dy = (this.screenHeight >> 2) - (h >> 1);
                        }
                    }

                    // The focused entry moves the scene's target scroll until it lies inside the
                    // clip rectangle; the halfway easing above then slides the view there over the
                    // next frames.
                    if (i == this.sceneCursor) {
                        if (dx < this.clipLeft) {
                            this.sceneData[this.sceneStart + 4] = (byte) (this.sceneData[this.sceneStart + 4] - (this.clipLeft - dx));
                        }

                        if (dy < this.clipTop) {
                            this.sceneData[this.sceneStart + 5] = (byte) (this.sceneData[this.sceneStart + 5] + (this.clipTop - dy));
                        }

                        if (dx + w > this.clipRight) {
                            this.sceneData[this.sceneStart + 4] = (byte) (this.sceneData[this.sceneStart + 4] + (dx + w - this.clipRight));
                        }

                        if (dy + h > this.clipBottom) {
                            this.sceneData[this.sceneStart + 5] = (byte) (this.sceneData[this.sceneStart + 5] - (dy + h - this.clipBottom));
                        }
                    }

                    // Type bit 16 keeps the entry on screen and feeds the correction back into
                    // ox/oy, which later entries may inherit.
                    if ((typ & 16) != 0) {
                        if (dx < 0) {
                            ox -= dx;
                            dx = 0;
                        }

                        if (dy < 0) {
                            oy += dy;
                            dy = 0;
                        }

                        if (dx + w > this.screenWidth) {
                            ox -= dx + w - this.screenWidth;
                            dx = this.screenWidth - w;
                        }

                        if (dy + h > this.screenHeight) {
                            oy += dy + h - this.screenHeight;
                            dy = this.screenHeight - h;
                        }
                    }

                    // Stored as bytes so that child entries can read them through their parent
                    // reference; values outside -128..127 wrap.
                    this.sceneData[entryOff + 4] = (byte) ox;
                    this.sceneData[entryOff + 5] = (byte) oy;
                    switch (layout & 15) {
                        case 0:
                            this.drawLabel(g, dx, dy, entryOff, i);
                            break;
                        case 2:
                            this.drawSelectedLabel(g, dx, dy, entryOff, i);
                            break;
                        case 3:
                            this.drawSprite(g, 10 + this.sceneData[entryOff + 9], dx, dy, 0);
                            break;
                        case 6:
                            this.drawFrame(g, 0, 0, this.screenWidth, this.screenHeight);
                            break;
                        case 7:
                            g.setColor(this.sceneData[entryOff + 9] & 255, this.sceneData[entryOff + 9 + 1] & 255, this.sceneData[entryOff + 9 + 2] & 255);
                            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    }
                } else {
                    // Entries with bit 64 clear are behaviours, not drawables. Kind 4 runs its
                    // action on each frame where animFrame exceeds the argument, and kind 5 runs
                    // it on a confirm key.
                    switch (this.sceneData[entryOff + 8]) {
                        case 4:
                            if (this.animFrame > this.sceneData[entryOff + 9]) {
                                this.executeOp(entryOff, 0);
                            }
                            break;
                        case 5:
                            if (this.keyAction == 38 || this.keyAction == 22 || this.keyAction == 6) {
                                this.executeOp(entryOff, 0);
                            }
                            break;
                        case 10:
                            // Clip edges are percentages of the screen. For example, 10, 20, 90,
                            // 80 on a 176x208 screen give left 17, top 41, right 158 and bottom
                            // 166.
                            this.clipLeft = this.screenWidth * this.sceneData[entryOff + 9] / 100;
                            this.clipTop = this.screenHeight * this.sceneData[entryOff + 9 + 1] / 100;
                            this.clipRight = this.screenWidth * this.sceneData[entryOff + 9 + 2] / 100;
                            this.clipBottom = this.screenHeight * this.sceneData[entryOff + 9 + 3] / 100;
                            g.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft, this.clipBottom - this.clipTop);
                    }
                }

                entryOff = this.nextEntry(entryOff);
                ++i;
            }

            // Input runs after the whole layout pass so it acts on this frame's focused entry.
            // keyAction is then cleared so a press acts once.
            this.processTrigger(sel);
            if (this.eventCode == 22) {
                this.eventCode = 0;
            }

            this.keyAction = 0;
            ++this.animFrame;
            return;
        }
    }

    private void processTrigger(int entryOff) {
        // Input is ignored for the first 10 frames of a scene, counted from the animFrame reset in
        // applyScene.
        if (this.animFrame < 10) {
            return;
        }

        // The cursor is saved in the header so loadScene restores it when the scene is re-entered.
        this.sceneData[this.sceneStart + 1] = (byte) this.sceneCursor;
        int i;
        int objOff;
        switch (this.keyAction) {
            case 3:
            case 19:
                i = this.sceneCursor;
                objOff = 0;

                while (true) {
                    --i;
                    if (i < 0) {
                        return;
                    }

                    // Only entries with the high type bit are selectable; if none lies in that
                    // direction, the cursor stays put.
                    if ((this.sceneData[objOff = this.getEntryOffset(i)] & -128) != 0) {
                        this.sceneCursor = i;
                        return;
                    }
                }
            case 5:
            case 21:
                switch (this.sceneData[entryOff + 8]) {
                    case 2:
                        byte b;
                        // Left steps the option down, wrapping from 0 to count - 1. Right steps it
                        // up and wraps to 0. Each change runs the entry's first action at once.
                        if ((b = this.sceneData[entryOff + 9 + 2]) > 0) {
                            this.sceneData[entryOff + 9 + 2] = (byte) (b - 1 & 255);
                        } else {
                            this.sceneData[entryOff + 9 + 2] = (byte) (this.sceneData[entryOff + 9 + 1] - 1);
                        }

                        this.executeOp(entryOff, 0);
                    default:
                        break;
                }
                return;
            case 6:
            case 22:
            case 38:
                this.lastScene = this.menuState;
                // Mode 1 picks the second action only for choice entries; other entries run their
                // single action.
                this.executeOp(entryOff, 1);
                return;
            case 7:
            case 23:
                switch (this.sceneData[entryOff + 8]) {
                    case 2:
                        byte b;
                        if ((b = this.sceneData[entryOff + 9 + 2]) < this.sceneData[entryOff + 9 + 1] - 1) {
                            this.sceneData[entryOff + 9 + 2] = (byte) (b + 1 & 255);
                        } else {
                            this.sceneData[entryOff + 9 + 2] = 0;
                        }

                        this.executeOp(entryOff, 0);
                    default:
                        break;
                }
                return;
            case 9:
            case 25:
                i = this.sceneCursor;
                objOff = 0;

                while (true) {
                    ++i;
                    if (i >= this.entryCount) {
                        return;
                    }

                    if ((this.sceneData[objOff = this.getEntryOffset(i)] & -128) != 0) {
                        this.sceneCursor = i;
                        return;
                    }
                }
            case 47:
                // Back is ignored in auto-advancing scenes.
                if (this.menuState >= 2 && this.menuState <= 5) {
                    return;
                }

                if (this.setMode(9)) {
                    // Pending choice values are applied before leaving. From scene 0, back moves
                    // the cursor to the last entry; elsewhere it goes to the parent scene from
                    // header byte 0.
                    this.runAutoTriggers();
                    this.lastScene = -1;
                    if (this.menuState == 0) {
                        this.nextScene = 0;
                        this.sceneData[this.sceneStart + 1] = (byte) (this.sceneData[this.sceneStart + 2] - 1);
                    } else {
                        this.nextScene = this.sceneData[this.sceneStart + 0];
                    }
                }
        }

    }

    private void drawLabel(Graphics g, int x, int y, int entryOff, int entryIndex) {
        // age is frames since scene start minus the entry index, so each later entry lags one
        // frame behind the previous one.
        int age = this.animFrame - entryIndex;
        int i = this.sceneData[entryOff + 9] & 255;
        // Labels are always centred on the screen; the x argument is not used.
        int textX = this.screenWidth - this.textWidth(this.labelTexts[i]) >> 1;
        int textY = y + this.textOffsetY;
        // A type byte of exactly 104 gets a red text colour with a white shadow.
        if (this.sceneData[entryOff + 0] == 104) {
            g.setColor(blendColor(16777215, 14595245, age, 10));
            g.drawString(this.labelTexts[i], textX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(blendColor(16711680, 14595245, age, 10));
            g.drawString(this.labelTexts[i], textX, textY, Graphics.TOP | Graphics.LEFT);
            return;
        }

        int color = 0;
        int shadow = 16777215;
        if ((this.sceneData[entryOff + 0] & -128) != 0) {
            if (entryIndex == this.sceneCursor) {
                color = 16711680;
                shadow = 16777215;
            }
        } else if ((age >>= 2) > 4) {
            age = 4;
        }

        g.setColor(blendColor(shadow, 14595245, age, 10));
        g.drawString(this.labelTexts[i], textX + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(blendColor(color, 14595245, age, 10));
        g.drawString(this.labelTexts[i], textX, textY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawSelectedLabel(Graphics g, int x, int y, int entryOff, int entryIndex) {
        // The label shown is the first option label plus the current option index.
        int i = (this.sceneData[entryOff + 9] & 255) + (this.sceneData[entryOff + 9 + 2] & 255);
        int width = this.sceneData[entryOff + 6] & 255;
        int age = this.animFrame - entryIndex;
        int color = 16777215;
        int background = 14595245;
        if (entryIndex == this.sceneCursor) {
            int selectColor = (MediaManager.cosine(this.animFrame << 7) >> 9) + 128;
            g.setColor(blendColor(selectColor << 16, background, age, 10));
            g.fillRect(x, y, width, this.lineHeight + 6);
            g.setColor(blendColor(16777215, background, age, 10));
            g.fillRect(x + 1, y + 1, width - 2, this.lineHeight + 4);
            selectColor = 14595245;
            g.setColor(selectColor);
            g.fillRect(x + 2, y + 2, width - 4, this.lineHeight + 2);
            // Side arrows appear only when there is more than one option, and only after age 6.
            if (this.sceneData[entryOff + 9 + 1] > 1) {
                selectColor = MediaManager.cosine(this.frameCount << 8) >> 14;
                if (age > 6) {
                    this.drawSpriteClipped(g, 21, x - selectColor - 13, y + (this.lineHeight >> 1), 28, 0, 7, 6, 0, 0);
                    this.drawSpriteClipped(g, 21, x + width + selectColor + 6, y + (this.lineHeight >> 1), 35, 0, 7, 6, 0, 0);
                }
            }
        } else if ((this.sceneData[entryOff + 0] & -128) != 0) {
            g.setColor(blendColor(13684944, background, age, 10));
            g.fillRect(x + 1, y + 1, width - 2, this.lineHeight + 4);
            g.setColor(blendColor(14595245, background, age, 10));
            g.fillRect(x + 2, y + 2, width - 4, this.lineHeight + 2);
        } else {
            // A non-selectable choice has no box, and its text is blended against grey.
            background = 8421504;
        }

        int textX = x + (width - this.textWidth(this.labelTexts[i]) >> 1);
        int textY = y + this.textOffsetY;
        g.setColor(blendColor(color, background, age, 10));
        g.drawString(this.labelTexts[i], textX + 1, textY + 4, Graphics.TOP | Graphics.LEFT);
        g.setColor(blendColor(0, background, age, 10));
        g.drawString(this.labelTexts[i], textX, textY + 3, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * This is a linear walk from the first entry, and it is repeated on every call.
     */
    private int getEntryOffset(int index) {
        int off = this.sceneStart + 6;

        for(int i = 0; i < index; ++i) {
            off = this.nextEntry(off);
        }

        return off;
    }

    /**
     * The offset passed in is a scene header: byte 2 is its entry count, and the walk returns the
     * start of the following scene.
     */
    private int skipChildren(int entryOff) {
        int count = this.sceneData[entryOff + 2];
        int i = entryOff + 6;

        for(int j = 0; j < count; ++j) {
            i = this.nextEntry(i);
        }

        return i;
    }

    // menu entries (type 2) carry a second action after the first one
    private int nextEntry(int entryOff) {
        // The raw kind byte is compared here, so a choice entry carrying anchor flags is not
        // treated as having a second action.
        byte type = this.sceneData[entryOff + 8];
        int off = this.skipHeader(this.skipArgs(entryOff));
        if (type == 2) {
            off = this.skipHeader(off);
        }

        return off;
    }

    /**
     * An action is an op byte followed by its operands. Ops 2, 3, 6 and 7 read one operand and op
     * 5 reads two, matching what executeOp consumes; any other op has none.
     */
    private int skipHeader(int payloadOff) {
        switch (this.sceneData[payloadOff++]) {
            case 2:
            case 3:
            case 6:
            case 7:
                ++payloadOff;
                break;
            case 5:
                payloadOff += 2;
        }

        return payloadOff;
    }

    /**
     * An entry has 8 fixed bytes plus the kind byte, then arguments sized by kind. Kinds 2 and 7
     * take 3 bytes (choice first label, option count, current option; or RGB). Kinds 3, 6, 8 and 9
     * take 2, kind 10 takes 4 percentages, kinds 0 and 4 take 1, and any other kind (such as 5)
     * takes none.
     */
    private int skipArgs(int argsOff) {
        argsOff += 8;
        // Only the low 4 bits choose the size, so anchor flags in the high bits of the kind byte
        // never shift later entries.
        switch (this.sceneData[argsOff++] & 0xF) {
            case 2:
            case 7:
                argsOff += 3;
                break;
            case 3:
            case 6:
            case 8:
            case 9:
                argsOff += 2;
                break;
            case 10:
                argsOff += 4;
                break;
            case 0:
            case 4:
                ++argsOff;
        }

        return argsOff;
    }

    private void loadScene() {
        this.sceneStart = 0;

        int numShort;
        for(numShort = 0; numShort < this.menuState; ++numShort) {
            // Scenes are found by position, so scene N is the N-th block in sceneData and its
            // strings come from table N + 83.
            this.sceneStart = this.skipChildren(this.sceneStart);
        }

        numShort = this.sceneData[this.sceneStart + 3] & 255;
        this.sceneCursor = this.sceneData[this.sceneStart + 1];
        TextTable tbl = new TextTable(this.menuState + 83);
        this.labelTexts = new String[numShort];

        int i;
        for(i = 0; i < numShort; ++i) {
            this.labelTexts[i] = tbl.lookup(i);
        }

        this.entryCount = this.sceneData[this.sceneStart + 2] & 255;
        i = this.sceneStart + 6;

        for(int j = 0; j < this.entryCount; ++j) {
            switch (this.sceneData[i + 8] & 0xF) {
                case 0:
                    // A label speed of 10 is replaced by the line height, so stacked labels are
                    // spaced one text line apart.
                    if (this.sceneData[i + 3] == 10) {
                        this.sceneData[i + 3] = (byte)this.lineHeight;
                    }

                    // Measured sizes are written back into the shared sceneData and cast to a
                    // byte, so a width over 255 wraps.
                    this.sceneData[i + 6] = (byte)(this.textWidth(this.labelTexts[this.sceneData[i + 9]]) + 1);
                    this.sceneData[i + 7] = (byte)this.lineHeight;
                    break;
                case 2:
                    int w = 0;

                    for(int k = 0; k < this.sceneData[i + 9 + 1]; ++k) {
                        int kw;
                        if ((kw = this.textWidth(this.labelTexts[this.sceneData[i + 9] + k])) > w) {
                            w = kw;
                        }
                    }

                    // A choice box is the widest option plus 8 px. Both this entry and the next
                    // get a step of lineHeight + 8, so the box and the entry after it keep clear
                    // of each other.
                    this.sceneData[i + 6] = (byte)(w + 8 & 255);
                    this.sceneData[i + 7] = (byte)(this.lineHeight + 4);
                    this.sceneData[i + 3] = (byte)(this.lineHeight + 8);
                    this.sceneData[this.nextEntry(i) + 3] = (byte)(this.lineHeight + 8);
                    break;
                case 3:
                case 6:
                case 8:
                case 9:
                    Image img;
                    // If the image fails to load, the stored width and height stay as they were.
                    if ((img = this.getSprite(10 + this.sceneData[i + 9], 0)) != null) {
                        this.sceneData[i + 6] = (byte)(img.getWidth() & 255);
                        this.sceneData[i + 7] = (byte)(img.getHeight() & 255);
                    }
            }

            i = this.nextEntry(i);
        }

    }

    /**
     * Runs the first action of every visible choice entry so that the current option values take
     * effect.
     */
    private void runAutoTriggers() {
        for(int i = 0; i < this.entryCount; ++i) {
            int entryOff = this.getEntryOffset(i);
            if ((this.sceneData[entryOff + 0] & 32) != 0 && this.sceneData[entryOff + 8] == 2) {
                this.executeOp(entryOff, 0);
            }
        }

    }

    /**
     * Mode 0 runs an entry's first action and a positive mode runs a choice entry's second action.
     * For op 3, arg is the current option byte (+11), which is meaningful only for choice entries.
     */
    private void executeOp(int entryOff, int mode) {
        int op;
        op = this.skipArgs(entryOff);
        if (this.sceneData[entryOff + 8] == 2 && mode > 0) {
            op = this.skipHeader(op);
        }

        switch (this.sceneData[op++]) {
            case 0:
            case 1:
            case 9:
            case 10:
            default:
                break;
            case 2:
                if (this.setMode(9)) {
                    this.runAutoTriggers();
                    this.nextScene = this.sceneData[op];
                    this.lastScene = this.menuState;
                }
                break;
            case 3:
                byte arg = this.sceneData[entryOff + 9 + 2];
                if (this.sceneData[op] == 74) {
                    return;
                }

                if (this.sceneData[op] == 67) {
                    // Setting changes are wrapped in loadSettings/saveSettings. Option 1 sets
                    // saveData[30] and turns sound off; any other option turns it on.
                    this.loadSettings();
                    this.saveData[30] = 0;
                    if (arg == 1) {
                        this.saveData[30] = 1;
                        MediaManager.stopSound();
                        MediaManager.soundEnabled = false;
                    } else {
                        MediaManager.soundEnabled = true;
                        MediaManager.soundPending = true;
                    }

                    this.saveSettings();
                    return;
                }

                if (this.sceneData[op] == 71) {
                    this.gameType = 16;
                    this.focusIndex = arg;
                    return;
                }

                if (this.sceneData[op] == 73) {
                    this.gameType = 32;
                    this.focusIndex = arg;
                    return;
                }

                if (this.sceneData[op] == 72) {
                    this.loadSettings();
                    this.saveData[29] = 0;
                    // Option 0 sets saveData[29] and clears active.
                    if (arg == 0) {
                        this.saveData[29] = 1;
                        this.active = false;
                    } else {
                        this.active = true;
                    }

                    this.saveSettings();
                    return;
                }

                if (this.sceneData[op] == 65) {
                    this.gameType = 0;
                    // This rewrites entry 4's first action into "go to scene" with target 11, 12
                    // or 10 for options 0, 1 or 2. Any other option keeps the previous target
                    // byte.
                    op = this.skipHeader(this.skipArgs(this.getEntryOffset(4)));
                    this.sceneData[op] = 2;
                    if (arg == 0) {
                        this.sceneData[op + 1] = 11;
                    } else if (arg == 1) {
                        this.sceneData[op + 1] = 12;
                    } else if (arg == 2) {
                        this.sceneData[op + 1] = 10;
                    }

                    return;
                }

                if (this.sceneData[op] == 66) {
                    this.gameType = 0;
                    this.difficulty = (byte)(arg & 15);
                    return;
                }
                break;
            case 4:
                this.exitRequested = true;
                return;
            case 5:
                byte index = this.sceneData[op++];
                byte type = this.sceneData[op];
                // Overwrites the target entry's type byte, which can show, hide or make that entry
                // selectable at run time.
                int off = this.getEntryOffset(index);
                this.sceneData[off] = type;
                return;
            case 6:
                this.clipTop = 0;
                this.clipBottom = this.screenHeight;
                this.handleCommand(0, 82, this.sceneData[op]);
                this.lastScene = -1;
                return;
            case 7:
                if (this.setMode(this.sceneData[op])) {
                    this.runAutoTriggers();
                }
                break;
            case 8:
                this.clipTop = 0;
                this.clipBottom = this.screenHeight;

                // argValues must hold at least 7 values; they are reset from savedValues before
                // command 3 starts.
                for(int i = 0; i < 7; ++i) {
                    this.argValues[i] = this.savedValues[i];
                }

                this.handleCommand(0, 82, 3);
                this.lastScene = 0;
                return;
            case 11:
                this.clipTop = 0;
                this.clipBottom = this.screenHeight;
                this.loadSettings();
                // saveData[33] chooses between command 2 and mode 14.
                if (this.saveData[33] == 0) {
                    this.handleCommand(0, 82, 2);
                } else {
                    this.setMode(14);
                }

                this.lastScene = 0;
        }

    }

    private static boolean isReady() {
        return true;
    }

    private void applyScene() {
        // A lastScene of -1 marks a transition that must not record a return scene.
        if (this.lastScene != -1) {
            this.lastScene = this.menuState;
        }

        if (this.nextScene != this.menuState) {
            this.menuState = this.nextScene;
            // Resetting animFrame restarts the input delay and the fades for the new scene. Scenes
            // 2-4 skip the init and layout flags.
            this.animFrame = 0;
            this.offsetX = 0;
            this.offsetY = 0;
            if (this.menuState != 2 && this.menuState != 3 && this.menuState != 4) {
                this.showLeftArrow = true;
                this.showRightArrow = true;
            } else {
                this.showLeftArrow = false;
                this.showRightArrow = false;
            }
        }

        this.setMode(4);
    }

    private boolean initStats() {
        this.showLeftArrow = true;
        this.showRightArrow = false;
        this.clipTop = 0;
        this.clipLeft = 0;
        this.clipBottom = this.screenHeight;
        this.clipRight = this.screenWidth;
        this.labelTexts = new String[6];
        TextTable tbl = new TextTable(97);

        for(int i = 0; i < 6; ++i) {
            this.labelTexts[i] = tbl.lookup(i);
        }

        return true;
    }

    private void closeStats() {
        clearArray(this.labelTexts);
    }

    private void drawStats(Graphics g) {
        this.drawFrame(g, 0, 0, this.screenWidth, this.screenHeight);
        this.drawShadowText(g, this.labelTexts[5], this.screenWidth - this.textWidth(this.labelTexts[5]) >> 1, 9 + this.textOffsetY, this.animFrame);
        // Bars span the clip width minus 12 px margins on each side.
        int width = this.clipRight - this.clipLeft - 24;
        int y = (this.screenHeight >> 1) - 35;
        // On short screens the first heading is kept at least 17 px down.
        if (y < 17) {
            y = 17;
        }

        this.drawShadowText(g, this.labelTexts[1], 12, y, this.animFrame);
        y += this.lineHeight + 3;
        int total;
        // Each player's bar shows their share of both players' total, overlaid by a second stat on
        // the same scale. For example, totals of 30 and 10 with width 152 give 114 and 38 px.
        if ((total = this.playerStats[0][86] + this.playerStats[1][86]) > 0) {
            int x = this.playerStats[0][86] * width / total;
            g.setColor(1065087);
            g.fillRect(12, y, x, 3);
            x = this.playerStats[0][2] * width / total;
            g.setColor(2130175);
            g.fillRect(12, y, x, 3);
            y += 3;
            x = this.playerStats[1][86] * width / total;
            g.setColor(8329232);
            g.fillRect(12, y, x, 3);
            x = this.playerStats[1][2] * width / total;
            g.setColor(16724000);
            g.fillRect(12, y, x, 3);
            y += 7;
        } else {
            y += 10;
        }

        this.drawShadowText(g, this.labelTexts[2], 12, y, this.animFrame + 1);
        y += this.lineHeight + 3;
        if ((total = this.playerStats[0][88] + this.playerStats[1][88]) > 0) {
            int x = this.playerStats[0][88] * width / total;
            g.setColor(1065087);
            g.fillRect(12, y, x, 3);
            x = this.playerStats[0][4] * width / total;
            g.setColor(2130175);
            g.fillRect(12, y, x, 3);
            y += 3;
            x = this.playerStats[1][88] * width / total;
            g.setColor(8329232);
            g.fillRect(12, y, x, 3);
            x = this.playerStats[1][4] * width / total;
            g.setColor(16724000);
            g.fillRect(12, y, x, 3);
            y += 7;
        } else {
            y += 10;
        }

        this.drawShadowText(g, this.labelTexts[0], 12, y, this.animFrame + 1);
        y += this.lineHeight + 3;
        if ((total = this.playerStats[0][90] + this.playerStats[1][90]) > 0) {
            int x = this.playerStats[0][90] * width / total;
            g.setColor(2130175);
            g.fillRect(12, y, x, 3);
            y += 3;
            x = this.playerStats[1][90] * width / total;
            g.setColor(16724000);
            g.fillRect(12, y, x, 3);
        }

        if (this.eventCode == 22 || this.eventCode == 6 || this.eventCode == 38) {
            this.setMode(4);
        }

        if (this.eventCode == 22) {
            this.eventCode = 0;
        }

        this.keyAction = 0;
        this.eventCode = 0;
        ++this.animFrame;
    }

    private boolean initTextScreen() {
        this.showLeftArrow = false;
        this.showRightArrow = true;
        this.clipLeft = 0;
        this.clipRight = this.screenWidth;
        this.clipTop = 0;
        this.clipBottom = this.screenHeight;
        TextTable language = new TextTable(65);
        // The strings are read up to the first null, and that null is stored too, so the table
        // must have fewer than 160 lines.
        this.labelTexts = new String[160];

        int i = 0;
        do {
            this.labelTexts[i] = language.lookup(i);
        } while(this.labelTexts[i++] != null);

        this.animFrame = 0;
        return true;
    }

    private void resetText() {
        clearArray(this.labelTexts);
        this.lastScene = -1;
        this.eventCode = 0;
        this.keyAction = 0;
    }

    private void drawTextScroll(Graphics g) {
        // The number of 10 px rows on screen. For example, with screenHeight 208 there are 20
        // rows, and line 0 enters at y 200 when animFrame is 0.
        int rows = this.screenHeight / 10;
        int line = this.animFrame / 10 - rows;
        int y = -(this.animFrame % 10);
        int endLine = rows + 1 + line;
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // The scroll ends once the top visible line index is past the last string.
        if (line > 0 && this.labelTexts[line] == null) {
            this.setMode(4);
            return;
        }

        for(; line < endLine; y += 10) {
            if (line >= 0 && this.labelTexts[line] != null) {
                int color = 6316128;
                int bg = 0;
                int x = this.screenWidth - this.textWidth(this.labelTexts[line]) >> 1;
                // Each pass is drawn only when blendColor returns a non-zero colour.
                if ((color = blendColor(color, bg, this.screenHeight - y - 10, this.screenHeight >> 2)) > 0) {
                    g.setColor(color);
                    g.drawString(this.labelTexts[line], x, y + 1, Graphics.TOP | Graphics.LEFT);
                }

                color = 16777215;
                if ((color = blendColor(16777215, bg, this.screenHeight - y - 10, this.screenHeight >> 2)) > 0) {
                    g.setColor(color);
                    g.drawString(this.labelTexts[line], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }

            ++line;
        }

        ++this.animFrame;
        if (this.keyAction == 47) {
            this.setMode(4);
            this.eventCode = 0;
        }

    }

    /**
     * resets dialog state and clipping and builds a new generator; always returns true
     */
    private boolean setUpGame() {
        showLeftArrow = false;
        showRightArrow = false;
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
        this.generator = new TerrainGenerator();
        if (gameType == 0) {
            loadSettings();
            // two bytes at offset 31 hold both map parameters; zero falls back to 8224 = 0x2020,
            // which gives 32 for each
            this.generator.seed = readLittleEndian(31, 2);
            if (this.generator.seed == 0) {
                this.generator.seed = 8224;
            }
            rngState2 = (byte) (this.generator.seed >>> 8) & 0xff;
            rngState1 = (byte) (this.generator.seed & 0xff);
        }
        // the first two header bytes override the parameters, and if both are zero the generator
        // picks the start positions; randomStarts is only assigned when mapId is nonzero, so
        // otherwise it keeps its earlier value
        if (mapId != 0) {
            byte[] header = ResourceLoader.readResource(mapId);
            randomStarts = false;
            int high = header[0] & 0xff;
            int low = header[1] & 0xff;
            if ((high | low) != 0) {
                rngState2 = high;
                rngState1 = low;
            } else {
                randomStarts = true;
            }
        }
        this.generator.init(9, 20, tileFlags, randomStarts);
        animFrame = 0;
        hintLine1 = new TextTable(99).lookup(0);
        return true;
    }

    private void placeStartingUnits() {
        if (randomStarts) {
            // the map is 64 tiles wide: index = x + (y << 6)
            tileFlags[generator.seeds[0] + 1 + (generator.seeds[1] + 1 << 6)] = 0;
            tileFlags[generator.seeds[0] - 1 + (generator.seeds[1] + 1 << 6)] = 0;
            tileFlags[generator.seeds[0] + 1 + (generator.seeds[1] << 6)] = 0;
            placeBuilding(0, 9, generator.seeds[0], generator.seeds[1], 255, false);
            placeUnit(0, 0, generator.seeds[0] + 1, generator.seeds[1] + 1, false);
            placeUnit(0, 0, generator.seeds[0] - 1, generator.seeds[1] + 1, false);
            // the third building goes only to player 0, and only while difficulty is below 2
            if (difficulty < 2) {
                placeUnit(0, 5, generator.seeds[0] + 1, generator.seeds[1], false);
            }
            cursorDX = generator.seeds[0];
            cursorDY = generator.seeds[1];
            centerTile = cursorDX + (cursorDY << 6);
            // player 1's cleared tiles keep only the sign bit, which the minimap tests
            tileFlags[generator.seeds[2] + 1 + (generator.seeds[3] + 1 << 6)] = -32768;
            tileFlags[generator.seeds[2] - 1 + (generator.seeds[3] + 1 << 6)] = -32768;
            placeBuilding(1, 9, generator.seeds[2], generator.seeds[3], 255, false);
            placeUnit(1, 0, generator.seeds[2] + 1, generator.seeds[3] + 1, false);
            placeUnit(1, 0, generator.seeds[2] - 1, generator.seeds[3] + 1, false);
        }
        if (mapId != 0) {
            loadMap(mapId);
        }
        // after this the generator is null, so drawLoadingBar, which reads generator.progress,
        // must not run again
        generator.release();
        generator = null;
        hintLine1 = null;
        MediaManager.stopSound();
    }

    private void drawLoadingBar(Graphics graphics) {
        int textY = (screenHeight >> 1) - 10;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, 0, 0, screenWidth, screenHeight);
        graphics.setColor(7039826);
        graphics.drawString(hintLine1, 14, textY + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString(hintLine1, 13, textY, Graphics.TOP | Graphics.LEFT);
        int barY = textY + (lineHeight + 3);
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
        if (generator.step()) {
            setMode(6);
        }
        animFrame++;
    }

    private boolean openMinimap() {
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
        // these are kept so restoreView can undo a cancelled move
        savedViewX = viewX;
        savedViewY = viewY;
        savedCursorX = cursorDX;
        savedCursorY = cursorDY;
        rowsDrawn = 0;
        int sumX = originX + viewOriginX;
        int sumY = (originY << 1) + viewOriginY;
        // the view is the minimap pixel of the tile under the camera, less drawTile's 120 offset,
        // with vertical camera units counted double; sumX 64 and sumY 128 give tileA 6 and tileB
        // 2, so viewX is 8 and viewY is 8
        int tileA = sumX + sumY >> 5;
        int tileB = sumY - sumX >> 5;
        viewX = tileA - tileB << 1;
        viewY = tileA + tileB;
        hintTimer = 0;
        eventCode = 0;
        return true;
    }

    private void restoreView() {
        viewX = savedViewX;
        viewY = savedViewY;
        cursorDX = savedCursorX;
        cursorDY = savedCursorY;
        keyAction = 0;
        eventCode = 0;
    }

    private void paintMinimap(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(3438335);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        Image image;
        if ((image = createBackImage(20, 240, 120, 3438335)) == null) {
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
                    int posX = (position = unitData[player][offset + 0]) >>> 8;
                    int posY = position & 0xff;
                    short lastPosition;
                    int lastX = (lastPosition = unitData[player][offset + 1]) >>> 8;
                    int lastY = lastPosition & 0xff;
                    int action = unitData[player][offset + 6] & 0xf0;
                    // a unit's old and new tiles are redrawn when it moved with a zero action
                    // nibble, and one unit per frame is redrawn in rotation; tiles with bit 0x8000
                    // set are left alone. The loop guard runs first, so unitCount is never zero at
                    // the modulo
                    if (((lastX != posX || lastY != posY) && action == 0 || unit == frameCount % unitCount) && (tileFlags[posX + (posY << 6)] & 0x8000) == 0) {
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
                    int buildingX = (packed = buildingData[player][building + 0]) >>> 8;
                    drawTile(minimapGraphics, buildingX, packed & 0xff);
                }
            }
        }
        // subtracting viewX and the 120 offset puts the minimap pixel at viewX, viewY on the
        // screen centre
        int originX = centerX - viewX - 120;
        int originY = centerY - viewY;
        graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        ResourceLoader.drawClippedImage(graphics, image, 0, 0, 240, 120, 0, originX, originY, 0);
        graphics.setColor(16777215);
        // frameCount & 3 becomes the triangle wave 0, 1, 2, 1, so the viewport corners pulse
        // outward by up to 2 pixels
        if ((frameCount & 3) >= 2) {
            animFrame = 4 - (frameCount & 3);
        } else {
            animFrame = frameCount & 3;
        }
        int halfWidth = (visibleCols >> 1) + animFrame;
        // the vertical half-size is a quarter of visibleRows because minimap rows advance half as
        // far as columns
        int halfHeight = (visibleRows >> 2) + animFrame;
        int corner = visibleCols / 3 + 1;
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
            int key = this.keyAction;
            if (eventCode == 0) {
                return;
            }
            // keyAction acts at once; a held eventCode only takes effect after it has stayed unchanged
            // for five further calls, which gives auto-repeat
            if (eventCode == lastKey) {
                repeatCount++;
                if (repeatCount >= 5) {
                    key = eventCode;
                }
            } else {
                repeatCount = 0;
                lastKey = eventCode;
            }
            switch (key) {
                case 1:
                case 6:
                case 22:
                case 38:
                    savedViewX = viewX;
                    savedViewY = viewY;
                    savedCursorX = cursorDX;
                    savedCursorY = cursorDY;
                    // falls through: 47 leaves without keeping the new view
                case 47:
                    clipTop = 0;
                    clipBottom = screenHeight;
                    lowMemory = true;
                    nextScreen = 8;
                    updateViewport();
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
                    cursorDX--;
                    cursorDY++;
                }
            } else if ((key & 0xf0) == 16 && viewX < 119) {
                viewX += 4;
                cursorDX++;
                cursorDY--;
            }
            // a vertical step moves x and y together, which changes py by 2 and leaves px alone
            if ((key & 0xf) == 15) {
                if (viewY > 0) {
                    viewY -= 2;
                    cursorDX--;
                    cursorDY--;
                    return;
                }
            } else if ((key & 0xf) == 1 && viewY < 119) {
                viewY += 2;
                cursorDX++;
                cursorDY++;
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
        short tile = tileFlags[mapx + (mapy << 6) & 0xfff];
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
                            // the same colour as the background fill in paintMinimap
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

    private boolean openTextScreen(int mode) {
        // the clip has to be set before wrapText, which wraps at clipRight - clipLeft, i.e.
        // screenWidth - 15
        clipLeft = 5;
        clipRight = screenWidth - 10;
        // only mode 0 records where to return; other modes keep the earlier returnScreen
        if (mode == 0) {
            returnScreen = currentScreen;
        }
        wrapText(commandMode);
        animFrame = 0;
        showLeftArrow = true;
        showRightArrow = false;
        return true;
    }

    /**
     * splits a text table entry into centred lines and measures the widest line and the total
     * height
     */
    private void wrapText(int textIndex) {
        TextTable table = new TextTable(pendingCommand);
        String text = table.lookup(textIndex);
        int last = text.length() - 1;
        // line 0 holds the title, so at most 65 body lines fit; one more is out of range
        labelTexts = new String[66];
        int titleId = 3;
        if (titleStyle == 1) {
            titleId = 1;
        }
        TextTable titles = new TextTable(99);
        labelTexts[0] = titles.lookup(titleId);
        lineCount = 1;
        int pos = 0;
        int lineStart = 0;
        int breaks = 0;
        textHeight = 0;
        maxLineWidth = 0;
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
                // not emitted; codes 1 to 7 read argValues[0..6] and B to G read labels[0..5]
                if (code < 0) {
                    if (code == -1000) {
                        labelTexts[lineCount] = dynamicText;
                    } else {
                        int valueIndex;
                        if ((valueIndex = -code) > 7) {
                            labelTexts[lineCount] = new StringBuffer().append(labels[valueIndex - 8]).toString();
                        } else {
                            labelTexts[lineCount] = new StringBuffer().append(argValues[valueIndex - 1]).toString();
                        }
                    }
                    width = textWidth(labelTexts[lineCount++]);
                    textHeight += lineHeight + textOffsetY + 2;
                } else if (code == 0) {
                    labelTexts[lineCount] = text.substring(lineStart, pos - 2);
                    width = textWidth(labelTexts[lineCount++]);
                    textHeight += lineHeight + textOffsetY + 2;
                } else {
                    labelTexts[lineCount++] = null;
                    width = 64;
                    textHeight += 32 + textOffsetY + 2 + (lineHeight << 1);
                }
                lineStart = pos;
                breaks = 0;
                if (maxLineWidth < width) {
                    maxLineWidth = width;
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
                labelTexts[lineCount] = text.substring(lineStart, wordStart);
                int width = textWidth(labelTexts[lineCount++]);
                textHeight += lineHeight + textOffsetY + 2;
                lineStart = wordStart;
                pos = wordStart;
                breaks = 0;
                if (maxLineWidth < width) {
                    maxLineWidth = width;
                }
                if (pos >= last) {
                    break;
                }
                continue;
            }
            if (pos >= last) {
                labelTexts[lineCount] = text.substring(lineStart, last + 1);
                int width = textWidth(labelTexts[lineCount++]);
                textHeight += lineHeight + textOffsetY + 2;
                if (maxLineWidth < width) {
                    maxLineWidth = width;
                }
                break;
            }
        }
        scrollY = 0;
        // this is negative when the text fits; drawScrollArrows then clamps scrollY to 0 and shows
        // no arrows
        maxScrollY = textHeight - (clipBottom - clipTop) + 16 + (lineHeight << 1);
        eventCode = 0;
        keyAction = 0;
    }

    private void closeTextScreen() {
        eventCode = 0;
        keyAction = 0;
        clearArray(labelTexts);
        // closing shows both arrows again
        showLeftArrow = true;
        showRightArrow = true;
        clipLeft = 0;
        clipRight = screenWidth;
    }

    /**
     * draws the wrapped text in a frame clamped to the screen, with a title tab, and handles
     * scrolling and closing
     */
    private void paintTextScreen(Graphics graphics) {
        int boxX = (screenWidth - maxLineWidth >> 1) - 8;
        int boxY = (clipBottom - clipTop - textHeight >> 1) + clipTop - 8;
        int boxWidth = maxLineWidth + 16;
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
            if (labelTexts[line] == null) {
                // a null line is drawn as a red diamond
                int arrowTop = lineY + lineHeight;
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
                int lineX = screenWidth - textWidth(labelTexts[line]) >> 1;
                drawShadowText(graphics, labelTexts[line], lineX, lineY, animFrame - line);
                lineY += lineHeight + textOffsetY + 2;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int frameWidth = boxWidth;
        int titleWidth = textWidth(labelTexts[0]) + 12;
        // the title frame is centred on the right edge of the inset box, whose width is 4 less
        // than the frame's
        int titleX = frameX + frameWidth - (titleWidth >> 1);
        int titleHeight = lineHeight + 12;
        int titleTop = titleY;
        if (titleX + titleWidth > screenWidth) {
            titleX = screenWidth - titleWidth;
        }
        if (titleTop + titleHeight > clipBottom) {
            titleTop = clipBottom - titleHeight;
        }
        drawFrame(graphics, titleX, titleTop, titleWidth, titleHeight);
        titleX += 6;
        int textBaseY = titleTop + (6 + textOffsetY);
        int glow = (MediaManager.cosine((animFrame << 6) + 512) >> 10) + 128;
        graphics.setColor(16777215);
        graphics.drawString(labelTexts[0], titleX + 1, textBaseY + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor((glow << 16 | glow << 8) & 0xffff00);
        graphics.drawString(labelTexts[0], titleX, textBaseY, Graphics.TOP | Graphics.LEFT);
        // keys are ignored until animFrame passes 10, so the text stays up for at least eleven
        // frames
        if (animFrame++ > 10) {
            switch (eventCode) {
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
                    eventCode = 0;
                    keyAction = 0;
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
                drawSpriteClipped(graphics, 21, x, clipTop + 2, 0, 0, 7, 6, 0, 0);
            }
            if (scrollY < maxScrollY) {
                drawSpriteClipped(graphics, 21, x, clipBottom - 8, 7, 0, 7, 6, 0, 0);
            }
        }
    }

    private boolean openMapView() {
        clipLeft = 0;
        clipRight = screenWidth;
        lastScene = -1;
        // only an overlay opened with the clip at the top of the screen counts as full screen, and
        // this method never clears the flag
        if (clipTop == 0) {
            needsRefresh = true;
        }
        showLeftArrow = true;
        showRightArrow = false;
        return true;
    }

    private void paintMapView(Graphics graphics) {
        // screen 8 is requested on every paint while the flag stays set
        if (needsRefresh) {
            setMode(8);
        }
        updateInput();
        // key 22 is consumed here, before updateViewport runs
        if (eventCode == 22) {
            eventCode = 0;
        }
        keyAction = 0;
        updateViewport();
        paintTerrain(graphics);
    }

  private boolean loadLevel(int step) {
    this.clipLeft = 0;
    this.clipRight = this.screenWidth;
    this.clipTop = 0;
    this.clipBottom = this.screenHeight;
    // Level 0 unloads: the queue is reset, all 67 images and the loaded tables are released, and
    // false is returned.
    if (step == 0) {
      this.commandCount = 0;
      this.commandQueue = null;
      this.commandQueue = new int[48];
      int slot = 0;
      do {
        if (slot >= 67) {
          this.selectionKind = 0;
          this.selectionType = -1;
          this.selectionRecord = 0;
          this.selectionPlayer = 0;
          this.cursorMode = 0;
          this.cachedTreeTile = -1;
          this.cachedGoldTile = -1;
          this.cachedStoneTile = -1;
          this.slowCounter = 0;
          this.cycleCounter = 0;
          clearArray(this.labelTexts);
          this.counters[0] = 0;
          this.counters[1] = 0;
          this.counters[2] = 0;
          this.counters[3] = 0;
          this.priceTab = null;
          this.validTab = null;
          this.triggerScript = null;
          this.tabSequence = null;
          return false;
        }
        this.imageCache[slot] = null;
        ++slot;
      } while (true);
    }
    this.priceTab = ResourceLoader.readResource(122);
    this.validTab = ResourceLoader.readResource(127);
    this.tabSequence = ResourceLoader.readResource(123);
    this.aiAttackMode = 0;
    for (int tile = 0; tile < 4096; ++tile) {
      // Every tile starts with only bit 15 set, so it is negative. Placement in handleSelection
      // needs kind 0 and a non-negative word, so a fresh tile never accepts a building until that
      // bit is cleared. 4096 is mapWidth * mapHeight, 64 * 64.
      this.tileFlags[tile] = -32768;
    }
    for (int player = 0; player < 2; ++player) {
      byte[] parameters = ResourceLoader.readResource(121);
      int stat = 0;
      do {
        if (stat >= 91) break;
        // The bytes are signed, so each copied stat lies in -128..127.
        this.playerStats[player][stat] = parameters[stat];
        ++stat;
      } while (true);
      // Stat 56 is kept scaled by 256. This shift must run once per load, after the copy.
      this.playerStats[player][56] <<= 8;
      this.playerStats[player][54] = 16777215;
      this.playerStats[player][12] = 16;
    }
    this.aiGatherScale = 256;
    this.minAttackStrength = 0;
    this.fastCounter = 0;
    this.slowCounter = 0;
    this.aiAttackMode = 0;
    // The difficulty chooses the starting stats and pacing only when gameType is 0. Case 2 is
    // last, so it needs no break.
    if (this.gameType == 0) {
      this.autoPlay = true;
      switch (this.difficulty) {
        case 0: {
          this.playerStats[0][5] = 200;
          this.playerStats[0][6] = 100;
          this.playerStats[0][7] = 100;
          this.playerStats[1][5] = 50;
          this.playerStats[1][6] = 15;
          this.playerStats[1][7] = 15;
          this.aiGatherScale = 512;
          this.cycleThreshold = 250;
          this.minAttackStrength = 50;
          this.slowThreshold = 20;
          this.attackDistanceSq = 49;
          this.fastThreshold = Integer.MAX_VALUE;
          break;
        }
        case 1: {
          this.playerStats[0][5] = 200;
          this.playerStats[0][6] = 100;
          this.playerStats[0][7] = 100;
          this.playerStats[1][5] = 50;
          this.playerStats[1][6] = 50;
          this.playerStats[1][7] = 50;
          this.aiGatherScale = 786;
          this.cycleThreshold = 150;
          this.minAttackStrength = 60;
          this.slowThreshold = 20;
          this.attackDistanceSq = 36;
          this.fastThreshold = 2500;
          break;
        }
        case 2: {
          this.playerStats[0][5] = 200;
          this.playerStats[0][6] = 100;
          this.playerStats[0][7] = 100;
          this.playerStats[1][5] = 20;
          this.playerStats[1][6] = 20;
          this.playerStats[1][7] = 20;
          this.aiGatherScale = 2048;
          this.cycleThreshold = 100;
          this.minAttackStrength = 100;
          this.slowThreshold = 1;
          this.attackDistanceSq = 25;
          this.fastThreshold = 1000;
        }
      }
    }
    // Resource 128 is the default. The gameType 16 focus values other than 0..2 keep it and leave
    // missionTextTable unchanged.
    int scriptId = 128;
    this.mapId = 0;
    switch (this.gameType) {
      case 16: {
        if (this.focusIndex == 0) {
          scriptId = 124;
          this.missionTextTable = 78;
          this.mapId = 118;
          break;
        }
        if (this.focusIndex == 1) {
          scriptId = 125;
          this.missionTextTable = 79;
          this.mapId = 119;
          break;
        }
        if (this.focusIndex != 2) break;
        scriptId = 126;
        this.missionTextTable = 80;
        this.mapId = 120;
        break;
      }
      case 32: {
        this.autoPlay = false;
        switch (this.focusIndex) {
          case 0: {
            scriptId = 110;
            this.missionTextTable = 71;
            this.mapId = 103;
            break;
          }
          case 1: {
            scriptId = 111;
            this.missionTextTable = 72;
            this.mapId = 104;
            break;
          }
          case 2: {
            scriptId = 112;
            this.missionTextTable = 73;
            this.mapId = 105;
            break;
          }
          case 3: {
            scriptId = 113;
            this.missionTextTable = 74;
            this.mapId = 106;
            break;
          }
          case 4: {
            scriptId = 114;
            this.missionTextTable = 75;
            this.mapId = 107;
            this.autoPlay = true;
            this.cycleThreshold = 100;
            this.aiGatherScale = 256;
            this.cycleThreshold = 200;
            this.minAttackStrength = 30;
            this.slowThreshold = 200;
            this.attackDistanceSq = 49;
            this.fastThreshold = 1000;
            break;
          }
          case 5: {
            scriptId = 115;
            this.missionTextTable = 76;
            this.mapId = 108;
            // Focus 5 sets minAttackStrength to -1000.
            this.minAttackStrength = -1000;
            break;
          }
          case 6: {
            scriptId = 116;
            this.missionTextTable = 77;
            this.mapId = 109;
          }
        }
        break;
      }
      default: {
        this.randomStarts = true;
        this.needsRefresh = true;
      }
    }
    // autoPlay may still hold an earlier value when gameType is neither 0 nor 32.
    if (this.autoPlay) {
      this.buildOrderStart = 0;
      this.initTextScreen();
    }
    // The trigger script is read after the text screen setup, and a successful load always
    // returns true.
    this.triggerScript = ResourceLoader.readResource(scriptId);
    return true;
  }

  private void loadOrGenerateMap() {
    // Only gameType 16 with focus 0 or 2 loads a map, from mapId 118 or 120. Everything else
    // goes to mode 11.
    if (this.gameType != 16 || this.focusIndex != 0 && this.focusIndex != 2) {
      this.setMode(11);
      return;
    }
    this.loadMap(this.mapId);
    this.setMode(6);
  }

  private boolean buildItemList() {
    this.clipLeft = 0;
    this.clipRight = this.screenWidth;
    if (this.panelOpen) {
      if (this.busy) {
        this.lastSelect = 0;
      }
      this.cursorIndex = 0;
    }
    this.hintTimer = 0;
    this.hintLine1 = new TextTable(99).lookup(6);
    this.menuItems = new int[this.panelCapacity];
    this.labelTexts = new String[this.panelCapacity << 1];
    this.itemCount = 0;
    TextTable textTable = new TextTable(this.panelTextTable);
    int item = 0;
    do {
      if (item >= this.panelCapacity) {
        return true;
      }
      // While busy, only unlocked items are listed, so menuItems maps a list slot to an item id.
      // labelTexts holds two strings per slot, and slots past itemCount stay null.
      if (this.isUnlocked(item) || !this.busy) {
        int textIndex;
        this.menuItems[this.itemCount] = textIndex = item;
        if (this.actionCategory == 1 && textIndex == 12) {
          // Item 12 of category 1 picks its text from an entry shifted by three validTab values,
          // while its id shifts only by validTab[36]. For example, validTab[36] = 1 and the others 0
          // gives text lookups 26 and 27 and id 13.
          textIndex = textIndex + this.validTab[36] + this.validTab[40] + this.validTab[43];
          this.menuItems[this.itemCount] += this.validTab[36];
        }
        this.labelTexts[this.itemCount << 1] = textTable.lookup(textIndex << 1);
        this.labelTexts[(this.itemCount << 1) + 1] = textTable.lookup((textIndex << 1) + 1);
        ++this.itemCount;
      }
      ++item;
    } while (true);
  }

  private void clearItemList() {
    this.menuItems = null;
    this.hintLine1 = null;
    clearArray(this.labelTexts);
  }

  private void paintBuildPanel(Graphics graphics) {
    if (this.itemCount == 0) {
      this.nextScreen = 6;
      return;
    }
    this.clipBottom = this.tickerY;
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, this.clipBottom, this.screenWidth, this.screenHeight - this.clipBottom);
    if (this.panelOpen) {
      int index = 0;
      int left = this.screenWidth - 45 >> 1;
      int top = this.clipBottom - this.clipTop - 45 >> 1;
      if (top < this.clipTop) {
        top = this.clipTop;
      }
      if (this.busy) {
        // 3x3 grid of item icons
        graphics.setColor(4227136);
        graphics.fillRect(left - 1, top - 1, 46, 46);
        // Keys are handled before drawing and then cleared, so each press is consumed once per
        // frame.
        this.handleKey();
        this.keyAction = 0;
        this.eventCode = 0;
        // Only the first 9 items fit the 3x3 grid of 15-pixel cells, 45 pixels square. The numbers
        // drawn are 1..9.
        for (int row = 0; row < 3; ++row) {
          for (int col = 0; col < 3; ++col) {
            int x = col * 15 + left;
            int y = row * 15 + top;
            if (index == this.cursorIndex) {
              graphics.setColor((this.frameCount & 1) == 0 ? 0xFFFFFF : 16711680);
              graphics.fillRect(x - 1, y - 1, 16, 16);
            }
            if (index < this.itemCount) {
              // Category 0 also needs stat 3 to exceed stat 49 plus stat 2; otherwise every icon
              // gets tint 4.
              int tint = this.actionCategory == 0 ? (this.playerStats[0][3] > this.playerStats[0][49] + this.playerStats[0][2] ? (this.canAfford(0, this.actionCategory, this.menuItems[index]) ? 0 : 4) : 4) : (this.canAfford(0, this.actionCategory, this.menuItems[index]) ? 0 : 4);
              this.drawSpriteClipped(graphics, this.iconImageId, x, y, this.menuItems[index] * 14, 0, 14, 14, 0, tint);
              graphics.setColor(0);
              graphics.fillRect(x + 14 - 5, y + 14 - 7, 4, 6);
              this.drawDigits(graphics, index + 1, x + 14 - 4, y + 14 - 6, 1);
            } else {
              graphics.fillRect(x, y, 14, 14);
            }
            ++index;
          }
        }
      } else {
        // confirmation box for the selected item
        boolean affordable = this.canAfford(0, 2, this.lastSelect);
        switch (this.keyAction) {
          case 5: 
          case 21: {
            if (this.cursorIndex <= 0) break;
            --this.cursorIndex;
            break;
          }
          case 6: 
          case 22: 
          case 38: {
            // Button 2 issues command 81 and leaves the box open. Button 0 runs the action only
            // when affordable, and any of these keys closes the panel through nextScreen 6.
            if (this.cursorIndex == 2) {
              this.handleCommand(0, 81, this.lastSelect);
              break;
            }
            if (affordable && this.cursorIndex == 0) {
              this.runAction();
            }
            this.nextScreen = 6;
            break;
          }
          case 7: 
          case 23: {
            if (this.cursorIndex < 2) {
              ++this.cursorIndex;
            }
            break;
          }
          case 47: {
            this.cursorIndex = 1;
            this.nextScreen = 6;
            break;
          }
        }
        this.keyAction = 0;
        this.eventCode = 0;
        int tint;
        if (affordable) {
          tint = 0;
        } else {
          tint = 4;
          // An unaffordable item cannot keep the cursor on button 0, so it moves to 1.
          if (this.cursorIndex == 0) {
            this.cursorIndex = 1;
          }
        }
        int boxWidth = this.textWidth(this.hintLine1);
        if (boxWidth < 29) {
          boxWidth = 29;
        }
        // The width is the hintLine1 width, at least 29, plus 30 for icon and margins, so at least
        // 59. With 59 the spacing below is (59 - 17) / 3 = 14.
        boxWidth += 30;
        // For example, a lineHeight of 12 gives 29.
        int boxHeight = 6 + this.lineHeight + 11;
        if (boxHeight < 22) {
          boxHeight = 22;
        }
        int boxX = this.screenWidth - boxWidth >> 1;
        int boxY = (this.clipBottom - this.clipTop >> 1) + this.clipTop - (boxHeight >> 1);
        graphics.setColor(0);
        graphics.fillRect(boxX + 1, boxY + 1, boxWidth, boxHeight);
        graphics.setColor(7031296);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(11899986);
        graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
        graphics.setColor(14595245);
        graphics.drawString(this.hintLine1, boxX + 14 + 8, boxY + 4, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        graphics.drawString(this.hintLine1, boxX + 14 + 7, boxY + 3, Graphics.TOP | Graphics.LEFT);
        this.drawSpriteClipped(graphics, this.iconImageId, boxX + 3, boxY + (boxHeight - 14 >> 1), this.lastSelect * 14, 0, 14, 14, 0, tint);
        int buttonY = boxY + boxHeight - 4 - 7;
        graphics.setColor((this.frameCount & 1) == 0 ? 0xFFFFFF : 16711680);
        int spacing = (boxWidth - 17) / 3;
        boxX += 22;
        if (this.cursorIndex == 0) {
          graphics.drawRect(boxX - 2, buttonY - 2, 11, 8);
        }
        this.drawSpriteClipped(graphics, this.iconImageId, boxX, buttonY, 336, 0, 8, 6, 0, 0);
        if (this.cursorIndex == 1) {
          graphics.drawRect(boxX + spacing - 2, buttonY - 2, 11, 8);
        }
        this.drawSpriteClipped(graphics, this.iconImageId, boxX + spacing, buttonY, 336, 6, 8, 6, 0, 0);
        if (this.cursorIndex == 2) {
          graphics.drawRect(boxX + (spacing << 1) - 2, buttonY - 2, 8, 9);
        }
        this.drawSpriteClipped(graphics, this.iconImageId, boxX + (spacing << 1), buttonY, 344, 0, 5, 7, 0, 0);
      }
    }
    // lastSelect must be a filled list slot, or the labels here are null.
    this.drawUnitCard(graphics, this.menuItems[this.lastSelect], this.labelTexts[this.lastSelect << 1], this.labelTexts[(this.lastSelect << 1) + 1]);
    if (!this.panelOpen) {
      // Once the panel closes, the current tile becomes the hover reference, and nextScreen 6 returns
      // to the map.
      this.lastHover = this.centerTile;
      this.nextScreen = 6;
    }
  }

  private boolean resetLayout() {
    this.clipLeft = 0;
    this.clipRight = this.screenWidth;
    return true;
  }

  private void paintHud(Graphics graphics) {
    this.drawResourcePanel(graphics);
    this.nextScreen = 6;
  }

  // blends from color "to" at step 0 towards color "from" at "steps"
  private static int blendColor(int from, int to, int step, int steps) {
    int fromRed = from >> 16 & 255;
    int fromGreen = from >> 8 & 255;
    int fromBlue = from & 255;
    int toRed = to >> 16 & 255;
    int toGreen = to >> 8 & 255;
    int toBlue = to & 255;
    if (step < 0) {
      step = 0;
    }
    // Returning here before the division also covers steps of 0 or below, so this method never
    // divides by zero. A negative step was already raised to 0, which yields "to".
    if (step >= steps) {
      return from;
    }
    // Channels are interpolated in 16.16 fixed point. For example, red 255 blending from red 0
    // over 5 steps at step 2 gives (255 << 16) / 5 * 2 >> 16 = 102. Because step is below steps
    // here, the product never exceeds diff << 16, so it stays well inside an int. The clamps below
    // catch rounding from the arithmetic shift of negative differences.
    int red = ((fromRed - toRed << 16) / steps * step >> 16) + toRed;
    int green = ((fromGreen - toGreen << 16) / steps * step >> 16) + toGreen;
    int blue = ((fromBlue - toBlue << 16) / steps * step >> 16) + toBlue;
    if (red < 0) {
      red = 0;
    } else if (red > 255) {
      red = 255;
    }
    if (green < 0) {
      green = 0;
    } else if (green > 255) {
      green = 255;
    }
    if (blue < 0) {
      blue = 0;
    } else if (blue > 255) {
      blue = 255;
    }
    return red << 16 | green << 8 | blue;
  }

  private void drawShadowText(Graphics graphics, String text, int x, int y, int step) {
    // At step 0 both text and shadow use the background colour; from step 5 on they are a white
    // shadow under black text.
    graphics.setColor(GameCanvas.blendColor(0xFFFFFF, 14595245, step, 5));
    graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(GameCanvas.blendColor(0, 14595245, step, 5));
    graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * A rectangle narrower or shorter than the screen is inset by 3 and shrunk by 7. Two outlines
   * and a fill then nest one pixel apart each.
   */
  private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
    if (width < this.screenWidth) {
      x += 3;
      width -= 7;
    }
    if (height < this.screenHeight) {
      y += 3;
      height -= 7;
    }
    graphics.setColor(7031296);
    graphics.drawRect(x, y, width, height);
    ++x;
    width -= 2;
    ++y;
    height -= 2;
    graphics.setColor(11899986);
    graphics.drawRect(x, y, width, height);
    graphics.setColor(14595245);
    graphics.fillRect(++x, ++y, width - 1, height - 1);
  }

  private void drawUnitCard(Graphics graphics, int item, String firstLabel, String secondLabel) {
    int iconX = 0;
    // Screens wider than 128 pixels get a 2-pixel left margin for the icon.
    if (this.screenWidth > 128) {
      iconX = 2;
    }
    int priceIndex = 0;
    int iconSprite = 17;
    switch (this.actionCategory) {
      case 0: {
        priceIndex = item + 0;
        iconSprite = 17;
        break;
      }
      case 1: {
        priceIndex = item + 10;
        iconSprite = 18;
        break;
      }
      case 2: {
        priceIndex = item + 26;
        iconSprite = 19;
      }
    }
    // priceTab holds three cost bytes per item. Category 0 starts at item 0, category 1 at 10
    // and category 2 at 26. For example, category 1 item 3 reads bytes (3 + 10) * 3 = 39..41.
    priceIndex *= 3;
    int tint = 0;
    // The icon is greyed with tint 4 when any of the three costs exceeds the matching stat 5..7,
    // the values loadLevel seeds per difficulty.
    if (this.panelOpen && (this.priceTab[priceIndex] > this.playerStats[0][5] || this.priceTab[priceIndex + 1] > this.playerStats[0][6] || this.priceTab[priceIndex + 2] > this.playerStats[0][7])) {
      tint = 4;
    }
    int digitsY = this.screenHeight - 9;
    this.drawSpriteClipped(graphics, iconSprite, iconX, this.tickerY + (this.screenHeight - this.tickerY - 14 >> 1), item * 14, 0, 14, 14, 0, tint);
    this.drawSpriteClipped(graphics, 16, 19, digitsY, 1, 1, 12, 7, 0, 0);
    this.drawDigits(graphics, this.priceTab[priceIndex++], 28, digitsY, 2);
    this.drawSpriteClipped(graphics, 16, 41, digitsY, 23, 1, 12, 7, 0, 0);
    this.drawDigits(graphics, this.priceTab[priceIndex++], 50, digitsY, 2);
    this.drawSpriteClipped(graphics, 16, 63, digitsY, 45, 1, 12, 7, 0, 0);
    this.drawDigits(graphics, this.priceTab[priceIndex], 72, digitsY, 2);
    this.tickerText = new StringBuffer(String.valueOf(firstLabel)).append(" ").append(secondLabel).toString();
  }

  private void updateInput() {
    if (this.centerTile != this.lastHover) {
      this.clipBottom = this.screenHeight;
    }
    int key = this.keyAction;
    if (this.eventCode == 0) {
      return;
    }
    // a key held for five frames keeps moving the cursor
    if (this.eventCode == this.lastKey) {
      ++this.repeatCount;
      if (this.repeatCount >= 5) {
        key = this.eventCode;
      }
    } else {
      this.repeatCount = 0;
      this.lastKey = this.eventCode;
    }
    switch (key) {
      case 2: {
        --this.cursorDX;
        break;
      }
      case 3: 
      case 19: {
        --this.cursorDX;
        --this.cursorDY;
        break;
      }
      case 4: {
        --this.cursorDY;
        break;
      }
      case 5: 
      case 21: {
        --this.cursorDX;
        ++this.cursorDY;
        break;
      }
      case 7: 
      case 23: {
        ++this.cursorDX;
        --this.cursorDY;
        break;
      }
      case 8: {
        ++this.cursorDY;
        break;
      }
      case 9: 
      case 25: {
        ++this.cursorDX;
        ++this.cursorDY;
        break;
      }
      case 10: {
        ++this.cursorDX;
        break;
      }
    }
    switch (this.keyAction) {
      case 1: {
        this.lowMemory = true;
        this.setMode(1);
        return;
      }
      case 6: 
      case 22: {
        this.handleSelection();
        return;
      }
      case 11: {
        this.lowMemory = true;
        this.awaitingMemory = true;
        if (!this.setMode(7)) break;
        this.actionCategory = 0;
        this.iconImageId = 17;
        this.panelTextTable = 67;
        this.panelCapacity = 10;
        this.panelOpen = true;
        this.busy = true;
        return;
      }
      case 12: {
        this.lowMemory = true;
        this.awaitingMemory = true;
        if (!this.setMode(7)) break;
        this.actionCategory = 1;
        this.iconImageId = 18;
        this.panelTextTable = 63;
        this.panelCapacity = 13;
        this.panelOpen = true;
        this.busy = true;
        break;
      }
      case 38: {
        int owner;
        // own building under the cursor
        if (this.centerTile != -1 && (this.tileFlags[this.centerTile] & 768) == 256 && (owner = (this.tileFlags[this.centerTile] & 3072) >> 10) == 0) {
          int base = (this.tileFlags[this.centerTile] & 255) << 2;
          if ((this.buildingData[0][base + 2] & 536870912) != 0) {
            return;
          }
          // Bits 16-23 of word 2 hold the training-queue count, so subtracting 65536 removes one
          // entry. Bits 8-15 are cleared only once the count reaches zero.
          if ((this.buildingData[0][base + 2] & 16711680) != 0) {
            // drop one queued unit
            this.buildingData[0][base + 2] -= 65536;
            this.buildingData[0][base + 2] &= -536870913;
            if ((this.buildingData[0][base + 2] & 16711680) == 0) {
              this.buildingData[0][base + 2] &= ~0xff00;
            }
            int age = this.playerStats[0][0];
            int unitKind = 1;
            int buildingType;
            if ((buildingType = this.buildingData[0][base + 3] & 255) == 10) {
              if (age == 0) {
                unitKind = 2;
              } else {
                unitKind = 3;
              }
            } else if (buildingType == 7) {
              unitKind = 4;
            } else if (buildingType == 8) {
              unitKind = age >= 2 ? 6 : 5;
            } else if (buildingType == 6) {
              unitKind = 8;
            } else if (buildingType == 2) {
              unitKind = 7;
            } else if (buildingType == 3) {
              unitKind = 9;
            }
            this.playerStats[0][49]--;
            if (unitKind < 2) {
              this.playerStats[0][66]--;
              return;
            }
            // Unit kinds 1..9 map to counters 66..74; kind 1 lands on 66 by either branch. Stat 49
            // is decremented for every kind.
            this.playerStats[0][66 + unitKind - 1]--;
            return;
          }
          // Bit 30 marks a building still under construction. Cancelling it refunds category 1
          // costs for its type.
          if ((this.buildingData[0][base + 2] & 1073741824) != 0) {
            int index = this.tileFlags[this.centerTile] & 255;
            int buildingType = this.buildingData[0][(index << 2) + 3] & 255;
            this.removeBuilding(0, index);
            this.refundCost(0, 1, buildingType);
            return;
          }
        }
        if (this.cursorMode == 1) {
          this.clearSelection();
          return;
        }
        if (this.selectionType != -1) {
          // This only lowers the queue count, without touching the stat counters that the tile
          // branch above adjusts.
          if (this.selectionType == 256 && this.selectionPlayer == 0 && (this.buildingData[0][this.selectionRecord + 2] & 16711680) != 0) {
            this.buildingData[0][this.selectionRecord + 2] -= 65536;
            return;
          }
          this.clearSelection();
          return;
        }
        if (this.cursorMode != 0) {
          this.clearSelection();
          return;
        }
        if (!this.setMode(4)) break;
        this.clipTop = 0;
        this.clipLeft = 0;
        this.clipBottom = this.screenHeight;
        this.clipRight = this.screenWidth;
        this.menuState = 6;
        this.lastScene = this.menuState;
        return;
      }
    }
  }

  private void handleSelection() {
    // Both coordinates must be 0..63. Masking with -64 rejects negatives and anything of 64 or
    // more. For example, 64 & -64 = 64 and -1 & -64 is nonzero.
    if (((this.cursorDX | this.cursorDY) & -64) != 0 || this.centerTile == -1) return;
    // tile word: bits 10-11 owner, bits 8-9 kind, low byte index
    int owner = (this.tileFlags[this.centerTile] & 3072) >> 10;
    int kind = this.tileFlags[this.centerTile] & 768;
    int index = this.tileFlags[this.centerTile] & 255;
    if (kind == 256 && owner == 0 && this.startProduction(index)) {
      return;
    }
    switch (this.cursorMode) {
      case 0: {
        if (kind == 256 && (this.buildingData[owner][(index << 2) + 2] & 1073741824) != 0) {
          // A building under construction cannot be selected.
          return;
        }
        this.selectUnit(owner, kind, index);
        this.cursorMode = 6;
        return;
      }
      case 1: {
        if (kind == 0 && this.tileFlags[this.centerTile] >= 0) {
          if (this.canAfford(0, 1, this.placementType)) {
            // The new building is placed with bit 30 set, which marks it as under construction.
            this.placeBuilding(0, this.placementType, this.cursorDX, this.cursorDY, 1073741824, true);
          }
          this.clearSelection();
          this.cursorMode = 0;
          break;
        }
        return;
      }
      case 6: {
        if (owner == 0) {
          if (this.selectionPlayer == 0 && kind == 256 && this.selectionKind == 512 && this.selectionType >= 2) {
            this.clearSelection();
            this.selectUnit(owner, kind, index);
            return;
          }
          if (kind == 512) {
            if (this.selectionKind == 512 && this.selectionPlayer == 0) {
              int unitType = this.unitData[0][(index << 3) + 3] & 255;
              // Tapping a unit of the already selected type either clears the type marking, when
              // selectionRecord is -1, or marks every unit of that type, when the same unit is tapped
              // again. Any other unit replaces the selection.
              if (this.selectionType != -1 && this.selectionType == unitType) {
                if (this.selectionRecord == -1) {
                  this.markUnitsOfType(0, -1);
                  return;
                }
                if (this.selectionRecord == index << 3) {
                  this.markUnitsOfType(0, unitType);
                  return;
                }
              }
            }
            this.clearSelection();
            this.selectUnit(owner, kind, index);
            return;
          }
        }
        if (this.selectionPlayer == 0 && this.selectionKind == 512) {
          this.effectX = this.viewX + this.cursorX;
          this.effectY = this.viewY + this.cursorY;
          this.effectHeight = this.screenHeight;
          // The effect marker is shown at the tapped screen point for 8 frames.
          this.effectTimer = 8;
          this.moveSelectedUnits(0, this.cursorDX, this.cursorDY);
          // Workers move onto a kind-768 tile whose bits 12-15 are clear, and then the selection
          // is dropped.
          if (this.selectionType < 2 && kind == 768 && (this.tileFlags[this.centerTile] & 61440) == 0) {
            this.clearSelection();
            this.cursorMode = 0;
            return;
          }
          break;
        }
        this.clearSelection();
        this.selectUnit(owner, kind, index);
        return;
      }
    }
  }

  private void moveSelectedUnits(int player, int x, int y) {
    // The target tile is packed as x << 8 | y, so (5, 10) becomes 0x050A = 1290. Coordinates are
    // 0..63 after the bounds test in handleSelection, so the value fits a short.
    short target = (short)(x << 8 | y);
    int offset = 0;
    int index = 0;
    // Unit records are 8 shorts each and packed contiguously. playerStats[player][2] is the
    // number of records walked. Bit 15 of word 4 marks a selected unit.
    while (index < this.playerStats[player][2]) {
      if ((this.unitData[player][offset + 4] & 32768) != 0) {
        this.unitData[player][offset + 2] = target;
        this.unitData[player][offset + 1] = this.unitData[player][offset + 0];
        this.unitData[player][offset + 7] = 0;
        // This keeps only the low byte of word 3, the byte read as the unit type in
        // handleSelection, and clears the high byte.
        this.unitData[player][offset + 3] = (short)(this.unitData[player][offset + 3] & 255);
      }
      ++index;
      offset += 8;
    }
  }

	/**
	 * Start production in player 0's building at index. The item is picked from
	 * the building type, the player's level and the validTab table; returns false
	 * when nothing is available. Category 0 queues a unit if the population
	 * limit allows it, category 2 marks the building with bit 31.
	 */
	private boolean startProduction(int index) {
		int base = index << 2;

		// Bit 30 is the flag bit placeBuilding tests; a building loaded with it set never produces
		// anything.
		if ((buildingData[0][base + 2] & 0x40000000) != 0) {
			return false;
		}
		if ((buildingData[0][base + 2] & 0xff) != 255
				&& selectionType < 2 && selectionPlayer == 0) {
			return false;
		}
		actionCategory = -1;
		int level = playerStats[0][0];

		switch (buildingData[0][base + 3] & 0xff) {
			case 0:
				if (validTab[26] == 0 && level >= 1) {
					lastSelect = 3;
				} else if (!(validTab[24] == 0 && level >= 2)) {
					return false;
				} else {
					lastSelect = 1;
				}
				actionCategory = 2;
				break;
			case 1:
				if (validTab[28] == 0 && level >= 1) {
					lastSelect = 5;
				} else if (validTab[32] == 0 && level >= 1) {
					lastSelect = 9;
				} else if (validTab[42] == 0 && level >= 2) {
					lastSelect = 19;
				} else if (!(validTab[41] == 0 && level >= 2)) {
					return false;
				} else {
					lastSelect = 18;
				}
				actionCategory = 2;
				break;
			case 2:
				lastSelect = 7;
				actionCategory = 0;
				break;
			case 3:
				if (playerStats[0][74] + playerStats[0][65] > 0) {
					return false;
				}
				lastSelect = 9;
				actionCategory = 0;
				break;
			case 4:
				if (validTab[37] == 0 && level >= 2) {
					lastSelect = 14;
				} else if (validTab[34] == 0 && level >= 2) {
					lastSelect = 11;
				} else if (validTab[33] == 0 && level >= 3) {
					lastSelect = 10;
				} else if (!(validTab[35] == 0 && level >= 3)) {
					return false;
				} else {
					lastSelect = 12;
				}
				actionCategory = 2;
				break;
			case 5:
				if (validTab[29] != 0) {
					return false;
				}
				lastSelect = 6;
				actionCategory = 2;
				break;
			case 6:
				if (validTab[27] == 0 && level >= 1) {
					lastSelect = 4;
				} else if (validTab[31] == 0 && level >= 1) {
					lastSelect = 8;
				} else if (validTab[30] == 0 && level >= 2) {
					lastSelect = 7;
				} else if (validTab[25] == 0 && level >= 2) {
					lastSelect = 2;
				} else if (validTab[23] == 0 && level >= 3) {
					lastSelect = 0;
				} else if ((validTab[38] != 0) || (level < 3)) {
					if (level < 3) {
						return false;
					}
					lastSelect = 8;
					actionCategory = 0;
					break;
				} else {
					lastSelect = 15;
				}
				actionCategory = 2;
				break;
			case 7:
				lastSelect = 4;
				actionCategory = 0;
				break;
			case 8:
				if (level == 1) {
					lastSelect = 5;
				} else {
					lastSelect = 6;
				}
				actionCategory = 0;
				break;
			case 9:
				actionCategory = 2;
				// Levels 0 to 2 give items 21 to 23; any higher level is refused below.
				lastSelect = 21 + level;
				if (level == 0) {
					if (countBuildings(0, 10, true) < 1) {
						return false;
					}
				} else if (level == 1) {
					if (countBuildings(0, 5, true) + countBuildings(0, 6, true) < 2) {
						return false;
					}
				} else if (level == 2) {
					if (countBuildings(0, 3, true) < 1) {
						return false;
					}
				} else {
					return false;
				}
				break;
			case 10:
				if (level == 0) {
					lastSelect = 2;
				} else {
					lastSelect = 3;
				}
				actionCategory = 0;
				break;
			case 11:
				lastSelect = 0;
				actionCategory = 0;
				break;
			case 12:
				if (validTab[43] == 1) {
					return false;
				}
				actionCategory = 2;
				if (validTab[43] == 0 && validTab[40] != 0 && level >= 3) {
					lastSelect = 20;
				} else if (validTab[40] == 0 && validTab[36] != 0 && level >= 2) {
					lastSelect = 17;
				} else if (!(validTab[36] == 0 && level >= 1)) {
					return false;
				} else {
					lastSelect = 13;
				}
				break;
			default:
				return false;
		}
		switch (actionCategory) {
			case 0:
				// If the limit (slot 3) is already reached by live units (slot 2) plus queued ones
				// (slot 49), this returns true without queuing. For example, a limit of 10 with 8
				// units and 2 queued gives 10 <= 10, so nothing is added.
				if (playerStats[0][3] <= playerStats[0][49] + playerStats[0][2]) {
					return true;
				}
				if (setMode(7)) {
					panelOpen = false;
					iconImageId = 17;
					panelTextTable = 67;
					panelCapacity = 10;
					busy = false;
				}

				playerStats[0][49]++;
				// lastSelect 0 and 1 share counter 66; any other n uses 65 + n, so lastSelect 7
				// counts in slot 72.
				if (lastSelect < 2) {
					playerStats[0][66]++;
				} else {
					playerStats[0][66 + lastSelect - 1]++;
				}
				// Bits 16-23 of slot 2 count this building's queued units; each queued unit adds
				// one.
				buildingData[0][base + 2] += 1 << 16;
				break;
			case 2:
				if ((buildingData[0][base + 2] & 0x20000000) != 0) {
					return true;
				}
				if (setMode(7)) {
					iconImageId = 19;
					panelTextTable = 64;
					panelCapacity = 24;
					panelOpen = true;
					busy = false;
					focusBuilding = base;
				}
				// Bit 31 is the same bit selectUnit sets and clearSelection clears.
				buildingData[0][base + 2] |= 1 << 31;
				// Category 2 clears that queue byte when it sets bit 31.
				buildingData[0][base + 2] &= ~(0xff << 16);
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Mark a single entity as selected: mode 512 for unitData, 256 for
	 * buildingData, 768 for a tile.
	 */
	private void selectUnit(int player, int mode, int index) {
		selectionKind = mode;
		this.selectionPlayer = player;
		tickerScroll = 40;
		switch (mode) {
			case 512:
				index <<= 3;
				// Bit 15 of slot 4 is the selection flag.
				unitData[player][index + 4] |= 1 << 15;
				selectionRecord = index;
				selectionType = unitData[player][index + 3] & 0xff;
				if (clipBottom == screenHeight && setMode(7)) {
					actionCategory = 0;
					iconImageId = 17;
					panelTextTable = 67;
					panelOpen = false;
					panelCapacity = 10;
					lastSelect = selectionType;
				}
				break;
			case 256:
				index <<= 2;
				buildingData[player][index + 2] |= 1 << 31;
				selectionRecord = index;
				selectionType = buildingData[player][index + 3] & 0xff;
				if (setMode(7)) {
					actionCategory = 1;
					iconImageId = 18;
					panelTextTable = 63;
					panelOpen = false;
					panelCapacity = 13;
					lastSelect = selectionType;
				}
				break;
			case 768:
				tileFlags[index] |= 128;
				break;
			default:
				return;
		}
		cursorMode = 6;
	}

	/**
	 * Select all of the player's units of a type. -1 selects every unit of type
	 * 2 or higher; types 0 and 1 select those units whose slot 7 has no low bits set.
	 */
	private void markUnitsOfType(int player, int type) {
		selectionKind = 512;
		this.selectionType = type;
		selectionRecord = -1;
		this.selectionPlayer = player;
		cursorMode = 6;

		int offset = 0;
		int count = playerStats[this.selectionPlayer][2];
		int index;

		if (type == -1) {
			for (index = 0; index < count; index++) {
				if ((unitData[this.selectionPlayer][offset + 3] & 0xff) >= 2) {
					unitData[this.selectionPlayer][offset + 4] |= 1 << 15;
				}
				offset += 8;
			}
		} else if (type < 2) {
			for (index = 0; index < count; index++) {
				// For types 0 and 1, a unit is taken only if the low four bits of slot 7 are zero.
				if ((unitData[this.selectionPlayer][offset + 3] & 0xff) < 2 && (unitData[this.selectionPlayer][offset + 7] & 0xf) == 0) {
					unitData[this.selectionPlayer][offset + 4] |= 1 << 15;
				}
				offset += 8;
			}
		} else {
			for (index = 0; index < count; index++) {
				if ((unitData[this.selectionPlayer][offset + 3] & 0xff) == this.selectionType) {
					unitData[this.selectionPlayer][offset + 4] |= 1 << 15;
				}
				offset += 8;
			}
		}
	}

	/**
	 * Clear the selection flag on every entity for selectionPlayer.
	 */
	private void clearSelection() {
		cursorMode = 0;
		// selectionKind -1 means nothing is selected, so the loops are skipped.
		if (selectionKind == -1) {
			return; // nothing selected
		}
		int offset = 0;

		for (int index = 0; index < playerStats[selectionPlayer][2]; index++) {
			unitData[selectionPlayer][offset + 4] &= ~(1 << 15);
			offset += 8;
		}
		int bOffset = 0;

		for (int bIndex = 0; bIndex < playerStats[selectionPlayer][4]; bIndex++) {
			buildingData[selectionPlayer][bOffset + 2] &= ~(1 << 31);
			bOffset += 4;
		}
		selectionKind = -1;
		selectionType = -1;
	}

	/**
	 * Deduct the three resource costs of the given item from the player's
	 * resources, flooring each at zero. The costs are 3-byte entries in
	 * priceTab; type selects the block (offset 0, 10 or 26).
	 */
	private void deductCost(int player, int type, int index) {
		int offset = 0;
		switch (type) {
			case 0:
				offset = 0;
				break;
			case 1:
				offset = 10;
				break;
			case 2:
				offset = 26;
				break;
		}
		int slot;
		// Each cost is 3 bytes: slot = block + index, then pos = slot*3. Type 1 with index 2 gives
		// slot 12 and reads bytes 36-38. An unknown type falls back to block 0.
		int pos = (slot = offset + index) * 3;

		playerStats[player][5] -= priceTab[pos++];
		playerStats[player][6] -= priceTab[pos++];
		playerStats[player][7] -= priceTab[pos];
		if (playerStats[player][5] < 0) {
			playerStats[player][5] = 0;
		}
		if (playerStats[player][6] < 0) {
			playerStats[player][6] = 0;
		}
		if (playerStats[player][7] < 0) {
			playerStats[player][7] = 0;
		}
		needsRefresh = true;
	}

	/**
	 * Inverse of deductCost — adds the cost back to the player's resources.
	 */
	private void refundCost(int player, int type, int index) {
		int offset = 0;
		switch (type) {
			case 0:
				offset = 0;
				break;
			case 1:
				offset = 10;
				break;
			case 2:
				offset = 26;
				break;
		}
		int slot;
		int pos = (slot = offset + index) * 3;

		// Unlike deductCost, this does not cap the result.
		playerStats[player][5] += priceTab[pos++];
		playerStats[player][6] += priceTab[pos++];
		playerStats[player][7] += priceTab[pos];
		needsRefresh = true;
	}

	private boolean canAfford(int player, int type, int index) {
		int offset = 0;
		switch (type) {
			case 0:
				offset = 0;
				break;
			case 1:
				offset = 10;
				break;
			case 2:
				offset = 26;
				break;
		}
		int slot;
		int pos = (slot = offset + index) * 3;

		if (playerStats[player][5] < priceTab[pos++]) {
			return false;
		}
		if (playerStats[player][6] < priceTab[pos++]) {
			return false;
		}
		if (playerStats[player][7] >= priceTab[pos]) {
			return true;
		}
		return false;
	}

	/**
	 * Draw the top-bar resource panel: the three resource counts, the unit
	 * count and the population limit.
	 */
	private void drawResourcePanel(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Subtraction binds tighter than >>, so this centers the 101-px strip. A width of 176
		// gives 37.
		int x = screenWidth - 101 >> 1;

		graphics.setColor(0);
		if (x > 0) {
			graphics.fillRect(0, 0, screenWidth, 10);
		} else {
			// On screens narrower than the strip, only the bottom line of the bar is cleared.
			graphics.fillRect(0, 9, screenWidth, 1);
		}
		drawSpriteClipped(graphics, 16, x, 0, 0, 0, 101, 9, 0, 0);
		drawDigits(graphics, playerStats[0][5], x + 9, 2, 3);
		drawDigits(graphics, playerStats[0][6], x + 31, 2, 3);
		drawDigits(graphics, playerStats[0][7], x + 53, 2, 3);
		drawDigits(graphics, playerStats[0][2], x + 80, 2, 2);
		drawDigits(graphics, playerStats[0][3], x + 92, 2, 2);
		clipTop = 10;
		needsRefresh = false;
	}

	private void drawDigits(Graphics graphics, int value, int x, int y, int digits) {
		// place becomes 10^(digits-1), for example 100 for three digits. Each digit is a 4x6 glyph
		// at x = 101 + 4*digit in image 16.
		int place = 1;
		for (int k = 0; k < digits - 1; k++) {
			place *= 10;
		}
		if (value >= place * 10) {
			value = place * 10 - 1;
		} else if (value < 0) {
			value = 0;
		}
		while (digits > 0) {
			int digit = value / place;

			drawSpriteClipped(graphics, 16, x, y, digit * 4 + 101, 0, 4, 6, 0, 0);
			x += 4;
			value -= digit * place;
			digits--;
			place /= 10;
		}
	}

	private static void clearArray(Object[] array) {
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.length; i++) {
			array[i] = null;
		}
	}

	private int readLittleEndian(int offset, int length) {
		int value = 0;

		while (--length >= 0) {
			// This reads from the highest offset down, so saveData[offset] is the least significant
			// byte. Bytes 0x34, 0x12 give 0x1234.
			value = (value << 8) | (saveData[offset + length] & 0xFF);
		}
		return value;
	}

	private void writeLittleEndian(int offset, int length, int value) {
		int remaining = value;

		while (length > 0) {
			saveData[offset++] = (byte) (remaining & 0xFF);
			remaining >>= 8;
			length--;
		}
	}

	// =========================================================
	// Section: Map loading + viewport
	// =========================================================
	/**
	 * Reset world state and load a map resource. Layout:
	 *   byte[0..1] = random generator states 2 and 1 (both zero keeps the defaults),
	 *   byte[2] = player 0's level,
	 *   byte[3..5] = player 0's resources, byte[6..8] = player 1's resources,
	 *   byte[9..10] = cursor tile, byte[11..12] = little-endian entry count,
	 *   then entries:
	 *     1: type, player, x, y, flags → placeBuilding
	 *     2: type, player, x, y → placeUnit
	 *     3: terrain code, x, y → setTileTerrain
	 * Finally the map borders are filled with 0x300 and cleared.
	 */
	private void loadMap(int mapId) {
		fillTiles(0, 0, 64, 64, -32768);
		byte[] data = ResourceLoader.readResource(mapId);

		mapWidth = 64;
		mapHeight = 64;
		int seed2 = data[0] & 0xff;
		int seed1 = data[1] & 0xff;

		// data[0] is stored in rngState2 and data[1] in rngState1. Both being zero keeps the static
		// defaults and sets randomStarts.
		if ((seed2 | seed1) != 0) {
			rngState2 = seed2;
			rngState1 = seed1;
		} else {
			randomStarts = true;
		}
		for (int c = 0; c < 4; c++) {
			counters[c] = 0;
		}
		playerStats[0][0] = data[2] & 0xff;
		playerStats[0][5] = data[3] & 0xff;
		playerStats[0][6] = data[4] & 0xff;
		playerStats[0][7] = data[5] & 0xff;
		playerStats[1][5] = data[6] & 0xff;
		playerStats[1][6] = data[7] & 0xff;
		playerStats[1][7] = data[8] & 0xff;
		playerStats[0][8] = -1;
		playerStats[1][8] = -1;
		needsRefresh = true;
		cursorDX = data[9] & 0xff;
		cursorDY = data[10] & 0xff;
		updateViewport();

		// The count is stored low byte first: 0x05, 0x01 gives 261 entries.
		int count = ((data[12] & 0xff) << 8) | (data[11] & 0xff);
		int pos = 13;

		for (int e = 0; e < count; e++) {
			// Entries have no length field; every tag's size must match its case here, or later
			// entries are read from the wrong offset.
			switch (data[pos++]) {
				case 1:
					int type = (data[pos++] & 0xff);
					int player = data[pos++] & 0xff;
					int buildingX = data[pos++] & 0xff;
					int buildingY = data[pos++] & 0xff;
					int flagBits = data[pos++] & 0xff;

					// Map entries pass one byte as flagBits, so bit 30 is never set. Loaded
					// buildings therefore still raise the limit by 5 and take grid entries.
					placeBuilding(player, type, buildingX, buildingY, flagBits, false);
					break;
				case 2:
					int unitType = (data[pos++] & 0xff);
					int unitPlayer = data[pos++] & 0xff;
					int unitX = data[pos++] & 0xff;
					int unitY = data[pos++] & 0xff;

					placeUnit(unitPlayer, unitType, unitX, unitY, false);
					break;
				case 3:
					int terrainCode = data[pos++];
					int tx = data[pos++] & 0xff;
					int ty = data[pos++] & 0xff;

					setTileTerrain(0x300 | terrainCode, tx, ty, 31);
					break;
			}
		}

		fillTiles(64, 0, 0, 64, 0x300);
		fillTiles(0, 64, 64, 0, 0x300);
		clearVisibleRect(64, 0, 0, 64);
		clearVisibleRect(0, 64, 64, 0);
	}

	private void updateViewport() {
		// This is an isometric projection: a tile is 32 px wide and 16 px high. Tile (3,1) maps to
		// x = 2*16 = 32 and y = 4*8 = 32 before offsets.
		originX = ((cursorDX - cursorDY) << 4) - viewOriginX;
		originY = ((cursorDX + cursorDY) << 3) - (viewOriginY >> 1) + 8;
		// Each call moves the view two thirds of the way toward the target. For example, target 90
		// and view 0 give (180+0+1)/3 = 60, then (180+60+1)/3 = 80.
		viewX = ((originX << 1) + viewX + 1) / 3;
		viewY = ((originY << 1) + viewY + 1) / 3;
		// A tile index is x + y*64 over a 64x64 map of 4096 tiles. A tile whose low 12 bits are
		// 0x300 gives no center tile.
		centerTile = (cursorDX + (cursorDY << 6)) & 0xfff;
		if ((centerTile & ~0xfff) != 0) {
			centerTile = -1;
		} else if ((tileFlags[centerTile] & 0xfff) == 0x300) {
			centerTile = -1;
		}
	}

	private void setTileTerrain(int terrain, int x, int y, int height) {
		tileFlags[(x + (y << 6)) & 0xfff] &= 0xf000;
		// Height takes five bits, placed at bits 2-6; 31<<2 = 124.
		if (height > 31) {
			height = 31;
		}
		tileFlags[(x + (y << 6)) & 0xfff] |= 0x300 | (terrain & 0xff) | (height << 2);
	}

	// =========================================================
	// Section: Placement / removal
	// =========================================================
	/**
	 * Add an entity of {type} for {player} at {x,y} to unitData if the tile is
	 * free and the player has fewer than 26. Deducts its cost first when
	 * checkCost is set.
	 */
	private boolean placeUnit(int player, int type, int x, int y, boolean checkCost) {
		x &= 63;
		y &= 63;
		int tile = x + (y << 6);

		// Any value in the low 12 bits means the tile is occupied.
		if ((tileFlags[tile] & 0xfff) != 0) {
			return false;
		}
		int count;

		if ((count = playerStats[player][2]) >= 26) {
			return false;
		}
		if (checkCost) {
			deductCost(player, 0, type);
		}
		addCommand(player, 2, type);
		// Tile layout: 0x200 marks this kind of entry and 0x100 the other kind. Bits 10-11 hold
		// the owner (players 0-3), and the low byte holds the slot index.
		tileFlags[tile] |= 0x200 | count | ((player << 10) & 0xc00);

		int base = count << 3;
		// With x and y in 0-63, the packed short is at most 0x3F3F, so it never turns negative.
		short packed = (short) ((x << 8) | y);

		unitData[player][base + 0] = packed;
		unitData[player][base + 2] = packed;
		unitData[player][base + 1] = packed;
		unitData[player][base + 3] = (short) type;
		unitData[player][base + 4] = 255;
		unitData[player][base + 6] = 0;
		unitData[player][base + 7] = 0;
		if ((selectionType == type || selectionType == -1)
				&& selectionPlayer == 0 && selectionRecord == -1
				&& player == 0 && (selectionType != -1 || type >= 2)) {
			unitData[player][base + 4] |= 1 << 15;
		}
		if (player == 0) {
			clearTileFlags(0, playerStats[player][2]);
		}
		// removeUnit subtracts the same two per-type values. They must not change while the
		// unit exists, or slot 55 drifts.
		playerStats[player][55] += playerStats[player][23 + type] + playerStats[player][13 + type];
		playerStats[player][2]++;
		playerStats[player][86]++;
		// Types 0 and 1 share counter 57.
		if (--type < 0) {
			type = 0;
		}
		playerStats[player][57 + type]++;
		return true;
	}

	/**
	 * Add an entity of {type} for {player} at {x,y} to buildingData.
	 * Returns its base offset, or -1 if the player already has 22.
	 * Type 0 stores its position in playerStats[9], type 9 in playerStats[8].
	 * Unless bit 30 of flagBits is set, types 9 and 11 raise playerStats[3]
	 * by 5 and type 12 gets an entry in grid.
	 */
	private int placeBuilding(int player, int type, int x, int y, int flagBits, boolean checkCost) {
		int count;

		if ((count = playerStats[player][4]) >= 22) {
			return -1;
		}
		playerStats[player][88]++;
		addCommand(player, 3, type);
		x &= 63;
		y &= 63;
		// A count below 22 always fits the low byte used as the slot index.
		tileFlags[x + (y << 6)] |= 0x100 | ((player << 10) & 0xc00) | (count & 0xff);

		int base = count << 2;
		int costOffset;

		if (player == 0) {
			if ((flagBits & 1 << 30) == 0) {
				markCircle(x, y, 3);
			}
		}
		switch (type) {
			case 0:
				playerStats[player][9] = (x << 8) | y;
				break;
			case 9:
				playerStats[player][8] = (x << 8) | y;
				if ((flagBits & 1 << 30) == 0) {
					playerStats[player][3] += 5;
				}
				break;
			case 11:
				if ((flagBits & 1 << 30) == 0) {
					playerStats[player][3] += 5;
				}
				break;
			case 12:
				if ((flagBits & 1 << 30) == 0) {
					int tableBase = playerStats[player][48] << 2;

					grid[player][tableBase + 0] = (short) base;
					grid[player][tableBase + 1] = 1000;
					grid[player][tableBase + 2] = (short) ((x << 8) + y);
					grid[player][tableBase + 3] = 0;
					// The grid table base is kept in bits 24-31 of the type, so the low byte still
					// reads 12 through typeIndex. For example, the third grid entry has base 8,
					// which stores 0x0800000C; removeBuilding reads it back with >>> 24.
					type |= tableBase << 24;
					playerStats[player][48]++;
				}
				break;
			default:
				break;
		}
		buildingData[player][base + 0] = (x << 8) + y;
		buildingData[player][base + 2] = flagBits;
		buildingData[player][base + 1] = type;
		buildingData[player][base + 3] = type;

		int typeIndex = type & 0xff;

		playerStats[player][4]++;
		if (checkCost) {
			costOffset = 0;
			// A type 12 building's cost index moves up by each of validTab[36], validTab[40] and
			// validTab[43]. With two of them at 1, index 14 reads slot 24, bytes 72-74.
			if (typeIndex == 12) {
				costOffset += validTab[36];
				costOffset += validTab[40];
				costOffset += validTab[43];
			}
			deductCost(player, 1, typeIndex + costOffset);
		}
		if (typeIndex != 1 && typeIndex != 11 && typeIndex != 12 && player == 0) {
			// removeBuilding sets this flag back to 1 for the same type.
			validTab[10 + typeIndex] = 0;
		}
		return base;
	}

	/**
	 * Remove the buildingData entry at slot {index}: clear its tile, undo the
	 * type-specific bookkeeping and move the last entry into the freed slot.
	 */
	private void removeBuilding(int player, int index) {
		int last = playerStats[player][4] - 1;

		playerStats[player][89]++;

		int slot = index << 2;
		int lastSlot = last << 2;
		int handle;
		int tileCell;

		// This turns the packed x<<8 | y into the tile index x + y*64; both coordinates are kept
		// within 0-63.
		tileCell = ((((handle = buildingData[player][slot + 0]) >>> 8) & 63) + ((handle & 63) << 6));
		tileFlags[tileCell] = 0;

		int type = buildingData[player][slot + 3] & 0xff;

		if (player == 0) {
			validTab[10 + type] = 1;
		}
		addCommand(player, 1, type);
		int tile;

		switch (type) {
			case 0:
				playerStats[player][9] = -1;
				break;
			case 1:
				if ((tile = buildingData[player][slot + 0]) != playerStats[player][10]) {
					if (tile == playerStats[player][11]) {
						playerStats[player][11] = -1;
					}
				} else {
					playerStats[player][10] = -1;
				}
				break;
			case 9:
				playerStats[player][8] = -1;
				if ((buildingData[player][slot + 2] & 1 << 30) == 0) {
					playerStats[player][3] -= 5;
				}
				if (player == 0) {
					handleCommand(0, 98, 1);
					break;
				}

				if (gameType != 32 || focusIndex == 0) {
					handleCommand(0, 98, 0);
				}
				break;
			case 11:
				if ((buildingData[player][slot + 2] & 1 << 30) == 0) {
					playerStats[player][3] -= 5;
				}
				needsRefresh = true;
				break;
			case 12: // remove its entry from grid, moving the last entry into its place
				if ((buildingData[player][slot + 2] & 1 << 30) != 0) {
					break;
				}
				int tableCount;
				int tableBase;

				tableCount = playerStats[player][48];
				// This reads the grid base that placeBuilding packed into the top byte of slot 3.
				tableBase = buildingData[player][slot + 3] >>> 24 & 0xff;

				int lastBase;

				// Grid entries are removed by moving the last one into the gap, so the table stays
				// dense. The moved entry's owner is found through grid slot 0 (its buildingData
				// base). That owner's slot 3 is then rewritten with the new table base in the top
				// byte, the packed position in bits 8-23 and type 12 in the low byte.
				if ((lastBase = (tableCount - 1 << 2)) != tableBase) {
					for (int j = 0; j < 4; j++) {
						grid[player][tableBase + j] = grid[player][lastBase + j];
					}

					short moved = grid[player][lastBase + 0];
					int k = grid[player][tableBase + 2] & 0xffff;

					buildingData[player][moved + 3] = tableBase << 24 | k << 8 | 0xc;
				}
				playerStats[player][48]--;
				break;
			default:
				break;
		}
		if (slot != lastSlot) {
			int moveHandle = buildingData[player][lastSlot];
			int moveTile = ((moveHandle >>> 8) & 63) + ((moveHandle & 63) << 6);

			// The last entry moves into the freed slot, so its tile's low byte, which holds the
			// slot index, must be rewritten to the new index, and so must a finished type 12
			// building's grid entry, which holds its base.
			tileFlags[moveTile] &= ~0xff;
			tileFlags[moveTile] |= index;
			if ((buildingData[player][lastSlot + 3] & 0xff) == 12 && (buildingData[player][lastSlot + 2] & 1 << 30) == 0) {
				grid[player][buildingData[player][lastSlot + 3] >>> 24] = (short) slot;
			}
			buildingData[player][slot++] = moveHandle;
			buildingData[player][slot++] = buildingData[player][++lastSlot];
			buildingData[player][lastSlot] = 0;
			buildingData[player][slot++] = buildingData[player][++lastSlot];
			buildingData[player][lastSlot] = 0;
			buildingData[player][slot++] = buildingData[player][++lastSlot];
			buildingData[player][lastSlot] = 0;
		} else {
			buildingData[player][slot++] = 0;
			buildingData[player][slot++] = 0;
			buildingData[player][slot++] = 0;
			buildingData[player][slot] = 0;
		}
		playerStats[player][4]--;
	}

	/**
	 * Remove the unitData entry at slot {index}: mark the tiles around a unit of player 0,
	 * leave 0x4000 on its tile, undo the bookkeeping and move the last entry
	 * into the freed slot.
	 */
	private void removeUnit(int player, int index) {
		// This must run before the counter and the entry change, because it reads the entry's
		// position. Only player 0's units uncover the map, so only they leave fog behind.
		if (player == 0) {
			markBlockedTiles(0, index);
		}
		// Decrementing first makes lastSlot point at the last live entry.
		playerStats[player][2]--;
		int lastSlot = playerStats[player][2] << 3;
		int slot = index << 3;

		if (player == 0) {
			// lastSlot 0 here means player 0 has no units and no buildings left.
			if (lastSlot == 0 && playerStats[0][4] == 0) {
				handleCommand(0, 98, 1);
			}
		}
		int tile;
		short handle;

		tile = (((handle = unitData[player][slot + 0]) >>> 8) & 63) + ((handle & 63) << 6);
		// Bit 14 lies outside the low 12 bits, so placeUnit still treats this tile as free.
		tileFlags[tile] = 0x4000;

		int type = unitData[player][slot + 3] & 0xff;

		addCommand(player, 0, type);
		playerStats[player][55] -= playerStats[player][23 + type] + playerStats[player][13 + type];
		if (--type < 0) {
			type = 0;
		}
		playerStats[player][57 + type]--;
		if (slot < lastSlot) {
			short lastHandle;
			int lastTile = (((lastHandle = unitData[player][lastSlot + 0]) >>> 8) & 63) + ((lastHandle & 63) << 6);

			tileFlags[lastTile] &= ~0xff;
			tileFlags[lastTile] |= index;

			for (int j = 0; j < 8; j++) {
				unitData[player][slot++] = unitData[player][lastSlot];
				unitData[player][lastSlot++] = 0;
			}
		}
		playerStats[player][87]++;
		if (player == 0) {
			needsRefresh = true;
		}
	}

	// Sets bit 14 on the 3x3 tiles around the unit, skipping tiles with bit 12 set.
	private void markBlockedTiles(int player, int index) {
		int base = index << 3;
		// Positions are packed as x<<8 | y, so this computes x + y*64. Subtracting 65 steps one
		// row up and one column left, to the corner of the 3x3 block.
		int tile = ((((((unitData[player][base + 0] >>> 8)) + (((unitData[player][base + 0]) & 0xff) << 6)) -65) & 0xfff));

		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				if ((tileFlags[tile] & 1 << 12) == 0) {
					// This keeps bits 0-13, sets bit 14 and clears bit 15.
					tileFlags[tile] = (short) (((((tileFlags[tile])) & 0x3fff) | 1 << 14));
				}
				tile++;
				tile &= 0xfff;
			}
			// After three columns, adding 61 makes a step of 64 in total, which lands on the first
			// column of the next row. The & 0xfff wraps tiles at the map edges.
			tile = ((61 + tile) & 0xfff);
		}
	}

    /**
     * Clears bits 14-15 in the 3x3 block centred on the unit's field 0 (x << 8 | y). Indices wrap
     * through & 0xfff, so at a map edge the block spills into the neighbouring row or the opposite
     * end of the map.
     */
    private void clearTileFlags(int player, int index)
    {
        int position = unitData[player][0 + (index << 3)];
        int tile = (position >>> 8) + ((position & 0xff) << 6);
        tileFlags[(tile - 0x41) & 0xfff] &= 0x3fff;
        tileFlags[(tile - 0x40) & 0xfff] &= 0x3fff;
        tileFlags[(tile - 0x3f) & 0xfff] &= 0x3fff;
        tileFlags[(tile - 1) & 0xfff] &= 0x3fff;
        tileFlags[tile & 0xfff] &= 0x3fff;
        tileFlags[(tile + 1) & 0xfff] &= 0x3fff;
        tileFlags[(tile + 0x3f) & 0xfff] &= 0x3fff;
        tileFlags[(tile + 0x40) & 0xfff] &= 0x3fff;
        tileFlags[(tile + 0x41) & 0xfff] &= 0x3fff;
    }

    // Small pseudo random generator returning a value in 0..255
    public static int nextRandom()
    {
        // The state is static, shared by all instances, and starts from 12 and 45, so the sequence
        // is the same each launch unless reseeded.
        rngState1 += rngState2;
        rngState1 += (rngState2 & 0xff) >> 2;
        rngState2 ^= rngState1;
        rngState2 += (rngState1 & 0xff) >> 1;
        return rngState1 & 0xff;
    }

    private void updateUnits()
    {
        // This is non-zero for 8 frames out of every 16, so field 4 grows at half rate.
        int growTick = frameCount & 8;
        for(int player = 0; player < 2; player++)
        {
            int offset = 0;
            int index = 0;
            while(index < playerStats[player][2])
            {
                int state = unitData[player][7 + offset] & 0xf;
                switch(state)
                {
                case 0:
                    // Grows only while the unit stands on its target (field 0 equals field 2). The
                    // low byte stops at 255 without carrying into the high byte.
                    if(growTick != 0 && unitData[player][0 + offset] == unitData[player][2 + offset] && (unitData[player][4 + offset] & 0xff) < 255)
                        unitData[player][4 + offset]++;
                    // fall through

                case 3:
                    moveUnit(player, offset);
                    break;

                case 1:
                {
                    // Bits 8-14 of field 7 hold a tick counter, and adding 256 advances it by one.
                    int counter = unitData[player][7 + offset] & 0x7f00;
                    counter += 256;
                    int targetTile = unitData[player][5 + offset] >>> 8;
                    int targetOwner = targetTile + ((unitData[player][5 + offset] & 0xff) << 6);
                    // Acts only when field 5's tile belongs to another player (bits 10-11) and is
                    // occupied (low 12 bits non-zero). targetOwner holds the tile, then its owner.
                    if(((targetOwner = (tileFlags[targetOwner] & 0xc00) >> 10) != player) && (tileFlags[(targetTile + ((unitData[player][5 + offset] & 0xff) << 6))] & 0xfff) != 0)
                    {
                        boolean ready = false;
                        int type;
                        // Types 4 and 8 need the counter to reach 15 (3840); all others need 8
                        // (2048).
                        if((type = unitData[player][3 + offset] & 0xff) == 4 || type == 8)
                        {
                            if(counter >= 3840)
                                ready = true;
                        } else
                        if(counter >= 2048)
                            ready = true;
                        if(ready)
                        {
                            unitData[player][7 + offset] &= 0xff;
                            targetTile += (unitData[player][5 + offset] & 0xff) << 6;
                            updateGathering(player, offset, targetTile, targetOwner);
                        } else
                        {
                            unitData[player][7 + offset] &= 0xff;
                            unitData[player][7 + offset] += counter & 0x7f00;
                        }
                    } else
                    {
                        // The target tile is empty or owned by this player, so zeroing the word
                        // returns the unit to state 0.
                        unitData[player][7 + offset] = 0;
                    }
                    break;
                }
                case 2:
                {
                    // Bits 8-15 count down, and the action fires on the call where they reach
                    // zero.
                    int countdown = unitData[player][7 + offset] >>> 8;
                    countdown--;
                    if(countdown == 0)
                    {
                        int tile = findNearestTarget(player, unitData[player][0 + offset], unitData[player][7 + offset]);
                        unitData[player][2 + offset] = (short)tile;
                        unitData[player][7 + offset] &= 0xf0;
                        unitData[player][7 + offset] |= 3;
                        tile = (unitData[player][5 + offset] >>> 8) | ((unitData[player][5 + offset] & 0xff) << 6);
                        // Bits 2-6 hold a remaining count. While it stays above zero on a tile
                        // whose bits 8-9 equal 3, it is written back and bit 7 is set.
                        int remaining = (tileFlags[tile] & 0x7c) >> 2;
                        if(--remaining != 0 && (tileFlags[tile] & 0x300) == 768)
                        {
                            tileFlags[tile] &= 0xff83;
                            tileFlags[tile] |= remaining << 2;
                            tileFlags[tile] |= 0x80;
                        } else
                        {
                            // An exhausted type-3 tile loses its low 12 bits. The eight neighbours
                            // are then searched for a type-3 tile whose low two bits match bits
                            // 4-7 of field 7.
                            if((tileFlags[tile] & 0x300) == 768)
                                tileFlags[tile] &= 0xf000;
                            for(int neighbour = 0; neighbour < 8; neighbour++)
                            {
                                int x = unitData[player][5 + offset] >>> 8;
                                int y = unitData[player][5 + offset] & 0xff;
                                int nx = x + tabSequence[neighbour << 1];
                                int ny = y + tabSequence[(neighbour << 1) + 1];
                                // (x | y) & ~63 == 0 keeps both coordinates in 0..63, negatives
                                // included, before the unmasked index.
                                if(((nx | ny) & 0xffffffc0) == 0 && (tileFlags[(nx + (ny << 6))] & 0x300) == 768 && ((unitData[player][7 + offset] & 0xf0) >> 4) == (tileFlags[(nx + (ny << 6))] & 3))
                                {
                                    unitData[player][5 + offset] = (short)((nx << 8) | ny);
                                    neighbour = 10;
                                }
                            }

                        }
                    } else
                    {
                        unitData[player][7 + offset] &= 0xff;
                        unitData[player][7 + offset] |= countdown << 8;
                    }
                    break;
                }
                case 4:
                {
                    int counter = unitData[player][7 + offset] & 0x7f00;
                    counter += 256;
                    advanceProgress(player, offset);
                    unitData[player][7 + offset] &= 0xff;
                    // This is written after advanceProgress, so anything that call stored in
                    // bits 8-15 of field 7 is replaced by the counter taken before it. Only the
                    // low byte set by the call survives.
                    unitData[player][7 + offset] |= counter;
                    break;
                }
                }
                index++;
                // Each unit record is 8 shorts.
                offset += 8;
            }
        }

    }

    private void moveUnit(int player, int offset)
    {
        short value;
        // While the cooldown in bits 8-11 of field 6 is non-zero it is only decreased, and the
        // unit does not step on that call. Unlisted types leave the word unchanged.
        if(((value = unitData[player][6 + offset]) & 0xf00) != 0)
        {
            int cooldownStep = 0;
            switch(unitData[player][3 + offset] & 0xff)
            {
            default:
                return;

            case 0:
            case 1:
                cooldownStep = 512;
                break;

            case 2:
                cooldownStep = 768;
                break;

            case 3:
                cooldownStep = 1024;
                break;

            case 5:
                cooldownStep = 1024;
                break;

            case 4:
                cooldownStep = 768;
                break;

            case 6:
                cooldownStep = 1024;
                break;

            case 7:
                cooldownStep = 256;
                break;

            case 9:
                cooldownStep = 1536;
                break;

            case 8:
                cooldownStep = 256;
                break;
            }
            unitData[player][6 + offset] = (short)(((value - cooldownStep) & 0xf00) | (value & 0xff));
            // A step larger than the nibble wraps it upward, e.g. 0x300 - 0x400 masks to 0xf00,
            // which exceeds the old value when bits 12-15 are clear. The nibble is then forced to
            // zero instead.
            if(value < unitData[player][6 + offset])
            {
                unitData[player][6 + offset] &= 0xff;
                return;
            }
        } else
        if(unitData[player][0 + offset] != unitData[player][2 + offset])
        {
            int index;
            if(player == 0)
            {
                // For player 0, marking comes before the step. clearTileFlags reads field 0 after
                // stepUnit, so it clears around the position as it stands after the step.
                markBlockedTiles(0, index = offset >> 3);
                if(stepUnit(0, index))
                    setDirection(0, index);
                clearTileFlags(0, index);
                return;
            }
            if(stepUnit(player, index = offset >> 3))
                setDirection(player, index);
        }
    }

    // Sets flag 0x1000 on every tile inside a circle of the radius around (x, y)
    private void markCircle(int x, int y, int radius)
    {
        // Midpoint-style rasterisation with decision value 3 - 2 * radius. Both span loops leave
        // bit 12 set and bits 13-15 clear. Spans exclude their right end, so radius 1 marks only
        // (x - 1, y) and (x, y).
        int far = radius;
        int decision = 3 - (radius << 1);
        for(int near = 0; far >= near; near++)
        {
            for(int col = 0; col < near << 1; col++)
            {
                tileFlags[(x - near + col + ((y + far) << 6)) & 0xfff] &= 0xfff;
                tileFlags[(x - near + col + ((y + far) << 6)) & 0xfff] |= 0x1000;
                tileFlags[(x - near + col + ((y - far) << 6)) & 0xfff] &= 0xfff;
                tileFlags[(x - near + col + ((y - far) << 6)) & 0xfff] |= 0x1000;
            }

            for(int col = 0; col < far << 1; col++)
            {
                tileFlags[(x - far + col + ((y + near) << 6)) & 0xfff] &= 0x1fff;
                tileFlags[(x - far + col + ((y + near) << 6)) & 0xfff] |= 0x1000;
                tileFlags[(x - far + col + ((y - near) << 6)) & 0xfff] &= 0x1fff;
                tileFlags[(x - far + col + ((y - near) << 6)) & 0xfff] |= 0x1000;
            }

            if(decision < 0)
            {
                decision += 3 + (near << 1);
                continue;
            }
            decision += (near - far << 1) + 10;
            far--;
        }

    }

    /**
     * ORs the low 16 bits of bits into a width-wide, height-tall rectangle at (x, y), bottom row
     * first. A width or height of zero or less fills nothing.
     */
    private void fillTiles(int x, int y, int width, int height, int bits)
    {
        short mask = (short)bits;
        do
        {
            if(height-- <= 0)
                break;
            for(int col = width; col-- > 0;)
                tileFlags[(x + col + ((y + height) << 6)) & 0xfff] |= mask;

        } while(true);
    }

    /**
     * Same walk as fillTiles, but each tile ends with bit 12 set and bits 13-15 clear.
     */
    private void clearVisibleRect(int x, int y, int width, int height)
    {
        do
        {
            if(height-- <= 0)
                break;
            for(int col = width; col-- > 0;)
            {
                tileFlags[(x + col + ((y + height) << 6)) & 0xfff] &= 0xfff;
                tileFlags[(x + col + ((y + height) << 6)) & 0xfff] |= 0x1000;
            }

        } while(true);
    }

    private void updateBuildings()
    {
        for(int player = 0; player < 2; player++)
        {
            int offset = 0;
            for(int index = 0; index < playerStats[player][4]; index++)
            {
                int status;
                if(((status = buildingData[player][2 + offset]) & 0x40000000) != 0)
                {
                    status += 8;
                    int type = buildingData[player][3 + offset] & 0xff;
                    // status already includes this call's +8, e.g. 248 + 8 = 256 completes.
                    if((status & 0xffff) >= 255)
                    {
                        // Replaces the whole word and drops bit 30, so this branch is not entered
                        // again.
                        buildingData[player][2 + offset] = 255;
                        if(player == 0)
                        {
                            hintTimer = 20;
                            TextTable textTable = new TextTable(69);
                            int message = type;
                            // The type 12 message index is offset by how many of validTab[36], [40]
                            // and [43] are set.
                            if(type == 12)
                                message = type + (validTab[36] + validTab[40] + validTab[43]);
                            hintLine2 = textTable.lookup(message);
                            hintLine1 = textTable.lookup(16);
                            // Fires only when this is the first building of its type counted after
                            // completion.
                            if(active && countBuildings(0, type, true) == 1)
                                handleCommand(0, 70, type);
                        }
                        switch(type)
                        {
                        case 1:
                            // The first finished type 1 building goes to slot 10 and the second to
                            // slot 11, where -1 means empty. For player 0, validTab[11] is cleared
                            // once slot 10 is taken.
                            if(playerStats[player][10] == -1)
                            {
                                playerStats[player][10] = buildingData[player][0 + offset];
                            } else
                            {
                                if(playerStats[player][11] == -1)
                                    playerStats[player][11] = buildingData[player][0 + offset];
                                if(player == 0)
                                    validTab[10 + type] = 0;
                            }
                            break;

                        case 2:
                            if(player == 0)
                                validTab[7] = 1;
                            break;

                        case 3:
                            if(player == 0)
                                validTab[9] = 1;
                            break;

                        case 7:
                            if(player == 0)
                                validTab[4] = 1;
                            break;

                        case 10:
                            if(player == 0)
                                validTab[2] = 1;
                            break;

                        case 5:
                        {
                            // Raises the rate by half, rounded down, e.g. 10 becomes 15. The same
                            // rate is the per-call step of queued production below.
                            int rate = playerStats[player][56];
                            playerStats[player][56] += rate >> 1;
                            break;
                        }
                        case 11:
                            if(player == 0)
                            {
                                validTab[0] = 1;
                                needsRefresh = true;
                            }
                            playerStats[player][3] += 5;
                            break;

                        case 8:
                            if(player == 0)
                                if(playerStats[0][0] >= 2)
                                    validTab[6] = 1;
                                else
                                    validTab[5] = 1;
                            break;

                        case 9:
                            playerStats[player][3] += 5;
                            if(player == 0)
                                needsRefresh = true;
                            break;

                        case 12:
                        {
                            int strength = playerStats[player][45] + playerStats[player][46];
                            playerStats[player][55] += strength;
                            // Grid slots are 4 shorts each. The slot offset goes into bits 24-31
                            // of field 3.
                            int gridBase = playerStats[player][48] << 2;
                            grid[player][gridBase + 0] = (short)offset;
                            grid[player][gridBase + 1] = 1000;
                            grid[player][gridBase + 3] = 0;
                            playerStats[player][48]++;
                            buildingData[player][3 + offset] &= 0xffffff;
                            buildingData[player][3 + offset] |= gridBase << 24;
                            break;
                        }
                        }
                    } else
                    {
                        buildingData[player][2 + offset] += 8;
                    }
                } else
                if((status & 0xff0000) != 0)
                    if((status & 0x20000000) != 0)
                    {
                        // Progress sits in bits 8-15 and advances 2048 (8 in that byte) per call.
                        // From zero it takes 31 increments and completes on the 32nd call, before
                        // any carry reaches the queue byte.
                        if((status & 0xff00) + 2048 >= 65280)
                        {
                            if(player == 0)
                            {
                                int technology = -1;
                                switch(buildingData[0][3 + offset] & 0xff)
                                {
                                case 0:
                                    if(validTab[26] == 0)
                                    {
                                        technology = 3;
                                        playerStats[0][50] += 5;
                                    } else
                                    if(validTab[24] == 0)
                                    {
                                        technology = 1;
                                        playerStats[0][50] += 5;
                                    }
                                    break;

                                case 1:
                                    if(validTab[28] == 0)
                                    {
                                        technology = 5;
                                        playerStats[0][52] += 3;
                                    } else
                                    if(validTab[32] == 0)
                                    {
                                        technology = 9;
                                        playerStats[0][51] += 3;
                                    } else
                                    if(validTab[42] == 0)
                                    {
                                        technology = 19;
                                        playerStats[0][52] += 3;
                                    } else
                                    if(validTab[41] == 0)
                                    {
                                        technology = 18;
                                        playerStats[0][51] += 3;
                                    }
                                    break;

                                case 4:
                                    if(validTab[37] == 0)
                                    {
                                        technology = 14;
                                        for(int stat = 0; stat < 13; stat++)
                                            playerStats[0][33 + stat]++;

                                    } else
                                    if(validTab[34] == 0)
                                    {
                                        technology = 11;
                                        playerStats[0][42]++;
                                        playerStats[0][45]++;
                                    } else
                                    if(validTab[33] == 0)
                                    {
                                        technology = 10;
                                        for(int stat = 0; stat < 13; stat++)
                                            playerStats[0][33 + stat]++;

                                    } else
                                    if(validTab[35] == 0)
                                    {
                                        technology = 12;
                                        playerStats[0][42]++;
                                        playerStats[0][45]++;
                                    }
                                    break;

                                case 5:
                                {
                                    technology = 6;
                                    int rate = playerStats[0][56];
                                    playerStats[0][56] += rate >> 1;
                                    break;
                                }
                                case 9:
                                    // Values 1 and 2 unlock their flag sets. handleCommand
                                    // receives the new value minus one, and no message index is
                                    // set.
                                    playerStats[0][0]++;
                                    if(playerStats[0][0] == 1)
                                    {
                                        validTab[15] = 1;
                                        validTab[16] = 1;
                                        validTab[17] = 1;
                                        validTab[18] = 1;
                                        validTab[2] = 0;
                                        validTab[3] = 1;
                                        replaceUnitType(2, 3);
                                    } else
                                    if(playerStats[0][0] == 2)
                                    {
                                        validTab[12] = 1;
                                        validTab[14] = 1;
                                        validTab[13] = 1;
                                        validTab[6] = validTab[5];
                                        validTab[5] = 0;
                                        replaceUnitType(5, 6);
                                    }
                                    needsRefresh = true;
                                    handleCommand(0, 62, playerStats[0][0] - 1);
                                    break;

                                case 6:
                                    if(validTab[27] == 0)
                                    {
                                        technology = 4;
                                        for(int stat = 0; stat < 9; stat++)
                                            playerStats[0][13 + stat]++;

                                    } else
                                    if(validTab[31] == 0)
                                    {
                                        technology = 8;
                                        for(int stat = 0; stat < 9; stat++)
                                            playerStats[0][23 + stat]++;

                                    } else
                                    if(validTab[30] == 0)
                                    {
                                        technology = 7;
                                        for(int stat = 0; stat < 9; stat++)
                                            playerStats[0][13 + stat]++;

                                    } else
                                    if(validTab[25] == 0)
                                    {
                                        technology = 2;
                                        for(int stat = 0; stat < 9; stat++)
                                            playerStats[0][23 + stat]++;

                                    } else
                                    if(validTab[23] == 0)
                                    {
                                        technology = 0;
                                        for(int stat = 0; stat < 9; stat++)
                                            playerStats[0][13 + stat]++;

                                    } else
                                    if(validTab[38] == 0)
                                    {
                                        technology = 15;
                                        validTab[8] = 1;
                                        for(int stat = 0; stat < 9; stat++)
                                            playerStats[0][23 + stat]++;

                                    }
                                    break;

                                case 12:
                                    if(validTab[36] == 0)
                                    {
                                        technology = 13;
                                        playerStats[0][47] = 0;
                                        playerStats[0][46] = 2;
                                        playerStats[0][45] = 15;
                                        playerStats[0][12] = 25;
                                        playerStats[1][12] = 25;
                                    } else
                                    if(validTab[40] == 0)
                                    {
                                        technology = 17;
                                        playerStats[0][47] = 3;
                                        playerStats[0][46] = 3;
                                        playerStats[0][45] = 20;
                                        playerStats[0][12] = 36;
                                        playerStats[1][12] = 36;
                                    } else
                                    if(validTab[43] == 0)
                                    {
                                        technology = 20;
                                        playerStats[0][47] = 2;
                                        playerStats[0][46] = 4;
                                        playerStats[0][45] = 25;
                                        playerStats[0][12] = 36;
                                        playerStats[1][12] = 36;
                                    }
                                    break;
                                }
                                if(technology >= 0)
                                {
                                    // In every branch above, the flag tested is
                                    // validTab[23 + technology], so setting it here makes the next
                                    // completion at that building type take the next upgrade in
                                    // its chain. Type 5 tests no flag and always applies.
                                    validTab[23 + technology] = 1;
                                    hintTimer = 20;
                                    TextTable textTable = new TextTable(68);
                                    hintLine2 = textTable.lookup(24);
                                    hintLine1 = textTable.lookup(technology);
                                }
                                setMode(8);
                            }
                            // Keeps only the low byte, so progress, the queue count and the mode
                            // bits are all cleared.
                            buildingData[player][2 + offset] &= 0xff;
                        } else
                        {
                            buildingData[player][2 + offset] += 2048;
                        }
                    } else
                    if((status & 0xff00) + playerStats[player][56] < 65280)
                    {
                        buildingData[player][2 + offset] += playerStats[player][56];
                    } else
                    {
                        int unitType = 0;
                        switch(buildingData[player][3 + offset] & 0xff)
                        {
                        case 11:
                            unitType = 0;
                            break;

                        case 10:
                            if(playerStats[0][0] == 0)
                                unitType = 2;
                            else
                                unitType = 3;
                            break;

                        case 8:
                            if(playerStats[0][0] >= 2)
                                unitType = 6;
                            else
                                unitType = 5;
                            break;

                        case 3:
                            unitType = 9;
                            break;

                        case 7:
                            unitType = 4;
                            break;

                        case 6:
                            unitType = 8;
                            break;

                        case 2:
                            unitType = 7;
                            break;
                        }
                        // When canAfford fails nothing changes, and the full item is tried again
                        // next call.
                        if(canAfford(player, 0, unitType))
                        {
                            int x = buildingData[player][0 + offset] >>> 8;
                            int y = buildingData[player][0 + offset] & 0xff;
                            int cellX = x + 1;
                            int cellY = y + 1;
                            int probes = 0;
                            int direction = 1;
                            int radius = 1;
                            int tries = 0;
                            boolean found = false;
                            // Search rings around the building for a free tile on the map
                            do
                            {
                                // The index is masked before the bounds check, so an off-map probe
                                // reads a wrapped tile inside the array and is then rejected. A
                                // tile counts as free when its low 12 bits are zero.
                                if((tileFlags[(cellX + (cellY << 6)) & 0xfff] & 0xfff) == 0 && ((cellX | cellY) & 0xffffffc0) == 0)
                                {
                                    found = true;
                                    break;
                                }
                                // After 9 probes on one ring, the radius grows and the
                                // direction restarts at pair 1.
                                if(++probes > 8)
                                {
                                    radius++;
                                    probes = 0;
                                    direction = 1;
                                }
                                // direction cycles 0..7 through % 8, one pair per neighbour. Each
                                // offset is scaled by the ring radius, and the very first probe
                                // is (x + 1, y + 1).
                                int pair = (direction << 1) & 0xf;
                                cellX = x + tabSequence[0 + pair] * radius;
                                cellY = y + tabSequence[0 + pair + 1] * radius;
                                direction = (direction + 1) % 8;
                            } while(tries++ < 64);
                            // No free tile was found in 65 probes, so this building is passed
                            // over this call. Progress and queue stay as they are, so the spawn is
                            // retried next call.
                            if(!found)
                            {
                                offset += 4;
                                continue;
                            }
                            // This is the queue count in bits 16-23 after releasing one item,
                            // already shifted into place.
                            int queued = (status & 0xff0000) - 0x10000;
                            if(player == 0)
                            {
                                hintTimer = 20;
                                TextTable textTable = new TextTable(66);
                                hintLine2 = textTable.lookup(unitType);
                                hintLine1 = textTable.lookup(10);
                            }
                            if(placeUnit(player, unitType, cellX, cellY, true))
                            {
                                playerStats[player][49]--;
                                // Unit types 0 and 1 both decrement playerStats[i][66].
                                if(--unitType < 0)
                                    unitType = 0;
                                playerStats[player][66 + unitType]--;
                                // Progress and queue are cleared, then the reduced count is
                                // restored. With none left, the building goes idle.
                                if(queued == 0)
                                {
                                    buildingData[player][2 + offset] &= ~0xffff00;
                                } else
                                {
                                    buildingData[player][2 + offset] &= ~0xffff00;
                                    buildingData[player][2 + offset] |= queued;
                                }
                            } else
                            {
                                // Placement failed, so progress and the whole queue are dropped,
                                // not just one item.
                                buildingData[player][2 + offset] &= ~0xffff00;
                                buildingData[player][2 + offset] &= ~0xff0000;
                            }
                            if(player == 0)
                                setMode(8);
                        }
                    }
                offset += 4;
            }

        }

    }

    private void drawUnitFrame(Graphics g, int unit, int x, int y, int direction, int variant, int state)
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
        drawSpriteClipped(g, 22 + unit, x, y, frame, 0, w, type, variant, state);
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

    /**
     * Two passes over the same staggered rows: first the ground and the upper cursor half, then
     * objects and the lower half. This way every object overlaps all the ground.
     */
    private void paintTerrain(Graphics g) {
        // Color of the tile cursor, green while a building is being placed
        int cursorColor = 16711680;
        if (cursorMode == 1) {
            cursorColor = 65280;
        }

        // Clear the paint buffer to black
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Draw diamond shaped blocks for terrain
        int tileLimit = visibleRows;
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
        int colorY = 32;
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
            for (int col = visibleCols; (col--) > 0;) {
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
                currentX -= visibleCols;
                currentY += visibleCols + 1;
            } else {
                colorY = 0;
                currentX -= visibleCols - 1;
                currentY += visibleCols;
            }
            // Rows are 16 apart, half the 32-pixel diamond height, because of the stagger.
            diamondY += 16;
        }

        // Upper half of the tile cursor
        if (centerTile >= 0) {
            // While a building is being placed, a tile with the sign bit set gets no cursor.
            if (cursorMode != 1 || tileFlags[centerTile] >= 0) {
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
        int limitCY = visibleRows;
        while (limitCY-- > 0) {
            int drawX = startCX - colorCY;
            for (int limitCX = visibleCols; (limitCX--) > 0;) {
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
                                    if ((unitData[p][(unitTile << 3) + 7] & 0xf) == 1) {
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
                    if (currentBuildPos == centerTile && (cursorMode != 1 || tileFlags[centerTile] >= 0)) {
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
                tileCX -= visibleCols;
                tileCY += visibleCols + 1;
            } else {
                colorCY = 0;
                tileCX -= visibleCols - 1;
                tileCY += visibleCols;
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
            frame = spriteInfo[((extraInfo & 0xff) << 2) + 3] + 33;
        } else {
            frame = spriteInfo[((extraInfo & 0xff) << 2) + 3] + 33;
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
                drawProjectile(g, x, y - 32, x + lineX, y + lineY, grid[player][frontTile + 3], lineColor);
            } else {
                drawProjectile(g, x, y - 32, x + lineX, y + lineY, grid[player][frontTile + 3], lineColor);
                drawSprite(g, frame, x, y, flags);
            }
        } else {
            drawSprite(g, frame, x, y, flags);
        }

        // Health or progress bar with counter
        if ((building & ~0xffff) != 0 || (building & 0x80000000) != 0) {
            // spriteOffsets holds two bytes per frame, the second being the height. The bar sits 5
            // pixels above the sprite top.
            int barY = y - spriteOffsets[(frame << 1) + 1];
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
                    g.drawString(others, x - textWidth(others) - 4, barY - (lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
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
                    direction = -MediaManager.abs(MediaManager.cosine((facing & 7) << 7) >> 14);
                    drawMode = 4;
                    break;
                }
                drawMode = 3;
                break;
            case 2:
                direction = -MediaManager.abs(MediaManager.cosine((facing & 7) << 7) >> 14);
                drawMode = 2;
                break;
            case 4:
                direction = -MediaManager.abs(MediaManager.cosine((facing & 7) << 7) >> 14);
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
            unitFrame = frameCount & 1;
        }

        int offsetXY = direction * tabSequence[sB++];
        int offsetYX = direction * tabSequence[sB];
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
                        int iconY = 12 * tabSequence[sB--];
                        drawIcon(g, x - 12 * tabSequence[sB] - 8, y - iconY - 8, icon, mirror);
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
                        drawProjectile(g, x, y - 4, x + lineX, y + lineY, facing, 1);
                    } else {
                        drawProjectile(g, x, y - 4, x + lineX, y + lineY, facing, 0);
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
            drawSpriteClipped(g, 9, barX - 20, barY - 9, 0, iconRow, 16, 16, 0, 0);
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
                if (selectionRecord == -1) {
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
    private boolean stepUnit(int player, int unit) {
        // Callers pass a unit number; it becomes a record offset here. Returns true only when the
        // unit moved one tile. It returns false when the unit is already at its target, when the
        // target itself is blocked, or when the direct step and all seven detours are blocked.
        unit = unit << 3;

        short currentPos = unitData[player][unit + 0];
        short targetPos;
        // No move when the unit already stands on its target
        if ((targetPos = unitData[player][unit + 2]) == currentPos) {
            return false;
        }

        short lastPos = unitData[player][unit + 1];
        int sourceY = currentPos & 0xff;
        int sourceX = currentPos >>> 8;
        short occupant = (short) (tileFlags[sourceX + (sourceY << 6)] & 0xfff);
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
        int error = unitData[player][unit + 3] >> 8;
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

        unitData[player][unit + 3] &= 0xff;
        // A negative error sign-extends when shifted, but its low eight bits are zero, so the OR
        // cannot disturb the unit type.
        unitData[player][unit + 3] |= nextError << 8;

        // Is the next tile obstructed or the tile just left
        int nextPos = (sourceX << 8) + sourceY;
        // Refusing the tile just left keeps a unit from bouncing between two tiles beside an
        // obstacle.
        if ((tileFlags[sourceX + (sourceY << 6)] & 0xfff) != 0 || nextPos == lastPos) {
            unitData[player][unit + 3] &= 0xff;

            // The blocked tile is the target: stop here
            if (nextPos == unitData[player][unit + 2]) {
                short previous = unitData[player][unit + 0];
                unitData[player][unit + 1] = previous;
                unitData[player][unit + 0] = (short) nextPos;
                setDirection(player, unit >> 3);
                unitData[player][unit + 6] &= 0xff;
                unitData[player][unit + 2] = previous;
                unitData[player][unit + 0] = previous;
                updateUnitOrder(player, unit, sourceX, sourceY);
                return false;
            }

            // Test neighbouring tiles for an unobstructed step
            int path = ((unitData[player][unit + 6] & 0xff) << 3) + 16;
            sourceX = startX;
            sourceY = startY;

            int i;
            for (i = 0; i < 7; i++) {
                byte newPos = tabSequence[path++];
                int indexX = sourceX + tabSequence[newPos];
                int indexY = sourceY + tabSequence[newPos + 1];

                if (((indexX | indexY) & ~0x3f) == 0
                        && (tileFlags[indexX + (indexY << 6)] & 0xfff) == 0
                        && (indexX << 8 | indexY) != lastPos) {
                    sourceX = indexX;
                    sourceY = indexY;
                    unitData[player][unit + 3] &= 0xff;
                    // Setting i to 10 ends the loop with i at 11, so i == 7 below means every
                    // candidate failed.
                    i = 10;
                }
            }

            // None of the adjacent tiles are free
            if (i == 7) {
                unitData[player][unit + 6] &= 0xff;
                return false;
            }
        }

        int newX = sourceX & 0x3f;
        int newY = sourceY & 0x3f;

        // The low twelve occupant bits travel with the unit. They are cleared on the tile left and
        // copied onto the new tile, whose upper bits stay.
        tileFlags[startX + (startY << 6)] &= ~0xfff;
        tileFlags[newX + (newY << 6)] = (short) (tileFlags[newX + (newY << 6)] & ~0xfff | occupant);

        // Apply changes to the unit's position
        unitData[player][unit + 1] = unitData[player][unit + 0];
        unitData[player][unit + 0] = (short) (newX << 8 | newY);
        return true;
    }

    /**
     * Calculate which direction the unit is drawn in given its previous
     * tile position
     */
    private void setDirection(int player, int unit) {
        unit = unit << 3;
        int xTile = (unitData[player][unit + 0] & 0xff00) >>> 8;
        int yTile = unitData[player][unit + 0] & 0xff;
        // Step from the current to the previous tile, packed as two signed bytes
        int dx = ((((unitData[player][unit + 1] & 0xff00) >>> 8) - xTile) << 8 & 0xff00)
                | ((unitData[player][unit + 1] & 0xff) - yTile & 0xff);

        int newDirection = 0;
        switch (dx) {
            case 1:
                newDirection = 2;
                unitData[player][unit + 4] |= 0x2000;
                unitData[player][unit + 4] |= 0x4000;
                break;
            case 255:
                newDirection = 6;
                unitData[player][unit + 4] &= 0xdfff;
                unitData[player][unit + 4] &= 0xbfff;
                break;
            case 256:
                newDirection = 0;
                unitData[player][unit + 4] |= 0x2000;
                unitData[player][unit + 4] &= 0xbfff;
                break;
            case 257:
                newDirection = 1;
                unitData[player][unit + 4] |= 0x2000;
                break;
            case 511:
                newDirection = 7;
                unitData[player][unit + 4] &= 0xbfff;
                break;
            case 65280:
                newDirection = 4;
                unitData[player][unit + 4] &= 0xdfff;
                unitData[player][unit + 4] |= 0x4000;
                break;
            case 65281:
                newDirection = 3;
                unitData[player][unit + 4] |= 0x4000;
                break;
            case 65535:
                newDirection = 5;
                unitData[player][unit + 4] &= 0xdfff;
                break;
            default:
                break;
        }

        // The high byte becomes 15; stepUnit clears it right after this call.
        unitData[player][unit + 6] = (short) (newDirection | 0xf00);
    }

    /**
     * Set the facing flags from the unit's current and target position
     */
    private void updateFacing(int player, int unit, int stopX, int stopY) {
        // Here unit must already be a record offset (number times 8), unlike setDirection. Scaling
        // by 181 never changes a sign, so only the direction of the offset counts. A zero diff or
        // sum leaves its flag as it was.
        int xIndex = (unitData[player][unit + 0] & 0xff00) >>> 8;
        int yIndex = unitData[player][unit + 0] & 0xff;
        int deltax = (stopX - xIndex) * 181;
        int deltay = (stopY - yIndex) * 181;
        int diff = deltax - deltay;
        int sum = deltay + deltax;

        if (diff > 0) {
            unitData[player][unit + 4] |= 0x4000;
        } else if (diff < 0) {
            unitData[player][unit + 4] &= 0xbfff;
        }

        if (sum < 0) {
            unitData[player][unit + 4] |= 0x2000;
            return;
        }
        if (sum > 0) {
            unitData[player][unit + 4] &= 0xdfff;
        }
    }

    private void handleKey() {
        boolean complete = false;
        boolean enable = false;
        // 1000 masks to 232 below, which leaves the cursor alone unless itemCount exceeds 232.
        int index = 1000;

        switch (keyAction) {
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
            tickerScroll = 40;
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
                if (playerStats[0][2] + playerStats[0][49] < playerStats[0][3] && canAfford(0, 0, menuItems[lastSelect])) {
                    claimUnit(0, menuItems[lastSelect]);
                    return;
                }
                break;
            case 1:
                {
                    int buildingType;
                    // Only the type to place is capped at 12; canAfford still receives the full cost.
                    if ((buildingType = menuItems[lastSelect]) > 12) {
                        buildingType = 12;
                    }
                    // Start the ring effect at the cursor
                    if (canAfford(0, 1, menuItems[lastSelect])) {
                        cursorMode = 1;
                        placementType = buildingType;
                        // Adding the view offset puts the ring centre in the same space as viewX
                        // and viewY.
                        effectX = viewX + cursorX;
                        effectY = viewY + cursorY;
                        effectHeight = screenHeight;
                        effectTimer = 8;
                        return;
                    }
                    break;
                }
            case 2:
                if (canAfford(0, 2, menuItems[lastSelect])) {
                    // 0x20000000 hides the count and picks the magenta bar. Bit 16 makes the count
                    // nonzero so bits 8-15 are read as progress, and those are cleared to start at
                    // zero.
                    buildingData[0][focusBuilding + 2] |= 0x20000000;
                    buildingData[0][focusBuilding + 2] |= 0x10000;
                    buildingData[0][focusBuilding + 2] &= ~0xff00;
                    deductCost(0, 2, menuItems[lastSelect]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * With the panel closed everything is allowed. Each category reads validTab at its own offset:
     * 0, 10 or 23, plus id.
     */
    private boolean isUnlocked(int id) {
        if (!panelOpen) return true;
        switch (actionCategory) {
            case 0:
                if (validTab[id + 0] == 0) return false;
                // Entry 9 of category 0 stays locked while stats 74 and 65 sum above zero.
                if (id == 9 && playerStats[0][74] + playerStats[0][65] > 0) return false;
                break;

            case 1:
                if (validTab[id + 10] == 0) return false;
                switch (id) {
                    case 1:
                        // These are caps on owner 0 records, busy ones included: 2 of type 1, 4 of
                        // type 11, 5 of type 12.
                        if (countBuildings(0, 1, false) >= 2) return false;
                        break;
                    case 11:
                        if (countBuildings(0, 11, false) >= 4) return false;
                        break;
                    case 12:
                        if (countBuildings(0, 12, false) >= 5) return false;
                        break;
                }
                break;

            case 2:
                if (validTab[id + 23] == 0) return false;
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

    private int countBuildings(int owner, int buildingType, boolean finishedOnly) {
        int count = 0;
        int stride = 0;
        int total = playerStats[owner][4];
        for (int i = 0; i < total; i++) {
            if ((buildingData[owner][stride + 3] & 255) == buildingType) {
                if (finishedOnly) {
                    // With finishedOnly, only buildings with bit 30 (under construction) clear are
                    // counted.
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
                            if (owner == 1) amount = aiGatherScale;
                            // amount is 8.8 fixed point, with 256 meaning one load. At rate 384
                            // the stock grows by (256*384)>>8 = 384. Owner 1 scales by aiGatherScale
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

    private void replaceUnitType(int oldType, int newType) {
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
                this.drawSpriteClipped(g, 6, x, y, 0, 34, stride, 4, centered, 0);
                break;
            case 2:
                this.drawSpriteClipped(g, 6, x, y, 0, 16, stride, 18, centered, 0);
                break;
            case 1:
                this.drawSpriteClipped(g, 6, x, y, 0, 2, stride, 14, centered, 0);
                break;
            case 0:
                this.drawSpriteClipped(g, 6, x, y, 0, 0, stride, 2, centered, 0);
                break;
        }
    }

    private void updateFog() {
        for (int i = 0; i < playerStats[0][2]; i++) {
            clearTileFlags(0, i);
        }
        int count = playerStats[0][4];
        if (count > 0) {
            int time;
            // clearTileFlags runs for every owner 0 unit first. Then one building per frame,
            // chosen round-robin, marks its circle.
            int stride = (time = (this.frameCount % count)) << 2;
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
                    removeBuilding(enemyOwner, tileFlags[targetIdx] & 255);
                    unitData[owner][unitIdx + 7] = 0;
                } else {
                    buildingData[enemyOwner][buildingIdx + 2] &= -256;
                    buildingData[enemyOwner][buildingIdx + 2] |= (newHp | 0x80000000 | 268435456);
                }
                if (enemyOwner == 0) {
                    showHint();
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
                    removeUnit(enemyOwner, tileFlags[targetIdx] & 255);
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
            int time = this.frameCount;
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
        // Modes 7 and 8 are accepted only when nextScreen already equals currentScreen and
        // currentScreen is not 1. A refusal leaves nextScreen unchanged.
        if ((this.nextScreen != currentScreen) && (newMode == 8)) {
            return false;
        }
        if ((this.nextScreen != currentScreen) && (newMode == 7)) {
            return false;
        }
        if (((newMode == 7) || (newMode == 8)) && currentScreen == 1) {
            return false;
        }
        this.nextScreen = newMode;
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
                int stride = (time = (this.frameCount % count)) << 2;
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
                                        removeUnit(enemyOwner, tileFlags[tile] & 255);
                                        grid[owner][stride + 1] = 1000;
                                        buildingData[owner][grid[owner][stride + 0] + 3] &= ~0xffff00;
                                    } else {
                                        unitData[enemyOwner][uIdx + 4] &= -256;
                                        unitData[enemyOwner][uIdx + 4] |= (newHp | 4096);
                                        if (enemyOwner == 0) {
                                            // Owner 0 units turn on the shooter only when they
                                            // stand on their slot 2 cell and are not engaged.
                                            // Owner 1 units turn whenever they are not engaged.
                                            if (unitData[enemyOwner][uIdx + 2] == unitData[enemyOwner][uIdx + 0] && (unitData[enemyOwner][uIdx + 7] & 15) != 1) {
                                                unitData[enemyOwner][uIdx + 2] = (short) buildingData[owner][grid[owner][stride + 0] + 0];
                                            }
                                        } else if ((unitData[enemyOwner][uIdx + 7] & 15) != 1) {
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

    private static void drawProjectile(final Graphics g, final int sx, final int sy, final int ex, final int ey, int step, final int lineType) {
        // Step wraps into 0..15. The point reaches the end cell near step 13, since 20*13/256 is
        // about 1.
        step &= 15;
        final int dx = (ex - sx) * 20;
        final int dy = (ey - sy) * 20;
        // current and previous point along the line, lifted into an arc
        int x1 = (dx * step >> 8) + sx;
        int y1 = sy + (dy * step - (MediaManager.sine((step << 6) + 64) >> 4) >> 8);
        // At step 0 both points are equal, so nothing is drawn.
        if (--step < 0) {
            step = 0;
        }
        int x2 = (dx * step >> 8) + sx;
        int y2 = sy + (dy * step - (MediaManager.sine((step << 6) + 64) >> 4) >> 8);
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
                aiAttackMode = 0;
                // Attack mode 2 is chosen when the enemy's strength is under 1.25 times ours and
                // ours reaches minAttackStrength. With ours at 40, the enemy must be below 50.
                if (enemyStrength < ownStrength + (ownStrength >> 2) && ownStrength >= this.minAttackStrength) {
                    aiAttackMode = 2;
                } else if (bestDistance <= this.attackDistanceSq) {
                    aiAttackMode = 1;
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
                    this.playerStats[1][54] = bestDistance & 16777215 | scanIndex + 1 << 24;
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
                findBuildTarget();

                // The counter is reset only on success, so an unaffordable build is retried on the
                // next tick.
                if (placeBuildTarget()) {
                        cycleCounter = 0;
                }
            }

            // issueCommand runs only after the slow counter passes its threshold. frame % 10 picks
            // a unit type from 0 to 9.
            if (slowCounter++ >= slowThreshold && issueCommand(frameCount % 10)) {
                slowCounter = 0;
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
                    unitData[1][offset + 2] = this.findNearestTile(unitData[1][offset + 0], this.getDominance(1));

            offset += 8;
        } while (--count > 0);

        if (!autoPlay) return;

        offset = 0;
        short primaryTarget = -1;
        short secondaryTarget = -1;
        
        primaryTarget = secondaryTarget = -1;
        count = playerStats[1][2];
        int secondaryEnd = count;
        int primaryEnd = 0;

        switch (aiAttackMode) {
            case 1:
                if (playerStats[1][8] != -1) {
                    // The target is jittered around the enemy base by frame: y moves by 0 or 1 and
                    // x by -2 to 1. Frame 5 gives x-1, y+1, spreading attackers over neighbouring
                    // tiles.
                    primaryTarget = (short) (playerStats[0][8] + (frameCount & 1) + ((frameCount & 3) - 2 << 8));
                    secondaryTarget = (short) playerStats[1][53];
                    secondaryEnd >>= 3;
                    primaryEnd = count - secondaryEnd;
                }
                break;
            case 2:
                if (playerStats[0][8] != -1) {
                    primaryTarget = (short) (playerStats[0][8] + (frameCount & 1) + ((frameCount & 3) - 2 << 8));
                    secondaryEnd >>= 2;
                    primaryEnd = count - secondaryEnd;
                }
                break;
        }
        
        if (aiAttackMode != 0) {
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
                for (int j = primaryEnd; j < count; j++) {
                    if ((unitData[1][offset + 3] & 255) >= 2 && (unitData[1][offset + 7] & 15) != 1) unitData[1][offset + 2] = secondaryTarget;
                    offset += 8;
                }
            }

            // Cleared so that orders go out once per attack decision.
            aiAttackMode = 0;
        }
    }

    /**
     * Places the picked building on a free cell near the player's position when it can be
     * afforded.
     */
    private boolean placeBuildTarget() {
        int target;
        // Returns true when there is nothing to build or no base position, so the caller resets
        // its counter. Returns false only when the build is unaffordable.
        if (buildTarget == -1) return true;
        if (!canAfford(1, 1, buildTarget)) return false;
        if ((target = playerStats[1][8]) == -1) return true;
        target = findFreeCell(target);
        placeBuilding(1, buildTarget, target >>> 8, target & 255, 1073741824, false);
        return true;
    }

    /**
     * Picks the next entry of the build order whose building count is still below its target.
     */
    private void findBuildTarget() {
        // The build order holds pairs of building type and wanted count, scanned from
        // buildOrderStart until a negative type.
        int i = buildOrderStart;
        for (; buildOrder[i] >= 0; i += 2)
            if (countBuildings(1, buildOrder[i], false) < buildOrder[i + 1]) {
                buildTarget = buildOrder[i];
                return;
            }

        // A -1 terminator closes a stage, and later scans start after it. Any other negative value
        // keeps later scans at this stage.
        if (buildOrder[i] == -1) buildOrderStart = i + 1;
        buildTarget = -1;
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
                    if (((x | y) >= 0) && x < mapWidth && y < mapHeight) {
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
                tile = cachedTreeTile;
                break;
            case 2:
                tile = cachedGoldTile;
                break;
            case 3:
                tile = cachedStoneTile;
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
                                cachedTreeTile = tile;
                                break;
                            case 2:
                                cachedGoldTile = tile;
                                break;
                            case 3:
                                cachedStoneTile = tile;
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
        if (unitType == 8 && countBuildings(1, 3, true) == 0) return false;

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
            titleStyle = target;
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

            playSound(132 + mode, false);
            loadSettings();

            switch (gameType) {
                default:
                    break;
                case 0:
                    // Packs rngState1 high and rngState2 low: 12 << 8 | 45 = 3117, written as two
                    // bytes at offset 31.
                    writeLittleEndian(31, 2, rngState1 << 8 | rngState2);
                    currentScreen = 12;
                    menuState = 1;
                    break;
                case 16:
                    if (mode == 0) if (tutorialProgress == focusIndex) {
                        if (tutorialProgress < 2) {
                            tutorialProgress++;
                            menuState = 11;
                        } else {
                            commandMode = 2;
                            menuState = 1;
                        }
                    }
                    currentScreen = 4;
                    break;
                case 32:
                    if (campaignProgress < 6) {
                        if (mode == 0 && campaignProgress < focusIndex + 1) campaignProgress = focusIndex + 1;
                        menuState = 12;
                    } else {
                        menuState = 1;
                    }

                    int score = playerStats[0][90] * 3 + playerStats[1][87] * 124 + playerStats[0][86] * 421 - playerStats[0][87] * 9 - playerStats[1][86] * 12;
                    // A new best score per focusIndex is kept and written as four bytes at offset
                    // focusIndex * 4.
                    if (savedValues[focusIndex] < score) {
                        savedValues[focusIndex] = score;
                        writeLittleEndian(0 + (focusIndex << 2), 4, score);
                        saveSettings();
                    }
                    currentScreen = 12;
                    break;
            }

            if (mode == 0) {
                // tutorialProgress and campaignProgress share one byte as nibbles, so both must stay below 16.
                writeLittleEndian(28, 1, tutorialProgress << 4 | campaignProgress);
                saveSettings();
            }
        }
    }

    /**
     * Draws two shrinking diamond outlines around the effect centre.
     */
    private void drawRings(Graphics g) {
        int x = effectX - viewX;
        int y = effectY - viewY;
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
        while (triggerScript[i] != 127) {
            blockStart = i;
            if (triggerScript[i] < 0) {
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
        switch (triggerScript[position++]) {
            case 1: {
                int negate = triggerScript[position++] & 255;
                int player = triggerScript[position++] & 255;
                int unit = triggerScript[position++] & 255;
                int areaX = triggerScript[position++] & 255;
                int areaY = triggerScript[position++] & 255;
                int areaWidth = triggerScript[position++] & 255;
                int areaHeight = triggerScript[position++] & 255;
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
                int counter = triggerScript[position++];
                int threshold = triggerScript[position++] & 255;
                if (threshold * 10 <= counters[counter]) return position;
                break;
            }
            case 3:
                if (triggerScript[position++] == currentScreen) return position;
                break;
            case 4: {
                int negate = triggerScript[position++] & 255;
                int player = triggerScript[position++] & 255;
                int move = (triggerScript[position++] & 255) << 8;
                int type = triggerScript[position++];
                int color = triggerScript[position++];
                if (negate == 1) position = -position;
                if (selectionPlayer != player) return -position;
                if (selectionRecord != color) return -position;
                if (selectionKind != move) return -position;
                // Type -1 matches any selection type.
                if (type != -1 && selectionType != type) return -position;

                return position;
            }
            case 5: {
                int cmd = triggerScript[position++] & 255;
                int key = triggerScript[position++] & 255;
                byte expected = triggerScript[position++];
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
                int index = triggerScript[position++] & 255;
                int value = triggerScript[position++] & 255;
                if (validTab[index] == value) return position;
                break;
            }
            case 7: {
                int player = triggerScript[position++] & 255;
                int stat = triggerScript[position++] & 255;
                int op = triggerScript[position++] & 255;
                int value = triggerScript[position++] & 255;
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
            switch (triggerScript[i++]) {
                case 0: {
                    int target = triggerScript[i++] & 255;
                    int mode = triggerScript[i++] & 255;
                    handleCommand(target, missionTextTable, mode);
                    break;
                }
                case 1: {
                    int block = advanceScript(triggerScript[i++] & 255);
                    // Enables a block by making its opcode positive.
                    if (triggerScript[block] < 0) triggerScript[block] = (byte) (-triggerScript[block]);
                    break;
                }
                case 2: {
                    byte blockIndex = triggerScript[i++];
                    int block = blockStart;
                    // A negative index disables the block that is running now.
                    if (blockIndex >= 0) block = advanceScript(blockIndex);
                    if (triggerScript[block] > 0) triggerScript[block] = (byte) (-triggerScript[block]);
                    break;
                }
                case 3: {
                    byte counter = triggerScript[i++];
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
                    int first = triggerScript[i++] & 255;
                    int second = triggerScript[i++] & 255;
                    int third = triggerScript[i++] & 255;
                    int fourth = triggerScript[i++] & 255;
                    placeUnit(first, second, third, fourth, false);
                    break;
                }
                case 7: {
                    int player = triggerScript[i] & 255;
                    ++i;
                    byte selector = triggerScript[i];
                    ++i;
                    int x = triggerScript[i] & 255;
                    ++i;
                    int y = triggerScript[i] & 255;
                    ++i;
                    int offset = 0;
                    // Selector -1 moves units of types 0 and 1. Another negative value moves units
                    // of type -selector, and non-negative values go to moveUnit.
                    if (selector == -1) {
                        for (int n = 0; n < playerStats[player][2]; ++n) {
                            if ((unitData[player][offset + 3] & 255) < 2) {
                                unitData[player][offset + 2] = (short) ((x << 8 | y) & '\uffff');
                            }

                            offset += 8;
                        }
                    } else {
                        if (selector >= 0) {
                            moveUnit(player, i << 3);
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
                    byte player = triggerScript[i++];
                    int stat = triggerScript[i++] & 255;
                    byte value = triggerScript[i++];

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
                    int index = triggerScript[i++] & 255;
                    int value = triggerScript[i++] & 255;
                    validTab[index] = (byte) value;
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
        if ((opcode = triggerScript[position++]) < 0) opcode = -opcode;

        switch (opcode) {
            case 1:
                position += 7;
                break;
            case 2:
            case 6:
                position += 2;
                break;
            case 3:
                position += 1;
                break;
            case 4:
                position += 5;
                break;
            case 5:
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
            switch (triggerScript[offset++]) {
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
                renderFrame(g);
            } else {
                renderFrame(backGraphics);
                // Anchor 20 is TOP | LEFT.
                g.drawImage(backBuffer, 0, 0, 20);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        mapKeyCode(keyCode);
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        clearKeys();
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void hideNotify() {
        enterPause();
    }

    public final void showNotify() {
        requestPause();
    }

    public final void sizeChanged(int w, int h) {
        applySize(w, h);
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

                this.owner.exitIfRequested();
                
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
