package com.draviza.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.draviza.sdk.api.TokenKeys;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.RegisterVerify;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.api.model.SaveUser;
import com.draviza.sdk.pay.PaymentResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * What the SDK keeps between runs, in one SharedPreferences file: the current user and its tokens,
 * the accounts saved for the login drop-down and the remember flag, the protocol-agreed flag, the
 * protocol and FAQ urls from the client configuration, the current role, the payment results still
 * to be verified, and the last verification-code request. Objects are stored as Gson JSON. Every
 * method reads and writes at call time, so a value saved by one screen is what the next one reads.
 */
public class AccountStore {

    private static final String PREFS_NAME = "draviza_account_store";

    private static final String KEY_CURRENT_USER = "current_user";
    private static final String KEY_SAVED_USERS = "saved_users";
    private static final String KEY_REMEMBER_USER = "remember_user";
    private static final String KEY_PROTOCOL_AGREED = "protocol_agreed";
    private static final String KEY_USER_PROTOCOL_URL = "user_protocol_url";
    private static final String KEY_PERSONAL_PROTOCOL_URL = "personal_protocol_url";
    private static final String KEY_FAQ_URL = "faq_url";
    private static final String KEY_CURRENT_ROLE = "current_role";
    private static final String KEY_PAYMENT_RESULTS = "payment_results";
    private static final String KEY_REGISTER_VERIFY = "register_verify";

    private static final Gson gson = new Gson();

