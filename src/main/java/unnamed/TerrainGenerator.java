/*
 * Builds a 64 x 64 map in a caller-supplied short array over many step calls, each doing a bounded
 * slice of work. init fills every cell with 768 and resets the stage. step then runs a fixed
 * sequence: a random walk lays down points, and stageGrow opens cells where the summed
 * inverse-square pull of those points reaches a threshold. Two repelling points may then be
 * chosen, and three more passes place terrain types 1, 2 and 3 on open cells. The upper four bits
 * of each cell survive every pass. MediaManager.initSineTable must have run first, because the
 * walk and the seed placement use cosine and sine.
 */
package unnamed;

public final class TerrainGenerator {
    public int pointCount;
    public int stage = 0;
    /**
     * Points as x, y pairs; pointCount pairs are used.
     */
    public int[] points;
    /**
     * Two repelling points as x0, y0, x1, y1. They stay at (0, 0) when hasSeeds is false.
     */
    public int[] seeds;
    /**
     * Row-major cells, index x + (y << 6); the low 12 bits hold the terrain value.
     */
    public short[] grid;
    public int curX;
    public int curY;
    public int startX;
    public int startY;
    public int pointIndex;
    public int cellX;
    public int cellY;
    /**
     * limit, seedCount, weight, repulsion, threshold, terrainType and firstPass configure the next
     * stageGrow pass, and each stage before a grow pass sets all of them.
     */
    public int limit;
    public int seedCount;
    public int weight;
    public int repulsion;
    public int threshold;
    public int terrainType;
    public boolean firstPass;
    public boolean hasSeeds;
    public int seed;
    /**
     * tick counts step calls since construction; progress scales it so that duration calls give
     * 256.
     */
    public int tick = 0;
    public int progress = 0;
    public int duration = 270;

    public final void init(int points, int spacing, short[] world, boolean hasSeeds) {
        int i;
        if (this.seed == 0) {
            this.seed = GameCanvas.rngState1 << 8 | GameCanvas.rngState2;
        }
        this.hasSeeds = hasSeeds;
        this.grid = world;
        this.pointCount = points;
        this.points = new int[this.pointCount << 2];
        this.seeds = new int[4];
        i = 0;
        while (i < 4096) {
            this.grid[i] = 768;
            ++i;
        }
        // These draws are overwritten by the centre (32, 32) but still advance the shared
        // generator, so every later random value depends on them.
        this.curX = GameCanvas.nextRandom() & 63;
        this.curY = GameCanvas.nextRandom() & 63;
        this.curX = 32;
        this.curY = 32;
        this.startX = this.curX;
        this.startY = this.curY;
        this.pointIndex = 0;
        this.stage = 0;
    }

    public final void release() {
        this.points = null;
        this.seeds = null;
    }

