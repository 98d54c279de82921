/*
 * Serves DataMatrix barcode images over HTTP. The query parameters of a GET or POST request are
 * read into a fresh DataMatrix: format, encoding mode, colours, resolution, rotation, margins,
 * module size, tilde processing and data. The image size is either taken from the request or
 * obtained from a first trial paint. The barcode is then painted into an RGB image and streamed
 * back as GIF or JPEG, with caching disabled. The content type is set before rendering, and any
 * failure during rendering is logged and answered with status 400 for argument errors or 500
 * otherwise.
 */
package com.fenrevik.datamatrix;

import com.fenrevik.datamatrix.encoder.GifEncoder;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * <p>Title: FenreVikServlet</p>
 * <p>Description: Class used to create DataMatrix barcode within an Internet Servlet.</p>
 * @see DataMatrix
 */
public class FenreVikServlet extends HttpServlet {
  /**
   * Upper bound on either image side, checked in doGet before the final image is allocated; at
   * 4096 by 4096 a TYPE_INT_RGB image holds about 16.7 million four-byte pixels, roughly 64 MiB.
   */
  private static final int MAX_SIZE = 4096; // pixels a side

  /**
   * create debug variable for testing
   */
  private boolean debug = false;

  /**
   * Init servlet
   * @throws ServletException
   */
  public void init() throws ServletException {
  }


