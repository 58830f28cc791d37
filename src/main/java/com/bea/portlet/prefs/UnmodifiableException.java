/*
 * A checked exception that carries only a message and no cause.
 */
package com.bea.portlet.prefs;

/**
 * Thrown on an attempt to change or reset a preference that may not be modified.
 */
public class UnmodifiableException extends Exception
{
   public UnmodifiableException(String message)
   {
      super(message);
   }
}
