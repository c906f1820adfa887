/*
 * Plain holder for one mobile-money transaction; its amount is text, as in its table.
 */
package com.elvalio.itelmobiledialer.database;

public final class MobileMoneyEntry
{
    public int transactionId;
    public String number;
    public String amount;
    public long date;
    public int status;
}
