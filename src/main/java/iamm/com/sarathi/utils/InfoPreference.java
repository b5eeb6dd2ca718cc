package iamm.com.sarathi.utils;

import android.content.Context;

/**
 * The signed-in user's details, which the sign-in screen stores in the preferences named "info".
 */
public class InfoPreference {
    public static String authToken(Context context) {
        return context.getSharedPreferences("info", Context.MODE_PRIVATE).getString("auth_token", "");
    }

    public static String getProfileId(Context context) {
        return context.getSharedPreferences("info", Context.MODE_PRIVATE).getString("profile_id", "");
    }
}
