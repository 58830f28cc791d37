package com.bea.portlet.prefs.spi;

import com.bea.netuix.logging.NetUIxLoggerFactory;
import com.bea.p13n.util.debug.Debug;
import com.bea.portlet.prefs.Preference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Chooses an IPreferenceStore per request and id, hands the store its options as request
 * attributes, and clones everything it reads. One shared instance is obtained through Factory.
 */
public class PreferencePersistenceDelegate
{
    private final static Debug debug = Debug.getInstance(PreferencePersistenceDelegate.class);

    /**
     * Set by Factory. getProvider caches the remote store on the object that it is called on.
     */
    private static PreferencePersistenceDelegate instance = null;

    private IPreferenceStore remoteDelegate;
    private final static String REMOTE_DELEGATE_CLASS_NAME = "com.bea.wsrp.consumer.adapter.customization.RemotePreferencePersistenceDelegate";

    // Request attribute names used to pass values between this delegate and the preference store.
    public final static String NEW_ID = "com.bea.portlet.prefs.spi.default.NEW_ID";
    /**
     * These four are written before each store call and never removed, so they stay on the request
     * afterwards.
     */
    public final static String CHECK_FOR_SUCCESSOR = "com.bea.portlet.prefs.spi.default.CHECK_FOR_SUCCESSOR";
    public final static String PROPAGATE = "com.bea.portlet.prefs.spi.default.PROPAGATE";
    public final static String FORCE_SUCCESSOR_CREATE = "com.bea.portlet.prefs.spi.default.FORCE_SUCCESSOR_CREATE";
    public final static String VISITOR_MODE = "com.bea.portlet.prefs.spi.default.VISITOR_MODE";

    protected PreferencePersistenceDelegate()
    {
    }

    /**
     * Get the Map of preferences for this user and portlet. If the store holds no
     * preferences for this portlet instance, copies of the generic default portlet
     * preferences are returned.
     *
     * @param uniqueId - The unique preference id for the portlet preferences
     * @param httpRequest - the HttpServletRequest
     * @param defaultPreferences - a map holding the default values stored with the portlet class
     * @return - a Map of preferences, or a default set of preferences if no instance exists.
     * @throws PreferenceStoreException
     */
    public Map getPreferences (PortletPreferencesId uniqueId, HttpServletRequest httpRequest, Map defaultPreferences)
            throws PreferenceStoreException
    {
        // A null isRemote leaves the choice to isRemote().
        return getPreferences(uniqueId, httpRequest, defaultPreferences, null) ;
    }
    
    /**
     * Get the Map of preferences for this user and portlet. If the store holds no
     * preferences for this portlet instance, copies of the generic default portlet
     * preferences are returned.
     * 
     * @param uniqueId - The unique preference id for the portlet preferences
     * @param httpRequest - the HttpServletRequest
     * @param defaultPreferences - a map holding the default values stored with the portlet class
     * @param isRemote - true for remote and false for local
     * @return Map
     * @throws PreferenceStoreException
     */
    public Map getPreferences (PortletPreferencesId uniqueId, HttpServletRequest httpRequest, Map defaultPreferences, Boolean isRemote)
            throws PreferenceStoreException
    {
        // select the delegate to use based upon the unique id
        IPreferenceStore provider = getProvider(uniqueId, httpRequest, isRemote);
        // The provider must return a mutable map that is empty when nothing is stored, because
        // default copies are put into that same map.
        Map preferences = provider.getPreferences (uniqueId, httpRequest);
        // clone the preferences in case the store caches them
        if (preferences != null && !preferences.isEmpty()) {
            Map clone=new HashMap (preferences.size ());
            Iterator iterator=preferences.keySet ().iterator ();
            while (iterator.hasNext ()){
               String key =(String)iterator.next ();
               clone.put (key,((Preference)preferences.get (key)).clone ());
            }
            preferences = clone;
        }
        else {
            // nothing stored: fill in copies of the defaults
            Iterator iterator=defaultPreferences.keySet ().iterator ();
            while (iterator.hasNext ()){
               String key =(String)iterator.next ();
               preferences.put (key,((Preference)defaultPreferences.get (key)).clone ());
            }
        }
        if(preferences == null)
           Thread.dumpStack();
        return preferences;
    }

    /**
     * Stores preferences for this user/portlet combination.
     *
     * @param httpRequest - the HttpServletRequest
     * @param uniqueId - the unique preference id for the portlet preferences
     * @param preferences - the map of preferences to be stored
     * @param checkForSuccessor - a boolean: true if successors should be checked for
     * @param propagate - a boolean: true if changes should be propagated to downstream
     * @param visitorMode - the visitor mode
     * @return - PortletPreferencesId : the new instance id
     * @throws PreferenceStoreException
     */
    public PortletPreferencesId storePreferences
            (HttpServletRequest httpRequest, PortletPreferencesId uniqueId, Map preferences,
            boolean checkForSuccessor, boolean propagate, boolean visitorMode)
            throws PreferenceStoreException
    {
        // This public path never forces successor creation; visitor mode is the caller's choice.
        return internalStorePreferences(httpRequest, uniqueId, preferences,
                   checkForSuccessor, propagate, false, visitorMode );
    }

