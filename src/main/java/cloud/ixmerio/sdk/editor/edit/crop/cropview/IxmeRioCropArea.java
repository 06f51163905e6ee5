/*
 * An immutable crop rectangle that startEncoding reads for the encoder's offset and output size.
 * The constructor checks nothing, so callers must pass a sensible rectangle.
 */
package cloud.ixmerio.sdk.editor.edit.crop.cropview;

/**
 * A crop in video pixels: its top-left corner and its size.
 */
public class IxmeRioCropArea {
    private final int left;
    private final int top;
    private final int width;
    private final int height;

    public IxmeRioCropArea(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
