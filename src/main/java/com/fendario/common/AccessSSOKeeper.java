/*
 * Keeps login-related strings and a JSON list of CustomInfo history entries in one private
 * SharedPreferences file named "suite_sso". Static methods share one preferences/editor pair, and
 * each method taking a Context first calls init with that context if either is still null, so any
 * of them can be called first. Every write uses commit, which waits for the write to reach disk
 * before returning.
 */
package com.fendario.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendario.hawk.sortRecyclerView.CustomInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class AccessSSOKeeper {
    private static final String PREFERENCES_NAME = "suite_sso";
    public static final String CUSTOM_LOGIN_HISTORY = "custom_history";

    /**
     * Shared by every static method; the first Context passed in decides which SharedPreferences
     * instance is held for the rest of the process.
     */
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;

    public static void init(Context mContext){
        preferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static void setHistoryList(Context context, List<CustomInfo> list) {
        if(preferences==null || editor==null){
            init(context);
        }
        // A null or empty list is ignored rather than saved, so passing an empty list leaves any
        // stored history in place instead of clearing it.
        if(list != null && list.size()>0){
            Gson gson = new Gson();
            String json = gson.toJson(list);
            editor.putString(CUSTOM_LOGIN_HISTORY,json);
            editor.commit();
        }
    }

    public static List<CustomInfo> getHistoryList(Context context) {
        if(preferences==null || editor==null){
            init(context);
        }
        List<CustomInfo> mlist = new ArrayList<>();
        String json = preferences.getString(CUSTOM_LOGIN_HISTORY,null);

        // No history saved yet gives a new empty list rather than null, so callers can iterate
        // without a check.
        if(json==null){
            return mlist;  
        }
        Gson gson = new Gson();
        // The stored JSON is parsed back into a list through a TypeToken and copied into the fresh
        // ArrayList, so the caller gets a mutable list.
        mlist.addAll(gson.fromJson(json, new TypeToken<List<CustomInfo>>() {
        }.getType()));
        return mlist;
    }


    public static String readLocalFileInfo(Context context, String key) {
        if(preferences==null || editor==null){
            init(context);
        }
        // A missing key returns an empty string, so callers cannot tell an absent key from one
        // stored as "".
        return preferences.getString(key, "");
    }

    public static boolean removeLocalFileInfo(Context context,String key) {
        if(preferences==null || editor==null){
            init(context);
        }
        editor.remove(key);
        editor.commit();
        // The commit result is not checked; true is returned in every case.
        return true;  
    }

    public static void writeLocalFileInfo(Context context,String key,String value) {
        if(preferences==null || editor==null){
            init(context);
        }
        editor.putString(key, value);
        editor.commit();
    }

    /**  
     * 清除保存的授权信息  
     *   
     * @param context  应用程序上下文环境  
     */
    public static void clear(Context context) {
        // With no context nothing is removed.
        if(context==null){
            return;
        }
        // Opens its own editor on the same preferences file instead of the static one, so this
        // works even before init has run; only the keys listed below are removed, and the custom
        // history entry stays.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.remove("loginName");
        editor.remove("userPwd");
        editor.remove("userKey");
        editor.remove("userName");
        editor.remove("userIdentity");
        editor.remove("identity");
        editor.remove("practiceKey");
        editor.remove("checkUpdate");
        editor.commit();
    }
}
