package com.velberel.dating.server;

/** Replacement backend, VIP and points products and purchase verification. */
class PayApi {

    PayApi(StubServer server) {
        Store store = server.store;
    }
}
