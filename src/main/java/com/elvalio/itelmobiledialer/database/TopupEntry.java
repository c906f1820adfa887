/*
 * Plain holder for one top-up record; its amount is text, as stored.
 */
package com.elvalio.itelmobiledialer.database;

public final class TopupEntry
{
    public int topupId;
    public String number;
    public String amount;
    public long date;
    public int status;
}
