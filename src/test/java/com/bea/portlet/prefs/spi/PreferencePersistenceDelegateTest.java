package com.bea.portlet.prefs.spi;

import static com.bea.portlet.prefs.spi.AbstractPortletPreferencesTest.put;
import static org.junit.jupiter.api.Assertions.*;

import com.bea.portlet.prefs.Preference;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class PreferencePersistenceDelegateTest
{
   private final PreferencePersistenceDelegate delegate = PreferencePersistenceDelegate.Factory.getInstance();
   private final MockHttpServletRequest request = new MockHttpServletRequest();
   private final PortletPreferencesId id = new PortletPreferencesId("portlet", 7);
   private final Map defaults = new HashMap();

   @Test
   void eachStoreFormSetsItsOptionsAndAnswersTheNewIdOfThisStoreOnly() throws Exception
   {
      TestStore store = TestStore.named(request);
      store.newId = new PortletPreferencesId("portlet", 8);
      assertEquals(store.newId, delegate.storePreferences(request, id, defaults, true, false, false));
      assertOptions(true, false, false, false);
      store.newId = null;
      assertEquals(id, delegate.storePreferences(id, defaults, request, false, true));
      assertOptions(false, true, false, true);
      assertEquals(id, delegate.storePreferences(id, defaults, request, false, false, true));
      assertOptions(false, false, true, true);
   }

   private void assertOptions(boolean checkForSuccessor, boolean propagate, boolean forceSuccessorCreate, boolean visitorMode)
   {
      assertEquals(checkForSuccessor, request.getAttribute(PreferencePersistenceDelegate.CHECK_FOR_SUCCESSOR));
      assertEquals(propagate, request.getAttribute(PreferencePersistenceDelegate.PROPAGATE));
      assertEquals(forceSuccessorCreate, request.getAttribute(PreferencePersistenceDelegate.FORCE_SUCCESSOR_CREATE));
      assertEquals(visitorMode, request.getAttribute(PreferencePersistenceDelegate.VISITOR_MODE));
   }
}
