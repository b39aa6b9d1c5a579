/*
 * Keeps one string, the escala id, in the private SharedPreferences file "escala" under key
 * "id_escala". MainActivity's bridge writes it, and AppService reads it on each location fix.
 */
package com.selvator.motorista;

import android.content.Context;
import android.content.SharedPreferences;

public class EscalaManager {
    String SHARED_REF_NAME = "escala";
    String SESSION_KEY = "id_escala";

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    public EscalaManager(Context context)
    {
        sharedPreferences = context.getSharedPreferences(SHARED_REF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public void SaveEscala(String escala)
    {
        editor.putString(SESSION_KEY, escala).commit();
    }

    public String GetEscala()
    {
        // Returns "" until a value has been saved.
        return sharedPreferences.getString(SESSION_KEY, "");
    }


}
