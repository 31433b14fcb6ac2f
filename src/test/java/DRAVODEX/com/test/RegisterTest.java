package DRAVODEX.com.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends StandIn {

    /**
     * Picks the second options-menu item on the login screen; next fails the test unless that
     * started the register screen.
     */
    static register open(login from) {
        shadowOf(from).clickMenuItem(Menu.FIRST + 1);
        return StandIn.next(from, register.class);
    }

    /**
     * Splits a 32-character SN into two boxes of 16; a shorter SN leaves the second box empty
     * instead of throwing.
     */
    static void fill(register activity, String sn, String account, String password, String affirm) {
        ((EditText) activity.findViewById(R.id.editBox_register_SN_1)).setText(sn.substring(0, Math.min(16, sn.length())));
        ((EditText) activity.findViewById(R.id.editBox_register_SN_2)).setText(sn.length() > 16 ? sn.substring(16) : "");
        ((EditText) activity.findViewById(R.id.editBox_register_Account)).setText(account);
        ((EditText) activity.findViewById(R.id.editBox_register_Password)).setText(password);
        ((EditText) activity.findViewById(R.id.editBox_register_Affirm)).setText(affirm);
    }

    /** Submits the form and returns the toast the screen ends on. */
    static String submit(register activity) throws Exception {
        activity.findViewById(R.id.button_register).performClick();
        // Seven seconds of app time: 70 rounds of a 40 ms real sleep and a 100 ms looper idle, so
        // the reply, or its absence, can reach a toast.
        StandIn.pass(7);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void validFormRegistersAndTheAccountThenLogsInByWan() throws Exception {
        login start = LoginTest.startLogin();
        register activity = open(start);
        activity.findViewById(R.id.Button_auto_get_register).performClick();
        assertEquals(StandIn.sn.substring(0, 16), ((EditText) activity.findViewById(R.id.editBox_register_SN_1)).getText().toString());
        assertEquals(StandIn.sn.substring(16), ((EditText) activity.findViewById(R.id.editBox_register_SN_2)).getText().toString());
        ((EditText) activity.findViewById(R.id.editBox_register_Account)).setText("user01");
        ((EditText) activity.findViewById(R.id.editBox_register_Password)).setText("secret1");
        ((EditText) activity.findViewById(R.id.editBox_register_Affirm)).setText("secret1");
        assertEquals("注册成功！", submit(activity));

        assertEquals(menu.class.getName(), LoginTest.wanLogin(start, "user01", "secret1").getComponent().getClassName());

        fill(activity, StandIn.sn, "用户user", "secret2", "secret2");   // sent as UTF-8, as login sends it
        assertEquals("注册成功！", submit(activity));
        assertEquals(menu.class.getName(), LoginTest.wanLogin(start, "用户user", "secret2").getComponent().getClassName());
    }

    @Test
    public void incompleteMismatchedOrShortFormsAreRefusedOnTheSpot() throws Exception {
        // No time is passed in this test, so these toasts show without waiting for a network
        // reply.
        register activity = open(LoginTest.startLogin());
        fill(activity, StandIn.sn, "user01", "", "secret1");
        activity.findViewById(R.id.button_register).performClick();
        assertEquals("请完整填写注册信息！", ShadowToast.getTextOfLatestToast());
        fill(activity, StandIn.sn, "user01", "secret1", "secret2");
        activity.findViewById(R.id.button_register).performClick();
        assertEquals("两次密码不一致，请重新填写", ShadowToast.getTextOfLatestToast());
        // user1 has five characters, one short of six; the next fill makes the password short
        // instead.
        fill(activity, StandIn.sn, "user1", "secret1", "secret1");
        activity.findViewById(R.id.button_register).performClick();
        assertEquals("您输入的用户名或密码不足6位，请重新填写", ShadowToast.getTextOfLatestToast());
        fill(activity, StandIn.sn, "user01", "pass1", "pass1");
        activity.findViewById(R.id.button_register).performClick();
        assertEquals("您输入的用户名或密码不足6位，请重新填写", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongSnTakenAccountAndSilenceShowTheirToasts() throws Exception {
        register activity = open(LoginTest.startLogin());
        fill(activity, "X" + StandIn.sn.substring(1), "user01", "secret1", "secret1");
        assertEquals("SN序列号错误！", submit(activity));
        fill(activity, StandIn.sn, "user01", "secret1", "secret1");
        assertEquals("注册成功！", submit(activity));
        // The same form again finds user01 already registered, state 2.
        assertEquals("该账号已注册！", submit(activity));
        StandIn.stop();
        assertEquals("网络异常，请重新注册！", submit(activity));
    }
}
