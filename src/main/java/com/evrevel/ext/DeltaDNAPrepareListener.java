/*
 * Success hands the prepared message to DeltaDNA.prepareAndScheduleMessage. Failure only logs the
 * throwable's message under DELTADNA_TAG, and nothing in this class retries.
 */
package com.evrevel.ext;

import com.deltadna.android.sdk.ImageMessage;
import com.evrevel.igl.Helper;

/**
 * Schedules an image message from a decision point once its resources are fetched.
 */
public class DeltaDNAPrepareListener implements ImageMessage.PrepareListener
{
    @Override
    public void onPrepared(ImageMessage message)
    {
        DeltaDNA.prepareAndScheduleMessage(message);
    }

    @Override
    public void onError(Throwable throwable)
    {
        Helper.Log(DeltaDNA.DELTADNA_TAG, "DeltaDNA: Error preparing ImageMessage:" + throwable.getMessage());
    }
}
