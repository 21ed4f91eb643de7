package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Scales images, e.g. the session list icons to the height of a list row.
 */
public final class ImageScaler {

    /**
     * Nearest-neighbour scaling to the given height, keeping the aspect ratio. A null image or a
     * height of 0 or less gives back the input unchanged.
     */
    public static Image scaleToHeight(Image source, int height) {
        if (source == null || height <= 0) {
            return source;
        }
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        if (srcHeight == height) {
            return source;
        }
        int width = srcWidth * height / srcHeight;
        if (width <= 0) {
            width = 1;
        }
        int[] srcPixels = new int[srcWidth * srcHeight];
        source.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int srcRow = (y * srcHeight / height) * srcWidth;
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = srcPixels[srcRow + x * srcWidth / width];
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }
}
