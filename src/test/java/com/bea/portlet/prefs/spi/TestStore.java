/*
 * ProviderFactory keeps a single instance of this class, so all tests share it, and named resets
 * its three fields before each use. store either throws the planted failure before touching
 * anything, or keeps a shallow copy of the map. When newId is set, store also reports it through
 * the NEW_ID request attribute. Reads answer a fresh shallow copy.
 */
package com.bea.portlet.prefs.spi;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The tests' own store: it keeps what it is given under each id, and can be told to fail or to
 * hand back a new id through NEW_ID.
 */
public class TestStore implements IPreferenceStore
{
   /**
    * Package-private, so tests can plant, read and clear these fields directly; newId and failure
    * stay null unless a test sets them.
    */
   Map stored = new HashMap();
   PortletPreferencesId newId;
   PreferenceStoreException failure;

   /**
    * Names this class on the request and answers its kept instance, emptied.
    */
   static TestStore named(HttpServletRequest request)
   {
      request.setAttribute(PREFERENCE_STORE_PROVIDER, TestStore.class.getName());
      // Adds the class only on first use; later calls reuse the same instance, whose fields would
      // otherwise carry over from earlier tests.
      ProviderFactory.addProviderClass(TestStore.class.getName());
      TestStore store = (TestStore) ProviderFactory.getProviderClass(TestStore.class.getName());
      store.stored.clear();
      store.newId = null;
      store.failure = null;
      return store;
   }

   public Map getPreferences(PortletPreferencesId uniqueId, HttpServletRequest httpRequest)
   {
      Map preferences = (Map) stored.get(uniqueId);
      return preferences == null ? new HashMap() : new HashMap(preferences);
   }

   public void store(PortletPreferencesId uniqueId, Map preferences, HttpServletRequest httpRequest) throws PreferenceStoreException
   {
      // Throwing before the put leaves the last stored map in place, which the failed-store test
      // then reloads.
      if (failure != null)
         throw failure;
      stored.put(uniqueId, new HashMap(preferences));
      // NEW_ID is set only after a successful put.
      if (newId != null)
         httpRequest.setAttribute(PreferencePersistenceDelegate.NEW_ID, newId);
   }

   public void remove(PortletPreferencesId uniqueId, HttpServletRequest httpRequest)
   {
      stored.remove(uniqueId);
   }

   public boolean supportsPreferences(PortletPreferencesId uniqueId, HttpServletRequest httpRequest)
   {
      return true;
   }
}
