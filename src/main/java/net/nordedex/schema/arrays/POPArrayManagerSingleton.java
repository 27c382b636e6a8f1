/*
 * Lazily creates one shared holder that builds a ProfileManager over the ProfileStore_ instance
 * for the first context passed, and returns that same manager to every later caller.
 */
package net.nordedex.schema.arrays;

import android.content.Context;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.ProfileManager;

public class POPArrayManagerSingleton
{
  private static POPArrayManagerSingleton instance = null;
  ProfileStore profileStore;
  ProfileManager profileManager;
  
  private POPArrayManagerSingleton(Context context)
  {
    profileStore = ProfileStore_.getInstance_(context);
    profileManager = new ProfileManager(profileStore);
  }
  
  public static POPArrayManagerSingleton getInstance(Context context)
  {
    // Contexts passed after the first call are ignored.
    if (instance == null) {
      instance = new POPArrayManagerSingleton(context);
    }
    return instance;
  }
  
  public ProfileManager getPopArrayManager()
  {
    return profileManager;
  }
}
