/*
 * Plain holder for one call record: number, type, date and duration.
 */
package com.elvalio.itelmobiledialer.database;

public final class CallLog
{
    public String number;
    public int type;
    public long date;
    public long duration;
}
