/*
 * Reads and clears the signed-in user's fields in the private "info" preferences file. getKey
 * returns "" for any missing key. logout asks for confirmation first, while logout2 clears at
 * once; both then call ActiviyController.finishAll. Clearing writes empty strings rather than
 * removing keys, so getKey returns "" either way.
 */
package solbeto.com.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import solbeto.com.mode.ActiviyController;

public class LoginUser {

    /**
     * Callers such as GetVersion test the result against "" to see whether a key is set.
     */
    public static String getKey(String key, Context context) {
        SharedPreferences sp = context.getSharedPreferences("info", Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }


    public static void logout(Context context){
        final SharedPreferences sp = context.getSharedPreferences("info", Context.MODE_PRIVATE);
        AlertDialog.Builder builder =new AlertDialog.Builder(context);
        builder.setTitle("是否退出登录？");
        DialogInterface.OnClickListener ligsener =new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Each field is committed on its own, synchronously, in this order.
                sp.edit().putString("uid", "").commit();
                sp.edit().putString("username", "").commit();
                sp.edit().putString("sex", "").commit();
                sp.edit().putString("realname", "").commit();
                sp.edit().putString("avater", "").commit();
                sp.edit().putString("mobile", "").commit();
                sp.edit().putString("role", "").commit();

                // The "if_login" flag is blanked after the profile fields.
                sp.edit().putString("if_login", "").commit();
                ActiviyController.finishAll();
            }
        };
        builder.setPositiveButton("确定", ligsener);
        DialogInterface.OnClickListener cancelListener =new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };
        // The cancel handler does nothing; the builder closes the dialog.
        builder.setNegativeButton("返回", cancelListener);
        builder.show();
    }

    /**
     * Same clearing as logout without the prompt, for callers that have already decided.
     */
    public static void logout2(Context context){
        final SharedPreferences sp = context.getSharedPreferences("info", Context.MODE_PRIVATE);
        sp.edit().putString("uid", "").commit();
        sp.edit().putString("username", "").commit();
        sp.edit().putString("sex", "").commit();
        sp.edit().putString("realname", "").commit();
        sp.edit().putString("avater", "").commit();
        sp.edit().putString("mobile", "").commit();
        sp.edit().putString("role", "").commit();

        sp.edit().putString("if_login", "").commit();
        ActiviyController.finishAll();

    }
}
