/*
 * Shows the status of up to 16 air-conditioning units for one page, polled over UDP through the
 * shared static state in UdpMessageClass, and lets the user switch a unit on or off or open its
 * detail screen. onCreate takes the network mode from preferences, sends a status request for the
 * current page and starts the repeating tasks. GetDeviceInfoRunnable repeats that request.
 * UdpServerScanRunnable waits until the receive side marks a status packet, decodes its records
 * into the four 16-slot arrays and rebuilds the grid through ItemAdapter. The same runnable also
 * sends any control packet that fast_switch has queued. Lost network, repeated errors or a login
 * elsewhere send the user back to the login screen.
 */
package DRAVODEX.com.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Grid of up to 16 units for the current page. Three repeating tasks (status poll, 50 ms scan, WAN
 * heartbeat) run on main-thread handlers, and every path that leaves this screen removes all three
 * before finishing, as onDestroy does when the system destroys it, so none keeps posting.
 */
public class menu extends Activity {
	private TextView textView_head;
	private TextView textView_current_page;
	/**
	 * One-element array passed to the control screen as the "values" extra; it holds the chosen
	 * 1-based slot number as a string.
	 */
	private String[] values = new String[1];
	/**
	 * These four arrays are indexed by slot 0–15, which is the record number modulo 16. A value of
	 * 0xff marks a slot with no record, and the adapter draws it empty. In device_health, 0 draws
	 * an off unit, 1 draws an on unit, and any other value draws the fault image.
	 */
	private int[] device_health = new int[16];
	private int[] device_mode = new int[16];
	private int[] device_temperature = new int[16];
	/**
	 * True when any of the record's four on/off timer bytes differs from -1.
	 */
	private boolean[] device_timer = new boolean[16];
	private ImageButton setting_button;
	private ImageButton left_button;
	private ImageButton right_button;
	private SharedPreferences share;
	private GridView gridview;
	/**
	 * Progress dialog shown while waiting for a status packet; fast_switch replaces it with its
	 * own, and handler_config closes whichever is current.
	 */
	private ProgressDialog dialog_config;
	/**
	 * The scan runnable sends an empty message here after each status packet it has processed, so
	 * the waiting dialog closes only once fresh status is on screen.
	 */
	private Handler handler_config = new Handler() {
		public void handleMessage(Message msg) {
			if (dialog_config.isShowing()) {
				dialog_config.dismiss();
			}
		}
	};
	/**
	 * These handlers are created while the activity is constructed on the main thread, so the
	 * runnables they post run there and may touch views directly.
	 */
	private Handler UdpServerScanHandler = new Handler();
	private Handler UdpServerHeartBeatHandler = new Handler();
	private Handler GetDeviceInfoHandler = new Handler();
	/**
	 * Period, in milliseconds, at which GetDeviceInfoRunnable repeats the status request.
	 */
	private int RunableTime = 5000;
	/**
	 * Nine fields copied from the matched record by fast_switch and written into bytes 2–10 of
	 * cmd_send.
	 */
	private char[] device_cmd = new char[9];

	/**
	 * Order matters here: the UDP layer is initialised and the mode and IDs are loaded before the
	 * first request is sent. The request is then sent once immediately; its repeat starts after 1
	 * s, the scan starts at once, and the heartbeat starts after 10 s, only in WAN mode.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.menu);
		textView_head = findViewById(R.id.textView_head);
		gridview = findViewById(R.id.gridview);
		setting_button = findViewById(R.id.imageButton_setting_button);
		left_button = findViewById(R.id.imageButton_left_button);
		right_button = findViewById(R.id.imageButton_right_button);
		textView_current_page = findViewById(R.id.textView_current_page);

		// The arrows and page label stay hidden until the first status packet gives the total page
		// count.
		left_button.setVisibility(View.INVISIBLE);
		right_button.setVisibility(View.INVISIBLE);
		textView_current_page.setVisibility(View.INVISIBLE);
		share = getSharedPreferences("UserInfo", 0);
		int i;
		// Every slot starts as empty (0xff) so nothing is drawn as a unit before data arrives.
		for (i = 0; i < 16; i++) {
			device_health[i] = 0xff;
			device_mode[i] = 0xff;
			device_temperature[i] = 0xff;
			device_timer[i] = false;
		}

		UdpMessageClass.MyUdpServer.UdpServerInit();//初始化UDP通讯

		share = getSharedPreferences("UserInfo", 0);
		// LAN clears both mode flags, WAN sets Use_WAN, and TEST sets Use_Local_Data. Any other
		// stored value, or none, leaves both flags as they already were.
		if (share.getString("net_state", "").equals("LAN")) {
			UdpMessageClass.Use_WAN = false;
			UdpMessageClass.Use_Local_Data = false;
		} else if (share.getString("net_state", "").equals("WAN")) {
			UdpMessageClass.Use_WAN = true;
			UdpMessageClass.Use_Local_Data = false;
		} else if (share.getString("net_state", "").equals("TEST")) {
			UdpMessageClass.Use_WAN = false;
			UdpMessageClass.Use_Local_Data = true;
		}

		// Missing IDs read as 0, and a missing remote address defaults to the limited broadcast
		// address.
		if (UdpMessageClass.read_com_info) {
			UdpMessageClass.my_android_id = (int) share.getLong("my_android_id",0);
			UdpMessageClass.my_device_id = (int) share.getLong("my_device_id",0);
			UdpMessageClass.RemoteIpAddress = share.getString("RemoteIpAddress","255.255.255.255");
			UdpMessageClass.DeviceStatus = share.getString("net_state", "");
		}
		//发送广播
		GetDeviceInfoByBroadcast();
		// GetDeviceInfoByBroadcast finishes this activity and starts login when there is no
		// network. Returning here keeps the dialog and timers from starting on an activity that is
		// closing.
		if (isFinishing()) // 无网络时已返回登陆界面
			return;
		dialog_config = ProgressDialog.show(menu.this, "", "正在获取空调状态，请稍候!");

		//定时发送广播
		GetDeviceInfoHandler.postDelayed(GetDeviceInfoRunnable, 1000);
		UdpServerScanHandler.post(UdpServerScanRunnable);//定时发送数据，接收数据

		// Removal sites elsewhere also check Use_WAN; onDestroy removes the heartbeat
		// unconditionally, and removing a runnable that was never posted does nothing.
		if (UdpMessageClass.Use_WAN)
			UdpServerHeartBeatHandler.postDelayed(UdpServerHeartBeatRunnable,10000);//定时发送心跳包

		listen_to_button();
	}

	/**
	 * A single popup shared by all cells and rebuilt each time one opens, so click handlers test
	 * it for null and for being shown.
	 */
	private PopupWindow popupwindow;

