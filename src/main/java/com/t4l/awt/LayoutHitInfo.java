package com.t4l.awt;

import java.awt.font.TextHitInfo;

/**
 * Represents where the text is hit and converts between where that
 * represents in the original string and where that represents in the
 * text layout. In general, the text layout may include newline
 * characters which should not normally count as characters in the string.
 */
class LayoutHitInfo {
    /**
     * Cursor position in a wrapped layout, mapped both as a row hit and as an index into the
     * source string.
     */
    public final DetailedTextLayout layout;
    public final TextHitInfo hit;
    public final boolean isLastRow;
    public final int row;
    public final int indexAtStartOfRow;
    public final int index;


    /**
     * Used when converting a text hit info to a string index, since newlines
     * are not counted in the layout, but are counted in the words themselves.
     */

    public LayoutHitInfo(TextHitInfo hit, DetailedTextLayout[] rows, int row, Object originalString) {
        // Checked first so a missing string fails here, not later inside the offset arithmetic.
        if (originalString == null) {
            throw new NullPointerException("Illegal attempt to construct a LayoutHitInfo object with no string context.");
        }
        layout = rows[row];
        this.hit = hit;
        this.row = row;
        isLastRow = (row == (rows.length - 1));
        int offset = 0;
        String s = MiscAWT.getString(originalString);

        for (int i = 0; i < row; i++) {
            int prevIndex = offset;
            offset += rows[i].getCharacterCount();

            // Hits past the string's end clamp index to its length and return early;
            // indexAtStartOfRow is derived from that row's count.
            if (offset >= s.length()) {
                // at end of string...
                index = s.length();
                indexAtStartOfRow = s.length() - rows[i].getCharacterCount();
                return;
            }
            char c = s.charAt(offset);
            char prevChar = s.charAt(prevIndex);

            // If we have double-newlines in text, the layout does not keep
            // track. But if we don't advance over at least one of those,
            // then we will get cursor mismatches. This line here is my
            // attempt to correct for that. There still lingers a problem
            // with 3 consecutive one-characters.
            if (!((prevIndex == (offset - 1)) && (prevChar == '\n' || prevChar == '\r' || prevChar == '\r') && (c == '\n' || c == '\r' || c == '\r'))) {
                if (c == '\n' || c == '\r' || c == '\r') {
                    offset++;
                }
            }
        }
        indexAtStartOfRow = offset;
        offset += hit.getInsertionIndex();
        // A row starting at the string length is treated like an empty line.
        char startChar = indexAtStartOfRow < s.length() ? s.charAt(indexAtStartOfRow) : '\n';
        // A hit on an empty line always lands at the row's start, whatever its insertion index.
        if (startChar == '\n' || startChar == '\r' || startChar == '\r') {
            // Assuming newlines are clicked all the way to the left; that is,
            // at the beginning of the line, just like mac os x. This is
            // not cross platform friendly.
            offset = indexAtStartOfRow;
        }
        index = offset;
    }

    /**
     * Determines which row the hit applies to
     */
    public LayoutHitInfo(TextHitInfo hit, DetailedTextLayout[] rows, Object originalString) {
        if (originalString == null) {
            throw new NullPointerException("Illegal attempt to construct a LayoutHitInfo object with no string context.");
        }
        int offset = 0;
        String s = MiscAWT.getString(originalString);
        boolean definedYet = false;
        int start = 0;
        int myRow = -1;
        for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
            if (!definedYet) start = offset;
            offset += rows[rowIndex].getCharacterCount();
            // charAt runs after every row, including the last, so an offset at the string's
            // end reads no character.
            char c = offset < s.length() ? s.charAt(offset) : 0;
            if (c == '\n' || c == '\r') {
                offset++;
                // Now with one less place it can click on the row
                if (!definedYet) hit = hit.getOffsetHit(-1);
            }
            if (offset > hit.getCharIndex() && !definedYet) {
                // Got the row!
                definedYet = true;
                myRow = rowIndex;
            } else {
                if (!definedYet) {
                    // Rebases the hit into the next row's local coordinates until its row is
                    // found.
                    hit = hit.getOffsetHit(-rows[rowIndex].getCharacterCount());
                }
            }
        }


        // --------------------------------------
        // on end of the list, tie to last row
        // --------------------------------------
        if (!definedYet) {
            // A hit past every row is tied to the last row.
            myRow = rows.length - 1;
        }
        this.hit = hit;
        row = myRow;
        isLastRow = (row == (rows.length - 1));
        layout = rows[row];
        // After the loop start holds the start of the chosen row; a hit past every row uses the
        // total.
        indexAtStartOfRow = definedYet ? start : offset;
        index = indexAtStartOfRow + hit.getInsertionIndex();
    }
}
