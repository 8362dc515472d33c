// Stand-in for AppCenter Crashes' AbstractCrashesListener: gives the attachments of a crash report being sent.
package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;

/**
 * Has only the attachment callback. AppCenter's listener also has shouldProcess and the
 * before-sending and sending-result callbacks.
 */
public abstract class AbstractCrashesListener
{
    public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report)
    {
        return null;
    }
}
