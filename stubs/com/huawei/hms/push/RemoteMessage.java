// 推送SDK的替身：推送宿主交给onMessageReceived的消息，一个普通的类。
package com.huawei.hms.push;

/**
 * Empty in this stub; the HMS class carries the message payload, with getters such as getData().
 */
public class RemoteMessage {
}
