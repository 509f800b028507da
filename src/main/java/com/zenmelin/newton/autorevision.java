/*
 * Build metadata constants for the source revision; in the shown code only VCS_NUM is read, by the
 * signup payload.
 */
package com.zenmelin.newton;

public class autorevision {

    public static final String VCS_BASENAME = "native_SDK";
    public static final String VCS_SHORT_HASH = "a857cf5";
    public static final String VCS_FULL_HASH = "a857cf5efbe495deb1d07ada5c45acede2d457c2";
    /**
     * A numeric revision count, written into the signup body as newton_build.
     */
    public static final long VCS_NUM = 113L;
    public static final String VCS_DATE = "2014-11-28T16:48:54+0100";
    public static final String VCS_TAG = "v1.0.2";
    public static final String VCS_BRANCH = "master";
    public static final boolean VCS_WC_MODIFIED = false;
    public static final long VCS_TICK = 0L;
    public static final String VCS_EXTRA = "";
    public static final String VCS_TYPE = "git";
    public static final String VCS_UUID = "8cf25b03c2543421ca81fa1f152787407d31932f";


}
