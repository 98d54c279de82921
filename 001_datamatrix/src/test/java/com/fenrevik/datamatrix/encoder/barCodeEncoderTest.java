/*
 * Checks that barCodeEncoder writes a DataMatrix to a file in each format it takes by reading
 * every file back: raster images through ImageIO, SVG and EPS by redrawing the squares their text
 * describes. The encoder's result field reports success, and a further encodeImage call on the
 * same encoder reuses it for another format and file. An unsupported format is expected to leave
 * result false.
 */
package com.fenrevik.datamatrix.encoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrevik.datamatrix.DataMatrix;
import com.fenrevik.datamatrix.DataMatrixTest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class barCodeEncoderTest {
    @TempDir
    Path dir;

    // The saved images are trimmed to the symbol: give them back a quiet zone before reading.
    private static String decodeWithQuietZone(BufferedImage image) throws Exception {
        // Adds 20 white pixels on every side, as the reader needs a quiet zone round the symbol.
        BufferedImage framed = new BufferedImage(image.getWidth() + 40, image.getHeight() + 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = framed.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, framed.getWidth(), framed.getHeight());
        g.drawImage(image, 20, 20, null);
        return DataMatrixTest.decode(framed);
    }

    // Redraws the modules of the SVG path or of the EPS rectfill lines.
    private static BufferedImage redraw(String text, Pattern module, boolean flipY, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.black);
        // Group 1 is x, group 2 is y and group 3 is the side; modules are square, so the height is
        // not captured.
        for (Matcher m = module.matcher(text); m.find();) {
            int size = Integer.parseInt(m.group(3));
            int y = Integer.parseInt(m.group(2));
            // EPS y counts from the bottom, so flipY turns it back into image rows.
            g.fillRect(Integer.parseInt(m.group(1)), flipY ? height - y - size : y, size, size);
        }
        return image;
    }

    @Test
    void savesEachFormatThatDecodesBack() throws Exception {
        DataMatrix dm = new DataMatrix();
        dm.code = "barCodeEncoder 42";
        for (String format : new String[] {"GIF", "JPEG", "png"}) {
            File file = dir.resolve("dm." + format).toFile();
            // The format names come in mixed case, so the encoder is expected to accept GIF, JPEG
            // and png alike.
            assertTrue(new barCodeEncoder(dm, format, file.getPath()).result, format);
            assertEquals(dm.code, decodeWithQuietZone(ImageIO.read(file)), format);
        }

        barCodeEncoder encoder = new barCodeEncoder(dm, "SVG", dir.resolve("dm.svg").toString());
        assertTrue(encoder.result);
        String svg = Files.readString(dir.resolve("dm.svg"));
        assertTrue(svg.startsWith("<?xml") && svg.contains("width=\"" + dm.pWidth + "\" height=\"" + dm.pHeight + "\""));
        // The pattern reads the M x y and the h width of each square subpath.
        assertEquals(dm.code, DataMatrixTest.decode(redraw(svg, Pattern.compile("M(\\d+) (\\d+)h(\\d+)"), false, dm.pWidth, dm.pHeight)));

        encoder.encodeImage(dm, "EPS", dir.resolve("dm.eps").toString());
        assertTrue(encoder.result);
        String eps = Files.readString(dir.resolve("dm.eps"));
        assertTrue(eps.startsWith("%!PS-Adobe-3.0 EPSF-3.0\n%%BoundingBox: 0 0 " + dm.pWidth + " " + dm.pHeight + "\n"));
        // the first rectfill is the white background
        String modules = eps.substring(eps.indexOf("rectfill") + 8);
        assertEquals(dm.code, DataMatrixTest.decode(redraw(modules, Pattern.compile("(\\d+) (\\d+) (\\d+) \\d+ rectfill"), true, dm.pWidth, dm.pHeight)));

        encoder.encodeImage(dm, "BMP", dir.resolve("dm.bmp").toString());
        // BMP is expected to be refused, which leaves result false.
        assertFalse(encoder.result);
    }
}
