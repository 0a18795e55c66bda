// Stand-in for a font provider, another app's ContentProvider that the host would have: it is
// installed under Robolectric with its package and signing certificate, answers a query for its
// family with one row of FontsContract columns (none for any other query) and opens its font
// file, a copy of a font that the machine has.
package stubs.fonts;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.FontsContract.Columns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;

/**
 * install must run before anything reaches the provider, since it lists the signed package with
 * the package manager and registers the instance under AUTHORITY. query ignores the uri and
 * selection text and answers only a lone selection argument equal to FAMILY. openFile serves only
 * a last path segment of 1, copying the resource once into a temporary file that later calls
 * reuse.
 */
public class FontProviderStub extends ContentProvider {

    public static final String AUTHORITY = "stubs.fonts.provider";
    public static final String PACKAGE = "stubs.fonts";
    public static final String FAMILY = "DejaVu Sans Mono";
    public static final byte[] CERTIFICATE = {0x30, 0x03, 0x02, 0x01, 0x07};

    private File font;

    /** Installs the provider's package, signed with CERTIFICATE, and registers the provider. */
    public static void install(Context context) {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        provider.packageName = PACKAGE;
        provider.name = FontProviderStub.class.getName();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.providers = new ProviderInfo[] {provider};
        info.signatures = new Signature[] {new Signature(CERTIFICATE)};
        shadowOf(context.getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(FontProviderStub.class, AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if (selectionArgs != null && selectionArgs.length == 1 && FAMILY.equals(selectionArgs[0])) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Columns._ID, 1L).add(Columns.FILE_ID, 1L).add(Columns.TTC_INDEX, 0)
                    .add(Columns.WEIGHT, 400).add(Columns.ITALIC, 0).add(Columns.RESULT_CODE, Columns.RESULT_CODE_OK);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"1".equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        try {
            if (font == null) {
                font = File.createTempFile("provided", ".ttf");
                try (InputStream in = FontProviderStub.class.getResourceAsStream("/fonts/DejaVuSansMono.ttf")) {
                    Files.copy(in, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(font, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "font/ttf";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
