/*
 * Decodes a MaxiCode symbol, taking the area that encloses all black pixels as the symbol. It
 * samples that area into the 30 by 33 module grid that the zxing MaxiCode Decoder takes. The
 * decoded text and raw bytes become a Result with no result points, and any error correction level
 * is added as metadata. The reader keeps no state between calls, so reset does nothing.
 */
package maxicode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import java.util.Map;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.maxicode.decoder.Decoder;

public final class MaxiCodeReader implements Reader {

    private static final int MATRIX_WIDTH = 30;
    private static final int MATRIX_HEIGHT = 33;
    private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

    private final Decoder decoder = new Decoder();

    private static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException {

        // Criamos uma matriz vazia com dimensões 30x33 (fixas para MaxiCode)
        BitMatrix matrix = new BitMatrix(MATRIX_WIDTH, MATRIX_HEIGHT);

        // getEnclosingRectangle() retorna { left, top, width, height } da área do código
        int[] boundaries = image.getEnclosingRectangle();
        // An all-white image has no enclosing rectangle, so it is reported as not found instead of
        // being decoded.
        if (boundaries == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        int left = boundaries[0];
        int top = boundaries[1];
        int width = boundaries[2];
        int height = boundaries[3];

        for (int y = 0; y < MATRIX_HEIGHT; y++) {
            // Centro da linha y, proporcional à altura da área
            int yPos = Math.min((y * height + (height / 2)) / MATRIX_HEIGHT, height - 1) + top;

            // Linhas ímpares são deslocadas meio módulo para a direita
            int offset = (y & 1) * width / 2;

            for (int x = 0; x < MATRIX_WIDTH; x++) {
                int xPos = Math.min((x * width + (width / 2) + offset) / MATRIX_WIDTH, width - 1);

                if (image.get(xPos + left, yPos)) {
                    matrix.set(x, y);
                }
            }
        }
        return matrix;
    }

    @Override
    public Result decode(BinaryBitmap image)
            throws ChecksumException, FormatException, NotFoundException {
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws ChecksumException, FormatException, NotFoundException {

        BitMatrix matrix = extractPureBits(image.getBlackMatrix());

        DecoderResult decoderResult = decoder.decode(matrix, hints);
        Result result = new Result(decoderResult.getText(),
                decoderResult.getRawBytes(),
                NO_POINTS,
                BarcodeFormat.MAXICODE);
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    @Override
    public void reset() {
    }
}
