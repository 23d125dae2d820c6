/*
 * Mutable record of one step and heading reading: steps, heading, distance and turning, plus
 * signal statistics, phone attitude and motion mode, stamped with the timeMs field of
 * DataInfoBase. Every value is set through the one private assign method, which both constructors
 * and copyFrom use. Two string forms print the values in a fixed order for logs.
 */
package app.ar.classify;

public final class PdrDataInfo extends DataInfoBase {
    public double autocorStepSignificance;
    public double distance;
    public double heading;
    public int motionMode;
    public double noise;
    public int phoneAttitudeChanged;
    public int phoneAttitudeIndicator;
    public boolean timedUpdate;
    public double turning;
    public double usrHeadingEst;
    public double varRawHorizontalGyr;
    public double varRawTotalAcc;
    public double steps;

    public double meanAccEast;
    public double meanAccNorth;
    public double meanTurnRateVertical;

    /**
     * Stamps the current wall-clock time, zeroes the attitude, mean-acceleration, turn-rate and
     * motion-mode fields, and sets timedUpdate to false; callers set those fields directly
     * afterwards.
     */
    public PdrDataInfo(double steps, double heading, double distance, double noise, double turning, double usrHeadingEst, double varRawTotalAcc, double varRawHorizontalGyr, double autocorStepSignificance) {
        assign(System.currentTimeMillis(), steps, heading, distance, noise, turning, usrHeadingEst, varRawTotalAcc, varRawHorizontalGyr, autocorStepSignificance, 0, 0, false, 0.0d, 0.0d, 0.0d, 0);
    }

    /**
     * Copies every value, including the original's time, instead of stamping a new one.
     */
    public PdrDataInfo(PdrDataInfo origin) {
        super();
        copyFrom(origin);
    }

    /**
     * Overwrites all seventeen values of this object in place, so an existing instance can take on
     * another's values.
     */
    public final void copyFrom(PdrDataInfo origin) {
        assign(origin.timeMs, origin.steps, origin.heading, origin.distance, origin.noise, origin.turning, origin.usrHeadingEst, origin.varRawTotalAcc, origin.varRawHorizontalGyr, origin.autocorStepSignificance, origin.phoneAttitudeIndicator, origin.phoneAttitudeChanged, origin.timedUpdate, origin.meanAccEast, origin.meanAccNorth, origin.meanTurnRateVertical, origin.motionMode);
    }

    /**
     * The parameter order differs from both the field declarations and the string forms. A new
     * field is copied only if it is added here, to copyFrom and to the first constructor's call.
     */
    private void assign(long time, double steps, double heading, double distance, double noise, double turning, double usrHeadingEst, double varRawTotalAcc, double varRawHorizontalGyr, double autocorStepSignificance, int phoneAttitudeIndicator, int phoneAttitudeChanged, boolean timedUpdate, double meanAccEast, double meanAccNorth, double meanTurnRateVertical, int motionMode) {
        this.timeMs = time;
        this.steps = steps;
        this.heading = heading;
        this.distance = distance;
        this.noise = noise;
        this.turning = turning;
        this.usrHeadingEst = usrHeadingEst;
        this.varRawTotalAcc = varRawTotalAcc;
        this.varRawHorizontalGyr = varRawHorizontalGyr;
        this.autocorStepSignificance = autocorStepSignificance;
        this.phoneAttitudeIndicator = phoneAttitudeIndicator;
        this.phoneAttitudeChanged = phoneAttitudeChanged;
        this.timedUpdate = timedUpdate;
        this.meanAccEast = meanAccEast;
        this.meanAccNorth = meanAccNorth;
        this.meanTurnRateVertical = meanTurnRateVertical;
        this.motionMode = motionMode;
    }

    /**
     * Seventeen comma-separated values: steps through usrHeadingEst, then the two attitude values
     * and timedUpdate, the two variances, autocorStepSignificance, the three means, motionMode and
     * finally timeMs. The order is set by this concatenation, not by the field declarations.
     */
    @Override
    public final String toFormattedString() {
        return "FormatedPdrDataInfo:[" + this.steps + "," + this.heading + "," + this.distance + "," + this.noise + "," + this.turning + "," + this.usrHeadingEst + "," + this.phoneAttitudeIndicator + "," + this.phoneAttitudeChanged + "," + this.timedUpdate + "," + this.varRawTotalAcc + "," + this.varRawHorizontalGyr + "," + this.autocorStepSignificance + "," + this.meanAccEast + "," + this.meanAccNorth + "," + this.meanTurnRateVertical + "," + this.motionMode + "," + this.timeMs + "]";
    }

    /**
     * Same values in the same order as toFormattedString, each labelled; several labels carry an m
     * prefix that the field names lack.
     */
    @Override
    public final String toString() {
        return "PdrDataInfo{mSteps=" + this.steps + ", mHeading=" + this.heading + ", mDistance=" + this.distance + ", mNoise=" + this.noise + ", mTurning=" + this.turning + ", mUsrHeadingEst=" + this.usrHeadingEst + ", mPhoneAttitudeIndicator=" + this.phoneAttitudeIndicator + ", mPhoneAttitudeChanged=" + this.phoneAttitudeChanged + ", mTimedUpdate=" + this.timedUpdate + ", varRawTotalAcc=" + this.varRawTotalAcc + ", varRawHorizontalGyr=" + this.varRawHorizontalGyr + ", autocorStepSignificance=" + this.autocorStepSignificance + ", meanAccEast=" + this.meanAccEast + ", meanAccNorth=" + this.meanAccNorth + ", meanTurnRateVertical=" + this.meanTurnRateVertical + ", motionMode=" + this.motionMode + ", mTimeMs=" + this.timeMs + '}';
    }
}
