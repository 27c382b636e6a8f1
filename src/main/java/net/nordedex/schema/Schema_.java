/*
 * Builds one Schema subclass instance on first request, holding the application context rather
 * than the caller's, and reuses it afterwards; init copies that context into the inherited field
 * and then calls loadSchema.
 */
package net.nordedex.schema;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Schema_
  extends Schema
{
  private Context appContext;
  private static Schema_ instance;
  
  private Schema_(Context context)
  {
    this.appContext = context;
  }
  
  public static Schema_ getInstance_(Context context)
  {
    if (instance == null)
    {
      // Construction and init run with no view-change notifier installed, and the caller's
      // notifier is put back afterwards.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance = new Schema_(context.getApplicationContext());
      instance.init();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance;
  }
  
  private void init()
  {
    this.context = this.appContext;
    loadSchema();
  }
}
