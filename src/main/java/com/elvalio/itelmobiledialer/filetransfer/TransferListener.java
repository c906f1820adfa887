/*
 * Callback for reporting a transfer's success or failure.
 */
package com.elvalio.itelmobiledialer.filetransfer;

public interface TransferListener
{
    void onComplete();

    void onFailure();
}
