// Stand-in for the Facebook SDK's FacebookRequestError: a Graph error's code, sub-code and category
// (an invalid or expired session, codes 102 and 190, is LOGIN_RECOVERABLE; the rest OTHER).
package com.facebook;

public final class FacebookRequestError
{
    public enum Category
    {
        LOGIN_RECOVERABLE,
        OTHER
    }

    private final int errorCode;
    private final int subErrorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, int subErrorCode, String errorMessage)
    {
        this.errorCode = errorCode;
        this.subErrorCode = subErrorCode;
        this.errorMessage = errorMessage;
    }

    public Category getCategory()
    {
        return (errorCode == 102 || errorCode == 190) ? Category.LOGIN_RECOVERABLE : Category.OTHER;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public int getSubErrorCode()
    {
        return subErrorCode;
    }

    @Override
    public String toString()
    {
        return "{FacebookRequestError: errorCode: " + errorCode + ", subErrorCode: " + subErrorCode
            + ", errorMessage: " + errorMessage + ", category: " + getCategory() + "}";
    }
}
