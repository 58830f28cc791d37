/*
 * Keeps cloned preferences in memory, re-keyed by each preference's name; every id counts as
 * supported.
 */
package com.bea.wsrp.consumer.adapter.customization;

import com.bea.portlet.prefs.Preference;
import com.bea.portlet.prefs.spi.IPreferenceStore;
import com.bea.portlet.prefs.spi.PortletPreferencesId;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the remote producer's preference store: it keeps copies of what is stored in
 * memory, under each id, for as long as it lives.
 */
public class RemotePreferencePersistenceDelegate implements IPreferenceStore
{
   private final Map stored = new HashMap();

   public synchronized Map getPreferences(PortletPreferencesId uniqueId, HttpServletRequest httpRequest)
   {
      Map preferences = (Map) stored.get(uniqueId);
      return preferences == null ? new HashMap() : new HashMap(preferences);
   }

   public synchronized void store(PortletPreferencesId uniqueId, Map preferences, HttpServletRequest httpRequest)
   {
      Map copy = new HashMap();
      Iterator iterator = preferences.values().iterator();
      while (iterator.hasNext())
      {
         Preference preference = (Preference) ((Preference) iterator.next()).clone();
         copy.put(preference.getName(), preference);
      }
      stored.put(uniqueId, copy);
   }

   public synchronized void remove(PortletPreferencesId uniqueId, HttpServletRequest httpRequest)
   {
      stored.remove(uniqueId);
   }

   public boolean supportsPreferences(PortletPreferencesId uniqueId, HttpServletRequest httpRequest)
   {
      return true;
   }
}
