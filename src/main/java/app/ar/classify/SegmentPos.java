package app.ar.classify;

/** A point on a road: segment index and point index within the segment. */
public class SegmentPos {
    int segIndex;
    int pointIndex;

    public SegmentPos(int segIndex, int pointIndex) {
        set(segIndex, pointIndex);
    }

    public void set(int segIndex, int pointIndex) {
        this.segIndex = segIndex;
        this.pointIndex = pointIndex;
    }

    public void set(SegmentPos other) {
        set(other.segIndex, other.pointIndex);
    }
}
