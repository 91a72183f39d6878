/*
 * Applies visual changes to views. It swaps a background, image or text color chosen by resource
 * id, and scales a view with an animation according to its focus state and a size code.
 */
package cloud.dravenix.speedcntv.util;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewUtil {

    /**
     * The checks run in order and the first match wins. LinearLayout gets a background drawable,
     * ImageView an image, and TextView with its subclasses a text color. Any other view is left
     * unchanged. eventType must be a resource of the kind each branch expects.
     */
    public static void changeEvent(View view, int eventType){
        if(view instanceof LinearLayout){
            view.setBackground(UIUtils.getDrawable(eventType));
            return;
        }
        if(view instanceof ImageView){
            ((ImageView) view).setImageResource(eventType);
            return;
        }

        if(view instanceof TextView)
            ((TextView) view).setTextColor(UIUtils.getColor(eventType));
    }



    public static void inBackground(View view, int eventType){
        view.setBackground(UIUtils.getDrawable(eventType));
    }

    /**
     * When the view has focus, code 1 scales it to 1.0, 2 to 1.02 and 3 to 1.09, and any other
     * code starts no animation. Losing focus always animates back to 1.0. Every branch that
     * animates sets translationZ to 1.
     */
    public static void zoomView(View view, boolean hasFocus, int eventCode){
        if(hasFocus){
            switch (eventCode) {
                case 1:
                    ViewCompat.animate(view).scaleX(1.0f).scaleY(1.0f).translationZ(1).start();
                    break;
                case 2:
                    ViewCompat.animate(view).scaleX(1.02f).scaleY(1.02f).translationZ(1).start();
                    break;
                case 3:
                    ViewCompat.animate(view).scaleX(1.09f).scaleY(1.09f).translationZ(1).start();
                    break;
            }
        }else{
            ViewCompat.animate(view).scaleX(1.0f).scaleY(1.0f).translationZ(1).start();
        }
    }

}
