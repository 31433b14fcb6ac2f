/*
 * Login screen that restores saved credentials, sends a device-number query over LAN, and runs a
 * one-second polling loop that tries a LAN login, then a WAN login, before opening the menu
 * activity. Both login buttons save the account (and the password if remember is ticked) to the
 * "UserInfo" preferences, reset UdpMessageClass.receive_packet_type to 0 and start CheckRunnable
 * on CheckHandler. Each tick advances login_cnt through fixed stages and checks
 * receive_packet_type and login_state, which the UDP side writes. Every outgoing packet is built
 * by setting UdpMessageClass's shared header fields under send_lock, then calling AssemblePacket
 * and UdpServerSend_WAN_or_LAN.
 */
package DRAVODEX.com.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

public class login extends Activity {
	private SharedPreferences share;
	private ProgressBar progressbar_login;
	private ImageButton button_confirm1;
	private EditText editText_account;
	private ImageButton button_confirm2;
	private EditText editText_password;
	private CheckBox checkBox_remember;
	private Button button_company_website;
	private Button button_online_help;
	
	/**
	 * Built with no Looper argument while the activity is constructed on the main thread, so
	 * CheckRunnable and its view updates run on the UI thread.
	 */
	private Handler CheckHandler = new Handler();
	/**
	 * Stage counter for CheckRunnable: 0 sends the LAN login, 1–3 wait for a LAN reply, 4 and 7
	 * send the WAN login, 5–25 wait for a WAN reply, 26 is the timeout.
	 */
	private int login_cnt = 0;
	private boolean WAN_login_flag = false;
	/**
	 * Set when a WAN reply rejects the login, so the timeout stage does not also report a network
	 * error; cleared on each button click.
	 */
	private boolean WAN_login_error_flag = false;
	/**
	 * Mirrors the remember checkbox and decides whether the clicks store the password.
	 */
	boolean remember_flag = false; 
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		
        // 判断手机网络
        boolean isNetworkAvailable = false;
        // getActiveNetworkInfo() returns null when no network is connected, which leaves
        // isNetworkAvailable false.
        ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connManager.getActiveNetworkInfo() != null) {
        	isNetworkAvailable = connManager.getActiveNetworkInfo().isAvailable();
        }
        
        // 一个自定义的对话框
        if(!isNetworkAvailable) {
        	// The dialog does not block: onCreate goes on to start the UDP server and wire the
        	// views, and only the button ends the activity and the process.
        	AlertDialog isOpen = new AlertDialog
 	                                       .Builder(this)
 	                                       .setTitle("通知")
 	                                       .setMessage("请先连接网络！")
 	                                       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                                          public void onClick(DialogInterface dialog, int whichButton) {
				                                           	finish();
				                                           	System.exit(0);
			                                          }
 	                                        }).create();
 	         isOpen.show();
        }
        

		
		/*init UdpServer*/
		UdpMessageClass.MyUdpServer.UdpServerInit(); 

		//初始化
		editText_account =findViewById(R.id.login_edit_account);
		editText_password =findViewById(R.id.login_edit_pwd);
		checkBox_remember = findViewById(R.id.login_cb_savepwd);
		button_confirm1 = findViewById(R.id.nlogin_btn_login);
		button_confirm2 = findViewById(R.id.wlogin_btn_login);
		button_company_website = findViewById(R.id.button_company_website);
		button_online_help = findViewById(R.id.button_online_help);
		progressbar_login = findViewById(R.id.progressBar_login);
		
		progressbar_login.setVisibility(255);
		
		// Mode 0 is MODE_PRIVATE, the same file the click handlers reopen.
		share = getSharedPreferences("UserInfo", 0);
		/*read account and password*/
		editText_account.setText(share.getString("account",""));
		editText_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// The remember choice is stored as a long, 1 or 0, and only 1 restores the saved password.
		if(share.getLong("checkbox",0) == 1) {
			checkBox_remember.setChecked(true);
			remember_flag = true;
			editText_password.setText(share.getString("password",""));
		}
		else
			checkBox_remember.setChecked(false);

		checkBox_remember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
			    if(isChecked) {
			    	remember_flag = true;
			    	Log.e("test","remember_flag:"+remember_flag);
			    }
			    else {
			    	remember_flag = false;
			    	Log.e("test","remember_flag:"+remember_flag);
			    }
			    
			}
        });
		

		// 设备号登录记住账户密码
		button_confirm1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login_cnt = 0;
				share = getSharedPreferences("UserInfo", MODE_PRIVATE);
				
				// The account is always stored; without remember, the password is overwritten with
				// an empty string and the flag set to 0.
				share.edit().putString("account", editText_account.getText().toString()).commit();
				if(remember_flag) {
					share.edit().putLong("checkbox", 1).commit();
					share.edit().putString("password", editText_password.getText().toString()).commit();
				}
				else {
					share.edit().putLong("checkbox", 0).commit();
					share.edit().putString("password", "").commit();
				}
				
				progressbar_login.setVisibility(View.VISIBLE);
				login_cnt = 0;
				UdpMessageClass.receive_packet_type = 0;
				WAN_login_error_flag = false;
				// Cancelling any pending tick first keeps a single polling chain, so a second
				// click restarts the stages instead of running two loops.
				CheckHandler.removeCallbacks(CheckRunnable); // 再次点击时重新开始，不并行
				CheckHandler.postDelayed(CheckRunnable, 0);
			}
		});	
		
		// 账户密码登录记住账户密码
		button_confirm2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login_cnt = 4;
				share = getSharedPreferences("UserInfo", MODE_PRIVATE);
				
				share.edit().putString("account", editText_account.getText().toString()).commit();
				if(remember_flag) {
					share.edit().putLong("checkbox", 1).commit();
					share.edit().putString("password", editText_password.getText().toString()).commit();
				}
				else {
					share.edit().putLong("checkbox", 0).commit();
					share.edit().putString("password", "").commit();
				}
				
				progressbar_login.setVisibility(View.VISIBLE);
				login_cnt = 4;
				UdpMessageClass.receive_packet_type = 0;
				WAN_login_error_flag = false;
				CheckHandler.removeCallbacks(CheckRunnable); // 再次点击时重新开始，不并行
				CheckHandler.postDelayed(CheckRunnable, 0);
			}
		});	
		button_company_website.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				Log.e("devtag","login.java:	 点击企业网站 :	");
				Intent it = new Intent();
		        it.setAction("android.intent.action.VIEW");
		        // Targets the stock browser class explicitly; if it is absent, clearing the
		        // component lets the system pick any app that handles the VIEW intent, and that
		        // second call can itself throw if none exists.
		        it.setData(Uri.parse("http://www.vendor.example"));
		        it.setClassName("com.android.browser","com.android.browser.BrowserActivity");  
		        try {
		        	startActivity(it); 
		        } catch (ActivityNotFoundException e) { // 没有内置浏览器时交给其它浏览器
		        	it.setComponent(null);
		        	startActivity(it);
		        }
			}
		});
		button_online_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Log.e("devtag","login.java:	 点击在线帮助 :	");
				// Sends the device-number query again, then blocks the UI thread for 100 ms before
				// device_sn is read below.
				get_device_id_by_LAN();
				//发送服务器申请在线观测邮件
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				Intent data=new Intent(Intent.ACTION_SENDTO);    
				data.setData(Uri.parse("mailto:support@vendor.example?cc=developer@vendor.example"));  
				data.putExtra(Intent.EXTRA_SUBJECT, "申请在线观测");    
				// device_sn must hold at least 32 characters: the first 16 go out as the device
				// number and the next 16 as the device password, otherwise substring throws.
				data.putExtra(Intent.EXTRA_TEXT, "我的设备号:"+UdpMessageClass.device_sn.substring(0, 16)+"\n我的设备密码:"+UdpMessageClass.device_sn.substring(16, 32)+"\n申请在线运行参数检测，数据分析。");
				try {
					startActivity(data);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(login.this, "未找到邮件应用！", 300).show();
				}
			}
		});
		get_device_id_by_LAN();
	}




	 /**
	  * Drives the login attempt one stage per second; a stop is done by removeCallbacks, never by
	  * returning.
	  */
	 private Runnable CheckRunnable = new Runnable()
	 {
	        public void run()
	        {
        		// The next tick is posted before the check runs, so the removeCallbacks calls
        		// inside CheckFunction cancel exactly this pending post and end the loop.
        		CheckHandler.postDelayed(CheckRunnable, 1000);     //1s check
           		CheckFunction();
	        }
	        
	        private void CheckFunction()
	        {
	        	Log.e("devtag","login.java:######################## 登陆统计 "+login_cnt);
	        	// The stage blocks are not exclusive: from 0, one tick sends the LAN packet, moves
	        	// to 1 and then to 2 in the wait block, so the first LAN-reply check happens right
	        	// after sending.
	        	if(login_cnt == 0)   //send one time
	        	{
	        		send_login_packet_LAN();
	        		login_cnt++;
	        		button_confirm1.setEnabled(false);
	        		Toast.makeText(login.this, "正在登陆中...", 300).show();
	        	}
	        	if(login_cnt >= 1  &&  login_cnt <= 3) // wait 3s
	        	{
	        		login_cnt++;
	        		// Reply type -123 means LAN success: net_state becomes "LAN", WAN use is
	        		// turned off and the menu opens.
	        		if(UdpMessageClass.receive_packet_type == -123)
	        		{
	        			share.edit().putString("net_state", "LAN").commit();
	        			UdpMessageClass.Use_WAN = false;
	        			CheckHandler.removeCallbacks(CheckRunnable);	
	        			Intent intent = new Intent();
	        			intent.setClass(login.this, menu.class);
	        			startActivity(intent);
	        			login.this.finish();	
	        		}		        		
	        	}
	        	
	        	// 发送两次WAN登陆报文
	        	if(login_cnt == 4  ||  login_cnt == 7)
	        	{
	        		send_login_packet_WAN();
	        		login_cnt++;	
	        	}
	        	// 等待WAN登陆结果
	        	if(login_cnt >= 5 && login_cnt <= 25)
	    		{
	        		login_cnt++;
	        		
	        		// login_state 0 is success, 1 a wrong password, and any other value is
	        		// reported as a duplicate login; the two failures stop polling and re-enable
	        		// the WAN button.
	        		if(UdpMessageClass.receive_packet_type == -126) //如果收到WAN登陆报文
    				{
		        		if(UdpMessageClass.login_state == 0)   //WAN 登陆成功
		        		{
		        			WAN_login_flag = true;    //收到登陆成功的数据包，令登陆结果的标志置1
		        			share.edit().putString("net_state", "WAN").commit();
		        			UdpMessageClass.read_com_info = false;
		        			
		        			CheckHandler.removeCallbacks(CheckRunnable);
		        			Intent intent = new Intent();
		        			intent.setClass(login.this, menu.class);
		        			startActivity(intent);
		        			login.this.finish();	
		        			
		        			// Runs after finish(), which only schedules the activity's end, so the
		        			// flag is still set before the menu reads it.
		        			UdpMessageClass.Use_WAN = true;         		
		        		}else if(UdpMessageClass.login_state == 1){
		        			CheckHandler.removeCallbacks(CheckRunnable);
				   		    button_confirm2.setEnabled(true);
				   		    Toast.makeText(login.this, "密码错误！请重新登录！", 300).show();
				   		    progressbar_login.setVisibility(255);
				   		    WAN_login_error_flag = true;
		        		}else{
		        			CheckHandler.removeCallbacks(CheckRunnable);
				   		    button_confirm2.setEnabled(true);
				   		    Toast.makeText(login.this, "该用户重复登录！", 300).show();
				   		    progressbar_login.setVisibility(255);
				   		    WAN_login_error_flag = true;
		        		}
    				}
	    		}
	        	
	        	// Reached only when no reply has stopped the loop; with neither success nor
	        	// rejection recorded, net_state is set to "TEST" and the LAN button and spinner
	        	// are reset.
	        	if(login_cnt == 26)    // timeout
	        	{
		        	if(!WAN_login_flag && !WAN_login_error_flag)
		        	{
		        		share.edit().putString("net_state", "TEST").commit();
		        		button_confirm1.setEnabled(true);
		        		Toast.makeText(login.this, "网络异常，请重新登陆！", 300).show();
		        		CheckHandler.removeCallbacks(CheckRunnable);	
		        		progressbar_login.setVisibility(255);
		        		button_confirm1.setEnabled(true);
		        	}
		        	else if(!WAN_login_flag && !WAN_login_error_flag)
		        	{
		        		share.edit().putString("net_state", "TEST").commit();
		        		button_confirm2.setEnabled(true);
		        		Toast.makeText(login.this, "网络异常，请重新登陆！", 300).show();
		        		CheckHandler.removeCallbacks(CheckRunnable);	
		        		progressbar_login.setVisibility(255);
		        		button_confirm2.setEnabled(true);
		        	}
	        	}
	        }
	        
	        
	        private void send_login_packet_LAN()	                                                 
	        {  
	        	Log.e("devtag","login.java: " + "发送LAN登陆报文");
	        	byte valid_data_tmp[];
	        	
	    		// The header fields and final_send_packet are static and shared by every sender,
	    		// so the whole fill-assemble-send sequence must hold send_lock.
	    		synchronized (UdpMessageClass.send_lock) 
	    		{
	    			UdpMessageClass.domain = 1;			
	    			UdpMessageClass.type = 5;				
	    			UdpMessageClass.sequence = 0;		
	    			UdpMessageClass.sid = -1;		
	    			UdpMessageClass.did = 0;			
	    			UdpMessageClass.rsv = 0;			
	    			valid_data_tmp = new byte[]{(byte)0xCC,(byte)0xAA,(byte)0x88}; 
	    			
	    			UdpMessageClass.AssemblePacket(valid_data_tmp);
	    			
	    			// The final false selects the LAN path; the WAN sender passes true.
	    			UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(UdpMessageClass.final_send_packet, UdpMessageClass.send_packet_length, false); 
	    		}
	        }	
		    private void send_login_packet_WAN()	                                                 
	        {  
	        	Log.e("devtag","menu.java: " + "发送WAN登陆报文");
	        	byte valid_data_tmp[];
	        	
	    		synchronized (UdpMessageClass.send_lock) 
	    		{
	    			UdpMessageClass.domain = 2;		
	    			UdpMessageClass.type = 2;		
	    			UdpMessageClass.sequence = 0;		
	    			UdpMessageClass.sid = -1;		
	    			UdpMessageClass.did = 0;			
	    			UdpMessageClass.rsv = 0;			
	    			// The 81-byte payload: byte 0 is login type 1, bytes 1–16 the UTF-8 account,
	    			// bytes 17–32 the UTF-8 password, the rest zero.
	    			valid_data_tmp = new byte[81]; 
	    			for(int i = 0;i < valid_data_tmp.length;i++)
	    				valid_data_tmp[i] = 0;
	    			// first : 登陆类型
	    			valid_data_tmp[0] = 1;
	    			// second : 名字填充，设备名或者用户名
	    			UdpMessageClass.CopyUtf8(editText_account.getText().toString(), valid_data_tmp, 1, 16); // 名字占16字节
	    			// third : 密码填充，设备密码或者用户密码 
	    			UdpMessageClass.CopyUtf8(editText_password.getText().toString(), valid_data_tmp, 1+16, 16); // 密码占16字节
	    			// 将上面的信息添加包头，包尾，放入打包buff中
	    			UdpMessageClass.AssemblePacket(valid_data_tmp);
	    			// 发送
	    			UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(UdpMessageClass.final_send_packet, UdpMessageClass.send_packet_length, true); 
	    		}
	        }   
	 };
    // 用户注册和找回密码
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // These item ids must match the cases in onOptionsItemSelected.
	    menu.add(Menu.NONE, Menu.FIRST + 1, 1, "用户注册").setIcon(android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE, Menu.FIRST + 2, 2, "找回密码").setIcon(android.R.drawable.ic_menu_search);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
    	switch (item.getItemId()) {
        case Menu.FIRST + 1: {
            Intent intent = new Intent();
            intent.setClass(login.this, register.class);
            startActivity(intent);
            break;
        }            
        case Menu.FIRST + 2: {
            Intent intent = new Intent();
            intent.setClass(login.this, find.class);
            startActivity(intent);
            break;
        }
        default:
            break;
    	}

    	// Returns false even after starting register or find.
    	return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Only the back key is acted on: it ends the activity and then the whole process.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			System.exit(0);
			break;
		}

		return false;
	}
	
	
	
	// 发送LAN报文，获取设备号
	private void get_device_id_by_LAN()
    {
    	Log.e("devtag","login.java: "+"发送LAN报文获取设备号");
    	byte valid_data_tmp[];
    	
		synchronized (UdpMessageClass.send_lock) {
			UdpMessageClass.domain = 1;			
			UdpMessageClass.type = 5;				
			UdpMessageClass.sequence = 0;		
			UdpMessageClass.sid = -1;		
			UdpMessageClass.did = 0;			
			UdpMessageClass.rsv = 0;			
			valid_data_tmp = new byte[]{(byte)0xF6,(byte)0xAA,(byte)0x88}; 
			
			UdpMessageClass.AssemblePacket(valid_data_tmp);
			
			UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(UdpMessageClass.final_send_packet, UdpMessageClass.send_packet_length, false); 
		}
    }


}
