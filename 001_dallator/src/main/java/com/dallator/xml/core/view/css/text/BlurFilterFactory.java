package com.dallator.xml.core.view.css.text;

import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * The <code>BlurFilterFactory</code> creates and caches horizontal and
 * vertical Gaussian blur filters.
 *
 */
public final class BlurFilterFactory {
  /**
   * Create a horizontal blur op.
   * @param radius The desired radius of the blur
   * @return A horizontal blur filter
   */
  public ConvolveOp createHBlurFilter(int radius) {
    // One filter is cached per direction and rebuilt only when the radius changes. A null filter
    // forces the first build, even for radius 0.
    if (radius != hRadius || hFilter == null) {
      this.hRadius = radius;
      hFilter = createBlurOp(radius, false);
    }
    return hFilter;
  }

  
  /**
   * Create a vertical blur op.
   * @param radius The desired radius of the blur
   * @return A vertical blur filter
   */
  public ConvolveOp createVBlurFilter(int radius) {
    if (radius != vRadius || vFilter == null) {
      this.vRadius = radius;
      vFilter = createBlurOp(radius, true);
    }
    return vFilter;
  }
  
  private ConvolveOp createBlurOp(int radius, boolean vertical) {
    // Integer division: radius 5 gives sigma 2, and radius 1 gives 0, which is raised to 1.
    float sigma = Math.max(1, radius / 2);
    float vVar = 2 * sigma * sigma;
    float sqrtVSPi = (float) Math.sqrt(vVar * Math.PI);

    int size = 2 * radius + 1;
    float[] data = new float[size];

    float sum = 0;
    for (int i = -radius; i <= radius; i++) {
      int xx = i + radius;
      data[xx] = (float) Math.exp(-(i * i) / vVar) / sqrtVSPi;
      sum   += data[xx];
    }

    // Normalizing to a sum of 1 keeps brightness. Example: radius 2 has the weights 0.135, 0.607,
    // 1, 0.607 and 0.135, so the center becomes about 0.40. Radius 0 yields the single weight 1.
    for (int i = 0; i < data.length; i++) {
      data[i] = data[i] / sum;
    }
    Kernel kernel = vertical ? new Kernel(1, size, data) : new Kernel(size, 1, data);
    // With EDGE_NO_OP, pixels within radius of the image border are copied unblurred.
    return new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
  }
  
  private ConvolveOp hFilter;
  private int hRadius;
  private int vRadius; 
  private ConvolveOp vFilter;
}
