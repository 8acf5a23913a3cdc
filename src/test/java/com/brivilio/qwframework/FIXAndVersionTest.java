package com.brivilio.qwframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class FIXAndVersionTest {

    @Test
    public void fixTimestampsDatesAndTimesBothWays() {
        DateTime t = new DateTime(2024, 7, 2, 9, 5, 3, 45, DateTimeKind.Utc);
        assertEquals("20240702-09:05:03.045", FIXTypeConverter.timestampToString(t, true));
        assertEquals("20240702-09:05:03", FIXTypeConverter.timestampToString(t, false));
        assertEquals(t, FIXTypeConverter.parseTimestamp("20240702-09:05:03.045", DateTimeKind.Utc));
        assertEquals(DateTimeKind.Utc, FIXTypeConverter.parseTimestamp("20240702-09:05:03", DateTimeKind.Utc).getKind());
        assertEquals("20240702", FIXTypeConverter.dateToString(t));
        assertEquals(t.getDate(), FIXTypeConverter.parseDate("20240702", DateTimeKind.Utc));
        assertEquals("09:05:03.045", FIXTypeConverter.timeToString(t.getTimeOfDay(), true));
        assertEquals(t.getTimeOfDay(), FIXTypeConverter.parseTime("09:05:03.045"));
        StringBuilder sb = new StringBuilder();
        FIXFormatAlgorithm.encodeUIntValue(7, sb, 3);
        assertEquals("007", sb.toString());
        for (String bad : new String[] {"20240702 09:05:03", "20240702-09:05", "20241302-09:05:03", "2024x702-09:05:03"}) {
            try {
                FIXTypeConverter.parseTimestamp(bad, DateTimeKind.Utc);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void floatsKeepTheirDecimalPointUnderACommaLocale() throws Exception {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // A class loader of its own, so the converter starts under this locale.
            ClassLoader fresh = new URLClassLoader(new URL[] {FIXTypeConverter.class.getProtectionDomain().getCodeSource().getLocation()}, null);
            assertEquals("2.5", fresh.loadClass(FIXTypeConverter.class.getName()).getMethod("floatToString", double.class).invoke(null, 2.5));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void versionStampsOrderAndSurviveXml() throws Exception {
        QWVersion first = QWVersion.create();
        QWVersion second = QWVersion.create(new Version(2, 0, 0, 0));
        assertTrue(second.compareTo(first) > 0);
        assertEquals(_PackageInfo.VERSION, first.getAssemblyVersion());
        assertTrue(new Version("1.10.0.0").compareTo(new Version(1, 9, 9, 9)) > 0);

        Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("V");
        second.toXml(e);
        assertEquals(second, QWVersion.fromXml(e));
        assertEquals(new Version(2, 0, 0, 0), QWVersion.fromXml(e).getAssemblyVersion());
    }
}
