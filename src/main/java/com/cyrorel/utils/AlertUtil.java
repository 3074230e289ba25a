/*
 * Shows a message dialog with one confirm button, with or without a title.
 */
package com.cyrorel.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import com.cyrorel.net.http.HttpConstString;

public class AlertUtil {
    public static void show(Context context, String content) {
        String ok = "确定";
        // The button label starts as a built-in default and is replaced by the string resource
        // that HttpConstString.HTTP_OK names whenever ResUtil reports a nonzero id for it.
        if (ResUtil.getStringId(HttpConstString.HTTP_OK) != 0) {
            ok = ResUtil.getString(HttpConstString.HTTP_OK);
        }
        AlertDialog.Builder builder;
        // From API 21 the platform Material light alert theme is used; older versions take the
        // context's default dialog theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context);
        } else {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        builder.setMessage(content);
        // No listener is set, so tapping the button only dismisses the dialog.
        builder.setPositiveButton(ok, null);
        builder.show();
    }

    public static void show(Context context, String title, String content) {
        String ok = "确定";
        if (ResUtil.getStringId(HttpConstString.HTTP_OK) != 0) {
            ok = ResUtil.getString(HttpConstString.HTTP_OK);
        }
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context);
        } else {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton(ok, null);
        builder.show();
    }
}
