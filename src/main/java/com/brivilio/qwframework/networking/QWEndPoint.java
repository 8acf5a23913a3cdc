/*
 * Pairs a QWHost with a port, converting the pair to an InetSocketAddress or a "host:port" string
 * and back.
 */
package com.brivilio.qwframework.networking;

import java.net.InetSocketAddress;

/**
 * Container of IP address and port. Handles parsing and conversion to InetSocketAddress.
 */
public final class QWEndPoint
{
   private QWHost host;
   private int port;
   
   public QWEndPoint(String address, int port)
   {
      this.host = new QWHost(address);
      this.port = port;
   }

   public QWEndPoint(QWHost host, int port)
   {
      this.host = host;
      this.port = port;
   }

   public int getPort()
   {
      return port;
   }

   public QWHost getHost()
   {
      return host;
   }

   public InetSocketAddress resolve()
   {
      return new InetSocketAddress(host.toString(), port);
   }

   public String toString()
   {
      return host.getAddress() + ":" + Integer.toString(port);
   }
   
   public static QWEndPoint parse(String s)
   {
       String[] tokens = s.split(":");
       return new QWEndPoint(tokens[0], Integer.parseInt(tokens[1]));
   }
}
