// Stand-in for AppCenter Crashes' ErrorReport: the id and error time of a crash report.
package com.microsoft.appcenter.crashes.model;

import java.util.Date;

/**
 * Carries only the id and the error time. AppCenter's ErrorReport also has the start time, device
 * and stack trace.
 */
public class ErrorReport
{
    private final String id;
    private final Date appErrorTime;

    public ErrorReport(String id, Date appErrorTime)
    {
        this.id = id;
        this.appErrorTime = appErrorTime;
    }

    public String getId()
    {
        return id;
    }

    public Date getAppErrorTime()
    {
        return appErrorTime;
    }
}
