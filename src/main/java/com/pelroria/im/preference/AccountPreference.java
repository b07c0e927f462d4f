/*
 * A settings entry that acts as its own click listener, set up by every constructor, so a tap
 * opens the account screen for the app flavour: the account list for the WLM, Yahoo and AIM
 * builds, or the Facebook account screen.
 */
package com.pelroria.im.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.Constants;
import com.pelroria.im.controller.AccountFBActivity;
import com.pelroria.im.controller.AccountListActivity;

public class AccountPreference extends Preference implements Constants, Preference.OnPreferenceClickListener {
        
    private static String LOG_TAG = "AccountPreference";
    
    public AccountPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AccountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AccountPreference(Context context) {
        super(context);
        init();
    }
    
    private void init(){
        setOnPreferenceClickListener(this);
    }

    /**
     * Returns true in every case, so the click counts as handled. If the preference key equals
     * PREF_SS_ADDACCOUNT, the list screen gets ADD_ACCOUNT set to true. If no flavour matches, the
     * intent stays null and no activity starts.
     */
    public boolean onPreferenceClick(Preference pref) {
        Intent i = null;
        if(PelroriaIM.isWLMApp() || PelroriaIM.isYahooApp() || PelroriaIM.isAIMApp()){
            i = new Intent(getContext(), AccountListActivity.class);
            if(PREF_SS_ADDACCOUNT.equals(pref.getKey())){
                i.putExtra("ADD_ACCOUNT", true);
            }
        } else if(PelroriaIM.isFacebookApp()){
            i = new Intent(getContext(), AccountFBActivity.class);
        }
        if(i!=null){
            getContext().startActivity(i);
        }
        return true;
    }
}
