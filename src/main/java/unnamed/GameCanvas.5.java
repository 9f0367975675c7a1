package unnamed;

import CyteVia.CyteVia_2;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// This file is one section of a larger class. It covers production, unit and building
// placement and removal, the resource panel, map loading and the tile grid.
public final class GameCanvas extends FullCanvas implements CommandListener {

	public CyteVia_2 engine;
	public boolean ready = false;
	public String[] labels;
	public String caption;
	public byte phase = 0;
	public int lineHeight;
	public int scrollOffset2;
	public int cursor;
	public Font font;
	public int zoom = 256;
	public short selectedIndex;
	public short[][] unitData;
	public int[][] buildingData;
	public short[][] grid;
	public short[] tileFlags;
	public int[][] playerStats;
	public boolean defaultMap;
	public int cooldown;
	public int inputMode;
	public int focusIndex;
	public int screenWidth;
	public int screenHeight;
	public int lastUnit;
	public int frame;
	public int cellWidth = 64;
	public int cellHeight = 64;
	public int spriteFrame;
	public int iconImageId;
	public boolean panelOpen;
	public boolean busy;
	public int clipTop;
	public int clipBottom;
	public boolean needsRefresh;
	public int animLength;
	public int focusUnit;
	public int actionCategory;
	public byte[] colorTable;
	public byte[] flags2;
	public int viewX;
	public int viewY;
	public int originX;
	public int originY;
	public int centerTile;
	public int cursorDX;
	public int cursorDY;
	public int lastSelect;
	public int offsetX;
	public int offsetY;
	public int attackMode;
	public int moveMode;
	public int selectionType;
	public int enemyColor;
	public int selectionPlayer;
	public byte[] flags;
	public TerrainGenerator renderer;
	public static int defaultX = 12;
	public static int defaultY = 45;
	public int[] counters;

