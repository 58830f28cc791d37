package com.bea.portlet.prefs.spi;

import static org.junit.jupiter.api.Assertions.*;

import com.bea.portlet.prefs.Preference;
import com.bea.portlet.prefs.UnmodifiableException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class AbstractPortletPreferencesTest
{
   private final MockHttpServletRequest request = new MockHttpServletRequest();
   private final PortletPreferencesId id = new PortletPreferencesId("portlet", 7);
   private final Map defaults = new HashMap();
   private final Map entity = new HashMap();
   private PortletPreferencesId changedFrom;
   private PortletPreferencesId changedTo;
   private final AbstractPortletPreferences prefs = new AbstractPortletPreferences(id, defaults, entity,
         (oldId, newId) -> { changedFrom = oldId; changedTo = newId; }, request) {};

   static void put(Map map, String name, String value, boolean modifiable)
   {
      map.put(name, Preference.createPreference(name, null, value, modifiable, false));
   }

   @Test
   void listsEntityNamesAndTheirValues()
   {
      put(defaults, "d", "1", true);
      put(entity, "a", "x", true);
      assertEquals("a", prefs.getNames().nextElement());
      entity.put("none", Preference.createPreference("none", null, (String[]) null, true, false));
      Map map = prefs.getMap();
      assertEquals(2, map.size());
      assertArrayEquals(new String[] {"x"}, (String[]) map.get("a"));
      assertTrue(map.containsKey("none"));
      assertNull(map.get("none"));
      assertThrows(UnsupportedOperationException.class, () -> map.clear());
   }

   @Test
   void resetRestoresTheDefaultOrRemovesTheEntry() throws Exception
   {
      put(defaults, "a", "d", true);
      put(entity, "b", "y", true);
      put(entity, "locked", "L", false);
      prefs.setValue("a", "x");
      prefs.reset("a");
      prefs.reset("b");
      assertEquals("d", prefs.getValue("a", null));
      assertFalse(entity.containsKey("b"));
      prefs.setValue("a", "y");
      prefs.reset("a");
      assertEquals("d", prefs.getValue("a", null));
      assertThrows(UnmodifiableException.class, () -> prefs.reset("locked"));
   }
}
