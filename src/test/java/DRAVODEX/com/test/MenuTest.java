package DRAVODEX.com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends StandIn {

    /** Logs in by LAN as a user does and returns the menu with its first status drawn. */
    static menu lanMenu() throws Exception {
        return lanMenuScreen().get();
    }

    static ActivityController<menu> lanMenuScreen() throws Exception {
        login start = LoginTest.startLogin();
        // The LAN login runs with whatever account fields login restored, and the pass lets it
        // start the menu.
        start.findViewById(R.id.nlogin_btn_login).performClick();
        StandIn.pass(2);
        // The controller is returned so that callers can destroy the screen, while lanMenu takes
        // just the activity.
        ActivityController<menu> grid = StandIn.screen(menu.class, shadowOf(start).getNextStartedActivity());
        // This wait lets the menu draw its first status before any cell is read.
        StandIn.pass(1.5);
        return grid;
    }

    static View cell(Activity grid, int position) {
        // getChildAt counts laid-out children, so a position matches a slot only while the whole
        // grid is laid out.
        return ((GridView) grid.findViewById(R.id.gridview)).getChildAt(position);
    }

    static int image(Activity grid, int position, int id) {
        return shadowOf(((ImageView) cell(grid, position).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps a cell and returns the popup it opened. */
    static PopupWindow popup(Activity grid, int position) {
        cell(grid, position).performClick();
        // The popup that the cell click opened is the latest one the application shows.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Sends a control frame as another phone would, switching a unit on the stand-in. */
    static void switchOnStandIn(int address, int on) throws Exception {
        // Only the address byte and the on byte vary. Every other byte of the frame is fixed as
        // written.
        byte[] frame = {(byte) 0xBB, (byte) 0xAA, (byte) address, 0, 20, 1, (byte) on, -1, -1, -1, -1, 0x56, 0, 0, (byte) 0x88};
        StandIn.send(StandIn.packet(1, 5, frame), StandIn.PORT, true);
    }

    @Test
    public void statusGridDrawsTheUnitsAndRedrawsAChangedOne() throws Exception {
        menu grid = lanMenu();
        // The sending dialog has already closed once the first status was drawn.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(R.drawable.air_on, image(grid, 0, R.id.ItemImage));
        assertEquals(R.drawable.fan_menu_on, image(grid, 0, R.id.ItemState));
        // A unit in fan mode shows a spaced " -- " instead of a setpoint.
        assertEquals(" -- ", text(cell(grid, 0), R.id.ItemTemperature));
        assertEquals("地址1-00", text(cell(grid, 0), R.id.ItemName));
        assertEquals(R.drawable.air_off, image(grid, 1, R.id.ItemImage));
        assertEquals(R.drawable.snow_menu_off, image(grid, 1, R.id.ItemState));
        assertEquals("17", text(cell(grid, 1), R.id.ItemTemperature));
        assertEquals(R.drawable.timer_my, image(grid, 1, R.id.ItemTimer));
        assertEquals(R.drawable.state_null, image(grid, 0, R.id.ItemTimer));
        assertEquals(R.drawable.air_fault, image(grid, 6, R.id.ItemImage));

        switchOnStandIn(1, 1);
        // Within five seconds the grid redraws slot 1 as on after the other phone's frame.
        StandIn.pass(5);
        assertEquals(R.drawable.air_on, image(grid, 1, R.id.ItemImage));
    }

    @Test
    public void gridFoldsAddressesIntoSlotsAndReadsHealthModeAndTimerBytes() throws Exception {
        // The page is set before logging in, so the grid opens on page 2.
        UdpMessageClass.current_page_num = 2;
        menu grid = lanMenu();
        StandIn.stop();
        byte[] payload = {0, 0, 3,
                37, 4, 28, 25, 30, 1, 1, 0, -1, -1, 22, -1,    // slot 5: on, warm, off-timer hour only
                50, 2, 24, 25, 30, 1, 0, 0, -1, -1, -1, -1,    // slot 2: off, dehumidify, no timer
                16, 1, 20, 25, 30, 1, 1, 3, 7, 0, -1, -1};     // slot 0: fault flag set
        // A type 0x85 frame built around the three records above.
        byte[] status = StandIn.packet(1, 0x85, payload);
        status[14] = 3;                                        // three pages, this the second
        StandIn.send(status, 40111, false);
        StandIn.pass(1);
        // Page 2 of three has a page on each side, so both arrows show.
        assertEquals(View.VISIBLE, grid.findViewById(R.id.imageButton_left_button).getVisibility());
        assertEquals(View.VISIBLE, grid.findViewById(R.id.imageButton_right_button).getVisibility());
        assertEquals(R.drawable.air_on, image(grid, 5, R.id.ItemImage));
        assertEquals(R.drawable.warm_menu_on, image(grid, 5, R.id.ItemState));
        assertEquals("28", text(cell(grid, 5), R.id.ItemTemperature));
        assertEquals(R.drawable.timer_my, image(grid, 5, R.id.ItemTimer));
        assertEquals(R.drawable.water_menu_off, image(grid, 2, R.id.ItemState));
        assertEquals(" -- ", text(cell(grid, 2), R.id.ItemTemperature));
        assertEquals(R.drawable.state_null, image(grid, 2, R.id.ItemTimer));
        assertEquals(R.drawable.air_fault, image(grid, 0, R.id.ItemImage));
        assertEquals(R.drawable.state_null, image(grid, 0, R.id.ItemTimer));
        // Slot 1 has no record in the frame and is drawn empty.
        assertEquals(R.drawable.air_null, image(grid, 1, R.id.ItemImage));
    }

    @Test
    public void arrowsLeadBetweenTheTwoPages() throws Exception {
        menu first = lanMenu();
        // The page label is read through the decor view.
        assertEquals("第1页", text(first.getWindow().getDecorView(), R.id.textView_current_page));
        assertEquals(View.INVISIBLE, first.findViewById(R.id.imageButton_left_button).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.imageButton_right_button).getVisibility());
        first.findViewById(R.id.imageButton_right_button).performClick();
        // The right arrow starts a new menu for page 2, and the pass lets it draw.
        menu second = StandIn.next(first, menu.class);
        StandIn.pass(1.5);
        assertEquals("第2页", text(second.getWindow().getDecorView(), R.id.textView_current_page));
        assertEquals(View.INVISIBLE, second.findViewById(R.id.imageButton_right_button).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.imageButton_left_button).getVisibility());
        assertEquals(R.drawable.air_on, image(second, 0, R.id.ItemImage));        // unit 16
        assertEquals("地址2-03", text(cell(second, 3), R.id.ItemName));            // unit 19
        assertEquals(R.drawable.air_null, image(second, 4, R.id.ItemImage));
        popup(second, 4).getContentView().findViewById(R.id.button3).performClick();   // an empty slot's switch
        StandIn.pass(0.5);
        // The total is compared with 0 because nothing earlier in this test sends a control frame.
        assertEquals(0, StandIn.count("type 5 BB"));

        second.findViewById(R.id.imageButton_left_button).performClick();
        menu back = StandIn.next(second, menu.class);
        StandIn.pass(1.5);
        assertEquals("第1页", text(back.getWindow().getDecorView(), R.id.textView_current_page));
        assertEquals(R.drawable.air_fault, image(back, 6, R.id.ItemImage));
    }

    @Test
    public void popupSwitchesTheUnitCancelsAndOpensControl() throws Exception {
        menu grid = lanMenu();
        PopupWindow window = popup(grid, 0);
        assertTrue(window.isShowing());
        // Button3 closes the popup and shows the sending dialog until the reply turns unit 0 off.
        window.getContentView().findViewById(R.id.button3).performClick();
        assertFalse(window.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        StandIn.pass(1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(R.drawable.air_off, image(grid, 0, R.id.ItemImage));

        window = popup(grid, 2);
        // Button4 only closes the popup.
        window.getContentView().findViewById(R.id.button4).performClick();
        assertFalse(window.isShowing());

        popup(grid, 2).getContentView().findViewById(R.id.button2).performClick();
        control unit = StandIn.next(grid, control.class);
        // The cell at position 2 passes "3" as its first value, one more than its position.
        assertEquals("3", unit.getIntent().getStringArrayExtra("values")[0]);
        assertTrue(grid.isFinishing());
    }

    @Test
    public void namesAreEditedInSettingAndShownOnTheGrid() throws Exception {
        menu grid = lanMenu();
        grid.findViewById(R.id.imageButton_setting_button).performClick();
        setting names = StandIn.next(grid, setting.class);
        assertEquals("地址1-00", ((EditText) names.findViewById(R.id.editText_air1)).getText().toString());
        // Field airN starts with the name of position N-1, so air3 names the cell at position 2.
        assertEquals("地址1-15", ((EditText) names.findViewById(R.id.editText_air16)).getText().toString());
        ((EditText) names.findViewById(R.id.editText_air3)).setText("客厅");
        names.findViewById(R.id.button_save).performClick();
        // The toast confirms that the save succeeded.
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        names.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        menu again = StandIn.next(names, menu.class);
        StandIn.pass(1.5);
        // The new name appears on a fresh menu, at position 2.
        assertEquals("客厅", text(cell(again, 2), R.id.ItemName));
    }

    @Test
    public void wanModeAsksTheServerAndSendsHeartbeats() throws Exception {
        login start = LoginTest.startLogin();
        menu grid = StandIn.next(menu.class, LoginTest.wanLogin(start, StandIn.sn.substring(0, 16), StandIn.sn.substring(16)));
        StandIn.pass(1.5);
        assertEquals(R.drawable.air_on, image(grid, 0, R.id.ItemImage));
        // In WAN mode the status query goes only to the server side, never to the LAN side.
        assertEquals(0, StandIn.count("domain 1 type 5 CC"));
        assertTrue(StandIn.count("domain 2 type 5 CC") >= 1);
        popup(grid, 0).getContentView().findViewById(R.id.button3).performClick();
        // After the switch tap, 31 seconds bring exactly one WAN control frame and one heartbeat,
        // and slot 0 is drawn off.
        StandIn.pass(31);
        assertEquals(1, StandIn.count("domain 2 type 5 BB"));
        assertEquals(1, StandIn.count("domain 2 type 1"));
        assertEquals(R.drawable.air_off, image(grid, 0, R.id.ItemImage));
    }

    @Test
    public void silenceStopsPollingAndTenMissedPollsOrANoticeReturnToLogin() throws Exception {
        menu grid = lanMenu();
        StandIn.stop();
        StandIn.pass(26);
        AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
        // After 26 silent seconds the menu shows the lost-connection alert.
        assertEquals("网络连接已断开，请退出后重试！", shadowOf(lost).getTitle().toString());
        int polls = UdpMessageClass.udp_error;
        StandIn.pass(10);
        // The error count stays the same over ten more seconds, which shows that polling stopped
        // after the alert.
        assertEquals(polls, UdpMessageClass.udp_error);

        StandIn.start(20);
        grid = lanMenu();
        popup(grid, 0).getContentView().findViewById(R.id.button2).performClick();
        control unit = StandIn.next(grid, control.class);
        StandIn.stop();
        // The control screen is left without replies for 50 seconds. Back then opens a menu that
        // shows the network error toast and starts login.
        StandIn.pass(50);
        unit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        menu back = StandIn.next(unit, menu.class);
        StandIn.pass(0.1);
        assertEquals("网络异常，请重试!", ShadowToast.getTextOfLatestToast());
        StandIn.next(back, login.class);

        StandIn.start(20);
        grid = lanMenu();
        // The same four-byte type 0x88 notice that ControlTest sends also returns the menu to
        // login after six seconds.
        StandIn.send(StandIn.packet(2, 0x88, new byte[4]), 40111, false);
        StandIn.pass(6);
        assertEquals("该用户在其它地方登陆，请重新登陆", ShadowToast.getTextOfLatestToast());
        StandIn.next(grid, login.class);
    }

    @Test
    public void withoutNetworkOrWhenDestroyedTheScreenStopsItsLoops() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the menu starts login at once and shows no dialog. The pass
        // confirms that nothing else starts afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        menu offline = Robolectric.buildActivity(menu.class).setup().get();
        assertEquals(login.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
        StandIn.pass(1.5);
        assertNull(shadowOf(offline).getNextStartedActivity());

        // The saved network is restored so that the LAN login for the destroy check can run.
        shadowOf(cm).setActiveNetworkInfo(network);
        StandIn.destroyStopsPolling(lanMenuScreen());
    }

    @Test
    public void backAsksBeforeLeavingAndCancelStays() throws Exception {
        menu grid = lanMenu();
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要退出？", shadowOf(ask).getMessage().toString());
        // The negative button closes the question, and the grid does not finish.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandIn.pass(0.1);
        assertFalse(ask.isShowing());
        assertFalse(grid.isFinishing());
    }
}
