package unnamed;

import CyteVia.CyteVia_2;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements CommandListener {
    public CyteVia_2 game;
    public boolean needsInit = false;
    public boolean needsLayout = false;
    public boolean ready = false;
    public int[] defaultCounts;
    public String[] labels;
    public String caption;
    public byte phase = 0;
    public int lineHeight;
    public int cursor;
    public Font font;
    public short selectedIndex;
    public short[][] unitData;
    public int[][] buildingData;
    public short[][] grid;
    public short[] tileFlags;
    public int[][] playerStats;
    public int lastMenuId;
    public int cameraX;
    public int cameraY;
    public int inputMode;
    public int focusIndex;
    public int[] argValues;
    public int screenWidth;
    public int screenHeight;
    public boolean active = true;
    public int frame;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    public String[] labelTexts;
    public int animFrame;
    public byte[] flags;
    public int keyCode;
    public int eventCode;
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
    public int cursorIndex;
    public int offsetX;
    public int offsetY;
    private long sceneTimestamp;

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

        // If cursorIndex matches no entry, input goes to the first entry.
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
                if (i == this.cursorIndex) {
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
                        ox += speed * MediaManager.sine(mode << 3) >> 16;
                        oy += speed * MediaManager.cosine(mode << 3) >> 16;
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
                    if (i == this.cursorIndex) {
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
                            ox += dx - this.screenWidth;
                            dx = this.screenWidth - w;
                        }

                        if (dy + h > this.screenHeight) {
                            oy -= dy - this.screenHeight;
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
                            if (this.keyCode == 38 || this.keyCode == 22 || this.keyCode == 6) {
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
            // keyCode is then cleared so a press acts once.
            this.processTrigger(sel);
            if (this.eventCode == 22) {
                this.eventCode = 0;
            }

            this.keyCode = 0;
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
        this.sceneData[this.sceneStart + 1] = (byte) this.cursorIndex;
        int i;
        int objOff;
        switch (this.keyCode) {
            case 3:
            case 19:
                i = this.cursorIndex;
                objOff = 0;

                while (true) {
                    --i;
                    if (i < 0) {
                        return;
                    }

                    // Only entries with the high type bit are selectable; if none lies in that
                    // direction, the cursor stays put.
                    if ((this.sceneData[objOff = this.getEntryOffset(i)] & -128) != 0) {
                        this.cursorIndex = i;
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
                i = this.cursorIndex;
                objOff = 0;

                while (true) {
                    ++i;
                    if (i >= this.entryCount) {
                        return;
                    }

                    if ((this.sceneData[objOff = this.getEntryOffset(i)] & -128) != 0) {
                        this.cursorIndex = i;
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
        int textY = y + this.cursor;
        // A type byte of exactly 104 gets a red text colour with a white shadow.
        if (this.sceneData[entryOff + 0] == 104) {
            g.setColor(blendColor(16777215, 14595245, age, 10));
            g.drawString(this.labelTexts[i], textX + 1, textY + 1, 20);
            g.setColor(blendColor(16711680, 14595245, age, 10));
            g.drawString(this.labelTexts[i], textX, textY, 20);
            return;
        }

        int color = 0;
        int shadow = 16777215;
        if ((this.sceneData[entryOff + 0] & -128) != 0) {
            if (entryIndex == this.cursorIndex) {
                color = 16711680;
                shadow = 16777215;
            }
        } else if ((age >>= 2) > 4) {
            age = 4;
        }

        g.setColor(blendColor(shadow, 14595245, age, 10));
        g.drawString(this.labelTexts[i], textX + 1, textY + 1, 20);
        g.setColor(blendColor(color, 14595245, age, 10));
        g.drawString(this.labelTexts[i], textX, textY, 20);
    }

    private void drawSelectedLabel(Graphics g, int x, int y, int entryOff, int entryIndex) {
        // The label shown is the first option label plus the current option index.
        int i = (this.sceneData[entryOff + 9] & 255) + (this.sceneData[entryOff + 9 + 2] & 255);
        int width = this.sceneData[entryOff + 6] & 255;
        int age = this.animFrame - entryIndex;
        int color = 16777215;
        int background = 14595245;
        if (entryIndex == this.cursorIndex) {
            int selectColor = (MediaManager.sine(this.animFrame << 7) >> 9) + 128;
            g.setColor(blendColor(selectColor << 16, background, age, 10));
            g.fillRect(x, y, width, this.lineHeight + 6);
            g.setColor(blendColor(16777215, background, age, 10));
            g.fillRect(x + 1, y + 1, width - 2, this.lineHeight + 4);
            selectColor = 14595245;
            g.setColor(selectColor);
            g.fillRect(x + 2, y + 2, width - 4, this.lineHeight + 2);
            // Side arrows appear only when there is more than one option, and only after age 6.
            if (this.sceneData[entryOff + 9 + 1] > 1) {
                selectColor = MediaManager.sine(this.frame << 8) >> 14;
                if (age > 6) {
                    this.drawSpriteFrame(g, 21, x - selectColor - 13, y + (this.lineHeight >> 1), 28, 0, 7, 6, 0, 0);
                    this.drawSpriteFrame(g, 21, x + width + selectColor + 6, y + (this.lineHeight >> 1), 35, 0, 7, 6, 0, 0);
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
        int textY = y + this.cursor;
        g.setColor(blendColor(color, background, age, 10));
        g.drawString(this.labelTexts[i], textX + 1, textY + 4, 20);
        g.setColor(blendColor(0, background, age, 10));
        g.drawString(this.labelTexts[i], textX, textY + 3, 20);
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
        this.cursorIndex = this.sceneData[this.sceneStart + 1];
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
                    if ((img = this.loadImage(10 + this.sceneData[i + 9], 0)) != null) {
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
                    // Setting changes are wrapped in saveState/restoreState. Option 1 sets
                    // flags[30] and turns sound off; any other option turns it on.
                    this.saveState();
                    this.flags[30] = 0;
                    if (arg == 1) {
                        this.flags[30] = 1;
                        MediaManager.stopSound();
                        MediaManager.soundEnabled = false;
                    } else {
                        MediaManager.soundEnabled = true;
                        MediaManager.sfxLoaded = true;
                    }

                    this.restoreState();
                    return;
                }

                if (this.sceneData[op] == 71) {
                    this.inputMode = 16;
                    this.focusIndex = arg;
                    return;
                }

                if (this.sceneData[op] == 73) {
                    this.inputMode = 32;
                    this.focusIndex = arg;
                    return;
                }

                if (this.sceneData[op] == 72) {
                    this.saveState();
                    this.flags[29] = 0;
                    // Option 0 sets flags[29] and clears active.
                    if (arg == 0) {
                        this.flags[29] = 1;
                        this.active = false;
                    } else {
                        this.active = true;
                    }

                    this.restoreState();
                    return;
                }

                if (this.sceneData[op] == 65) {
                    this.inputMode = 0;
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
                    this.inputMode = 0;
                    this.phase = (byte)(arg & 15);
                    return;
                }
                break;
            case 4:
                this.ready = true;
                return;
            case 5:
                byte index = this.sceneData[op++];
                byte val = this.sceneData[op];
                // Overwrites the target entry's type byte, which can show, hide or make that entry
                // selectable at run time.
                int off = this.getEntryOffset(index);
                this.sceneData[off] = (byte)(val & 255);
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

                // argValues must hold at least 7 values; they are reset from defaultCounts before
                // command 3 starts.
                for(int i = 0; i < 7; ++i) {
                    this.argValues[i] = this.defaultCounts[i];
                }

                this.handleCommand(0, 82, 3);
                this.lastScene = 0;
                return;
            case 11:
                this.clipTop = 0;
                this.clipBottom = this.screenHeight;
                this.saveState();
                // flags[33] chooses between command 2 and mode 14.
                if (this.flags[33] == 0) {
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
                this.needsInit = true;
                this.needsLayout = true;
            } else {
                this.needsInit = false;
                this.needsLayout = false;
            }
        }

        this.setMode(4);
    }

    private boolean initHud() {
        this.needsInit = true;
        this.needsLayout = false;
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

    private void reloadStrings() {
        clearArray(this.labelTexts);
    }

    private void drawStats(Graphics g) {
        this.drawFrame(g, 0, 0, this.screenWidth, this.screenHeight);
        this.drawShadowText(g, this.labelTexts[5], this.screenWidth - this.textWidth(this.labelTexts[5]) >> 1, 9 + this.cursor, this.animFrame);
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

        this.keyCode = 0;
        this.eventCode = 0;
        ++this.animFrame;
    }

    private boolean initTextScreen() {
        this.needsInit = false;
        this.needsLayout = true;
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
        this.keyCode = 0;
    }

    private void drawTextScroll(Graphics g) {
        // Despite the name, this is the number of 10 px rows on screen. For example, with
        // screenHeight 208 there are 20 rows, and line 0 enters at y 200 when animFrame is 0.
        int font = this.screenHeight / 10;
        int i = this.animFrame / 10 - font;
        int y = -(this.animFrame % 10);
        int maxY = font + 1 + i;
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // The scroll ends once the top visible line index is past the last string.
        if (i > 0 && this.labelTexts[i] == null) {
            this.setMode(4);
            return;
        }

        for(; i < maxY; y += 10) {
            if (i >= 0 && this.labelTexts[i] != null) {
                int color = 6316128;
                int bg = 0;
                int x = this.screenWidth - this.textWidth(this.labelTexts[i]) >> 1;
                // Each pass is drawn only when blendColor returns a non-zero colour.
                if ((color = blendColor(color, bg, this.screenHeight - y - 10, this.screenHeight >> 2)) > 0) {
                    g.setColor(color);
                    g.drawString(this.labelTexts[i], x, y + 1, 20);
                }

                color = 16777215;
                if ((color = blendColor(16777215, bg, this.screenHeight - y - 10, this.screenHeight >> 2)) > 0) {
                    g.setColor(color);
                    g.drawString(this.labelTexts[i], x, y, 20);
                }
            }

            ++i;
        }

        ++this.animFrame;
        if (this.keyCode == 47) {
            this.setMode(4);
            this.eventCode = 0;
        }

    }
}
