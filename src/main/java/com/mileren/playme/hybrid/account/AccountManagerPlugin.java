/*
 * Exposes device accounts to the Cordova web layer through the single "getAccounts" action.
 * execute reads the account type from the first argument, and getAccounts asks Android's
 * AccountManager for accounts of that type. Only accounts whose name matches the platform email
 * pattern are kept, each as an object with "email" and "type" keys in the returned array. The
 * callback is stored in a field so getAccounts can report JSON errors, so execute must set it
 * before calling getAccounts.
 */
package com.mileren.playme.hybrid.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Log;
import android.util.Patterns;

import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManagerPlugin extends CordovaPlugin {

    final private String TAG = "CORDOVA_ACCOUNTMANAGER";
    /**
     * Set at the start of each execute call; getAccounts reports errors through it, so it refers
     * to the most recent request's callback.
     */
    CallbackContext callbackContext;

    public AccountManagerPlugin() {
    }

    @Override
    public boolean execute(String action, JSONArray data,
            CallbackContext callbackContext) {

        this.callbackContext = callbackContext;

        boolean isValidAction = true;

        try {
            if ("getAccounts".equals(action)) {
                // getString(0) throws JSONException when the argument is missing, and that is
                // reported through error below; an empty string asks for accounts of every type.
                String accountType = data.getString(0);
                JSONArray jsonAccounts = getAccounts(accountType);
                callbackContext.success(jsonAccounts);
            } else {
                // Returning false tells Cordova the action is unknown, and no callback is invoked
                // for it.
                isValidAction = false;
            }
        } catch (IllegalStateException e) {
            callbackContext.error(e.getMessage());
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
        // Stays true for getAccounts even when an error was sent, because the action itself was
        // recognized.
        return isValidAction;
    }

    private JSONArray getAccounts(String account_type) {
        JSONArray result = new JSONArray();
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts;
        AccountManager manager = AccountManager.get(cordova.getActivity());
        // an empty type means accounts of any type
        if (account_type.isEmpty()) {
            account_type = null;
        }
        accounts = manager.getAccountsByType(account_type);

        for (Account account : accounts) {
            Log.d(TAG, "Account details, name: " + account.name + " - type: "
                    + account.type);
            // Only accounts named like user@host pass; a plain username such as "player1" is
            // dropped.
            if (emailPattern.matcher(account.name).matches()) {
                JSONObject account_object = new JSONObject();
                try {
                    account_object.put("email", account.name);
                    account_object.put("type", account.type);
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                }
                result.put(account_object);
            }
        }
        return result;
    }

}
