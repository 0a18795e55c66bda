/*
 * Renders a MaxiCode symbol with Okapi Barcode's Java2D renderer and passes it to MaxiCodeReader
 * through ZXing's luminance source and binarizer. The test checks the decoded text and format, and
 * checks that a blank image is refused.
 */
package maxicode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

import uk.org.okapibarcode.backend.MaxiCode;
import uk.org.okapibarcode.graphics.Color;
import uk.org.okapibarcode.output.Java2DRenderer;

public class MaxiCodeReaderTest {

    /** The symbol drawn alone on white, as a pure image. */
    private static BinaryBitmap render(MaxiCode symbol, int magnification) {
        // magnification scales every symbol unit to that many pixels in both directions, so the
        // image is the symbol's size times it.
        int width = symbol.getWidth() * magnification;
        int height = symbol.getHeight() * magnification;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        new Java2DRenderer(graphics, magnification, Color.WHITE, Color.BLACK).render(symbol);
        graphics.dispose();
        // getRGB returns the pixels row by row with a stride of width, the layout
        // RGBLuminanceSource takes.
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        // HybridBinarizer turns the luminance into the black and white matrix the reader works on.
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }

    @Test
    public void decodesAnEncodedSymbolAndRefusesABlankImage() throws Exception {
        MaxiCode symbol = new MaxiCode();
        symbol.setMode(4);
        symbol.setContent("ID card reader 0123456789");
        // Magnification 8 gives the reader eight pixels for every unit of the symbol.
        Result result = new MaxiCodeReader().decode(render(symbol, 8));
        assertEquals("ID card reader 0123456789", result.getText());
        assertEquals(BarcodeFormat.MAXICODE, result.getBarcodeFormat());

        int[] white = new int[100 * 100];
        // Every pixel is white, so there is nothing to find and decode must throw
        // NotFoundException.
        java.util.Arrays.fill(white, 0xFFFFFF);
        BinaryBitmap blank = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(100, 100, white)));
        assertThrows(NotFoundException.class, () -> new MaxiCodeReader().decode(blank));
    }
}