  // Get barcode parameters based on url parameters
  /**
   * Get barcode parameters from request
   * @param request
   * @return DataMatrix
   */
  private DataMatrix getChart(HttpServletRequest request) {
    // Built fresh for each call; any parameter that is absent or unrecognised leaves whatever
    // value DataMatrix starts with.
    DataMatrix barcode = new DataMatrix();

    // With no request there is nothing to read, so only the placeholder data is set in the else
    // branch.
    if (request != null) {
      // preferred format and encoding mode
      String value = null;
      // PFMT takes either a symbol size name, compared case-insensitively, or its 1-based position
      // in this list, and stores the 0-based index: "C12X12" or "2" both give 1, and "C8X18" or
      // "25" give 24. The tests are separate ifs, but at most one can match a given string, so
      // their order does not matter.
      if(request.getParameter("PFMT") != null) {
        value = request.getParameter("PFMT");
        if(value.toUpperCase().compareTo("C10X10")==0 || value.compareTo("1")== 0) {
          barcode.preferredFormat = 0;
        }
        if(value.toUpperCase().compareTo("C12X12")==0 || value.compareTo("2")== 0) {
          barcode.preferredFormat = 1;
        }
        if(value.toUpperCase().compareTo("C14X14")==0 || value.compareTo("3")== 0) {
          barcode.preferredFormat = 2;
        }
        if(value.toUpperCase().compareTo("C16X16")==0 || value.compareTo("4")== 0) {
          barcode.preferredFormat = 3;
        }
        if(value.toUpperCase().compareTo("C18X18")==0 || value.compareTo("5")== 0) {
          barcode.preferredFormat = 4;
        }
        if(value.toUpperCase().compareTo("C20X20")==0 || value.compareTo("6")== 0) {
          barcode.preferredFormat = 5;
        }
        if(value.toUpperCase().compareTo("C22X22")==0 || value.compareTo("7")== 0) {
          barcode.preferredFormat = 6;
        }
        if(value.toUpperCase().compareTo("C24X24")==0 || value.compareTo("8")== 0) {
          barcode.preferredFormat = 7;
        }
        if(value.toUpperCase().compareTo("C26X26")==0 || value.compareTo("9")== 0) {
          barcode.preferredFormat = 8;
        }
        if(value.toUpperCase().compareTo("C32X32")==0 || value.compareTo("10")== 0) {
          barcode.preferredFormat = 9;
        }
        if(value.toUpperCase().compareTo("C36X36")==0 || value.compareTo("11")== 0) {
          barcode.preferredFormat = 10;
        }
        if(value.toUpperCase().compareTo("C40X40")==0 || value.compareTo("12")== 0) {
          barcode.preferredFormat = 11;
        }
        if(value.toUpperCase().compareTo("C44X44")==0 || value.compareTo("13")== 0) {
          barcode.preferredFormat = 12;
        }
        if(value.toUpperCase().compareTo("C48X48")==0 || value.compareTo("14")== 0) {
          barcode.preferredFormat = 13;
        }
        if(value.toUpperCase().compareTo("C52X52")==0 || value.compareTo("15")== 0) {
          barcode.preferredFormat = 14;
        }
        if(value.toUpperCase().compareTo("C64X64")==0 || value.compareTo("16")== 0) {
          barcode.preferredFormat = 15;
        }
        if(value.toUpperCase().compareTo("C72X72")==0 || value.compareTo("17")== 0) {
          barcode.preferredFormat = 16;
        }
        if(value.toUpperCase().compareTo("C80X80")==0 || value.compareTo("18")== 0) {
          barcode.preferredFormat = 17;
        }
        if(value.toUpperCase().compareTo("C88X88")==0 || value.compareTo("19")== 0) {
          barcode.preferredFormat = 18;
        }
        if(value.toUpperCase().compareTo("C96X96")==0 || value.compareTo("20")== 0) {
          barcode.preferredFormat = 19;
        }
        if(value.toUpperCase().compareTo("C104X104")==0 || value.compareTo("21")== 0) {
          barcode.preferredFormat = 20;
        }
        if(value.toUpperCase().compareTo("C120X120")==0 || value.compareTo("22")== 0) {
          barcode.preferredFormat = 21;
        }
        if(value.toUpperCase().compareTo("C132X132")==0 || value.compareTo("23")== 0) {
          barcode.preferredFormat = 22;
        }
        if(value.toUpperCase().compareTo("C144X144")==0 || value.compareTo("24")== 0) {
          barcode.preferredFormat = 23;
        }
        if(value.toUpperCase().compareTo("C8X18")==0 || value.compareTo("25")== 0) {
          barcode.preferredFormat = 24;
        }
        if(value.toUpperCase().compareTo("C8X32")==0 || value.compareTo("26")== 0) {
          barcode.preferredFormat = 25;
        }
        if(value.toUpperCase().compareTo("C12X26")==0 || value.compareTo("27")== 0) {
          barcode.preferredFormat = 26;
        }
        if(value.toUpperCase().compareTo("C12X36")==0 || value.compareTo("28")== 0) {
          barcode.preferredFormat = 27;
        }
        if(value.toUpperCase().compareTo("C16X36")==0 || value.compareTo("29")== 0) {
          barcode.preferredFormat = 28;
        }
        if(value.toUpperCase().compareTo("C16X48")==0 || value.compareTo("30")== 0) {
          barcode.preferredFormat = 29;
        }
      }
      // MODE accepts a mode name or a 0-based digit, so unlike PFMT, "1" selects C40 here rather
      // than the first entry; an unknown value leaves the encoding unchanged.
      if(request.getParameter("MODE") != null) {
        value = request.getParameter("MODE");
        if(value.toUpperCase().compareTo("ASCII")==0 || value.compareTo("0")== 0) {
          barcode.encoding = DataMatrix.E_ASCII;
        }
        if(value.toUpperCase().compareTo("C40")==0 || value.compareTo("1")== 0) {
          barcode.encoding = DataMatrix.E_C40;
        }
        if(value.toUpperCase().compareTo("TEXT")==0 || value.compareTo("2")== 0) {
          barcode.encoding = DataMatrix.E_TEXT;
        }
        if(value.toUpperCase().compareTo("BASE256")==0 || value.compareTo("3")== 0) {
          barcode.encoding = DataMatrix.E_BASE256;
        }
        if(value.toUpperCase().compareTo("AUTO")==0 || value.compareTo("4")== 0) {
          barcode.encoding = DataMatrix.E_AUTO;
        }
      }

      // color
      if(request.getParameter("BC")!=  null) {
        // Colours go through convertColor, where an unparseable value becomes black instead of
        // failing the request.
        barcode.setForeground(convertColor(request.getParameter("BC")));
      }
      if(request.getParameter("BGC")!=  null) {
        barcode.setBackground(convertColor(request.getParameter("BGC")));
      }
      if(request.getParameter("IR")!=  null) {
        // IR, ROTATE, O, MARGIN, LM, TM and X are parsed with no guard, so a non-numeric value
        // throws from here and is handled by the catch in doGet.
        barcode.setPixelsPerCM(Integer.parseInt(request.getParameter("IR")));
      }
      if(request.getParameter("ROTATE")!=  null) {
        barcode.rotate = Integer.parseInt(request.getParameter("ROTATE"));
      }
      if(request.getParameter("O")!=  null) {
        // O is read after ROTATE, so when both are given O wins.
        barcode.rotate = Integer.parseInt(request.getParameter("O"));
      }
      if(request.getParameter("MARGIN")!=  null) {
        barcode.marginCM = Double.parseDouble(request.getParameter("MARGIN"));
      }
      if(request.getParameter("LM") != null) {
        barcode.setLeftMarginCM(Double.parseDouble(request.getParameter("LM")));
      }
      if(request.getParameter("TM") != null) {
        barcode.setTopMarginCM(Double.parseDouble(request.getParameter("TM")));
      }
      if(request.getParameter("X") != null) {
        barcode.X = Double.parseDouble(request.getParameter("X"));
      }
      if(request.getParameter("PT") != null) {
        String PTParameter = request.getParameter("PT");
        // PT is true only for Y, YES, T or TRUE in any letter case; any other value that is
        // present turns tilde processing off.
        if(PTParameter.toUpperCase().compareTo("Y")==0 || PTParameter.toUpperCase().compareTo("YES")==0 || PTParameter.toUpperCase().compareTo("TRUE")==0 || PTParameter.toUpperCase().compareTo("T")==0) {
          barcode.processTilde = true;
        }
        else {
          barcode.processTilde = false;
        }
      }
      // data to encode
      if(request.getParameter("BARCODE")!=  null) {
        // BARCODE takes precedence over D; with neither, a fixed placeholder text is encoded so
        // the response is still an image.
        barcode.code =  request.getParameter("BARCODE");
      }
      else if(request.getParameter("D")!=  null) {
        barcode.code =  request.getParameter("D");
      }
      else {
        barcode.code = "NO DATA TO ENCODE";
      }
    }
    else {
      barcode.code = "NO DATA TO ENCODE";
    }

    return barcode;
  }

