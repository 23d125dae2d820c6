/*
 * Detects floor changes from filtered pressure through one tracked level, floorPressure plus
 * envelope, which every processed step moves to the newest pressure: a step of 0.015 or more goes
 * to floorPressure, a smaller one to envelope. Method 1 fires on a lasting excess of rising over
 * falling steps once the level is 2.0 in height from referencePressure. Method 2 fires after the
 * level settles, when fast steps have moved floorPressure that far or are imbalanced by 5.
 * judgeFloorNum turns a height into whole floors, and confirmFloorChange rebaselines and notifies.
 */
package app.ar.classify;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

public final class FloorAlgoHYFI extends AbsFloorAlgo {
    private float[] pressureBuffer = new float[5];
    private int bufferIndex = 0;

    private float floorPressure;
    private float referencePressure;
    private float envelope;

    private int slowCount = 0;
    private int fastDownCount = 0;
    private int fastUpCount = 0;

    private long floorStartTime1 = 0L;
    private long floorStartTime2 = 0L;

    private long nowTime = 0L;
    private long startSensor1 = 0L;
    private long startSensor2 = 0L;
    private long nowSensor = 0L;

    private int downCount = 0;
    private int upCount = 0;
    private int oscillationCount = 0;
    private float lastDeltaP = 0.0f;

    @Override
    public final void initAlgorithm() {
        Logger.log(Log.INFO, "#FLOOR#FloorAlgoHYFI", "initAlgorithm()", null);
        Arrays.fill(pressureBuffer, 0.0f);
        bufferIndex = 0;
        floorPressure = Float.NaN;
        envelope = Float.NaN;
        fastUpCount = fastDownCount = slowCount = 0;
    }

    @Override
    protected final void processPressure(float pressure) {
        // Five samples fill the buffer, the sixth is processed and the index wraps to 0, so the
        // next five are buffered again: one sample in six reaches detection, and the buffer holds
        // the five before it.
        if (bufferIndex < pressureBuffer.length) {
            pressureBuffer[bufferIndex++] = pressure;
            return;
        }

        bufferIndex %= pressureBuffer.length;

        // initAlgorithm leaves these NaN, so the first processed sample seeds them from the
        // buffer mean.
        if (Float.isNaN(floorPressure) || Float.isNaN(envelope)) {
            resetMethod1();
            resetFloorPressure();
            floorHeight = 3.2F;
        }

        float deltaP = pressure - (floorPressure + envelope);
        if (Logger.isLogEnabled()) {
            Logger.log(Log.INFO, "#FLOOR#FloorAlgoHYFI",
                    String.format(Locale.ENGLISH, "floorTransitionDetect,deltaP=%.4f,deltaH=%.4f",
                            deltaP, heightDifference(pressure, floorPressure + envelope)), null);
        }

        // oscillationCount is the length of the current run of same-signed steps; a sign change
        // restarts it at 0, and a zero step breaks the run without being counted.
        if (deltaP > 0) {
            upCount++;
            if (lastDeltaP > 0) {
                oscillationCount++;
            } else {
                oscillationCount = 0;
            }
        } else if (deltaP < 0) {
            downCount++;
            if (lastDeltaP < 0) {
                oscillationCount++;
            } else {
                oscillationCount = 0;
            }
        }
        lastDeltaP = deltaP;

        int method1Delta = upCount - downCount;
        float method1Height = heightDifference(floorPressure + envelope, referencePressure);

        // Method 1 restarts when rises and falls balance, or when both reach 10 but differ by
        // under 5 or the level is within 0.5 in height of the reference.
        if (method1Delta == 0 || (upCount >= 10 && downCount >= 10
                && (Math.abs(method1Delta) < 5 || Math.abs(method1Height) <= 0.5f))) {
            resetMethod1();
        }

        // After 5 same-signed steps in a row the balanced part is dropped: up 12 and down 4 become
        // 8 and 0.
        if (oscillationCount >= 5 && (upCount >= 10 || downCount >= 10)) {
            int cancel = Math.min(upCount, downCount);
            upCount -= cancel;
            downCount -= cancel;
        }

        // Needs 15 more steps one way with at least 3 the other, e.g. up 18 and down 3; a reset or
        // cancellation above that zeroes the smaller count blocks it.
        if ((method1Delta >= 15 && downCount >= 3) || (method1Delta <= -15 && upCount >= 3)) {
            if (Math.abs(method1Height) >= 2.0f) {
                confirmFloorChange(1, method1Height);
            }
        }

        if (Math.abs(deltaP) >= 0.015f) {
            // A fast step after a settled stretch marks where method 2's change begins;
            // floorPressure thereby gathers only fast steps since the last rebaseline.
            if (slowCount >= 2) {
                floorStartTime2 = lastSystemTime;
                startSensor2 = lastSensorTime;
            }
            floorPressure += deltaP;
            slowCount = 0;
            if (deltaP > 0) {
                fastUpCount++;
            } else {
                fastDownCount++;
            }
        } else {
            envelope += deltaP;
            slowCount++;
        }

        if (Logger.isLogEnabled()) {
            Logger.log(Log.INFO, "#FLOOR#FloorAlgoHYFI",
                    String.format(Locale.ENGLISH,
                            "Alog02,1,deltaP=%.2f,CntSlow=%d,preEnv=%.2f,preFloor=%.2f,fastConUpCnt=%d,fastConDnCnt=%d",
                            deltaP, slowCount, envelope, floorPressure, fastDownCount, fastUpCount), null);
        }

        // Two slow steps in a row count as settled, so method 2 judges the change now.
        if (slowCount >= 2) {
            float method2Height = heightDifference(floorPressure, referencePressure);
            int stairDelta = Math.abs(fastUpCount - fastDownCount);

            if (Logger.isLogEnabled()) {
                Logger.log(Log.INFO, "#FLOOR#FloorAlgoHYFI",
                        String.format(Locale.ENGLISH, "Alog02,2,deltaH=%.2f,deltaCnt=%d", method2Height, stairDelta), null);
            }

            if (Math.abs(method2Height) >= 2.0f || stairDelta >= 5) {
                confirmFloorChange(2, method2Height);
                fastUpCount = fastDownCount = 0;
            }

            // resetFloorPressure zeroes slowCount, so each run of ten settled steps rebaselines
            // once.
            if (slowCount == 10) {
                resetFloorPressure();
            }

            int balance = Math.min(fastDownCount, fastUpCount);
            fastDownCount -= balance;
            fastUpCount -= balance;
        }
    }

