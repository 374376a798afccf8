/*
 * Holds one stored page: its record id, its saved time, and a title that stays shortened until
 * setTitle puts in the full text, after which the entry counts as loaded.
 */
package fenlera;

// An entry in the page store
public final class PageEntry {

    private boolean textLoaded = false;
    private String title;
    private Timestamp timestamp;
    private int recordId;

    public PageEntry(String pageTitle, boolean textLoaded, Timestamp timestamp, int recordId) {
        // Stored cut to at most 20 characters plus "...", so a 25-character title becomes 23
        // characters; textLoaded keeps its initial false here.
        this.title = shorten(pageTitle);
        this.recordId = recordId;
        this.timestamp = timestamp;
    }

    public final String getTitle() {
        return title;
    }

    public final String getDisplayTitle() {
        return textLoaded ? shorten(title) : title;
    }

    public final boolean isTextLoaded() {
        return textLoaded;
    }

    public final void setTitle(String title, boolean textLoaded) {
        // Marks the entry loaded, so getTitle then returns this full text and getDisplayTitle cuts
        // it again for display.
        this.textLoaded = true;
        this.title = title;
    }

    public final Timestamp getTimestamp() {
        return timestamp;
    }

    public final int getRecordId() {
        return recordId;
    }

    // Returns the text cut to its first 20 chars followed by "..." if it is longer
    private static String shorten(String text) {
        int length = text.length();

        if (length <= 20) {
            return text;
        }
        else {
            return text.substring(0, 20) + "...";
        }
    }
}