  /**
  * Converts color string to color
  * @param c color
  * @return Color
  */
  public Color convertColor(String c) {
    // The literal NULL, in any case, returns null, which the caller hands straight to
    // setForeground or setBackground. Named colours below are matched case-insensitively too.
    if(c.toUpperCase().compareTo("NULL")==0) {
      return null;
    }
    if(c.toUpperCase().compareTo("RED")==0) {
      return Color.red;
    }
    if(c.toUpperCase().compareTo("BLACK")==0) {
      return Color.black;
    }
    if(c.toUpperCase().compareTo("BLUE")==0) {
      return Color.blue;
    }
    if(c.toUpperCase().compareTo("CYAN")==0) {
      return Color.cyan;
    }
    if(c.toUpperCase().compareTo("DARKGRAY")==0) {
      return Color.darkGray;
    }
    if(c.toUpperCase().compareTo("GRAY")==0) {
      return Color.gray;
    }
    if(c.toUpperCase().compareTo("GREEN")==0) {
      return Color.green;
    }
    if(c.toUpperCase().compareTo("LIGHTGRAY")==0) {
      return Color.lightGray;
    }
    if(c.toUpperCase().compareTo("MAGENTA")==0) {
      return Color.magenta;
    }
    if(c.toUpperCase().compareTo("ORANGE")==0) {
      return Color.orange;
    }
    if(c.toUpperCase().compareTo("PINK")==0) {
      return Color.pink;
    }
    if(c.toUpperCase().compareTo("WHITE")==0) {
      return Color.white;
    }
    if(c.toUpperCase().compareTo("YELLOW")==0) {
      return Color.yellow;
    }

    // Anything else goes to Color.decode, which accepts forms such as #FF0000, 0xFF0000 or a plain
    // decimal integer; a string it cannot parse falls back to black.
    try {
      // #000000
      return Color.decode(c);
    }
    catch (Exception e){
      // by default, return black
      return Color.black;
    }
  }

