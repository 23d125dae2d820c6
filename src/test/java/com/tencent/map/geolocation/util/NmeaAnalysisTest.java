/*
 * Feeds NMEA sentences to the NmeaAnalysis singleton and reads back its per-system SatelliteSystem
 * records. GSA supplies the DOP values and the used count. The total field of GSV supplies the
 * visible count, and the RMC status sets availability. Malformed or unhandled lines return false
 * and leave earlier values in place.
 */
package com.tencent.map.geolocation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NmeaAnalysisTest {
    /**
     * A singleton shared by both tests, so each test asserts only values its own lines set.
     */
    private final NmeaAnalysis nmea = NmeaAnalysis.getInstance();

    @Test
    public void digestsGsaGsvRmcPerSystem() {
        // The used count is the number of non-empty satellite-id fields (04, 05 and 09 give 3),
        // followed by PDOP 1.8, HDOP 1.0 and VDOP 1.5.
        assertTrue(nmea.processNmeaData("$GPGSA,A,3,04,05,09,,,,,,,,,,1.8,1.0,1.5,1*3C"));
        assertTrue(nmea.processNmeaData("$BDGSA,A,3,11,,,,,,,,,,,,2.5,1.2,2.2,4*30"));
        // The visible count comes from the total-in-view field, 11, even though this sentence
        // lists one satellite.
        assertTrue(nmea.processNmeaData("$GPGSV,3,1,11,04,40,083,46*7E"));
        assertTrue(nmea.processNmeaData("$GLGSV,2,1,07,65,40,083,46*7E"));
        // A lowercase talker and type are accepted. Status A makes GPS available, while GLONASS
        // gets status V below and is marked unavailable.
        assertTrue(nmea.processNmeaData("$gprmc,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A"));
        assertTrue(nmea.processNmeaData("$GLRMC,123519,V,,,,,,,230394,,,N*6A"));
        assertTrue(nmea.processNmeaData("$GAGSV,1,1,04,11,40,083,46*7E"));

        NmeaAnalysis.SatelliteSystem gps = nmea.getSatelliteSystem(NmeaAnalysis.SYSTEM_GPS);
        assertEquals(1.8f, gps.getPdop(), 0f);
        assertEquals(1.0f, gps.getHdop(), 0f);
        assertEquals(1.5f, gps.getVdop(), 0f);
        assertEquals(3, gps.getUsedNum());
        assertEquals(11, gps.getVisibleNum());
        assertEquals(1, gps.getIsAvailable());
        NmeaAnalysis.SatelliteSystem bd = nmea.getSatelliteSystem(NmeaAnalysis.SYSTEM_BEIDOU);
        assertEquals(2.5f, bd.getPdop(), 0f);
        assertEquals(1, bd.getUsedNum());
        assertEquals(0, nmea.getSatelliteSystem(NmeaAnalysis.SYSTEM_GLONASS).getIsAvailable());
        assertEquals(4, nmea.getSatelliteSystem(NmeaAnalysis.SYSTEM_GALILEO).getVisibleNum());
        // GPS 11, GLONASS 7 and Galileo 4 make 22, and BeiDou's visible count is added to that.
        assertEquals(22 + bd.getVisibleNum(), nmea.getTotalVisibleSatelliteNum());
    }

    @Test
    public void rejectsMalformedLinesAndKeepsValues() {
        assertTrue(nmea.processNmeaData("$GPGSA,A,3,04,05,,,,,,,,,,,1.8,1.0,1.5,1*3C"));
        assertFalse(nmea.processNmeaData(null));
        assertFalse(nmea.processNmeaData("$GPGSA"));
        // An unknown sentence type, a talker outside the tracked systems and a GGA sentence are
        // all refused.
        assertFalse(nmea.processNmeaData("$GPGSAX,A"));
        assertFalse(nmea.processNmeaData("$QZGSA,A,3,,,,,,,,,,,,,1.1,1.1,1.1,1*3C"));
        assertFalse(nmea.processNmeaData("$GPGGA,123519,4807.038,N"));
        // This GSA lacks the trailing "*" part and is refused.
        assertFalse(nmea.processNmeaData("$GPGSA,A,3,04,,,,,,,,,,,,9.9,9.9,9.9,1"));
        // The PDOP field is empty here, which makes the line invalid.
        assertFalse(nmea.processNmeaData("$GPGSA,A,3,04,,,,,,,,,,,,,9.9,9.9,1*3C"));
        // An RMC status other than A or V is refused.
        assertFalse(nmea.processNmeaData("$GPRMC,123519,X,,,,,,,230394,,,N*6A"));
        // a combined-system sentence is no Galileo data
        assertFalse(nmea.processNmeaData("$GNGSA,A,3,04,,,,,,,,,,,,9.9,9.9,9.9,1*3C"));
        // The rejected lines change nothing: the values still come from the two-satellite GSA at
        // the top.
        NmeaAnalysis.SatelliteSystem gps = nmea.getSatelliteSystem(NmeaAnalysis.SYSTEM_GPS);
        assertEquals(1.8f, gps.getPdop(), 0f);
        assertEquals(2, gps.getUsedNum());
    }
}