    /**
     * Package-private; AbstractPortletPreferences calls it to pass forceSuccessorCreate. With a
     * null request no options reach the store, and the given id is returned unchanged.
     */
    PortletPreferencesId internalStorePreferences
            (HttpServletRequest httpRequest, PortletPreferencesId uniqueId, Map preferences,
            boolean checkForSuccessor, boolean propagate, boolean forceSuccessorCreate, boolean visitorMode)
            throws PreferenceStoreException
    {
        // select the delegate to use based upon the key
        // NOTE: A new id is returned!
        PortletPreferencesId newId = uniqueId;
        // uniqueId must not be null, because getProvider reads its instance id.
        IPreferenceStore delegate = getProvider(uniqueId, httpRequest);

        // pass values in via the request object

        if(null != httpRequest)
        {
            httpRequest.setAttribute(CHECK_FOR_SUCCESSOR, Boolean.valueOf(checkForSuccessor));
            httpRequest.setAttribute(PROPAGATE, Boolean.valueOf(propagate));
            httpRequest.setAttribute(FORCE_SUCCESSOR_CREATE, Boolean.valueOf(forceSuccessorCreate));
            httpRequest.setAttribute(VISITOR_MODE, Boolean.valueOf(visitorMode) );
            httpRequest.removeAttribute(NEW_ID);
        }
        // The store always receives the original id. A new id comes back only through the NEW_ID
        // attribute.
        delegate.store(newId, preferences, httpRequest);
        // NEW_ID is cleared before the store, so only a value that this store set is returned.
        if (null != httpRequest &&
                null != httpRequest.getAttribute(NEW_ID))
        {
            // get the returned values via the request object
            newId = (PortletPreferencesId) httpRequest.getAttribute(NEW_ID);

        }

        return newId;
    }

    /**
     * store the preferences.
     * @param uniqueId - the unique preference id for the portlet preferences
     * @param preferences - the preferences
     * @param httpRequest - the HttpServletRequest
     * @param checkForSuccessor - whether to check for successors
     * @param propagate - whether it should be propagated to the other instances 
     * @return PortletPreferencesId
     * @throws PreferenceStoreException
     */
    public PortletPreferencesId storePreferences (PortletPreferencesId uniqueId, Map preferences, HttpServletRequest httpRequest, boolean checkForSuccessor, boolean propagate)
            throws PreferenceStoreException
    {
        // visitor mode is always on here
        return internalStorePreferences(httpRequest, uniqueId,  preferences,
                  checkForSuccessor, propagate, false, true );
    }

    @Deprecated
    public PortletPreferencesId storePreferences (PortletPreferencesId uniqueId, Map preferences, HttpServletRequest httpRequest, boolean checkForSuccessor, boolean propagate, boolean forceSuccessorCreate)
            throws PreferenceStoreException
    {
        // visitor mode is always on here
        return internalStorePreferences(httpRequest, uniqueId, preferences, checkForSuccessor, propagate, forceSuccessorCreate, true  );
    }

    /**
     * Remove the preferences associated with uniqueID
     *
     * @param uniqueId - the unique preference id for the portlet preferences
     * @param httpRequest - the HttpServletRequest
     * @throws PreferenceStoreException
     */
    @Deprecated
    public void removePreferences (PortletPreferencesId uniqueId, HttpServletRequest httpRequest)
            throws PreferenceStoreException
    {
        getProvider(uniqueId, httpRequest).remove(uniqueId, httpRequest);
    }

    public boolean supportsPreferences(PortletPreferencesId uniqueId, HttpServletRequest httpRequest)
            throws PreferenceStoreException
    {
       return getProvider(uniqueId, httpRequest).supportsPreferences(uniqueId, httpRequest);
    }

    /**
     * Returns true if changes to these portlet's preferences will be shared with
     * other references to the portlet if it exists elsewhere.
     *
     * @param uniqueId - the unique preference id for the portlet preferences
     * @param httpRequest - the HttpServletRequest
     * @throws PreferenceStoreException
     */
    public boolean canPropagatePreferences(PortletPreferencesId uniqueId, HttpServletRequest httpRequest)
            throws PreferenceStoreException
    {
        // Always true in this base class.
        return true;
    }

    /**
     * Returns true if this preference should be stored/retrieved from a remote repository
     *
     * @param httpRequest - the HttpServletRequest
     * @param uniqueId - the unique preference id for the portlet preferences
     * @throws PreferenceStoreException 
     */
    protected boolean isRemote(HttpServletRequest httpRequest, PortletPreferencesId uniqueId) throws PreferenceStoreException
    {
        // Always false in this base class, so the remote store is used only when a subclass
        // overrides this.
        return false;
    }

    /**
     * Get a instance of IPreferenceStore, This is for persistence. 
     * 
     * @param uniqueId
     * @param httpRequest
     * @return IPreferenceStore
     * @throws PreferenceStoreException
     */
    private IPreferenceStore getProvider(PortletPreferencesId uniqueId, HttpServletRequest httpRequest)
            throws PreferenceStoreException
    {
        return getProvider(uniqueId, httpRequest, null);
    }

