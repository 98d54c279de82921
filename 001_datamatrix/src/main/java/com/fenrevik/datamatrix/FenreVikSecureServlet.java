/*
 * Renders a DataMatrix barcode with fixed content into the HTTP response as a GIF, JPEG or PNG
 * image. Only the output format and pixel size come from query parameters. doGet chooses the
 * format, sets no-cache headers, gets the barcode from getChart and settles the size from explicit
 * parameters or a trial paint. It then paints onto a white RGB image and streams the result. The
 * size limit comes from FenreVikServlet's MAX_SIZE, and doPost delegates to doGet.
 */
package com.fenrevik.datamatrix;

import com.fenrevik.datamatrix.encoder.GifEncoder;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

public class FenreVikSecureServlet extends HttpServlet {
    private boolean debug = false;

    public void init() {
    }

    // Create the barcode with fixed data; request parameters are ignored.
    private DataMatrix getChart(HttpServletRequest request) {
        // Create chart
        DataMatrix dataMatrix = new DataMatrix();
        dataMatrix.code = "SecureServlet";

        return dataMatrix;
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // pull parameters from request
        String format = "png";
        int width, height;

        if (request != null) {
            if (request.getParameter("FORMAT") != null) {
                format = request.getParameter("FORMAT").toLowerCase();
            }
            if (request.getParameter("I") != null) {
                format = request.getParameter("I").toLowerCase();
            }

            if (!format.equals("gif") && !format.equals("jpeg") && !format.equals("png")) {
                format = "jpeg";
            }
        }

        response.setContentType("image/" + format);
        ServletOutputStream stream = response.getOutputStream();

        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);

        try {
            DataMatrix datamatrix = getChart(request);

            // determine image size
            if (request != null && request.getParameter("WIDTH") != null && request.getParameter("HEIGHT") != null) {
                // This branch needs both WIDTH and HEIGHT. A non-numeric value throws
                // NumberFormatException, which is an IllegalArgumentException and so ends in a 400
                // below.
                width = Integer.parseInt(request.getParameter("WIDTH"));
                height = Integer.parseInt(request.getParameter("HEIGHT"));

                datamatrix.autoSize = false;
            } else if (request != null && request.getParameter("W") != null && request.getParameter("H") != null) {
                width = Integer.parseInt(request.getParameter("W"));
                height = Integer.parseInt(request.getParameter("H"));

                datamatrix.autoSize = false;
            } else {
                // With no explicit size, the barcode is painted once onto a throwaway 170x90
                // indexed image. Width and height are then read back from getSize() after paint
                // and invalidate, not taken from the 170x90 set beforehand.
                datamatrix.autoSize = true;
                datamatrix.setSize(170, 90);

                BufferedImage bufferedImage = new BufferedImage(datamatrix.getSize().width, datamatrix.getSize().height, BufferedImage.TYPE_BYTE_INDEXED);
                Graphics g = bufferedImage.createGraphics();

                datamatrix.paint(g);
                datamatrix.invalidate();

                width = datamatrix.getSize().width;
                height = datamatrix.getSize().height;

                g.dispose();
            }

            // Only the upper bound is checked, so WIDTH=5000 gives 400. A zero or negative size
            // makes the BufferedImage constructor throw IllegalArgumentException, which also gives
            // 400.
            if (width > FenreVikServlet.MAX_SIZE || height > FenreVikServlet.MAX_SIZE) {
                throw new IllegalArgumentException("Image larger than " + FenreVikServlet.MAX_SIZE + " pixels a side");
            }
            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = bufferedImage.createGraphics();

            // A new TYPE_INT_RGB image starts all black, so the white fill is the base under
            // anything paint leaves untouched.
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, width, height);

            datamatrix.setSize(width, height);
            datamatrix.paint(g2);

            g2.dispose();

            if (format.equalsIgnoreCase("gif")) {
                GifEncoder encoder = new GifEncoder(bufferedImage, stream);
                encoder.encode();
            } else if (format.equalsIgnoreCase("jpeg")) {
                ImageIO.write(bufferedImage, "jpeg", stream);
            } else if (format.equalsIgnoreCase("png")) {
                ImageIO.write(bufferedImage, "png", stream);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.sendError(e instanceof IllegalArgumentException
                    ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Any IOException from doGet, including one from sendError, is printed and dropped
            // here.
            doGet(request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
