/*
 * Builds a request that names MemoryStore as the preference store, then loads the preferences of
 * instance weather/1 over two defaults. It reads a value, changes it, resets it and sets a
 * multi-valued entry before storing. load asks PreferencePersistenceDelegate for the entries and
 * wraps them, with the defaults, in an anonymous AbstractPortletPreferences. Because of that, the
 * second load reads back through the same MemoryStore what internalStore handed it. The two try
 * blocks show the two refusals: changing the unmodifiable units entry, and asking for a null key.
 */
import com.bea.portlet.prefs.Preference;
import com.bea.portlet.prefs.UnmodifiableException;
import com.bea.portlet.prefs.spi.AbstractPortletPreferences;
import com.bea.portlet.prefs.spi.IPreferenceStore;
import com.bea.portlet.prefs.spi.PortletPreferencesId;
import com.bea.portlet.prefs.spi.PreferencePersistenceDelegate;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Loads one portlet instance's preferences, reads, changes, resets and stores them through a small
 * store of its own, then loads them again from that store.
 */
public class PreferencesExample
{
   /**
    * Keeps each instance's preferences in memory, under its id.
    */
   public static class MemoryStore implements IPreferenceStore
   {
      /**
       * Maps each PortletPreferencesId to its own map, copied at each store and read; the copy is
       * shallow, so the Preference objects in it are shared, not cloned.
       */
      private final Map stored = new HashMap();

      public Map getPreferences(PortletPreferencesId uniqueId, HttpServletRequest httpRequest)
      {
         Map preferences = (Map) stored.get(uniqueId);
         // An id never stored yields a new empty map, which the caller may fill; a stored id
         // yields a new map over the same Preference objects.
         return preferences == null ? new HashMap() : new HashMap(preferences);
      }

      public void store(PortletPreferencesId uniqueId, Map preferences, HttpServletRequest httpRequest)
      {
         stored.put(uniqueId, new HashMap(preferences));
      }

      public void remove(PortletPreferencesId uniqueId, HttpServletRequest httpRequest)
      {
         stored.remove(uniqueId);
      }

      public boolean supportsPreferences(PortletPreferencesId uniqueId, HttpServletRequest httpRequest)
      {
         // Answers true for every id and request.
         return true;
      }
   }

   public static void main(String[] args) throws Exception
   {
      MockHttpServletRequest request = new MockHttpServletRequest();
      // The store is named by class, not passed as an instance, so it is created through its
      // no-argument constructor; the implicit one of this static nested class serves.
      request.setAttribute(IPreferenceStore.PREFERENCE_STORE_PROVIDER, MemoryStore.class.getName());
      // Instance id 1, not -1, so customization is on for this instance.
      PortletPreferencesId id = new PortletPreferencesId("weather", 1);
      Map defaults = new HashMap();
      // city is modifiable and units is not; both are single-valued and not inherited.
      defaults.put("city", Preference.createPreference("city", null, "Oslo", true, false));
      defaults.put("units", Preference.createPreference("units", null, "metric", false, false));

      // Nothing is stored for this id yet, so the entries start as copies of the defaults.
      AbstractPortletPreferences prefs = load(id, defaults, request);
      System.out.println("city: " + prefs.getValue("city", null));
      prefs.setValue("city", "Lima");
      System.out.println("city after setValue: " + prefs.getValue("city", null));
      // reset brings city back to its default value, Oslo.
      prefs.reset("city");
      System.out.println("city after reset: " + prefs.getValue("city", null));
      // days has no default, so this adds a new entry to the entries only.
      prefs.setValues("days", new String[] {"Mon", "Fri"});
      // Without this store the second load would not see days.
      prefs.internalStore();
      // A fresh load reads the stored map back, so days now comes from MemoryStore rather than
      // from the defaults.
      prefs = load(id, defaults, request);
      System.out.println("days, loaded again from the store: " + String.join(", ", prefs.getValues("days", null)));
      try
      {
         // units was created unmodifiable and is in the loaded entries, so this change is expected
         // to be refused.
         prefs.setValue("units", "imperial");
      }
      catch (UnmodifiableException e)
      {
         System.out.println("refused: " + e.getMessage());
      }
      try
      {
         // A null key is refused with the text of PrefsStoreExceptionTextFormatter.nullKey.
         prefs.getValue(null, null);
      }
      catch (IllegalArgumentException e)
      {
         System.out.println("refused: " + e.getMessage());
      }
   }

   private static AbstractPortletPreferences load(PortletPreferencesId id, Map defaults, HttpServletRequest request) throws Exception
   {
      // Answers the stored entries for id, or copies of the defaults when none are stored.
      Map entries = PreferencePersistenceDelegate.Factory.getInstance().getPreferences(id, request, defaults);
      // The empty anonymous subclass overrides nothing; this constructor form takes no
      // IdChangeListener.
      return new AbstractPortletPreferences(id, defaults, entries, request) {};
   }
}
