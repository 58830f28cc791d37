/*
 * A single callback method, so a lambda can serve, as the tests pass one.
 */
package com.bea.portlet.prefs.spi;

/**
 * Told when a store gave a portlet instance's preferences a new id.
 */
public interface IdChangeListener
{
   void idChanged(PortletPreferencesId oldId, PortletPreferencesId newId);
}
