/*
 * Holds one profile-to-extension array mapping: the extension and profile keys, the chosen value,
 * the profile array element and its enclosing root array element, plus flags telling callers
 * whether to grow the profile or child array. The construct methods turn these elements into
 * concrete paths. They apply parentIndex to the root's first child and, for nested arrays, a
 * caller-given index to the profile array's first child. They then splice the rest of a formatted
 * path onto the concrete root prefix. All state crosses Parcel boundaries in a fixed field order.
 */
package net.nordedex.schema.arrays;

import android.os.Parcel;
import android.os.Parcelable;

import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;
import net.nordedex.schema.Schema;

public class PopArrayValues
  implements Parcelable
{
  private String extensionKey = null;
  private String profileKey = null;
  private String extensionValue = null;
  private Element arrayElement = null;
  private Element rootElement = null;
  /**
   * Stays -1 until setArrayInArrayParentIndex is called; all four construct methods pass it to
   * alterPathForArrays as is.
   */
  private int parentIndex = -1;
  private String arrayParent = null;
  private boolean containsMultipleArrays = false;
  private boolean incrementProfileArray = false;
  private boolean incrementChildArray = false;
  private boolean hasParentIndex = false;
  
  public PopArrayValues(String extensionKey, String profileKey, String extensionValue, Element arrayElement, Element rootElement)
  {
    this.extensionKey = extensionKey;
    this.profileKey = profileKey;
    this.extensionValue = extensionValue;
    this.arrayElement = arrayElement;
    this.rootElement = rootElement;
  }
  
  /**
   * Shallow copy: both Element references are shared with the source, not cloned.
   */
  public PopArrayValues(PopArrayValues popArrayValues)
  {
    this.extensionKey = popArrayValues.extensionKey;
    this.profileKey = popArrayValues.profileKey;
    this.extensionValue = popArrayValues.extensionValue;
    this.arrayElement = popArrayValues.arrayElement;
    this.rootElement = popArrayValues.rootElement;
    this.incrementProfileArray = popArrayValues.incrementProfileArray;
    this.incrementChildArray = popArrayValues.incrementChildArray;
    this.parentIndex = popArrayValues.parentIndex;
    this.arrayParent = popArrayValues.arrayParent;
    this.containsMultipleArrays = popArrayValues.containsMultipleArrays;
    this.hasParentIndex = popArrayValues.hasParentIndex;
  }
  
  public String getExtensionKey()
  {
    return this.extensionKey;
  }
  
  public void setExtensionKey(String extensionKey)
  {
    this.extensionKey = extensionKey;
  }
  
  public String getProfileKey()
  {
    return this.profileKey;
  }
  
  public void setProfileKey(String profileKey)
  {
    this.profileKey = profileKey;
  }
  
  public String getExtValue()
  {
    return this.extensionValue;
  }
  
  public void setExtValue(String extensionValue)
  {
    this.extensionValue = extensionValue;
  }
  
  public void setIncrementArrayCount(boolean increment)
  {
    this.incrementProfileArray = increment;
  }
  
  public boolean shouldIncrement()
  {
    return this.incrementProfileArray;
  }
  
  public void setIncrementChildArray(boolean incrementChild)
  {
    this.incrementChildArray = incrementChild;
  }
  
  public boolean shouldIncrementChild()
  {
    return this.incrementChildArray;
  }
  
  /**
   * A -1 from ProfileManager.extractIndex is reported as index 0.
   */
  public int getExtensionIndex()
  {
    int index = ProfileManager.extractIndex(this.extensionKey);
    if (index == -1) {
      return 0;
    }
    return index;
  }
  
  public Element getArrayElement()
  {
    return this.arrayElement;
  }
  
  public Element getParentArrayElement()
  {
    return this.rootElement;
  }
  
  public void setArrayInArrayParentIndex(int index)
  {
    this.parentIndex = index;
  }
  
  public int getParentIndex()
  {
    return this.parentIndex;
  }
  
  /**
   * Looks the three elements up again in the given schema by path key, so the elements altered are
   * the ones the schema returns, not the parcelled ones. The root's first child gets parentIndex
   * and the profile array's first child gets index. The leaf under the latter that matches the
   * extension's formatted key supplies the tail: its key loses as many leading characters as the
   * root child's formatted key has (e.g. a 12-character prefix drops the first 12), and the rest
   * is appended to the root child's concrete key.
   */
  public String constructArrayInArrayPath(int index, Schema schema)
  {
    Element actualExtElement = schema.getElement(this.extensionKey);
    Element rootElement = schema.getElement(this.rootElement.getPathKey());
    Element profileArrayElement = schema.getElement(this.arrayElement.getPathKey());
    Element rootFirstChild = rootElement.getFirstChildElement();
    rootFirstChild.alterPathForArrays(this.parentIndex);
    String staticPath = rootFirstChild.getPathKey();
    Element profileFirstChild = profileArrayElement.getFirstChildElement();
    profileFirstChild.alterPathForArrays(index);
    String leafFormattedPath = Element.findLeafElement(profileFirstChild, actualExtElement.getFormattedPathKey()).getPathKey();
    // leafFormattedPath holds the leaf's path key; if it is shorter than the root child's
    // formatted key, substring throws StringIndexOutOfBoundsException.
    String profileExtension = leafFormattedPath.substring(rootFirstChild.getFormattedPathKey().length(), leafFormattedPath.length());
    return staticPath + profileExtension;
  }
  
  /**
   * Same steps as constructArrayInArrayPath, but the tail comes from the leaf's parent path key,
   * so the result names the node containing the leaf.
   */
  public String constructImagePath(int index, Schema schema)
  {
    Element actualExtElement = schema.getElement(this.extensionKey);
    Element rootElement = schema.getElement(this.rootElement.getPathKey());
    Element profileArrayElement = schema.getElement(this.arrayElement.getPathKey());
    Element rootFirstChild = rootElement.getFirstChildElement();
    rootFirstChild.alterPathForArrays(this.parentIndex);
    String staticPath = rootFirstChild.getPathKey();
    Element profileFirstChild = profileArrayElement.getFirstChildElement();
    profileFirstChild.alterPathForArrays(index);
    String leafFormattedPath = Element.findLeafElement(profileFirstChild, actualExtElement.getFormattedPathKey()).getParentPathKey();
    String profileExtension = leafFormattedPath.substring(rootFirstChild.getFormattedPathKey().length(), leafFormattedPath.length());
    return staticPath + profileExtension;
  }
  
  /**
   * alterPathForArrays is applied to a clone of the root's first child instead of the child held
   * by rootElement. The array element's formatted key loses as many leading characters as the
   * altered clone's formatted key has, and the remainder is appended to the clone's concrete key.
   */
  public String constructPathCount()
  {
    Element rootFirst = this.rootElement.getFirstChildElement().clone();
    String arrayFormattedPath = this.arrayElement.getFormattedPathKey();
    rootFirst.alterPathForArrays(this.parentIndex);
    String rootFormattedPath = rootFirst.getFormattedPathKey();
    String actualEnd = arrayFormattedPath.substring(rootFormattedPath.length());
    return rootFirst.getPathKey() + actualEnd;
  }
  
  /**
   * Gives the concrete key of the root's first child for parentIndex, again working on a clone.
   */
  public String constructParentPath()
  {
    Element firstChild = this.rootElement.getFirstChildElement().clone();
    firstChild.alterPathForArrays(this.parentIndex);
    return firstChild.getPathKey();
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public boolean containsMultipleArrays()
  {
    return this.containsMultipleArrays;
  }
  
  public void containsMultipleArrays(boolean containsMultipleArrays)
  {
    this.containsMultipleArrays = containsMultipleArrays;
  }
  
  public boolean isHasParentIndex()
  {
    return this.hasParentIndex;
  }
  
  public void setHasParentIndex(boolean hasParentIndex)
  {
    this.hasParentIndex = hasParentIndex;
  }
  
  /**
   * Field order must mirror writeToParcel exactly; the four flags come back from one boolean array
   * in the order they were written.
   */
  public PopArrayValues(Parcel in)
  {
    this.extensionKey = in.readString();
    this.profileKey = in.readString();
    this.extensionValue = in.readString();
    this.arrayElement = (Element) in.readSerializable();
    this.rootElement = (Element) in.readSerializable();
    // Length must equal the four values written, because readBooleanArray rejects a mismatched
    // length.
    boolean[] booleanArray = new boolean[4];
    in.readBooleanArray(booleanArray);
    this.incrementProfileArray = booleanArray[0];
    this.incrementChildArray = booleanArray[1];
    this.containsMultipleArrays = booleanArray[2];
    this.hasParentIndex = booleanArray[3];
    this.parentIndex = in.readInt();
    this.arrayParent = in.readString();
  }
  
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(this.extensionKey);
    dest.writeString(this.profileKey);
    dest.writeString(this.extensionValue);
    dest.writeSerializable(this.arrayElement);
    dest.writeSerializable(this.rootElement);
    // This order fixes the indices read back in the Parcel constructor: profile increment, child
    // increment, multiple arrays, has parent index.
    dest.writeBooleanArray(new boolean[] { this.incrementProfileArray, this.incrementChildArray, this.containsMultipleArrays, this.hasParentIndex });
    dest.writeInt(this.parentIndex);
    dest.writeString(this.arrayParent);
  }
  
  public static final Parcelable.Creator<PopArrayValues> CREATOR = new Parcelable.Creator<PopArrayValues>()
  {
    public PopArrayValues createFromParcel(Parcel in)
    {
      return new PopArrayValues(in);
    }
    
    public PopArrayValues[] newArray(int size)
    {
      return new PopArrayValues[size];
    }
  };
}
