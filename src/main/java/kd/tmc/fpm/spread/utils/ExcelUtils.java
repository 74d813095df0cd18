package kd.tmc.fpm.spread.utils;

/**
 * Converts between zero-based column/row indexes and Excel positions such as "B3".
 */
public final class ExcelUtils {

    private static final int LETTERS = 26;

    private ExcelUtils() {
    }

    /**
     * @param x zero-based column index
     * @param y zero-based row index
     * @return the Excel position, e.g. (1, 2) gives "B3"
     */
    public static String xy2Pos(int x, int y) {
        StringBuilder letters = new StringBuilder();
        // Bijective base 26 with no zero digit: x 27 gives n 28, then rem 1 'B' and n 1, then rem
        // 0 'A', so "AB".
        int n = x + 1;
        while (n > 0) {
            int rem = (n - 1) % LETTERS;
            letters.insert(0, (char) ('A' + rem));
            n = (n - 1) / LETTERS;
        }
        return letters.append(y + 1).toString();
    }

    /**
     * @param pos an Excel position such as "B3" or "$B$3"
     * @return its zero-based column index
     */
    public static int pos2X(String pos) {
        int col = 0;
        // Only letters count, so "$b$3" gives 2 - 1 = 1; a string without letters gives -1.
        for (char c : pos.toUpperCase().toCharArray()) {
            if (c >= 'A' && c <= 'Z') {
                col = col * LETTERS + (c - 'A' + 1);
            }
        }
        return col - 1;
    }

    /**
     * @param pos an Excel position such as "B3" or "$B$3"
     * @return its zero-based row index
     */
    public static int pos2Y(String pos) {
        int row = 0;
        // Only digits count, so "AB12" gives 11.
        for (char c : pos.toCharArray()) {
            if (c >= '0' && c <= '9') {
                row = row * 10 + (c - '0');
            }
        }
        return row - 1;
    }
}
