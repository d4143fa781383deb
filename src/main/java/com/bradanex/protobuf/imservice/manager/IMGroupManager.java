package com.bradanex.protobuf.imservice.manager;

import com.bradanex.protobuf.imservice.service.IMService;

/**
 * Group chats: their list and members come from the forum's HTTP API (LocalApplication.groupMap); the
 * message server only announces member changes (GroupEvent). Ready once logged in.
 */
public class IMGroupManager {
    private final IMService service;

    public IMGroupManager(IMService service) {
        this.service = service;
    }

    public boolean isGroupReady() {
        return service.getLoginManager().isLogined();
    }
}
