/*
 * Exercises the delegate from PreferencePersistenceDelegate.Factory against TestStore when it is
 * named on the request, and against the default store when nothing is named. It checks what
 * getPreferences copies, and how each storePreferences form sets the four option attributes and
 * answers NEW_ID. It also checks remove and the support queries, and that a store named once is
 * kept by ProviderFactory for later requests. One test loads the delegate in a separate class
 * loader to see the failure when the remote store class is missing.
 */
package com.bea.portlet.prefs.spi;

import static com.bea.portlet.prefs.spi.AbstractPortletPreferencesTest.put;
import static org.junit.jupiter.api.Assertions.*;

import com.bea.portlet.prefs.Preference;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class PreferencePersistenceDelegateTest
{
   private final PreferencePersistenceDelegate delegate = PreferencePersistenceDelegate.Factory.getInstance();
   private final MockHttpServletRequest request = new MockHttpServletRequest();
   private final PortletPreferencesId id = new PortletPreferencesId("portlet", 7);
   private final Map defaults = new HashMap();

   @Test
   void loadsCopiesOfTheStoredOrTheDefaultsAndTheRemoteStoreWhenAsked() throws Exception
   {
      TestStore store = TestStore.named(request);
      put(defaults, "a", "d", true);
      Map loaded = delegate.getPreferences(id, request, defaults);
      // With nothing stored, equal copies of the defaults come back; changing a loaded preference
      // leaves the default's value as d.
      assertEquals(defaults, loaded);
      ((Preference) loaded.get("a")).setSingleValue("x");
      assertEquals("d", ((Preference) defaults.get("a")).getSingleValue());

      Map stored = new HashMap();
      put(stored, "b", "s", true);
      store.stored.put(id, stored);
      loaded = delegate.getPreferences(id, request, defaults);
      assertEquals(stored, loaded);
      // A stored map also comes back as copies, not as the stored Preference objects.
      assertNotSame(stored.get("b"), loaded.get("b"));
      // With the extra TRUE argument TestStore's map is not read, and the defaults come back.
      assertEquals(defaults, delegate.getPreferences(id, request, defaults, Boolean.TRUE));

      PortletPreferencesId notCustomized = new PortletPreferencesId("portlet", -1);
      store.stored.put(notCustomized, stored);
      // For instance id -1 the TRUE argument makes no difference, and TestStore's stored map is
      // read.
      assertEquals(stored, delegate.getPreferences(notCustomized, request, defaults, Boolean.TRUE));

      // a delegate whose class loader cannot find the remote store
      String remote = "com.bea.wsrp.consumer.adapter.customization.RemotePreferencePersistenceDelegate";
      // The location of the main classes, so that the child loader can define the delegate's
      // classes itself.
      URL classes = PreferencePersistenceDelegate.class.getProtectionDomain().getCodeSource().getLocation();
      ClassLoader withoutRemote = new URLClassLoader(new URL[] { classes }, getClass().getClassLoader())
      {
         // Only classes whose names start with the delegate's name, which are the delegate and its
         // nested classes, are defined here; the parent loads everything else. The remote store
         // class is refused outright. findLoadedClass prevents defining a class twice, which would
         // throw LinkageError.
         protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
         {
            if (name.equals(remote))
               throw new ClassNotFoundException(name);
            if (!name.startsWith(PreferencePersistenceDelegate.class.getName()))
               return super.loadClass(name, resolve);
            Class loaded = findLoadedClass(name);
            return loaded != null ? loaded : findClass(name);
         }
      };
      // Reflection is needed because this Factory is a different class from the one the test sees,
      // so its result cannot be cast.
      Object withoutRemoteDelegate = withoutRemote.loadClass(PreferencePersistenceDelegate.Factory.class.getName())
            .getMethod("getInstance").invoke(null);
      // A reflective call wraps whatever the method throws in InvocationTargetException.
      InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> withoutRemoteDelegate.getClass()
            .getMethod("getPreferences", PortletPreferencesId.class, HttpServletRequest.class, Map.class, Boolean.class)
            .invoke(withoutRemoteDelegate, id, request, defaults, Boolean.TRUE));
      // The missing class surfaces as PreferenceStoreException. instanceof works because that
      // class comes from the parent loader, since its name does not start with the delegate's
      // name.
      assertTrue(e.getCause() instanceof PreferenceStoreException, e.getCause().toString());
   }

   @Test
   void eachStoreFormSetsItsOptionsAndAnswersTheNewIdOfThisStoreOnly() throws Exception
   {
      TestStore store = TestStore.named(request);
      store.newId = new PortletPreferencesId("portlet", 8);
      // The form that takes the request first maps its three flags to successor check, propagate
      // and forced successor, with visitor mode off, and answers the NEW_ID the store set.
      assertEquals(store.newId, delegate.storePreferences(request, id, defaults, true, false, false));
      assertOptions(true, false, false, false);
      // With no NEW_ID set, the later calls answer the id that was passed.
      store.newId = null;
      // The five-argument form maps its two flags to successor check and propagate, and turns
      // visitor mode on.
      assertEquals(id, delegate.storePreferences(id, defaults, request, false, true));
      assertOptions(false, true, false, true);
      // The six-argument form with the id first maps its three flags like the request-first form,
      // but turns visitor mode on.
      assertEquals(id, delegate.storePreferences(id, defaults, request, false, false, true));
      assertOptions(false, false, true, true);
   }

   /**
    * Each expected boolean is boxed, so the attribute must be a Boolean of that value; a missing
    * attribute fails.
    */
   private void assertOptions(boolean checkForSuccessor, boolean propagate, boolean forceSuccessorCreate, boolean visitorMode)
   {
      assertEquals(checkForSuccessor, request.getAttribute(PreferencePersistenceDelegate.CHECK_FOR_SUCCESSOR));
      assertEquals(propagate, request.getAttribute(PreferencePersistenceDelegate.PROPAGATE));
      assertEquals(forceSuccessorCreate, request.getAttribute(PreferencePersistenceDelegate.FORCE_SUCCESSOR_CREATE));
      assertEquals(visitorMode, request.getAttribute(PreferencePersistenceDelegate.VISITOR_MODE));
   }

   @Test
   void removesAndTellsWhatTheStoreSupports() throws Exception
   {
      // Before any store is named, the default store reports no preferences, while propagation is
      // still reported possible.
      assertFalse(delegate.supportsPreferences(id, request));
      assertTrue(delegate.canPropagatePreferences(id, request));
      TestStore store = TestStore.named(request);
      store.stored.put(id, defaults);
      // TestStore answers true for every id.
      assertTrue(delegate.supportsPreferences(id, request));
      delegate.removePreferences(id, request);
      // removePreferences reaches the named store, which drops the id.
      assertFalse(store.stored.containsKey(id));
   }

   @Test
   void theStoreNamedOnTheRequestIsKeptAcrossRequests() throws Exception
   {
      TestStore.named(request);
      put(defaults, "a", "d", true);
      // Storing through the first request leaves a=d in the TestStore instance that
      // ProviderFactory keeps.
      delegate.storePreferences(id, defaults, request, false, false);
      MockHttpServletRequest next = new MockHttpServletRequest();
      // A request that names no store gets the default store, so with empty defaults the result is
      // empty.
      assertEquals(new HashMap(), delegate.getPreferences(id, next, new HashMap()));
      next.setAttribute(IPreferenceStore.PREFERENCE_STORE_PROVIDER, TestStore.class.getName());
      // Naming the class on the new request finds the same kept instance and its stored map.
      assertEquals(defaults, delegate.getPreferences(id, next, new HashMap()));
      next.setAttribute(IPreferenceStore.PREFERENCE_STORE_PROVIDER, "java.lang.String");
      // A class that is not an IPreferenceStore is rejected, with its name in the message.
      IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> delegate.supportsPreferences(id, next));
      assertTrue(e.getMessage().contains("java.lang.String"));
      next.setAttribute(IPreferenceStore.PREFERENCE_STORE_PROVIDER, "no.such.Store");
      // A class that cannot be found is rejected the same way.
      assertThrows(IllegalArgumentException.class, () -> delegate.supportsPreferences(id, next));
   }
}
