/*
 * Lets the user edit sixteen text labels for the current page and keeps them in the private
 * SharedPreferences file "UserInfo". Each label is stored under the value of
 * UdpMessageClass.current_page_num followed by "air1" to "air16", so each page number keeps its
 * own set. On creation the boxes are filled from that file, falling back to generated defaults;
 * the save button writes all sixteen back. The back key opens the menu screen and closes this one.
 */
package DRAVODEX.com.test;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class setting extends Activity {

	private Button button_save = null;
	/**
	 * One box per stored label; editText_airN is saved and loaded under the key suffix airN.
	 */
	private EditText editText_air1 = null;
	private EditText editText_air2 = null;
	private EditText editText_air3 = null;
	private EditText editText_air4 = null;
	private EditText editText_air5 = null;
	private EditText editText_air6 = null;
	private EditText editText_air7 = null;
	private EditText editText_air8 = null;
	private EditText editText_air9 = null;
	private EditText editText_air10 = null;
	private EditText editText_air11 = null;
	private EditText editText_air12 = null;
	private EditText editText_air13 = null;
	private EditText editText_air14 = null;
	private EditText editText_air15 = null;
	private EditText editText_air16 = null;
	/**
	 * Fetched again in both InitConfig and the save handler, and used only right after each fetch.
	 */
	private SharedPreferences share = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.setting);
        
        button_save = findViewById(R.id.button_save);
        
        editText_air1 = findViewById(R.id.editText_air1);
        editText_air2 = findViewById(R.id.editText_air2);
        editText_air3 = findViewById(R.id.editText_air3);
        editText_air4 = findViewById(R.id.editText_air4);
        editText_air5 = findViewById(R.id.editText_air5);
        editText_air6 = findViewById(R.id.editText_air6);
        editText_air7 = findViewById(R.id.editText_air7);
        editText_air8 = findViewById(R.id.editText_air8);
        editText_air9 = findViewById(R.id.editText_air9);
        editText_air10 = findViewById(R.id.editText_air10);
        editText_air11 = findViewById(R.id.editText_air11);
        editText_air12 = findViewById(R.id.editText_air12);   
        editText_air13 = findViewById(R.id.editText_air13); 
        editText_air14 = findViewById(R.id.editText_air14);
        editText_air15 = findViewById(R.id.editText_air15);
        editText_air16 = findViewById(R.id.editText_air16);
    
        // InitConfig fills all sixteen boxes, so it must run after every lookup above.
        InitConfig();
        
		// The listener reads current_page_num at tap time, not at creation, so it saves under
		// whatever page number is current when the button is pressed.
		button_save.setOnClickListener(new View.OnClickListener()
        {  
          @Override
          public void onClick(View v) 
          {
        	  // Each label goes through its own edit and commit, so one tap makes sixteen
        	  // synchronous writes; with current_page_num 2 the keys are "2air1" to "2air16". Text
        	  // is saved as typed, so an emptied box stores an empty string, which later loads as
        	  // empty instead of the default.
        	  share = getSharedPreferences("UserInfo",MODE_PRIVATE);
        	  share.edit().putString(UdpMessageClass.current_page_num + "air1",editText_air1.getText().toString()).commit();
        	  share.edit().putString(UdpMessageClass.current_page_num + "air2",editText_air2.getText().toString()).commit();
        	  share.edit().putString(UdpMessageClass.current_page_num + "air3",editText_air3.getText().toString()).commit();
        	  share.edit().putString(UdpMessageClass.current_page_num + "air4",editText_air4.getText().toString()).commit();
        	  share.edit().putString(UdpMessageClass.current_page_num + "air5",editText_air5.getText().toString()).commit();
        	  share.edit().putString(UdpMessageClass.current_page_num + "air6",editText_air6.getText().toString()).commit();
        	  share.edit().putString(UdpMessageClass.current_page_num + "air7",editText_air7.getText().toString()).commit();
        	  share.edit().putString(UdpMessageClass.current_page_num + "air8",editText_air8.getText().toString()).commit();
        	  share.edit().putString(UdpMessageClass.current_page_num + "air9",editText_air9.getText().toString()).commit();
        	  share.edit().putString(UdpMessageClass.current_page_num + "air10",editText_air10.getText().toString()).commit();
        	  share.edit().putString(UdpMessageClass.current_page_num + "air11",editText_air11.getText().toString()).commit();
        	  share.edit().putString(UdpMessageClass.current_page_num + "air12",editText_air12.getText().toString()).commit();
        	  share.edit().putString(UdpMessageClass.current_page_num + "air13",editText_air13.getText().toString()).commit();
        	  share.edit().putString(UdpMessageClass.current_page_num + "air14",editText_air14.getText().toString()).commit();
        	  share.edit().putString(UdpMessageClass.current_page_num + "air15",editText_air15.getText().toString()).commit();
        	  share.edit().putString(UdpMessageClass.current_page_num + "air16",editText_air16.getText().toString()).commit();
        	  Toast.makeText(setting.this,"保存成功", 300).show(); 
          }
        	
        });
	}
    
	/**
	 * Back starts the menu Activity and finishes this one, so this screen leaves the back stack.
	 * super.onKeyDown is never called, so the Activity's own key handling does not run, and false
	 * is returned for every key, back included.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
    {   
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
	        Intent intent = new Intent();
	        intent.setClass(this, menu.class);
	        startActivity(intent);
	        finish();
		}
		return false;
    }
	
	/**
	 * Reads each label for the current page, using a default only when the key was never saved.
	 * The default is "地址", the page number, a dash and a two-digit index one below the box number:
	 * with current_page_num 3, box 1 defaults to "地址3-00" and box 16 to "地址3-15".
	 */
	private void InitConfig()
	{
		share = getSharedPreferences("UserInfo",MODE_PRIVATE);
		// Key and default both start with current_page_num, so a different page number when this
		// screen opens loads a wholly separate set of labels.
		editText_air1.setText(share.getString(UdpMessageClass.current_page_num + "air1","地址" + UdpMessageClass.current_page_num + "-00"));
		editText_air2.setText(share.getString(UdpMessageClass.current_page_num + "air2","地址" + UdpMessageClass.current_page_num + "-01"));
		editText_air3.setText(share.getString(UdpMessageClass.current_page_num + "air3","地址" + UdpMessageClass.current_page_num + "-02"));
		editText_air4.setText(share.getString(UdpMessageClass.current_page_num + "air4","地址" + UdpMessageClass.current_page_num + "-03"));
		editText_air5.setText(share.getString(UdpMessageClass.current_page_num + "air5","地址" + UdpMessageClass.current_page_num + "-04"));
		editText_air6.setText(share.getString(UdpMessageClass.current_page_num + "air6","地址" + UdpMessageClass.current_page_num + "-05"));
		editText_air7.setText(share.getString(UdpMessageClass.current_page_num + "air7","地址" + UdpMessageClass.current_page_num + "-06"));
		editText_air8.setText(share.getString(UdpMessageClass.current_page_num + "air8","地址" + UdpMessageClass.current_page_num + "-07"));
		editText_air9.setText(share.getString(UdpMessageClass.current_page_num + "air9","地址" + UdpMessageClass.current_page_num + "-08"));
		editText_air10.setText(share.getString(UdpMessageClass.current_page_num + "air10","地址" + UdpMessageClass.current_page_num + "-09"));
		editText_air11.setText(share.getString(UdpMessageClass.current_page_num + "air11","地址" + UdpMessageClass.current_page_num + "-10"));
		editText_air12.setText(share.getString(UdpMessageClass.current_page_num + "air12","地址" + UdpMessageClass.current_page_num + "-11"));
		editText_air13.setText(share.getString(UdpMessageClass.current_page_num + "air13","地址" + UdpMessageClass.current_page_num + "-12"));
		editText_air14.setText(share.getString(UdpMessageClass.current_page_num + "air14","地址" + UdpMessageClass.current_page_num + "-13"));
		editText_air15.setText(share.getString(UdpMessageClass.current_page_num + "air15","地址" + UdpMessageClass.current_page_num + "-14"));
		editText_air16.setText(share.getString(UdpMessageClass.current_page_num + "air16","地址" + UdpMessageClass.current_page_num + "-15"));
	}    
}
