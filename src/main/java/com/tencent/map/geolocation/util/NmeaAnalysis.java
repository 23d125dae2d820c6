/*
 * Parses single NMEA sentences into per-system summaries for GPS, GLONASS, Galileo and Beidou. The
 * public processNmeaData checks the sentence header, maps the talker prefix to a system and the
 * three-letter sentence code to GSA, GSV or RMC, and then calls the private overload. That
 * overload updates one SatelliteSystem record in a shared map. GSA sets the dilution values and
 * the used count, GSV sets the visible count and recomputes the total across all four systems, and
 * RMC sets availability. Results are read through getSatelliteSystem and
 * getTotalVisibleSatelliteNum on the singleton.
 */
package com.tencent.map.geolocation.util;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public class NmeaAnalysis {
    private static final String TAG = "NmeaAnalysis";

    public static final int SYSTEM_GPS = 0;
    public static final int SYSTEM_GLONASS = 1;
    public static final int SYSTEM_GALILEO = 2;//GALILEO
    public static final int SYSTEM_BEIDOU = 3;//北斗
    public static final int PROTOCOL_GSA = 0;
    public static final int PROTOCOL_GSV = 1;
    public static final int PROTOCOL_RMC = 2;

    /**
     * Latest values parsed for one system. The setters are private, so only the enclosing
     * NmeaAnalysis can change them, and callers holding the object returned by getSatelliteSystem
     * see each new parse through the getters.
     */
    public abstract static class SatelliteSystem {
        public int SYSTEM;

        private int visibleNum;                 //可见卫星数量
        private int usedNum;                    //定位可用卫星数量
        private float pdop;                     //位置精度因子
        private float hdop;                     //水平精度因子
        private float vdop;                     //垂直精度因子
        /**
         * Set from the RMC status field: 1 for "A" and 0 for "V". It stays at its default of 0
         * until an RMC sentence for this system is parsed.
         */
        private int isAvailable;                //数据可用性        //1-可用；0-不可用

        public int getVisibleNum() {
            return visibleNum;
        }

        private void setVisibleNum(int visibleNum) {
            this.visibleNum = visibleNum;
        }

        public int getUsedNum() {
            return usedNum;
        }

        private void setUsedNum(int usedNum) {
            this.usedNum = usedNum;
        }

        public float getPdop() {
            return pdop;
        }

        private void setPdop(float pdop) {
            this.pdop = pdop;
        }

        public float getHdop() {
            return hdop;
        }

        private void setHdop(float hdop) {
            this.hdop = hdop;
        }

        public float getVdop() {
            return vdop;
        }

        private void setVdop(float vdop) {
            this.vdop = vdop;
        }

        public int getIsAvailable() {
            return isAvailable;
        }

        private void setIsAvailable(int isAvailable) {
            this.isAvailable = isAvailable;
        }

        @Override
        public String toString() {
            return "SatelliteSystem{" +
                    "SYSTEM=" + SYSTEM +
                    ", visibleNum=" + visibleNum +
                    ", usedNum=" + usedNum +
                    ", pdop=" + pdop +
                    ", hdop=" + hdop +
                    ", vdop=" + vdop +
                    ", isAvailable=" + isAvailable +
                    '}';
        }
    }

    static final class GpsSatelliteSystem extends SatelliteSystem {
        public GpsSatelliteSystem() {
            super();
            super.SYSTEM = SYSTEM_GPS;
        }
    }

    static final class GlonassSatelliteSystem extends SatelliteSystem {
        public GlonassSatelliteSystem() {
            super();
            super.SYSTEM = SYSTEM_GLONASS;
        }
    }

    static final class GalileoSatelliteSystem extends SatelliteSystem {
        public GalileoSatelliteSystem() {
            super();
            super.SYSTEM = SYSTEM_GALILEO;
        }
    }

    static final class BeidouSatelliteSystem extends SatelliteSystem {
        public BeidouSatelliteSystem() {
            super();
            super.SYSTEM = SYSTEM_BEIDOU;
        }
    }

    private static volatile NmeaAnalysis mNmeaAnalysis = null;
    /**
     * Static, but filled by the private constructor, so it holds the four system records only
     * after getInstance has created the singleton.
     */
    private static volatile Map<Integer, SatelliteSystem> mSatelliteSystems = null;
    /**
     * Sum of the last GSV visible counts of all four systems. It is volatile so that its
     * unsynchronized getter reads the newest sum.
     */
    private volatile int mTotalVisibleSatelliteNum = 0;

    private NmeaAnalysis() {
        super();
        mSatelliteSystems = new HashMap<>();
        mSatelliteSystems.put(SYSTEM_GPS, new GpsSatelliteSystem());
        mSatelliteSystems.put(SYSTEM_GLONASS, new GlonassSatelliteSystem());
        mSatelliteSystems.put(SYSTEM_GALILEO, new GalileoSatelliteSystem());
        mSatelliteSystems.put(SYSTEM_BEIDOU, new BeidouSatelliteSystem());
    }

    /**
     * Double-checked lazy creation. The volatile field makes sure other threads only see the
     * instance after its map is filled.
     */
    public static NmeaAnalysis getInstance() {
        if (mNmeaAnalysis == null) {
            synchronized (NmeaAnalysis.class) {
                if (mNmeaAnalysis == null) {
                    mNmeaAnalysis = new NmeaAnalysis();
                }
            }
        }
        return mNmeaAnalysis;
    }

    /**
     * 获取对应卫星系统的具体信息
     *
     * @param SystemType 各卫星常量定义
     * @return SatelliteSystem
     */
    public synchronized SatelliteSystem getSatelliteSystem(int SystemType) {
        return mSatelliteSystems.get(SystemType);
    }

    @SuppressLint("DefaultLocale")
    public synchronized boolean processNmeaData(String nmeaData) {
        if ((nmeaData == null) || (nmeaData.length() < 7)) {
            return false;
        }

        //语句标识之后应当是','
        char c = nmeaData.charAt(6);
        if (c != ',') {
            return false;
        }

        //确定系统类型
        int SystemType = -1;
        String sys = nmeaData.substring(0, 3);
        switch (sys.toUpperCase()) {
            case "$GP"://GPS
                SystemType = SYSTEM_GPS;
                break;
            case "$GL"://GLONASS
                SystemType = SYSTEM_GLONASS;
                break;
            case "$GA"://GALILEO
                SystemType = SYSTEM_GALILEO;
                break;
            case "$BD"://北斗
                SystemType = SYSTEM_BEIDOU;
                break;
            default:
                return false;
        }

        //确定协议类型
        int protocolType = -1;
        String str = nmeaData.substring(3, 6);
        switch (str.toUpperCase()) {
            case "GSA":
                protocolType = PROTOCOL_GSA;
                break;
            case "GSV":
                protocolType = PROTOCOL_GSV;
                break;
            case "RMC":
                protocolType = PROTOCOL_RMC;
                break;
            default:

                return false;
        }

        return processNmeaData(nmeaData, SystemType, protocolType);
    }

    /**
     * Any runtime failure, such as a missing field or a non-numeric count, is caught and turned
     * into false. The record keeps whatever values were set before the failure.
     */
    private synchronized boolean processNmeaData(String nmeaData, int SystemType, int protocolType) {
        try {
            //逗号分隔字段
            String[] strs = nmeaData.split(",");
            //卫星数量
            int numSatellite;
            switch (protocolType) {
                case PROTOCOL_GSA:
                    int length = strs.length;
                    // The last field must carry the '*' checksum marker. The three fields before
                    // it are read as PDOP, HDOP and VDOP, and the fields from index 3 up to
                    // length-5 are the satellite slots.
                    if (!strs[length - 1].contains("*")) {
                        return false;
                    }

                    //精度因子
                    try {
                        float pdop = Float.parseFloat(strs[length - 4]);      //位置精度因子
                        float hdop = Float.parseFloat(strs[length - 3]);      //水平精度因子
                        float vdop = Float.parseFloat(strs[length - 2]);      //垂直精度因子
                        mSatelliteSystems.get(SystemType).setPdop(pdop);
                        mSatelliteSystems.get(SystemType).setHdop(hdop);
                        mSatelliteSystems.get(SystemType).setVdop(vdop);
                    } catch (NumberFormatException e) {
                        return false;
                    }

                    //使用卫星数量
                    int nums = 0;
                    // Example: "$GPGSA,A,3,01,02,,,,,,,,,,,2.5,1.3,2.1,1*3F" splits into 19
                    // fields. Indices 15 to 17 give PDOP 2.5, HDOP 1.3 and VDOP 2.1, and the
                    // non-empty slots in indices 3 to 14 are "01" and "02", so the used count is
                    // 2.
                    for (int i = 3; i <= length - 5; ++i) {
                        if (strs[i].length() > 0) {
                            ++nums;
                        }
                    }
                    numSatellite = nums;

                    if (numSatellite >= 0) {
                        mSatelliteSystems.get(SystemType).setUsedNum(numSatellite);
                    }
                    break;
                case PROTOCOL_GSV:
                    //可见卫星数量
                    numSatellite = Integer.parseInt(strs[3]);
                    mSatelliteSystems.get(SystemType).setVisibleNum(numSatellite);
                    // Recomputed from all four records after each GSV sentence. For example, if
                    // GPS last reported 10 and Beidou 8, with no GSV yet for the others, the total
                    // is 18.
                    setTotalVisibleSatelliteNum(
                            mSatelliteSystems.get(SYSTEM_GPS).getVisibleNum() +
                                    mSatelliteSystems.get(SYSTEM_GLONASS).getVisibleNum() +
                                    mSatelliteSystems.get(SYSTEM_GALILEO).getVisibleNum() +
                                    mSatelliteSystems.get(
                                            SYSTEM_BEIDOU).getVisibleNum());
                    break;
                case PROTOCOL_RMC:
                    int isAvailable;//数据可用性        //1-可用；0-不可用
                    // Field 2 is the RMC status. Any value other than "A" or "V" returns false and
                    // leaves isAvailable unchanged.
                    switch (strs[2]) {
                        case "A": {
                            isAvailable = 1;
                            break;
                        }
                        case "V": {
                            isAvailable = 0;
                            break;
                        }
                        default:
                            return false;
                    }
                    mSatelliteSystems.get(SystemType).setIsAvailable(isAvailable);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Not synchronized, because the volatile field already gives the latest written sum. It can be
     * read while a GSV sentence is being parsed.
     */
    public int getTotalVisibleSatelliteNum() {
        return mTotalVisibleSatelliteNum;
    }

    private void setTotalVisibleSatelliteNum(int totalVisibleSatelliteNum) {
        mTotalVisibleSatelliteNum = totalVisibleSatelliteNum;
    }
}
