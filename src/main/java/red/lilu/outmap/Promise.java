/*
 * Static helpers: fixed-format number formatters, lenient number parsing, byte-size text, Web
 * Mercator tile indices and a bearing-to-rotation sign flip.
 */
package red.lilu.outmap;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * 公用的格式与换算
 */
public class Promise {
    // 经纬度最多6位小数；固定用'.'作小数点且不分组，结果可由Double.valueOf读回
    public static final NumberFormat LATLON_FORMAT = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));
    // 整数，不分组，结果可由Long.valueOf读回
    public static final NumberFormat INT_FORMAT = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * 文字转为数值，不是数值(如空、单独的"-"或".")时为null
     */
    public static Double parseDouble(String text) {
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 字节数转为易读文字，按1024进位，如 30720000 -> 29.3 MB
     */
    public static String humanReadableByteCount(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // The integer part of log base 1024 picks the unit: for 1536 bytes exp is 1, giving 1.5
        // KB. The letter is at exp-1 in KMGTPE, and a long never reaches exp 7.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    /**
     * 经纬度所在瓦片的编号(Web墨卡托)，x向东增大，y向南增大
     *
     * @return {x, y}
     */
    public static int[] getTileNumber(double lon, double lat, int zoom) {
        int n = 1 << zoom;
        double latRad = Math.toRadians(lat);
        int x = (int) Math.floor((lon + 180) / 360 * n);
        int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * n);
        // Clamping keeps edge inputs valid: at zoom 2, n is 4 and longitude 180 gives x = 4,
        // clamped to 3; latitudes beyond the map's top and bottom clamp to row 0 or n-1.
        x = Math.max(0, Math.min(n - 1, x));
        y = Math.max(0, Math.min(n - 1, y));
        return new int[]{x, y};
    }

    /**
     * 罗盘方位(正北起顺时针)转为osmdroid标记的旋转角(逆时针)
     */
    public static float bearingToOsmdroidRotation(float bearing) {
        return -bearing;
    }
}
