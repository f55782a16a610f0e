/*
 * Stand-in for Cocos2d-x's org.cocos2dx.lib.Cocos2dxLuaJavaBridge (Java -> Lua calls of the game's
 * Lua engine). There is no Lua here: each call is the Lua side receiving a value. It is printed
 * (System.out) and kept in a static list, and released function handles are kept too, so a run
 * shows and a test can read what Lua was handed.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Cocos2dxLuaJavaBridge {

    /** One value handed to Lua: to a function handle (functionName null) or to a global function. */
    public static final class LuaCall {
        public final int luaFunctionId;
        public final String functionName;
        public final String value;

        LuaCall(int luaFunctionId, String functionName, String value) {
            this.luaFunctionId = luaFunctionId;
            this.functionName = functionName;
            this.value = value;
        }

        @Override
        public String toString() {
            return (functionName != null ? functionName : "function#" + luaFunctionId) + "(\"" + value + "\")";
        }
    }

    private static final List<LuaCall> calls = new ArrayList<>();
    private static final Set<Integer> released = new LinkedHashSet<>();

    /** Calls the Lua function behind the handle with the string. */
    public static void callLuaFunctionWithString(int luaFunctionId, String value) {
        record(new LuaCall(luaFunctionId, null, value));
    }

    /** Lets go of a Lua function handle. */
    public static void releaseLuaFunction(int luaFunctionId) {
        synchronized (calls) {
            released.add(luaFunctionId);
        }
        System.out.println("[Lua] release function#" + luaFunctionId);
    }

    /** Calls the Lua global function of that name with the string. */
    public static void callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        record(new LuaCall(0, luaFunctionName, value));
    }

    private static void record(LuaCall call) {
        synchronized (calls) {
            calls.add(call);
            calls.notifyAll();
        }
        System.out.println("[Lua] " + call);
    }

    /** What Lua has been handed so far, oldest first. */
    public static List<LuaCall> getCalls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** Whether the function handle has been released. */
    public static boolean isReleased(int luaFunctionId) {
        synchronized (calls) {
            return released.contains(luaFunctionId);
        }
    }

    /** Waits up to timeoutMillis until Lua has been handed at least count values; true if it has. */
    public static boolean awaitCalls(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (calls) {
            while (calls.size() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                calls.wait(left);
            }
            return true;
        }
    }

    /** Forgets the calls and released handles (between tests). */
    public static void reset() {
        synchronized (calls) {
            calls.clear();
            released.clear();
        }
    }
}