	/**
	 * 初始化popWindow里面的内容，并赋给全局变量
	 */
	private void initmPopupWindowView(String popup_info, int number) {

		// Converts the 0-based grid position to the 1-based slot number used by the control screen
		// and fast_switch; for example, position 5 becomes 6.
		int ac_number = number + 1;
		// // 获取自定义布局的视图
		View customView = getLayoutInflater().inflate(
				R.layout.popview_left_down_off, null, false);

		// The adapter passes only string literals, and identical literals in one program share one
		// instance, so these reference comparisons match them. A name that matches none of them
		// keeps the left_down_off layout inflated above.
		if (popup_info == "left_up_on")
			customView = getLayoutInflater().inflate(
					R.layout.popview_left_up_on, null, false);

		if (popup_info == "left_up_off")
			customView = getLayoutInflater().inflate(
					R.layout.popview_left_up_off, null, false);

		if (popup_info == "left_down_on")
			customView = getLayoutInflater().inflate(
					R.layout.popview_left_down_on, null, false);

		if (popup_info == "left_down_off")
			customView = getLayoutInflater().inflate(
					R.layout.popview_left_down_off, null, false);

		if (popup_info == "right_up_on")
			customView = getLayoutInflater().inflate(
					R.layout.popview_right_up_on, null, false);

		if (popup_info == "right_up_off")
			customView = getLayoutInflater().inflate(
					R.layout.popview_right_up_off, null, false);

		if (popup_info == "right_down_on")
			customView = getLayoutInflater().inflate(
					R.layout.popview_right_down_on, null, false);

		if (popup_info == "right_down_off")
			customView = getLayoutInflater().inflate(
					R.layout.popview_right_down_off, null, false);

		// // 创建PopupWindow实例,宽高按屏幕尺寸缩放
		popupwindow = new PopupWindow(customView,
				UdpMessageClass.screen_width * 270 / 480,
				UdpMessageClass.screen_height * 116 / 800);
		// // 为自定义view中的按钮添加点击事件
		Button button_setting = customView.findViewById(R.id.button2);
		// The popup created above scales a 270×116 design on a 480×800 screen, so 720×1280 gives
		// 405×185. The screen size fields are written by the adapter's getView, which has always
		// run for any cell that can be clicked.
		Button button_switch = customView.findViewById(R.id.button3);
		Button button_cancel = customView.findViewById(R.id.button4);

		button_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// All timers are stopped before leaving so none posts to the finishing activity;
				// the control screen then receives the slot number.
				popupwindow.dismiss();
				UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
				GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
				if (UdpMessageClass.Use_WAN)
					UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);

