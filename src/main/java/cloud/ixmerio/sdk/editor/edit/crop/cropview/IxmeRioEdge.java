package cloud.ixmerio.sdk.editor.edit.crop.cropview;

/**
 * The edges of the crop window, in the overlay's pixels. Shared: there is one crop window at a time.
 */
public enum IxmeRioEdge {
    LEFT, TOP, RIGHT, BOTTOM;

    private float coordinate;

    public float getCoordinate() {
        return coordinate;
    }

    void setCoordinate(float coordinate) {
        this.coordinate = coordinate;
    }
}
