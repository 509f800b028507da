/*
 * Builds the signup payload from the user info, the device info and the push registration token,
 * and posts it, signed, to /v1/signup. The uuid, token and os_type keys are always written, the
 * optional device fields only when non-empty. The build number from autorevision is added last.
 */
package com.zenmelin.newton.http;

import android.text.TextUtils;

import com.zenmelin.newton.Client;
import com.zenmelin.newton.DeviceInfo;
import com.zenmelin.newton.UserInfo;
import com.zenmelin.newton.autorevision;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpAsyncTask extends NewtonAsyncTask {

    protected final UserInfo userInfo;

    protected final DeviceInfo deviceInfo;

    protected final String registrationId;

    public SignUpAsyncTask(Client client, String registrationId, UserInfo userInfo, DeviceInfo deviceInfo) {
        super(client);
        this.deviceInfo = deviceInfo;
        this.registrationId = registrationId;
        this.userInfo = userInfo;
    }

    @Override
    protected String getUri() {
        return "/v1/signup";
    }

    @Override
    public JSONObject getJsonObjectFromMap() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("uuid", userInfo.getUserId());
        // Here the registration id goes under token, whereas the push reports send it as
        // device_token.
        object.put("token", registrationId);
        object.put("os_type", deviceInfo.getOsType());

        String appVersion = deviceInfo.getAppVersion();
        // TextUtils.isEmpty treats null and empty alike, so an unknown field is left out rather
        // than sent as an empty string; for example, a null timezone means no timezone key.
        if (!TextUtils.isEmpty(appVersion)) {
            object.put("app_version", appVersion);
        }

        String languageISO = deviceInfo.getLanguageISO();
        if (!TextUtils.isEmpty(languageISO)) {
            object.put("language_iso", languageISO);
        }

        String timezone = deviceInfo.getTimezone();
        if (!TextUtils.isEmpty(timezone)) {
            object.put("timezone", timezone);
        }

        String OSVersion = deviceInfo.getOSVersion();
        if (!TextUtils.isEmpty(OSVersion)) {
            object.put("os_version", OSVersion);
        }

        String deviceType = deviceInfo.getDeviceType();
        if (!TextUtils.isEmpty(deviceType)) {
            object.put("device_type", deviceType);
        }

        String model = deviceInfo.getModel();
        if (!TextUtils.isEmpty(model)) {
            object.put("model", model);
        }

        // Added as a JSON number taken from the long constant, not as a string.
        object.put("newton_build", autorevision.VCS_NUM);

        return object;
    }
}