    /**
     * Returns true once all stages are done. Each grow stage takes 65 calls: 64 rows, then one
     * call that only advances the stage.
     */
    public final boolean step() {
        ++this.tick;
        this.progress = (this.tick << 8) / this.duration;
        switch (this.stage) {
            case 0: {
                this.stagePoints();
                break;
            }
            case 1: {
                this.stageGrow();
                break;
            }
            case 2: {
                if (this.hasSeeds) {
                    this.stageSeeds();
                    break;
                }
                ++this.stage;
                break;
            }
            case 3: {
                this.setupTerrain1();
                break;
            }
            case 4: {
                this.stageGrow();
                break;
            }
            case 5: {
                this.setupTerrain2();
                break;
            }
            case 6: {
                this.stageGrow();
                break;
            }
            case 7: {
                this.setupTerrain3();
                break;
            }
            case 8: {
                this.stageGrow();
                break;
            }
            default: {
                int i = 0;
                while (i < 4096) {
                    // Sets the top bit on every cell whose low bits are not exactly 768, that is,
                    // cells opened or typed.
                    if ((this.grid[i] & 4095) != 768) {
                        this.grid[i] |= 32768;
                    }
                    ++i;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one point per call by stepping 8 cells from the current point. It tries nine directions
     * 1/8 turn apart, the first one repeated, until one stays inside 0..63. If none does, the walk
     * returns to the start point.
     */
    private void stagePoints() {
        int i = 0;
        int cx = 0;
        int cy = 0;
        int angle = GameCanvas.nextRandom() << 3;
        i = 0;
        while (i < 9) {
            // cosine is 16.16 fixed point, so 8 * cosine >> 16 is an offset of -8..8; angle 0
            // gives +8 in x.
            cx = (8 * MediaManager.cosine(angle) >> 16) + this.curX;
            cy = (8 * MediaManager.sine(angle) >> 16) + this.curY;
            if ((cx & 63) == cx && (cy & 63) == cy) break;
            ++i;
            angle += 256;
        }
        if (i > 8) {
            this.curX = this.startX;
            this.curY = this.startY;
        } else {
            this.curX = cx;
            this.curY = cy;
        }
        this.points[this.pointIndex++] = this.curX;
        this.points[this.pointIndex++] = this.curY;
        // Sets up the first grow pass with no repulsion and threshold 512. A lone point opens
        // every cell within d^2 = 128, since 65536 / 128 = 512, and terrainType 0 clears those
        // cells to 0.
        if (this.pointIndex >= this.pointCount << 1) {
            this.cellX = -1;
            this.cellY = 0;
            this.limit = this.pointCount;
            this.seedCount = 0;
            this.weight = 65536;
            this.repulsion = 0;
            this.threshold = 512;
            this.terrainType = 0;
            this.firstPass = true;
            ++this.stage;
        }
    }

    /**
     * The first repelling point is any open cell (value 0). The second is an open cell 20 + spread
     * cells away in a random direction, with spread = nextRandom() % 15.
     */
    private void stageSeeds() {
        GameCanvas.nextRandom();
        int cell = 0;
        do {
            this.seeds[0] = GameCanvas.nextRandom() & 63;
            this.seeds[1] = GameCanvas.nextRandom() & 63;
            cell = this.seeds[0] + (this.seeds[1] << 6);
        } while (this.seeds[0] >= 64 || this.seeds[1] >= 64 || this.grid[cell] != 0);
        do {
            int angle = GameCanvas.nextRandom() << 3;
            int spread = GameCanvas.nextRandom() % 15;
            this.seeds[2] = (MediaManager.cosine(angle) * (20 + spread) >> 16) + this.seeds[0];
            this.seeds[3] = (MediaManager.sine(angle) * (20 + spread) >> 16) + this.seeds[1];
            cell = (this.seeds[2] + (this.seeds[3] << 6) & 4095);
        } while (this.seeds[2] < 0 || this.seeds[3] < 0 || this.seeds[2] >= 64 || this.seeds[3] >= 64 || this.grid[cell] != 0);
        ++this.stage;
    }

    // Processes up to 64 cells per call; advances the stage after the last row. The column is
    // advanced first, so the stages start at column -1 and (0, 0) is processed.
    private void stageGrow() {
        for (int i = 0; i < 64; ++i) {
            ++this.cellX;
            if (this.cellX == 64) {
                this.cellX = 0;
                ++this.cellY;
                if (this.cellY >= 64) {
                    ++this.stage;
                    return;
                }
            }
            int density = 0;
            int j = 0;
            for (int n = 0; n < this.limit; ++n) {
                int dx = this.cellX - this.points[j++];
                int dy = this.cellY - this.points[j++];
                int dist = dx * dx + dy * dy;
                // The falloff is inverse-square; a cell exactly on a point adds the full weight
                // instead of dividing by zero.
                if (dist == 0) {
                    density += this.weight;
                } else {
                    density += this.weight / dist;
                }
            }
            j = 0;
            for (int n = 0; n < this.seedCount; ++n) {
                int dx = this.cellX - this.seeds[j++];
                int dy = this.cellY - this.seeds[j++];
                int dist = dx * dx + dy * dy;
                if (dist == 0) {
                    density -= this.repulsion;
                } else {
                    density -= this.repulsion / dist;
                }
            }
            if (density >= this.threshold) {
                int index = this.cellX + (this.cellY << 6) & 4095;
                // Type 0 opens the cell by clearing its low 12 bits. Other types leave cells at
                // 768 alone, and without firstPass they also skip cells that are not exactly 0, so
                // a typed cell is never overwritten.
                if (this.terrainType == 0) {
                    this.grid[index] &= 61440;
                } else if ((this.firstPass || (this.grid[index] & 4095) == 0) && (this.grid[index] & 4095) != 768) {
                    if (this.terrainType == 768) {
                        this.grid[index] = 768;
                    } else {
                        this.grid[index] &= 61440;
                        // level is density / 256 capped at 31, stored in bits 2..6 next to the
                        // type in bits 0..1. Density 4096 gives 16; 8192 gives 32, capped to 31.
                        int level = density >> 8;
                        if (level > 31) {
                            level = 31;
                        }
                        this.grid[index] |= 768 | this.terrainType & 255 | level << 2;
                    }
                }
            }
        }
    }

    /**
     * Overwrites the first count walk points with random cells whose value is exactly 0, retrying
     * without a limit.
     */
    private void placePoints(int count) {
        int index = 0;
        while (index < count) {
            int px;
            int py;
            do {
                px = GameCanvas.nextRandom() & 63;
                py = GameCanvas.nextRandom() & 63;
            } while (this.grid[px + (py << 6) & 4095] != 0);
            this.points[index << 1] = px;
            this.points[(index << 1) + 1] = py;
            ++index;
        }
    }

    /**
     * Second pass: all points are moved onto open cells, seeds repel with 3 * 65536, and the cells
     * that qualify get type 1.
     */
    private void setupTerrain1() {
        this.cellX = -1;
        this.cellY = 0;
        this.limit = this.pointCount;
        this.seedCount = 2;
        this.weight = 65536;
        this.repulsion = 196608;
        this.threshold = 4096;
        this.terrainType = 1;
        this.firstPass = false;
        ++this.stage;
        this.placePoints(this.limit);
    }

    /**
     * Half the points, stronger repulsion and threshold 8192, so fewer cells qualify for type 2.
     */
    private void setupTerrain2() {
        this.cellX = -1;
        this.cellY = 0;
        this.limit = this.pointCount >> 1;
        this.seedCount = 2;
        this.weight = 65536;
        this.repulsion = 262144;
        this.threshold = 8192;
        this.terrainType = 2;
        this.firstPass = false;
        ++this.stage;
        this.placePoints(this.limit);
    }

    /**
     * Same parameters as setupTerrain2 but type 3; cells already typed 1 or 2 are no longer 0, so
     * placePoints avoids them.
     */
    private void setupTerrain3() {
        this.cellX = -1;
        this.cellY = 0;
        this.limit = this.pointCount >> 1;
        this.seedCount = 2;
        this.weight = 65536;
        this.repulsion = 262144;
        this.threshold = 8192;
        this.terrainType = 3;
        this.firstPass = false;
        ++this.stage;
        this.placePoints(this.limit);
    }
}
