package unnamed;

import CyteVia.CyteVia_2;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This canvas keeps the map, unit and player tables in flat arrays. Its state fields are shared by
 * the loading, input and painting methods below.
 */
public final class GameCanvas
extends FullCanvas
implements CommandListener {
  public CyteVia_2 engine;
  public boolean ready = false;
  public String[] labelTexts;
  public String title;
  public byte phase = 0;
  public int lineHeight;
  public int itemIndex;
  public int selectionAnim;
  public Font font;
  public int zoom = 256;
  public short selectedIndex;
  public short cachedTileA;
  public short cachedTileC;
  public short[][] unitData;
  public int[][] buildingData;
  public short[] tileFlags;
  public int[][] playerStats;
  public int cameraX;
  public boolean defaultMap;
  public int inputMode;
  public int focusIndex;
  public int iconBase;
  public int[] argValues;
  public int screenWidth;
  public int screenHeight;
  public boolean active = true;
  public int lastUnit;
  public int scrollOffset;
  public int frame;
  public boolean exitRequested;
  public boolean dirty;
  public int mapWidth = 64;
  public int mapHeight = 64;
  public int queueCount;
  public int[] commandQueue;
  public byte[] buffer;
  public int frame2;
  public String caption;
  public int spriteFrame;
  public int iconImageId;
  public boolean panelOpen;
  public boolean busy;
  public int clipLeft;
  public int clipRight;
  public int clipTop;
  public int clipBottom;
  public boolean needsRefresh;
  public int itemCount;
  public int animLength;
  public int[] costs;
  public int cursorIndex;
  public int actionCategory;
  public byte[] colorTable;
  public byte[] flags2;
  public int viewX;
  public int viewY;
  public int centerTile;
  public int lastHover;
  public int cursorDX;
  public int cursorDY;
  public int lastSelect;
  public String[] labels;
  public int attackMode;
  public int attackRange;
  public int moveMode;
  public int selectionType;
  public int enemyColor;
  public int selectionPlayer;
  public int attackMode2;
  public Image[] images;
  public int keyCode;
  public int eventCode;
  public int layoutY;
  public int menuState;
  public int lastScene;
  public GameData gameData;
  public int iconOffset;
  public int holdCount;
  public int lastInputCode;
  public int centerX;
  public int centerY;
  public boolean autoPlay = true;
  public int cycleThreshold;
  public int cycleCounter = 0;
  public int pointIndex;
  public int bonusAmount;
  public int fogLevel;
  public int resetFlag;
  public int slowThreshold;
  public int fastCounter;
  public int fastThreshold;
  public int effectX;
  public int effectY;
  public int effectHeight;
  public int effectTimer;
  public byte[] iconData;
  public int[] counters;

  private boolean loadLevel(int n) {
    int n2;
    this.clipLeft = 0;
    this.clipRight = this.screenWidth;
    this.clipTop = 0;
    this.clipBottom = this.screenHeight;
    // Level 0 unloads: the queue is reset, all 67 images and the loaded tables are released, and
    // false is returned.
    if (n == 0) {
      this.queueCount = 0;
      this.commandQueue = null;
      this.commandQueue = new int[48];
      n = 0;
      do {
        if (n >= 67) {
          this.moveMode = 0;
          this.selectionType = -1;
          this.enemyColor = 0;
          this.selectionPlayer = 0;
          this.attackMode = 0;
          this.selectedIndex = -1;
          this.cachedTileC = -1;
          this.cachedTileA = -1;
          this.resetFlag = 0;
          this.cycleCounter = 0;
          clearArray(this.labels);
          this.counters[0] = 0;
          this.counters[1] = 0;
          this.counters[2] = 0;
          this.counters[3] = 0;
          this.colorTable = null;
          this.flags2 = null;
          this.iconData = null;
          this.buffer = null;
          return false;
        }
        this.images[n] = null;
        ++n;
      } while (true);
    }
    this.colorTable = ResourceLoader.readResource(122);
    this.flags2 = ResourceLoader.readResource(127);
    this.buffer = ResourceLoader.readResource(123);
    this.attackMode2 = 0;
    for (n = 0; n < 4096; ++n) {
      // Every tile starts with only bit 15 set, so it is negative. Placement in handleSelection
      // needs kind 0 and a non-negative word, so a fresh tile never accepts a building until that
      // bit is cleared. 4096 is mapWidth * mapHeight, 64 * 64.
      this.tileFlags[n] = -32768;
    }
    for (n2 = 0; n2 < 2; ++n2) {
      byte[] byArray;
      byArray = ResourceLoader.readResource(121);
      int n3 = 0;
      do {
        if (n3 >= 91) break;
        // The bytes are signed, so each copied stat lies in -128..127.
        this.playerStats[n2][n3] = byArray[n3];
        ++n3;
      } while (true);
      int[] nArray = this.playerStats[n2];
      // Stat 56 is kept scaled by 256. This shift must run once per load, after the copy.
      nArray[56] = nArray[56] << 8;
      this.playerStats[n2][54] = 16777215;
      this.playerStats[n2][12] = 16;
    }
    this.zoom = 256;
    this.bonusAmount = 0;
    this.fastCounter = 0;
    this.resetFlag = 0;
    this.attackMode2 = 0;
    // Phase chooses the starting stats and pacing only when inputMode is 0. Case 2 is last, so it
    // needs no break.
    if (this.inputMode == 0) {
      this.autoPlay = true;
      switch (this.phase) {
        case 0: {
          this.playerStats[0][5] = 200;
          this.playerStats[0][6] = 100;
          this.playerStats[0][7] = 100;
          this.playerStats[1][5] = 50;
          this.playerStats[1][6] = 15;
          this.playerStats[1][7] = 15;
          this.zoom = 512;
          this.cycleThreshold = 250;
          this.bonusAmount = 50;
          this.slowThreshold = 20;
          this.fogLevel = 49;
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
          this.zoom = 786;
          this.cycleThreshold = 150;
          this.bonusAmount = 60;
          this.slowThreshold = 20;
          this.fogLevel = 36;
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
          this.zoom = 2048;
          this.cycleThreshold = 100;
          this.bonusAmount = 100;
          this.slowThreshold = 1;
          this.fogLevel = 25;
          this.fastThreshold = 1000;
        }
      }
    }
    // Resource 128 is the default. The inputMode 16 focus values other than 0..2 keep it and leave
    // iconBase unchanged.
    n2 = 128;
    this.iconOffset = 0;
    switch (this.inputMode) {
      case 16: {
        if (this.focusIndex == 0) {
          n2 = 124;
          this.iconBase = 78;
          this.iconOffset = 118;
          break;
        }
        if (this.focusIndex == 1) {
          n2 = 125;
          this.iconBase = 79;
          this.iconOffset = 119;
          break;
        }
        if (this.focusIndex != 2) break;
        n2 = 126;
        this.iconBase = 80;
        this.iconOffset = 120;
        break;
      }
      case 32: {
        this.autoPlay = false;
        switch (this.focusIndex) {
          case 0: {
            n2 = 110;
            this.iconBase = 71;
            this.iconOffset = 103;
            break;
          }
          case 1: {
            n2 = 111;
            this.iconBase = 72;
            this.iconOffset = 104;
            break;
          }
          case 2: {
            n2 = 112;
            this.iconBase = 73;
            this.iconOffset = 105;
            break;
          }
          case 3: {
            n2 = 113;
            this.iconBase = 74;
            this.iconOffset = 106;
            break;
          }
          case 4: {
            n2 = 114;
            this.iconBase = 75;
            this.iconOffset = 107;
            this.autoPlay = true;
            this.cycleThreshold = 100;
            this.zoom = 256;
            this.cycleThreshold = 200;
            this.bonusAmount = 30;
            this.slowThreshold = 200;
            this.fogLevel = 49;
            this.fastThreshold = 1000;
            break;
          }
          case 5: {
            n2 = 115;
            this.iconBase = 76;
            this.iconOffset = 108;
            // Focus 5 starts with a bonus of -1000.
            this.bonusAmount = -1000;
            break;
          }
          case 6: {
            n2 = 116;
            this.iconBase = 77;
            this.iconOffset = 109;
          }
        }
        break;
      }
      default: {
        this.defaultMap = true;
        this.needsRefresh = true;
      }
    }
    // autoPlay may still hold an earlier value when inputMode is neither 0 nor 32.
    if (this.autoPlay) {
      this.pointIndex = 0;
      this.initTextScreen();
    }
    // Icon data is read after the text screen setup, and a successful load always returns true.
    this.iconData = ResourceLoader.readResource(n2);
    return true;
  }

  private void openSubMenu() {
    // Only inputMode 16 with focus 0 or 2 loads a map, from iconOffset 118 or 120. Everything else
    // goes to mode 11.
    if (this.inputMode != 16 || this.focusIndex != 0 && this.focusIndex != 2) {
      this.setMode(11);
      return;
    }
    this.loadMap(this.iconOffset);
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
    this.frame2 = 0;
    this.caption = new TextTable(99).lookup(6);
    this.costs = new int[this.animLength];
    this.labels = new String[this.animLength << 1];
    this.itemCount = 0;
    TextTable textTable = new TextTable(this.spriteFrame);
    int n = 0;
    do {
      if (n >= this.animLength) {
        return true;
      }
      // While busy, only unlocked items are listed, so costs maps a list slot to an item id.
      // Labels holds two strings per slot, and slots past itemCount stay null.
      if (this.isUnlocked(n) || !this.busy) {
        int n2;
        this.costs[this.itemCount] = n2 = n;
        if (this.actionCategory == 1 && n2 == 12) {
          // Item 12 of category 1 picks its text from an entry shifted by three flags2 values,
          // while its id shifts only by flags2[36]. For example, flags2[36] = 1 and the others 0
          // gives text lookups 26 and 27 and id 13.
          n2 = n2 + this.flags2[36] + this.flags2[40] + this.flags2[43];
          this.costs[this.itemCount] += this.flags2[36];
        }
        this.labels[this.itemCount << 1] = textTable.lookup(n2 << 1);
        this.labels[(this.itemCount << 1) + 1] = textTable.lookup((n2 << 1) + 1);
        ++this.itemCount;
      }
      ++n;
    } while (true);
  }

  private void clearItemList() {
    this.costs = null;
    this.caption = null;
    clearArray(this.labels);
  }

  private void paintBuildPanel(Graphics graphics) {
    if (this.itemCount == 0) {
      this.cameraX = 6;
      return;
    }
    this.clipBottom = this.layoutY;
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
        this.keyCode = 0;
        this.eventCode = 0;
        // Only the first 9 items fit the 3x3 grid of 15-pixel cells, 45 pixels square. The numbers
        // drawn are 1..9.
        for (int row = 0; row < 3; ++row) {
          for (int col = 0; col < 3; ++col) {
            int x = col * 15 + left;
            int y = row * 15 + top;
            if (index == this.cursorIndex) {
              graphics.setColor((this.frame & 1) == 0 ? 0xFFFFFF : 16711680);
              graphics.fillRect(x - 1, y - 1, 16, 16);
            }
            if (index < this.itemCount) {
              // Category 0 also needs stat 3 to exceed stat 49 plus stat 2; otherwise every icon
              // gets tint 4.
              int tint = this.actionCategory == 0 ? (this.playerStats[0][3] > this.playerStats[0][49] + this.playerStats[0][2] ? (this.canAfford(0, this.actionCategory, this.costs[index]) ? 0 : 4) : 4) : (this.canAfford(0, this.actionCategory, this.costs[index]) ? 0 : 4);
              this.drawSprite(graphics, this.iconImageId, x, y, this.costs[index] * 14, 0, 14, 14, 0, tint);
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
        switch (this.keyCode) {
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
            // when affordable, and any of these keys closes the panel through cameraX 6.
            if (this.cursorIndex == 2) {
              this.handleCommand(0, 81, this.lastSelect);
              break;
            }
            if (affordable && this.cursorIndex == 0) {
              this.runAction();
            }
            this.cameraX = 6;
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
            this.cameraX = 6;
            break;
          }
        }
        this.keyCode = 0;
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
        int boxWidth = this.textWidth(this.caption);
        if (boxWidth < 29) {
          boxWidth = 29;
        }
        // The width is the caption width, at least 29, plus 30 for icon and margins, so at least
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
        graphics.drawString(this.caption, boxX + 14 + 8, boxY + 4, 20);
        graphics.setColor(0);
        graphics.drawString(this.caption, boxX + 14 + 7, boxY + 3, 20);
        this.drawSprite(graphics, this.iconImageId, boxX + 3, boxY + (boxHeight - 14 >> 1), this.lastSelect * 14, 0, 14, 14, 0, tint);
        int buttonY = boxY + boxHeight - 4 - 7;
        graphics.setColor((this.frame & 1) == 0 ? 0xFFFFFF : 16711680);
        int spacing = (boxWidth - 17) / 3;
        boxX += 22;
        if (this.cursorIndex == 0) {
          graphics.drawRect(boxX - 2, buttonY - 2, 11, 8);
        }
        this.drawSprite(graphics, this.iconImageId, boxX, buttonY, 336, 0, 8, 6, 0, 0);
        if (this.cursorIndex == 1) {
          graphics.drawRect(boxX + spacing - 2, buttonY - 2, 11, 8);
        }
        this.drawSprite(graphics, this.iconImageId, boxX + spacing, buttonY, 336, 6, 8, 6, 0, 0);
        if (this.cursorIndex == 2) {
          graphics.drawRect(boxX + (spacing << 1) - 2, buttonY - 2, 8, 9);
        }
        this.drawSprite(graphics, this.iconImageId, boxX + (spacing << 1), buttonY, 344, 0, 5, 7, 0, 0);
      }
    }
    // lastSelect must be a filled list slot, or the labels here are null.
    this.drawUnitCard(graphics, this.costs[this.lastSelect], this.labels[this.lastSelect << 1], this.labels[(this.lastSelect << 1) + 1]);
    if (!this.panelOpen) {
      // Once the panel closes, the current tile becomes the hover reference, and cameraX 6 returns
      // to the map.
      this.lastHover = this.centerTile;
      this.cameraX = 6;
    }
  }

  private boolean resetLayout() {
    this.clipLeft = 0;
    this.clipRight = this.screenWidth;
    return true;
  }

  private void paintHud(Graphics graphics) {
    this.drawStats(graphics);
    this.cameraX = 6;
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

  private void drawShadowText(Graphics graphics, String string, int n, int n2, int n3) {
    // At step 0 both text and shadow use the background colour; from step 5 on they are a white
    // shadow under black text.
    graphics.setColor(GameCanvas.blendColor(0xFFFFFF, 14595245, n3, 5));
    graphics.drawString(string, n + 1, n2 + 1, 20);
    graphics.setColor(GameCanvas.blendColor(0, 14595245, n3, 5));
    graphics.drawString(string, n, n2, 20);
  }

  /**
   * A rectangle narrower or shorter than the screen is inset by 3 and shrunk by 7. Two outlines
   * and a fill then nest one pixel apart each.
   */
  private void drawFrame(Graphics graphics, int n, int n2, int n3, int n4) {
    if (n3 < this.screenWidth) {
      n += 3;
      n3 -= 7;
    }
    if (n4 < this.screenHeight) {
      n2 += 3;
      n4 -= 7;
    }
    graphics.setColor(7031296);
    graphics.drawRect(n, n2, n3, n4);
    ++n;
    n3 -= 2;
    ++n2;
    n4 -= 2;
    graphics.setColor(11899986);
    graphics.drawRect(n, n2, n3, n4);
    graphics.setColor(14595245);
    graphics.fillRect(++n, ++n2, n3 - 1, n4 - 1);
  }

  private void drawUnitCard(Graphics graphics, int n, String string, String string2) {
    int n2 = 0;
    // Screens wider than 128 pixels get a 2-pixel left margin for the icon.
    if (this.screenWidth > 128) {
      n2 = 0 + 2;
    }
    int n3 = 0;
    int n4 = 17;
    switch (this.actionCategory) {
      case 0: {
        n3 = n + 0;
        n4 = 17;
        break;
      }
      case 1: {
        n3 = n + 10;
        n4 = 18;
        break;
      }
      case 2: {
        n3 = n + 26;
        n4 = 19;
      }
    }
    // colorTable holds three cost bytes per item. Category 0 starts at item 0, category 1 at 10
    // and category 2 at 26. For example, category 1 item 3 reads bytes (3 + 10) * 3 = 39..41.
    n3 *= 3;
    int tint = 0;
    // The icon is greyed with tint 4 when any of the three costs exceeds the matching stat 5..7,
    // the values loadLevel seeds per phase.
    if (this.panelOpen && (this.colorTable[n3] > this.playerStats[0][5] || this.colorTable[n3 + 1] > this.playerStats[0][6] || this.colorTable[n3 + 2] > this.playerStats[0][7])) {
      tint = 4;
    }
    int n5 = this.screenHeight - 9;
    this.drawSprite(graphics, n4, n2, this.layoutY + (this.screenHeight - this.layoutY - 14 >> 1), n * 14, 0, 14, 14, 0, tint);
    this.drawSprite(graphics, 16, 19, n5, 1, 1, 12, 7, 0, 0);
    this.drawDigits(graphics, this.colorTable[n3++], 28, n5, 2);
    this.drawSprite(graphics, 16, 41, n5, 23, 1, 12, 7, 0, 0);
    this.drawDigits(graphics, this.colorTable[n3++], 50, n5, 2);
    this.drawSprite(graphics, 16, 63, n5, 45, 1, 12, 7, 0, 0);
    this.drawDigits(graphics, this.colorTable[n3], 72, n5, 2);
    this.title = new StringBuffer(String.valueOf(string)).append(" ").append(string2).toString();
  }

  private void updateInput() {
    if (this.centerTile != this.lastHover) {
      this.clipBottom = this.screenHeight;
    }
    int key = this.keyCode;
    if (this.eventCode == 0) {
      return;
    }
    // a key held for five frames keeps moving the cursor
    if (this.eventCode == this.lastInputCode) {
      ++this.holdCount;
      if (this.holdCount >= 5) {
        key = this.eventCode;
      }
    } else {
      this.holdCount = 0;
      this.lastInputCode = this.eventCode;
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
    switch (this.keyCode) {
      case 1: {
        this.exitRequested = true;
        this.setMode(1);
        return;
      }
      case 6: 
      case 22: {
        this.handleSelection();
        return;
      }
      case 11: {
        this.exitRequested = true;
        this.dirty = true;
        if (!this.setMode(7)) break;
        this.actionCategory = 0;
        this.iconImageId = 17;
        this.spriteFrame = 67;
        this.animLength = 10;
        this.panelOpen = true;
        this.busy = true;
        return;
      }
      case 12: {
        this.exitRequested = true;
        this.dirty = true;
        if (!this.setMode(7)) break;
        this.actionCategory = 1;
        this.iconImageId = 18;
        this.spriteFrame = 63;
        this.animLength = 13;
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
            this.cancelConstruction(0, index);
            this.refundCost(0, 1, buildingType);
            return;
          }
        }
        if (this.attackMode == 1) {
          this.clearSelection();
          return;
        }
        if (this.selectionType != -1) {
          // This only lowers the queue count, without touching the stat counters that the tile
          // branch above adjusts.
          if (this.selectionType == 256 && this.selectionPlayer == 0 && (this.buildingData[0][this.enemyColor + 2] & 16711680) != 0) {
            this.buildingData[0][this.enemyColor + 2] -= 65536;
            return;
          }
          this.clearSelection();
          return;
        }
        if (this.attackMode != 0) {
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
    if (kind == 256 && owner == 0 && this.handleBuildingTap(index)) {
      return;
    }
    switch (this.attackMode) {
      case 0: {
        if (kind == 256 && (this.buildingData[owner][(index << 2) + 2] & 1073741824) != 0) {
          // A building under construction cannot be selected.
          return;
        }
        this.selectUnit(owner, kind, index);
        this.attackMode = 6;
        return;
      }
      case 1: {
        if (kind == 0 && this.tileFlags[this.centerTile] >= 0) {
          if (this.canAfford(0, 1, this.attackRange)) {
            // The new building is placed with bit 30 set, which marks it as under construction.
            this.placeUnit(0, this.attackRange, this.cursorDX, this.cursorDY, 1073741824, true);
          }
          this.clearSelection();
          this.attackMode = 0;
          break;
        }
        return;
      }
      case 6: {
        if (owner == 0) {
          if (this.selectionPlayer == 0 && kind == 256 && this.moveMode == 512 && this.selectionType >= 2) {
            this.clearSelection();
            this.selectUnit(owner, kind, index);
            return;
          }
          if (kind == 512) {
            if (this.moveMode == 512 && this.selectionPlayer == 0) {
              int unitType = this.unitData[0][(index << 3) + 3] & 255;
              // Tapping a unit of the already selected type either clears the type marking, when
              // enemyColor is -1, or marks every unit of that type, when the same unit is tapped
              // again. Any other unit replaces the selection.
              if (this.selectionType != -1 && this.selectionType == unitType) {
                if (this.enemyColor == -1) {
                  this.markUnitsOfType(0, -1);
                  return;
                }
                if (this.enemyColor == index << 3) {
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
        if (this.selectionPlayer == 0 && this.moveMode == 512) {
          this.effectX = this.viewX + this.centerX;
          this.effectY = this.viewY + this.centerY;
          this.effectHeight = this.screenHeight;
          // The effect marker is shown at the tapped screen point for 8 frames.
          this.effectTimer = 8;
          this.moveSelectedUnits(0, this.cursorDX, this.cursorDY);
          // Workers move onto a kind-768 tile whose bits 12-15 are clear, and then the selection
          // is dropped.
          if (this.selectionType < 2 && kind == 768 && (this.tileFlags[this.centerTile] & 61440) == 0) {
            this.clearSelection();
            this.attackMode = 0;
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

  private void moveSelectedUnits(int n, int n2, int n3) {
    // The target tile is packed as x << 8 | y, so (5, 10) becomes 0x050A = 1290. Coordinates are
    // 0..63 after the bounds test in handleSelection, so the value fits a short.
    short s = (short)(n2 << 8 | n3);
    n2 = 0;
    int n4 = 0;
    // Unit records are 8 shorts each and packed contiguously. playerStats[n][2] is the number of
    // records walked. Bit 15 of word 4 marks a selected unit.
    while (n4 < this.playerStats[n][2]) {
      if ((this.unitData[n][n2 + 4] & 32768) != 0) {
        this.unitData[n][n2 + 2] = s;
        this.unitData[n][n2 + 1] = this.unitData[n][n2 + 0];
        this.unitData[n][n2 + 7] = 0;
        // This keeps only the low byte of word 3, the byte read as the unit type in
        // handleSelection, and clears the high byte.
        this.unitData[n][n2 + 3] = (short)(this.unitData[n][n2 + 3] & 255);
      }
      ++n4;
      n2 += 8;
    }
  }
}
