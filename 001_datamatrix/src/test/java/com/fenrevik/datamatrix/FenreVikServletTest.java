package com.fenrevik.datamatrix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.zxing.DecodeHintType;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import jakarta.servlet.http.HttpServlet;

class FenreVikServletTest {
    /**
     * Takes the parameters as alternating names and values, so their count must be even.
     */
    private static MockHttpServletResponse get(HttpServlet servlet, String... parameters) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        for (int i = 0; i < parameters.length; i += 2) {
            request.addParameter(parameters[i], parameters[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    /**
     * ImageIO picks its reader from the bytes themselves, so the decoding does not rely on the
     * content type.
     */
    private static BufferedImage image(MockHttpServletResponse response) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
    }

    @Test
    void servesEachFormatThatDecodesBack() throws Exception {
        for (String format : new String[] {"png", "gif", "jpeg"}) {
            MockHttpServletResponse response = get(new FenreVikServlet(), "BARCODE", "Servlet " + format, "FORMAT", format);
            assertEquals("image/" + format, response.getContentType());
            assertEquals("Servlet " + format, DataMatrixTest.decode(image(response)));
        }
        MockHttpServletResponse response = get(new FenreVikServlet(), "D", "from D", "FORMAT", "png", "I", "bmp");
        assertEquals("image/jpeg", response.getContentType());
        assertEquals("from D", DataMatrixTest.decode(image(response)));
        // A request with no parameters at all is still expected to yield a symbol, carrying a
        // fixed message.
        assertEquals("NO DATA TO ENCODE", DataMatrixTest.decode(image(get(new FenreVikServlet()))));
    }

    @Test
    void parametersShapeTheSymbol() throws Exception {
        // The tilde turns ~d066 into B, and C16X48 turned 90 degrees gives an image 16 modules
        // wide and 48 high, at 4 pixels per module plus a 22-pixel quiet zone.
        BufferedImage image = image(get(new FenreVikServlet(), "BARCODE", "a~d066", "PT", "Y", "MODE", "TEXT",
                "PFMT", "C16X48", "ROTATE", "90", "X", "0.1", "IR", "38"));
        assertEquals("aB", DataMatrixTest.decode(image));
        assertEquals(16 * 4 + 22, image.getWidth());
        assertEquals(48 * 4 + 22, image.getHeight());

        // A fixed 300x300 image puts the symbol off-centre, so the reader gets PURE_BARCODE, and
        // the far corner stays the white background.
        image = image(get(new FenreVikServlet(), "BARCODE", "fixed size", "WIDTH", "300", "HEIGHT", "300", "BGC", "#ffffff"));
        assertEquals("fixed size", DataMatrixTest.decode(image, DecodeHintType.PURE_BARCODE));
        assertEquals(300, image.getWidth());
        assertEquals(Color.white.getRGB(), image.getRGB(299, 299));
    }

    @Test
    void secureServletDrawsItsOwnData() throws Exception {
        // Expects the secure servlet to encode its own text and ignore BARCODE, while still
        // honouring I.
        MockHttpServletResponse response = get(new FenreVikSecureServlet(), "BARCODE", "ignored", "I", "gif");
        assertEquals("image/gif", response.getContentType());
        assertEquals("SecureServlet", DataMatrixTest.decode(image(response)));
        BufferedImage image = image(get(new FenreVikSecureServlet(), "W", "200", "H", "120"));
        assertEquals("SecureServlet", DataMatrixTest.decode(image, DecodeHintType.PURE_BARCODE));
        assertEquals(200, image.getWidth());
    }

    @Test
    void oversizedImageAnswers400() throws Exception {
        // A 5000-pixel width is expected to be refused with status 400 by both servlets.
        assertEquals(400, get(new FenreVikServlet(), "WIDTH", "5000", "HEIGHT", "100").getStatus());
        assertEquals(400, get(new FenreVikSecureServlet(), "W", "5000", "H", "100").getStatus());
    }
}
