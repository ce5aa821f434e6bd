/*
 * Draws and runs the menu screens, the race-end and unlock notices, and the in-race HUD. Each
 * update or draw method handles one screen: it reads and clears flags in GameCanvas.keyStates,
 * draws through GameCanvas.screenGraphics, and switches screens by writing the shared state byte.
 * Text is never passed as strings. Every label is an index into textOffsets, which marks its byte
 * range in textData, and each byte maps to a glyph rectangle in the font sheet that loadResources
 * reads. Cursors are static and survive between screens, and lastCursor keeps the carousel choice
 * so later screens can show its title. Long texts are split by layoutText into a shared line table
 * that drawTextWrapped then draws, so the layout must be done before the drawing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class MenuScreens {
    /**
     * Picks the unlock message: 0 is new levels, 1 the first new vehicle, 2 the second.
     * updateRaceEnd sets the starting step, and drawUnlockNotice advances it on each confirm.
     */
    public static int unlockStep = 0;
    /**
     * drawHud draws nothing while this is false.
     */
    public static boolean showHud = true;
    /**
     * Map cell of each racer, copied from currentCell by drawHud. Index 0 is the row, drawn as
     * minimap y, and index 1 the column, drawn as x. With six rows, GameCanvas.liveCount must not
     * exceed 6.
     */
    private static int[][] slotCoords = new int[6][2];

    /**
     * Vehicle id last passed to SceneLoader.loadCar; drawVehicleSelect reads its stats from it
     * every frame.
     */
    private static int selectedItem;
    public static long lastTick;
    /**
     * drawFooterLabels shows label 28 as the title while this is 9.
     */
    public static byte currentState;
    /**
     * Carousel position chosen last; drawOptionList, updateSettingsMenu and drawFooterLabels show
     * menuIcons[lastCursor] as the title.
     */
    public static byte lastCursor;
    /**
     * Screen number the menu methods write to move between screens. 3 goes with a level being
     * loaded, 16 is always set together with pendingResult and GameCanvas.currentLevel, and 17 is
     * the unlock notice.
     */
    public static byte state;
    /**
     * Set just before state 16: 0 from the vehicle screen, 1 from the confirm screen or from level
     * select when lastCursor isn't 0, and 2 from level select when lastCursor is 0.
     */
    public static byte pendingResult;
    /**
     * Decides where the back key of the confirm, settings and scroll screens leads (state 14 when
     * set). It also decides whether the confirm screen's accept key goes to state 16 or resets the
     * records.
     */
    public static boolean confirmPending;
    public static boolean racing;

    /**
     * Text k spans textData from textOffsets[k] up to, but not including, textOffsets[k+1]. The
     * table therefore holds one more entry than there are texts, and k+1 must stay in range.
     */
    private static short[] textOffsets;
    /**
     * Glyph codes. Bytes 0 and up, and -128 to -13 read unsigned as 128 to 243, are glyph indexes.
     * Bytes -1 to -12 are spaces. layoutText also treats -1 as a place to wrap and -2 as a forced
     * line break.
     */
    private static byte[] textData;
    /**
     * One slot per font, and only font 0 is loaded. For glyph c, glyphOffsetX and glyphOffsetY
     * give its top-left corner in the font sheet and glyphWidths gives its width. glyphHeight is
     * shared by all glyphs of a font.
     */
    private static final byte[][] glyphOffsetX = new byte[1][];
    private static final byte[][] glyphOffsetY = new byte[1][];
    private static final byte[][] glyphWidths = new byte[1][];
    private static final byte[] glyphHeight = new byte[1];
    /**
     * Advance used for the space codes -1 to -12.
     */
    private static final byte[] spaceWidth = new byte[1];
    /**
     * Gap added after every glyph; measureText takes the last one off again.
     */
    private static final byte[] letterSpacing = new byte[1];
    /**
     * Only slot 3, the font sheet, is assigned here, so the array must exist before loadResources
     * runs. The other slots are read by index: 0 and 1 beside the sliders, 10 as the list pointer,
     * 19 as the HUD frame and 23 as stat pips.
     */
    public static Image[] images;

    /**
     * Half the screen width plus 15; it also serves as maxLineWidth, the wrap width used by
     * layoutText.
     */
    private static final short menuLeft = (short) (GameCanvas.screenWidth / 2 + 15);
    private static final short rightColumnX = (short) (GameCanvas.screenWidth - 8);
    private static final short bottomRowY = (short) (GameCanvas.screenHeight - 2);

    /**
     * Indexed by alignment mode in spacingOffset. Mode 1 shifts by half the size, which centres
     * the text. Mode 2 shifts by the whole size, which sets the right or bottom edge. Mode 0
     * shifts by 31, which gives 0 for any non-negative size.
     */
    private static final byte[] shiftAmounts = new byte[] { 31, 1, 0 };
    public static byte defaultGap = 11;

    private static final short titleY = (short) (GameCanvas.screenHeight - 19);
    /**
     * Text indexes of the seven carousel entries. cursor indexes both this array and the
     * nextStates table in drawCarousel, which has the same length.
     */
    private static final byte[] menuIcons = new byte[] { 0, 1, 5, 28, 29, 69, 9 };
    /**
     * levelNames and vehicleNames point at either the free-play or the career tables. Every switch
     * between the two reassigns both, so selectedIndex and slotIndex wrap within the active table.
     */
    public static byte[] levelNames;
    public static byte[] freePlayLevelNames;
    public static byte[] careerLevelNames;
    public static byte[] vehicleNames;
    public static byte[] freePlayVehicleNames;
    public static byte[] careerVehicleNames;
    /**
     * Shared by the carousel, main menu, settings and scroll screens. updateDifficultyMenu and
     * updatePauseMenu overwrite it only while drawing and then restore it.
     */
    public static byte cursor;
    private static byte prevCursor;
    public static byte subCursor;
    public static byte selectedIndex;
    public static byte prevIndex;
    public static byte optionCursor;
    public static byte slotIndex;
    public static byte prevSlotIndex;
    /**
     * Start of the 400 ms slide used by the carousel, level and vehicle screens; a step sets it to
     * the current time.
     */
    private static long animStartTime;
    /**
     * 1 after a forward step (key 4) and -1 after a backward step (key 3); it sets which side the
     * labels slide to.
     */
    private static byte animDirection;
    /**
     * While set, drawGlyph also limits drawing to a band that starts at x 48 and is screenWidth -
     * 96 wide, so labels sliding to the sides are cut off.
     */
    public static boolean clipEnabled;
    /**
     * Labels for updatePauseMenu; the label value, not its position, picks the next state.
     */
    public static final byte[] optionIcons = new byte[] { 2, 5, 28, 4 };
    /**
     * Used by updateMainMenu when careerDifficulty is 3. Its last entry, like mainOptionIcons', is
     * label 4, which leads to state 1.
     */
    public static final byte[] shortOptionIcons = new byte[] { 3, 4 };
    public static final byte[] mainOptionIcons = new byte[] { 2, 3, 4 };
    /**
     * Difficulty labels; the chosen position, 0 to 2, becomes the difficulty value.
     */
    public static final byte[] modeOptions = new byte[] { 46, 47, 48 };
    private static final short maxLineWidth = menuLeft;
    /**
     * Result of the last layoutText call, read by drawTextWrapped. lineStarts[i] is the textData
     * index where line i starts, and the array has lineCount + 1 entries.
     */
    private static short lineCount;
    private static short[] lineStarts;
    /**
     * Bottom margin for drawTextWrapped: a line that would start within lineHeight plus one glyph
     * height of the screen bottom is not drawn.
     */
    private static byte lineHeight = 20;
    /**
     * Ten slots hold every digit of any non-negative int, the longest being 2147483647.
     */
    public static byte[] digitBuffer = new byte[10];

    /**
     * Reads /t as an unsigned 16-bit count followed by that many big-endian shorts, then another
     * unsigned 16-bit count followed by that many glyph bytes. A stream that ends early makes
     * readFully or readShort throw IOException.
     */
    public static void loadResources() throws IOException {
        DataInputStream tis = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("/t"));
        textOffsets = readShortArray(tis, tis.readUnsignedShort());
        textData = readBytes(tis, tis.readUnsignedShort());
        tis.close();

        for (int fontIndex = 0; fontIndex < 1; fontIndex++) {
            DataInputStream dis = new DataInputStream(
                    GameCanvas.instance.getClass().getResourceAsStream("/f" + 0 + ".def"));
            // The definition holds a glyph count, then the x offsets, y offsets and widths of
            // every glyph, then the shared height, space width and letter spacing, one byte each.
            int imgCount = dis.readUnsignedByte();
            glyphOffsetX[0] = readBytes(dis, imgCount);
            glyphOffsetY[0] = readBytes(dis, imgCount);
            glyphWidths[0] = readBytes(dis, imgCount);
            glyphHeight[0] = dis.readByte();
            spaceWidth[0] = dis.readByte();
            letterSpacing[0] = dis.readByte();
            dis.close();
            // drawGlyph always draws from images[3], so the sheet must land there.
            images[3] = Image.createImage("/f" + 0 + ".png");
        }
    }

    /**
     * Shows one unlock message per step and skips steps with nothing to show. Example with one new
     * level and two new vehicles: step 0 shows the level message, step 1 the name second from the
     * end of careerVehicleNames, step 2 the last name, and step 3 matches no branch, so the level
     * loads.
     */
    public static void drawUnlockNotice() {
        if (SlotTable.newLevelCount > 0 && unlockStep == 0) {
            GameCanvas.screenGraphics.setColor(167, 167, 167);
            GameCanvas.screenGraphics.drawRect(50, 90, 62, 37);
            GameCanvas.screenGraphics.setColor(0, 114, 54);
            GameCanvas.screenGraphics.fillRect(51, 91, 61, 36);
            drawText(0, 64, 81, 100, 5);
            drawText(0, 71, 81, 109, 5);
            drawText(0, 72, 81, 118, 5);
        } else if (SlotTable.newVehicleCount > 0 && unlockStep == 1) {
            GameCanvas.screenGraphics.setColor(167, 167, 167);
            GameCanvas.screenGraphics.drawRect(40, 80, 82, 57);
            GameCanvas.screenGraphics.setColor(0, 114, 54);
            GameCanvas.screenGraphics.fillRect(41, 81, 81, 56);
            drawText(0, 65, 81, 95, 5);
            drawText(0, 66, 81, 104, 5);
            drawText(0, 73, 81, 113, 5);
            // With one new vehicle the last name is shown, otherwise the second-to-last one; the
            // table needs at least two names.
            int lastIndex = SlotTable.newVehicleCount == 1 ? careerVehicleNames.length - 1 : careerVehicleNames.length - 2;
            drawText(0, careerVehicleNames[lastIndex], 81, 122, 5);
        } else if (SlotTable.newVehicleCount > 1 && unlockStep == 2) {
            GameCanvas.screenGraphics.setColor(167, 167, 167);
            GameCanvas.screenGraphics.drawRect(40, 80, 82, 57);
            GameCanvas.screenGraphics.setColor(0, 114, 54);
            GameCanvas.screenGraphics.fillRect(41, 81, 81, 56);
            drawText(0, 65, 81, 95, 5);
            drawText(0, 66, 81, 104, 5);
            drawText(0, 73, 81, 113, 5);
            int lastIndex = careerVehicleNames.length - 1;
            drawText(0, careerVehicleNames[lastIndex], 81, 122, 5);
        } else {
            SlotTable.newLevelCount = 0;
            SlotTable.newVehicleCount = 0;
            state = 3;
            SceneLoader.loadLevel(selectedIndex);
        }

        // Runs after the branches, so it is also drawn on the frame where the else branch leaves
        // the screen.
        drawFooterLabels(-1, 22);
        if (GameCanvas.keyStates[0] || GameCanvas.keyStates[7]) {
            GameCanvas.keyStates[0] = false;
            GameCanvas.keyStates[7] = false;
            // Each confirm advances unlockStep; when the next step has nothing to show, the else
            // branch above starts the level on the following frame.
            unlockStep++;
            // This method draws only its box and text, so the screen is blanked once per confirm
            // to keep the next box from sitting on the previous one.
            GameCanvas.screenGraphics.setColor(0, 0, 0);
            GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Shows the won or lost box once endMessageTime has passed. It leaves two seconds later, or
     * earlier on any of keys 0 to 4, 6 or 7; key 5 is not checked. Example: with endMessageTime at
     * 10000, the box appears after 10000 and leaves by itself after 12000.
     */
    public static void updateRaceEnd() {
        // Nothing is drawn until endMessageTime has passed, which lets the caller delay the screen.
        if (MathUtil.endMessageTime < GameCanvas.nowMillis) {
            // jinglePending is cleared right after, so the track starts only on the first frame
            // past endMessageTime.
            if (MathUtil.jinglePending) {
                if (MathUtil.won) {
                    SoundManager.playTrack(0);
                } else {
                    SoundManager.playTrack(1);
                }
                MathUtil.jinglePending = false;
            }
            GameCanvas.screenGraphics.setColor(167, 167, 167);
            GameCanvas.screenGraphics.drawRect(50, 99, 70, 20);
            GameCanvas.screenGraphics.setColor(0, 114, 54);
            GameCanvas.screenGraphics.fillRect(51, 100, 69, 19);
            if (MathUtil.won) {
                drawText(0, 67, 85, 110, 5);
            } else {
                drawText(0, 68, 85, 110, 5);
            }

            if (MathUtil.endMessageTime + 2000L < GameCanvas.nowMillis
                    || GameCanvas.keyStates[4]
                    || (GameCanvas.keyStates[3])
                    || GameCanvas.keyStates[1]
                    || GameCanvas.keyStates[2]
                    || GameCanvas.keyStates[0]
                    || GameCanvas.keyStates[6]
                    || GameCanvas.keyStates[7]) {
                // The keys are cleared so the next screen does not act on the same press.
                GameCanvas.keyStates[4] = false;
                GameCanvas.keyStates[3] = false;
                GameCanvas.keyStates[1] = false;
                GameCanvas.keyStates[2] = false;
                GameCanvas.keyStates[0] = false;
                GameCanvas.keyStates[6] = false;
                GameCanvas.keyStates[7] = false;
                GameCanvas.clearScene();
                // The name tables are restored for the kind just raced, because the unlock notice
                // and level select read them.
                if (MathUtil.freePlay) {
                    MenuScreens.levelNames = MenuScreens.freePlayLevelNames;
                    MenuScreens.vehicleNames = MenuScreens.freePlayVehicleNames;
                } else {
                    MenuScreens.levelNames = MenuScreens.careerLevelNames;
                    MenuScreens.vehicleNames = MenuScreens.careerVehicleNames;
                }

                // New levels or vehicles first send the player through the unlock notice (state 17),
                // with unlockStep picking which message starts.
                if (SlotTable.newLevelCount == 0 && SlotTable.newVehicleCount == 0) {
                    // Nothing was unlocked, so the raced level, selectedIndex, is loaded again in
                    // state 3.
                    state = 3;
                    SceneLoader.loadLevel(selectedIndex);
                } else if (SlotTable.newLevelCount != 0) {
                    state = 17;
                    unlockStep = 0;
                    // drawUnlockNotice does not clear the screen before its first box, so it is
                    // blanked here.
                    GameCanvas.screenGraphics.setColor(0, 0, 0);
                    GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                } else if (SlotTable.newVehicleCount != 0) {
                    state = 17;
                    unlockStep = 1;
                    GameCanvas.screenGraphics.setColor(0, 0, 0);
                    GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
            }
        }
    }

    /**
     * Top menu: a horizontal slider over the seven menuIcons labels. Key 0 takes the next state
     * from nextStates at cursor and keeps cursor in lastCursor for the titles of later screens.
     */
    public static void drawCarousel() {
        // The sound starts only when nothing is marked playing and SoundManager.canPlay(2, 300)
        // allows it. playing is set so later frames skip this.
        if (MathUtil.fxEnabled && !SoundManager.playing && SoundManager.canPlay(2, 300)) {
            SoundManager.playing = true;
            SoundManager.play(2);
        }

        if (GameCanvas.keyStates[0]) {
            // Position i gives the state for menuIcons[i]; its length must match menuIcons.
            byte[] nextStates = new byte[] { 2, 3, 11, 9, 10, 18, 12 };
            GameCanvas.keyStates[0] = false;
            state = nextStates[cursor];
            lastCursor = cursor;
            switch (state) {
                case 2:
                    MathUtil.freePlay = false;
                    MenuScreens.levelNames = MenuScreens.careerLevelNames;
                    MenuScreens.vehicleNames = MenuScreens.careerVehicleNames;
                    break;
                case 3:
                    MathUtil.freePlay = true;
                    MenuScreens.levelNames = MenuScreens.freePlayLevelNames;
                    MenuScreens.vehicleNames = MenuScreens.freePlayVehicleNames;
                    // Free play goes to state 13 rather than 3.
                    state = 13;
                    break;
            }
        }
        // For 400 ms after a step, both labels are drawn sliding. offset falls from centerX to 0.
        // For a forward step with centerX 88 and 100 ms gone, offset is 300*88/400 = 66, so the
        // new label sits at 154 and the old one at 66.
        if (System.currentTimeMillis() < animStartTime + 400L) {
            setClipEnabled(true);
            int offset = (int) ((animStartTime + 400L - System.currentTimeMillis()) * GameCanvas.centerX / 400L);
            drawText(0, menuIcons[cursor], GameCanvas.centerX + offset * animDirection, titleY, 5);
            drawText(0, menuIcons[prevCursor], GameCanvas.centerX + (offset - GameCanvas.centerX) * animDirection,
                    titleY, 5);
            setClipEnabled(false);
        } else {
            drawText(0, menuIcons[cursor], GameCanvas.centerX, titleY, 5);
            // Anchor 24 is TOP | RIGHT and 20 is TOP | LEFT, so the two images end and start 15
            // pixels in from the edges.
            GameCanvas.screenGraphics.drawImage(images[0], 15, titleY - 4, 24);
            GameCanvas.screenGraphics.drawImage(images[1], GameCanvas.screenWidth - 15, titleY - 4, 20);
            // Keys 3 and 4 are read only while no slide runs and are not cleared here. A flag that
            // stays set therefore steps again each time a slide ends.
            if (GameCanvas.keyStates[4]) {
                MenuScreens.animDirection = 1;
                MenuScreens.animStartTime = System.currentTimeMillis();
                MenuScreens.prevCursor = MenuScreens.cursor;
                // A forward step wraps from the last entry to 0, and the backward step below wraps
                // from 0 to the last.
                ++cursor;
                cursor %= menuIcons.length;
            }
            if (GameCanvas.keyStates[3]) {
                MenuScreens.animDirection = -1;
                MenuScreens.animStartTime = System.currentTimeMillis();
                MenuScreens.prevCursor = MenuScreens.cursor;
                --cursor;
                if (cursor < 0) {
                    cursor = (byte) (menuIcons.length - 1);
                }
            }
        }
    }

    /**
     * Steps optionCursor through modeOptions with keys 1 and 2 and starts play on key 0. Key 0 is
     * checked before the cursor moves, so a frame with both confirms the old position.
     */
    public static void updateDifficultyMenu() {
        byte tmp = MenuScreens.cursor;
        if (GameCanvas.keyStates[0]) {
            GameCanvas.keyStates[0] = false;
            if (MathUtil.freePlay) {
                // The kind's saved difficulty and the race difficulty both take the picked index.
                MathUtil.freePlayDifficulty = MenuScreens.optionCursor;
                MathUtil.difficulty = MenuScreens.optionCursor;
            } else {
                MathUtil.careerDifficulty = MenuScreens.optionCursor;
                MathUtil.difficulty = MenuScreens.optionCursor;
            }
            GameCanvas.clearScene();
            // A chosen difficulty resets the level and vehicle choice to 0 and loads level 0 in
            // state 3.
            MenuScreens.state = 3;
            MenuScreens.selectedIndex = MenuScreens.slotIndex = 0;
            SceneLoader.loadLevel(0);
        }
        if (GameCanvas.keyStates[1]) {
            GameCanvas.keyStates[1] = false;
            --MenuScreens.optionCursor;
            if (MenuScreens.optionCursor < 0) {
                MenuScreens.optionCursor = (byte) (MenuScreens.modeOptions.length - 1);
            }
        }
        if (GameCanvas.keyStates[2]) {
            GameCanvas.keyStates[2] = false;
            ++MenuScreens.optionCursor;
            MenuScreens.optionCursor %= MenuScreens.modeOptions.length;
        }
        // drawOptionList places its pointer from cursor, so optionCursor is lent to it and the
        // outer cursor is put back afterwards.
        MenuScreens.cursor = MenuScreens.optionCursor;
        drawOptionList(MenuScreens.modeOptions);
        MenuScreens.cursor = tmp;
    }

    /**
     * Works like the difficulty list but over optionIcons with subCursor. Key 0 maps the
     * highlighted label to a state: 2 to 0, 5 to 11, 4 to 7 and 28 to 9.
     */
    public static void updatePauseMenu() {
        byte tmp = MenuScreens.cursor;
        if (GameCanvas.keyStates[0]) {
            GameCanvas.keyStates[0] = false;
            switch (MenuScreens.optionIcons[MenuScreens.subCursor]) {
                case 2:
                    MenuScreens.state = 0;
                    break;
                case 5:
                    MenuScreens.state = 11;
                    break;
                case 4:
                    MenuScreens.state = 7;
                    break;
                case 28:
                    MenuScreens.state = 9;
                    break;
            }
        }
        if (GameCanvas.keyStates[1]) {
            GameCanvas.keyStates[1] = false;
            --MenuScreens.subCursor;
            if (MenuScreens.subCursor < 0) {
                MenuScreens.subCursor = (byte) (MenuScreens.optionIcons.length - 1);
            }
        }
        if (GameCanvas.keyStates[2]) {
            GameCanvas.keyStates[2] = false;
            ++MenuScreens.subCursor;
            MenuScreens.subCursor %= MenuScreens.optionIcons.length;
        }
        // cursor is borrowed for the pointer and restored, as in updateDifficultyMenu.
        MenuScreens.cursor = MenuScreens.subCursor;
        drawOptionList(MenuScreens.optionIcons);
        MenuScreens.cursor = tmp;
    }

    /**
     * Keys 1 and 2 move cursor over the active list. Key 0 leads to state 1 on the last entry, to
     * state 13 when no career difficulty is set, and otherwise to career play or state 7 by label.
     */
    public static void updateMainMenu() {
        if (MathUtil.fxEnabled && !SoundManager.playing
                && SoundManager.canPlay(2, 300)) {
            SoundManager.playing = true;
            SoundManager.play(2);
        }

        // careerDifficulty 3 (no career yet) uses the short list; then any item other than the
        // last goes to state 13.
        byte[] items = MathUtil.careerDifficulty != 3 ? mainOptionIcons : shortOptionIcons;
        if (GameCanvas.keyStates[0]) {
            GameCanvas.keyStates[0] = false;
            if (MenuScreens.cursor == items.length - 1) {
                MenuScreens.state = 1;
                return;
            }
            if (MathUtil.careerDifficulty == 3) {
                MenuScreens.state = 13;
                return;
            }
            // Label 2 continues the career. The name tables switch to career, difficulty takes
            // careerDifficulty, vehicle slot 0 is chosen and the level is the one
            // SlotTable.findFreeSlot returns.
            switch (items[MenuScreens.cursor]) {
                case 2:
                    GameCanvas.clearScene();
                    MenuScreens.levelNames = MenuScreens.careerLevelNames;
                    MenuScreens.vehicleNames = MenuScreens.careerVehicleNames;
                    MenuScreens.state = 3;
                    MenuScreens.slotIndex = 0;
                    MathUtil.difficulty = MathUtil.careerDifficulty;
                    MenuScreens.selectedIndex = SlotTable.findFreeSlot();
                    SceneLoader.loadLevel(MenuScreens.selectedIndex);
                    return;
                case 3:
                    MenuScreens.state = 7;
                    return;
            }

            return;
        }
        if (GameCanvas.keyStates[1]) {
            GameCanvas.keyStates[1] = false;
            --MenuScreens.cursor;
            if (MenuScreens.cursor < 0) {
                MenuScreens.cursor = (byte) (items.length - 1);
            }
        }
        if (GameCanvas.keyStates[2]) {
            GameCanvas.keyStates[2] = false;
            ++MenuScreens.cursor;
            MenuScreens.cursor %= items.length;
        }
        drawOptionList(items);
    }

    /**
     * Draws the carousel title, an orange rule and the items spread evenly down the screen. The
     * row step, listHeight / n, is close to screenHeight / (n + 1). Example with height 200 and 3
     * items: listHeight is 600/4 = 150 and the rows sit at y 50, 100 and 150.
     */
    private static void drawOptionList(byte[] items) {
        drawText(0, menuIcons[lastCursor], GameCanvas.centerX, 10, 5);
        GameCanvas.screenGraphics.setColor(241, 176, 17);
        // Three lines, with the middle one a pixel longer at each end, form the rule under the
        // title.
        GameCanvas.screenGraphics.drawLine(20, 15, GameCanvas.screenWidth - 20, 15);
        GameCanvas.screenGraphics.drawLine(19, 16, GameCanvas.screenWidth - 19, 16);
        GameCanvas.screenGraphics.drawLine(20, 17, GameCanvas.screenWidth - 20, 17);
        int listHeight = items.length * GameCanvas.screenHeight / (items.length + 1);
        // The pointer's top edge is 5 pixels above the centre of the cursor row, 60 pixels left of
        // the screen centre.
        GameCanvas.screenGraphics.drawImage(images[10], GameCanvas.centerX - 60,
                listHeight / items.length * (cursor + 1) - 5, 20);
        for (int i = 0; i < items.length; ++i) {
            drawText(0, items[i], GameCanvas.centerX, listHeight / items.length * (i + 1), 5);
        }
    }

    /**
     * Level preview: a name slider at the top, and below it the best time, points and rating of
     * the selected level from the active kind's score table. Keys 3 and 4 change the level and
     * reload it. Key 6 leaves for state 16, and key 7 or 0 goes on to state 4 with a vehicle
     * loaded.
     */
    public static void drawLevelSelect() {
        // Unlike the carousel there is no canPlay check: all sounds are stopped and track 2 starts
        // whenever nothing is marked playing.
        if (MathUtil.fxEnabled && !SoundManager.playing) {
            SoundManager.stopAll();
            SoundManager.play(2);
            SoundManager.playing = true;
        }

        GameCanvas.screenGraphics.setColor(0, 0, 0);
        GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.screenGraphics.drawImage(images[0], 15, GameCanvas.screenHeight / 3, 24);
        GameCanvas.screenGraphics.drawImage(images[1], GameCanvas.screenWidth - 15,
                GameCanvas.screenHeight / 3, 20);

        drawText(0, 21, 8, bottomRowY, 8);
        drawText(0, 18, rightColumnX, bottomRowY, 10);
        if (System.currentTimeMillis() < animStartTime + 400L) {
            setClipEnabled(true);
            int offset = (int) ((animStartTime + 400L - System.currentTimeMillis()) * GameCanvas.centerX / 400L);
            drawText(0, levelNames[selectedIndex], GameCanvas.centerX + offset * animDirection, 10, 5);
            drawText(0, levelNames[prevIndex], GameCanvas.centerX + (offset - GameCanvas.centerX) * animDirection, 10,
                    5);
            setClipEnabled(false);
        } else {
            drawText(0, levelNames[selectedIndex], GameCanvas.centerX, 10, 5);
            drawText(0, 52, 33, 142, 0);
            GameCanvas.screenGraphics.setColor(241, 176, 17);
            GameCanvas.screenGraphics.drawLine(33, 152, GameCanvas.screenWidth - 33, 152);
            drawText(0, 53, 33, 153, 0);
            GameCanvas.screenGraphics.setColor(241, 176, 17);
            GameCanvas.screenGraphics.drawLine(33, 163, GameCanvas.screenWidth - 33, 163);
            drawText(0, 54, 33, 164, 0);
            GameCanvas.screenGraphics.setColor(241, 176, 17);
            GameCanvas.screenGraphics.drawLine(33, 174, GameCanvas.screenWidth - 33, 174);
            int ratingLabel = 0;
            int x = 95;

            int minutes = 0;
            int seconds = 0;
            int points = 0;
            // Column 0 of a score row is a time in seconds and column 1 the points.
            if (MathUtil.freePlay) {
                minutes = SlotTable.freePlayScores[selectedIndex][0] / 60;
                seconds = SlotTable.freePlayScores[selectedIndex][0] % 60;
                points = SlotTable.freePlayScores[selectedIndex][1];
            } else {
                minutes = SlotTable.careerScores[selectedIndex][0] / 60;
                seconds = SlotTable.careerScores[selectedIndex][0] % 60;
                points = SlotTable.careerScores[selectedIndex][1];
            }
            // Minutes and seconds below 10 get a leading 0 glyph, and fixed advances replace
            // measured widths. Example with 125 s: 0 at x 95, 2 at 102, label 63 at 110, 0 at 114
            // and 5 at 121.
            if (minutes < 10) {
                drawNumber(0, 0, x, 142, 0);
                x += 7;
            }

            drawNumber(0, minutes, x, 142, 0);
            x += 8;

            drawText(0, 63, x, 142, 0);
            x += 4;

            if (seconds < 10) {
                drawNumber(0, 0, x, 142, 0);
                x += 7;
            }

            drawNumber(0, seconds, x, 142, 0);
            x = 110;

            // The points are centred on x 110.
            drawNumber(0, points, x, 158, 5);
            // Rating label by points: below 250 gives 15, below 400 gives 59, below 800 gives 60,
            // and anything higher gives 61. For example, 500 points shows 60.
            ratingLabel = 61;
            if (points < 250) {
                ratingLabel = 15;
            } else if (points < 400) {
                ratingLabel = 59;
            } else if (points < 800) {
                ratingLabel = 60;
            }
            drawText(0, ratingLabel, x, 169, 5);
            if (GameCanvas.keyStates[4]) {
                MenuScreens.animDirection = 1;
                MenuScreens.animStartTime = System.currentTimeMillis();
                MenuScreens.prevIndex = MenuScreens.selectedIndex;
                ++selectedIndex;
                // selectedIndex wraps both ways within levelNames, and each move reloads the
                // preview level.
                selectedIndex %= levelNames.length;
                GameCanvas.clearScene();
                SceneLoader.loadLevel(selectedIndex);
            }

            if (GameCanvas.keyStates[3]) {
                MenuScreens.animDirection = -1;
                MenuScreens.animStartTime = System.currentTimeMillis();
                MenuScreens.prevIndex = MenuScreens.selectedIndex;
                --selectedIndex;
                if (selectedIndex < 0) {
                    MenuScreens.selectedIndex = (byte) (MenuScreens.levelNames.length - 1);
                }
                GameCanvas.clearScene();
                SceneLoader.loadLevel(selectedIndex);
            }

            if (GameCanvas.keyStates[6]) {
                GameCanvas.keyStates[6] = false;
                GameCanvas.clearScene();
                // lastCursor 0 is the carousel entry that leads to state 2 with the career tables;
                // every other entry gives 1.
                pendingResult = (byte) (lastCursor == 0 ? 2 : 1);
                state = 16;
                GameCanvas.currentLevel = SceneLoader.currentLevel;
                SoundManager.stopAll();
            }

            if (GameCanvas.keyStates[7] || GameCanvas.keyStates[0]) {
                GameCanvas.keyStates[7] = false;
                GameCanvas.keyStates[0] = false;
                // The car is loaded before leaving, so the next screen finds selectedItem already
                // set.
                state = 4;
                GameCanvas.clearScene();
                // The vehicle comes from the vehicle table of the active kind at slotIndex.
                selectedItem = MathUtil.freePlay ? SlotTable.freePlayVehicles[slotIndex] : SlotTable.careerVehicles[slotIndex];
                SceneLoader.loadCar(selectedItem);
            }
        }
    }

    /**
     * Vehicle preview: a name slider and four stat rows of pips for the vehicle at slotIndex in
     * the active kind's vehicle table. Keys 3 and 4 change the vehicle, key 6 goes back and key 7
     * or 0 confirms.
     */
    public static void drawVehicleSelect() {
        if (MathUtil.fxEnabled && !SoundManager.playing) {
            SoundManager.stopAll();
            SoundManager.play(2);
            SoundManager.playing = true;
        }

        GameCanvas.screenGraphics.setColor(0, 0, 0);
        GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        float value = MathUtil.getValue(selectedItem);
        int stat = MathUtil.getStat(selectedItem);
        int maxHealth = MathUtil.maxHealth(selectedItem);
        int capacity = MathUtil.getCapacity(selectedItem);
        // Each stat becomes a pip count, with each pip images[23] drawn 5 pixels apart from x 91.
        // A maxHealth of 400, for example, gives 400/50 = 8 pips, and value is cut to a whole
        // number when the loop compares it.
        value /= 0.004f;
        stat /= 4;
        maxHealth /= 50;
        capacity /= 40;

        drawText(0, 19, 8, bottomRowY, 8);
        drawText(0, 20, rightColumnX, bottomRowY, 10);

        if (System.currentTimeMillis() < animStartTime + 400L) {
            setClipEnabled(true);
            int offset = (int) ((animStartTime + 400L - System.currentTimeMillis()) * GameCanvas.centerX / 400L);
            drawText(0, vehicleNames[slotIndex], GameCanvas.centerX + offset * animDirection, 10, 5);
            drawText(0, vehicleNames[prevSlotIndex], GameCanvas.centerX + (offset - GameCanvas.centerX) * animDirection, 10,
                    5);
            setClipEnabled(false);
        } else {
            GameCanvas.screenGraphics.drawImage(images[0], 15, GameCanvas.centerY - 10, 24);
            GameCanvas.screenGraphics.drawImage(images[1], GameCanvas.screenWidth - 15,
                    GameCanvas.centerY - 10, 20);
            drawText(0, vehicleNames[slotIndex], GameCanvas.centerX, 10, 5);
            drawText(0, 55, 30, 131, 0);
            GameCanvas.screenGraphics.setColor(241, 176, 17);
            GameCanvas.screenGraphics.drawLine(30, 141, GameCanvas.screenWidth - 30, 141);
            drawText(0, 56, 30, 142, 0);
            GameCanvas.screenGraphics.setColor(241, 176, 17);
            GameCanvas.screenGraphics.drawLine(30, 152, GameCanvas.screenWidth - 30, 152);
            drawText(0, 57, 30, 153, 0);
            GameCanvas.screenGraphics.setColor(241, 176, 17);
            GameCanvas.screenGraphics.drawLine(30, 163, GameCanvas.screenWidth - 30, 163);
            drawText(0, 58, 30, 164, 0);
            GameCanvas.screenGraphics.setColor(241, 176, 17);
            GameCanvas.screenGraphics.drawLine(30, 174, GameCanvas.screenWidth - 30, 174);
            for (int i = 0; i < (int) value; ++i) {
                GameCanvas.screenGraphics.drawImage(images[23], 91 + i * 5, 134, 20);
            }
            for (int i = 0; i < stat; ++i) {
                GameCanvas.screenGraphics.drawImage(images[23], 91 + i * 5, 145, 20);
            }
            for (int i = 0; i < maxHealth; ++i) {
                GameCanvas.screenGraphics.drawImage(images[23], 91 + i * 5, 156, 20);
            }
            for (int i = 0; i < capacity; ++i) {
                GameCanvas.screenGraphics.drawImage(images[23], 91 + i * 5, 167, 20);
            }
            if (GameCanvas.keyStates[4]) {
                MenuScreens.animDirection = 1;
                MenuScreens.animStartTime = System.currentTimeMillis();
                MenuScreens.prevSlotIndex = MenuScreens.slotIndex;
                ++MenuScreens.slotIndex;
                // slotIndex wraps within vehicleNames, and the id is looked up again so
                // selectedItem matches the name shown.
                MenuScreens.slotIndex %= vehicleNames.length;
                GameCanvas.clearScene();
                selectedItem = MathUtil.freePlay ? SlotTable.freePlayVehicles[slotIndex] : SlotTable.careerVehicles[slotIndex];
                SceneLoader.loadCar(selectedItem);
            }
            if (GameCanvas.keyStates[3]) {
                MenuScreens.animDirection = -1;
                MenuScreens.animStartTime = System.currentTimeMillis();
                MenuScreens.prevSlotIndex = MenuScreens.slotIndex;
                --MenuScreens.slotIndex;
                if (MenuScreens.slotIndex < 0) {
                    MenuScreens.slotIndex = (byte) (MenuScreens.vehicleNames.length - 1);
                }
                GameCanvas.clearScene();
                selectedItem = MathUtil.freePlay ? SlotTable.freePlayVehicles[slotIndex] : SlotTable.careerVehicles[slotIndex];
                SceneLoader.loadCar(selectedItem);
            }

            // Back: state 3 with the selected level loaded again for the level screen.
            if (GameCanvas.keyStates[6]) {
                GameCanvas.keyStates[6] = false;
                state = 3;
                GameCanvas.clearScene();
                SceneLoader.loadLevel(selectedIndex);
            }

            if (GameCanvas.keyStates[7] || GameCanvas.keyStates[0]) {
                GameCanvas.keyStates[7] = false;
                GameCanvas.keyStates[0] = false;
                GameCanvas.clearScene();
                // Confirming sets state 16 with pendingResult 0, and the chosen level index goes
                // into GameCanvas.currentLevel.
                pendingResult = 0;
                state = 16;
                GameCanvas.currentLevel = selectedIndex;
            }
        }
    }

    /**
     * Accept-or-back prompt over the text last split by layoutText. Key 7 leads to state 14 or 2
     * depending on confirmPending, and key 6 accepts. A frame that handles a key draws nothing.
     */
    public static void updateConfirmScreen() {
        if (GameCanvas.keyStates[7]) {
            GameCanvas.keyStates[7] = false;
            if (confirmPending) {
                state = 14;
            } else {
                MenuScreens.state = 2;
            }
        } else if (GameCanvas.keyStates[6]) {
            GameCanvas.keyStates[6] = false;

            if (confirmPending) {
                // confirmPending is cleared so the back keys of the settings and scroll screens
                // lead to state 1 again.
                MenuScreens.confirmPending = false;
                GameCanvas.clearScene();
                pendingResult = 1;
                MenuScreens.state = 16;
                GameCanvas.currentLevel = SceneLoader.currentLevel;
            } else {
                MenuScreens.state = 13;
                // Otherwise accept clears all slots and goes on with the career.
                SlotTable.resetRecords();
                MenuScreens.levelNames = MenuScreens.careerLevelNames;
                MenuScreens.vehicleNames = MenuScreens.careerVehicleNames;
            }
        } else {
            drawTextWrapped(0, GameCanvas.centerX, 60, 10, 0, 5);
            drawText(0, 22, 8, bottomRowY, 8);
            drawText(0, 23, rightColumnX, bottomRowY, 10);
        }
    }

    /**
     * Two rows, labels 10 and 49, each showing label 11 or 12 from fxEnabled and musicEnabled.
     * Keys 6 and 0 act on the highlighted row through SoundManager, and key 7 goes back.
     */
    public static void updateSettingsMenu() {
        byte[] items = new byte[] { 10, 49 };
        if (GameCanvas.keyStates[6] || GameCanvas.keyStates[0]) {
            GameCanvas.keyStates[6] = false;
            GameCanvas.keyStates[0] = false;
            switch (MenuScreens.cursor) {
                case 0:
                    SoundManager.playOption();
                    break;
                case 1:
                    SoundManager.toggleOption();
                    break;
            }
        }
        if (GameCanvas.keyStates[7]) {
            GameCanvas.keyStates[7] = false;
            if (confirmPending) {
                MenuScreens.state = 14;
            } else {
                MenuScreens.state = 1;
            }
        }

        if (GameCanvas.keyStates[1]) {
            GameCanvas.keyStates[1] = false;
            --MenuScreens.cursor;
            if (MenuScreens.cursor < 0) {
                MenuScreens.cursor = (byte) (items.length - 1);
            }
        }
        if (GameCanvas.keyStates[2]) {
            GameCanvas.keyStates[2] = false;
            ++MenuScreens.cursor;
            MenuScreens.cursor %= items.length;
        }

        // The pointer sits beside the row at y 89 or 100, matching the label rows.
        if (MenuScreens.cursor == 0) {
            GameCanvas.screenGraphics.drawImage(images[10], 13, 89, 20);
        } else {
            GameCanvas.screenGraphics.drawImage(images[10], 13, 100, 20);
        }

        drawText(0, menuIcons[lastCursor], GameCanvas.centerX, 10, 5);
        drawText(0, 10, 33, 89, 0);
        drawText(0, 49, 33, 100, 0);

        if (MathUtil.fxEnabled) {
            drawText(0, 11, 95, 89, 0);
        } else {
            drawText(0, 12, 95, 89, 0);
        }
        if (MathUtil.musicEnabled) {
            drawText(0, 11, 95, 100, 0);
        } else {
            drawText(0, 12, 95, 100, 0);
        }

        drawText(0, 25, 8, bottomRowY, 8);
        drawText(0, 21, rightColumnX, bottomRowY, 10);
    }

    public static void updateScrollMenu() {
        if (GameCanvas.keyStates[7]) {
            GameCanvas.keyStates[7] = false;
            if (confirmPending) {
                MenuScreens.state = 14;
            } else {
                MenuScreens.state = 1;
            }
        }
        GameCanvas.screenGraphics.setColor(167, 167, 167);
        GameCanvas.screenGraphics.drawRect(20, 30, GameCanvas.screenWidth - 40, 150);
        GameCanvas.screenGraphics.setColor(0, 114, 54);
        GameCanvas.screenGraphics.fillRect(21, 31, GameCanvas.screenWidth - 41, 149);
        drawFooterLabels(-1, 21);
        // Text starts one glyph height below the box top at y 30, and the return value is how many
        // lines were left undrawn.
        int remaining = drawTextWrapped(0, GameCanvas.centerX, 30 + glyphHeight[0], 10, cursor, 5);

        if (GameCanvas.keyStates[1] && MenuScreens.cursor > 0) {
            --MenuScreens.cursor;
        }
        if (GameCanvas.keyStates[2] && remaining > 0) {
            ++MenuScreens.cursor;
        }
    }
    /**
     * Passes the SiteURL application property to platformRequest, then destroys the app; if either
     * call throws, the app stays and state 1 is set.
     */
    public static void openWebsite(){
    	String requestURL = Car.self.getAppProperty("SiteURL");
		try { 
			Car.self.platformRequest(requestURL); 
			Car.self.destroyApp(true); 
		} 
		catch (Exception e) { 
			MenuScreens.state = 1;         
		} 
    }

    public static void drawDialog() {
        if (GameCanvas.keyStates[7]) {
            GameCanvas.keyStates[7] = false;
            MenuScreens.state = 1;
        }
        drawFooterLabels(-1, 4);
        GameCanvas.screenGraphics.setColor(167, 167, 167);
        GameCanvas.screenGraphics.drawRect(20, 30, GameCanvas.screenWidth - 40, 135);
        GameCanvas.screenGraphics.setColor(0, 114, 54);
        GameCanvas.screenGraphics.fillRect(21, 31, GameCanvas.screenWidth - 41, 134);
        drawTextWrapped(0, GameCanvas.centerX, 30 + glyphHeight[0], 10, 0, 5);
    }

    public static void updateExitConfirm() {
        if (GameCanvas.keyStates[7]) {
            GameCanvas.keyStates[7] = false;
            MenuScreens.state = 1;
        }
        // Key 6 saves the sound settings and then calls destroyApp(false), through which a MIDlet
        // may refuse by throwing; any exception is ignored and this screen stays.
        if (GameCanvas.keyStates[6]) {
            GameCanvas.keyStates[6] = false;
            SlotTable.saveSettings(MathUtil.fxEnabled, MathUtil.musicEnabled);

            try {
                Car.self.destroyApp(false);
            } catch (Exception e) {
            }
        }
        drawFooterLabels(22, 23);
        drawText(0, 26, GameCanvas.centerX, GameCanvas.centerY, 5);
    }

    /**
     * Draws the screen title and the labels in the bottom corners. The title is top-left at (27,
     * 5), except for carousel label 9, which is centred at y 10. A label index of zero or less
     * draws nothing, so -1 means no label.
     */
    private static void drawFooterLabels(int leftLabel, int rightLabel) {
        // currentState 9 shows label 28 in place of the carousel title.
        if (currentState == 9) {
            drawText(0, 28, 27, 5, 0);
        } else if (menuIcons[lastCursor] != 9) {
            drawText(0, menuIcons[lastCursor], 27, 5, 0);
        } else {
            drawText(0, menuIcons[lastCursor], GameCanvas.centerX, 10, 5);
        }
        if (leftLabel > 0) {
            drawText(0, leftLabel, 8, bottomRowY, 8);
        }
        if (rightLabel > 0) {
            drawText(0, rightLabel, rightColumnX, bottomRowY, 10);
        }
    }

    /**
     * Clears to black, centres one message and puts labels 22 and 23 in the bottom corners.
     */
    public static void drawTitledScreen(byte titleIndex) {
        GameCanvas.screenGraphics.setColor(0, 0, 0);
        GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawText(0, titleIndex, GameCanvas.centerX, GameCanvas.centerY, 5);
        drawText(0, 22, 8, bottomRowY, 8);
        drawText(0, 23, rightColumnX, bottomRowY, 10);
    }

    /**
     * The low two bits of align set horizontal placement (0 left, 1 centred on x, 2 right edge at
     * x) and the next bits set vertical placement through spacingOffset. Example: align 5 for a
     * 40-pixel text at x 81 moves x to 61 and y up by half the glyph height. Values 8 and 10 put
     * text at the bottom-left and bottom-right.
     */
    public static void drawText(int font, int text, int x, int y, int align) {
        if ((align & 0x3) != 0) {
            x += spacingOffset(align & 0x3, measureText(font, textOffsets[text], textOffsets[text + 1]));
        }
        if (align > 3) {
            y += spacingOffset(align >>> 2, glyphHeight[font]);
        }
        for (int i = textOffsets[text]; i < textOffsets[text + 1]; ++i) {
            x += drawGlyph(font, textData[i], x, y);
        }
        // drawGlyph leaves a per-glyph clip set, so the full-screen clip is restored for later
        // drawing.
        GameCanvas.screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private static int drawTextWrapped(int font, int x, int y, int lineSpacing, int startLine, int align) {
        int remaining = 0;
        for (int i = startLine; i < lineCount; ++i) {
            int lineY = y + i * lineSpacing - lineSpacing * startLine;
            if (lineY >= GameCanvas.screenHeight - lineHeight - MenuScreens.glyphHeight[0]) {
                remaining = MenuScreens.lineCount + 1 - i;
                break;
            }
            int lineX = x;
            if ((align & 0x3) != 0) {
                // A line ends one byte before the next line's start, which leaves out the space or
                // break byte that layoutText split on.
                lineX += spacingOffset(align & 0x3, measureText(font, lineStarts[i], lineStarts[i + 1] - 1));
            }
            if (align > 3) {
                lineY += spacingOffset(align >>> 2, glyphHeight[font]);
            }
            for (int j = lineStarts[i]; j < lineStarts[i + 1] - 1; ++j) {
                lineX += drawGlyph(font, textData[j], lineX, lineY);
            }
        }
        return remaining;
    }

    /**
     * Returns a shift of zero or less to add to a coordinate. For size 40, mode 1 gives -20 and
     * mode 2 gives -40.
     */
    private static int spacingOffset(int mode, int size) {
        return -(size >>> MenuScreens.shiftAmounts[mode]);
    }

    /**
     * Sums the advances of textData from start up to end. Codes -1 to -12 count as spaceWidth and
     * any other byte as the width of glyph (byte & 0xFF), each plus letterSpacing, and the
     * trailing gap is taken off. Widths 5 and 6 with spacing 1 give 6 + 7 - 1 = 12, and an empty
     * range gives -letterSpacing.
     */
    private static int measureText(int font, int start, int end) {
        int width = 0;
        for (int i = start; i < end; ++i) {
            width += (textData[i] < 0 && textData[i] > -13 ? MenuScreens.spaceWidth[font] : MenuScreens.glyphWidths[font][textData[i] & 0xFF])
                    + MenuScreens.letterSpacing[font];
        }
        return width - MenuScreens.letterSpacing[font];
    }

    /**
     * Draws glyph code c with its top-left corner at x, y and returns how far to move right. Codes
     * -128 to -13 become glyphs 128 to 243. Codes -1 to -12 draw nothing and advance spaceWidth +
     * 5 + letterSpacing.
     */
    private static int drawGlyph(int font, int c, int x, int y) {
        if (c <= -13) {
            c &= 0xFF;
        }
        if (c >= 0) {
            // The clip is cut to the glyph's box and the whole sheet is drawn shifted by the
            // glyph's sheet position, so only that glyph shows; anchor 0 means top-left.
            GameCanvas.screenGraphics.setClip(x, y, glyphWidths[font][c], glyphHeight[font]);
            if (clipEnabled) {
                // The extra band is two glyph heights tall from the glyph's top, and it is what
                // hides sliding labels at the sides.
                GameCanvas.screenGraphics.clipRect(48, y, GameCanvas.screenWidth - 76 - 20, glyphHeight[0] * 2);
            }
            GameCanvas.screenGraphics.drawImage(MenuScreens.images[3],
                    x -= glyphOffsetX[font][c],
                    y -= glyphOffsetY[font][c], 0);
        }
        return (c < 0 ? MenuScreens.spaceWidth[font] + 5 : MenuScreens.glyphWidths[font][c]) +
                MenuScreens.letterSpacing[font];
    }

    private static void setClipEnabled(boolean flag) {
        clipEnabled = flag;
    }

    // Splits a text into lines: -2 forces a break, -1 is a space where a line may wrap.
    public static void layoutText(int index) {
        // A word wraps only if a -1 space came before it on the line, so one word wider than
        // maxLineWidth stays on its line. Example with every advance 10 and a limit of 100, "abcde
        // fghij": the space brings the width to 60 and j brings it to 110. A line then starts at
        // f, and the width drops to 50.
        lineCount = 0;
        // Room for 100 line starts, so a text may break into at most 100 lines.
        int[] breaks = new int[100];
        breaks[0] = 0;

        int currentWidth = 0;
        int widthAtBreak = 0;
        int breakAtIndex = -1;
        final int end = textOffsets[index + 1];

        for (int i = breaks[0] = textOffsets[index]; i < end; ++i) {
            switch (textData[i]) {
                case -2:
                    breaks[++lineCount] = i + 1;
                    breakAtIndex = -1;
                    currentWidth = 0;
                    widthAtBreak = 0;
                    break;
                case -1:
                    widthAtBreak = (currentWidth += glyphAdvance(0, textData[i]));
                    breakAtIndex = i;
                    break;
                default:
                    currentWidth += glyphAdvance(0, textData[i]);
                    // After a wrap breakAtIndex is -1, so no second wrap happens until another
                    // space is seen.
                    if (currentWidth > maxLineWidth && breakAtIndex >= 0) {
                        breaks[++lineCount] = breakAtIndex + 1;
                        breakAtIndex = -1;
                        currentWidth -= widthAtBreak;
                    }
                    break;
            }
        }

        lineStarts = new short[lineCount + 1];
        for (int j = 0; j <= lineCount; ++j) {
            lineStarts[j] = (short) breaks[j];
        }
    }

    /**
     * Same per-byte advance as measureText; layoutText uses it with font 0.
     */
    private static int glyphAdvance(int index, int code) {
        return (code < 0 && code > -13 ? MenuScreens.spaceWidth[index] : MenuScreens.glyphWidths[index][code & 0xFF]) + MenuScreens.letterSpacing[index];
    }

    /**
     * Draws a non-negative int using font glyphs 0 to 9 as the digits, aligned like drawText. For
     * example, 305 fills digitBuffer with 3, 0, 5 and is drawn from the measured width of those
     * glyphs.
     */
    private static void drawNumber(int index, int value, int x, int y, int flags) {
        int digitCount = formatDigits(digitBuffer, value);
        int width = 0;
        for (int i = 0; i < digitCount; ++i) {
            width += (MenuScreens.digitBuffer[i] < 0 ? MenuScreens.spaceWidth[index] : MenuScreens.glyphWidths[index][MenuScreens.digitBuffer[i]])
                    + MenuScreens.letterSpacing[index];
        }
        if ((flags & 0x3) != 0) {
            x += spacingOffset(flags & 0x3, width - MenuScreens.letterSpacing[index]);
        }
        if (flags > 3) {
            y += spacingOffset(flags >>> 2, glyphHeight[index]);
        }
        for (int j = 0; j < digitCount; ++j) {
            x += drawGlyph(index, MenuScreens.digitBuffer[j], x, y);
        }
        GameCanvas.screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * The first do-while counts digits and gives 1 for 0. The second fills the array from the last
     * digit back. Example 125: count 3, then 5, 2 and 1 are stored at positions 2, 1 and 0.
     */
    private static int formatDigits(byte[] digits, int value) {
        int count = 0;
        int rest = value;
        do {
            ++count;
        } while ((rest /= 10) != 0);
        int pos = count;
        rest = value;
        do {
            digits[--pos] = (byte) (rest % 10);
            rest /= 10;
        } while (pos > 0);
        return count;
    }

    /**
     * readFully fills the whole array or throws EOFException if the stream ends first.
     */
    private static byte[] readBytes(DataInputStream stream, int length) throws IOException {
        byte[] data = new byte[length];
        stream.readFully(data);
        return data;
    }

    /**
     * Reads length big-endian signed shorts in order.
     */
    private static short[] readShortArray(DataInputStream stream, int length) throws IOException {
        short[] array = new short[length];
        for (int i = 0; i < length; ++i) {
            array[i] = stream.readShort();
        }
        return array;
    }

    /**
     * Race overlay: a frame image, boxes and rules along the top, the player's item, ammo and
     * health, up to three rival columns with health bars and vehicle icons, and a 20x20 minimap.
     * The first GameCanvas.liveCount entries of MathUtil.racers are read, with index 0 drawn as
     * the player.
     */
    public static void drawHud() {
        if (showHud) {
            // Anchor 40 is BOTTOM | RIGHT, so the image's bottom-right corner sits 10 pixels left
            // of the screen's bottom-right corner.
            GameCanvas.screenGraphics.drawImage(images[19], GameCanvas.screenWidth - 10,
                    GameCanvas.screenHeight, 40);

            // The fills and lines up to the racer loop draw the fixed frame. Later lines overdraw
            // earlier ones, so changing their order changes the picture.
            GameCanvas.screenGraphics.setColor(0, 0, 0);
            GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, 4);
            GameCanvas.screenGraphics.fillRect(81, 5, GameCanvas.screenWidth - 81, 21);
            GameCanvas.screenGraphics.fillRect(0, 0, 10, 25);
            GameCanvas.screenGraphics.fillRect(33, 4, 30, 3);

            GameCanvas.screenGraphics.fillRect(82, 5, 3, 20);
            GameCanvas.screenGraphics.fillRect(114, 5, 3, 20);
            GameCanvas.screenGraphics.fillRect(146, 5, 3, 20);

            GameCanvas.screenGraphics.setColor(122, 122, 122);
            GameCanvas.screenGraphics.drawLine(8, 3, 29, 3);
            GameCanvas.screenGraphics.drawLine(8, 3, 8, 24);
            GameCanvas.screenGraphics.drawLine(29, 3, 29, 24);
            GameCanvas.screenGraphics.drawLine(8, 24, 29, 24);
            GameCanvas.screenGraphics.drawLine(81, 4, 175, 4);
            GameCanvas.screenGraphics.drawLine(81, 25, 175, 25);
            GameCanvas.screenGraphics.drawLine(81, 4, 81, 25);
            GameCanvas.screenGraphics.drawLine(85, 4, 85, 25);

            GameCanvas.screenGraphics.drawLine(113, 4, 113, 25);
            GameCanvas.screenGraphics.drawLine(117, 4, 117, 25);

            GameCanvas.screenGraphics.drawLine(145, 4, 145, 25);
            GameCanvas.screenGraphics.drawLine(149, 4, 149, 25);

            GameCanvas.screenGraphics.drawLine(175, 4, 175, 25);

            GameCanvas.screenGraphics.drawLine(28, 10, 81, 10);
            GameCanvas.screenGraphics.drawLine(28, 13, 81, 13);
            GameCanvas.screenGraphics.drawLine(28, 15, 81, 15);
            GameCanvas.screenGraphics.setColor(205, 205, 205);
            GameCanvas.screenGraphics.drawLine(32, 7, 63, 7);
            GameCanvas.screenGraphics.drawLine(63, 4, 63, 7);
            GameCanvas.screenGraphics.setColor(255, 255, 255);
            GameCanvas.screenGraphics.drawLine(32, 3, 32, 6);
            GameCanvas.screenGraphics.drawLine(32, 3, 63, 3);
            GameCanvas.screenGraphics.setColor(0, 87, 41);
            GameCanvas.screenGraphics.drawLine(28, 4, 30, 4);
            GameCanvas.screenGraphics.drawLine(65, 4, 81, 4);
            GameCanvas.screenGraphics.drawLine(28, 12, 81, 12);
            GameCanvas.screenGraphics.drawLine(28, 15, 81, 15);
            GameCanvas.screenGraphics.setColor(0, 114, 54);
            GameCanvas.screenGraphics.drawLine(28, 12, 81, 12);
            GameCanvas.screenGraphics.fillRect(28, 5, 4, 5);
            GameCanvas.screenGraphics.fillRect(64, 5, 17, 5);
            GameCanvas.screenGraphics.fillRect(32, 8, 32, 2);
            GameCanvas.screenGraphics.setColor(0, 0, 0);
            GameCanvas.screenGraphics.drawLine(28, 11, 81, 11);
            GameCanvas.screenGraphics.drawLine(28, 14, 81, 14);

            for (int i = 0; i < GameCanvas.liveCount; ++i) {
                final Racer r = (Racer) MathUtil.racers.elementAt(i);
                // Cells are copied so the minimap after the loop can be drawn without the racer
                // objects.
                System.arraycopy(r.currentCell, 0, slotCoords[i], 0, 2);
                if (i == 0) {
                    // heldItem 0 shows images[4] with the cooldown value; any other non-negative
                    // item shows images[heldItem] with itemUses.
                    if (r.heldItem >= 0) {
                        GameCanvas.screenGraphics.drawImage(r.heldItem == 0 ? images[4] : images[r.heldItem],
                                4, 187, 20);
                        drawNumber(0, r.heldItem == 0 ? r.cooldown : r.itemUses, 35, 193, 0);
                        GameCanvas.screenGraphics.setColor(122, 122, 122);
                        GameCanvas.screenGraphics.drawLine(6, 186, 26, 186);
                        GameCanvas.screenGraphics.drawLine(26, 187, 26, 197);
                        GameCanvas.screenGraphics.drawLine(4, 188, 4, 199);
                        GameCanvas.screenGraphics.drawLine(4, 199, 24, 199);
                    }
                    if (r.ammo > 0) {
                        // The ammo icon is images[itemType - 7], so itemType must be at least 7
                        // while ammo is positive.
                        GameCanvas.screenGraphics.drawImage(images[r.itemType - 7], 150, 187, 20);
                        drawNumber(0, r.ammo, 134, 193, 0);
                        GameCanvas.screenGraphics.setColor(122, 122, 122);
                        GameCanvas.screenGraphics.drawLine(152, 186, 171, 186);
                        GameCanvas.screenGraphics.drawLine(171, 187, 171, 197);
                        GameCanvas.screenGraphics.drawLine(150, 188, 150, 199);
                        GameCanvas.screenGraphics.drawLine(150, 199, 168, 199);
                    }
                    final int maxHealth = MathUtil.maxHealth(r.vehicle);
                    // The health percentage picks the colour: above 60 green, above 30 yellow,
                    // otherwise red. Example 45 of 90: 50%, yellow, and a 15-pixel bar filling x
                    // 48 to 62 leftward from x 63.
                    int percent = r.health * 100 / maxHealth;
                    if (percent > 60) {
                        GameCanvas.screenGraphics.setColor(5, 250, 65);
                    } else if (percent > 30) {
                        GameCanvas.screenGraphics.setColor(249, 224, 13);
                    } else {
                        GameCanvas.screenGraphics.setColor(255, 0, 18);
                    }
                    int barLength = 30 * percent / 100;
                    GameCanvas.screenGraphics.fillRect(63 - barLength, 4, barLength, 3);
                } else {
                    final int maxHealth = MathUtil.maxHealth(r.vehicle);
                    int percent = r.health * 100 / maxHealth;
                    if (percent > 60) {
                        GameCanvas.screenGraphics.setColor(5, 250, 65);
                    } else if (percent > 30) {
                        GameCanvas.screenGraphics.setColor(249, 224, 13);
                    } else {
                        GameCanvas.screenGraphics.setColor(255, 0, 18);
                    }
                    // Rival bars are up to 20 pixels tall and grow upward from y 25 in the column
                    // of racers 1 to 3. Racer i's icon is images[vehicle + 15].
                    int barLength = 20 * percent / 100;
                    int iconX = 0;
                    switch (i) {
                        case 1:
                            iconX = 89;
                            GameCanvas.screenGraphics.fillRect(82, 25 - barLength, 3, barLength);
                            break;
                        case 2:
                            iconX = 121;
                            GameCanvas.screenGraphics.fillRect(114, 25 - barLength, 3, barLength);
                            break;
                        case 3:
                            iconX = 153;
                            GameCanvas.screenGraphics.fillRect(146, 25 - barLength, 3, barLength);
                            break;
                    }
                    GameCanvas.screenGraphics.drawImage(images[r.vehicle + 15], iconX, 5, 20);
                }
            }
            GameCanvas.screenGraphics.setColor(0, 0, 0);
            // Each map cell is 2x2 pixels, so cells 0 to 9 fit the 20x20 square. The column gives
            // x and the row gives y.
            GameCanvas.screenGraphics.fillRect(9, 4, 20, 20);
            GameCanvas.screenGraphics.setColor(0, 255, 0); // player
            GameCanvas.screenGraphics.fillRect(9 + slotCoords[0][1] * 2, 4 + slotCoords[0][0] * 2, 2, 2);
            // Rivals are drawn after the player, so a red dot covers the green one when they share
            // a cell.
            GameCanvas.screenGraphics.setColor(255, 0, 0);
            for (int i = 1; i < GameCanvas.liveCount; ++i) {
                GameCanvas.screenGraphics.fillRect(9 + slotCoords[i][1] * 2, 4 + slotCoords[i][0] * 2, 2, 2);
            }
        }
    }
}
