package maxicode;

import g4.d_2;
import g4.e_2;
import g4.f_2;
import g4.j_2;
import g4.l_2;
import g4.n_2;
import g4.o_2;
import g4.p_2;

import java.util.Map;

import m4.b_2;

import app.code.decode.c_2;

public final class MaxiCodeReader implements l_2 {

    private static final int MATRIX_WIDTH = 30;
    private static final int MATRIX_HEIGHT = 33;
    private static final p_2[] NO_POINTS = new p_2[0];

    private final c_2 decoder = new c_2();

    /**
     * Samples the located area onto a fixed 30x33 grid, reading one pixel at the centre of each
     * module.
     */
    private static b_2 d(b_2 image) throws j_2 {

        // Criamos uma matriz vazia com dimensões 30x33 (fixas para MaxiCode)
        b_2 matrix = new b_2(MATRIX_WIDTH, MATRIX_HEIGHT);

        // g() retorna { left, top, width, height } da área do código
        int[] boundaries = image.g();
        if (boundaries == null) {
            throw j_2.a();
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

                // xPos is relative to the area, so left is added here; yPos already includes top.
                if (image.e(xPos + left, yPos)) {
                    matrix.o(x, y);
                }
            }
        }
        return matrix;
    }

    @Override
    public n_2 a(g4.c_2 image)
            throws d_2, f_2, j_2 {
        return b(image, null);
    }

    @Override
    public n_2 b(g4.c_2 image, Map<e_2, ?> hints)
            throws d_2, f_2, j_2 {

        b_2 matrix = d(image.a());

        m4.e_2 decoderResult = decoder.b(matrix, hints);
        n_2 result = new n_2(decoderResult.i(),
                decoderResult.e(),
                NO_POINTS,
                g4.a_2.MAXICODE);
        String ecLevel = decoderResult.b();
        if (ecLevel != null) {
            result.h(o_2.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    @Override
    public void c() {
    }
}
