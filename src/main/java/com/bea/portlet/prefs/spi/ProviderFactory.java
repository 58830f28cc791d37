/*
 * Keeps a static map from class name to store instance, shared by every caller in the class
 * loader. addProviderClass fills it once per name under the class lock, and getProviderClass reads
 * it under the same lock.
 */
package com.bea.portlet.prefs.spi;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out preference stores: one shared EmptyPreferenceStore by default, and one instance of
 * each store class named to addProviderClass, created on the first call and kept after it.
 */
public class ProviderFactory
{
   private static final IPreferenceStore defaultProvider = new EmptyPreferenceStore();
   private static final Map providers = new HashMap();

   public static IPreferenceStore getDefaultProvider()
   {
      return defaultProvider;
   }

   public static synchronized void addProviderClass(String className)
   {
      // A name already present is skipped, so the first instance and its state are kept.
      if (providers.containsKey(className))
         return;
      try
      {
         providers.put(className, Class.forName(className).asSubclass(IPreferenceStore.class)
               .getDeclaredConstructor().newInstance());
      }
      catch (Exception e)
      {
         // Any failure is rethrown unchecked with the class name in the message, from a class that
         // cannot be found to one that is not an IPreferenceStore (asSubclass throws
         // ClassCastException).
         throw new IllegalArgumentException("Cannot create the preference store " + className, e);
      }
   }

   public static synchronized IPreferenceStore getProviderClass(String className)
   {
      // Answers null for a name that was never added.
      return (IPreferenceStore) providers.get(className);
   }
}
