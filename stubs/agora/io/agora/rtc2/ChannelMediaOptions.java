// Stand-in for the Agora RTC SDK's ChannelMediaOptions.
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Integer channelProfile;
    public Integer clientRoleType;
}
