package com.game.platform;

public class PlatformConfig {





    /**
     * initPlatform passes appid, PackageID, APPSFLYER and FIREBASE_SENDER_ID to the SDK.
     */
    public static String appid = "YOUR_GAME_ID";
    public static String PackageID = "YOUR_PACKAGE_ID";
    public static String GAME_CHANNEL = "GameChannel.GOOGLE";
    public static String GAME_REGION = "GameRegion.REGION_KR";
    public static String APPSFLYER = "YOUR_APPSFLYER_KEY";
	public static String FIREBASE_SENDER_ID = "YOUR_FIREBASE_SENDER_ID";
}