    /**
     * Get a instance of IPreferenceStore, This is for persistence. 
     * 
     * @param uniqueId
     * @param httpRequest
     * @param isRemote
     * @return IPreferenceStore
     * @throws PreferenceStoreException
     */
    private IPreferenceStore getProvider(PortletPreferencesId uniqueId, HttpServletRequest httpRequest, Boolean isRemote)
            throws PreferenceStoreException
    {
        // by default get the provider from the provider factory
        IPreferenceStore delegate = getProviderInstance(httpRequest);

        // if this is a customization, get the remote delegate instead
        if (uniqueId.getInstanceId() != -1)
        {
            // retrieve the isRemote bit
            if(isRemote == null) isRemote = new Boolean(isRemote(httpRequest, uniqueId));
            // Only customized instances, whose id is not -1, get here; all others keep the default
            // provider.
            if (isRemote.booleanValue())
            {
                // The remote store is loaded once per object. A failed load throws a
                // PreferenceStoreException, and the load is tried again on the next call.
                if (remoteDelegate == null) {
                    try
                    {
                        remoteDelegate = (IPreferenceStore)
                                Class.forName(REMOTE_DELEGATE_CLASS_NAME).newInstance();
                    }
                    catch (ClassNotFoundException cnfe)
                    {
                        throwPreferenceStoreException(cnfe);
                    }
                    catch (InstantiationException ie)
                    {
                        throwPreferenceStoreException(ie);
                    }
                    catch (IllegalAccessException iae)
                    {
                        throwPreferenceStoreException(iae);
                    }
                }
                delegate = remoteDelegate;
            }
        }
        if(debug.ON) debug.out("Returning provider: " + delegate.getClass().getName());

        return delegate;
    }

    /**
     * Get the default instance for this request. This is either the one specified on the request
     * or the system default one
     *
     * @param httpRequest
     * @return  IPreferenceStore
     */
    private static IPreferenceStore getProviderInstance(HttpServletRequest httpRequest)
    {
        // A class name in the request's PREFERENCE_STORE_PROVIDER attribute overrides the default.
        // It is registered with ProviderFactory on every such call before the lookup.
        IPreferenceStore providerInstance = ProviderFactory.getDefaultProvider();

        if (httpRequest != null)
        {
            String providerName = (String) httpRequest.getAttribute(
                IPreferenceStore.PREFERENCE_STORE_PROVIDER);
            if (providerName != null)
            {
                ProviderFactory.addProviderClass(providerName);
                providerInstance = ProviderFactory.getProviderClass( providerName );
            }
        }
        return providerInstance;
    }

    /**
     * log a message for debugging and throw an exception giving out the details
     *
     * @param cause
     * @throws PreferenceStoreException
     */
    static void throwPreferenceStoreException (Throwable cause) throws PreferenceStoreException
    {
        if(debug.ON) debug.out(cause);
        // Keeps both the cause's message and the cause itself.
        throw new PreferenceStoreException(cause.getMessage (), cause);
    }

    /**
     * Factory used to get instances of this singleton class.
     */
    public static class Factory
    {
        // portal sub class
        private static Class portalPPDelegateClass;

        /**
         * The portal subclass is optional; when it cannot be loaded, the base class is used.
         */
        static
        {
            try
            {
                portalPPDelegateClass = Class.forName("com.bea.portlet.prefs.spi.PortalPreferencePreferenceDelegate");
            }
            catch (Exception e)
            {
                portalPPDelegateClass = null;
            }
        }

        /**
         * return the default instance. This assumes that customizations are enabled
         */
        public static PreferencePersistenceDelegate getInstance()
        {
            return getInstance(true);
        }

        /**
         * get the instances to use depending on the value of customizationEnabled
         *
         * @param customizationEnabled
         */
        public static synchronized PreferencePersistenceDelegate getInstance(boolean customizationEnabled)
        {
            // customizationEnabled matters only while no instance exists; later calls return the
            // cached one whatever they pass.
            if (instance == null)
            {
                instance = createInstance(customizationEnabled);
            }
            return instance;
        }

        /**
         * return a instance based on whether customizations are enabled and
         * the installed implementation
         *
         * @param customizationEnabled
         */
        private static PreferencePersistenceDelegate createInstance(boolean customizationEnabled)
        {
            // portal version
            if (customizationEnabled && portalPPDelegateClass != null)
            {
                try
                {
                    return (PreferencePersistenceDelegate) portalPPDelegateClass.newInstance();
                }
                catch (Exception e)
                {
                    // On failure null is returned and instance stays null, so each later
                    // getInstance tries again.
                    NetUIxLoggerFactory.getLogger().logTaskException(
                            "createInstance",
                            "PreferencePersistenceDelegate", e);
                    return null;
                }
            }
            // else use base impl
            else
            {
                return new PreferencePersistenceDelegate();
            }
        }
    }

}
