package unnamed;

import CyteVia.CyteVia_2;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//此处为游戏的主类 用来更新游戏状况 包括渲染 音乐等
//自定义的画布类 负责游戏渲染 处理输入事件
public final class GameCanvas extends FullCanvas implements CommandListener {
    public CyteVia_2 engine;
    public int lastHintFrame;
    public boolean showLeftArrow = false;
    public boolean showRightArrow = false;
    public boolean exitRequested = false;
    public int[] savedValues;
    public String[] textLines;
    public String tickerText;
    public byte subState = 0;
    public int lineHeight;
    public int textBoxHeight;
    public int textOffsetY;
    public Font font;
    public int unitScale = 256;
    public short unitCount;
    public short buildingCount;
    public short effectCount;
    public short[][] unitTable;
    public int[][] unitState;
    public short[][] buildingTable;
    public short[] mapTiles;
    public int[][] playerStats;
    public int currentScreen;
    public int nextScreen;
    public int loadStep;
    public boolean dragging;
    public int pauseTimer;
    public int tickerScroll;
    public int cursorX;
    public int cursorY;
    public int selectedIndex;
    public int scrollIndex;
    public int[] playerValues;
    public int screenWidth;
    public int screenHeight;
    public boolean vibrationEnabled = true;
    public int difficultySetting;
    public int speedSetting;
    public int frameCount;
    public boolean lowMemory;
    public boolean awaitingMemory;
    public int mapWidth = 64;
    public int mapHeight = 64;
    public int tileIndex;
    public int[] tileBuffer;
    public byte[] byteBuffer;
    public int hintTimer;
    public String hintLine1;
    public String hintLine2;
    public int viewX;
    public int viewY;
    public boolean scrolling;
    public boolean selecting;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    public boolean pausePending;
    public int tickerMode;
    public int menuValue;
    public int[] menuItems;
    public int menuCursor;
    public int menuTop;
    public int menuCount;
    public byte[] terrainLayer;
    public byte[] objectLayer;
    public int unitIndex;
    public int targetIndex;
    public int targetX;
    public int targetY;
    public int selectionX;
    public int selectionY;
    public int selectionWidth;
    public int selectionHeight;
    public int actionType;
    public String[] menuLines;
    public int scrollX;
    public int scrollY;
    public int mapOffsetX;
    public int mapOffsetY;
    public int tileX;
    public int tileY;
    public int focusX;
    public int focusY;
    public int viewOriginX;
    public int viewOriginY;
    public int visibleCols;
    public int visibleRows;
    public int markerX;
    public int markerY;
    public int cursorRow;
    public int cursorCol;
    public int cursorFrame;
    public int cursorTile;
    public int cursorMode;
    public int cursorRange;
    public Graphics graphics;
    public byte[] spriteTable;
    public byte[] spriteOffsets;
    public Image[] imageCache;
    public byte[] spriteInfo;
    public byte[] saveData;
    public int keyMapSize;
    public byte[] keyMap;
    public int keyAction;
    public int lastKeyAction;
    public int pendingKeyAction;
    public String statusText;
    public int tickerY;
    public int soundId;
    public boolean soundLoop;
    public String pauseText = "\u6682\u505c\u4e2d";
    public String resumeHint;
    public byte[] menuData;
    public int menuId;
    public int menuSelection;
    public int menuLength;
    public int menuDataOffset;
    public int menuX;
    public int menuY;
    public int menuWidth;
    public int menuHeight;
    private long splashStartTime;
    public TerrainGenerator renderer;
    public int foodAmount;
    public int woodAmount;
    public int goldAmount;
    public int stoneAmount;
    public int populationCount;
    public int populationLimit;
    public int keyRepeat;
    public static int getScreenWidth = 12;
    public static int getScreenHeight = 45;
    public int selectionStartX;
    public int selectionStartY;
    public boolean redrawAll = true;
    public int animationFrame;
    public int animationTimer = 0;
    public int scriptIndex;
    public int scriptTimer;
    public int scriptX;
    public int scriptY;
    public int scriptTarget;
    public int scriptState;
    public int scriptWait;
    public int scriptStep;
    public byte[] scriptSequence = {11, 2, 10, 1, 12, 2, -1, 11, 3, 12, 5, 6, 1, 7, 1, 5, 1, 10, 1, -1, 11, 5, 12, 5, 8, 1, 7, 1,
            10, 1, 2, 1, -1, 11, 5, 8, 1, 12, 5, 7, 1, 3, 1, 2, 1, 10, 1, 10, 1, -2};
    public int messageX;
    public int messageY;
    public int messageWidth;
    public int messageHeight;
    public byte[] messageData;
    public int[] keyStates;
    public static Canvas instance;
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
        spriteTable = null;
        spriteOffsets = null;
        imageCache = null;
        spriteInfo = null;
        spriteTable = ResourceLoader.load(102);
        spriteOffsets = ResourceLoader.load(100);
        imageCache = new Image[67];
        spriteInfo = ResourceLoader.load(101);
    }

    public final void releaseImages() {
        // All 67 slots and the shared Graphics are released so the collector can reclaim them, and
        // getSprite reloads on demand.
        for (int i = 0; i < 67; i++) {
            imageCache[i] = null;
        }
        graphics = null;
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
        graphics = imageCache[index].getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        return imageCache[index];
    }

    private static Image loadImage(int resourceId, int offset, int variant) {
        Image image = null;
        // Resources 12, 13 and 14 come from PNG files rather than packed data, and 13 uses a
        // different file name. A load failure returns null.
        if (resourceId != 12 && resourceId != 13 && resourceId != 14) {
            image = MediaManager.decodeImage(ResourceLoader.load(resourceId), offset, variant);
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
        // When menuId is 3, the requested sprite is ignored. The whole screen is filled white and
        // a fixed image is centred, anchor 3 being horizontal and vertical centre.
        if (menuId != 3) {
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
            graphics.drawImage(image, screenWidth / 2, screenHeight / 2, 3);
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
                ResourceLoader.drawRegion(graphics, image, srcX, srcY, width, height, mirrored, drawX, drawY, 0);
                return;
            }
            for (int column = 0; column < width; column++) {
                ResourceLoader.drawRegion(graphics, image, srcX + width - 1 - column, srcY, 1, height, 0, drawX + column, drawY, 0);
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
        MediaManager.reset();
        keyAction = 0;
        loadKeyMap(129);
        saveData = null;
        // A fresh 314-byte zeroed buffer is what loadSettings writes as record 1 when the store is
        // empty. Otherwise it is replaced by the stored record.
        saveData = new byte[314];
        loadSettings();
        loadSpriteTables();
        playerStats = new int[2][91];
        unitTable = new short[2][208];
        unitState = new int[2][88];
        buildingTable = new short[2][20];
        // 4096 entries is one per tile of the default 64x64 map.
        mapTiles = new short[4096];
        font = Font.getFont(0, 0, 8);
        lineHeight = 14;
        textOffsetY = 0;
        // Ticker and text boxes are one pixel taller than the font.
        textBoxHeight = font.getHeight() - 2 + 3;
        setScreenSize(getWidth(), getHeight());
        menuData = ResourceLoader.load(117);
        nextScreen = 4;
        menuId = 2;
        frameCount = 0;
        savedValues = new int[7];
        playerValues = new int[7];
        keyStates = new int[4];
        loadSettings();
        //第28字节高4位与低4位分别保存两项设置
        int packedSettings = readSaveValue(28, 1);
        speedSetting = packedSettings >> 4;
        difficultySetting = packedSettings & 0xf;
        // In both flags a zero byte means enabled, so an empty or new save has vibration and sound
        // on.
        if (saveData[29] == 0) {
            vibrationEnabled = true;
        } else {
            vibrationEnabled = false;
        }
        if (saveData[30] == 0) {
            MediaManager.soundEnabled = true;
        } else {
            MediaManager.soundEnabled = false;
        }
        // Seven 4-byte values occupy bytes 0 through 27, just before the packed settings byte.
        for (int i = 0; i < 7; i++) {
            savedValues[i] = readSaveValue(0 + (i << 2), 4);
        }
        tickerScroll = 0;
        return -1;
    }

    public final void resumeGame() {
        setScreenSize(getWidth(), getHeight());
        startTimer(40, 1);
    }

    public final void pauseGame() {
        halt();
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
        lastKeyAction = pendingKeyAction;
    }

    private void clearKeys() {
        keyAction = 0;
        keyRepeat = 0;
        pendingKeyAction = 0;
        lastKeyAction = 0;
    }

    private synchronized void requestPause() {
        // Pause requests in the first 20 frames are ignored.
        if (frameCount < 20) {
            return;
        }
        pauseTimer = 0;
        pausePending = true;
        resumeHint = new TextBundle(99).get(8);
    }

    private synchronized void enterPause() {
        if (frameCount < 20) {
            return;
        }
        MediaManager.interruptPending = false;
        if (!MediaManager.interruptPending) {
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
        keyMap = ResourceLoader.load(resourceId);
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
            engine.quit();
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
        TextBundle texts = new TextBundle(99);
        hintLine1 = texts.get(5);
        hintLine2 = texts.get(4);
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
            pauseTimer = 0;
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setFont(font);
            graphics.setColor(16777215);
            graphics.drawString(pauseText, screenWidth - textWidth(pauseText) >> 1, (screenHeight - lineHeight >> 1) + textOffsetY, 20);
            // The resume hint sways horizontally with frameCount, while the pause text stays
            // centred.
            int wobble = MediaManager.sine(frameCount << 5) >> 11;
            graphics.drawString(resumeHint, wobble + (screenWidth - textWidth(resumeHint) >> 1), (screenHeight - lineHeight >> 1) + textOffsetY + (lineHeight << 1), 20);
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
                    updateScript();
                    break;
                default:
                    updateUnits();
                    updateBuildings();
                    updateProjectiles();
                    updateEffects();
                    updateAi();
                    updateResources();
                    updateFog();
                    updateScript();
                    // Each hint line is drawn black, then white one pixel up and left, to give a
                    // shadow.
                    if (hintTimer > 0 && currentScreen != 4 && currentScreen != 12) {
                        if (hintLine1 != null) {
                            graphics.setColor(0);
                            graphics.drawString(hintLine1, clipLeft + 2, clipBottom - (lineHeight - textOffsetY) + 2, 20);
                            graphics.setColor(16777215);
                            graphics.drawString(hintLine1, clipLeft + 1, clipBottom - (lineHeight - textOffsetY + 1) + 2, 20);
                        }
                        if (hintLine2 != null) {
                            graphics.setColor(0);
                            graphics.drawString(hintLine2, clipLeft + 2, clipBottom - ((lineHeight << 1) - textOffsetY) + 2, 20);
                            graphics.setColor(16777215);
                            graphics.drawString(hintLine2, clipLeft + 1, clipBottom - ((lineHeight << 1) - textOffsetY + 1) + 2, 20);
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
            if (clipBottom != screenHeight && currentScreen == 6 || currentScreen == 7 && tickerMode != 0) {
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
                graphics.drawString(tickerText, textX + tickerWidth, tickerTop + textOffsetY, 20);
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
            // startSound also stays pending.
            if (Runtime.getRuntime().freeMemory() < 30000L) {
                System.gc();
            } else if (MediaManager.startSound(soundId)) {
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
        Overlay.draw(graphics, lineHeight, textOffsetY, screenHeight);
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
                ready = prepareTitle();
                break;
            case 2:
                ready = prepareLevelSelect(loadStep);
                break;
            case 4:
                ready = prepareMenu(loadStep);
                break;
            case 5:
                ready = prepareLoading(loadStep);
                break;
            case 6:
                ready = prepareBattle();
                break;
            case 7:
                ready = prepareCutscene();
                break;
            case 8:
                ready = prepareResults();
                break;
            case 9:
                ready = prepareSplash();
                break;
            case 10:
                ready = prepareHelp();
                break;
            case 11:
                ready = prepareOptions();
                break;
            case 12:
                ready = prepareScores();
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
                paintTitle(graphics);
                return;
            case 2:
                paintLevelSelect(graphics);
                return;
            case 4:
                paintMenu(graphics);
                return;
            case 5:
                updateLoading();
                return;
            case 6:
                paintBattle(graphics);
                return;
            case 7:
                paintCutscene(graphics);
                return;
            case 8:
                paintResults(graphics);
                return;
            case 9:
                updateSplash();
                return;
            case 10:
                paintHelp(graphics);
                return;
            case 11:
                paintOptions(graphics);
                return;
            case 12:
                paintScores(graphics);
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
                leaveTitle();
                return;
            case 2:
                leaveLevelSelect();
                return;
            case 4:
                leaveMenu();
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                leaveCutscene();
                return;
            case 8:
                return;
            case 9:
                return;
            case 10:
                leaveHelp();
                return;
            case 11:
                leaveOptions();
                return;
            case 12:
                leaveScores();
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
        resetMenu();
        // Step 0 does all the setup and reports not ready, so the menu becomes current on the next
        // frame. resetMenu runs on every step.
        if (step == 0) {
            if (menuSelection >= 0) {
                // A nonnegative menuSelection is written into the first byte of this menu's data
                // before it shows.
                menuData[menuDataOffset + 0] = (byte) menuSelection;
            }
            showLeftArrow = true;
            showRightArrow = true;
            if (menuId == 2) {
                splashStartTime = System.currentTimeMillis();
            }
            switch (menuId) {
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
                        int vibrationOffset = menuItemOffset(4) + 9;
                        int vibrationValue = 0;
                        // Vibration is written as 1 when enabled, but sound is written as 0 when
                        // enabled, matching the save byte encoding.
                        if (vibrationEnabled) {
                            vibrationValue = 1;
                        }
                        menuData[vibrationOffset + 2] = (byte) vibrationValue;
                        int soundOffset = menuItemOffset(5) + 9;
                        int soundValue = 1;
                        if (MediaManager.soundEnabled) {
                            soundValue = 0;
                        }
                        menuData[soundOffset + 2] = (byte) soundValue;
                        break;
                    }
                case 8:
                    {
                        int itemOffset = menuItemOffset(5) + 9;
                        menuData[itemOffset + 2] = (byte) menuSelection;
                        break;
                    }
                case 11:
                    {
                        int itemOffset = menuItemOffset(4) + 9;
                        // The byte after the item offset gets the setting plus one and the next
                        // byte the setting itself. The difficulty menu below follows the same
                        // layout.
                        menuData[itemOffset + 1] = (byte) (speedSetting + 1);
                        menuData[itemOffset + 2] = (byte) speedSetting;
                        playSound(131, true);
                        break;
                    }
                case 12:
                    {
                        int itemOffset = menuItemOffset(4) + 9;
                        menuData[itemOffset + 1] = (byte) (difficultySetting + 1);
                        menuData[itemOffset + 2] = (byte) difficultySetting;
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
        setMenuText(menuLines);
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
    }
}
