package app.ar.classify;

/** An end of a search window on the road and the number of points moved to reach it. */
public final class SearchRange extends SegmentPos {
    int count;

    public SearchRange(int segIndex, int pointIndex, int count) {
        super(segIndex, pointIndex);
        this.count = count;
    }

    public void set(int segIndex, int pointIndex, int count) {
        set(segIndex, pointIndex);
        this.count = count;
    }
}
