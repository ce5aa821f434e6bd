/**
 * Places pickups on a 10x10 grid: slots 5-10 (first group), 11-13 (third group) and 14-17 (second
 * group), each mapped to slotFree and sprites index slot - 5.
 */
public final class ShipPlacer {

    /**
     * Entry x allows first-group slot 5 + x, whose slotFree and sprites index is x, so its five
     * entries stand for slots 5 to 9.
     */
    public static boolean[] firstGroupFree = {true, true, true, true, true};
    /**
     * Entry x allows slot 14 + x, whose slotFree index is x + 9; only entry 0 is set back to true
     * automatically, at the start of placePickups once GameCanvas.elapsedTime passes timer.
     */
    public static boolean[] secondGroupFree = {true, true, true, true};
    /**
     * Indexed by slot - 5, so index 0 is slot 5 and index 13 is slot 18; placePickup sets an entry
     * false when it fills that slot.
     */
    public static boolean[] slotFree = {true, true, true, true, true, true, true, true, true, true, true, true, true, true};
    /**
     * Uses the same slot - 5 indexing as slotFree; placePickup calls start on the entry for the
     * slot it fills.
     */
    public static GridTracker[] sprites = new GridTracker[14];
    /**
     * Row then column of the cell that findFreeCell last claimed, read by placePickup straight
     * after the search.
     */
    private static int[] lastCell = new int[2];
    /**
     * Indexed [row][col]; true means a pickup may go there. A new boolean array starts all false,
     * so no cell can be claimed until entries are set true.
     */
    public static boolean[][] freeCells = new boolean[10][10];
    /**
     * Reused for every placement: [0] comes from the cell's column, [1] from its height, [2] from
     * its row.
     */
    public static float[] params = new float[3];
    public static long timer;
    /**
     * Each call of placePickups tries to raise this count to 2, the third-group count to 1 and the
     * second-group count to 1.
     */
    public static int firstGroupCount = 0;
    public static int thirdGroupCount = 0;
    public static int secondGroupCount = 0;
    private static int randomRow, randomCol, pick, targetCount, available;
    /**
     * Draws already retried in the current findFreeCell search; set to 0 when the search ends
     * either way.
     */
    public static int retries = 0;

