/*
 * Tests the servlet by driving it with Spring mock requests and checking the images it returns by
 * decoding them with ZXing's Data Matrix reader. serve adds name/value parameter pairs to a
 * request and runs the servlet; get wraps serve for GET requests, checks the content type and
 * parses the returned bytes with ImageIO; decode binarizes an image and reads its text with
 * optional hints.
 */
package com.fenrevik.datamatrix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class FenreVikServletTest {
    private static MockHttpServletResponse serve(MockHttpServletRequest request, String... parameters) throws Exception {
        // Parameters come in name/value pairs, so an odd count makes parameters[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < parameters.length; i += 2) {
            request.addParameter(parameters[i], parameters[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        new FenreVikServlet().service(request, response);
        return response;
    }

    private static BufferedImage get(String... parameters) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        MockHttpServletResponse response = serve(request, parameters);
        // Any FORMAT value at all leads this check to expect image/jpeg; without FORMAT it expects
        // image/gif.
        assertEquals(request.getParameter("FORMAT") == null ? "image/gif" : "image/jpeg", response.getContentType());
        return ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
    }

    // PURE_BARCODE reads a symbol in the corner of a larger image, which ZXing's detector does not find
    private static String decode(BufferedImage image, DecodeHintType... hints) throws Exception {
        Map<DecodeHintType, Object> map = new EnumMap<>(DecodeHintType.class);
        for (DecodeHintType hint : hints) {
            // Each hint given is switched on with the value true.
            map.put(hint, true);
        }
        return new DataMatrixReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))), map).getText();
    }

    @Test
    void servesGifAndJpegThatDecodeBack() throws Exception {
        assertEquals("gif by default", decode(get("BARCODE", "gif by default")));
        assertEquals("jpeg codec", decode(get("BARCODE", "jpeg codec", "FORMAT", "jpeg")));
    }

    @Test
    void autoModeAndFixedSize() throws Exception {
        // C40 puts 24 capitals in an 18x18 symbol; Base256 needs 22x22
        BufferedImage auto = get("BARCODE", "ABCDEFGHIJKLMNOPQRSTUVWX", "MODE", "AUTO");
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWX", decode(auto));
        // The expected width of 94 pixels (18 * 4 + 22) ties the image size to the 18x18 symbol.
        assertEquals(18 * 4 + 22, auto.getWidth());

        BufferedImage fixed = get("BARCODE", "300 by 300", "WIDTH", "300", "HEIGHT", "300");
        assertEquals("300 by 300", decode(fixed, DecodeHintType.PURE_BARCODE));
        assertEquals(300, fixed.getHeight());
        // The white pixel at (299, 299) shows that the symbol doesn't fill the 300 by 300 image.
        assertEquals(Color.white.getRGB(), fixed.getRGB(299, 299));
    }

    @Test
    void oversizedImageAnswers400() throws Exception {
        // W=5000 with H=100 is expected to be refused with status 400.
        assertEquals(400, serve(new MockHttpServletRequest("GET", "/"), "W", "5000", "H", "100").getStatus());
    }
}
