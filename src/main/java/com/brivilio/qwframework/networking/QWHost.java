/*
 * Holds a host address string, storing the IPv4 dotted form in place of the placeholder names for
 * the any address, broadcast and localhost.
 */
package com.brivilio.qwframework.networking;

public final class QWHost 
{
	public static final String HOSTNAME_INVALID = "$Invalid$";
	public static final String HOSTNAME_ANY = "$Any$";
	public static final String HOSTNAME_ANY_V6 = "$AnyV6$"; 
	public static final String HOSTNAME_BROADCAST = "$Broadcast$";
	public static final String HOSTNAME_LOCALHOST = "$Localhost$";
	
    private String address;
    
    public QWHost()
    {
    	this("");
    }

    public QWHost(String address)
    {
        setAddress(address);
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String value)
    {
        // Only three placeholders are mapped; HOSTNAME_ANY_V6, HOSTNAME_INVALID and every other
        // string are stored exactly as passed.
        if (HOSTNAME_ANY.equals(value))
            address = "0.0.0.0";
        else if (HOSTNAME_BROADCAST.equals(value))
            address = "255.255.255.255";
        else if (HOSTNAME_LOCALHOST.equals(value))
            address = "127.0.0.1";
        else
            address = value;
    }

    public String toString()
    {
        return address;
    }
}
