package com.velberel.dating.server;

/** Replacement backend, sign-up, log-in, sessions, password reset, places and the own profile. */
class AccountApi {

    AccountApi(StubServer server) {
        Store store = server.store;
    }
}
