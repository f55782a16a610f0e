package com.game.example;

import android.app.Activity;
import android.os.Bundle;

import com.game.platform.PlatformDraviza;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game's part: a Cocos2d-x game Activity makes its GL view and starts the platform bridge,
 * as a Cocos2d-x game's Activity does. Its Lua code then calls PlatformDraviza's static methods.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new Cocos2dxGLSurfaceView(this));
        PlatformDraviza.initPlatform(this);
    }
}
