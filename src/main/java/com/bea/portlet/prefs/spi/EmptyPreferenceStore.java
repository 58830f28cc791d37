/*
 * Preference store that keeps nothing: reads return an empty map, store and remove do nothing, and
 * support is reported as absent.
 */
package com.bea.portlet.prefs.spi;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class EmptyPreferenceStore implements IPreferenceStore
{

  public Map getPreferences(PortletPreferencesId uniqueId, HttpServletRequest httpRequest) throws PreferenceStoreException
  {
     // A new map each call, which the delegate then fills with default copies.
     return new HashMap();
  }

  public void store(PortletPreferencesId uniqueId, Map preferences, HttpServletRequest httpRequest) throws PreferenceStoreException
  {
  }

  public void remove(PortletPreferencesId uniqueId, HttpServletRequest httpRequest) throws PreferenceStoreException
  {
  }

  public boolean supportsPreferences(PortletPreferencesId uniqueId, HttpServletRequest httpRequest) throws PreferenceStoreException
  {
     return false;
  }
}
