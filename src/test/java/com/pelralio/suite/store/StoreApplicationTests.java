package com.pelralio.suite.store;

import com.pelralio.suite.store.support.ApiTestSupport;

import org.junit.jupiter.api.Test;

/** The whole program (profile dev) starts: the application context that the API tests share. */
class StoreApplicationTests extends ApiTestSupport {

    /**
     * No body: this test fails only when the shared application context cannot start.
     */
    @Test
    void contextLoads() {
    }
}
