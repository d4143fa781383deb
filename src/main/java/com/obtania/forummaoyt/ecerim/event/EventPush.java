package com.obtania.forummaoyt.ecerim.event;

/**
 * EventBus event: a change to the user or a group that open screens reload on.
 */
public enum EventPush {
    IMAGE_UPLOAD_SUCESS,
    ALTER_GROUP_NAME,
    SET_GROUP_MANAGER,
    DELTER_FROM_GROUP
}
