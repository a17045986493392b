package com.velberel.dating.server;

/** Replacement backend, suggested members (push) and the rating award. */
class PushApi {

    PushApi(StubServer server) {
        Store store = server.store;
    }
}
