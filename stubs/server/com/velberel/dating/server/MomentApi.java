package com.velberel.dating.server;

/** Replacement backend, moments: feed, posts, likes, comments, reports, blocks, notifications. */
class MomentApi {

    MomentApi(StubServer server) {
        Store store = server.store;
    }
}
