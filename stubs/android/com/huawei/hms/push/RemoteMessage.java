// Stand-in for Huawei HMS push (not served by any registry): a pushed message.
package com.huawei.hms.push;

public class RemoteMessage {
}
