/*
 * d resolves the request's authority to a content provider and checks that the provider is in the
 * named package. It then checks that the provider is signed with one of the request's
 * certificates. If so, it queries the provider and builds one font entry per cursor row. It
 * returns f_2.a_2.a(1, null) when no certificate matches and f_2.a_2.a(0, fonts) otherwise.
 */
package v;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.FontsContract.Columns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Asks the font provider of a request for its fonts. */
class c_2 {

    /**
     * Throws NameNotFoundException when no provider has the authority or it is not in the named
     * package; the status is 1 when it is signed with none of the request's certificates.
     */
    static f_2.a_2 d(Context context, d_2 fontRequest, CancellationSignal cancellationSignal)
            throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        // Flags 0 ask for no extra provider data; null means no installed provider has this
        // authority.
        ProviderInfo provider = packageManager.resolveContentProvider(fontRequest.a(), 0);
        if (provider == null) {
            throw new PackageManager.NameNotFoundException("No provider for " + fontRequest.a());
        }
        // Comparing package names makes an authority held by a different package fail here instead
        // of being queried.
        if (!provider.packageName.equals(fontRequest.b())) {
            throw new PackageManager.NameNotFoundException(fontRequest.a() + " is not in " + fontRequest.b());
        }
        // GET_SIGNATURES returns the signing certificates of the provider's package, which are
        // then compared with the request's certificates byte for byte.
        Signature[] signatures = packageManager
                .getPackageInfo(provider.packageName, PackageManager.GET_SIGNATURES).signatures;
        if (!isSignedWithOneOf(signatures, fontRequest.e())) {
            return f_2.a_2.a(1, null);
        }
        return f_2.a_2.a(0, query(context, fontRequest, provider.authority, cancellationSignal));
    }

    private static boolean isSignedWithOneOf(Signature[] signatures, List<List<byte[]>> certificates) {
        // A null on either side counts as not signed, which gives status 1.
        if (signatures == null || certificates == null) return false;
        for (Signature signature : signatures) {
            for (List<byte[]> set : certificates) {
                for (byte[] certificate : set) {
                    // The first match ends the search, so one certificate in any set is enough.
                    if (Arrays.equals(signature.toByteArray(), certificate)) return true;
                }
            }
        }
        return false;
    }

    private static f_2.b_2[] query(Context context, d_2 fontRequest, String authority,
                                   CancellationSignal cancellationSignal) {
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).build();
        Uri fileUri = uri.buildUpon().appendPath("file").build();
        String[] projection = {Columns._ID, Columns.FILE_ID, Columns.TTC_INDEX, Columns.WEIGHT,
                Columns.ITALIC, Columns.RESULT_CODE};
        ArrayList<f_2.b_2> fonts = new ArrayList<>();
        // The query text goes in as a selection argument rather than into the selection string.
        // try-with-resources closes the cursor even when getColumnIndexOrThrow throws for a
        // missing column.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, "query = ?",
                new String[]{fontRequest.c()}, null, cancellationSignal)) {
            // A null cursor gives an empty array rather than an error.
            while (cursor != null && cursor.moveToNext()) {
                Uri fontUri = ContentUris.withAppendedId(fileUri,
                        cursor.getLong(cursor.getColumnIndexOrThrow(Columns.FILE_ID)));
                fonts.add(f_2.b_2.a(fontUri,
                        cursor.getInt(cursor.getColumnIndexOrThrow(Columns.TTC_INDEX)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(Columns.WEIGHT)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(Columns.ITALIC)) == 1,
                        cursor.getInt(cursor.getColumnIndexOrThrow(Columns.RESULT_CODE))));
            }
        }
        // A query with no rows gives an empty array.
        return fonts.toArray(new f_2.b_2[0]);
    }
}
