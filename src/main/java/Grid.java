import java.util.Vector;

/**
 * Route search for computer racers over the 10 x 10 cells. A search leaves the current cell by
 * one of its four neighbours, never straight back into the previous cell, and crosses only open
 * cells (cellFlags) that are not taken by another racer (cellFree) nor blocked for this search
 * (pathStack).
 */
public final class Grid {
    /** Open cells of the level, row * 10 + column, read from the level's tile map. */
    public static boolean[] cellFlags = new boolean[100];
    /** Cells no computer racer stands in. */
    public static boolean[][] cellFree = new boolean[10][10];
    /** Cells, as int[2] {row, column}, that the next search must not enter. */
    public static Vector pathStack = new Vector(4);
    /** Number of cells in the last route found. */
    public static int pathSize;
    /** Cell the next search heads for. */
    public static int[] nextCell = new int[2];
    /** When set, the search heads away from nextCell instead. */
    public static boolean headAway;
    /** Results: the next goal of the route, its first cell (the waypoint), and the fallback waypoint. */
    public static int[] foundCell = new int[2];
    public static int[] foundDir = new int[2];
    public static int[] foundAlt = new int[2];
    private static final int[][] steps = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
    private static int[] cameFrom = new int[100];
    private static int[] queue = new int[100];

    /**
     * Searches a route from (row, col) toward nextCell, or away from it with headAway, and sets
     * foundDir to its first cell and foundCell to the cell after that (or the first one for a
     * one-cell route). Returns false when no neighbour can be entered.
     */
    public static boolean findPath(int row, int col, int prevRow, int prevCol, boolean avoidRacers) {
        // After search, queue holds the reached cells in breadth-first order with the start at
        // queue[0], so the loops below begin at 1.
        int count = search(row, col, prevRow, prevCol, avoidRacers);
        int best = -1;
        int bestDistance = 0;
        for (int i = 1; i < count; i++) {
            int distance = Math.abs(queue[i] / 10 - nextCell[0]) + Math.abs(queue[i] % 10 - nextCell[1]);
            // A tie keeps the cell found first, which is the one fewest steps away; with headAway
            // the farthest cell wins instead.
            if (best < 0 || (headAway ? distance > bestDistance : distance < bestDistance)) {
                best = queue[i];
                bestDistance = distance;
            }
        }
        if (best < 0) {
            return false;
        }
        // traceBack overwrites the front of queue, so the search order is gone after this call.
        int first = traceBack(best, row * 10 + col);
        set(foundDir, first);
        set(foundCell, pathSize > 1 ? queue[1] : first);
        return true;
    }

    /**
     * Searches a route from (row, col) to (goalRow, goalCol): foundDir is its first cell and
     * foundCell the goal. Without one, foundAlt is the neighbour toward the goal.
     */
    public static boolean findPathVia(int row, int col, int prevRow, int prevCol, int goalRow, int goalCol, boolean avoidRacers) {
        int count = search(row, col, prevRow, prevCol, avoidRacers);
        int goal = goalRow * 10 + goalCol;
        for (int i = 1; i < count; i++) {
            // The goal counts only when the search reached it; the start cell itself is never a
            // match.
            if (queue[i] == goal) {
                set(foundDir, traceBack(goal, row * 10 + col));
                set(foundCell, goal);
                return true;
            }
        }
        // The fallback steps one cell along the longer axis, rows winning a tie: from (2, 3)
        // toward (5, 4) it is (3, 3).
        foundAlt[0] = row;
        foundAlt[1] = col;
        if (Math.abs(goalRow - row) >= Math.abs(goalCol - col)) {
            foundAlt[0] += goalRow > row ? 1 : -1;
        } else {
            foundAlt[1] += goalCol > col ? 1 : -1;
        }
        // When the goal is the current cell the step goes to row - 1, and the clamp keeps row 0 at
        // 0.
        foundAlt[0] = Math.max(0, Math.min(9, foundAlt[0]));
        foundAlt[1] = Math.max(0, Math.min(9, foundAlt[1]));
        return false;
    }

    // Breadth-first search from the start cell; returns how many cells it reached, in queue.
    private static int search(int row, int col, int prevRow, int prevCol, boolean avoidRacers) {
        // cameFrom >= 0 marks a visited cell, so every entry is reset before each search.
        for (int i = 0; i < cameFrom.length; i++) {
            cameFrom[i] = -1;
        }
        int start = row * 10 + col;
        // The start points to itself, so it counts as visited and ends the walk in traceBack.
        cameFrom[start] = start;
        queue[0] = start;
        int count = 1;
        for (int head = 0; head < count; head++) {
            int cell = queue[head];
            for (int s = 0; s < steps.length; s++) {
                int r = cell / 10 + steps[s][0];
                int c = cell % 10 + steps[s][1];
                if (r < 0 || r > 9 || c < 0 || c > 9 || cameFrom[r * 10 + c] >= 0) {
                    continue;
                }
                // The previous cell is barred only as a direct step from the start; a longer way
                // round may still reach it.
                if (!cellFlags[r * 10 + c] || avoidRacers && !cellFree[r][c] || isBlocked(r, c)
                        || cell == start && r == prevRow && c == prevCol) {
                    continue;
                }
                cameFrom[r * 10 + c] = cell;
                queue[count++] = r * 10 + c;
            }
        }
        return count;
    }

    // Lays the route from start to cell into the front of queue and returns its first cell.
    private static int traceBack(int cell, int start) {
        pathSize = 0;
        // Walks back through cameFrom to the start, which is not stored. The cell must have been
        // reached by the last search.
        for (int c = cell; c != start; c = cameFrom[c]) {
            queue[pathSize++] = c;
        }
        // Reversed in place, so queue[0] is the first step away from the start.
        for (int i = 0; i < pathSize / 2; i++) {
            int swap = queue[i];
            queue[i] = queue[pathSize - 1 - i];
            queue[pathSize - 1 - i] = swap;
        }
        return queue[0];
    }

    private static boolean isBlocked(int row, int col) {
        for (int i = 0; i < pathStack.size(); i++) {
            int[] cell = (int[]) pathStack.elementAt(i);
            if (cell[0] == row && cell[1] == col) {
                return true;
            }
        }
        return false;
    }

    private static void set(int[] target, int cell) {
        target[0] = cell / 10;
        target[1] = cell % 10;
    }
}
