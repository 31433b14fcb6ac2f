package DRAVODEX.com.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void loginStartsWithItsPackagedLayout() {
        login activity = Robolectric.buildActivity(login.class).setup().get();
        assertNotNull(activity.findViewById(R.id.login_edit_account));
        assertNotNull(activity.findViewById(R.id.login_edit_pwd));
        assertNotNull(activity.findViewById(R.id.progressBar_login));
        // The cast throws unless each login button is an ImageButton, so this checks the view's
        // type as well as its presence.
        assertNotNull((ImageButton) activity.findViewById(R.id.nlogin_btn_login));
        assertNotNull((ImageButton) activity.findViewById(R.id.wlogin_btn_login));
        assertEquals("企业网站", ((Button) activity.findViewById(R.id.button_company_website)).getText().toString());
        assertEquals("在线帮助", ((TextView) activity.findViewById(R.id.button_online_help)).getText().toString());
    }
}