				Intent intent = new Intent();
				intent.setClass(menu.this, control.class);
				values[0] = "" + ac_number;
				intent.putExtra("values", values);
				startActivity(intent);
				menu.this.finish();
			}
		});

		button_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// fast_switch only queues the packet and raises a flag; the scan runnable sends it
				// on its next tick.
				fast_switch(ac_number);
				popupwindow.dismiss();
			}
		});
		button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupwindow.dismiss();
			}
		});
	}

	/**
	 * Finds the record for the 1-based slot number in const_disp_packet, copies its fields with
	 * the switch state inverted, and frames them into cmd_send. It then has UdpMessageClass
	 * assemble the control packet, sets flag_msg_send for the scan runnable and shows a progress
	 * dialog.
	 */
	private void fast_switch(int number) {

		int i, num_in_pkt;
		int device_index = 0;

		device_index = number - 1;

		// Records start at Air0Pos and are EachAirWidth apart. Their numbers run in groups of 16
		// and are reduced to 0–15; for example, 37 becomes 5 and matches device_index 5, which is
		// slot 6. Every value of 48 or more has 48 subtracted.
		for (i = UdpMessageClass.Air0Pos; i < UdpMessageClass.const_length - UdpMessageClass.EachAirWidth; i += UdpMessageClass.EachAirWidth) {
			num_in_pkt = UdpMessageClass.const_disp_packet[i];
			if (num_in_pkt >= 0 && num_in_pkt <= 15) // 第1组
				num_in_pkt = num_in_pkt + 0;

			else if (num_in_pkt >= 16 && num_in_pkt <= 31) // 第2组
				num_in_pkt = num_in_pkt - 16;

			else if (num_in_pkt >= 32 && num_in_pkt <= 47) // 第3组
				num_in_pkt = num_in_pkt - 32;

			else
				// 最后1组
				num_in_pkt = num_in_pkt - 48;

			// Only the matching record is copied into device_cmd.
			if (num_in_pkt == device_index) {
				// The record's fields are read under receive_lock in this order: number, mode, set
				// temperature, wind, switch, on hour and minute, off hour and minute.
				synchronized (UdpMessageClass.receive_lock) {
					device_cmd[0] = (char) UdpMessageClass.const_disp_packet[i + UdpMessageClass.DeviceNumPos];
					device_cmd[1] = (char) UdpMessageClass.const_disp_packet[i + UdpMessageClass.DeviceModePos];
					device_cmd[2] = (char) UdpMessageClass.const_disp_packet[i + UdpMessageClass.DeviceSetTempPos];
					device_cmd[3] = (char) UdpMessageClass.const_disp_packet[i + UdpMessageClass.DeviceWindPos];
					// The command asks for the opposite state: a stored switch of 1 sends 0, and
					// any other value sends 1.
					if (UdpMessageClass.const_disp_packet[i + UdpMessageClass.DeviceSwitchPos] == 1)
						device_cmd[4] = 0;
					else
						device_cmd[4] = 1;
					device_cmd[5] = (char) UdpMessageClass.const_disp_packet[i + UdpMessageClass.DeviceOnHourPos];
					device_cmd[6] = (char) UdpMessageClass.const_disp_packet[i + UdpMessageClass.DeviceOnMinutePos];
					device_cmd[7] = (char) UdpMessageClass.const_disp_packet[i + UdpMessageClass.DeviceOffHourPos];
					device_cmd[8] = (char) UdpMessageClass.const_disp_packet[i + UdpMessageClass.DeviceOffMinutePos];
				}
				break;
			}
		}

		// If the loop ended without a match, i has reached the bound, so nothing is sent and no
		// dialog appears.
		if (i >= UdpMessageClass.const_length - UdpMessageClass.EachAirWidth) // 空位：没有该空调的记录，不发送
			return;

		// cmd_send bytes 0–14 hold 2 head bytes, the 9 command bytes and 4 tail bytes. The tail's
		// middle two stay 0 because a new byte array is zero-filled.
		byte[] control_head = { (byte) 0xBB, (byte) 0xAA };
		byte[] control_tail = new byte[4];
		control_tail[0] = 0x56;
		control_tail[3] = (byte) 0x88;
		UdpMessageClass.cmd_send[0] = control_head[0];
		UdpMessageClass.cmd_send[1] = control_head[1];
		UdpMessageClass.cmd_send[2] = (byte) device_cmd[0];
		UdpMessageClass.cmd_send[3] = (byte) device_cmd[1];
		UdpMessageClass.cmd_send[4] = (byte) device_cmd[2];
		UdpMessageClass.cmd_send[5] = (byte) device_cmd[3];
		UdpMessageClass.cmd_send[6] = (byte) device_cmd[4];
		UdpMessageClass.cmd_send[7] = (byte) device_cmd[5];
		UdpMessageClass.cmd_send[8] = (byte) device_cmd[6];
		UdpMessageClass.cmd_send[9] = (byte) device_cmd[7];
		UdpMessageClass.cmd_send[10] = (byte) device_cmd[8];
		UdpMessageClass.cmd_send[11] = control_tail[0];
		UdpMessageClass.cmd_send[12] = control_tail[1];
		UdpMessageClass.cmd_send[13] = control_tail[2];
		UdpMessageClass.cmd_send[14] = control_tail[3];
		// After assembly, the scan runnable sends send_control_packet within about 50 ms when
		// control_packet_length is positive. The dialog below closes when the next status packet
		// has been drawn.
		UdpMessageClass.AssemblePacket_control(UdpMessageClass.cmd_send);
		UdpMessageClass.flag_msg_send = true;
		dialog_config = ProgressDialog.show(menu.this, "", "正在发送控制指令...");
	}

	/**
	 * Each of the three buttons removes the timers before starting the next activity and finishing
	 * this one. Settings and the page buttons add NO_HISTORY.
	 */
	private void listen_to_button() {
		setting_button.setOnClickListener(new View.OnClickListener() {// 设置键
			@Override
			public void onClick(View v) {

				UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
				GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
				if (UdpMessageClass.Use_WAN)
					UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);

				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.setClass(menu.this, setting.class);
				startActivity(intent);
				menu.this.finish();
			}
		});

		left_button.setOnClickListener(new View.OnClickListener() { // 上一页
					@Override
					public void onClick(View v) {
						// The shared page number is changed before the new menu starts, because
						// its status request and page label read it.
						UdpMessageClass.current_page_num--;

						UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
						GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
						if (UdpMessageClass.Use_WAN)
							UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);

						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						intent.setClass(menu.this, menu.class);
						startActivity(intent);
						menu.this.finish();
					}
				});
		right_button.setOnClickListener(new View.OnClickListener() { // 下一页
					@Override
					public void onClick(View v) {
						UdpMessageClass.current_page_num++;

						UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
						GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
						if (UdpMessageClass.Use_WAN)
							UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);

						Intent intent = new Intent();
						intent.setClass(menu.this, menu.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(intent);
						menu.this.finish();
					}
				});
	}
	
	

	// 界面销毁（如旋转屏幕）时停止三个线程，关闭未关的对话框
	@Override
	protected void onDestroy() {
		// The null test is needed because onCreate returns before creating dialog_config when
		// there is no network.
		UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
		GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
		UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);
		if (dialog_config != null && dialog_config.isShowing())
			dialog_config.dismiss();
		super.onDestroy();
	}

	/**
	 * Every key returns false. Back opens a confirmation dialog whose positive button logs the
	 * logout, finishes the activity and ends the whole process with System.exit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog dialog = new AlertDialog.Builder(menu.this)
					.setTitle("通知").setMessage("您确定要退出？")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							send_logout_packet();

							// 退出程序
							menu.this.finish();
							System.exit(0);
						}
					}).create();
			dialog.show();
		}
		return false;
	}

	/**
	 * 注销用户（仅记录日志）
	 **/
	private void send_logout_packet() {
		// Only writes a log line naming the current mode; no packet is sent.
		if (UdpMessageClass.Use_WAN) {
			Log.e("dravodex_debug", "menu.java: 广域网注销用户");
		} else {
			Log.e("dravodex_debug", "menu.java: 局域网注销用户");
		}
	}

	/**
	 * 通过UDP广播获取设备信息
	 **/
	private void GetDeviceInfoByBroadcast() {
		// The two branches differ only in domain (1 for LAN, 2 for WAN) and in the WAN flag passed
		// to the send. The header fields are set under send_lock, then AssemblePacket builds
		// final_send_packet and send_packet_length, which are sent while the lock is still held.
		if (!UdpMessageClass.Use_WAN) {
			Log.e("dravodex_debug", "menu.java: 局域网获取设备信息");
			synchronized (UdpMessageClass.send_lock) {
				UdpMessageClass.domain = 1;
				UdpMessageClass.type = 5;
				UdpMessageClass.sequence = 0;
				UdpMessageClass.sid = UdpMessageClass.my_android_id;
				UdpMessageClass.did = UdpMessageClass.my_device_id;
				UdpMessageClass.rsv = 0;

				byte[] valid_data_tmp = new byte[3];

				// Pages 1–4 each select their own first payload byte; any other page number leaves
				// it 0.
				if(UdpMessageClass.current_page_num == 1)
					valid_data_tmp[0] = (byte) 0xcc;
				if(UdpMessageClass.current_page_num == 2)
					valid_data_tmp[0] = (byte) 0xcd;
				if(UdpMessageClass.current_page_num == 3)
					valid_data_tmp[0] = (byte) 0xce;
				if(UdpMessageClass.current_page_num == 4)
					valid_data_tmp[0] = (byte) 0xcf;
				valid_data_tmp[1] = (byte) 0xaa;
				valid_data_tmp[2] = (byte) 0x88;

				UdpMessageClass.AssemblePacket(valid_data_tmp);
				// With no active or available network, the method shows a toast, stops the timers
				// and returns to login with CLEAR_TOP. This is why onCreate checks isFinishing
				// after the first call.
				boolean isNetworkAvailable = false;
				// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
				ConnectivityManager connManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connManager.getActiveNetworkInfo() != null) { // 获取网络连接管理的对象
					isNetworkAvailable = connManager.getActiveNetworkInfo().isAvailable();
				}
				if (!isNetworkAvailable) { 
					Toast.makeText(this, "网络异常，请重试!", 300).show();

					UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
					GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
					if (UdpMessageClass.Use_WAN) {
						UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);
					}

					Intent intent = new Intent();
					intent.setClass(this, login.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					this.startActivity(intent);
					this.finish();
				} else {
					UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(UdpMessageClass.final_send_packet, UdpMessageClass.send_packet_length,false);
				}
			}
		} else {
			Log.e("dravodex_debug", "menu.java: 广域网获取设备信息");
			synchronized (UdpMessageClass.send_lock) {
				UdpMessageClass.domain = 2;
				UdpMessageClass.type = 5;
				UdpMessageClass.sequence = 0;
				UdpMessageClass.sid = UdpMessageClass.my_android_id;
				UdpMessageClass.did = UdpMessageClass.my_device_id;
				UdpMessageClass.rsv = 0;
				byte[] valid_data_tmp = new byte[3];

				if(UdpMessageClass.current_page_num == 1)
					valid_data_tmp[0] = (byte) 0xcc;
				if(UdpMessageClass.current_page_num == 2)
					valid_data_tmp[0] = (byte) 0xcd;
				if(UdpMessageClass.current_page_num == 3)
					valid_data_tmp[0] = (byte) 0xce;
				if(UdpMessageClass.current_page_num == 4)
					valid_data_tmp[0] = (byte) 0xcf;
				valid_data_tmp[1] = (byte) 0xaa;
				valid_data_tmp[2] = (byte) 0x88;

				UdpMessageClass.AssemblePacket(valid_data_tmp);
				boolean isNetworkAvailable = false;
				// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
				ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connManager.getActiveNetworkInfo() != null) { // 获取网络连接管理的对象
					isNetworkAvailable = connManager.getActiveNetworkInfo().isAvailable();
				}
				if (!isNetworkAvailable) {
					Toast.makeText(this, "网络异常，请重试!", 300).show();

					UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
					GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
					if (UdpMessageClass.Use_WAN) {
						UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);
					}

					Intent intent = new Intent();
					intent.setClass(this, login.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					this.startActivity(intent);
					this.finish();
				} else {
					UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(UdpMessageClass.final_send_packet, UdpMessageClass.send_packet_length,true);
				}
			}
		}
	}

	/**
	 * 心跳包函数 每30秒发送数据包
	 **/
	private Runnable UdpServerHeartBeatRunnable = new Runnable() {
		// Each run reschedules itself 30 s ahead before sending. If the network is lost, the
		// removeCallbacks in SendHeartBeat cancels that just-posted run.
		public void run() {
			UdpServerHeartBeatFunction();
		}

		/** 心跳包发送函数 **/
		private void UdpServerHeartBeatFunction() {
			UdpServerHeartBeatHandler.postDelayed(UdpServerHeartBeatRunnable, 30000);
			SendHeartBeat();
		}

		/** 心跳包数据拼装 **/
		private void SendHeartBeat() {
			Log.e("dravodex_debug","menu.java: 发送心跳包");
			synchronized (UdpMessageClass.send_lock) {
				// The 37-byte heartbeat is built by hand rather than by AssemblePacket. Byte 0
				// holds domain 2, byte 1 type 1, bytes 2–3 sequence 0, byte 4 onward the own ID
				// from IntToLH, and byte 16 the value 19; every other byte is 0.
				byte[] heart_beat_temp = new byte[37];
				int i;
				for (i = 0; i < heart_beat_temp.length; i++) {
					heart_beat_temp[i] = 0;
				}
				heart_beat_temp[0] = 2;// 域,广域网
				heart_beat_temp[1] = 1;// 类型
				heart_beat_temp[2] = 0;// 序列号固定为0
				heart_beat_temp[3] = 0;
				byte[] sid_tmp = UdpMessageClass.IntToLH(UdpMessageClass.my_android_id);
				System.arraycopy(sid_tmp, 0, heart_beat_temp, 4, sid_tmp.length); // 自己的ID
				heart_beat_temp[16] = 19;// 帧头，第1字节

				boolean isNetworkAvailable = false;
				// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
				ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connManager.getActiveNetworkInfo() != null) { // 获取网络连接管理的对象
					isNetworkAvailable = connManager.getActiveNetworkInfo().isAvailable();
				}
				if (!isNetworkAvailable) { // 如果网络连接不可用
					Toast.makeText(menu.this, "网络异常，请重试!", 300).show();

					UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
					GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
					if (UdpMessageClass.Use_WAN) {
						UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);
					}

					Intent intent = new Intent();
					intent.setClass(menu.this, login.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					menu.this.startActivity(intent);
					menu.this.finish();
				} else {
					UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(heart_beat_temp, heart_beat_temp.length, true);// 发送数据包
				}
			}
		}
	};

	/**
	 * 每5秒获取一次设备信息
	 **/
	private Runnable GetDeviceInfoRunnable = new Runnable() {
		// The request is rescheduled first, so the removals in the LoginAgain branch cancel that
		// pending run. Each tick raises udp_error, and the scan runnable returns to login once it
		// reaches 10.
		public void run() {
			GetDeviceInfoHandler.postDelayed(GetDeviceInfoRunnable, RunableTime);
			UdpMessageClass.udp_error++;
			if (!UdpMessageClass.LoginAgain) // 发现用户在其他地方登陆
				GetDeviceInfoByBroadcast();
			else {
				UdpMessageClass.LoginAgain = false;

				UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
				GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
				if (UdpMessageClass.Use_WAN) {
					UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);
				}

				// The user is sent back to login in WAN mode with test data off, whatever mode was
				// stored.
				UdpMessageClass.receive_packet_type = 0; 
				Toast.makeText(menu.this, "该用户在其它地方登陆，请重新登陆", 300).show();
				UdpMessageClass.Use_WAN = true;
				UdpMessageClass.Use_Local_Data = false;
				Intent intent = new Intent();
				intent.setClass(menu.this, login.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				menu.this.startActivity(intent);// 回到登陆界面
				menu.this.finish();
			}

		}
	};

	/**
	 * UDP SOCKET 扫描函数
	 **/
	private Runnable UdpServerScanRunnable = new Runnable() {
		public void run() {
			UdpServerScanFunction();
		}

		// Each 50 ms tick does three things in order: it handles a marked status packet or counts
		// a missed tick, sends a queued control packet, and checks udp_error. The run is
		// rescheduled first so any of those steps can cancel it.
		private void UdpServerScanFunction() {
			UdpServerScanHandler.postDelayed(UdpServerScanRunnable, 50); // 50ms 检查一次标志位

			// The receive side marks a ready status packet with -123; clearing the mark here means
			// each packet is decoded once, and no_pkt_ack restarts from 0.
			if (UdpMessageClass.const_packet_type == -123) {
				UdpMessageClass.const_packet_type = 0;

				UdpMessageClass.no_pkt_ack = 0;
				int i = 0, j = 0, num_in_pkt = 0, number = 0;

				// Slots are cleared first so a unit missing from this packet shows as empty.
				for (i = 0; i < 16; i++) {
					device_health[i] = 0xff;
					device_mode[i] = 0xff;
					device_temperature[i] = 0xff;
					device_timer[i] = false;
				}

				// Arrow rules: with one page both arrows are hidden; page 1 shows only the right
				// arrow; a middle page shows both; any other page shows only the left. For
				// example, with 3 pages, page 2 shows both and page 3 only the left.
				UdpMessageClass.total_page_num = UdpMessageClass.const_disp_packet[UdpMessageClass.TotalNumPos];
				textView_current_page.setVisibility(View.VISIBLE);
				textView_current_page.setText("第" + UdpMessageClass.current_page_num + "页");
				if (UdpMessageClass.total_page_num == 1) {
					left_button.setVisibility(View.INVISIBLE);
					right_button.setVisibility(View.INVISIBLE);
				} else if (UdpMessageClass.current_page_num == 1) {
					left_button.setVisibility(View.INVISIBLE);
					right_button.setVisibility(View.VISIBLE);
				} else if (UdpMessageClass.current_page_num < UdpMessageClass.total_page_num) {
					left_button.setVisibility(View.VISIBLE);
					right_button.setVisibility(View.VISIBLE);
				} else {
					left_button.setVisibility(View.VISIBLE);
					right_button.setVisibility(View.INVISIBLE);
				}

				// Record numbers 0–63 map to slots by subtracting 0, 16, 32 or 48; a number
				// outside 0–63 leaves number at 0 and so writes slot 0.
				for (i = UdpMessageClass.Air0Pos; i < UdpMessageClass.const_length - UdpMessageClass.EachAirWidth; i += UdpMessageClass.EachAirWidth) { // 每台设备的数据占12字节
					j = i;
					num_in_pkt = UdpMessageClass.const_disp_packet[j];
					number = 0;
					if (num_in_pkt >= 0 && num_in_pkt <= 15) // 第1组
						number = num_in_pkt;

					if (num_in_pkt >= 16 && num_in_pkt <= 31) // 第2组
						number = num_in_pkt - 16;

					if (num_in_pkt >= 32 && num_in_pkt <= 47) // 第3组
						number = num_in_pkt - 32;

					if (num_in_pkt >= 48 && num_in_pkt <= 63) // 最后1组
						number = num_in_pkt - 48;

					// A fault byte of 0 takes device_health from the switch byte. Any other fault
					// byte stores 52, which the adapter's default branch draws as a fault; mode
					// and temperature are still kept.
					if (UdpMessageClass.const_disp_packet[j + UdpMessageClass.DeviceFaultPos] == 0) {
						device_health[number] = UdpMessageClass.const_disp_packet[j + UdpMessageClass.DeviceSwitchPos];
						device_mode[number] = UdpMessageClass.const_disp_packet[j + UdpMessageClass.DeviceModePos];

						// Slot 0's mode is copied into shared state, where other code can read it.
						if(number == 0)
							UdpMessageClass.AirZeroMode = device_mode[number];

						device_temperature[number] = UdpMessageClass.const_disp_packet[j + UdpMessageClass.DeviceSetTempPos];
						if (UdpMessageClass.const_disp_packet[j + UdpMessageClass.DeviceOnHourPos] != -1 || UdpMessageClass.const_disp_packet[j + UdpMessageClass.DeviceOnMinutePos] != -1 || UdpMessageClass.const_disp_packet[j + UdpMessageClass.DeviceOffHourPos] != -1 || UdpMessageClass.const_disp_packet[j + UdpMessageClass.DeviceOffMinutePos] != -1) {
							device_timer[number] = true;
						}
					} else {
						device_health[number] = 52;
						device_mode[number] = UdpMessageClass.const_disp_packet[j + UdpMessageClass.DeviceModePos];
						device_temperature[number] = UdpMessageClass.const_disp_packet[j + UdpMessageClass.DeviceSetTempPos];
					}
				}

				// The grid is rebuilt before handler_config closes the dialog, so the dialog hides
				// only after new cells exist.
				refresh_ui();
				handler_config.sendEmptyMessage(0);
			} else {
				// Counts 50 ms ticks without a packet, so 500 ticks is about 25 s. Once the limit
				// is reached the scan itself is removed, the counter stops, and the dialog's
				// button exits the process.
				UdpMessageClass.no_pkt_ack++;
				if (UdpMessageClass.no_pkt_ack >= 500) {

					UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
					GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
					if (UdpMessageClass.Use_WAN)
						UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);

					new AlertDialog.Builder(menu.this)
							.setIcon(android.R.drawable.ic_menu_info_details)
							.setTitle("网络连接已断开，请退出后重试！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									menu.this.finish();
									System.exit(0);
								}
							}).show();
				}
			}

			// The flag is cleared before sending, so one request produces at most one send, even
			// if this path goes back to login.
			if (UdpMessageClass.flag_msg_send) { // 控制数据待发送
				UdpMessageClass.flag_msg_send = false; // 先清除标志
				Log.e("dravodex_debug","menu.java: 准备发送数据");

				synchronized (UdpMessageClass.send_lock) {
					boolean isNetworkAvailable = false;
				
					// Test mode sends final_send_packet with send_packet_length, the buffer the
					// status request sends after AssemblePacket. It does so over LAN, with no
					// length check and no network test.
					if (UdpMessageClass.Use_Local_Data) {
						Log.e("dravodex_debug","menu.java: 测试模式发送控制数据报");
						UdpMessageClass.domain = 1;
						UdpMessageClass.type = 5;
						UdpMessageClass.sequence = 0;
						UdpMessageClass.sid = UdpMessageClass.my_android_id;
						UdpMessageClass.did = UdpMessageClass.my_device_id;
						UdpMessageClass.rsv = 0;

						UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(UdpMessageClass.final_send_packet, UdpMessageClass.send_packet_length, false);
						
					} else if (UdpMessageClass.Use_WAN) {
						Log.e("dravodex_debug","menu.java:################# 广域网发送控制数据报");
						UdpMessageClass.domain = 2;
						UdpMessageClass.type = 5;
						UdpMessageClass.sequence = 0;
						UdpMessageClass.sid = UdpMessageClass.my_android_id;
						UdpMessageClass.did = UdpMessageClass.my_device_id;
						UdpMessageClass.rsv = 0;

						// A send happens only when a control packet is waiting. The length is
						// zeroed after sending, so the packet goes out once; if the network is
						// lost, the length stays set.
						if (UdpMessageClass.control_packet_length > 0) {
							// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
							ConnectivityManager connManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
							if (connManager.getActiveNetworkInfo() != null) { // 获取网络连接管理的对象
								isNetworkAvailable = connManager.getActiveNetworkInfo().isAvailable();
							}
							if (!isNetworkAvailable) { // 如果网络连接不可用
								Toast.makeText(menu.this, "网络异常，请重试!",300).show();

								UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
								GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
								if (UdpMessageClass.Use_WAN) { 
									UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);
								}

								Intent intent = new Intent();
								intent.setClass(menu.this, login.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								menu.this.startActivity(intent);
								// 回到登陆界面
								menu.this.finish();
							} else {
								UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(UdpMessageClass.send_control_packet,UdpMessageClass.control_packet_length, true);
								UdpMessageClass.control_packet_length = 0;
							}
						}
					} else {
						Log.e("dravodex_debug","menu.java: 局域网发送控制数据报");
						UdpMessageClass.domain = 1;
						UdpMessageClass.type = 5;
						UdpMessageClass.sequence = 0;
						UdpMessageClass.sid = UdpMessageClass.my_android_id;
						UdpMessageClass.did = UdpMessageClass.my_device_id;
						UdpMessageClass.rsv = 0;
						// This is the same as the WAN branch, but with domain 1 and the LAN flag
						// passed to the send.
						if (UdpMessageClass.control_packet_length > 0) {
							// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
							ConnectivityManager connManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
							if (connManager.getActiveNetworkInfo() != null) { // 获取网络连接管理的对象
								isNetworkAvailable = connManager.getActiveNetworkInfo().isAvailable();
							}
							if (!isNetworkAvailable) { // 如果网络连接不可用
								Toast.makeText(menu.this, "网络异常，请重试!",300).show();

								UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
								GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
								if (UdpMessageClass.Use_WAN) {
									UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);
								}

								Intent intent = new Intent();
								intent.setClass(menu.this, login.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								menu.this.startActivity(intent);
								// 回到登陆界面
								menu.this.finish();
							} else {
								UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(UdpMessageClass.send_control_packet,UdpMessageClass.control_packet_length, false);
								UdpMessageClass.control_packet_length = 0;
							}
						}
					}
				}
			}

			// The count is reset before leaving, so the next menu instance starts counting from 0.
			if (UdpMessageClass.udp_error >= 10) {
				UdpMessageClass.udp_error = 0;
				Toast.makeText(menu.this, "网络异常，请重试!", 300).show();

				UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
				GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
				if (UdpMessageClass.Use_WAN) {
					UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);
				}

				Intent intent = new Intent();
				intent.setClass(menu.this, login.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				menu.this.startActivity(intent);
				// 回到登陆界面
				menu.this.finish();
			}
		}
	};
	
	/**
	 * Always reports 16 cells, and item and ID are always 0. Each cell's look comes from the four
	 * slot arrays at its position.
	 */
	class ItemAdapter extends BaseAdapter {

		public int getCount() {
			return 16;
		}

		public Object getItem(int position) {
			return 0;
		}

		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings({ "deprecation" })
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call and convertView is not reused, so each cell
			// reflects the arrays as they stand now.
			final View myView = getLayoutInflater().inflate(R.layout.grid_item,null, false);

			ImageView ItemImage = myView.findViewById(R.id.ItemImage);
			ImageView ItemState = myView.findViewById(R.id.ItemState);
			ImageView ItemTimer = myView.findViewById(R.id.ItemTimer);
			TextView ItemTemperature = myView.findViewById(R.id.ItemTemperature);
			TextView ItemName = myView.findViewById(R.id.ItemName);
			TextView ItemUnit = myView.findViewById(R.id.ItemUnit);

			DisplayMetrics dm = new DisplayMetrics();
			@SuppressWarnings("deprecation")
			WindowManager manage = getWindowManager(); // 取得窗体管理器对象
			Display display = manage.getDefaultDisplay(); // 取得默认的显示器对象
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			int phoneWidth, phoneheight;
			phoneWidth = getWindowManager().getDefaultDisplay().getWidth(); // 手机屏幕宽度
			phoneheight = getWindowManager().getDefaultDisplay().getHeight(); // 手机屏幕高度
			// These writes to shared state give the popup its size and offsets.
			UdpMessageClass.screen_height = display.getHeight();
			UdpMessageClass.screen_width = display.getWidth();

			float density = dm.density; // 屏幕密度
			// For a 720×1280 screen, each cell is (720-75)/4 = 161 wide and ((1280-150)*540/695)/4
			// = 877/4 = 219 high.
			int item_width = (UdpMessageClass.screen_width-75)/4;
			int item_height = ( (UdpMessageClass.screen_height - 150 ) * 540 / 695 ) / 4;

			// Each size scales the 480×800 design by height and by width, divides by density, and
			// keeps the smaller. For 720×1600 at density 2, 1600/800*34/2 = 34 and 720/480*34/2 =
			// 25.5, which truncates to 25, so 25 is used.
			int textSize11 = (int)(phoneheight/800.0f *34/density);
			int textSize12 = (int)(phoneWidth/480.0f *34/density);
			int textSize1 = (textSize11<textSize12) ? textSize11 : textSize12;
			
			int textSize21 = (int)(phoneheight/800.0f *15/density);
			int textSize22 = (int)(phoneWidth/480.0f *15/density);
			int textSize2 = (textSize21<textSize22) ? textSize21 : textSize22;
			
			int textSize31 = (int)(phoneheight/800.0f *13/density);
			int textSize32 = (int)(phoneWidth/480.0f *13/density);
			int textSize3 = (textSize31<textSize32) ? textSize31 : textSize32;
			
			ItemTemperature.setTextSize(textSize1);
			ItemUnit.setTextSize(textSize2);
			ItemName.setTextSize(textSize3);

			textView_head.setTextSize(textSize1);

			GridView.LayoutParams params = new GridView.LayoutParams(item_width,item_height);
			myView.setLayoutParams(params);
			
			// i is 1-based and is used only in the preference key for the unit's saved name.
			int i = position + 1;

			switch (device_health[position]) {
			case 0:
				ItemImage.setImageResource(R.drawable.air_off);
				ItemTemperature.setTextColor(Color.rgb(160, 160, 160));
				ItemUnit.setTextColor(Color.rgb(160, 160, 160));
				ItemName.setTextColor(Color.rgb(160, 160, 160));
				// The saved name is read from key page+"air"+i; the default label uses the 0-based
				// position padded to two digits. For example, page 2, position 3 reads "2air4" and
				// falls back to "地址2-03".
				String text_tmp;
				if(position < 10)
					text_tmp = "地址" + UdpMessageClass.current_page_num + "-0" + position;
				else
					text_tmp = "地址" + UdpMessageClass.current_page_num + "-" + position;

				ItemName.setText( share.getString( ""+UdpMessageClass.current_page_num+"air"+i, text_tmp ) );
				// Only off cells set the header; off cells in mode 4 switch it to the heating
				// text. Mode values outside 0–4 leave the state image and temperature as inflated.
				textView_head.setText("       空调状态 ");
				switch (device_mode[position]) {
				case 0:
					ItemState.setImageResource(R.drawable.fan_menu_off);
					ItemTemperature.setText(" -- ");
					ItemUnit.setVisibility(View.INVISIBLE);
					break;
				case 1:
					ItemState.setImageResource(R.drawable.snow_menu_off);
					ItemTemperature.setText(String.valueOf(device_temperature[position]));
					break;
				case 2:
					ItemState.setImageResource(R.drawable.water_menu_off);
					ItemTemperature.setText(" -- ");
					ItemUnit.setVisibility(View.INVISIBLE);
					break;
				case 3:
					ItemState.setImageResource(R.drawable.sun_menu_off);
					ItemTemperature.setText(String.valueOf(device_temperature[position]));
					break;
				case 4:
					ItemState.setImageResource(R.drawable.warm_menu_off);
					ItemTemperature.setText(String.valueOf(device_temperature[position]));
					textView_head.setText("      采暖状态 ");
					break;
				}
				if (device_timer[position]) {
					ItemTimer.setImageResource(R.drawable.timer_my);
				} else {
					ItemTimer.setImageResource(R.drawable.state_null);
				}
				break;
			// On cells colour the text cyan for modes 0–2 and orange for modes 3–4; modes 0 and 2
			// show dashes instead of a temperature.
			case 1:
				ItemImage.setImageResource(R.drawable.air_on);
				
				if(position < 10)
					text_tmp = "地址" + UdpMessageClass.current_page_num + "-0" + position;
				else
					text_tmp = "地址" + UdpMessageClass.current_page_num + "-" + position;

				ItemName.setText( share.getString( ""+UdpMessageClass.current_page_num+"air"+i, text_tmp ) );
				switch (device_mode[position]) {
				case 0:
					ItemState.setImageResource(R.drawable.fan_menu_on);
					ItemTemperature.setText(" -- ");
					ItemUnit.setVisibility(View.INVISIBLE);
					ItemTemperature.setTextColor(Color.rgb(0, 255, 255));
					ItemUnit.setTextColor(Color.rgb(0, 255, 255));
					break;
				case 1:
					ItemState.setImageResource(R.drawable.snow_menu_on);
					ItemTemperature.setText(String.valueOf(device_temperature[position]));
					ItemTemperature.setTextColor(Color.rgb(0, 255, 255));
					ItemUnit.setTextColor(Color.rgb(0, 255, 255));
					break;
				case 2:
					ItemState.setImageResource(R.drawable.water_menu_on);
					ItemTemperature.setText(" -- ");
					ItemUnit.setVisibility(View.INVISIBLE);
					ItemTemperature.setTextColor(Color.rgb(0, 255, 255));
					ItemUnit.setTextColor(Color.rgb(0, 255, 255));
					break;
				case 3:
					ItemState.setImageResource(R.drawable.sun_menu_on);
					ItemTemperature.setText(String.valueOf(device_temperature[position]));
					ItemTemperature.setTextColor(Color.rgb(255, 128, 0));
					ItemUnit.setTextColor(Color.rgb(255, 128, 0));
					break;
				case 4:
					ItemState.setImageResource(R.drawable.warm_menu_on);
					ItemTemperature.setText(String.valueOf(device_temperature[position]));
					ItemTemperature.setTextColor(Color.rgb(255, 128, 0));
					ItemUnit.setTextColor(Color.rgb(255, 128, 0));
					break;
				}
				if (device_timer[position]) {
					ItemTimer.setImageResource(R.drawable.timer_my);
				} else {
					ItemTimer.setImageResource(R.drawable.state_null);
				}
				break;
			// A slot with no record is drawn blank, with no name, temperature or unit.
			case 0xff:
				ItemImage.setImageResource(R.drawable.air_null);
				ItemState.setImageResource(R.drawable.state_null);
				ItemTimer.setImageResource(R.drawable.state_null);
				ItemName.setText("");
				ItemTemperature.setText("");
				ItemUnit.setVisibility(View.INVISIBLE);
				break;
			// Covers 52 from the scan and any other unexpected switch value.
			default: // 故障
				ItemImage.setImageResource(R.drawable.air_fault);
				if(position < 10)
					text_tmp = "地址" + UdpMessageClass.current_page_num + "-0" + position;
				else
					text_tmp = "地址" + UdpMessageClass.current_page_num + "-" + position;

				ItemName.setText( share.getString( ""+UdpMessageClass.current_page_num+"air"+i, text_tmp ) );
				ItemState.setImageResource(R.drawable.state_null);
				ItemTemperature.setText("");
				ItemTimer.setImageResource(R.drawable.state_null);
				ItemUnit.setVisibility(View.INVISIBLE);
				break;
			}

			// Columns 0 and 1 (position % 4) use the left-hand popup layouts and columns 2 and 3
			// the right-hand ones. Clicking while a popup is showing only closes it. Health 1
			// picks the on layout and anything else the off layout.
			myView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (position % 4 == 0 || position % 4 == 1) {
						if (popupwindow != null && popupwindow.isShowing()) {
							popupwindow.dismiss();
						} else {
							if (device_health[position] == 0)
								initmPopupWindowView("left_up_off", position);
							else if (device_health[position] == 1)
								initmPopupWindowView("left_up_on", position);
							else
								initmPopupWindowView("left_up_off", position);

							// The popup is raised by screen_height*20/800 pixels, so a 1280-pixel
							// screen moves it up 32.
							popupwindow.showAsDropDown(myView, 0,
									UdpMessageClass.screen_height * -20 / 800);
							popupwindow.update();
						}
					} else {
						if (popupwindow != null && popupwindow.isShowing()) {
							popupwindow.dismiss();
						} else {
							if (device_health[position] == 0)
								initmPopupWindowView("right_up_off", position);
							else if (device_health[position] == 1)
								initmPopupWindowView("right_up_on", position);
							else
								initmPopupWindowView("right_up_off", position);

							// Right-column popups also shift left by screen_width*170/480, which
							// is 255 pixels on a 720-wide screen.
							popupwindow.showAsDropDown(myView,UdpMessageClass.screen_width * -170 / 480,
									UdpMessageClass.screen_height * -20 / 800);
							popupwindow.update();
						}
					}
				}
			});

			return myView;
		}
	}

	/**
	 * A new adapter is set each time, which makes the grid redraw all 16 cells from the arrays.
	 */
	private void refresh_ui() { 
		gridview.setAdapter(new ItemAdapter());
	}
}
