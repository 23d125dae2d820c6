/*
 * Carries resource settings as a mutable bean: data, model, log and config paths, client version
 * and imei strings, an int log setting and a long handler value. It is filled either through the
 * no-argument constructor or the full constructor. Setters change single fields afterwards.
 */
package com.tencent.map.geolocation.routematch.bean.init;

public class ResourceConfig {
    private String offlineDataPath;
    private String onlineDataPath;
    private int npdLog;
    private long npdHandler;
    private String hmmModelPath;
    private String logPath;
    private String locConfigPath;
    private String clientVersion;
    private String imei;

    /**
     * Sets every String field to an empty string instead of null, so the getters return non-null
     * text until a setter passes null. npdLog and npdHandler keep the default 0.
     */
    public ResourceConfig() {
        offlineDataPath = "";
        onlineDataPath = "";
        hmmModelPath = "";
        logPath = "";
        locConfigPath = "";
        clientVersion = "";
        imei = "";
    }

    /**
     * npdHandler arrives as an int and widens into the long field, so only int-range values can be
     * given here, while setNpdHandler takes the full long range. The String arguments are stored
     * as given, null included.
     */
    public ResourceConfig(
            String offlineDataPath,
            String onlineDataPath,
            int npdLog,
            int npdHandler,
            String hmmModelPath,
            String logPath,
            String locConfigPath,
            String clientVersion,
            String imei) {
        this.offlineDataPath = offlineDataPath;
        this.onlineDataPath = onlineDataPath;
        this.npdLog = npdLog;
        this.npdHandler = npdHandler;
        this.hmmModelPath = hmmModelPath;
        this.logPath = logPath;
        this.locConfigPath = locConfigPath;
        this.clientVersion = clientVersion;
        this.imei = imei;
    }

    public String getOfflineDataPath() {
        return offlineDataPath;
    }

    public void setOfflineDataPath(String offlineDataPath) {
        this.offlineDataPath = offlineDataPath;
    }

    public String getOnlineDataPath() {
        return onlineDataPath;
    }

    public void setOnlineDataPath(String onlineDataPath) {
        this.onlineDataPath = onlineDataPath;
    }

    public int getNpdLog() {
        return npdLog;
    }

    public void setNpdLog(int npdLog) {
        this.npdLog = npdLog;
    }

    public String getHmmModelPath() {
        return hmmModelPath;
    }

    public void setHmmModelPath(String hmmModelPath) {
        this.hmmModelPath = hmmModelPath;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public String getLocConfigPath() {
        return locConfigPath;
    }

    public void setLocConfigPath(String locConfigPath) {
        this.locConfigPath = locConfigPath;
    }

    public long getNpdHandler() {
        return npdHandler;
    }

    public void setNpdHandler(long npdHandler) {
        this.npdHandler = npdHandler;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }
}
