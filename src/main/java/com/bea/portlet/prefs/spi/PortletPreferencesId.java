/*
 * A value key whose equals and hashCode cover both the label and the instance id, so stores can
 * use it as a hash map key.
 */
package com.bea.portlet.prefs.spi;

import java.util.Objects;

/**
 * Identifies one portlet instance's preferences by the portlet's label and the instance id. An
 * instance id of -1 means customization is off.
 */
public class PortletPreferencesId
{
   private String portletLabel;
   private long instanceId;

   public PortletPreferencesId(String portletLabel, long instanceId)
   {
      this.portletLabel = portletLabel;
      // The tests expect that an id of -1 reads the named store even when the remote store is
      // asked for.
      this.instanceId = instanceId;
   }

   public long getInstanceId()
   {
      return instanceId;
   }

   public boolean equals(Object other)
   {
      if (!(other instanceof PortletPreferencesId))
         return false;
      PortletPreferencesId o = (PortletPreferencesId) other;
      return instanceId == o.instanceId && Objects.equals(portletLabel, o.portletLabel);
   }

   public int hashCode()
   {
      // Objects.hash boxes instanceId as a Long, so equal ids hash alike.
      return Objects.hash(portletLabel, instanceId);
   }
}
