/*
 * Static helpers that read sizes, rotation and theme colors from an Activity, plus formatting of
 * second counts as clock text. Most methods cast their Context to Activity and throw
 * ClassCastException for any other kind; getStatusBarHeight needs only resources.
 */
package com.lorvilio.dguard_android.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;

import com.lorvilio.dguard_android.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class WindowUtil {

    public static int getActionBarHeight(Context context){

        // Uses the action bar's current height when one exists, else the theme's actionBarSize in
        // pixels, or 0 when that can't be resolved.
        if (((Activity) context).getActionBar() != null) {
            return ((Activity) context).getActionBar().getHeight();
        }else {

            TypedValue tv = new TypedValue();
            int actionBarHeight;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    && ((Activity) context).getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, ((Activity) context).getResources().getDisplayMetrics());
                return actionBarHeight;
            }else{
                return 0;
            }

        }

    }

    public static DisplayMetrics getDisplayMetrics(Context context){
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    public static int getStatusBarHeight(Context ctx) {
        int statusBarHeight = 0;

        // The framework dimen is looked up by name; getIdentifier returns 0 when it doesn't exist,
        // which leaves the result at 0.
        int statusBarHeightId = ctx.getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId > 0) {
            statusBarHeight = ctx.getResources()
                    .getDimensionPixelSize(statusBarHeightId);
        }

        return statusBarHeight;
    }

    public static int dp2px(int dp, Context context){
        // The cast to int truncates: at density 1.5, 10 dp gives 15 px and 3 dp gives 4.5,
        // returned as 4.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                ((Activity) context).getResources().getDisplayMetrics());
    }

    public static boolean isLandScape(Context context){
        // Rotation is measured from the display's natural orientation, so only a quarter turn
        // either way counts as landscape.
        int rotate = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
        if((rotate == Surface.ROTATION_90) || (rotate == Surface.ROTATION_270))
            return true;
        else
            return false;
    }

    // based on second
    public static String convertSecondToMMString(int duration){
        // Formatting in UTC keeps the local offset out of the epoch-based Date, and 1000L makes
        // the multiplication long so large counts don't overflow int. Hours are dropped: 125
        // seconds gives 02:05, and 3725 seconds also gives 02:05.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        format.setTimeZone(tz);
        return format.format(new Date(duration * 1000L));
    }

    // based on second
    public static String convertSecondToHHMMString(int duration ){
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        format.setTimeZone(tz);

        // Hours wrap each day: 90061 seconds gives 01:01:01.
        return format.format(new Date(duration * 1000L));
    }

    public static Integer getColorPrimaryText(Activity activity) {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        int[] textColorAttr = new int[] { android.R.attr.textColorPrimary };
        int indexOfAttrTextColor = 0;
        // The resolved data is used as a style to read textColorPrimary from, with white when that
        // style yields no color.
        TypedArray a = activity.obtainStyledAttributes(typedValue.data, textColorAttr);
        return a.getColor(indexOfAttrTextColor, Color.WHITE);
    }

    public static int getColorFromAttrOnOff(Activity activity, boolean isOn){
        int colorId;
        TypedValue typedValue = new TypedValue();
        if(isOn)
            colorId = R.attr.colorOn;
        else
            colorId = R.attr.colorOff;

        // Resolves colorOn or colorOff against the current theme and returns the raw data, which
        // is the color when the attribute holds a color literal.
        activity.getTheme().resolveAttribute(colorId, typedValue, true);

        return typedValue.data;
    }

    public static int getColorFromAttrThumbnail(Activity activity){
        int colorId;
        TypedValue typedValue = new TypedValue();

        colorId = R.attr.colorBackgroundThumbnail;

        activity.getTheme().resolveAttribute(colorId, typedValue, true);

        return typedValue.data;
    }
}
