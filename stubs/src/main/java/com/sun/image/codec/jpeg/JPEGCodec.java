// Replacement for the removed JDK API com.sun.image.codec.jpeg: only what 002_datamatrix calls.
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {
    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new JPEGImageEncoder(out);
    }
}
