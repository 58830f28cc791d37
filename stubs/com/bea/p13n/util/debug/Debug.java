/*
 * Makes a new instance per call; ON reads prefs.debug.
 */
package com.bea.p13n.util.debug;

/**
 * Stand-in for the hosting portal's debug output. ON is true when the system property prefs.debug
 * is "true"; out writes to standard error, after the name of the class that asked.
 */
public class Debug
{
   public final boolean ON = Boolean.getBoolean("prefs.debug");
   private final String className;

   private Debug(Class owner)
   {
      className = owner.getName();
   }

   public static Debug getInstance(Class owner)
   {
      return new Debug(owner);
   }

   public void out(String message)
   {
      System.err.println(className + ": " + message);
   }

   public void out(Throwable t)
   {
      System.err.print(className + ": ");
      t.printStackTrace();
   }
}
