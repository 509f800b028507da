/*
 * Tests the user calls of the push plugin against the local server. changeUser signs the device up
 * under the given user with its device fields and keeps a single token across users. tagUser and
 * untagUser set and remove a tag of the current user. Calls with the wrong number of arguments are
 * refused before anything reaches the server.
 */
package com.mileren.playme.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mileren.playme.hybrid.newton.PushPlugin;

import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PushUserTest extends PushTest {

    @Test
    public void changeUserSignsUpTheDeviceAndKeepsItsToken() throws Exception {
        // A message sent while no callback is open is held and handed to the next changeUser
        // callback as its first result.
        PushPlugin.sendMessage(new JSONObject().put("event", "message").put("push_id", "cached"));

        Callback first = changeUser("user-1");
        String token = storedToken();
        JSONObject device = server.devices.get(token);
        assertEquals("android", device.getString("os_type"));
        assertEquals("1.0.0", device.getString("app_version"));
        assertEquals(113, device.getInt("newton_build"));
        // These fields depend on the device, so the test only checks that each is non-empty.
        for (String field : new String[] {"language_iso", "timezone", "os_version", "device_type", "model"}) {
            assertFalse(field, device.getString(field).isEmpty());
        }
        assertTrue(first.results.get(0).getMessage().contains("\"push_id\":\"cached\""));
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), first.last().getStatus());
        assertTrue(first.last().getKeepCallback());

        // A second user reuses the registration: the same token, and still only one device on the
        // server.
        changeUser("user-2");
        assertEquals(token, storedToken());
        assertEquals(1, server.devices.size());
    }

    @Test
    public void tagAndUntagTheCurrentUser() throws Exception {
        changeUser("user-1");

        Callback tag = exec("PushPlugin", "tagUser", "[\"plan\",\"gold\"]");
        // Tags are kept under the current user's uuid, so the test waits until user-1's map holds
        // plan set to gold.
        await(() -> "gold".equals(server.tags.getOrDefault("user-1", Map.of()).get("plan")));
        assertEquals(PluginResult.Status.OK.ordinal(), tag.last().getStatus());

        Callback untag = exec("PushPlugin", "untagUser", "[\"plan\"]");
        await(() -> !server.tags.get("user-1").containsKey("plan"));
        assertEquals(PluginResult.Status.OK.ordinal(), untag.last().getStatus());
    }

    @Test
    public void tagCallsNeedTheirArguments() throws Exception {
        // One argument and three arguments are both refused, because tagUser needs exactly two.
        for (String args : new String[] {"[\"plan\"]", "[\"plan\",\"gold\",\"x\"]"}) {
            Callback tag = new Callback();
            assertFalse(execReturning("PushPlugin", "tagUser", args, tag));
            assertEquals("Invalid arguments, 2 arguments required (tagKey, tagValue)!", tag.last().getStrMessage());
        }
        Callback untag = new Callback();
        // untagUser takes exactly one argument; with two, execute returns false and the callback
        // gets ERROR.
        assertFalse(execReturning("PushPlugin", "untagUser", "[\"plan\",\"gold\"]", untag));
        assertEquals(PluginResult.Status.ERROR.ordinal(), untag.last().getStatus());
        // None of the refused calls reached the server.
        assertTrue(server.tags.isEmpty());
    }
}
