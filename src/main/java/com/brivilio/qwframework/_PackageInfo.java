package com.brivilio.qwframework;

/**
 * The framework's own version, which QWVersion stamps as the assembly version.
 */
public final class _PackageInfo
{
    public static final Version VERSION = new Version(1, 0, 0, 0);
}
