/*
 * Decides whether the device is indoors or outdoors from wifi, cell, satellite, light, activity
 * and location sources. Sources arrive through dispatchSource as messages on a dedicated handler
 * thread and are stored with timestamps in a SourceStore. Light readings are written straight into
 * that store by the sensor listener. After start, a timed message recalculates every second: it
 * extracts features, scores 22 coefficient rows, then applies fixed rules (speed, light, connected
 * WLAN, vehicle activity) before falling back to the model probability or a per-source
 * probability. Each decision replaces the shared result and joins a short history, and stop
 * cancels messages and clears all of this state.
 */
package app.ar.classify;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

public class InOutDetector {
    private static final String TAG = InOutDetector.class.getSimpleName();
    private static volatile InOutDetector instance = null;
    /**
     * Lazy singleton with double-checked locking; the volatile field makes the constructed
     * instance visible to other threads, and the context is only used on the first call, so
     * contexts passed later are ignored.
     */
    public static InOutDetector getInstance(Context context) {
        if (instance == null) {
            synchronized (InOutDetector.class) {
                if (instance == null) {
                    instance = new InOutDetector(context);
                }
            }
        }
        return instance;
    }

    private Context appContext;
    /**
     * Only the application context is kept. With a null context appContext stays null, and that
     * null is what reaches WifiUtil.isConnected.
     */
    private InOutDetector(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Latest value per feature id, written both by the handler thread and by the light listener.
     */
    private SourceStore sources = new SourceStore();
    /**
     * Latest decision; each calculation builds a new event before assigning it here, so an event
     * already handed out is not modified afterwards.
     */
    private InOutEvent result = new InOutEvent();
    /**
     * Recent decisions, bounded by appendResult to at most six events.
     */
    private volatile ConcurrentLinkedQueue<InOutEvent> history = new ConcurrentLinkedQueue<>();

    /**
     * 获取最新的室内外事件
     * @return 3秒内的事件副本，否则返回默认的InOutEvent
     */
    @NonNull
    public final InOutEvent getResult() {
        // The default event has time 0, so before the first calculation the age check always fails
        // and a fresh default is returned; the clone is shallow, which is enough because every
        // field is a primitive or a String.
        try {
            // 事件超过3秒之后就作废
            if (System.currentTimeMillis() - result.time > 3000L) {
                return new InOutEvent();
            } else {
                return (InOutEvent) result.clone();
            }
        } catch (CloneNotSupportedException e) {
            Logger.logError(TAG, "", e);
            return new InOutEvent(result);
        }
    }

    /**
     * Period value passed to SensorRegistry.register for the light sensor.
     */
    private static final int LIGHT_PERIOD_US = 25000;
    private SensorRegistry.Listener sensorListener = new SensorRegistry.Listener() {
        @Override
        public final void onSensorChanged(SensorEvent event) {
            // For TYPE_LIGHT, values[0] is the illuminance in lux; it is stored as a boxed Float
            // under id 4, which the light rule later casts back, and it bypasses the handler
            // queue.
            sources.put(4, event.values[0]);
        }
    };

    /**
     * reset runs first so sources from an earlier run cannot leak into the new one; the handler
     * exists before the listener is registered, and the first calculation is queued with zero
     * delay. A failed light registration is only logged, and 0 is returned in every case.
     */
    public final int start() {
        Logger.log(Log.INFO, TAG, "startup", null);
        reset();

        HandlerThread handlerThread = HandlerThreadManager.acquire("in_out_thread");
        handler = new CalcHandler(handlerThread.getLooper());
        Logger.sendDelayed(handler, CalcHandler.MSG_TIMED_CALCULATE, 0L);

        try {
            SensorRegistry.register(Sensor.TYPE_LIGHT, LIGHT_PERIOD_US, sensorListener);
        } catch (Exception e) {
            Logger.logError(TAG, "", e);
        }

        return 0;
    }

    /**
     * The handler field is cleared early so that dispatchSource drops any source arriving during
     * shutdown; reset runs last and leaves getResult returning the default event.
     */
    public final void stop() {
        if (handler != null) {
            Logger.cancelMessages(handler);
            handler = null;
        }
        SensorRegistry.unregister(Sensor.TYPE_LIGHT, sensorListener);
        HandlerThreadManager.release("in_out_thread");
        reset();
        Logger.log(Log.INFO, TAG, "shutdown", null);
    }

    private void reset() {
        sources.entries.clear();
        result = new InOutEvent();
        history.clear();
    }

    /**
     * Maps confidence to a result: values outside [0, 1] give -1, above 0.5 give 1 (outdoor),
     * otherwise 0 (indoor). Example: 0.73 gives 1, exactly 0.5 gives 0, and -1 gives -1.
     */
    private void updateResult(InOutEvent event, double conf, String src) {
        event.result = (conf < 0 || conf > 1.0) ? -1 : ((conf > 0.5) ? 1 : 0);
        event.confidence = conf;
        event.resultSrc = src;
        event.time = System.currentTimeMillis();

        result = event;
        appendResult(event);
    }

    /**
     * The size check happens before add, so the queue holds at most six events: with six queued,
     * poll leaves five and add restores six.
     */
    private void appendResult(InOutEvent event) {
        // 只保留最近的若干事件
        if (history.size() > 5) {
            history.poll();
        }
        history.add(event);
    }



    private CalcHandler handler;
    final class CalcHandler extends Handler {
        private static final int MSG_SOURCE = 7001;
        private static final int MSG_TIMED_CALCULATE = 7002;

        InOutDetector owner;
        CalcHandler(Looper looper) {
            super(looper);
            owner = InOutDetector.this;
        }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            try {
                switch (msg.what) {
                    case MSG_SOURCE: {
                        int feature = msg.arg1;
                        // SourceStore stamps the value with the current time; ids not known to
                        // FeatureNameTable are dropped there.
                        owner.sources.put(feature, msg.obj);

                        // light updates are frequent and not logged
                        if (feature == 4) {
                            return;
                        }
                        Logger.log(Log.INFO, TAG, new StringBuilder("IO_src:").append(FeatureNameTable.nameOf(feature)).toString(), null);
                        break;
                    }
                    case MSG_TIMED_CALCULATE: {
                        // Rescheduling before calculate keeps the one-second loop alive even when
                        // calculate throws, because that exception is caught below after this line
                        // has already run.
                        sendEmptyMessageDelayed(MSG_TIMED_CALCULATE, 1000L);
                        calculate();
                        Logger.log(Log.INFO, TAG, new StringBuilder("MSG_TIMED_CALCULATE ").append(owner.result.result).append(", ").append(owner.result.confidence).append(", ").append(owner.result.resultSrc).toString(), null);
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.logError(TAG, "handle msg error", e);
            }
        }

        private void calculate() {
            // getSource returns null both for a missing source and for one that fails its validity
            // check, so each of these may be null; the casts assume the types sent through
            // dispatchSource.
            ArrayList wifiScans = (ArrayList) owner.getSource(1);
            ArrayList cellScans = (ArrayList) owner.getSource(2);
            GpsStatus gpsSvs = (GpsStatus) owner.getSource(5);
            // GnssStatus exists only from API 24, so older devices always pass null here.
            GnssStatus gnssSvs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? (GnssStatus) owner.getSource(7) : null;
            ArData2 ar = (ArData2) owner.getSource(6);
            Location loc = (Location) owner.getSource(8);
            Integer movingStatus = ar == null ? null : ar.getType();

            // The feature vector must hold at least 16 values, since index 15 is read below.
            double[] v = InOutFeatureExtractor.extractFeatures((Collection) owner.getSource(3),
                    gnssSvs, gpsSvs, wifiScans, cellScans, movingStatus, loc);
            // probability from various feature combinations
            double[] allProbs = new double[25];
            // Each coefficient row has the same length as the feature row with the same index, and
            // both tables have 22 rows.
            double[][] coefs = {
                    {-9.17207697252,0.636685487737,4.67151737515,-3.4163739772},
                    {-8.28499433305,0.437547053737,4.9551474744,5.48380211155,0.571805551082},
                    {-10.8820075579,0.190566752167,3.57610301472,0.486164782966,-3.08111621919},
                    {-8.97748658899,-0.000815278986647,4.08452776612,5.17970822687,0.455014193476,0.575793426578},
                    {23.770676448,0.0924863409986,-3.70386534974},
                    {-7.75345227083,0.243770833981,-4.67884819274,4.76246898644,-2.54669734382},
                    {-0.721056501388,0.241969597297,-4.85802774201,3.83006178781,-2.66192727849},
                    {15.3531328816,0.0851027342191,0.0402955261533,-3.77802353101},
                    {-9.90021646075,0.252272473134,-5.17071821746,3.08010097006,0.0585785535793,-2.68022605019},
                    {-3.71496466963,0.26738418509,-5.72971733889,2.20143585378,0.0682075762409,-2.8381830223},
                    {-3.21772340775,0.372448630111,2.65218761799,23.346710229,0.0908584124778,-5.59769263222},
                    {-2.71881005596,0.389543207023,3.55810084943,-7.96943387098,0.243611867487,-4.75602550917,4.7328527671,-5.04915710444},
                    {-3.90455706863,0.817927320561,3.7048990082,-0.640182034354,0.243834431495,-5.00565964901,3.77722752894,-5.46010255198},
                    {-1.78736679283,0.209787623389,3.53116494676,4.45486536783,22.902738828,0.0872156787669,-2.62956000373},
                    {-1.52568916133,0.290092566535,4.0465869741,4.58243854677,-7.80884355523,0.241907157765,-4.59058653311,4.49616133773,-1.87257856088},
                    {-2.54823099734,0.669338944964,4.13419497773,4.82901729177,-1.06355405688,0.242078341171,-4.79820732728,3.64352061656,-2.03782259501},
                    {-1.10442958221,0.168678200298,2.29342355969,0.288005238084,21.6386891902,0.115435944973,-6.05634486898},
                    {-1.74551239604,0.213979296648,2.79675092629,0.375819566997,-3.23728003874,0.262923127862,-5.13163670848,3.77723745582,-5.07971503352},
                    {-3.13051621645,0.347400229548,2.90639590066,0.366058709238,3.6190915444,0.286515431041,-6.24260016919,2.89981207919,-5.08517193926},
                    {-0.54676125194,0.034706736218,3.13616043588,4.13704296797,0.188230322999,21.6836134357,0.107222328785,-3.15080050586},
                    {-0.600886182336,0.135923557898,3.38549789117,4.35518791278,0.309602439102,-3.13636610913,0.257379256577,-4.93642878761,3.6449031973,-2.06386407472},
                    {-1.80321394332,0.287061895687,3.38501166698,3.95911174303,0.300180386329,3.18158269101,0.278286014972,-5.94236577552,2.86037067771,-2.30418869134}

            };
            // Rows combine the base group v[10..12] (optionally with v[13], v[14] or both) with
            // one of the groups v[0..1], v[2..5] or v[6..9], some of them with v[15]; rows 4 to 9
            // leave out the base group. Each row ends in a constant 1.
            double[][] features = {
                    {v[10],v[11],v[12],1},
                    {v[10],v[11],v[12],v[13],1},
                    {v[10],v[11],v[12],v[14],1},
                    {v[10],v[11],v[12],v[13],v[14],1},

                    {v[0],v[1],1},
                    {v[2],v[3],v[4],v[5],1},
                    {v[6],v[7],v[8],v[9],1},
                    {v[0],v[1],v[15],1},
                    {v[2],v[3],v[4],v[5],v[15],1},
                    {v[6],v[7],v[8],v[9],v[15],1},

                    {v[10],v[11],v[12],v[0],v[1],1},
                    {v[10],v[11],v[12],v[2],v[3],v[4],v[5],1},
                    {v[10],v[11],v[12],v[6],v[7],v[8],v[9],1},
                    {v[10],v[11],v[12],v[13],v[0],v[1],1},
                    {v[10],v[11],v[12],v[13],v[2],v[3],v[4],v[5],1},
                    {v[10],v[11],v[12],v[13],v[6],v[7],v[8],v[9],1},

                    {v[10],v[11],v[12],v[14],v[0],v[1],1},
                    {v[10],v[11],v[12],v[14],v[2],v[3],v[4],v[5],1},
                    {v[10],v[11],v[12],v[14],v[6],v[7],v[8],v[9],1},

                    {v[10],v[11],v[12],v[13],v[14],v[0],v[1],1},
                    {v[10],v[11],v[12],v[13],v[14],v[2],v[3],v[4],v[5],1},
                    {v[10],v[11],v[12],v[13],v[14],v[6],v[7],v[8],v[9],1},

            };
            // Counts rows whose likelihood came back as Double.MAX_VALUE, the value this code
            // treats as "no usable result".
            int invalidCount = 0;

            // calculate probabilities of different feature sets
            for(int i=0;i<22;i++){
                allProbs[i] = Logger.likelihood(features[i], coefs[i]);
                if (allProbs[i] == Double.MAX_VALUE) {
                    ++invalidCount;
                }
            }
            if (Logger.isEnabled()) {
                Logger.log(Log.INFO, "InOutMathUtils", new StringBuilder("allProbs:").append(Arrays.toString(allProbs)).toString(), null);
            }

            // Normalization runs only when at most 12 of the 22 rows are unusable; slot 24 is then
            // set to 1.0, while slots 22 and 23 are never written and stay 0.
            if (invalidCount <= 12) {
                Logger.normalize(allProbs);
                allProbs[24] = 1.0;
            }

            // A MAX_VALUE maximum is turned into -1, which later steers the code past the model
            // branch into the per-source fallback.
            double prob = Logger.maxProb(allProbs);

            if (prob == Double.MAX_VALUE) {
                prob = -1;
            }

            DecimalFormat df = new DecimalFormat("0.000");
            //  use new instance to avoid modify old results
            InOutEvent event = new InOutEvent();
            // Slot 5 is the row built from v[2..5]; an unusable value is stored as -1 on the
            // event.
            if (allProbs[5] == Double.MAX_VALUE) {
                allProbs[5] = -1;
            }
            event.gnssProb = allProbs[5];

            String gnssProbStr = df.format(allProbs[5]);

            SourceEntry locationEntry;
            // Stays true when one of the rule branches below decides; only the final else clears
            // it.
            boolean handled = true;

            // 速度大于一定值，直接判为室外
            if ((locationEntry = owner.sources.get(8)) != null && ((Location) locationEntry.value).getSpeed() > 3.5) {
                // Rule branches set result directly instead of calling updateResult, so result is
                // fixed while confidence is the model probability, which may be -1.
                event.result = 1;
                event.confidence = prob;
                event.resultSrc = "speed";
                event.time = System.currentTimeMillis();
                owner.result = event;
                owner.appendResult(event);

                Logger.log(Log.INFO, TAG, new StringBuilder("IO:").append("speed,").append(owner.result.result).append(",").append(df.format(owner.result.confidence)).append(",").append(gnssProbStr).toString(), null);
            } else {
                SourceEntry lightEntry;
                // 光感大于一定值，直接判为室外
                if ((lightEntry = owner.sources.get(4)) != null && (Float) lightEntry.value > 5000) {
                    event.result = 1;
                    event.confidence = prob;
                    event.resultSrc = "light";
                    event.time = System.currentTimeMillis();
                    owner.result = event;
                    owner.appendResult(event);

                    Logger.log(Log.INFO, TAG, new StringBuilder("IO:").append("light,").append(owner.result.result).append(",").append(df.format(owner.result.confidence)).append(",").append(gnssProbStr).toString(), null);
                } else if (WifiUtil.isConnected(appContext)) {
                    // 连接无线网络，直接判为室内
                    event.result = 0;
                    event.confidence = prob;
                    event.resultSrc = "wlan";
                    event.time = System.currentTimeMillis();
                    owner.result = event;
                    owner.appendResult(event);

                    Logger.log(Log.INFO, TAG, new StringBuilder("IO:").append("wlan,").append(owner.result.result).append(",").append(df.format(owner.result.confidence)).append(",").append(gnssProbStr).toString(), null);
                } else {
                    // AR.type为Vehicle且条件概率很高，判为室外
                    if (locationEntry != null && ar != null && ar.getType() == 3
                            && ar.getConfidence() > 0.9) {
                        event.result = 1;
                        event.confidence = prob;
                        event.resultSrc = "vehicle";
                        event.time = System.currentTimeMillis();
                        owner.result = event;
                        owner.appendResult(event);

                        Logger.log(Log.INFO, TAG, new StringBuilder("IO:").append("vehicle,").append(owner.result.result).append(",").append(df.format(owner.result.confidence)).append(",").append(gnssProbStr).toString(), null);
                    } else {
                        handled = false;
                    }
                }
            }

            if (handled) {
                return;
            }

            // A usable model probability wins over every per-source fallback, and the log line
            // lists all 25 slots.
            if (prob != -1d) {
                owner.updateResult(event, prob, "model");
                StringBuilder builder = new StringBuilder();
                builder.append("[");
                for (int i = 0; i < 25; i++) {
                    builder.append(df.format(allProbs[i])).append(',');
                }
                builder.deleteCharAt(builder.length() - 1).append("]");
                Logger.log(Log.INFO, TAG, new StringBuilder("IO:model,").append(owner.result.result).append(",").append(df.format(owner.result.confidence)).append(",").append(builder.toString()).toString(), null);
                return;
            }

            // fall back to the probability of the best available source combination
            if (owner.hasSource(7)) {
                owner.updateResult(event, allProbs[5], FeatureNameTable.nameOf(7));
            } else if (owner.hasSource(3)) {
                owner.updateResult(event, allProbs[4], FeatureNameTable.nameOf(3));
            } else if (owner.hasSource(5)) {
                owner.updateResult(event, allProbs[6], FeatureNameTable.nameOf(5));
            } else if (owner.hasSource(2) && owner.hasSource(1) && owner.hasSource(6)) {
                owner.updateResult(event, allProbs[3], "W&C&A");
            } else if (owner.hasSource(2) && owner.hasSource(1)) {
                owner.updateResult(event, allProbs[1], "Wf&C");
            } else if (owner.hasSource(1) && owner.hasSource(6)) {
                owner.updateResult(event, allProbs[2], "Wf&Ar");
            } else if (owner.hasSource(1)) {
                owner.updateResult(event, allProbs[0], "Wf");
            } else {
                // With no valid source, the result is unknown, with confidence -1 and label "un".
                owner.updateResult(event, -1.0, "un");
            }

            Logger.log(Log.INFO, TAG, new StringBuilder("IO:").append(owner.result.resultSrc).append(",").append(owner.result.result).append(",").append(df.format(owner.result.confidence)).toString(), null);
        }
    }

    /**
     * Sources are dropped silently when no handler exists (before start or after stop); storing
     * happens later, on the handler thread.
     */
    public final void dispatchSource(int feature, Object source) {
        CalcHandler h = handler;
        if (h != null) {
            Message message = h.obtainMessage();
            message.what = CalcHandler.MSG_SOURCE;
            message.arg1 = feature;
            message.obj = source;

            Logger.sendMessageDelayed(h, message, 0L);
        }
    }

    // source ids: 1 wifi, 2 cell, 4 light, 5 GpsStatus, 6 AR, 7 GnssStatus, 8 location
    private boolean hasSource(int feature) {
        return getSource(feature) != null;
    }

    /**
     * Returns null both for an absent entry and for one that fails its feature-specific validity
     * check.
     */
    private Object getSource(int feature) {
        SourceEntry entry = sources.get(feature);
        return entry == null ? null : entry.value;
    }
}
