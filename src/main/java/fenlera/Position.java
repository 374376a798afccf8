package fenlera;

/**
 * Pair of counts from segment info. getCount() returns the first value, and TOO_MANY_PARTS there
 * prints as "!".
 */
public final class Position {

    private final int column, row;

    /** Creates a new position */
    Position(int column, int row) {
        this.column = column;
        this.row = row;
    }

    public final int getCount() {
        return column;
    }

    /** Formats the position to be human-readable. */
    public final String toString() {
        return (column == SMSSender.TOO_MANY_PARTS ? "!" : String.valueOf(column)) + ":" + String.valueOf(row);
    }

    /**
     * Example: 2:40 against 2:40 gives "2:?", against 1:10 gives "2:40".
     */
    public final String formatAgainst(Position p) {
        // The row is replaced by "?" when both positions are equal
        if (p.column != column || p.row != row)
            return (column == SMSSender.TOO_MANY_PARTS ? "!" : String.valueOf(column)) + ":" + String.valueOf(row);
        else
            return (column == SMSSender.TOO_MANY_PARTS ? "!" : String.valueOf(column)) + ":" + "?";
    }
}
