package com.game.platform;

public class PlatformConfig {





    /**
     * initPlatform passes appid, PackageID, APPSFLYER, FIREBASE_SENDER_ID, API_BASE_URL and
     * OSS_ENDPOINT to the SDK.
     */
    public static String appid = "YOUR_GAME_ID";
    public static String PackageID = "YOUR_PACKAGE_ID";
    public static String GAME_CHANNEL = "GameChannel.GOOGLE";
    public static String GAME_REGION = "GameRegion.REGION_KR";
    public static String APPSFLYER = "YOUR_APPSFLYER_KEY";
	public static String FIREBASE_SENDER_ID = "YOUR_FIREBASE_SENDER_ID";
    /**
     * The SDK server's base URL (e.g. "http://127.0.0.1:8080/v1" for a server on this machine);
     * empty keeps the region's URL that ApiEndpoints.configure picks.
     */
    public static String API_BASE_URL = "";
    /**
     * The OSS endpoint feedback photos are uploaded to; empty keeps the one SubmitQuestionFragment
     * names.
     */
    public static String OSS_ENDPOINT = "";
}
