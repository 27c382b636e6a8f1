/*
 * Maps card-type names to drawable ids and applies them to ImageViews. Each name is matched
 * case-insensitively against the whole string, and "Discover" also accepts its French form. The
 * small-icon setter gets its id from getTinyImageResourceIdForCreditCardType and resizes the view
 * to a 20 dp square with dp margins. The full-size setter has its own chain, which has no "Cash"
 * entry and leaves the view untouched for names it does not know.
 */
package net.nordedex.helper;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quatalor.core.R;

public class ImageResourceLoader {
  
  public static void setTinyImageResourceIdForCreditCardType(ImageView view, String type) {
    // The default margins are 5 dp on every side.
    setTinyImageResourceIdForCreditCardType(view, type, 5, 5, 5, 5);
  }

    public static void setTinyImageResourceIdForCreditCardType(ImageView view, String type,
            int left, int top, int right, int bottom) {
        // A null view returns at once and a null type clears the image. An unknown type yields id
        // 0, which leaves both the image and the layout as they were.
        int resourceId = 0;
        if (view == null) {
            return;
        } else if (type == null) {
            view.setImageDrawable(null);
        } else {
            resourceId = getTinyImageResourceIdForCreditCardType(type);

            if (resourceId != 0) {
                view.setImageResource(resourceId);
                ViewGroup.MarginLayoutParams mlp;
                // Fresh params replace the existing ones, using the LinearLayout kind when the
                // current params are LinearLayout and RelativeLayout otherwise. Any weight,
                // gravity or rules the old params carried are dropped. At density 2 the size of 20
                // becomes 40.5, cast to 40 px.
                if ( view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    mlp = new LinearLayout.LayoutParams((int)HelperFunctions.dp2px(view.getContext().getResources(), 20), (int)HelperFunctions.dp2px(view.getContext().getResources(), 20));
                }else {
                    mlp = new RelativeLayout.LayoutParams((int)HelperFunctions.dp2px(view.getContext().getResources(), 20), (int)HelperFunctions.dp2px(view.getContext().getResources(), 20));
                }

                // At density 2 each default margin of 5 becomes 10.5, cast to 10 px.
                mlp.setMargins((int)HelperFunctions.dp2px(view.getContext().getResources(), left), (int)HelperFunctions.dp2px(view.getContext().getResources(), top), (int)HelperFunctions.dp2px(view.getContext().getResources(), right), (int)HelperFunctions.dp2px(view.getContext().getResources(), bottom));

                view.setLayoutParams(mlp);
            }
        }
    }
  
  public static void setImageResourceIdForCreditCardType(ImageView view, String type) {
    if (view == null) {
      return;
    }
    // A null type clears the image. A type matching none of the branches below leaves whatever
    // image the view already showed.
    if (type == null) {
      view.setImageDrawable(null);
    } else if (type.equalsIgnoreCase("American Express")) {
      view.setImageResource(R.drawable.creditcard_american_express);
    } else if (type.equalsIgnoreCase("Diners Club")) {
      view.setImageResource(R.drawable.creditcard_diners_club);
    } else if (type.equalsIgnoreCase("Discover") || type.equalsIgnoreCase("Découvrir")) {
      view.setImageResource(R.drawable.creditcard_discover);
    } else if (type.equalsIgnoreCase("JCB")) {
      view.setImageResource(R.drawable.creditcard_jcb);
    } else if (type.equalsIgnoreCase("Maestro")) {
      view.setImageResource(R.drawable.creditcard_maestro);
    } else if (type.equalsIgnoreCase("MasterCard")) {
      view.setImageResource(R.drawable.creditcard_mastercard);
    } else if (type.equalsIgnoreCase("Visa")) {
      view.setImageResource(R.drawable.creditcard_visa);
    } else if (type.equalsIgnoreCase("Dankort")){
      view.setImageResource(R.drawable.creditcard_dankort);
    } else if (type.equalsIgnoreCase("Visa Electron")){
      view.setImageResource(R.drawable.creditcard_visaelectron);
    } else if (type.equalsIgnoreCase("Laser")){
      view.setImageResource(R.drawable.creditcard_laser);
    }
  }

  /**
   * Returns 0 for null or unrecognised names, and 0 is the sentinel that
   * setTinyImageResourceIdForCreditCardType checks. Because matching is on the whole string,
   * "Visa" being tested first never catches "Visa Electron".
   */
  public static int getTinyImageResourceIdForCreditCardType(String type) {
    int resourceId = 0;

      if (type != null) {
        if (type.equalsIgnoreCase("American Express")) {
          resourceId = R.drawable.creditcard_american_express;
        } else if (type.equalsIgnoreCase("Cash")) {
          resourceId = R.drawable.creditcard_cash;
        } else if (type.equalsIgnoreCase("Diners Club")) {
          resourceId = R.drawable.creditcard_diners_club;
        } else if (type.equalsIgnoreCase("Discover") || type.equalsIgnoreCase("Découvrir")) {
          resourceId = R.drawable.creditcard_discover;
        } else if (type.equalsIgnoreCase("JCB")) {
          resourceId = R.drawable.creditcard_jcb;
        } else if (type.equalsIgnoreCase("Maestro")) {
          resourceId = R.drawable.creditcard_maestro;
        } else if (type.equalsIgnoreCase("MasterCard")) {
          resourceId = R.drawable.creditcard_mastercard;
        } else if (type.equalsIgnoreCase("Visa")) {
          resourceId = R.drawable.creditcard_visa;
        } else if (type.equalsIgnoreCase("Dankort")){
          resourceId = R.drawable.creditcard_dankort;
        } else if (type.equalsIgnoreCase("Visa Electron")){
          resourceId = R.drawable.creditcard_visaelectron;
        } else if (type.equalsIgnoreCase("Laser")){
          resourceId = R.drawable.creditcard_laser;
        }
      }
      return resourceId;
  }
}
