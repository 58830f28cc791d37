/*
 * Holds one named preference's description, its value array and its modifiable and inherited
 * flags; instances are made only through the createPreference factories. Values can be replaced
 * whole or as a single value. clone copies the array, so a store can keep copies that are
 * independent of the caller's. equals and hashCode leave out description and inherited; hashCode
 * also leaves out modifiable, which still keeps it consistent with equals.
 */
package com.bea.portlet.prefs;

import java.util.Arrays;
import java.util.Objects;

/**
 * One named preference: its values and whether a portlet instance may change them. Two
 * preferences are equal when their names, values and modifiable flags are.
 */
public class Preference implements Cloneable
{
   private String name;
   private String description;
   private String[] values;
   private boolean modifiable;
   private boolean inherited;

   private Preference(String name, String description, String[] values, boolean modifiable, boolean inherited)
   {
      this.name = name;
      this.description = description;
      // The array is kept as given, not copied, so a caller that later changes it changes this
      // preference too.
      this.values = values;
      this.modifiable = modifiable;
      this.inherited = inherited;
   }

   public static Preference createPreference(String name, String description, String value, boolean modifiable, boolean inherited)
   {
      // A null value becomes a one-element array that holds null, not an empty array;
      // getSingleValue answers null in both cases.
      return new Preference(name, description, new String[] {value}, modifiable, inherited);
   }

   public static Preference createPreference(String name, String description, String[] values, boolean modifiable, boolean inherited)
   {
      // A null array is allowed; getArrayValue then answers null.
      return new Preference(name, description, values, modifiable, inherited);
   }

   public String getName()
   {
      return name;
   }

   public boolean isModifiable()
   {
      return modifiable;
   }

   /**
    * The first value, or null when there is none.
    */
   public String getSingleValue()
   {
      return values == null || values.length == 0 ? null : values[0];
   }

   public void setSingleValue(String value)
   {
      // Replaces the whole array, so any other values are dropped: {"a","b"} becomes {value}.
      values = new String[] {value};
   }

   public String[] getArrayValue()
   {
      // Answers the internal array itself, so changing its elements changes this preference.
      return values;
   }

   public void setArrayValue(String[] values)
   {
      this.values = values;
   }

   /**
    * The copy has its own values array, so changing one leaves the other as it was.
    */
   public Object clone()
   {
      try
      {
         Preference copy = (Preference) super.clone();
         // A null array stays null in the copy.
         if (values != null)
            copy.values = (String[]) values.clone();
         return copy;
      }
      catch (CloneNotSupportedException e)
      {
         // This cannot happen, because the class implements Cloneable.
         throw new InternalError(e);
      }
   }

   public boolean equals(Object other)
   {
      if (!(other instanceof Preference))
         return false;
      Preference o = (Preference) other;
      // Arrays.equals compares element by element, so separately built arrays with the same values
      // are equal, and two null arrays are equal as well.
      return Objects.equals(name, o.name) && Arrays.equals(values, o.values) && modifiable == o.modifiable;
   }

   public int hashCode()
   {
      // Equal preferences always share name and values, so they hash alike; leaving modifiable out
      // only costs collisions.
      return Objects.hashCode(name) * 31 + Arrays.hashCode(values);
   }
}
