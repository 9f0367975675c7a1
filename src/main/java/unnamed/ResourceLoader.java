/*
 * Maps numeric resource ids to paths inside the application archive, loads a whole resource into a
 * byte array, and draws a sub-rectangle of an image through a clip. readResource opens a path by
 * constructing a ResourceLoader, whose only effect is to store a new stream in the static
 * resourceStream. It then works on that shared stream, so two loads must not overlap.
 * drawClippedImage takes the screen size from GameCanvas.currentCanvas.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    /**
     * Stream of the resource being read; each constructor call that succeeds replaces it.
     */
    private static DataInputStream resourceStream = null;
    /**
     * Path table filled by the static block; resource id n is at index n - 2.
     */
    public static String[] resourcePaths;

    /**
     * Exists only to open a stream. A failure is swallowed and leaves resourceStream as it was.
     */
    private ResourceLoader(String path) {
        try {
            resourceStream = new DataInputStream(this.getClass().getResourceAsStream(path));
        } catch (Exception e) {
        }
    }

    /**
     * Returns the whole resource, or null if anything throws, including an id outside 2..132 that
     * falls outside the table. Id 2 opens resourcePaths[0].
     */
    public static byte[] readResource(int index) {
        try {
            new ResourceLoader(resourcePaths[index - 2]);
            int size = 0;
            // The stream is read once only to count its bytes, then rewound to the mark or reopened
            // for the real read.
            resourceStream.mark(Integer.MAX_VALUE);
            // Counts the bytes one read at a time so the array can be sized exactly.
            while (resourceStream.read() != -1) {
                ++size;
            }
            if (resourceStream.markSupported()) {
                resourceStream.reset();
            } else {
                // Without mark support the counted stream sits at its end, so it is closed and the
                // same path is opened again.
                resourceStream.close();
                new ResourceLoader(resourcePaths[index - 2]);
            }
            byte[] data = new byte[size];
            // readFully fills exactly size bytes or throws, and a throw makes the method return
            // null.
            resourceStream.readFully(data, 0, size);
            resourceStream.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shows the width-by-height region of img that starts at (srcX, srcY) at screen position (x,
     * y). It narrows the clip to that rectangle and draws the whole image shifted by (-srcX,
     * -srcY) through Nokia DirectGraphics, so manipulation can flip or rotate it. It then puts
     * back the caller's clip.
     */
    public static void drawClippedImage(Graphics g, Image img,
                                        int srcX, int srcY, int width, int height,
                                        int manipulation, int x, int y, int anchor) {
        int left = x;
        int top = y;
        // clipW and clipH hold the right and bottom edges until setClip subtracts. For example, x
        // = 120 and width = 16 on a 128-wide canvas give right edge 128 and a clip width of 8.
        int clipW = Math.min(GameCanvas.currentCanvas.getWidth(), x + width);
        int clipH = Math.min(GameCanvas.currentCanvas.getHeight(), y + height);
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // Narrows the rectangle to the caller's clip on each side.
        if (left < oldClipX) left = oldClipX;
        if (clipW > oldClipX + oldClipW) clipW = oldClipX + oldClipW;
        if (top < oldClipY) top = oldClipY;
        if (clipH > oldClipY + oldClipH) clipH = oldClipY + oldClipH;
        g.setClip(left, top, clipW - left, clipH - top);
        DirectUtils.getDirectGraphics(g).drawImage(img, x - srcX, y - srcY, anchor, manipulation);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    static {
        // Order defines the ids used elsewhere: entry k is loaded as id k + 2, so inserting or
        // removing a path shifts every later id.
        String[] r = new String[131];
        r[0] = "/ImageMidp000.bin";
        r[1] = "/Tree.pnc";
        r[2] = "/gold.pnc";
        r[3] = "/stone.pnc";
        r[4] = "/ImageMidp004.bin";
        r[5] = "/ImageMidp005.bin";
        r[6] = "/Slash_red.pnc";
        r[7] = "/ImageMidp007.bin";
        r[8] = "/ImageMidp008.bin";
        r[9] = "/think.pnc";
        r[10] = "/logo_InFusio.pnc";
        r[11] = "/Title_low.pnc";
        r[12] = "/logo_Microsoft.pnc";
        r[13] = "/ImageMidp013.bin";
        r[14] = "/ImageMidp014.bin";
        r[15] = "/ImageMidp015.bin";
        r[16] = "/IngameBoard_low.pnc";
        r[17] = "/IconsUnits_s40.pnc";
        r[18] = "/IconsBuildings_s40.pnc";
        r[19] = "/IconsTechnos_s40.pnc";
        r[20] = "/ImageMidp020.bin";
        r[21] = "/arrows.pnc";
        r[22] = "/unit_villager_cut.pnc";
        r[23] = "/ImageMidp023.bin";
        r[24] = "/unit_pikemen_cut.pnc";
        r[25] = "/unit_swordMan_cut.pnc";
        r[26] = "/unit_archer.pnc";
        r[27] = "/unit_cavalier_cut.pnc";
        r[28] = "/unit_scout_cut.pnc";
        r[29] = "/unit_battering.pnc";
        r[30] = "/unit_mangonel.pnc";
        r[31] = "/unit_conqueror_cut.pnc";
        r[32] = "/building_BuildInProgress.pnc";
        r[33] = "/building_lumberCamp_Age1.pnc";
        r[34] = "/building_MinningCamp_Age1.pnc";
        r[35] = "/building_workshop_Age4.pnc";
        r[36] = "/building_castle_Age4.pnc";
        r[37] = "/building_university_Age4.pnc";
        r[38] = "/ImageMidp038.bin";
        r[39] = "/building_mill_Age3.pnc";
        r[40] = "/ImageMidp040.bin";
        r[41] = "/building_blacksmith_Age3.pnc";
        r[42] = "/ImageMidp042.bin";
        r[43] = "/building_archery_Age3.pnc";
        r[44] = "/ImageMidp044.bin";
        r[45] = "/building_stable_Age3.pnc";
        r[46] = "/ImageMidp046.bin";
        r[47] = "/ImageMidp047.bin";
        r[48] = "/ImageMidp048.bin";
        r[49] = "/building_TownCenter_Age4.pnc";
        r[50] = "/ImageMidp050.bin";
        r[51] = "/ImageMidp051.bin";
        r[52] = "/building_Barracks_Age4.pnc";
        r[53] = "/ImageMidp053.bin";
        r[54] = "/ImageMidp054.bin";
        r[55] = "/building_farm_Age3.pnc";
        r[56] = "/ImageMidp056.bin";
        r[57] = "/ImageMidp057.bin";
        r[58] = "/ImageMidp058.bin";
        r[59] = "/building_keepTower.pnc";
        r[60] = "/ageHelp.txt";
        r[61] = "/buildingsDescriptor.txt";
        r[62] = "/technologyDescriptor.txt";
        r[63] = "/Credits.txt";
        r[64] = "/unitName.txt";
        r[65] = "/unitsDescriptor.txt";
        r[66] = "/technoName.txt";
        r[67] = "/buildingName.txt";
        r[68] = "/buildingHelp.txt";
        r[69] = "/campaign01.txt";
        r[70] = "/campaign02.txt";
        r[71] = "/campaign03.txt";
        r[72] = "/campaign04.txt";
        r[73] = "/campaign05.txt";
        r[74] = "/campaign06.txt";
        r[75] = "/campaign07.txt";
        r[76] = "/tutorial01.txt";
        r[77] = "/tutorial02.txt";
        r[78] = "/tutorial03.txt";
        r[79] = "/technoHelp.txt";
        r[80] = "/menuDialog.txt";
        r[81] = "/menuPage000.txt";
        r[82] = "/menuPage001.txt";
        r[83] = "/menuPage002.bin";
        r[84] = "/menuPage003.bin";
        r[85] = "/menuPage004.bin";
        r[86] = "/menuPage005.bin";
        r[87] = "/menuPage006.txt";
        r[88] = "/menuPage007.txt";
        r[89] = "/menuPage008.txt";
        r[90] = "/menuPage009.txt";
        r[91] = "/menuPage010.txt";
        r[92] = "/menuPage011.txt";
        r[93] = "/menuPage012.txt";
        r[94] = "/menuPage013.txt";
        r[95] = "/statistic.txt";
        r[96] = "/victoryAndLoose.txt";
        r[97] = "/testMidp.txt";
        r[98] = "/bigSpotS40.bin";
        r[99] = "/ageLink.bin";
        r[100] = "/animMidpS40.bin";
        r[101] = "/campaign01.map";
        r[102] = "/campaign02.map";
        r[103] = "/campaign03.map";
        r[104] = "/campaign04.map";
        r[105] = "/campaign05.map";
        r[106] = "/campaign06.map";
        r[107] = "/campaign07.map";
        r[108] = "/campaign01.trg";
        r[109] = "/campaign02.trg";
        r[110] = "/campaign03.trg";
        r[111] = "/campaign04.trg";
        r[112] = "/campaign05.trg";
        r[113] = "/campaign06.trg";
        r[114] = "/campaign07.trg";
        r[115] = "/menu.bin";
        r[116] = "/tutorial01.map";
        r[117] = "/tutorial02.map";
        r[118] = "/tutorial03.map";
        r[119] = "/playerParameter.bin";
        r[120] = "/priceTab.bin";
        r[121] = "/tabSequence.bin";
        r[122] = "/tutorial01.trg";
        r[123] = "/tutorial02.trg";
        r[124] = "/tutorial03.trg";
        r[125] = "/validTab.bin";
        r[126] = "/void.trg";
        r[127] = "/Nokia6600.raw";
        r[128] = "/SoundMenu.bin";
        r[129] = "/SoundWon.bin";
        r[130] = "/SoundLost.bin";
        resourcePaths = r;
    }
}
