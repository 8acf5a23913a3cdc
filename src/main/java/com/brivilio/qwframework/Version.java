package com.brivilio.qwframework;

import com.brivilio.qwframework.serialization.QWSerializerFieldOrder;

/**
 * A version number major.minor.build.revision. The four ints, in this order, are its serialized
 * form (16 bytes).
 */
public final class Version implements Comparable<Version>
{
    @QWSerializerFieldOrder(1)
    private int major;
    @QWSerializerFieldOrder(2)
    private int minor;
    @QWSerializerFieldOrder(3)
    private int build;
    @QWSerializerFieldOrder(4)
    private int revision;

    /**
     * For the serializer.
     */
    private Version()
    {
    }

    public Version(int major, int minor, int build, int revision)
    {
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.revision = revision;
    }

    /**
     * Reads the "a.b.c.d" form that toString writes; anything else throws IllegalArgumentException
     * (NumberFormatException for a part that is not a number).
     */
    public Version(String s)
    {
        String[] parts = s.split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Version must have four parts: " + s);
        }
        this.major = Integer.parseInt(parts[0]);
        this.minor = Integer.parseInt(parts[1]);
        this.build = Integer.parseInt(parts[2]);
        this.revision = Integer.parseInt(parts[3]);
    }

    @Override
    public int compareTo(Version v)
    {
        int ret = Integer.compare(major, v.major);
        if (ret == 0) {
            ret = Integer.compare(minor, v.minor);
        }
        if (ret == 0) {
            ret = Integer.compare(build, v.build);
        }
        if (ret == 0) {
            ret = Integer.compare(revision, v.revision);
        }
        return ret;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode()
    {
        return ((major * 31 + minor) * 31 + build) * 31 + revision;
    }

    @Override
    public String toString()
    {
        return major + "." + minor + "." + build + "." + revision;
    }
}
