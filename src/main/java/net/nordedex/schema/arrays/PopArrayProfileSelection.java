/*
 * Carries profile array elements grouped by key across Parcel boundaries, together with an allowed
 * length for each extension array, and walks those keys one at a time. getFirstElementPath
 * restarts the walk and getNextElementPath continues it, while processedElements records the keys
 * already returned. Each key is therefore handed out once per walk, in map iteration order.
 */
package net.nordedex.schema.arrays;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatalor.core.model.ModelBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.nordedex.schema.Element;

public class PopArrayProfileSelection
  extends ModelBase
{
  private Map<String, ArrayList<Element>> allProfileArrayElement = null;
  private Map<String, Integer> extensionArrayElements = null;
  /**
   * Keys already returned by the walk; this list is parcelled too, so a restored object resumes
   * where it left off.
   */
  private ArrayList<String> processedElements = new ArrayList<String>();
  
  public PopArrayProfileSelection(Map<String, ArrayList<Element>> allProfileArrayElement, Map<String, Integer> extensionArrayElements)
  {
    this.allProfileArrayElement = allProfileArrayElement;
    this.extensionArrayElements = extensionArrayElements;
  }
  
  public PopArrayProfileSelection(Parcel in)
  {
    // Read order must match writeToParcel: profile map, extension map, then processed keys.
    this.allProfileArrayElement = (Map<String, ArrayList<Element>>) in.readSerializable();
    this.extensionArrayElements = (Map<String, Integer>) in.readSerializable();
    this.processedElements = (ArrayList<String>) in.readSerializable();
  }
  
  public static final Parcelable.Creator<PopArrayProfileSelection> CREATOR = new Parcelable.Creator<PopArrayProfileSelection>()
  {
    public PopArrayProfileSelection createFromParcel(Parcel in)
    {
      return new PopArrayProfileSelection(in);
    }
    
    public PopArrayProfileSelection[] newArray(int size)
    {
      return new PopArrayProfileSelection[size];
    }
  };
  
  public int describeContents()
  {
    return 0;
  }
  
  public void writeToParcel(Parcel dest, int flags)
  {
    // The maps must be Serializable implementations, otherwise the cast throws ClassCastException.
    dest.writeSerializable((Serializable)this.allProfileArrayElement);
    dest.writeSerializable((Serializable)this.extensionArrayElements);
    dest.writeSerializable(this.processedElements);
  }
  
  public Map<String, ArrayList<Element>> getProfileElements()
  {
    return this.allProfileArrayElement;
  }
  
  /**
   * Re-keys one group by each element's path key, keeping list order; a later element with the
   * same path key replaces the earlier one. An unknown key gives a null list, and the loop then
   * throws NullPointerException.
   */
  public Map<String, Element> getExtractedProfileElements(String key)
  {
    ArrayList<Element> profileElements = this.allProfileArrayElement.get(key);
    Map<String, Element> elementMap = new LinkedHashMap<String, Element>();
    for (Element e : profileElements) {
      elementMap.put(e.getPathKey(), e);
    }
    return elementMap;
  }
  
  public Map<String, Integer> getExtensionArrays()
  {
    return this.extensionArrayElements;
  }
  
  /**
   * True when any profile array holds more elements than its extension allows, e.g. an allowed
   * length of 2 against 3 profile elements; extension keys with no profile array are skipped.
   */
  public boolean shouldUserSelectElements()
  {
    for (String extensionArray : this.extensionArrayElements.keySet())
    {
      int extensionLength = this.extensionArrayElements.get(extensionArray);
      ArrayList<Element> profileArray = this.allProfileArrayElement.get(extensionArray);
      if ((profileArray != null) && (profileArray.size() > extensionLength)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Clearing first means this always returns the first map key, or null when the map is empty.
   */
  public String getFirstElementPath()
  {
    this.processedElements.clear();
    for (String key : this.allProfileArrayElement.keySet()) {
      if (!this.processedElements.contains(key))
      {
        this.processedElements.add(key);
        return key;
      }
    }
    return null;
  }
  
  /**
   * Returns null once every key has been handed out.
   */
  public String getNextElementPath()
  {
    for (String key : this.allProfileArrayElement.keySet()) {
      if (!this.processedElements.contains(key))
      {
        this.processedElements.add(key);
        return key;
      }
    }
    return null;
  }
  
  protected boolean onValidate()
  {
    return (this.allProfileArrayElement != null) && (this.extensionArrayElements != null);
  }
  
  public String getDisplayName()
  {
    return null;
  }
}
