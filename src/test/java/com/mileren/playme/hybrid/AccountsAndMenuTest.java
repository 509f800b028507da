/*
 * Tests two plugins through the same calls the JS bridge makes. getAccounts filters the device's
 * accounts by the type it is given. initMenu fills the options menu from lists of titles and icon
 * names, then reports each chosen item's index on the callback it keeps open.
 */
package com.mileren.playme.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.view.Menu;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AccountsAndMenuTest extends AppTest {

    @Test
    public void getAccountsGivesTheEmailAccountsOfAType() throws Exception {
        AccountManager accountManager = AccountManager.get(activity);
        shadowOf(accountManager).addAccount(new Account("a@example.com", "com.google"));
        shadowOf(accountManager).addAccount(new Account("b@example.com", "com.other"));
        // An account whose name is not an email address; the expected results below leave it out.
        shadowOf(accountManager).addAccount(new Account("Phone", "com.google"));

        Callback google = exec("AccountManagerPlugin", "getAccounts", "[\"com.google\"]");
        assertEquals(PluginResult.Status.OK.ordinal(), google.last().getStatus());
        assertEquals("[{\"email\":\"a@example.com\",\"type\":\"com.google\"}]", google.last().getMessage());

        // An empty type string matches accounts of every type, so both email accounts come back in
        // the order they were added.
        Callback all = exec("AccountManagerPlugin", "getAccounts", "[\"\"]");
        assertEquals("[{\"email\":\"a@example.com\",\"type\":\"com.google\"},"
                + "{\"email\":\"b@example.com\",\"type\":\"com.other\"}]", all.last().getMessage());

        // A missing type argument gives an ERROR result rather than an exception out of execute.
        Callback noArgument = exec("AccountManagerPlugin", "getAccounts", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), noArgument.last().getStatus());

        // An unknown action makes execute return false and sends nothing to the callback.
        Callback unknown = new Callback();
        assertFalse(execReturning("AccountManagerPlugin", "getContacts", "[]", unknown));
        assertNull(unknown.last());
    }

    @Test
    public void optionsMenuSendsTheChosenIndex() throws Exception {
        // The first array holds the titles and the second the icon names, by position; an unknown
        // name leaves that item without an icon.
        Callback menuCallback = exec("MenuPlugin", "initMenu", "[[\"Home\",\"Add\"],[\"no_such_icon\",\"ic_menu_add\"]]");
        // The first result may come later, so await idles the main looper until it arrives; it is
        // NO_RESULT with keep-callback set, which keeps the callback open for the clicks.
        await(() -> menuCallback.last() != null);
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), menuCallback.last().getStatus());
        assertEquals(true, menuCallback.last().getKeepCallback());

        // Opening the menu makes the activity call onPrepareOptionsMenu, where MenuPlugin fills
        // it.
        activity.openOptionsMenu();
        await(() -> shadowOf(activity).getOptionsMenu() != null);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(2, menu.size());
        assertEquals("Home", menu.getItem(0).getTitle());
        assertNull(menu.getItem(0).getIcon());
        assertEquals("Add", menu.getItem(1).getTitle());
        assertEquals(android.R.drawable.ic_menu_add,
                shadowOf(menu.getItem(1).getIcon()).getCreatedFromResId());

        // Each click sends the item's zero-based position as the message, so the second item gives
        // "1" and the first gives "0", and the callback stays open after each.
        shadowOf(activity).clickMenuItem(menu.getItem(1).getItemId());
        assertEquals("1", menuCallback.last().getMessage());
        shadowOf(activity).clickMenuItem(menu.getItem(0).getItemId());
        assertEquals("0", menuCallback.last().getMessage());
        assertEquals(true, menuCallback.last().getKeepCallback());
    }
}
