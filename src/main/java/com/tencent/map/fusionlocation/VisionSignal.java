/*
 * Carries one camera lane-line reading from the app to the engine: a time stamp and a UTC time,
 * and for each side the lane number with its quality, a line count and an array of LocLine. The
 * outer fields are final and are set once by the constructor, and the getters only read them.
 */
package com.tencent.map.fusionlocation;

/**
 * Lane-line signal from a camera: lane numbers and line counts on each side, with their lines.
 */
public class VisionSignal {
    private final long timeStamp;
    private final long utc;
    private final int leftLaneNum;
    private final float leftLaneNumQuality;
    private final int leftLineCnt;
    private final int rightLaneNum;
    private final float rightLaneNumQuality;
    private final int rightLineCnt;
    /**
     * Both arrays are kept as the references passed in, not copied, so a caller that changes an
     * array after construction also changes this signal.
     */
    private final LocLine[] leftLines;
    private final LocLine[] rightLines;

    /**
     * Arguments are positional and each side repeats the same int, float, int, array types, so
     * swapped left and right values still compile.
     */
    public VisionSignal(long timeStamp, long utc, int leftLaneNum, float leftLaneNumQuality,
                        int leftLineCnt, int rightLaneNum, float rightLaneNumQuality,
                        int rightLineCnt, LocLine[] leftLines, LocLine[] rightLines) {
        this.timeStamp = timeStamp;
        this.utc = utc;
        this.leftLaneNum = leftLaneNum;
        this.leftLaneNumQuality = leftLaneNumQuality;
        this.leftLineCnt = leftLineCnt;
        this.rightLaneNum = rightLaneNum;
        this.rightLaneNumQuality = rightLaneNumQuality;
        this.rightLineCnt = rightLineCnt;
        this.leftLines = leftLines;
        this.rightLines = rightLines;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public long getUtc() {
        return utc;
    }

    public int getLeftLaneNum() {
        return leftLaneNum;
    }

    public float getLeftLaneNumQuality() {
        return leftLaneNumQuality;
    }

    public int getLeftLineCnt() {
        return leftLineCnt;
    }

    public int getRightLaneNum() {
        return rightLaneNum;
    }

    public float getRightLaneNumQuality() {
        return rightLaneNumQuality;
    }

    public int getRightLineCnt() {
        return rightLineCnt;
    }

    public LocLine[] getLeftLines() {
        return leftLines;
    }

    public LocLine[] getRightLines() {
        return rightLines;
    }

    /**
     * One lane line: qualities, width, type and colour codes, and its curve coefficients c.
     */
    public static class LocLine {
        public float geometryQuality;
        public float typeQuality;
        public float width;
        public int type;
        public int color;
        /**
         * Unlike the outer class, LocLine's fields are public and mutable, and c may hold any
         * number of coefficients.
         */
        public double[] c;
    }
}
