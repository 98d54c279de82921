package com.fenrevik.datamatrix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class DataMatrixTest {
    // columns and rows of the 30 formats, in preferredFormat order
    private static final int[] COLS = {10, 12, 14, 16, 18, 20, 22, 24, 26, 32, 36, 40, 44, 48, 52, 64, 72, 80, 88, 96, 104, 120, 132, 144, 18, 32, 26, 36, 36, 48};
    private static final int[] ROWS = {10, 12, 14, 16, 18, 20, 22, 24, 26, 32, 36, 40, 44, 48, 52, 64, 72, 80, 88, 96, 104, 120, 132, 144, 8, 8, 12, 12, 16, 16};
    // default module of 4 pixels and quiet zone of 11 pixels on each side
    private static final int QUIET = 22;

    public static String decode(BufferedImage image) throws Exception {
        return decode(image, DecodeHintType.TRY_HARDER);
    }

    /**
     * Decodes a DataMatrix from an image, and fails where the reader had to correct any codeword.
     * ZXing's detector looks out from the middle of the image: a symbol in the corner of a larger
     * fixed-size image is read with PURE_BARCODE.
     */
    public static String decode(BufferedImage image, DecodeHintType hint) throws Exception {
        Result result = new DataMatrixReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(image))), Map.of(hint, true));
        assertEquals(0, result.getResultMetadata().get(ResultMetadataType.ERRORS_CORRECTED));
        return result.getText();
    }

    // Paints as the servlets do: once to learn the size, then into an image of that size.
    private static BufferedImage draw(DataMatrix dm) {
        dm.paint(new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_INDEXED).createGraphics());
        BufferedImage image = new BufferedImage(dm.pWidth, dm.pHeight, BufferedImage.TYPE_INT_RGB);
        dm.paint(image.createGraphics());
        return image;
    }

    private static DataMatrix barcode(String code, int encoding) {
        DataMatrix dm = new DataMatrix();
        dm.code = code;
        dm.encoding = encoding;
        return dm;
    }

    @Test
    void eachModeDecodesBackWithItsEndOfDataRules() throws Exception {
        // C40 and Text: 0, 1 and 2 values left over, a shifted or upper-shifted last character,
        // a symbol that the triplets fill exactly, and one whose last place takes an ASCII codeword.
        String[] data = {"", "A", "AB", "ABa", "ABCDEFGHIJ", "abcdefghij", "Hello World 123", "a~{`\u0001\u007f",
            "x\u00e9y", "AB\u00ff", "01234567890123456789"};
        for (int mode : new int[] {DataMatrix.E_ASCII, DataMatrix.E_C40, DataMatrix.E_TEXT, DataMatrix.E_BASE256, DataMatrix.E_AUTO}) {
            for (String code : data) {
                assertEquals(code, decode(draw(barcode(code, mode))), "mode " + mode);
            }
        }
        // no unlatch where the triplets fill 10x10, or where one ASCII codeword fills the last place of 14x14
        DataMatrix full = barcode("AB", DataMatrix.E_C40);
        DataMatrix lastPlace = barcode("ABCDEFGHIJ", DataMatrix.E_C40);
        draw(full);
        draw(lastPlace);
        assertEquals(10 * 4 + QUIET, full.pWidth);
        assertEquals(14 * 4 + QUIET, lastPlace.pWidth);
        String big = "\u00e9".repeat(300);
        assertEquals(big, decode(draw(barcode(big, DataMatrix.E_BASE256))), "two-byte Base256 length");
    }

    @Test
    void everyFormatHoldsItsCapacityAndDrawsAtItsSize() throws Exception {
        int[] capacity = {3, 5, 8, 12, 18, 22, 30, 36, 44, 62, 86, 114, 144, 174, 204, 280, 368, 456, 576, 696, 816, 1050, 1304, 1558, 5, 10, 16, 22, 32, 49};
        for (int f = 0; f < 30; f++) {
            // digit pairs and one single digit: exactly the capacity in ASCII
            DataMatrix dm = barcode("0123456789".repeat(320).substring(0, 2 * capacity[f] - 1), DataMatrix.E_ASCII);
            dm.preferredFormat = f;
            assertEquals(dm.code, decode(draw(dm)), "format " + f);
            assertEquals(COLS[f] * 4 + QUIET, dm.pWidth, "format " + f);
            assertEquals(ROWS[f] * 4 + QUIET, dm.pHeight, "format " + f);
        }
    }

    @Test
    void sizeFallsBackToTheSmallestSquareOrToBackgroundAlone() throws Exception {
        DataMatrix dm = barcode("HELLO WORLD 12345", DataMatrix.E_ASCII);
        dm.preferredFormat = 0;
        assertEquals(dm.code, decode(draw(dm)));
        assertEquals(18 * 4 + QUIET, dm.pWidth);

        dm.code = "x".repeat(1600);
        BufferedImage image = draw(dm);
        assertEquals(QUIET, dm.pWidth);
        for (int x = 0; x < image.getWidth(); x++) {
            assertEquals(Color.white.getRGB(), image.getRGB(x, image.getHeight() / 2));
        }
    }

    @Test
    void autoTakesTheModeWithFewestCodewords() throws Exception {
        for (String code : new String[] {"ABCDEFGHIJKLMNOPQRSTUVWX", "abcdefghijklmnopqrstuvwx", "123456789012345678901234", "\u00e9\u00e8\u00ea\u00eb\u00e0\u00e2\u00e4\u00f4"}) {
            int fewest = Integer.MAX_VALUE;
            for (int mode = DataMatrix.E_ASCII; mode <= DataMatrix.E_BASE256; mode++) {
                DataMatrix dm = barcode(code, mode);
                draw(dm);
                fewest = Math.min(fewest, dm.pWidth);
            }
            DataMatrix auto = barcode(code, DataMatrix.E_AUTO);
            assertEquals(code, decode(draw(auto)));
            assertEquals(fewest, auto.pWidth, code);
        }
    }

    @Test
    void rotationTurnsTheSymbolClockwise() throws Exception {
        // 8x18: the solid finder edges are the left column and the bottom row
        int[] solidTop = {0, 1, 1, 0};
        int[] rotations = {0, 90, 180, 270};
        for (int i = 0; i < 4; i++) {
            DataMatrix dm = barcode("ROT", DataMatrix.E_ASCII);
            dm.preferredFormat = 24;
            dm.rotate = rotations[i];
            BufferedImage image = draw(dm);
            assertEquals("ROT", decode(image));
            boolean turned = rotations[i] % 180 != 0;
            assertEquals((turned ? 8 : 18) * 4 + QUIET, dm.pWidth);
            assertEquals((turned ? 18 : 8) * 4 + QUIET, dm.pHeight);
            // the symbol's top row is solid after 90 and 180 degrees clockwise
            boolean solid = true;
            for (int x = 11; x < dm.pWidth - 11; x++) {
                solid &= image.getRGB(x, 12) == Color.black.getRGB();
            }
            assertEquals(solidTop[i] == 1, solid, "rotate " + rotations[i]);
        }
    }

    @Test
    void tildeStandsForTheCharacterOfItsCode() throws Exception {
        DataMatrix dm = barcode("A~d066C~d9", DataMatrix.E_AUTO);
        assertEquals("A~d066C~d9", decode(draw(dm)));
        dm.processTilde = true;
        assertEquals("ABC~d9", decode(draw(dm)));
    }

    @Test
    void marginsAndNullColours() throws Exception {
        DataMatrix dm = barcode("MARGINS", DataMatrix.E_ASCII);
        dm.setLeftMarginCM(0);
        dm.setTopMarginCM(1);
        dm.marginCM = 5;
        draw(dm);
        assertEquals(14 * 4, dm.pWidth);
        assertEquals(14 * 4 + 2 * 38, dm.pHeight);

        // BGC=NULL paints no background, BC=NULL paints black
        dm.setForeground(null);
        dm.setBackground(null);
        BufferedImage image = new BufferedImage(dm.pWidth, dm.pHeight, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, dm.pWidth, dm.pHeight);
        dm.paint(image.createGraphics());
        assertEquals(Color.red.getRGB(), image.getRGB(0, 0));
        assertEquals(Color.black.getRGB(), image.getRGB(0, dm.pHeight - 39));
    }
}
