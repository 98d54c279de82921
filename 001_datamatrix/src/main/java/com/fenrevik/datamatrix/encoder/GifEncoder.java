package com.fenrevik.datamatrix.encoder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image to a stream as a GIF, through the JDK's own GIF writer.
 */
public class GifEncoder {
  BufferedImage image;
  OutputStream out;

  public GifEncoder(BufferedImage p_image, OutputStream p_out) {
    image = p_image;
    out = p_out;
  }

  public void encode() throws IOException {
    ImageIO.write(image, "gif", out);
  }
}
