package com.velberel.dating.server;

/** Replacement backend, settings: push switch, email and password changes, disabling, feedback, verification. */
class SettingApi {

    SettingApi(StubServer server) {
        Store store = server.store;
    }
}