	/**
	 * Start production in player 0's building at index. The item is picked from
	 * the building type, the player's level and the flags2 table; returns false
	 * when nothing is available. Category 0 queues a unit if the population
	 * limit allows it, category 2 marks the building with bit 31.
	 */
	private boolean startProduction(int index) {
		int base = index << 2;

		// Bit 30 is the flag bit placeUnit tests; a building loaded with it set never produces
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
				if (flags2[26] == 0 && level >= 1) {
					lastSelect = 3;
				} else if (!(flags2[24] == 0 && level >= 2)) {
					return false;
				} else {
					lastSelect = 1;
				}
				actionCategory = 2;
				break;
			case 1:
				if (flags2[28] == 0 && level >= 1) {
					lastSelect = 5;
				} else if (flags2[32] == 0 && level >= 1) {
					lastSelect = 9;
				} else if (flags2[42] == 0 && level >= 2) {
					lastSelect = 19;
				} else if (!(flags2[41] == 0 && level >= 2)) {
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
				if (flags2[37] == 0 && level >= 2) {
					lastSelect = 14;
				} else if (flags2[34] == 0 && level >= 2) {
					lastSelect = 11;
				} else if (flags2[33] == 0 && level >= 3) {
					lastSelect = 10;
				} else if (!(flags2[35] == 0 && level >= 3)) {
					return false;
				} else {
					lastSelect = 12;
				}
				actionCategory = 2;
				break;
			case 5:
				if (flags2[29] != 0) {
					return false;
				}
				lastSelect = 6;
				actionCategory = 2;
				break;
			case 6:
				if (flags2[27] == 0 && level >= 1) {
					lastSelect = 4;
				} else if (flags2[31] == 0 && level >= 1) {
					lastSelect = 8;
				} else if (flags2[30] == 0 && level >= 2) {
					lastSelect = 7;
				} else if (flags2[25] == 0 && level >= 2) {
					lastSelect = 2;
				} else if (flags2[23] == 0 && level >= 3) {
					lastSelect = 0;
				} else if ((flags2[38] != 0) || (level < 3)) {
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
					if (countUnits(0, 10, true) < 1) {
						return false;
					}
				} else if (level == 1) {
					if (countUnits(0, 5, true) + countUnits(0, 6, true) < 2) {
						return false;
					}
				} else if (level == 2) {
					if (countUnits(0, 3, true) < 1) {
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
				if (flags2[43] == 1) {
					return false;
				}
				actionCategory = 2;
				if (flags2[43] == 0 && flags2[40] != 0 && level >= 3) {
					lastSelect = 20;
				} else if (flags2[40] == 0 && flags2[36] != 0 && level >= 2) {
					lastSelect = 17;
				} else if (!(flags2[36] == 0 && level >= 1)) {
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
					spriteFrame = 67;
					animLength = 10;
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
					spriteFrame = 64;
					animLength = 24;
					panelOpen = true;
					busy = false;
					focusUnit = base;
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
		moveMode = mode;
		this.selectionPlayer = player;
		cooldown = 40;
		switch (mode) {
			case 512:
				index <<= 3;
				// Bit 15 of slot 4 is the selection flag.
				unitData[player][index + 4] |= 1 << 15;
				enemyColor = index;
				selectionType = unitData[player][index + 3] & 0xff;
				if (clipBottom == screenHeight && setMode(7)) {
					actionCategory = 0;
					iconImageId = 17;
					spriteFrame = 67;
					panelOpen = false;
					animLength = 10;
					lastSelect = selectionType;
				}
				break;
			case 256:
				index <<= 2;
				buildingData[player][index + 2] |= 1 << 31;
				enemyColor = index;
				selectionType = buildingData[player][index + 3] & 0xff;
				if (setMode(7)) {
					actionCategory = 1;
					iconImageId = 18;
					spriteFrame = 63;
					panelOpen = false;
					animLength = 13;
					lastSelect = selectionType;
				}
				break;
			case 768:
				tileFlags[index] |= 128;
				break;
			default:
				return;
		}
		attackMode = 6;
	}

	/**
	 * Select all of the player's units of a type. -1 selects every unit of type
	 * 2 or higher; types 0 and 1 select those units whose slot 7 has no low bits set.
	 */
	private void markUnitsOfType(int player, int type) {
		moveMode = 512;
		this.selectionType = type;
		enemyColor = -1;
		this.selectionPlayer = player;
		attackMode = 6;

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
		attackMode = 0;
		// moveMode -1 means nothing is selected, so the loops are skipped.
		if (moveMode == -1) {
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
		moveMode = -1;
		selectionType = -1;
	}

	/**
	 * Deduct the three resource costs of the given item from the player's
	 * resources, flooring each at zero. The costs are 3-byte entries in
	 * colorTable; type selects the block (offset 0, 10 or 26).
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

		playerStats[player][5] -= colorTable[pos++];
		playerStats[player][6] -= colorTable[pos++];
		playerStats[player][7] -= colorTable[pos];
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
		playerStats[player][5] += colorTable[pos++];
		playerStats[player][6] += colorTable[pos++];
		playerStats[player][7] += colorTable[pos];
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

		if (playerStats[player][5] < colorTable[pos++]) {
			return false;
		}
		if (playerStats[player][6] < colorTable[pos++]) {
			return false;
		}
		if (playerStats[player][7] >= colorTable[pos]) {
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
		drawSpriteRegion(graphics, 16, x, 0, 0, 0, 101, 9, 0, 0);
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
			value = 999;
		} else if (value < 0) {
			value = 0;
		}
		while (digits > 0) {
			int digit = value / place;

			drawSpriteRegion(graphics, 16, x, y, digit * 4 + 101, 0, 4, 6, 0, 0);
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
			// This reads from the highest offset down, so flags[offset] is the least significant
			// byte. Bytes 0x34, 0x12 give 0x1234.
			value = (value << 8) | (flags[offset + length] & 0xFF);
		}
		return value;
	}

	private void writeLittleEndian(int offset, int length, int value) {
		int remaining = value;

		while (length > 0) {
			flags[offset++] = (byte) (remaining & 0xFF);
			remaining >>= 8;
			length--;
		}
	}

	// =========================================================
	// Section: Map loading + viewport
	// =========================================================
	/**
	 * Reset world state and load a map resource. Layout:
	 *   byte[0..1] = default position (both zero means the default map),
	 *   byte[2] = player 0's level,
	 *   byte[3..5] = player 0's resources, byte[6..8] = player 1's resources,
	 *   byte[9..10] = cursor tile, byte[11..12] = little-endian entry count,
	 *   then entries:
	 *     1: type, player, x, y, flags → placeUnit
	 *     2: type, player, x, y → placeBuilding
	 *     3: terrain code, x, y → setTileTerrain
	 * Finally the map borders are filled with 0x300 and cleared.
	 */
	private void loadMap(int mapId) {
		fillTiles(0, 0, 64, 64, -32768);
		byte[] data = ResourceLoader.readResource(mapId);

		cellWidth = 64;
		cellHeight = 64;
		int dx = data[0] & 0xff;
		int dy = data[1] & 0xff;

		// data[0] is stored in defaultY and data[1] in defaultX. Both being zero keeps the static
		// defaults and sets defaultMap.
		if ((dx | dy) != 0) {
			defaultY = dx;
			defaultX = dy;
		} else {
			defaultMap = true;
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
					int dx1 = data[pos++] & 0xff;
					int dy2 = data[pos++] & 0xff;
					int hp2 = data[pos++] & 0xff;

					// Map entries pass one byte as flagBits, so bit 30 is never set. Loaded
					// buildings therefore still raise the limit by 5 and take grid entries.
					placeUnit(player, type, dx1, dy2, hp2, false);
					break;
				case 2:
					int type2 = (data[pos++] & 0xff);
					int player2 = data[pos++] & 0xff;
					int dx2 = data[pos++] & 0xff;
					int dy2b = data[pos++] & 0xff;

					placeBuilding(player2, type2, dx2, dy2b, false);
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
		originX = ((cursorDX - cursorDY) << 4) - offsetX;
		originY = ((cursorDX + cursorDY) << 3) - (offsetY >> 1) + 8;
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
		tileFlags[(x + (y << 6)) & 0xfff] |= (short) (0x300 | (terrain & 0xff) | (height << 2));
	}

	// =========================================================
	// Section: Placement / removal
	// =========================================================
	/**
	 * Add an entity of {type} for {player} at {x,y} to unitData if the tile is
	 * free and the player has fewer than 26. Deducts its cost first when
	 * checkCost is set.
	 */
	private boolean placeBuilding(int player, int type, int x, int y, boolean checkCost) {
		x &= 63;
		y &= 63;
		int tile = x + (y << 6);

		// Any value in the low 12 bits means the tile is occupied.
		if ((tileFlags[tile] & 0xfff) != 0) {
			return false;
		}
		if (checkCost) {
			deductCost(player, 0, type);
		}
		addCommand(player, 2, type);
		int count;

		if ((count = playerStats[player][2]) >= 26) {
			return false;
		}
		// Tile layout: 0x200 marks this kind of entry and 0x100 the other kind. Bits 10-11 hold
		// the owner (players 0-3), and the low byte holds the slot index.
		tileFlags[tile] |= (short) (0x200 | count | ((player << 10) & 0xc00));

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
				&& selectionPlayer == 0 && enemyColor == -1
				&& player == 0 && (selectionType != -1 || type >= 2)) {
			unitData[player][base + 4] |= 1 << 15;
		}
		if (player == 0) {
			clearTileFlags(0, playerStats[player][2]);
		}
		// removeBuilding subtracts the same two per-type values. They must not change while the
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
	private int placeUnit(int player, int type, int x, int y, int flagBits, boolean checkCost) {
		int count;

		if ((count = playerStats[player][4]) >= 22) {
			return -1;
		}
		playerStats[player][88]++;
		addCommand(player, 3, type);
		x &= 63;
		y &= 63;
		// A count below 22 always fits the low byte used as the slot index.
		tileFlags[x + (y << 6)] |= (short) (0x100 | ((player << 10) & 0xc00) | (count & 0xff));

		int base = count << 2;
		int gateAnimationStage;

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
					// which stores 0x0800000C; removeUnit reads it back with >>> 24.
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
			gateAnimationStage = 0;
			// A type 12 building's cost index moves up by each of flags2[36], flags2[40] and
			// flags2[43]. With two of them at 1, index 14 reads slot 24, bytes 72-74.
			if (typeIndex == 12) {
				gateAnimationStage += flags2[36];
				gateAnimationStage += flags2[40];
				gateAnimationStage += flags2[43];
			}
			deductCost(player, 1, typeIndex + gateAnimationStage);
		}
		if (typeIndex != 1 && typeIndex != 11 && typeIndex != 12 && player == 0) {
			// removeUnit sets this flag back to 1 for the same type.
			flags2[10 + typeIndex] = 0;
		}
		return base;
	}

	/**
	 * Remove the buildingData entry at slot {index}: clear its tile, undo the
	 * type-specific bookkeeping and move the last entry into the freed slot.
	 */
	private void removeUnit(int player, int index) {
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
			flags2[10 + type] = 1;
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
				if (player == 0) {
					handleCommand(0, 98, 1);
					break;
				}

				if (inputMode != 32 || focusIndex == 0) {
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
				// This reads the grid base that placeUnit packed into the top byte of slot 3.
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
			// slot index, must be rewritten to the new index.
			tileFlags[moveTile] &= ~0xff;
			tileFlags[moveTile] |= index;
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
	 * Remove the unitData entry at slot {index}: mark the tiles around it,
	 * leave 0x4000 on its tile, undo the bookkeeping and move the last entry
	 * into the freed slot.
	 */
	private void removeBuilding(int player, int index) {
		// This must run before the counter and the entry change, because it reads the entry's
		// position.
		markBlockedTiles(0, index);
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
		// Bit 14 lies outside the low 12 bits, so placeBuilding still treats this tile as free.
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

}
