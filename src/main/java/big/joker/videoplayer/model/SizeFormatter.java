/*
 * Turns a byte count into a readable string with binary units: below 1024 as whole bytes,
 * otherwise divided by 1024, 1024² or 1024³ and formatted to two decimals, with exact powers
 * written without decimals.
 */
package big.joker.videoplayer.model;

import java.text.DecimalFormat;

public class SizeFormatter {
    public String formatSize(long size) {
        double d = size;

        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String newSize = "";
        // Negative sizes also land here, so -5 gives "-5 Byte".
        if (size < 1024L) {
            newSize = size + " Byte";
        } else if (size < 1048576L) {
            // Exactly 1024 prints "1 KB"; otherwise 1536 becomes 1536/1024 = 1.5, shown as "1.50
            // KB".
            if (size == 1024L)
                newSize = "1 KB";
            else
                newSize = decimalFormat.format((float) (d / 1024)) + " KB";
        } else if (size < 1073741824L) {
            if (size == 1048576L)
                newSize = "1 MB";
            else
                newSize = decimalFormat.format((float) (d / (1024 * 1024))) + " MB";
        } else if (size == 1073741824L)
            newSize = "1 GB";
        else {
            newSize = decimalFormat.format((float) (d / (1024 * 1024 * 1024))) + " GB";
        }
        return newSize;
    }


}