  // Handle a get request
  /**
   * Do get method
   * @param request
   * @param response
   * @throws ServletException
   * @throws IOException
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    String encode = "gif";


    if (request != null) {
      // Get the format of the barcode
      if (request.getParameter("FORMAT") != null) {
        encode = request.getParameter("FORMAT").toLowerCase();
      }
      if (request.getParameter("I") != null) {
        encode = request.getParameter("I").toLowerCase();
      }
      if(encode.compareTo("gif") != 0) {
        // use jpeg
        encode = "jpeg";
      }
    }
    // Set the output to be an image type
    response.setContentType("image/" + encode);
    // The stream is obtained up front so either encoder can write straight to it; the no-cache
    // headers that follow are set before any image bytes are written.
    ServletOutputStream out = response.getOutputStream();

    // Do not cache
    response.setHeader("Pragma","no-cache");
    response.setHeader("Cache-Control","no-cache");
    response.setDateHeader("Expires", 0);

    // Bad parameters answer 400, other errors 500; both are printed to the log
    try {
      // Starting size, overwritten by whichever of the three sizing branches below runs.
      int w = 80;
      int h = 80;
      DataMatrix barcode = getChart(request);

      // calculate size
      if (request != null && request.getParameter("WIDTH")!=  null && request.getParameter("HEIGHT")!=  null) {
        barcode.autoSize = false;
        w = Integer.parseInt(request.getParameter("WIDTH"));
        h = Integer.parseInt(request.getParameter("HEIGHT"));
      }
      else if (request != null && request.getParameter("W") != null && request.getParameter("H") != null) {
        barcode.autoSize = false;
        w = Integer.parseInt(request.getParameter("W"));
        h = Integer.parseInt(request.getParameter("H"));
      }
      else {
        // auto calculate - just create a temp graphic and capture auto size hints
        barcode.autoSize = true;
        // Auto sizing paints once onto a throwaway 90 by 90 indexed image so the barcode can work
        // out its own size; the width and height read back after that paint become the real image
        // size.
        barcode.setSize(90, 90);

        //create temp image
        BufferedImage imageTemp = new BufferedImage(barcode.getSize().width, barcode.getSize().height, BufferedImage.TYPE_BYTE_INDEXED);
        Graphics imgTempGraphics = imageTemp.createGraphics();
        //generate graphics to get hints on sizing
        barcode.paint(imgTempGraphics);

        // get hints and resize
        barcode.invalidate();
        w = barcode.getSize().width;
        h = barcode.getSize().height;

        // dispose
        imgTempGraphics.dispose();
      }

      // Oversize dimensions are refused before the image is allocated, for example WIDTH=5000, and
      // the IllegalArgumentException turns into a 400 response in the catch below.
      if (w > MAX_SIZE || h > MAX_SIZE) {
        throw new IllegalArgumentException("Image larger than " + MAX_SIZE + " pixels a side");
      }
      BufferedImage BarImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB); // Create the image
      Graphics2D BarGraphics; // Create the graphics object
      BarGraphics = BarImage.createGraphics();
      // Size is set again because the auto branch left it after a 90 by 90 trial and the explicit
      // branches never set it; paint then draws into the full w by h image.
      barcode.setSize(w, h);
      barcode.paint(BarGraphics); // Saves the barcode to the image

      // Save the image as Gif/jpg to the output stream
      if (encode.compareToIgnoreCase("gif") == 0) {
        GifEncoder encoder = new GifEncoder(BarImage, out);
        encoder.encode();
      }
      else {
        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
        JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(BarImage);
        // Quality 1.0 is the highest setting; the second argument forces baseline-compatible
        // quantisation tables.
        param.setQuality(1.0f, true);
        encoder.setJPEGEncodeParam(param);
        encoder.encode(BarImage, param);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      // NumberFormatException from a bad numeric parameter is a subclass of
      // IllegalArgumentException, so it also answers 400; every other exception answers 500.
      response.sendError(e instanceof IllegalArgumentException
          ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Do post method
   * @param request
   * @param response
   * @throws ServletException
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException {
    try {
      // POST is handled exactly like GET and reads the same parameters; any exception that escapes
      // doGet is only printed, not rethrown.
      doGet(request,response);
    }
    catch (Exception e){
      e.printStackTrace();
    }
  }
}
