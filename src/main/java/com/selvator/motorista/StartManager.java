/*
 * Keeps one string, the start id, in the private SharedPreferences file "start" under key
 * "id_start". MainActivity's bridge writes it, and AppService reads it on each location fix.
 */
package com.selvator.motorista;

import android.content.Context;
import android.content.SharedPreferences;

public class StartManager {
    String SHARED_REF_NAME = "start";
    String SESSION_KEY = "id_start";

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    public StartManager(Context context)
    {
        sharedPreferences = context.getSharedPreferences(SHARED_REF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public void SaveStart(String start)
    {
        editor.putString(SESSION_KEY, start).commit();
    }

    public String GetStart()
    {
        // Returns "" until a value has been saved.
        return sharedPreferences.getString(SESSION_KEY, "");
    }


}
