/*
 * Checks how ApiEndpoints builds its URLs from a region code and a test-mode flag. Both tests
 * reconfigure the same shared singleton, so each assertion depends on what the calls before it
 * left behind, such as an unknown region keeping the earlier server.
 */
package com.draviza.sdk.api;

import static org.junit.Assert.assertEquals;

import com.draviza.sdk.api.model.GameInfo;

import org.junit.Test;

/** Plain JUnit: ApiEndpoints needs no Android. */
public class ApiEndpointsTest {

    /**
     * One instance serves every test, so the base URL and order path set in one test carry over
     * into the next.
     */
    private static final ApiEndpoints api = ApiEndpoints.getInstance();

    /**
     * Reconfigures the shared endpoints for the given region and mode and returns the login URL
     * that results.
     */
    private static String loginUrlFor(String region, boolean testMode) {
        GameInfo info = new GameInfo();
        info.setGameRegion(region);
        api.configure(info, testMode);
        return api.getLoginUrl();
    }

    @Test
    public void theRegionAndModePickTheServer() {
        assertEquals("https://api.prod.gameservice.example/v1/users/login", loginUrlFor("886852", false));
        assertEquals("https://api.dev.gameservice.example/v1/users/login", loginUrlFor("886852", true));
        assertEquals("https://api-en.gameservice-global.example/v1/users/login", loginUrlFor("000083", false));
        assertEquals("https://api.uat.gameservice.example/v1/users/login", loginUrlFor("000083", true));
        // An unknown region keeps the server picked before.
        assertEquals("https://api.uat.gameservice.example/v1/users/login", loginUrlFor("999999", false));
    }

    @Test
    public void orderPathTogglesOnlyInTestMode() {
        // Switches test mode on, which is the only mode in which the order path can switch.
        loginUrlFor("000082", true);
        api.setBaseUrl("http://h/v1");
        // Each toggle returns the path now in use, so it switches from "/orders/" to
        // "/ordersTest/" and back again.
        assertEquals("/ordersTest/", api.toggleOrderPath());
        assertEquals("http://h/v1/ordersTest/", api.getOrdersBaseUrl());
        // The orders URL keeps "/orders" while the toggled base uses "/ordersTest/".
        assertEquals("http://h/v1/orders", api.getOrdersUrl());
        assertEquals("/orders/", api.toggleOrderPath());

        // Test mode is now off, so the toggle leaves "/orders/" in place.
        loginUrlFor("999999", false);
        assertEquals("/orders/", api.toggleOrderPath());
        assertEquals("http://h/v1/orders/", api.getOrdersBaseUrl());
    }
}
