/*
 * Holds a portlet's preferences as two maps of Preference objects keyed by name: per-instance
 * entity entries, which reads check first, and defaults, which reads fall back to. Setters create,
 * change or remove entity entries and refuse existing ones marked unmodifiable, while reset
 * restores an entity entry from its default. internalStore hands the entity map to the
 * PreferencePersistenceDelegate that the Factory supplies. If that delegate reports a different
 * id, the listener, when one is set, is told the old and new ids. The request given to the
 * constructor is reused for every store.
 */
package com.bea.portlet.prefs.spi;

import com.bea.p13n.util.debug.Debug;
import com.bea.portlet.l10n.PrefsStoreExceptionTextFormatter;
import com.bea.portlet.prefs.Preference;
import com.bea.portlet.prefs.UnmodifiableException;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractPortletPreferences
{
   private static final Debug debug = Debug.getInstance(AbstractPortletPreferences.class);
   /**
    * Builds the localized messages for the null-key and unmodifiable-preference errors thrown
    * below.
    */
   protected static final PrefsStoreExceptionTextFormatter formatter = new  PrefsStoreExceptionTextFormatter();

   protected PortletPreferencesId uniqueId;
   /**
    * _defaultPreferences is the map that every read, removal and reset in this class uses;
    * defaultPreferences refers to the same map after construction and is only compared in equals
    * here.
    */
   protected Map _defaultPreferences;
   protected Map defaultPreferences;
   /**
    * Entity entries take precedence over defaults in getValue and getValues; internalStore may
    * swap this map for a reloaded one when a store fails.
    */
   protected Map entityPreferences;

   private IdChangeListener listener;

   private HttpServletRequest httpRequest;

   /**
    * The asserts only run with assertions enabled; otherwise null arguments are kept as given. No
    * listener is set, so an id change found by internalStore goes unreported unless setListener is
    * called later.
    */
   protected AbstractPortletPreferences(PortletPreferencesId uniqueId, Map defaultPreferences, Map entityPreferences, HttpServletRequest httpRequest)
   {
      assert(uniqueId != null);
      assert(defaultPreferences != null);
      assert(entityPreferences != null);
      assert(httpRequest != null);

      this.uniqueId = uniqueId;
      _defaultPreferences = defaultPreferences;
      this.defaultPreferences = defaultPreferences;
      this.entityPreferences = entityPreferences;

      this.httpRequest = httpRequest;
   }

   /**
    * Same as the four-argument form, plus the listener that internalStore notifies when the store
    * returns a different id.
    */
   protected AbstractPortletPreferences(PortletPreferencesId uniqueId, Map defaultPreferences, Map entityPreferences, IdChangeListener listener, HttpServletRequest httpRequest)
   {
      assert(uniqueId != null);
      assert(defaultPreferences != null);
      assert(entityPreferences != null);
      assert(listener != null);
      assert(httpRequest != null);

      this.uniqueId = uniqueId;
      _defaultPreferences = defaultPreferences;
      this.defaultPreferences = defaultPreferences;
      this.entityPreferences = entityPreferences;
      this.listener = listener;

      this.httpRequest = httpRequest;
   }

   /**
    * A key with no entity entry counts as modifiable even if a default exists, because the
    * defaults are not consulted here.
    */
   public boolean isModifiable ( String key )
   {
      if(key == null)
         throw new IllegalArgumentException (formatter.nullKey());
      Preference pref=(Preference) entityPreferences.get (key);
      return pref == null?true:pref.isModifiable();
   }

   public boolean isReadOnly ( String key )
   {
      return !isModifiable(key);
   }


   /**
    * Lookup order is entity, then default, then def. An entity entry whose single value is null
    * does not fall through to the default; def is returned instead.
    */
   public String getValue(String key, String def)
   {
      if(key == null)
         throw new IllegalArgumentException (formatter.nullKey());
      Preference preference=null;
      if(entityPreferences.get (key)!=null)
      {
         preference=(Preference) entityPreferences.get (key);
      }
      else if (_defaultPreferences.get (key) !=null)
      {
         preference=(Preference) _defaultPreferences.get (key);
      }
      if( preference != null && preference.getSingleValue () != null)
      {
         return preference.getSingleValue ();
      }
      // else return default value
      return def;
   }

   /**
    * A null value removes the key instead of storing null, from the entity map and from the
    * defaults, so getValue then returns the caller's def. A non-null value for a key with no
    * entity entry creates a new entity entry and leaves any default untouched. The unmodifiable
    * check applies only to an existing entity entry.
    */
   public void setValue(String key, String value)
      throws UnmodifiableException
   {
      if(key == null)
         throw new IllegalArgumentException (formatter.nullKey());
      boolean isValueNull=false;
      if(value == null)
         isValueNull=true;
      Preference preference =(Preference)entityPreferences.get (key);
      if(preference == null)
      {
         if (isValueNull)
         {
            preference =(Preference)_defaultPreferences.get (key);
            if (preference != null)
            {
               if (debug.ON)
                  debug.out ("Removing key (from default preferences) " + key);
               // With no entity entry, a null value removes the default itself, so the key
               // disappears from both lookups.
               _defaultPreferences.remove (key);
            }
         }
         else
         {
            preference = Preference.createPreference(key,null,value,true,false);
            entityPreferences.put (key,preference);
         }
      }
      else if (!preference.isModifiable ())
      {
         throw new UnmodifiableException(formatter.nonModifiablePreference(key));
      }
      else
      {
         if (isValueNull)
         {
            if(debug.ON)
               debug.out ("Removing key " + key);
            entityPreferences.remove (key);
            if(_defaultPreferences.get (key)!=null)
               _defaultPreferences.remove (key);
         }
         else
         {
            preference.setSingleValue(value);
         }
      }
   }

   /**
    * Same lookup order as getValue, but a zero-length array counts as no value: an entity entry
    * holding an empty array returns def rather than the default's array.
    */
   public String[] getValues(String key, String[] def)
   {
      if(key == null)
         throw new IllegalArgumentException (formatter.nullKey());
      Preference preference=null;
      if(entityPreferences.get (key)!=null)
      {
         preference=(Preference) entityPreferences.get (key);
      }
      else if (_defaultPreferences.get (key) !=null)
      {
         preference=(Preference) _defaultPreferences.get (key);
      }
      if(preference != null && preference.getArrayValue () != null &&
              preference.getArrayValue ().length != 0)
      {
         return preference.getArrayValue ();
      }
         // else return default value
      return def;
   }


   /**
    * Mirrors setValue for arrays; only a null array removes the key, a zero-length array is not
    * treated as null here.
    */
   public void setValues(String key, String[] value) throws UnmodifiableException
   {
      if(key == null)
         throw new IllegalArgumentException (formatter.nullKey());
      boolean isValueNull=false;
      if(value == null)
         isValueNull=true;
      Preference preference =(Preference)entityPreferences.get (key);
      if(preference == null)
      {
         if (isValueNull)
         {
            preference =(Preference)_defaultPreferences.get (key);
            if (preference != null)
            {
               if (debug.ON)
                  debug.out ("Removing key (from default preferences) " + key);
               _defaultPreferences.remove (key);
            }
         }
         else
         {
            preference = Preference.createPreference(key,null,value,true,false);
            entityPreferences.put (key,preference);
         }
      }
      else if (!preference.isModifiable ())
         throw new UnmodifiableException(formatter.nonModifiablePreference(key));
      else
      {
         if (isValueNull)
         {
            if(debug.ON)
               debug.out ("Removing key " + key);
            entityPreferences.remove (key);
            if(_defaultPreferences.get (key)!=null)
               _defaultPreferences.remove (key);
         }
         else
         {
            preference.setArrayValue(value);
         }
      }
   }

   /**
    * Lists entity keys only; keys held only in the defaults are left out.
    */
   public Enumeration getNames()
   {
      // The iterator walks the entity map's live key set rather than a copy, so the map should not
      // be changed while the enumeration is in use.
      return new Enumeration () {
          Iterator iterator= entityPreferences.keySet ().iterator ();
          public boolean hasMoreElements ()
          {
              return iterator.hasNext ();
          }

          public Object nextElement ()
          {
              return iterator.next ();
          }
      };
   }

   /**
    * Does nothing when the key has no entity entry. A copy of the default is put into
    * entityPreferences, so later changes leave the default as it was.
    */
   public void reset(String key) throws UnmodifiableException
   {
      if(key == null)
         throw new IllegalArgumentException (formatter.nullKey());

      if (entityPreferences.get (key) != null)
      {
         Preference preference=(Preference) entityPreferences.get (key);
         // An unmodifiable entity entry blocks reset even when a default exists.
         if (!preference.isModifiable())
         {
            throw new UnmodifiableException(formatter.nonModifiablePreference(key));
         }
         else if(_defaultPreferences.get (key)!=null) 
         {
            if(debug.ON) debug.out ("Replacing with default for key "+ key);
            entityPreferences.put (key,((Preference) _defaultPreferences.get (key)).clone ());
         }
         else
         {
            if(debug.ON) debug.out ("Removing key " + key);
             // With no default to restore, the entry is dropped and reads fall back to the
             // caller's def.
             entityPreferences.remove (key);
         }

      }
   }

   /**
    * Stores without forcing a successor to be created.
    */
   public void internalStore() throws IOException
   {
      internalStore(false);
   }

   protected void internalStore(boolean forceSuccessorCreate) throws IOException
   {
       if (debug.ON) debug.out("Flushing preferences");
      // An instance id of -1 turns customization off, but the Factory caches the delegate it
      // creates first, so this flag only affects the first getInstance call.
      boolean customizationEnabled = (uniqueId.getInstanceId() != -1);

       PreferencePersistenceDelegate delegate =
               PreferencePersistenceDelegate.Factory.getInstance(customizationEnabled);

       // If the store does not throw an exception, the unique ID stays the same.
      PortletPreferencesId newUniqueId = uniqueId;
       try
       {
           // Passes checkForSuccessor true, propagate false and visitorMode true; the delegate
           // sets these as request attributes and returns the id the store left under NEW_ID, or
           // uniqueId when none was set.
           newUniqueId = delegate.internalStorePreferences(httpRequest,
                                                   uniqueId, entityPreferences, true, false, forceSuccessorCreate, true);
       }
       catch (PreferenceStoreException pe)
       {
           // if storing fails, reload the stored preferences, or fall back to
           // copies of the defaults if that fails too
           try
           {
               // Unsaved changes are discarded: the entity map becomes what the store holds, or
               // copies of the defaults when the store holds nothing.
               entityPreferences = delegate.getPreferences(uniqueId, httpRequest, _defaultPreferences);
           }
           catch (PreferenceStoreException pe1)
           {
              // Cloning keeps later entity changes from altering the defaults. Copies are keyed by
              // getName, so a Preference's name must match its default-map key.
              entityPreferences = new HashMap (_defaultPreferences.size());
               Iterator iterator=_defaultPreferences.keySet ().iterator ();
               while(iterator.hasNext ())
               {
                  Preference _copy = (Preference) _defaultPreferences.get (iterator.next ());
                   _copy = (Preference) _copy.clone();
                   entityPreferences.put (_copy.getName (), _copy);
               }
           }

           // The store exception is kept as the cause, so callers of this IOException-only method
           // can still reach it; the entity map has already been reverted by now.
           IOException ioe = new IOException(pe.getMessage());
           ioe.initCause(pe);
           throw ioe;
       }


       // The uniqueId field is not updated here, so after a change it still holds the old id and
       // only the listener learns the new one.
       if(!newUniqueId.equals(uniqueId) && listener != null)
       {
          if(debug.ON) debug.out("Unique ID changed. Hence notifying the listener.");
          listener.idChanged(uniqueId, newUniqueId);
       }
   }

   /**
    * Only entity keys appear, each mapped to its array or to null when that array is null or
    * empty; the result is a new read-only map, not a view.
    */
   public Map getMap()
   {
      Map map = new HashMap();
      Enumeration names = getNames();

      while(names.hasMoreElements ())
      {
         String name = (String)names.nextElement();
         String values[] = getValues(name, null);

         map.put(name, values);
      }

      map= Collections.unmodifiableMap(map);
      return map;
   }

   protected void setListener(IdChangeListener listener)
   {
      this.listener = listener;
   }

   /**
    * Each field pair matches when both refer to the same object or are equal by equals, so two
    * objects also need equal requests, not only equal maps and ids.
    */
   public boolean equals(Object other)
   {
      if ((other==null) || !(other instanceof AbstractPortletPreferences))
         return false;
      AbstractPortletPreferences o=(AbstractPortletPreferences)other;
      if(o==this)
         return true;
      // unique ids
      if(uniqueId!=o.uniqueId)
      {
         if(uniqueId==null || o.uniqueId==null)
            return false;
         if(!uniqueId.equals (o.uniqueId))
            return false;
      }
      // default prefs
      if(_defaultPreferences!=o._defaultPreferences)
      {
         if(_defaultPreferences==null || o._defaultPreferences==null)
            return false;
         if(!_defaultPreferences.equals (o._defaultPreferences))
            return false;
      }
      if(defaultPreferences!=o.defaultPreferences)
      {
         if(defaultPreferences==null || o.defaultPreferences==null)
            return false;
         if(!defaultPreferences.equals (o.defaultPreferences))
            return false;
      }
      // entity prefs
      if(entityPreferences!=o.entityPreferences)
      {
         if(entityPreferences==null || o.entityPreferences==null)
            return false;
         if(!entityPreferences.equals (o.entityPreferences))
            return false;
      }
      // http req
      if(httpRequest!=o.httpRequest)
      {
         if(httpRequest==null || o.httpRequest==null)
            return false;
         if(!httpRequest.equals (o.httpRequest))
            return false;
      }
      return true;
   }

}
