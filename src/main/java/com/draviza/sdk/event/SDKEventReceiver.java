package com.draviza.sdk.event;

/**
 * The game's receiver. Unlike BaseReceiver it is not registered when made: the game registers it
 * through DraviZaSdk.registerSDKEventReceiver and removes it through unregisterSDKEventReceiver.
 */
public abstract class SDKEventReceiver {
}