    private void confirmFloorChange(int method, float heightDiff) {
        int floors = judgeFloorNum(heightDiff);
        // A height under one floor leaves all baselines and counters untouched.
        if (floors == 0) {
            return;
        }

        nowTime = lastSystemTime;
        nowSensor = lastSensorTime;
        FloorChangeEvent event = null;

        // The event spans from the firing method's start and is built only if that start is at
        // most 600000 system-time units back; both methods rebaseline either way.
        if (method == 1 && nowTime - floorStartTime1 <= 10L * 60L * 1000L) {
            event = new FloorChangeEvent(floors, heightDiff, floorStartTime1, nowTime, startSensor1, nowSensor);
        } else if (method == 2 && nowTime - floorStartTime2 <= 10L * 60L * 1000L) {
            event = new FloorChangeEvent(floors, heightDiff, floorStartTime2, nowTime, startSensor2, nowSensor);
        }

        resetFloorPressure();
        resetMethod1();

        if (event != null) {
            if (Logger.isLogEnabled()) {
                Logger.log(Log.INFO, "#FLOOR#FloorAlgoHYFI", "floorChangeDetected:method=" + method + "," + event.toString(), null);
            }
            notifyFloorChange(event);
        }
    }

    private void resetMethod1() {
        Logger.log(Log.INFO, "#FLOOR#FloorAlgoHYFI", "initMethod1()", null);
        oscillationCount = 0;
        downCount = upCount = 0;
        startSensor1 = lastSensorTime;
        floorStartTime1 = lastSystemTime;
    }

    /**
     * Re-anchors the level and referencePressure on the mean of the five buffered samples, so
     * later heights count from there.
     */
    private void resetFloorPressure() {
        floorPressure = average(pressureBuffer);
        referencePressure = floorPressure;
        fastUpCount = fastDownCount = slowCount = 0;
        envelope = 0.0f;
        startSensor2 = lastSensorTime;
        floorStartTime2 = lastSystemTime;
        if (Logger.isLogEnabled()) {
            Logger.log(Log.INFO, "#FLOOR#FloorAlgoHYFI",
                    String.format(Locale.ENGLISH, "resetFloorPressure,%.2f", floorPressure), null);
        }
    }

    private float floorHeight = 3.2f;
    private long lastJudgeTime = 0L;

    private int judgeFloorNum(float heightDiff) {
        // Sensor time is in nanoseconds per the 20-second gap test, so this is 600 s without a
        // judged change, after which the floor height returns to 3.2.
        if (lastSensorTime - lastJudgeTime >= 600000L * 1000L * 1000L) {
            floorHeight = 3.2F;
            lastJudgeTime = lastSensorTime;
        }

        float estimatedFloorHeight = floorHeight;
        int sign = heightDiff > 0 ? 1 : -1;
        float abs = Math.abs(heightDiff);
        // Rounds down unless the remainder is at least 0.8 of a floor and the height at least 2.0:
        // at floorHeight 3.2, 5.8 gives 1.81 and so 2 floors, 2.7 gives 0.84 and so 1, 1.5 gives
        // 0.
        int floors = (int) Math.floor(abs / floorHeight);

        if (abs / floorHeight - floors >= 0.8f && abs >= 2.0f) {
            floors++;
        }

        if (floors == 0) {
            return 0;
        }
        // The implied floor height, clamped to [3.2, 4.0], becomes the next estimate: 3.6 over 1
        // floor keeps 3.6, while 5.8 over 2 floors gives 2.9 and so 3.2.
        float h = abs / (float) floors;
        if (h < 3.2f) {
            floorHeight = 3.2f;
        } else if (h >= 3.2f && h <= 4.0f) {
            floorHeight = h;
        } else {
            floorHeight = 4.0f;
        }

        lastJudgeTime = lastSensorTime;
        floors *= sign;

        if (Logger.isLogEnabled()) {
            Logger.log(Log.INFO, "#FLOOR#FloorAlgoHYFI",
                    String.format(Locale.ENGLISH, "judgeFloorNum,%.2f,%.2f,%.2f,%d",
                            abs, estimatedFloorHeight, floorHeight, floors), null);
        }

        return floors;
    }
}
