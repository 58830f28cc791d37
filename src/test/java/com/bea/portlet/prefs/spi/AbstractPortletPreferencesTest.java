/*
 * Checks AbstractPortletPreferences over a defaults map and an entity map, both empty, that each
 * test fills in. The subject is an empty anonymous subclass built with a listener lambda that
 * records the old and new ids. Reads fall from the entity entry to the default to the caller's
 * value. Writes and resets go to the entity map, and only its entries can be read-only.
 * internalStore goes through TestStore, which is named on the test's request.
 */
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
   /**
    * The tests fill both maps after this construction and expect prefs to see them; JUnit makes a
    * fresh instance for each test, so nothing carries over between tests.
    */
   private final AbstractPortletPreferences prefs = new AbstractPortletPreferences(id, defaults, entity,
         (oldId, newId) -> { changedFrom = oldId; changedTo = newId; }, request) {};

   /**
    * Shared with PreferencePersistenceDelegateTest; stores a single-valued, not inherited
    * preference under its own name.
    */
   static void put(Map map, String name, String value, boolean modifiable)
   {
      map.put(name, Preference.createPreference(name, null, value, modifiable, false));
   }

   @Test
   void readsEntityEntryThenDefaultThenDef()
   {
      put(defaults, "a", "d", true);
      put(defaults, "b", "e", true);
      put(entity, "a", "x", true);
      // An entity entry with an empty array counts as no value, so getValues answers the caller's
      // own array object.
      entity.put("empty", Preference.createPreference("empty", null, new String[0], true, false));
      assertEquals("x", prefs.getValue("a", "def"));
      assertArrayEquals(new String[] {"e"}, prefs.getValues("b", null));
      // c is in neither map, so the caller's default comes back.
      assertEquals("def", prefs.getValue("c", "def"));
      String[] def = {"def"};
      assertSame(def, prefs.getValues("empty", def));
      IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> prefs.getValue(null, "def"));
      // The expected text is read from the static formatter field of AbstractPortletPreferences.
      assertEquals(AbstractPortletPreferences.formatter.nullKey(), e.getMessage());
   }

   @Test
   void setsAndDeletesButRefusesAnUnmodifiableEntry() throws Exception
   {
      put(defaults, "a", "d", true);
      put(entity, "locked", "L", false);
      // a exists only as a default; setting it must not change the default Preference object,
      // which still holds d.
      prefs.setValue("a", "x");
      prefs.setValues("b", new String[] {"1", "2"});
      assertEquals("x", prefs.getValue("a", null));
      assertEquals("d", ((Preference) defaults.get("a")).getSingleValue());
      assertArrayEquals(new String[] {"1", "2"}, prefs.getValues("b", null));
      // A null value is kept as null rather than falling back to the default d.
      prefs.setValue("a", null);
      assertNull(prefs.getValue("a", null));
      // Refused even though the new value is null; the message names the key, and the value L
      // stays.
      UnmodifiableException e = assertThrows(UnmodifiableException.class, () -> prefs.setValues("locked", null));
      assertTrue(e.getMessage().contains("locked"));
      assertEquals("L", prefs.getValue("locked", null));
   }

   @Test
   void onlyAnEntityEntryCanBeReadOnly()
   {
      // An unmodifiable default does not make the key read-only; only the same flag on an entity
      // entry does.
      put(defaults, "locked", "L", false);
      assertTrue(prefs.isModifiable("locked"));
      put(entity, "locked", "L", false);
      assertTrue(prefs.isReadOnly("locked"));
   }

   @Test
   void listsEntityNamesAndTheirValues()
   {
      put(defaults, "d", "1", true);
      put(entity, "a", "x", true);
      // getNames lists entity names only, so d, which is only a default, is absent.
      assertEquals("a", prefs.getNames().nextElement());
      // A null array shows in getMap as a key that maps to null, not as a missing key.
      entity.put("none", Preference.createPreference("none", null, (String[]) null, true, false));
      Map map = prefs.getMap();
      assertEquals(2, map.size());
      assertArrayEquals(new String[] {"x"}, (String[]) map.get("a"));
      assertTrue(map.containsKey("none"));
      assertNull(map.get("none"));
      // The map from getMap refuses changes.
      assertThrows(UnsupportedOperationException.class, () -> map.clear());
   }

   @Test
   void resetRestoresTheDefaultOrRemovesTheEntry() throws Exception
   {
      put(defaults, "a", "d", true);
      put(entity, "b", "y", true);
      put(entity, "locked", "L", false);
      prefs.setValue("a", "x");
      // a was set over its default, so reset gives back d; b has no default, so reset removes it
      // from the entity map.
      prefs.reset("a");
      prefs.reset("b");
      assertEquals("d", prefs.getValue("a", null));
      assertFalse(entity.containsKey("b"));
      // A new set followed by a second reset again gives d.
      prefs.setValue("a", "y");
      prefs.reset("a");
      assertEquals("d", prefs.getValue("a", null));
      // An unmodifiable entity entry cannot be reset either.
      assertThrows(UnmodifiableException.class, () -> prefs.reset("locked"));
   }

   @Test
   void internalStoreHandsTheEntriesToTheStoreAndTellsTheListenerOfANewId() throws Exception
   {
      // named puts TestStore on the request and empties its shared instance, so tests cannot see
      // each other's stored maps.
      TestStore store = TestStore.named(request);
      // The store will report id 8 through NEW_ID, which internalStore must pass on to the
      // listener.
      store.newId = new PortletPreferencesId("portlet", 8);
      put(entity, "a", "x", true);
      prefs.internalStore();
      // The stored map equals the entity map entry by entry and is kept under the original id 7.
      assertEquals(entity, store.stored.get(id));
      // internalStore stores with the successor check on, no propagation, no forced successor, and
      // visitor mode on.
      assertEquals(Boolean.TRUE, request.getAttribute(PreferencePersistenceDelegate.CHECK_FOR_SUCCESSOR));
      assertEquals(Boolean.FALSE, request.getAttribute(PreferencePersistenceDelegate.PROPAGATE));
      assertEquals(Boolean.FALSE, request.getAttribute(PreferencePersistenceDelegate.FORCE_SUCCESSOR_CREATE));
      assertEquals(Boolean.TRUE, request.getAttribute(PreferencePersistenceDelegate.VISITOR_MODE));
      assertEquals(id, changedFrom);
      assertEquals(store.newId, changedTo);
   }

   @Test
   void aFailedStoreReloadsTheStoredEntriesAndThrowsIOException() throws Exception
   {
      TestStore store = TestStore.named(request);
      put(entity, "a", "x", true);
      // The first store succeeds and keeps a=x; only after that is b set and the store made to
      // fail.
      prefs.internalStore();
      prefs.setValue("b", "y");
      store.failure = new PreferenceStoreException("store is down", null);
      IOException e = assertThrows(IOException.class, () -> prefs.internalStore());
      // The PreferenceStoreException comes back as the cause of an IOException.
      assertSame(store.failure, e.getCause());
      // After the failure the entries are reloaded from the store: a survives, the unsaved b is
      // gone, and no id change is reported.
      assertEquals("x", prefs.getValue("a", null));
      assertNull(prefs.getValue("b", null));
      assertNull(changedTo);
   }

   @Test
   void equalsComparesIdsEntriesAndRequest()
   {
      put(entity, "a", "x", true);
      Map copy = new HashMap();
      put(copy, "a", "x", true);
      // A separately built but equal id and an equal entries map give equal preferences; defaults
      // and request are shared.
      assertEquals(prefs, new AbstractPortletPreferences(new PortletPreferencesId("portlet", 7), defaults, copy, request) {});
      put(copy, "a", "y", true);
      // Changing one value in the entries makes the two unequal.
      assertNotEquals(prefs, new AbstractPortletPreferences(id, defaults, copy, request) {});
   }
}
