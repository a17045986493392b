package com.velberel.dating.server;

/** Replacement backend, conversations and messages, anonymous chat. */
class MessageApi {

    MessageApi(StubServer server) {
        Store store = server.store;
    }
}
