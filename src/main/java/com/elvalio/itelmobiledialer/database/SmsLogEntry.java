/*
 * Plain holder for one SMS log row: number, date, type and content.
 */
package com.elvalio.itelmobiledialer.database;

public final class SmsLogEntry
{
    public String number;
    public long date;
    public int type;
    public String content;
}
