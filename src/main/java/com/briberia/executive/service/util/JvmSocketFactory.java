/*
 * Opens a TCP socket to a port given as a decimal string, on localhost or on a given address.
 * Connection failures are logged and return null, so callers must check for null. A non-numeric
 * reference throws NumberFormatException, which is not caught.
 */
package com.briberia.executive.service.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JvmSocketFactory
{

    private static Log log = LogFactory.getLog(JvmSocketFactory.class);

	public static Socket getSocketFromJvmReference(String jvmReference)
	{
	    int port = Integer.parseInt(jvmReference);

	    try
	    {
	        // the service JVMs' launchers listen on loopback only
	        InetAddress ia = InetAddress.getByName("localhost");
	        return new Socket(ia, port);
	    }
	    catch (UnknownHostException e)
	    {
	        log.error("could not get localhost address.");
	        return null;
	    }
	    catch (IOException e)
	    {
	        log.error("socket allocation error on port: " + port + " extended message: " + e.getLocalizedMessage());
	        return null;
	    }
	}


  /**
   * The same as the loopback overload but for a remote host; failures are logged as warnings
   * rather than errors.
   */
  public static Socket getSocketFromJvmReference(String jvmReference,InetAddress address)
  {
      int port = Integer.parseInt(jvmReference);

      try
      {
          return new Socket(address, port);
      }
      catch (IOException e)
      {
          log.warn("cannot connect to remote executive service manager: port " + port + "IP: " + address.getCanonicalHostName() + " extended message: " + e.getLocalizedMessage());
          return null;
      }
  }

}
