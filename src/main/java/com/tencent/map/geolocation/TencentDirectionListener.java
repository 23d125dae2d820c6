package com.tencent.map.geolocation;

/**
 * Heading callback: degrees from 0 to 360 and the SensorManager accuracy (0..3); -999 means no
 * reading yet.
 */
public interface TencentDirectionListener {
    void onDirectionChange(double direction, int accuracy);
}
