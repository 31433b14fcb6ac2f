package DRAVODEX.com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test uses the static StandIn helpers (pass, next, count, send, stop) to wait after an
 * action, pick up the screen it started, and count the frames sent.
 */
public class ControlTest extends StandIn {

    /** Opens the control screen of a grid cell through its popup's 设置. */
    static control open(menu grid, int cell) {
        // The popup's button2 starts the control activity from the grid, and MenuTest asserts that
        // the grid finishes when this happens.
        MenuTest.popup(grid, cell).getContentView().findViewById(R.id.button2).performClick();
        // next takes the intent the grid started and returns the running screen cast to control,
        // so later asserts read that instance's views.
        return StandIn.next(grid, control.class);
    }

    static control lanControl(int cell) throws Exception {
        // Each call performs a fresh LAN login, so every unit is opened from a new menu that has
        // already drawn its first status.
        return open(MenuTest.lanMenu(), cell);
    }

    static String text(control unit, int id) {
        return ((TextView) unit.findViewById(id)).getText().toString();
    }

    static int image(control unit, int id) {
        // getCreatedFromResId returns the resource id the drawable was loaded from, so tests
        // compare against R.drawable constants instead of bitmaps.
        return shadowOf(((ImageView) unit.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A finger down and up at a point of the view, then time for the reply. */
    static void touch(View view, float x) throws Exception {
        // Both events use one timestamp for down time and event time, and y is fixed at 1, so only
        // x decides where the touch lands, which matters for the seek bar.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1, 0));
    }

    static void tap(control unit, int id) throws Exception {
        // Dispatches real touch events instead of performClick, so handlers that listen for
        // touches receive them.
        touch(unit.findViewById(id), 1);
        // One pass after each tap gives the command its reply before the caller asserts on the
        // redrawn screen.
        StandIn.pass(1);
    }

    static void pickTime(control unit, int button, int hour, int minute) throws Exception {
        // The button opens a TimePickerDialog, and the latest shown dialog is taken to be that
        // picker.
        unit.findViewById(button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker as a user would, and the positive button then hands hour and
        // minute to the screen's listener.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.pass(1);
    }

    @Test
    public void showsTheUnitAndRedrawsOnANewStatus() throws Exception {
        control unit = lanControl(1);                          // unit 1: cool, 17, off, wind 2, on-timer 07:30
        assertEquals("地址1-01", text(unit, R.id.textView_room));
        assertEquals("17", text(unit, R.id.textView_temperature));
        assertEquals("26℃", text(unit, R.id.textView_current_temperature));
        assertEquals("31℃", text(unit, R.id.textView_outside_temperature));
        // The slider holds the setpoint minus 12, so a setpoint of 17 gives progress 5.
        // releasingTheSliderSetsTheTemperature uses the same offset.
        assertEquals(5, ((SeekBar) unit.findViewById(R.id.seekBar_set_temperature)).getProgress());
        assertEquals("07:30", text(unit, R.id.button_time_on));
        assertEquals("00:00", text(unit, R.id.button_time_off));
        assertEquals(R.drawable.wind_middle_on, image(unit, R.id.ImageButton_wind_middle));
        assertEquals(R.drawable.wind_high_off, image(unit, R.id.ImageButton_wind_high));
        assertEquals(R.drawable.switch_off, image(unit, R.id.imageButton_swtich));
        assertEquals(R.drawable.snow_on, image(unit, R.id.imageButton_snow));
        // This spaced text is shown while the unit is off and is not running.
        assertEquals(" 待 机 ", text(unit, R.id.textView_health));

        MenuTest.switchOnStandIn(1, 1);                        // another phone: on, fan
        // The status sent after the other phone's frame must redraw this open screen without any
        // tap here.
        StandIn.pass(3);
        assertEquals(R.drawable.switch_on, image(unit, R.id.imageButton_swtich));
        assertEquals("通风运行", text(unit, R.id.textView_health));
    }

    @Test
    public void powerSwitchesTheUnitBehindTheSendingDialog() throws Exception {
        control unit = lanControl(1);
        // A touch without a pass, so the sending dialog can be checked while the command still
        // waits for its reply.
        touch(unit.findViewById(R.id.imageButton_swtich), 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After one pass the reply has arrived, the dialog is gone, and the unit is drawn running
        // in cool.
        StandIn.pass(1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(R.drawable.switch_on, image(unit, R.id.imageButton_swtich));
        assertEquals("制冷运行", text(unit, R.id.textView_health));
        // A second tap switches the unit back off, which restores the standby text.
        tap(unit, R.id.imageButton_swtich);
        assertEquals(" 待 机 ", text(unit, R.id.textView_health));
    }

    @Test
    public void windButtonsSetTheLevel() throws Exception {
        control unit = lanControl(1);
        // The wind buttons are exclusive. Choosing high lights it, and choosing low then turns
        // both middle and high off.
        tap(unit, R.id.ImageButton_wind_high);
        assertEquals(R.drawable.wind_high_on, image(unit, R.id.ImageButton_wind_high));
        tap(unit, R.id.ImageButton_wind_low);
        assertEquals(R.drawable.wind_middle_off, image(unit, R.id.ImageButton_wind_middle));
        assertEquals(R.drawable.wind_high_off, image(unit, R.id.ImageButton_wind_high));
        tap(unit, R.id.ImageButton_wind_middle);
        assertEquals(R.drawable.wind_middle_on, image(unit, R.id.ImageButton_wind_middle));
        assertEquals(R.drawable.wind_high_off, image(unit, R.id.ImageButton_wind_high));
    }

    @Test
    public void modeButtonsSetTheModeOfUnitZero() throws Exception {
        control unit = lanControl(0);                          // unit 0: fan, on
        assertEquals("--", text(unit, R.id.textView_temperature));
        assertEquals("通风运行", text(unit, R.id.textView_health));
        // Each row pairs a mode button with the drawable it shows when chosen, and running holds
        // that mode's status text at the same index, so the two arrays must keep one order.
        int[][] modes = {
                {R.id.imageButton_snow, R.drawable.snow_on}, {R.id.imageButton_water, R.drawable.water_on},
                {R.id.imageButton_sun, R.drawable.sun_on}, {R.id.imageButton_warm, R.drawable.warm_on},
                {R.id.imageButton_fan, R.drawable.fan_on}};
        String[] running = {"制冷运行", "除湿运行", "制热运行", "取暖运行", "通风运行"};
        // The loop ends on fan, so unit 0 finishes in the mode it started with.
        for (int i = 0; i < modes.length; i++) {
            tap(unit, modes[i][0]);
            assertEquals(modes[i][1], image(unit, modes[i][0]));
            assertEquals(running[i], text(unit, R.id.textView_health));
        }
    }

    @Test
    public void modeRuleFollowsUnitZerosMode() throws Exception {
        control unit = lanControl(2);                          // unit 2 while unit 0 runs fan
        // With AirZeroMode at 0, the refused modes below send no frame, so the count taken next
        // must not move.
        assertEquals(0, UdpMessageClass.AirZeroMode);
        // The count is taken before the taps, so the later asserts measure only what these taps
        // sent.
        long sent = StandIn.count("type 5 BB");
        tap(unit, R.id.imageButton_snow);
        assertEquals("该模式不可用", ShadowToast.getTextOfLatestToast());
        tap(unit, R.id.imageButton_sun);
        assertEquals(sent, StandIn.count("type 5 BB"));
        // Water stays the drawn mode because neither the snow tap nor the sun tap was accepted.
        assertEquals(R.drawable.water_on, image(unit, R.id.imageButton_water));

        // Changing AirZeroMode directly changes which modes unit 2 accepts. Water is now refused
        // and sun is accepted, at the cost of exactly one control frame (sent + 1).
        UdpMessageClass.AirZeroMode = 3;
        tap(unit, R.id.imageButton_water);
        assertEquals("该模式不可用", ShadowToast.getTextOfLatestToast());
        tap(unit, R.id.imageButton_sun);
        assertEquals(R.drawable.sun_on, image(unit, R.id.imageButton_sun));
        assertEquals("制热运行", text(unit, R.id.textView_health));
        assertEquals(sent + 1, StandIn.count("type 5 BB"));
    }

    @Test
    public void releasingTheSliderSetsTheTemperature() throws Exception {
        control unit = lanControl(1);
        SeekBar slider = (SeekBar) unit.findViewById(R.id.seekBar_set_temperature);
        // A touch at three quarters of the width picks a progress that depends on the laid-out
        // width, so the test reads the progress back instead of fixing a number.
        touch(slider, slider.getWidth() * 3 / 4f);
        // A setpoint is progress plus 12, so progress 5 reads as 17.
        int chosen = slider.getProgress() + 12;
        // The value must differ from the starting 17 and stay within 32, so the redraw checked
        // below is a real change.
        assertTrue(chosen > 17 && chosen <= 32);
        StandIn.pass(1);
        assertEquals(String.valueOf(chosen), text(unit, R.id.textView_temperature));
        assertEquals(chosen - 12, slider.getProgress());
    }

    @Test
    public void timePickersSetOneTimerAndKeepTheOther() throws Exception {
        control unit = lanControl(1);
        // Setting the off timer to 22:05 must leave the on timer at the 07:30 from unit 1's
        // status.
        pickTime(unit, R.id.button_time_off, 22, 5);
        assertEquals("07:30", text(unit, R.id.button_time_on));
        assertEquals("22:05", text(unit, R.id.button_time_off));
        pickTime(unit, R.id.button_time_on, 8, 15);
        assertEquals("08:15", text(unit, R.id.button_time_on));
        assertEquals("22:05", text(unit, R.id.button_time_off));

        StandIn.stop();                                        // no reply: the screen reopens from its cached record
        // The pick is made while no reply can come, so 09:45 can reach the reopened screen only
        // through the cache.
        pickTime(unit, R.id.button_time_on, 9, 45);
        // A second control instance is built from the first screen's intent.
        control again = StandIn.next(control.class, unit.getIntent());
        assertEquals("09:45", text(again, R.id.button_time_on));
        assertEquals("22:05", text(again, R.id.button_time_off));
    }

    @Test
    public void unitsAreFoundByFoldedAddressAndShowTheirRunState() throws Exception {
        menu first = MenuTest.lanMenu();
        control unit = open(first, 11);                        // value "12": unit 11, cool, 27, off
        assertEquals("地址1-11", text(unit, R.id.textView_room));
        assertEquals("27", text(unit, R.id.textView_temperature));
        assertEquals(R.drawable.wind_high_on, image(unit, R.id.ImageButton_wind_high));
        // Back returns to a new menu, and the pass lets that menu draw its status before the next
        // cell is opened.
        unit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        menu back = StandIn.next(unit, menu.class);
        StandIn.pass(1.5);
        unit = open(back, 6);                                  // unit 6 reports a fault
        assertEquals(" 故 障 ", text(unit, R.id.textView_health));

        // The field is set before logging in, so the next menu shows page 2, where position 1 is
        // unit 17.
        UdpMessageClass.current_page_num = 2;
        unit = lanControl(1);                                  // page 2, value "2": unit 17
        assertEquals("地址2-01", text(unit, R.id.textView_room));
        assertEquals("--", text(unit, R.id.textView_temperature));
        assertEquals(R.drawable.water_on, image(unit, R.id.imageButton_water));
        assertEquals("07:30", text(unit, R.id.button_time_on));
        unit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back = StandIn.next(unit, menu.class);
        StandIn.pass(1.5);
        unit = open(back, 5);                                  // an empty slot: no unit to command
        tap(unit, R.id.imageButton_swtich);
        // The total is compared with 0 rather than a saved count because nothing earlier in this
        // test sends a control frame.
        assertEquals(0, StandIn.count("type 5 BB"));
    }

    @Test
    public void destroyedScreenStopsItsLoops() throws Exception {
        menu grid = MenuTest.lanMenu();
        // The popup is clicked by hand instead of through open, because the test needs the
        // ActivityController to destroy the screen.
        MenuTest.popup(grid, 1).getContentView().findViewById(R.id.button2).performClick();
        ActivityController<control> screen = StandIn.screen(control.class, shadowOf(grid).getNextStartedActivity());
        StandIn.pass(3);
        // destroyStopsPolling takes the controller so it can destroy the screen and then check
        // that its loops stop.
        StandIn.destroyStopsPolling(screen);
    }

    @Test
    public void wanCommandsGoToTheServerWithHeartbeats() throws Exception {
        login start = LoginTest.startLogin();
        // The gateway SN serves as WAN credentials: the first 16 characters are the account and
        // the last 16 the password.
        menu grid = StandIn.next(menu.class, LoginTest.wanLogin(start, StandIn.sn.substring(0, 16), StandIn.sn.substring(16)));
        StandIn.pass(1.5);
        control unit = open(grid, 1);
        tap(unit, R.id.imageButton_swtich);
        assertEquals(R.drawable.switch_on, image(unit, R.id.imageButton_swtich));
        // Exactly one WAN control frame is sent for the tap.
        assertEquals(1, StandIn.count("domain 2 type 5 BB"));
        StandIn.pass(5);
        // Five more seconds bring exactly one heartbeat, and no LAN-side frame of type 5 starting
        // with C is sent.
        assertEquals(1, StandIn.count("domain 2 type 1"));
        assertEquals(0, StandIn.count("domain 1 type 5 C"));
    }

    @Test
    public void backSavesIdsAndReturnsToMenuAndANoticeReturnsToLogin() throws Exception {
        control unit = lanControl(1);
        // The id is set just before back, so the preference read next proves the screen saved it
        // on leaving.
        UdpMessageClass.my_android_id = 1234;
        unit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1234, unit.getSharedPreferences("UserInfo", 0).getLong("my_android_id", 0));
        StandIn.next(unit, menu.class);

        unit = lanControl(1);
        // A four-byte type 0x88 frame sent to port 40111. Six seconds later the screen shows its
        // toast and starts login.
        StandIn.send(StandIn.packet(2, 0x88, new byte[4]), 40111, false);
        StandIn.pass(6);
        assertEquals("该用户在其它地方登陆，请重新登陆", ShadowToast.getTextOfLatestToast());
        StandIn.next(unit, login.class);
    }
}