    /**
     * Works through the first, third and second groups in that order. Once the first group finds a
     * candidate whose slot is free, the call returns whether or not the placement worked, so the
     * other groups wait for the next call.
     */
    public static void placePickups()
    {
        if (!secondGroupFree[0] && timer < GameCanvas.elapsedTime)
        {
            secondGroupFree[0] = true;
        }
        if (firstGroupCount < 2)
        {
            available = 0;
            for (int x = 0; x < firstGroupFree.length; x++)
            {
                if (firstGroupFree[x]) available++;
            }
            if (available != 0)
            {
                // With one or two free entries there is no random draw: the lowest entry whose
                // slot is also free is used.
                if (available < 3)
                {
                    for (int x = 0; x < firstGroupFree.length; x++)
                    {
                        if (firstGroupFree[x] && slotFree[x])
                        {
                            if (placePickup(5 + x)) firstGroupCount++;
                            return;
                        }
                    }
                }
                else
                {
                    // The draw, 1 to available, picks which free candidate to use by counting free
                    // entries until the count reaches targetCount. If that candidate's slot is
                    // taken, the count is stepped back so the next free entry becomes the match.
                    targetCount = VectorMath.nextRandom(available) + 1;
                    available = 0;
                    for (int x = 0; x < firstGroupFree.length; x++)
                    {
                        if (firstGroupFree[x])
                        {
                            available++;
                            if (available == targetCount)
                            {
                                // Example: entries 0, 2, 3 and 4 free and targetCount 2; the count
                                // reaches 2 at x = 2. If slotFree[2] is false the count drops to
                                // 1, x = 3 brings it to 2, and slot 8 is used. If no later entry
                                // matches, the loop ends with nothing placed and the third group
                                // is tried.
                                if (slotFree[x])
                                {
                                    if (placePickup(5 + x)) firstGroupCount++;
                                    return;
                                }
                                else available--;
                            }
                        }
                    }
                }
            }
        }
        if (thirdGroupCount < 1)
        {
            // chooseSlot draws again until it gets a slot from 11 to 13 whose slotFree entry is
            // true; the group count only rises if a cell was found.
            if (placePickup(chooseSlot(11, 3))) thirdGroupCount++;
        }
        if (secondGroupCount < 1)
        {
            available = 0;
            for (int x = 0; x < secondGroupFree.length; x++)
            {
                if (secondGroupFree[x]) available++;
            }
            if (available != 0)
            {
                // Here exactly one entry is free, so it is used if its slot is free.
                if (available < 2)
                {
                    for (int x = 0; x < secondGroupFree.length; x++)
                    {
                        // Second-group entry x uses slot 14 + x, whose slotFree index is x + 9.
                        if (secondGroupFree[x] && slotFree[x + 9])
                        {
                            if (placePickup(14 + x)) secondGroupCount++;
                            return;
                        }
                    }
                }
                else
                {
                    targetCount = VectorMath.nextRandom(available) + 1;
                    available = 0;
                    for (int x = 0; x < secondGroupFree.length; x++)
                    {
                        if (secondGroupFree[x])
                        {
                            available++;
                            if (available == targetCount)
                            {
                                if (slotFree[x + 9])
                                {
                                    if (placePickup(14 + x)) secondGroupCount++;
                                    return;
                                }
                                else available--;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false and changes nothing when no free cell is found. On success it records the cell
     * in Racer: first-group slots in the nearestCells row for the current firstGroupCount, slots
     * 11 to 13 in secondCell, and later slots in backupCell, also setting Racer.stage.
     */
    private static boolean placePickup(int slot)
    {
        boolean placed = findFreeCell();

        if (placed)
        {
            slotFree[slot - 5] = false;
            params[1] = MathUtil.cellHeightAt(lastCell[0], lastCell[1]) * 0.02539856f + 0.05f;
            // The column gives params[0] and the row gives params[2].
            params[0] = VectorMath.cellCenter(lastCell[1]);
            params[2] = VectorMath.cellCenter(lastCell[0]);
            sprites[slot - 5].start(30000L, params, lastCell, 0.02f);
            if (slot < 11)
            {
                // The caller raises firstGroupCount only after this returns, so the first
                // placement fills row 0 and the second row 1.
                Racer.nearestCells[firstGroupCount][0] = lastCell[0];
                Racer.nearestCells[firstGroupCount][1] = lastCell[1];
            }
            else if (slot < 14)
            {
                Racer.secondCell[0] = lastCell[0];
                Racer.secondCell[1] = lastCell[1];
            }
            else
            {
                Racer.backupCell[0] = lastCell[0];
                Racer.backupCell[1] = lastCell[1];
                Racer.stage = slot;
            }
        }
        return placed;
    }

    private static int chooseSlot(int min, int max)
    {
        pick = min + VectorMath.nextRandom(max);
        switch (pick)
        {
            case 11:
                if (slotFree[6]) return pick;
                return chooseSlot(min, max);
            case 12:
                if (slotFree[7]) return pick;
                return chooseSlot(min, max);
            case 13:
                if (slotFree[8]) return pick;
                return chooseSlot(min, max);
        }
        // A draw outside 11 to 13 gives slot 5.
        return 5;
    }

    private static boolean isFree(int x, int y)
    {
        return freeCells[x][y];
    }

    // Picks random cells until a free one is found, giving up after 20 retries; each search
    // starts with all 20.
    private static boolean findFreeCell()
    {
        randomRow = VectorMath.nextRandom(10);
        randomCol = VectorMath.nextRandom(10);
        if (isFree(randomRow, randomCol))
        {
            // Marking the cell taken keeps later searches from placing a second pickup on it.
            freeCells[randomRow][randomCol] = false;
            lastCell[0] = randomRow;
            lastCell[1] = randomCol;
            retries = 0;
            return true;
        }
        // A search can take up to 21 draws: the first plus 20 retries. It fails when the 21st draw
        // also lands on a taken cell.
        if (retries < 20)
        {
            retries++;
            return findFreeCell();
        }
        retries = 0;
        return false;
    }
}
