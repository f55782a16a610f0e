/*
 * Registers Lua callback id 7 with PlatformDraviza, publishes an event carrying "tok", and checks
 * that the first bridge call reaches id 7 with "success|1|tok" and that id 7 is then released.
 */
package com.game.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draviza.sdk.event.EventPublisher;
import com.game.example.GameTestBase;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;

public class PlatformDravizaTest extends GameTestBase {

    @Test
    public void loginSuccessPublishedAfterInitReachesLuaOnce() throws Exception {
        PlatformDraviza.setLuaFunc(7);
        EventPublisher.instance().publish(4, "tok");

        assertTrue(Cocos2dxLuaJavaBridge.awaitCalls(1, 2000));
        assertEquals("success|1|tok", Cocos2dxLuaJavaBridge.getCalls().get(0).value);
        assertEquals(7, Cocos2dxLuaJavaBridge.getCalls().get(0).luaFunctionId);
        // Release may come after the call is recorded, so this polls up to 100 times at 10 ms,
        // about one second.
        for (int i = 0; i < 100 && !Cocos2dxLuaJavaBridge.isReleased(7); i++) {
            Thread.sleep(10);
        }
        assertTrue(Cocos2dxLuaJavaBridge.isReleased(7));
    }
}
