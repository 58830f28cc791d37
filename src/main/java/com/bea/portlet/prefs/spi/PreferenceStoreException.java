/*
 * A checked exception that wraps a store's failure; the tests pass a null cause.
 */
package com.bea.portlet.prefs.spi;

/**
 * Thrown when a preference store cannot read, write or remove preferences.
 */
public class PreferenceStoreException extends Exception
{
   public PreferenceStoreException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
