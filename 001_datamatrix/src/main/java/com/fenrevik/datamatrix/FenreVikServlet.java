/*
 * Turns request parameters into a DataMatrix barcode image that is written straight into the HTTP
 * response as GIF, PNG or JPEG. doGet normalizes the output format, sets no-cache headers, then
 * calls getChart. getChart copies the symbol size, encoding mode, colors, resolution, rotation,
 * margins, module size, tilde handling and data text from the request onto a fresh DataMatrix,
 * using convertColor for both colors. doGet then fixes the pixel size from WIDTH/HEIGHT, W/H or a
 * trial paint, enforces MAX_SIZE, paints on a white RGB image and hands it to the GIF encoder or
 * ImageIO. Parse and size errors become 400 responses and other failures 500; doPost delegates to
 * doGet.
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

public class FenreVikServlet extends HttpServlet {
    static final int MAX_SIZE = 4096; // pixels a side, for both of 001's servlets
    private boolean debug = false;

    public void init() {
    }

    // Build the barcode from the request parameters.
    private DataMatrix getChart(HttpServletRequest request) {
        // Create chart
        DataMatrix dataMatrix = new DataMatrix();
        String tmp;

        // With a null request every setting keeps its DataMatrix default and only the placeholder
        // text is set.
        if (request != null) {
            // preferred format
            if (request.getParameter("PFMT") != null) {
                // PFMT takes either a size name, compared case-insensitively, or a numeric code
                // from 1 to 30, and stores an index one below the code. For example, "c12x12" and
                // "2" both give 1, and "C16X48" and "30" give 29. The checks are separate ifs, but
                // the names and codes are distinct, so at most one matches. An unknown value
                // leaves preferredFormat unchanged. Codes are compared exactly, so " 2" matches
                // nothing.
                tmp = request.getParameter("PFMT");

                if (tmp.toUpperCase().compareTo("C10X10") == 0 || tmp.compareTo("1") == 0) {
                    dataMatrix.preferredFormat = 0;
                }
                if (tmp.toUpperCase().compareTo("C12X12") == 0 || tmp.compareTo("2") == 0) {
                    dataMatrix.preferredFormat = 1;
                }
                if (tmp.toUpperCase().compareTo("C14X14") == 0 || tmp.compareTo("3") == 0) {
                    dataMatrix.preferredFormat = 2;
                }
                if (tmp.toUpperCase().compareTo("C16X16") == 0 || tmp.compareTo("4") == 0) {
                    dataMatrix.preferredFormat = 3;
                }
                if (tmp.toUpperCase().compareTo("C18X18") == 0 || tmp.compareTo("5") == 0) {
                    dataMatrix.preferredFormat = 4;
                }
                if (tmp.toUpperCase().compareTo("C20X20") == 0 || tmp.compareTo("6") == 0) {
                    dataMatrix.preferredFormat = 5;
                }
                if (tmp.toUpperCase().compareTo("C22X22") == 0 || tmp.compareTo("7") == 0) {
                    dataMatrix.preferredFormat = 6;
                }
                if (tmp.toUpperCase().compareTo("C24X24") == 0 || tmp.compareTo("8") == 0) {
                    dataMatrix.preferredFormat = 7;
                }
                if (tmp.toUpperCase().compareTo("C26X26") == 0 || tmp.compareTo("9") == 0) {
                    dataMatrix.preferredFormat = 8;
                }
                if (tmp.toUpperCase().compareTo("C32X32") == 0 || tmp.compareTo("10") == 0) {
                    dataMatrix.preferredFormat = 9;
                }
                if (tmp.toUpperCase().compareTo("C36X36") == 0 || tmp.compareTo("11") == 0) {
                    dataMatrix.preferredFormat = 10;
                }
                if (tmp.toUpperCase().compareTo("C40X40") == 0 || tmp.compareTo("12") == 0) {
                    dataMatrix.preferredFormat = 11;
                }
                if (tmp.toUpperCase().compareTo("C44X44") == 0 || tmp.compareTo("13") == 0) {
                    dataMatrix.preferredFormat = 12;
                }
                if (tmp.toUpperCase().compareTo("C48X48") == 0 || tmp.compareTo("14") == 0) {
                    dataMatrix.preferredFormat = 13;
                }
                if (tmp.toUpperCase().compareTo("C52X52") == 0 || tmp.compareTo("15") == 0) {
                    dataMatrix.preferredFormat = 14;
                }
                if (tmp.toUpperCase().compareTo("C64X64") == 0 || tmp.compareTo("16") == 0) {
                    dataMatrix.preferredFormat = 15;
                }
                if (tmp.toUpperCase().compareTo("C72X72") == 0 || tmp.compareTo("17") == 0) {
                    dataMatrix.preferredFormat = 16;
                }
                if (tmp.toUpperCase().compareTo("C80X80") == 0 || tmp.compareTo("18") == 0) {
                    dataMatrix.preferredFormat = 17;
                }
                if (tmp.toUpperCase().compareTo("C88X88") == 0 || tmp.compareTo("19") == 0) {
                    dataMatrix.preferredFormat = 18;
                }
                if (tmp.toUpperCase().compareTo("C96X96") == 0 || tmp.compareTo("20") == 0) {
                    dataMatrix.preferredFormat = 19;
                }
                if (tmp.toUpperCase().compareTo("C104X104") == 0 || tmp.compareTo("21") == 0) {
                    dataMatrix.preferredFormat = 20;
                }
                if (tmp.toUpperCase().compareTo("C120X120") == 0 || tmp.compareTo("22") == 0) {
                    dataMatrix.preferredFormat = 21;
                }
                if (tmp.toUpperCase().compareTo("C132X132") == 0 || tmp.compareTo("23") == 0) {
                    dataMatrix.preferredFormat = 22;
                }
                if (tmp.toUpperCase().compareTo("C144X144") == 0 || tmp.compareTo("24") == 0) {
                    dataMatrix.preferredFormat = 23;
                }
                if (tmp.toUpperCase().compareTo("C8X18") == 0 || tmp.compareTo("25") == 0) {
                    dataMatrix.preferredFormat = 24;
                }
                if (tmp.toUpperCase().compareTo("C8X32") == 0 || tmp.compareTo("26") == 0) {
                    dataMatrix.preferredFormat = 25;
                }
                if (tmp.toUpperCase().compareTo("C12X26") == 0 || tmp.compareTo("27") == 0) {
                    dataMatrix.preferredFormat = 26;
                }
                if (tmp.toUpperCase().compareTo("C12X36") == 0 || tmp.compareTo("28") == 0) {
                    dataMatrix.preferredFormat = 27;
                }
                if (tmp.toUpperCase().compareTo("C16X36") == 0 || tmp.compareTo("29") == 0) {
                    dataMatrix.preferredFormat = 28;
                }
                if (tmp.toUpperCase().compareTo("C16X48") == 0 || tmp.compareTo("30") == 0) {
                    dataMatrix.preferredFormat = 29;
                }

            }

            // encoding mode
            if (request.getParameter("MODE") != null) {
                // MODE takes a name or numeric code (ASCII 0, C40 1, TEXT 2, BASE256 3, AUTO -1)
                // and maps it to the matching DataMatrix constant. Any other value keeps the
                // default encoding.
                tmp = request.getParameter("MODE");

                if (tmp.toUpperCase().compareTo("ASCII") == 0 || tmp.compareTo("0") == 0) {
                    dataMatrix.encoding = DataMatrix.E_ASCII;
                }
                if (tmp.toUpperCase().compareTo("C40") == 0 || tmp.compareTo("1") == 0) {
                    dataMatrix.encoding = DataMatrix.E_C40;
                }
                if (tmp.toUpperCase().compareTo("TEXT") == 0 || tmp.compareTo("2") == 0) {
                    dataMatrix.encoding = DataMatrix.E_TEXT;
                }
                if (tmp.toUpperCase().compareTo("BASE256") == 0 || tmp.compareTo("3") == 0) {
                    dataMatrix.encoding = DataMatrix.E_BASE256;
                }
                if (tmp.toUpperCase().compareTo("AUTO") == 0 || tmp.compareTo("-1") == 0) {
                    dataMatrix.encoding = DataMatrix.E_AUTO;
                }

            }

            // barcode color
            if (request.getParameter("BC") != null) {
                // Both colors go through convertColor, so an unreadable value falls back to black
                // instead of failing the request.
                dataMatrix.setForeground(convertColor(request.getParameter("BC")));
            }

            // background color
            if (request.getParameter("BGC") != null) {
                dataMatrix.setBackground(convertColor(request.getParameter("BGC")));
            }

            //Image Resolution in pixels per centimeter
            if (request.getParameter("IR") != null) {
                // IR, ROTATE, O, MARGIN, LM, TM and X are parsed without a guard. A malformed
                // number throws NumberFormatException out of getChart into doGet's catch, which
                // answers 400.
                dataMatrix.setPixelsPerCM(Integer.parseInt(request.getParameter("IR")));
            }

            // Rotate the barcode
            if (request.getParameter("ROTATE") != null) {
                dataMatrix.rotate = Integer.parseInt(request.getParameter("ROTATE"));
            }
            if (request.getParameter("O") != null) {
                // O is read after ROTATE, so when both are present O wins.
                dataMatrix.rotate = Integer.parseInt(request.getParameter("O"));
            }
            // Margin
            if (request.getParameter("MARGIN") != null) {
                dataMatrix.marginCM = Double.parseDouble(request.getParameter("MARGIN"));
            }
            // Left Margin
            if (request.getParameter("LM") != null) {
                dataMatrix.setLeftMarginCM(Double.parseDouble(request.getParameter("LM")));
            }
            // Top Margin
            if (request.getParameter("TM") != null) {
                dataMatrix.setTopMarginCM(Double.parseDouble(request.getParameter("TM")));
            }

            // Pixel size in CM
            if (request.getParameter("X") != null) {
                dataMatrix.X = Double.parseDouble(request.getParameter("X"));
            }

            // Process tilde parameter
            if (request.getParameter("PT") != null) {
                tmp = request.getParameter("PT");

                // Y, YES, TRUE and T in any case turn tilde processing on. Any other value given
                // for PT, even an empty one, turns it off, while an absent PT keeps the default.
                if (tmp.toUpperCase().compareTo("Y") == 0 ||
                        tmp.toUpperCase().compareTo("YES") == 0 ||
                        tmp.toUpperCase().compareTo("TRUE") == 0 ||
                        tmp.toUpperCase().compareTo("T") == 0
                ) {
                    dataMatrix.processTilde = true;
                } else {
                    dataMatrix.processTilde = false;
                }
            }


            // data to encode
            if (request.getParameter("BARCODE") != null) {
                // BARCODE takes priority over D. Without either, the placeholder text is encoded,
                // so an image is still produced.
                dataMatrix.code = request.getParameter("BARCODE");
            } else if (request.getParameter("D") != null) {
                dataMatrix.code = request.getParameter("D");
            } else {
                dataMatrix.code = "NO DATA TO ENCODE";
            }

        } else
            dataMatrix.code = "NO DATA TO ENCODE";

        return dataMatrix;
    }

    /**
     * Maps a color name or numeric string to a Color, and the argument must be non-null. The
     * listed names match case-insensitively, and "null" in any case returns null, which callers
     * pass straight to setForeground or setBackground. Anything else goes to Color.decode, which
     * reads forms such as "#FF8000", "0xFF8000" or a plain decimal like "255" (blue). A string it
     * cannot parse, such as "purple", returns black.
     */
    public Color convertColor(String color) {
        if (color.toUpperCase().compareTo("NULL") == 0) {
            return null;
        }
        if (color.toUpperCase().compareTo("RED") == 0) {
            return Color.red;
        }
        if (color.toUpperCase().compareTo("BLACK") == 0) {
            return Color.black;
        }
        if (color.toUpperCase().compareTo("BLUE") == 0) {
            return Color.blue;
        }
        if (color.toUpperCase().compareTo("CYAN") == 0) {
            return Color.cyan;
        }
        if (color.toUpperCase().compareTo("DARKGRAY") == 0) {
            return Color.darkGray;
        }
        if (color.toUpperCase().compareTo("GRAY") == 0) {
            return Color.gray;
        }
        if (color.toUpperCase().compareTo("GREEN") == 0) {
            return Color.green;
        }
        if (color.toUpperCase().compareTo("LIGHTGRAY") == 0) {
            return Color.lightGray;
        }
        if (color.toUpperCase().compareTo("MAGENTA") == 0) {
            return Color.magenta;
        }
        if (color.toUpperCase().compareTo("ORANGE") == 0) {
            return Color.orange;
        }
        if (color.toUpperCase().compareTo("PINK") == 0) {
            return Color.pink;
        }
        if (color.toUpperCase().compareTo("WHITE") == 0) {
            return Color.white;
        }
        if (color.toUpperCase().compareTo("YELLOW") == 0) {
            return Color.yellow;
        }

        try {
            return Color.decode(color);
        } catch (Exception e) {
            return Color.black;
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // pull parameters from request
        String format = "png";

        int width;
        int height;

        if (request != null) {
            if (request.getParameter("FORMAT") != null) {
                format = request.getParameter("FORMAT").toLowerCase();
            }
            if (request.getParameter("I") != null) {
                format = request.getParameter("I").toLowerCase();
            }

            if (!format.equals("gif") && !format.equals("png")) {
                format = "jpeg";
            }
        }

        // The content type is set from the normalized format before any image work: image/gif,
        // image/png or image/jpeg.
        response.setContentType("image/" + format);
        ServletOutputStream stream = response.getOutputStream();

        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);

        try {
            DataMatrix datamatrix = getChart(request);

            // determine image size
            if (request != null && request.getParameter("WIDTH") != null && request.getParameter("HEIGHT") != null) {
                // WIDTH and HEIGHT must both be given. If only one is, the W and H pair is tried,
                // then auto-sizing.
                width = Integer.parseInt(request.getParameter("WIDTH"));
                height = Integer.parseInt(request.getParameter("HEIGHT"));

                datamatrix.autoSize = false;
            } else if (request != null && request.getParameter("W") != null && request.getParameter("H") != null) {
                datamatrix.autoSize = false;

                width = Integer.parseInt(request.getParameter("W"));
                height = Integer.parseInt(request.getParameter("H"));
            } else {
                // Auto-sizing paints once onto a throwaway 90x90 indexed image, then reads width
                // and height back from getSize() after paint and invalidate. The final image uses
                // that size rather than the 90x90 starting value.
                datamatrix.autoSize = true;
                datamatrix.setSize(90, 90);

                BufferedImage bufferedImage = new BufferedImage(datamatrix.getSize().width, datamatrix.getSize().height, BufferedImage.TYPE_BYTE_INDEXED);
                Graphics g = bufferedImage.createGraphics();

                datamatrix.paint(g);
                datamatrix.invalidate();

                width = datamatrix.getSize().width;
                height = datamatrix.getSize().height;

                g.dispose();
            }

            // Only the 4096 upper bound is checked, so W=5000 is rejected with 400. A zero or
            // negative size makes the BufferedImage constructor throw IllegalArgumentException,
            // which also maps to 400.
            if (width > MAX_SIZE || height > MAX_SIZE) {
                throw new IllegalArgumentException("Image larger than " + MAX_SIZE + " pixels a side");
            }
            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = bufferedImage.createGraphics();

            // TYPE_INT_RGB starts all black, so the white fill is the base for anything paint does
            // not cover.
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, width, height);

            // The barcode gets the final dimensions before the real paint, whichever branch chose
            // them.
            datamatrix.setSize(width, height);
            datamatrix.paint(g2);

            g2.dispose();

            // With a request present, format can only be gif, png or jpeg here, so the default
            // case writes jpeg. A null request keeps png and takes the png case.
            switch (format) {
                case "gif" -> {
                    GifEncoder encoder = new GifEncoder(bufferedImage, stream);
                    encoder.encode();
                }
                case "png" -> ImageIO.write(bufferedImage, "png", stream);
                default -> ImageIO.write(bufferedImage, "jpeg", stream);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // NumberFormatException and the size check both arrive as IllegalArgumentException and
            // give 400. Encoder and other errors give 500.
            response.sendError(e instanceof IllegalArgumentException
                    ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Any IOException from doGet, such as one from sendError, is printed and dropped here.
            doGet(request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
