package kd.tmc.fpm.business.spread.export.utils;

/**
 * Colour conversions for the Excel export.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * @param color a colour as "#RRGGBB" (or "#RGB")
     * @return its red, green and blue components, or null when it is empty or not such a colour
     */
    public static int[] toRGB(String color) {
        if (color == null) {
            return null;
        }
        String hex = color.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex.length() == 3) {
            // Short form: each digit is doubled, e.g. "f0a" becomes "ff00aa".
            hex = new String(new char[]{hex.charAt(0), hex.charAt(0), hex.charAt(1), hex.charAt(1), hex.charAt(2), hex.charAt(2)});
        }
        // Also rejects empty strings and any other length.
        if (!hex.matches("[0-9a-fA-F]{6}")) {
            return null;
        }
        int rgb = Integer.parseInt(hex, 16);
        // E.g. "0A0B0C" gives {10, 11, 12}.
        return new int[]{rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF};
    }
}
