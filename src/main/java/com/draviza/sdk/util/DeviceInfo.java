package com.draviza.sdk.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class DeviceInfo {
    private static boolean packagesFetched = false;
    private static List<String> installedPackages = new ArrayList<>();


    /**
     * Get the Mobile Brand, Such as Xiaomi.
     *
     * @return the mobileBrand
     */
    public static String getBrand() {
        return Build.BRAND;
    }


    /**
     * Get the Mobile Model.
     *
     * @return the mobile model
     */
    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    /**
     * Get the SDK version number of the system.
     *
     * @return systemVersion
     */
    public static String getSdkVersion() {
        return Build.VERSION.SDK_INT + "";
    }

    public static String getAppVersionName(Context context) {
        String versionName = "unknow";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {

        }
        return versionName;
    }

    public static String getAppPackageName(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = null;
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            packageName = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        String result;
        if (isConnected) {
            boolean isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            result = isWiFi ? "wifi" : "mobile network";
        } else {
            result = "no network";
        }
        return result;
    }

    public static String getDeviceId(Context context) {
        TelephonyManager tm;
        String deviceId = "";
        try {
            PackageManager pm = context.getPackageManager();
            if (pm.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
            }

            if (deviceId == null || "".equals(deviceId)) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return deviceId;
    }

    public static String getPhoneNumber(Context context) {
        PackageManager pm = context.getPackageManager();
        String phoneNumber = "";
        if (pm.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = tm.getLine1Number();
        }
        return phoneNumber;
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    public static void fetchInstalledPackageList(final Context context) {
        if (!packagesFetched) {
            HttpManager.getInstance().get(ApiEndpoints.getInstance().getExpPackagesUrl(), null, new JsonCallback() {
                @Override
                public void onError(int httpCode, String error) {
                }

                @Override
                public void onSuccess(JSONObject json) {
                    int code = json.optInt("code", -1);
                    try {
                        if (code == 0) {
                            String data = json.optString("data");
                            if (data != null) {
                                Gson gson = new Gson();
                                java.lang.reflect.Type type = new TypeToken<Collection<String>>() {
                                }.getType();
                                Collection<String> packages = gson.fromJson(data, type);
                                for (String packageName : packages) {
                                    if (isPackageInstalled(context, packageName)) {
                                        installedPackages.add(packageName);
                                    }
                                }
                                packagesFetched = true;
                            }
                        }
                    } catch (Exception e) {
                        LogHelper.debug("/users/exppackages Gson error");
                    }
                }
            });
        }
    }

    public static void uploadInstalledPackages(HashMap params) {
        if (installedPackages.size() != 0) {
            params.put("packages", installedPackages);
            HttpManager.getInstance().postJsonWithFlag(ApiEndpoints.getInstance().getExpPackageReportUrl(), true, params, new JsonCallback() {
                @Override
                public void onError(int httpCode, String error) {

                }

                @Override
                public void onSuccess(JSONObject json) {
                    int code = json.optInt("code", -1);
                    if (code == 0) {
                        packagesFetched = false;
                        installedPackages.clear();
                    }
                }
            });
        }
    }

    public static void verifyDeviceIntegrity(final Activity activity) {

        final int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (availability == ConnectionResult.SUCCESS) {
            final byte[] nonce = ("" + SystemClock.currentThreadTimeMillis()).getBytes();
            SafetyNet.getClient(activity).attest(nonce, "YOUR_SAFETYNET_API_KEY")
                    .addOnSuccessListener(activity, new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object o) {
                            checkResponse((SafetyNetApi.AttestationResponse) o);
                        }

                        public void checkResponse(SafetyNetApi.AttestationResponse response) {
                            try {
                                String jws = response.getJwsResult();
                                String[] jwtParts = jws.split("[.]");

                                if (jwtParts.length == 3) {
                                    // JWS parts are base64url. The verdict counts only when the
                                    // token was signed by attest.android.com and answers this nonce.
                                    JSONObject header = new JSONObject(new String(Base64.decode(jwtParts[0], Base64.URL_SAFE | Base64.NO_WRAP), "utf-8"));
                                    String jwtPayloadJson = new String(Base64.decode(jwtParts[1], Base64.URL_SAFE | Base64.NO_WRAP), "utf-8");
                                    byte[] signature = Base64.decode(jwtParts[2], Base64.URL_SAFE | Base64.NO_WRAP);

                                    JSONObject payloadJson = new JSONObject(jwtPayloadJson);
                                    boolean basicIntegrity = payloadJson.optBoolean("basicIntegrity")
                                            && Base64.encodeToString(nonce, Base64.NO_WRAP).equals(payloadJson.optString("nonce"))
                                            && isSignedByAttestationServer(header, jwtParts[0] + "." + jwtParts[1], signature);

                                    HttpManager.getInstance().addHeader("genuine", basicIntegrity ? "1" : "0");
                                } else {
                                    HttpManager.getInstance().addHeader("genuine", "-1");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                HttpManager.getInstance().addHeader("genuine", "-1");
                            }
                        }
                    })
                    .addOnFailureListener(activity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            HttpManager.getInstance().addHeader("genuine", "-1");
                        }
                    });
        } else {
            HttpManager.getInstance().addHeader("genuine", "-1");
        }
    }

    /**
     * Whether the JWS header's certificate chain is trusted by this device, its leaf is
     * attest.android.com, and the leaf's key signed the given header and payload.
     */
    private static boolean isSignedByAttestationServer(JSONObject header, String signedPart, byte[] signature) throws Exception {
        JSONArray x5c = header.getJSONArray("x5c");
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate[] chain = new X509Certificate[x5c.length()];
        for (int i = 0; i < chain.length; i++) {
            chain[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decode(x5c.getString(i), Base64.NO_WRAP)));
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init((KeyStore) null);
        // Throws CertificateException for a chain that no trusted root vouches for.
        ((X509TrustManager) trustManagers.getTrustManagers()[0]).checkServerTrusted(chain, "RSA");
        if (!Arrays.asList(chain[0].getSubjectX500Principal().getName().split(",")).contains("CN=attest.android.com")) {
            return false;
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(chain[0].getPublicKey());
        verifier.update(signedPart.getBytes("utf-8"));
        return verifier.verify(signature);
    }
}
