/*
 * Tests for the login screen: fetching the gateway SN at start, LAN and WAN login, refusals and
 * timeouts, the no-network alert, the options menu, and the website and help buttons. A successful
 * login stores its mode as net_state in the UserInfo preferences and in UdpMessageClass.Use_WAN.
 * startLogin, fill and wanLogin are shared with the other test classes, which use them to reach
 * the menu and control screens. For WAN, the first 16 characters of StandIn.sn are the account and
 * the last 16 the password.
 */
package DRAVODEX.com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends StandIn {

    static login startLogin() throws Exception {
        // setup takes the activity through create, start and resume, and the pass lets the SN
        // fetch be answered before a test reads it.
        login activity = Robolectric.buildActivity(login.class).setup().get();
        StandIn.pass(1);
        return activity;
    }

    static void fill(login activity, String account, String password) {
        ((EditText) activity.findViewById(R.id.login_edit_account)).setText(account);
        ((EditText) activity.findViewById(R.id.login_edit_pwd)).setText(password);
    }

    /** Logs in by WAN with the given account and returns the intent that opens the next screen. */
    static Intent wanLogin(login activity, String account, String password) throws Exception {
        fill(activity, account, password);
        activity.findViewById(R.id.wlogin_btn_login).performClick();
        StandIn.pass(3);
        // Returns null when the login started no screen, which the refusal tests assert.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String device(int from, int to) {
        return StandIn.sn.substring(from, to);
    }

    @Test
    public void startFetchesTheGatewaySn() throws Exception {
        startLogin();
        assertEquals(StandIn.sn, UdpMessageClass.device_sn);
    }

    @Test
    public void lanLoginRemembersThePasswordAndOpensMenuInLanMode() throws Exception {
        login activity = startLogin();
        fill(activity, "user01", "secret1");
        ((CheckBox) activity.findViewById(R.id.login_cb_savepwd)).setChecked(true);
        activity.findViewById(R.id.nlogin_btn_login).performClick();
        StandIn.pass(2);
        assertEquals(menu.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Login finishes itself once the menu is started.
        assertTrue(activity.isFinishing());
        SharedPreferences share = activity.getSharedPreferences("UserInfo", 0);
        assertEquals("LAN", share.getString("net_state", ""));
        assertFalse(UdpMessageClass.Use_WAN);

        // A second login screen shows the saved account and password again in its fields.
        login again = startLogin();
        assertEquals("user01", ((EditText) again.findViewById(R.id.login_edit_account)).getText().toString());
        assertEquals("secret1", ((EditText) again.findViewById(R.id.login_edit_pwd)).getText().toString());
        ((CheckBox) again.findViewById(R.id.login_cb_savepwd)).setChecked(false);
        again.findViewById(R.id.nlogin_btn_login).performClick();
        // Unchecking the box and logging in stores an empty password and checkbox 0. The defaults
        // "x" and 1 prove that both values were written.
        assertEquals("", share.getString("password", "x"));
        assertEquals(0, share.getLong("checkbox", 1));
    }

    @Test
    public void wanLoginWithTheDevicePasswordOpensMenuInWanMode() throws Exception {
        login activity = startLogin();
        Intent next = wanLogin(activity, device(0, 16), device(16, 32));
        assertEquals(menu.class.getName(), next.getComponent().getClassName());
        assertEquals("WAN", activity.getSharedPreferences("UserInfo", 0).getString("net_state", ""));
        assertTrue(UdpMessageClass.Use_WAN);
        assertEquals(0x01020304, UdpMessageClass.my_device_id);
        assertTrue(UdpMessageClass.my_android_id > 1000);
    }

    @Test
    public void wanLoginRefusalsAndSilenceShowTheirToasts() throws Exception {
        login activity = startLogin();
        assertNull(wanLogin(activity, "a".repeat(90), "wrong-password"));    // the name fills its 16 bytes and no more
        assertEquals("密码错误！请重新登录！", ShadowToast.getTextOfLatestToast());
        assertNull(wanLogin(activity, device(0, 16), "wrong-password"));
        assertEquals("密码错误！请重新登录！", ShadowToast.getTextOfLatestToast());

        // The right password right after a wrong one is judged on its own reply.
        assertEquals(menu.class.getName(), wanLogin(activity, device(0, 16), device(16, 32)).getComponent().getClassName());

        StandIn.start(20);
        login other = startLogin();
        // Builds an 81-byte request: byte 0 is 1, the first SN half goes into bytes 1 to 16, and
        // the second half into bytes 17 to 32.
        byte[] request = new byte[81];
        request[0] = 1;
        System.arraycopy(StandIn.sn.getBytes(), 0, request, 1, 16);
        System.arraycopy(StandIn.sn.getBytes(), 16, request, 17, 16);
        // Sent to StandIn.PORT as another phone's login with the same credentials, so the next
        // login is refused as a repeated one.
        StandIn.send(StandIn.packet(2, 2, request), StandIn.PORT, true);
        assertNull(wanLogin(other, device(0, 16), device(16, 32)));
        assertEquals("该用户重复登录！", ShadowToast.getTextOfLatestToast());

        StandIn.stop();
        fill(other, device(0, 16), device(16, 32));
        other.findViewById(R.id.wlogin_btn_login).performClick();
        StandIn.pass(25);
        assertNull(shadowOf(other).getNextStartedActivity());
        assertEquals("网络异常，请重新登陆！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkAtStartAsksToConnect() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen open the alert that asks the user to connect.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(login.class).setup();
        assertEquals("请先连接网络！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void optionsMenuOpensRegisterAndFind() throws Exception {
        login activity = startLogin();
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        assertEquals(register.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
        assertEquals(find.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Installs an app whose activity takes this action for this scheme. */
    static void install(String action, String scheme) {
        // The component's package is named after the scheme, so each install adds a distinct app.
        ComponentName app = new ComponentName("org.example." + scheme, "org.example." + scheme + ".Open");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The activity is registered first and then given the filter, so intents with this action
        // and scheme resolve to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void websiteAndHelpButtonsSendTheirIntents() throws Exception {
        login activity = startLogin();
        // checkActivities(true) makes startActivity fail for intents no installed activity
        // resolves, which is why the first help click finds no mail app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // a phone with another browser and no mail app
        install(Intent.ACTION_VIEW, "http");
        activity.findViewById(R.id.button_company_website).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.vendor.example", web.getDataString());

        activity.findViewById(R.id.button_online_help).performClick();
        // No mail app is installed yet, so nothing starts and the screen shows its toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("未找到邮件应用！", ShadowToast.getTextOfLatestToast());
        install(Intent.ACTION_SENDTO, "mailto");
        activity.findViewById(R.id.button_online_help).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail text carries both SN halves.
        assertTrue(text.contains(device(0, 16)) && text.contains(device(16, 32)));
    }
}
