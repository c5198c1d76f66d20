package io.agora.openvcall.model;

import io.agora.rtc.Constants;

/**
 * Settings shared by the video screens: the video profiles the "pref_profile_index" preference
 * picks from.
 */
public class ConstantApp {
    public static final String APP_ID = "openvcall";

    public static final int[] VIDEO_PROFILES = new int[] {
            Constants.VIDEO_PROFILE_120P,
            Constants.VIDEO_PROFILE_180P,
            Constants.VIDEO_PROFILE_240P,
            Constants.VIDEO_PROFILE_360P,
            Constants.VIDEO_PROFILE_480P,
            Constants.VIDEO_PROFILE_720P };
}
