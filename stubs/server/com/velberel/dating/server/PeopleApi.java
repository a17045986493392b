package com.velberel.dating.server;

/** Replacement backend, discovery and people: search, nearby, online and verified lists, profiles, likes, views, blocks, reports, version check. */
class PeopleApi {

    PeopleApi(StubServer server) {
        Store store = server.store;
    }
}
