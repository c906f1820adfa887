/*
 * Plain holder for one chat message, sent to a number or a group, with its delivery state.
 */
package com.elvalio.itelmobiledialer.database;

public final class ChatMessage
{
    public String number;
    public String groupId;
    public long date;
    public String content;
    public int messageType;
    public String callerId;
    public int notification;
    public int deliveryStatus;
}
