// Replacement for the removed JDK API com.sun.image.codec.jpeg: only what 002_datamatrix calls.
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
    float quality = 0.75f;

    // ImageIO's JPEG writer writes baseline JPEG, as forceBaseline asks.
    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }
}
