// Stand-in for the Helpshift SDK's InstallConfig (older API): the install options set through its Builder.
package com.helpshift;

public class InstallConfig
{
    public final boolean enableDefaultFallbackLanguage;
    public final int notificationIcon;

    private InstallConfig(Builder builder)
    {
        enableDefaultFallbackLanguage = builder.enableDefaultFallbackLanguage;
        notificationIcon = builder.notificationIcon;
    }

    /**
     * Only two options can be set here. The Helpshift SDK's Builder takes many more, such as
     * in-app notification settings.
     */
    public static class Builder
    {
        private boolean enableDefaultFallbackLanguage = true;
        private int notificationIcon;

        public Builder setEnableDefaultFallbackLanguage(boolean enable)
        {
            enableDefaultFallbackLanguage = enable;
            return this;
        }

        public Builder setNotificationIcon(int icon)
        {
            notificationIcon = icon;
            return this;
        }

        public InstallConfig build()
        {
            return new InstallConfig(this);
        }
    }
}
