/*
 * Tests for the password recovery screen, which is opened from login's options menu. The screen
 * sends an account together with the gateway SN and shows the reply as a toast. open clicks the
 * menu item and follows the started activity. lookUp fills the account, presses find, waits and
 * returns the latest toast, so every outcome is checked through that text, including a reply that
 * is built by hand.
 */
package DRAVODEX.com.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FindTest extends StandIn {

    static find open(login from) {
        // Menu.FIRST + 2 is the find item. LoginTest shows that Menu.FIRST + 1 opens register.
        shadowOf(from).clickMenuItem(Menu.FIRST + 2);
        return StandIn.next(from, find.class);
    }

    static String lookUp(find activity, String account) throws Exception {
        ((EditText) activity.findViewById(R.id.editBox_find_Account)).setText(account);
        activity.findViewById(R.id.button_find).performClick();
        // Seven seconds are long enough for a lookup that gets no reply to end in its network
        // error toast.
        StandIn.pass(7);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registeredAccountWithItsSnShowsThePassword() throws Exception {
        login start = LoginTest.startLogin();
        register form = RegisterTest.open(start);
        RegisterTest.fill(form, StandIn.sn, "user02", "secret2", "secret2");
        assertEquals("注册成功！", RegisterTest.submit(form));

        find activity = open(start);
        // Auto-get fills both SN fields from the fetched SN, split after 16 characters.
        activity.findViewById(R.id.Button_auto_get_find).performClick();
        assertEquals(StandIn.sn.substring(0, 16), ((EditText) activity.findViewById(R.id.editBox_find_SN_1)).getText().toString());
        assertEquals(StandIn.sn.substring(16), ((EditText) activity.findViewById(R.id.editBox_find_SN_2)).getText().toString());
        assertEquals("您的密码是：secret2", lookUp(activity, "user02"));

        // The same form registers a second account with non-ASCII characters, which must come back
        // unchanged through the lookup.
        RegisterTest.fill(form, StandIn.sn, "用户user", "secret3", "secret3");
        assertEquals("注册成功！", RegisterTest.submit(form));
        assertEquals("您的密码是：secret3", lookUp(activity, "用户user"));
    }

    @Test
    public void emptyFieldUnknownAccountAndSilenceShowTheirToasts() throws Exception {
        find activity = open(LoginTest.startLogin());
        // Without auto-get both SN fields are empty, so the form check refuses the lookup with the
        // fill-in message.
        assertEquals("请完整填写注册信息！", lookUp(activity, "user03"));
        activity.findViewById(R.id.Button_auto_get_find).performClick();
        // With the SN filled, an account that was never registered gets the no-record toast.
        assertEquals("无此注册信息！", lookUp(activity, "user03"));
        StandIn.stop();
        assertEquals("网络异常，请重试！", lookUp(activity, "user03"));

        // A reply whose password runs up to its two checksum bytes, with no zero after it.
        activity.findViewById(R.id.button_find).performClick();
        byte[] reply = StandIn.packet(2, 0x8A, new byte[] {0, 0, 0, 's', 'e', 'c', 'r', 'e', 't'});
        reply[reply.length - 2] = 0x12;
        reply[reply.length - 1] = 0x34;
        // Sent while the lookup started above still waits, so the screen takes this packet as its
        // reply.
        StandIn.send(reply, 40111, false);
        StandIn.pass(2);
        assertEquals("您的密码是：secret", ShadowToast.getTextOfLatestToast());
    }
}
