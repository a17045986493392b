package com.velberel.dating.server;

/** Replacement backend, video chat over HTTP (refusals, call partners). */
class VideoApi {

    VideoApi(StubServer server) {
        Store store = server.store;
    }
}
