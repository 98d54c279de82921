package com.fenrevik.datamatrix.encoder;

import com.fenrevik.datamatrix.DataMatrix;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * <p>Title: </p>
 * This class creates a barcode image and saves it to a file.<br>
 * <p>Description: </p>This class creates a barcode image and saves it to a file.
 * <br><br>EXAMPLE:<br>
 * <pre>barCodeEncoder bc = new barCodeEncoder(<b>dm</b>, "<i>GIF/JPEG/PNG/EPS/SVG</i>", "<i>[file name]</i>");<br>boolean okay = bc.result;</pre>
 * The <i>okay</i> variable will be "true" when the image has been successfully created.<br><br>
 * In this example, <b>dm</b> is a previously configured Data Matrix object.<br>
 */

public class barCodeEncoder {
  String sFormat,sFile;
  DataMatrix bc;
	public boolean result;

  public barCodeEncoder(DataMatrix p_bc, String p_sFormat, String p_sFile) {
    sFormat = p_sFormat;
    sFile = p_sFile;
    bc = p_bc;
    result = encode();
		}
	
	/**
	 * Reuses this instance for another barcode and overwrites result with the new outcome.
	 */
	public void encodeImage(DataMatrix p_bc, String p_sFormat, String p_sFile) {
    sFormat = p_sFormat;
    sFile = p_sFile;
    bc = p_bc;
    result = encode();
		}
	
	private boolean encode() {
    // The format is matched exactly, ignoring case. Any other name returns false. A null format
    // throws NullPointerException.
    if (sFormat.toUpperCase().compareTo("GIF")==0) return saveToGIF();
    if (sFormat.toUpperCase().compareTo("JPEG")==0) return saveToJPEG();
    if (sFormat.toUpperCase().compareTo("PNG")==0) return saveToPNG();
    if (sFormat.toUpperCase().compareTo("EPS")==0) return saveToEPS();
    if (sFormat.toUpperCase().compareTo("SVG")==0) return saveToSVG();
		return false;
		}


