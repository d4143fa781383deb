package com.bradanex.protobuf.imservice.manager;

import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.event.UserInfoEvent;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMBuddy;
import com.bradanex.protobuf.protobuf.helper.EntityChangeEngine;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Details of IM users (IMUsersInfoReq, 2/516), kept in the local store.
 */
public class IMContactManager {
    private final IMService service;

    public IMContactManager(IMService service) {
        this.service = service;
    }

    /** The login user is known once logged in; other users are fetched on demand. */
    public boolean isUserDataReady() {
        return service.getLoginManager().isLogined();
    }

    public UserEntity findContact(int peerId) {
        return service.getDbInterface().getByUserPeerid(peerId);
    }

    /** Fetches and stores the users; UserInfoEvent USER_INFO_UPDATE. */
    public void reqGetDetaillUsers(List<Integer> userIds) {
        reqUsers(userIds, 0);
    }

    /** The same for users of the Fb source (flag 10006); UserInfoEvent FB_USER_INFO_UPDATE. */
    public void getFbDetaillUsers(List<Integer> userIds) {
        reqUsers(userIds, 10006);
    }

    private void reqUsers(List<Integer> userIds, int flag) {
        IMBuddy.IMUsersInfoReq.Builder b = IMBuddy.IMUsersInfoReq.newBuilder()
                .setUserId(service.getLoginManager().getLoginId()).addAllUserIdList(userIds);
        if (flag != 0) {
            b.setFlag(flag);
        }
        service.getSocketMgr().request(b.build(), 2, 516, flag, in -> {
            for (IMBaseDefine.UserInfo info : IMBuddy.IMUsersInfoRsp.parseFrom(in).getUserInfoListList()) {
                service.getDbInterface().insertOrUpdateUser(EntityChangeEngine.getUserEntity(info, flag));
            }
            EventBus.getDefault().post(new UserInfoEvent(flag == 10006 ? UserInfoEvent.Event.FB_USER_INFO_UPDATE
                    : UserInfoEvent.Event.USER_INFO_UPDATE));
        }, null);
    }
}
