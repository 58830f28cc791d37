/*
 * Builds the fixed message for a null preference key, and the message for an unmodifiable
 * preference, which quotes its key.
 */
package com.bea.portlet.l10n;

/**
 * The texts of the preference layer's error messages.
 */
public class PrefsStoreExceptionTextFormatter
{
   public String nullKey()
   {
      return "A preference key must not be null.";
   }

   public String nonModifiablePreference(String key)
   {
      return "The preference \"" + key + "\" cannot be modified.";
   }
}