  private boolean saveToGIF() {
	// not supported on Java 1.1
 String sVersion = System.getProperty("java.version");
     // Same test as startsWith("1.1"). An unsupported runtime returns false without writing
     // anything.
     if (sVersion.indexOf("1.1") == 0) return false;

     try {
			BufferedImage bi;
			Graphics2D g;

		 //detect the barcode size when autoSize is true
				if (bc.autoSize) {
			// The throwaway paint at 170x90 happens before getSize is read below.
			bc.setSize(170, 90); //set the default size used

      bi = new BufferedImage(100, 100, BufferedImage.TYPE_BYTE_INDEXED);
      g = bi.createGraphics();
      bc.paint(g);
      bc.invalidate();
      g.dispose();
				}

      bi = new BufferedImage(bc.getSize().width, bc.getSize().height, BufferedImage.TYPE_INT_RGB);
     g = bi.createGraphics();
     g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                 RenderingHints.VALUE_INTERPOLATION_BICUBIC);
     bc.paint(g);
     g.dispose();
	 
	 BufferedImage trimmed=trimWhiteSpace(bi);
	// Create the destination image, and copy the data
	bi = new BufferedImage(trimmed.getWidth(), trimmed.getHeight(),BufferedImage.TYPE_INT_RGB);
	g = bi.createGraphics();
	g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	g.drawImage(trimmed,0,0,null);
	g.dispose();

      File f = new File(sFile);
      // Whether the delete succeeds is ignored. FileOutputStream creates or truncates the file
      // anyway.
      f.delete();

      try (FileOutputStream fos = new FileOutputStream(f)) {
      GifEncoder encoder = new GifEncoder(bi, fos);
      encoder.encode();
      }
		}
  catch (Exception e) {
    return false;
		}
  return true;
	}
  
  private boolean saveToSVG() {

		try {
      String sSVG = bc.createSVG();

      try (BufferedWriter out = new BufferedWriter(new FileWriter(sFile))) {
      out.write(sSVG);
      }
    }
    catch (IOException e) {
			return false;
		}

    return true;
	}

  private boolean saveToEPS() {

		try {
      String sEPS = bc.createEPS();

      try (BufferedWriter out = new BufferedWriter(new FileWriter(sFile))) {
      out.write(sEPS);
      }
    }
    catch (IOException e) {
			return false;
		}

    return true;
	}


	private boolean saveToJPEG() {

		//ImageIO is not available on Java 1.1
String sVersion = System.getProperty("java.version");
 if (sVersion.startsWith("1.1")) return false;

		try {

			if (bc == null) throw new IllegalStateException("Barcode object is null");

			int w = bc.getSize().width;
			int h = bc.getSize().height;
			// A barcode with no size yet falls back to the 170x90 default, so the image
			// constructors get positive dimensions.
			if (w <= 0 || h <= 0) {
        bc.setSize(170, 90); //set the default size used
        w = 170;
				h = 90;
				}

	  BufferedImage bi;
	  Graphics2D g2;
	 //detect the barcode size when autoSize is true
	  if (bc.autoSize) {
		 // This is the 170x90 default scaled by 3. The paint below draws at 3x into a throwaway
		 // image, and the final image is sized from pWidth and pHeight afterwards.
		 bc.setSize(510, 270); //set the default size used

		  BufferedImage bi2 = new BufferedImage(510, 270, BufferedImage.TYPE_BYTE_INDEXED);
		  g2 = bi2.createGraphics();
                 g2.scale(3D,3D);
	  
				 bc.paint(g2);
	 g2.dispose();
	 
       //create the image to be used with the ImageIO
       bi = new BufferedImage(bc.pWidth, bc.pHeight, BufferedImage.TYPE_INT_RGB);
       }
	 else bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

       g2 = bi.createGraphics();
       g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BICUBIC);

   bc.paint(g2);
   g2.dispose();
   
    BufferedImage trimmed=trimWhiteSpace(bi);
	// Create the destination image, and copy the data
	bi = new BufferedImage(trimmed.getWidth(), trimmed.getHeight(),BufferedImage.TYPE_INT_RGB);
	g2 = bi.createGraphics();
	g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.drawImage(trimmed,0,0,null);
		g2.dispose();

	  File f = new File(sFile);
      if (f.exists()) f.delete();

			try (FileOutputStream fos = new FileOutputStream(f)) {

				Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
				// If there is no JPEG writer, next() throws NoSuchElementException. It is caught
				// below and the method returns false.
				ImageWriter writer = writers.next();

    ImageOutputStream ios = ImageIO.createImageOutputStream(fos);
				writer.setOutput(ios);
ImageWriteParam param = writer.getDefaultWriteParam();

     // Quality is only set when the writer supports compression. For JPEG, 1.0 asks for the
     // highest quality.
     if (param.canWriteCompressed()) {
       param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(1.0f);
      }

				try {
				writer.write(null, new IIOImage(bi, null, null),param);
				} finally {
				// The image stream is closed before the FileOutputStream, which the
				// try-with-resources closes next. This flushes the buffered bytes into the file.
				ios.close();
				writer.dispose();
				}
				}

			}
		catch(Exception evt) {
      evt.printStackTrace();
			return false;
			}

	 return true;
	}
  /**
   * Crops the image to the painted content plus a margin. The background is whatever colour the
   * top-left pixel has. If every pixel matches it, no bound moves and the whole image comes back
   * uncropped.
   */
  private BufferedImage trimWhiteSpace(BufferedImage image){
	
    int width = image.getWidth();
    int height = image.getHeight();
    int leftMargin = 0;
	int topMargin = 0;
	
				// Margins turn centimetres into pixels by multiplying by the resolution. For
				// example, 0.5 cm at resolution 38 gives 19 pixels. A negative margin leaves it at
				// 0.
				if(bc.leftMarginCM>=0)
					leftMargin=(int)((bc.leftMarginCM)*(bc.resolution)) ;
				
				if(bc.topMarginCM>=0)
					topMargin=(int)((bc.topMarginCM)*(bc.resolution)) ;

	// Get the background color of top-left pixel.
	int backgroundColor = image.getRGB(0, 0);
	// Thresh hold of variation along RGB axis for color comparison.
	int colorVariation = 15;
	boolean found = false;
    int x0 = 0, y0 = 0, x1=width-1, y1 = height - 1;

	// Determine the top padding width.
	for(int rowNumber = 0; rowNumber < height && !found; rowNumber++){
		for(int columnNumber = 0; columnNumber < width; columnNumber++){
			if(!isBackgroundColor(image.getRGB(columnNumber, rowNumber), backgroundColor, colorVariation)){
				y0 = rowNumber;
				found = true;
				break;
			}
		}
	}
	// Determine the bottom padding width.
	found = false;
	for(int rowNumber = y1; rowNumber >= 0 && !found; rowNumber--){
		for(int columnNumber = 0; columnNumber < width; columnNumber++){
			if(!isBackgroundColor(image.getRGB(columnNumber, rowNumber), backgroundColor, colorVariation)){
				y1 = rowNumber;
				found = true;
				break;
			}
		}
	}
	// Determine the left padding width.
	found = false;
	// The left and right scans only look at rows y0 to y1, so the top and bottom bounds must be
	// found first.
	for(int columnNumber = 0; columnNumber < width && !found; columnNumber++){
		for(int rowNumber = y0; rowNumber <= y1; rowNumber++){
			if(!isBackgroundColor(image.getRGB(columnNumber, rowNumber), backgroundColor, colorVariation)){
				x0 = columnNumber;
				found = true;
				break;
			}
		}
	}
	// Determine the right padding width.
	found = false;
	for(int columnNumber = x1; columnNumber >= 0 && !found; columnNumber--){
		for(int rowNumber = y0; rowNumber <= y1; rowNumber++){
			if(!isBackgroundColor(image.getRGB(columnNumber, rowNumber), backgroundColor, colorVariation)){
				x1 = columnNumber;
				found = true;
				break;
			}
		}
	}

	// Sets the minimum required value for x and y locations of top-left corner. 
	x0 = Math.max(x0-leftMargin, 0);
	// Sets maximum required x and y location of bottom-right corner of image.
	x1 = Math.min(x1+leftMargin, width-1);
	
	y0 = Math.max(y0-topMargin, 0);
	y1 = Math.min(y1+topMargin, height-1);
	
	// The bounds have already been clamped to the image, so the width and height here are always
	// at least 1.
	image = image.getSubimage(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
	
	return image;
	}
	
   /**
    * Compares only the red, green and blue bytes and ignores alpha. A channel counts as matching
    * if it is within colorRange. For example, 0xF0F0F0 differs from 0xFFFFFF by 15 per channel, so
    * it counts as background.
    */
   private boolean isBackgroundColor(int color, int backgroundColor, int colorRange){
   
	return (Math.abs(((color>>16)&0xFF)-((backgroundColor>>16)&0xFF))<=colorRange &&
  Math.abs(((color>>8)&0xFF)-((backgroundColor>>8)&0xFF))<=colorRange &&
   Math.abs((color&0xFF)-(backgroundColor&0xFF))<=colorRange);
	} 


	private boolean saveToPNG() {
		
		//ImageIO is not available on Java 1.1
        String sVersion = System.getProperty("java.version");
        if (sVersion.startsWith("1.1")) return false;

		try {

			if (bc == null) throw new IllegalStateException("Barcode object is null");

			int w = bc.getSize().width;
			int h = bc.getSize().height;
			if (w <= 0 || h <= 0) {
			  bc.setSize(170, 90); //set the default size used
			  w = 170;
			  h = 90;
				}

		BufferedImage bi;
		Graphics2D g2;
		 //detect the barcode size when autoSize is true
		if (bc.autoSize) {
		   bc.setSize(510, 270); //set the default size used

           BufferedImage bi2 = new BufferedImage(510, 270, BufferedImage.TYPE_BYTE_INDEXED);
		   g2 = bi2.createGraphics();
		   g2.scale(3D,3D);

		   bc.paint(g2);
		   g2.dispose();

	     // ARGB keeps the alpha channel in the PNG. The JPEG path uses RGB instead.
	     bi = new BufferedImage(bc.pWidth, bc.pHeight, BufferedImage.TYPE_INT_ARGB);
		}
		else bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

   g2 = bi.createGraphics();
   g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

   bc.paint(g2);
   g2.dispose();
   
  	 BufferedImage trimmed=trimWhiteSpace(bi);
	// Create the destination image, and copy the data
	bi = new BufferedImage(trimmed.getWidth(), trimmed.getHeight(),BufferedImage.TYPE_INT_ARGB);
	g2 = bi.createGraphics();
	g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.drawImage(trimmed,0,0,null);
		g2.dispose();

   		File f = new File(sFile);
	      if (f.exists()) f.delete();

	  try (FileOutputStream fos = new FileOutputStream(f)) {

               // If there is no PNG writer, next() throws, and the outer catch turns that into
               // false.
               Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png");
			   ImageWriter writer = writers.next();

		 ImageOutputStream ios = ImageIO.createImageOutputStream(fos);
			  writer.setOutput(ios);
		   ImageWriteParam param = writer.getDefaultWriteParam();

		   if (param.canWriteCompressed()) {
		   param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		   param.setCompressionQuality(1.0f);
		   }

			   try {
			   writer.write(null, new IIOImage(bi, null, null),param);
			   } finally {
			   ios.close();
			   writer.dispose();
			   }
			   }

		} catch(Exception evt) {
		  evt.printStackTrace();
		  return false;
		}

	   return true;
	}


  }
