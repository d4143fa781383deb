/*
 * Holds only final URL strings and no logic; callers read them as request addresses.
 */
package com.obtania.forummaoyt.util;

/**
 * URL constants of the IM group, red envelope and user-centre endpoints.
 */
public class UtilString {

    /**
     * Group chat endpoints on the api host; the r query parameter names the controller and action,
     * here under groupchat.
     */
    public static final String ALTER_GROUP_NAME = "http://api.forum.example/index.php?r=groupchat/alterName";
    public static final String CREATE_QUNZU = "http://api.forum.example/index.php?r=groupchat/create";
    public static final String DELTEL_GROUP_USER = "http://api.forum.example/index.php?r=groupchat/delUser";
    /**
     * The forum post endpoints sit on the same host under the forum controller.
     */
    public static final String DEL_POST = "http://api.forum.example/index.php?r=forum/delPost";
    public static final String DEL_POST_THREAD = "http://api.forum.example/index.php?r=forum/delThread";
    public static final String DISBAND_QUNZU = "http://api.forum.example/index.php?r=groupchat/disband";
    public static final String GET_GROUP_USERS = "http://api.forum.example/index.php?r=groupchat/users";
    public static final String GET_GroupMEMBER_List = "http://api.forum.example/index.php?r=forum/groupMembers";
    public static final String GET_MOBILE_TOKEN = "http://api.forum.example/index.php?r=user/getMobileToken";
    public static final String GET_MY_THREAD = "http://api.forum.example/index.php?r=forum/getMyThread";
    public static final String GET_NOTIFY_STATUS = "http://api.forum.example/index.php?r=userInfo/getNotifyStatus";
    public static final String GET_QUNZU_DETAILS = "http://api.forum.example/index.php?r=groupchat/detail";
    /**
     * Listing, info, sending, receiving and sender lookup for red envelopes all go to the
     * redEnvelope controller.
     */
    public static final String GET_REDENVELOPE_LIST = "http://api.forum.example/index.php?r=redEnvelope/list";
    public static final String GET_SENDREDENVELOP_EUSERIN = "http://api.forum.example/index.php?r=redEnvelope/sendUserInfo";
    public static final String GET_SEND_REDENVELOPE_INFO = "http://api.forum.example/index.php?r=redEnvelope/info";
    public static final String IBNVATE_GROUP_USER = "http://api.forum.example/index.php?r=groupchat/invite";
    public static final String JOIN_QUNZU = "http://api.forum.example/index.php?r=groupchat/join";
    public static final String JUBAO_TIEZZI = "http://api.forum.example/index.php?r=forum/report";
    /**
     * Registration and the mobile code request use the user controller.
     */
    public static final String NEW_REGIST = "http://api.forum.example/index.php?r=user/newRegister";
    public static final String NEW_SEND_MOBILE_CODE = "http://api.forum.example/index.php?r=user/sendMobileCode";
    public static final String POST_EDIT_SAVE = "http://api.forum.example/index.php?r=forum/editSave";
    public static final String QUIT_QUNZU = "http://api.forum.example/index.php?r=groupchat/quit";
    public static final String RECEIVE_RED_ENVELOP = "http://api.forum.example/index.php?r=redEnvelope/receive";
    public static final String SEARCH_FRIENDS_AND_GROUPCHATS = "http://api.forum.example/index.php?r=groupchat/searchFriends";
    public static final String SEARCH_GROUP_USER = "http://api.forum.example/index.php?r=groupchat/searchUser";
    public static final String SEND_REDENVELOPE = "http://api.forum.example/index.php?r=redEnvelope/send";
    public static final String SET_GROUP_ADMIN = "http://api.forum.example/index.php?r=groupchat/setAdmin";
    public static final String SET_GROUP_CLACK = "http://api.forum.example/index.php?r=groupchat/setClack";
    /**
     * Goes with GET_NOTIFY_STATUS, since both use the userInfo controller.
     */
    public static final String SET_NOTIFY_STATUS = "http://api.forum.example/index.php?r=userInfo/setNotifyStatus";
    public static final String TONGXUNLU = "http://api.forum.example/index.php?r=groupchat/contacts";
    /**
     * The user-centre endpoints are on a separate host and name their action in the path instead
     * of an r parameter, so their URLs cannot be built the same way as the ones above.
     */
    public static final String BUSINESS_RECEIVE_REFUSE_YXW_UC = "http://uc.forum.example/api/businessReceiveRefuse";
    public static final String GET_USER_GOLD_BALANCE_UC = "http://uc.forum.example/api/goldBalance";
    public static final String GET_USER_INFO_UC = "http://uc.forum.example/api/userInfo";
    public static final String GET_USER_INTEGRAL_BALANCE_UC = "http://uc.forum.example/api/integralBalance";
}