    private AccountStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static <T> T read(Context context, String key, Class<T> type) {
        String json = prefs(context).getString(key, null);
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, type);
    }

    private static void write(Context context, String key, Object value) {
        if (value == null) {
            prefs(context).edit().remove(key).commit();
        } else {
            prefs(context).edit().putString(key, gson.toJson(value)).commit();
        }
    }

    /**
     * The logged-in user, or null when nobody is logged in.
     */
    public static MAPIUser getCurrentUser(Context context) {
        return read(context, KEY_CURRENT_USER, MAPIUser.class);
    }

    /**
     * Stores the user as the current one, its access and refresh tokens under the TokenKeys names
     * beside it. null forgets the current user and its tokens.
     */
    public static void saveCurrentUser(Context context, MAPIUser user) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (user == null) {
            editor.remove(KEY_CURRENT_USER)
                    .remove(TokenKeys.accessTokenKey)
                    .remove(TokenKeys.refreshTokenKey);
        } else {
            editor.putString(KEY_CURRENT_USER, gson.toJson(user))
                    .putString(TokenKeys.accessTokenKey, user.getToken())
                    .putString(TokenKeys.refreshTokenKey, user.getRefreshToken());
        }
        editor.commit();
    }

    /**
     * Forgets everything of the current login: the user, its tokens and the role submitted for it.
     * The saved accounts, the remember flag and the pending payment results stay.
     */
    public static void clearLoginInfo(Context context) {
        prefs(context).edit()
                .remove(KEY_CURRENT_USER)
                .remove(TokenKeys.accessTokenKey)
                .remove(TokenKeys.refreshTokenKey)
                .remove(KEY_CURRENT_ROLE)
                .commit();
    }

    /**
     * The accounts for the login drop-down, oldest first, so the last one is the most recently
     * saved. Never null.
     */
    public static ArrayList<SaveUser> getSavedUsers(Context context) {
        String json = prefs(context).getString(KEY_SAVED_USERS, null);
        if (json == null) {
            return new ArrayList<SaveUser>();
        }
        return gson.fromJson(json, new TypeToken<ArrayList<SaveUser>>() {
        }.getType());
    }

    /**
     * Called after a successful account login, sign-up, binding or password change. With "remember
     * user" on, the account replaces any entry with the same account name and goes to the end of
     * the list; with it off, the account is not kept (an earlier entry for it is dropped, so no old
     * password stays behind).
     */
    public static void saveAccount(Context context, SaveUser saveUser) {
        ArrayList<SaveUser> users = getSavedUsers(context);
        removeByAccount(users, saveUser.getAccount());
        if (isRememberUser(context)) {
            users.add(saveUser);
        }
        write(context, KEY_SAVED_USERS, users);
    }

    /**
     * Deletes the saved account with this account name from the drop-down list.
     */
    public static void removeSavedUser(Context context, String account) {
        ArrayList<SaveUser> users = getSavedUsers(context);
        removeByAccount(users, account);
        write(context, KEY_SAVED_USERS, users);
    }

    private static void removeByAccount(ArrayList<SaveUser> users, String account) {
        Iterator<SaveUser> iterator = users.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(iterator.next().getAccount(), account)) {
                iterator.remove();
            }
        }
    }

    /**
     * The login screen's "remember user" box; on until the player unticks it.
     */
    public static boolean isRememberUser(Context context) {
        return prefs(context).getBoolean(KEY_REMEMBER_USER, true);
    }

    public static void setRememberUser(Context context, boolean remember) {
        prefs(context).edit().putBoolean(KEY_REMEMBER_USER, remember).commit();
    }

    /**
     * The protocol dialog is needed once the client configuration has given both agreement urls.
     */
    public static boolean needShowProtocol(Context context) {
        return !TextUtils.isEmpty(getUserProtocolUrl(context))
                && !TextUtils.isEmpty(getPersonalProtocolUrl(context));
    }

    /**
     * True once the player has ticked both agreements and pressed OK.
     */
    public static boolean hasAgreedProtocol(Context context) {
        return prefs(context).getBoolean(KEY_PROTOCOL_AGREED, false);
    }

    public static void setProtocolAgreed(Context context, boolean agreed) {
        prefs(context).edit().putBoolean(KEY_PROTOCOL_AGREED, agreed).commit();
    }

    /**
     * The user agreement's url from the client configuration; null until it is loaded.
     */
    public static String getUserProtocolUrl(Context context) {
        return prefs(context).getString(KEY_USER_PROTOCOL_URL, null);
    }

    public static void saveUserProtocolUrl(Context context, String url) {
        prefs(context).edit().putString(KEY_USER_PROTOCOL_URL, url).commit();
    }

    /**
     * The personal-information agreement's url from the client configuration; null until it is
     * loaded.
     */
    public static String getPersonalProtocolUrl(Context context) {
        return prefs(context).getString(KEY_PERSONAL_PROTOCOL_URL, null);
    }

    public static void savePersonalProtocolUrl(Context context, String url) {
        prefs(context).edit().putString(KEY_PERSONAL_PROTOCOL_URL, url).commit();
    }

    /**
     * The FAQ page's url from the client configuration; null until it is loaded.
     */
    public static String getFaqUrl(Context context) {
        return prefs(context).getString(KEY_FAQ_URL, null);
    }

    public static void saveFaqUrl(Context context, String url) {
        prefs(context).edit().putString(KEY_FAQ_URL, url).commit();
    }

    /**
     * The role last submitted by the game, or null.
     */
    public static RoleInfo getCurrentRole(Context context) {
        return read(context, KEY_CURRENT_ROLE, RoleInfo.class);
    }

    public static void saveCurrentRole(Context context, RoleInfo roleInfo) {
        write(context, KEY_CURRENT_ROLE, roleInfo);
    }

    /**
     * The payment results the server has not yet confirmed, in the order they were kept. Never
     * null.
     */
    public static ArrayList<PaymentResult> getPendingPaymentResults(Context context) {
        String json = prefs(context).getString(KEY_PAYMENT_RESULTS, null);
        if (json == null) {
            return new ArrayList<PaymentResult>();
        }
        return gson.fromJson(json, new TypeToken<ArrayList<PaymentResult>>() {
        }.getType());
    }

    /**
     * Keeps a payment result until the server confirms it. A result for an order already kept
     * replaces the earlier one.
     */
    public static void savePaymentResult(Context context, PaymentResult paymentResult) {
        ArrayList<PaymentResult> results = getPendingPaymentResults(context);
        removeByOrderNum(results, paymentResult.getOrderNum());
        results.add(paymentResult);
        write(context, KEY_PAYMENT_RESULTS, results);
    }

    /**
     * Drops the kept result of the same order (matched by order number, since DraviZaService
     * rebuilds the result from its intent).
     */
    public static void removePaymentResult(Context context, PaymentResult paymentResult) {
        ArrayList<PaymentResult> results = getPendingPaymentResults(context);
        removeByOrderNum(results, paymentResult.getOrderNum());
        write(context, KEY_PAYMENT_RESULTS, results);
    }

    private static void removeByOrderNum(ArrayList<PaymentResult> results, String orderNum) {
        Iterator<PaymentResult> iterator = results.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(iterator.next().getOrderNum(), orderNum)) {
                iterator.remove();
            }
        }
    }

    /**
     * The last verification-code request (sign-up, bind phone and reset password share it), so a
     * screen entered again resumes its countdown; null when none was made.
     */
    public static RegisterVerify getRegisterVerify(Context context) {
        return read(context, KEY_REGISTER_VERIFY, RegisterVerify.class);
    }

    public static void saveRegisterVerify(Context context, RegisterVerify registerVerify) {
        write(context, KEY_REGISTER_VERIFY, registerVerify);
    }
}
