/*
 * Logs each task failure to java.util.logging at SEVERE.
 */
package com.bea.netuix.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the hosting portal's logger: getLogger answers this factory, whose
 * logTaskException hands the exception on to java.util.logging under the component's name.
 */
public class NetUIxLoggerFactory
{
   private static final NetUIxLoggerFactory logger = new NetUIxLoggerFactory();

   public static NetUIxLoggerFactory getLogger()
   {
      return logger;
   }

   public void logTaskException(String task, String component, Exception e)
   {
      Logger.getLogger(component).log(Level.SEVERE, task + " failed", e);
   }
}
