/*
 * Finds the URLs under a tap in a terminal session's cell grid. findUrls joins the row above, the
 * tapped row, the row below and any text wrapped onto later rows into one string with no
 * separators. findUrlsInText runs a URL regex over that string and maps each match offset back to
 * a row and a column by dividing by the column count. Grid and sizes are captured once in the
 * constructor.
 */
package com.valmenex.terminal.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.terminal.session.TerminalSession;
import terminal.screen.CellUtils;
import terminal.screen.TerminalCell;

public class UrlDetector {

    private int columnCount;
    private int rowCount;
    private TerminalCell[][] grid;

    public UrlDetector(TerminalSession session) {
        grid = session.getEmulator().getCells();
        rowCount = grid.length;
        // Indexing grid[0] requires the grid to have at least one row.
        columnCount = grid[0].length;
    }

    public ArrayList<String> findUrls(int column, int row) {
        if (row >= rowCount) {
            return new ArrayList<>();
        } else {
            String text = "";
            if (row > 0) {
                text += String.valueOf(rowToChars(grid[row - 1]));
            }
            if (row < rowCount) {
                text += String.valueOf(rowToChars(grid[row]));
            }
            if (row + 1 < rowCount) {
                char[] chars = rowToChars(grid[row + 1]);
                text += String.valueOf(chars);
                text = joinWrappedRow(text, chars, grid, row, 2);
            }
            // The tapped row is the text's second row when there is a row above it.
            return findUrlsInText(column, row > 0 ? 1 : 0, text);
        }
    }

    private String joinWrappedRow(String text, char[] chars, TerminalCell[][] grid, int row, int jump) {
        // Takes the last character of the row below; a space there means nothing wraps onward.
        char lastChar = chars[columnCount - 1 < chars.length ? columnCount - 1 : chars.length - 1];
        if (lastChar == ' ' || row >= rowCount - jump) {
            return text;
        }
        char[] rowChars = rowToChars(grid[row + jump]);
        Matcher spaceMatcher = Pattern.compile("\\s").matcher(new String(rowChars));
        if (spaceMatcher.find()) {
            // Only the first whitespace-delimited token of the next row is appended, as the
            // wrapped remainder. A row starting with whitespace gives an empty first token and
            // adds nothing.
            String[] restTokens = new String(rowChars).split("\\s+");
            if (restTokens.length > 0) {
                return text + restTokens[0]; //Token is always first element in the array
            }
        } else {
            // A row without whitespace is appended whole and the next row is tried; jump counts
            // rows below the tapped one.
            return joinWrappedRow(text + new String(rowChars), chars, grid, row, jump + 1);
        }
        return text;
    }

    private ArrayList<String> findUrlsInText(int position, int tappedRow, String text) {
        ArrayList<String> urls = new ArrayList<>();
        String URL_REGEX =
                "\\(?\\b(https?://|www[.])[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]";
        Matcher m = Pattern.compile(URL_REGEX).matcher(text);
        while (m.find()) {
            // The start and end columns are widened by two cells as tolerance for the tap.
            int urlStartOnTheScreen = m.start() % columnCount - 2;
            int urlEndOnTheScreen = m.end() % columnCount + 2;
            double urlRowStart = m.start() * 1d / columnCount;
            double urlRowEnd = m.end() * 1d / columnCount;
            DecimalFormat fmt = new DecimalFormat(".");
            fmt.setRoundingMode(RoundingMode.DOWN);
            String url = m.group();
            if (url.startsWith("(") && url.endsWith(")")) {
                url = url.substring(1, url.length() - 1);
            }
            // Formatting with RoundingMode.DOWN keeps only the integer part, so equal strings mean
            // the match starts and ends on one row. With 80 columns, offsets 85 and 100 both fall
            // in row 1, giving columns 3 and 22 after widening.
            if (fmt.format(urlRowStart).equals(fmt.format(urlRowEnd))) {
                if ((int) urlRowStart == tappedRow && urlStartOnTheScreen <= position && position <= urlEndOnTheScreen) {
                    urls.add(url);
                }
            } else if ((int) urlRowStart <= tappedRow && tappedRow <= (int) urlRowEnd
                    && (urlStartOnTheScreen <= position || position <= urlEndOnTheScreen)) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * Reads the characters of a row run by run of equally styled cells;
     * every run is written at its own offset in the buffer.
     */
    private char[] rowToChars(TerminalCell[] cells) {
        if (cells == null) return null;

        final int cellCount = cells.length;
        final char[] chars = new char[cellCount];

        for (int i = 0; i < cellCount; ) {
            TerminalCell cell = cells[i];
            // Every run is written starting at its own cell index, so earlier runs are kept.
            chars[i] = CellUtils.getChar(cell);
            int k = 1;
            int x = i;
            while (i + k < cellCount) {
                TerminalCell nextCell = cells[i + k];
                char nextChar = CellUtils.getChar(nextCell);
                // A null cell ends its run after one character; otherwise a run stops at the first
                // cell with a different style.
                if (cell == null || !cell.isSameStyle(nextCell)) {
                    break;
                }
                x++;
                chars[x] = nextChar;
                k++;
            }
            i += k;
        }

        return chars;
    }
}
