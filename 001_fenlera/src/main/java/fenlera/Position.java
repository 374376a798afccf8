package fenlera;

public final class Position {

    private final int count, remaining;

    /** Creates a new position */
    Position(int count, int remaining) {
        this.count = count;
        this.remaining = remaining;
    }

    public final int getCount() {
        return count;
    }

    /** Formats the position to be human-readable. */
    public final String toString() {
        return (count == SMSSender.TOO_MANY_PARTS ? "!" : String.valueOf(count)) + ":" + String.valueOf(remaining);
    }

    public final String formatAgainst(Position p) {
        // The remaining count is replaced by "?" when both positions are equal
        if (p.count != count || p.remaining != remaining)
            return (count == SMSSender.TOO_MANY_PARTS ? "!" : String.valueOf(count)) + ":" + String.valueOf(remaining);
        else
            return (count == SMSSender.TOO_MANY_PARTS ? "!" : String.valueOf(count)) + ":" + "?";
    }
}
