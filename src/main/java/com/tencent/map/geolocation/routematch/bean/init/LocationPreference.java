/*
 * Describes how location should run: a location type, a vision type, a platform, an int of feature
 * bits, and optional mount-angle and sensor options. The nested classes only hold int constants.
 * Their bit constants are distinct single bits, so several can be combined with bitwise OR into
 * one int. Values are stored as given, with no range check against the constants.
 */
package com.tencent.map.geolocation.routematch.bean.init;

public class LocationPreference {
    /**
     * Location types run from -1 for unknown up to 3, while vision types and platforms each start
     * at 0.
     */
    public static final int LOCTYPEUNKNOWN = -1;
    public static final int LOCTYPEGNSS = 0;
    public static final int LOCTYPEDRBACK = 1;
    public static final int LOCTYPEDRFRONT = 2;
    public static final int LOCTYPEVDR = 3;
    public static final int VISTYPENONE = 0;
    public static final int VISTYPETENCENT = 1;
    public static final int VISTYPEHORIZON = 2;
    public static final int PLATFORM_PHONE = 0;
    public static final int PLATFORM_AUTO = 1;

    /**
     * Each flag is a separate power of two, so viaduct recognition plus tunnel correction is
     * 0x00000001 | 0x00000800 = 0x00000801.
     */
    public static class LocationFunctionsFlag {
        //高架 0x0000 0001
        public static final int LocFuncViaductRecognize = 0x00000001;
        //平行路识别 0x0000 0002
        public static final int LocFuncParallelRecognize = 0x00000002;
        //主辅路判别 0x0000 0004
        public static final int LocFuncMainSideRoadDecision = 0x00000004;
        //绝对位置校正 0x0000 0008
        public static final int LocFuncAbsolutePosCorrection = 0x00000008;
        //分歧识别
        public static final int LocFuncDivergingPathsRecognize = 0x00000010;
        //拐弯圆滑 0x0000 0020
        public static final int LocFuncTurningSmooth = 0x00000020;
        //低速续平 0x0000 0040
        public static final int LocFuncDelayTurningLowSpeed = 0x00000040;
        //拐弯主辅路
        public static final int LocFuncTurningMainSideRoad = 0x00000080;
        //掉头精确匹配
        public static final int LocFuncUTurnMatch = 0x00000100;
        //分歧快速纠正
        public static final int LocFuncForkQuickCorrection = 0x00000200;
        //困难路口
        public static final int LocFuncConfusingTurning = 0x00000400;
        //隧道
        public static final int LocFuncTunnelCorrection = 0x00000800;
        //环岛
        public static final int LocFuncLeaveRoundabout = 0x00001000;
    }

    /**
     * Signal bits combine the same way: SignalType_Empty is 0, the value with no bit set, and Gnss
     * plus Gyro gives 0x00000008 | 0x00000002 = 0x0000000A.
     */
    public static class SignalType {
        public static final int SignalType_Empty = 0x00000000;
        public static final int SignalType_Acce3D = 0x00000001;    // 加速度计
        public static final int SignalType_Gyro = 0x00000002;    // 陀螺仪
        public static final int SignalType_Pulse = 0x00000004;    // 脉冲
        public static final int SignalType_Gnss = 0x00000008;    // GPS / AGPS / GALILEO / QZSS位置信号
        public static final int SignalType_DrFusion = 0x00000010;    // DrFusion位置信号
        public static final int SignalType_Gsv = 0x00000020;    // GSV信号
        public static final int SignalType_Vision = 0x00000040;    // 视觉信号
    }

    /**
     * Defaults are funcs 0 (no bit set), the GNSS location type, no vision and the phone platform.
     */
    private int funcs = 0;
    private int locType = LOCTYPEGNSS;
    private int visType = VISTYPENONE;
    private int platform = PLATFORM_PHONE;
    /**
     * Both stay null with the no-argument constructor until they are set.
     */
    private LocMountAngle mountAngle;
    private LocSensorOption sensorOption;

    public LocationPreference() {

    }

    /**
     * Copies each argument straight into its field, so out-of-range ints and null options are
     * accepted as they are.
     */
    public LocationPreference(int funcs, int locType, int visType, int platform
            , LocMountAngle mountAngle, LocSensorOption sensorOption) {
        this.funcs = funcs;
        this.locType = locType;
        this.visType = visType;
        this.platform = platform;
        this.mountAngle = mountAngle;
        this.sensorOption = sensorOption;
    }

    public int getFuncs() {
        return funcs;
    }

    /**
     * Replaces the whole int, so to add one bit, OR it into getFuncs() first and pass the result.
     */
    public void setFuncs(int funcs) {
        this.funcs = funcs;
    }

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public void setVisType(int visType) {
        this.visType = visType;
    }

    public LocMountAngle getMountAngle() {
        return mountAngle;
    }

    public void setMountAngle(LocMountAngle mountAngle) {
        this.mountAngle = mountAngle;
    }

    public LocSensorOption getSensorOption() {
        return sensorOption;
    }

    public void setSensorOption(LocSensorOption sensorOption) {
        this.sensorOption = sensorOption;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }
}
