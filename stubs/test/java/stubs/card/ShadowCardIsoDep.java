// Stand-in for the card reader's link to the ID card (a device): a Robolectric shadow of IsoDep
// whose transceive is answered by the card on the reader, IdCard.
package stubs.card;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

import static org.robolectric.Shadows.shadowOf;

@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {

    /** The card on the reader; null when it has been taken away. */
    public static volatile IdCard card;

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        IdCard current = card;
        // Needs no connect() first and throws a plain IOException once the card is gone. Android's
        // IsoDep requires connect() and throws its subclass TagLostException for a lost tag.
        if (current == null) throw new IOException("Tag was lost.");
        return current.transceive(apdu);
    }

    /** Gives the device an NFC adapter. */
    public static NfcAdapter nfcAdapter(Context context) {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        return NfcAdapter.getDefaultAdapter(context);
    }

    /** Puts the card on the reader once the app has turned reader mode on (at most 10 s). */
    public static void tap(NfcAdapter adapter, IdCard idCard) throws InterruptedException {
        for (int i = 0; i < 1000 && !shadowOf(adapter).isInReaderMode(); i++) Thread.sleep(10);
        card = idCard;
        shadowOf(adapter).dispatchTagDiscovered(tag());
    }

    /** A tag that has IsoDep, as the adapter hands it over when a card is tapped. */
    public static Tag tag() {
        return Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.ISO_DEP},
                new Bundle[] {new Bundle()}, 0L);
    }
}
