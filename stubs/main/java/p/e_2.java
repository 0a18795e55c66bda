// Stand-in for androidx.core's typeface helper (outside code no registry here serves): a
// Typeface from the font that best matches the style, read through the ContentResolver;
// android.graphics.Typeface makes it.
package p;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import v.f_2;

public final class e_2 {

    /** Null when no font fits or the file can't be read. */
    public static Typeface b(Context context, CancellationSignal cancellationSignal, f_2.b_2[] fonts, int style) {
        // cancellationSignal is never used here; androidx's TypefaceCompat passes it on when it
        // opens the font file.
        f_2.b_2 font = bestMatch(fonts, style);
        if (font == null) return null;
        File file = null;
        try (InputStream in = context.getContentResolver().openInputStream(font.d())) {
            if (in == null) return null;
            file = File.createTempFile("font", ".ttf", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            return Typeface.createFromFile(file);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (file != null) file.delete();
        }
    }

    /** The usable font nearest in weight (400 or 700) and then in slant to the style. */
    private static f_2.b_2 bestMatch(f_2.b_2[] fonts, int style) {
        int weight = (style & Typeface.BOLD) != 0 ? 700 : 400;
        boolean italic = (style & Typeface.ITALIC) != 0;
        f_2.b_2 best = null;
        int bestScore = Integer.MAX_VALUE;
        for (f_2.b_2 font : fonts) {
            if (font.b() != 0) continue;
            int score = Math.abs(font.e() - weight) * 2 + (font.f() == italic ? 0 : 1);
            if (score < bestScore) {
                best = font;
                bestScore = score;
            }
        }
        return best;
    }
}
