/*
 * Defines the four calls a preference store answers for one PortletPreferencesId, each given the
 * current request: read, store, remove, and whether it holds preferences. Implementations are
 * chosen by class name through the PREFERENCE_STORE_PROVIDER attribute and created by
 * ProviderFactory, so each needs a no-argument constructor.
 */
package com.bea.portlet.prefs.spi;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps the preferences of portlet instances, keyed by their ids. getPreferences answers a
 * mutable map, empty when nothing is stored. PreferencePersistenceDelegate passes its options,
 * and takes a new id back, as request attributes.
 */
public interface IPreferenceStore
{
   /**
    * Request attribute naming the IPreferenceStore class to use instead of the default store.
    */
   public final static String PREFERENCE_STORE_PROVIDER = "com.bea.portlet.prefs.spi.default.PREFERENCE_STORE_PROVIDER";

   public Map getPreferences(PortletPreferencesId uniqueId, HttpServletRequest httpRequest) throws PreferenceStoreException;

   public void store(PortletPreferencesId uniqueId, Map preferences, HttpServletRequest httpRequest) throws PreferenceStoreException;

   public void remove(PortletPreferencesId uniqueId, HttpServletRequest httpRequest) throws PreferenceStoreException;

   public boolean supportsPreferences(PortletPreferencesId uniqueId, HttpServletRequest httpRequest) throws PreferenceStoreException;
}
