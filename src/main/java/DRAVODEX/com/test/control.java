/*
 * Shows one air-conditioning unit, chosen by the address string in the "values" intent extra, and
 * lets the user change its power, mode, set temperature, fan level and on/off timers. onCreate
 * starts three repeating Handler loops: a 50 ms scan that sends queued control packets and reacts
 * to a marker in const_packet_type, a 5 s status request, and a 30 s heartbeat that runs only in
 * WAN mode. get_ui_data copies the unit's record from the shared UdpMessageClass.const_disp_packet
 * into device_status and device_cmd, and refresh_ui draws from them. Each control edits device_cmd
 * or timer_tmp, then send_msg_to_server queues a packet for the scan loop. Losing the network, a
 * repeated login, or the back key stops every loop and leaves the screen.
 */
package DRAVODEX.com.test;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

/**
 * Every Handler here is a field with no Looper argument, and the activity is built on the main
 * thread, so each Runnable and handleMessage runs on the UI thread and never in parallel with
 * another. The send_lock and receive_lock blocks only order access to UdpMessageClass statics that
 * other users of the same locks share.
 */
public class control extends Activity 
{
    private TextView textView_room,textView_set_temperature;
    private TextView textView_current_temperature,textView_health;
    private TextView textView_outside_temperature,TextView_timer_off;
    private TextView TextView_timer_on,textView_set_temperature_label,textView_khealth;
    private ImageButton imageButton_swtich;
    private Button button_time_on,button_time_off;
    private ImageButton imageButton_health,imageButton_wind_low,imageButton_wind_middle,imageButton_wind_high;
    private ImageButton imageButton_fan,imageButton_snow,imageButton_water,imageButton_sun,imageButton_warm;
    /**
     * find_by_id sets the progress range to 0..20, and the value is always shown as progress plus
     * 12. The set temperature therefore spans 12 to 32; for example, progress 13 means 25.
     */
    private SeekBar seekBar;              // 绑定控件--控件变量声明
	private Handler UdpServerScanHandler = new Handler();//定时扫描是否有报文到来
	private Handler UdpServerHeartBeatHandler = new Handler();//发送心跳包
    private Handler GetDeviceInfoHandler = new Handler();
	private SharedPreferences share;
	/**
	 * onCreate replaces this with the "values" extra, and only element 0 is read, as a decimal
	 * address such as "7" or "12". getStringArrayExtra returns null when the extra is absent, so
	 * the previous screen must supply it before get_ui_data runs.
	 */
	private String[] value = new String[1];//用来获取传过来的地址参数
	/**
	 * True only while dialog_config is on screen, so handler_config and onDestroy each dismiss it
	 * just once and skip the call when no dialog is open.
	 */
	private boolean dialog_flag = false;
	/**
	 * Slots: 0 record number, 1 mode, 2 set temperature, 3 fan level, 4 power, 5 fault field, 6
	 * and 7 timer-on hour and minute, 8 and 9 timer-off hour and minute. get_ui_data fills them
	 * from the unit's record; the switch handler also writes slot 4 locally.
	 */
	private int[] device_status = new int[10];//用来记录设备状态
	/**
	 * Outgoing command fields: entries 0 to 4 mirror device_status 0 to 4 and become cmd_send
	 * bytes 2 to 6. Entries 5 to 8 take device_status 6 to 9, skipping the fault slot.
	 */
	private char[] device_cmd = new char[9];
	private ProgressDialog dialog_config;
	/**
	 * Zero-based unit index derived from value[0] in get_ui_data. Record searches compare it with
	 * each record's folded number, and the mode handlers allow every mode when it is 0.
	 */
	private int number;
	/**
	 * Holds the on hour, on minute, off hour and off minute from the time pickers. The value 0xFF
	 * marks a field not chosen on this screen, and send_msg_to_server then falls back to the
	 * device's own value in device_status.
	 */
	private int[] timer_tmp = new int[4];
    /**
     * Text forms shown by refresh_ui. They stay null until get_ui_data finds a matching record,
     * and refresh_ui then shows "null℃" for the two temperatures.
     */
    private String set_temperature = null, current_temperature = null,  outside_temperature = null;
    /**
     * A single Toast kept by showToast, so a new message replaces the visible one instead of
     * queuing behind it.
     */
    private Toast mToast;
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.control);//界面的布局文件
        // Only value[0] is used afterwards, by get_ui_data and refresh_ui.
        value = getIntent().getStringArrayExtra("values");//从上一个界面获取数据
        // All four timer fields start as unset, so the first command sends back the timers the
        // device reported.
        for(int j = 0; j < 4; j++)
            timer_tmp[j] = 0xFF;
        //开始线程
        UdpServerScanHandler.post(UdpServerScanRunnable);
        // The first status request runs 2 s after creation; after that it reposts itself every 5
        // s.
        GetDeviceInfoHandler.postDelayed(GetDeviceInfoRunnable, 2000);
        // The heartbeat starts only if WAN mode is on when the screen opens; switching modes later
        // does not start or stop it.
        if(UdpMessageClass.Use_WAN)
            UdpServerHeartBeatHandler.postDelayed(UdpServerHeartBeatRunnable, 5000);
        // The views must be bound before they are sized and drawn, and get_ui_data must fill
        // device_status before refresh_ui reads it. Listeners are attached last, after the first
        // draw.
        find_by_id();
        set_text_size();
        get_ui_data();
        refresh_ui();
        ui_listener();
    }
	//指令获取设备信息  
    private Runnable GetDeviceInfoRunnable = new Runnable() {  
        @Override  
        public void run() 
        {  
        	// Reposting before any work keeps the 5 s cycle running whichever branch follows; the
        	// else branch removes this new post again to stop the cycle.
        	GetDeviceInfoHandler.postDelayed(GetDeviceInfoRunnable, 5000);
        	// Increments the shared udp_error once per request; nothing in this activity resets
        	// it.
        	UdpMessageClass.udp_error++;
            // This activity only reads and clears LoginAgain. When the flag is seen true, all
            // three loops are stopped and login replaces this screen.
            if(UdpMessageClass.LoginAgain == false)
            	GetDeviceInfoByBroadcast();//指令获取设备状态 
            else
            {
            	UdpMessageClass.LoginAgain = false;
            	GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
            	UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
            	 if(UdpMessageClass.Use_WAN)
            		 UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);//结束线程
            	// Before leaving, the shared state is reset: the packet type goes to 0, the
            	// session is set to WAN, and local-data mode is turned off.
            	UdpMessageClass.receive_packet_type = 0;
            	Toast.makeText(control.this, "该用户在其它地方登陆，请重新登陆", 300).show();
                UdpMessageClass.Use_WAN = true;
				UdpMessageClass.Use_Local_Data = false;
            	Intent intent = new Intent();
				intent.setClass(control.this, login.class);
				// If a login activity is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes the
				// activities above it; finish() closes this screen in every case.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
            }
        }  
    };  
    //指令获取设备状态
    private void GetDeviceInfoByBroadcast()
    {
		// Both branches build the same three-byte status query. They differ only in domain, 1 for
		// LAN and 2 for WAN, and in the last argument of the send call, false or true.
		if(UdpMessageClass.Use_WAN == false)
		{
			Log.e("devtag01", "control.java: 局域网获取设备信息");
			synchronized(UdpMessageClass.send_lock)//多线程同步
		    {
				// The header fields are shared statics, so they are set under send_lock. Any other
				// sender holding the same lock cannot change them between here and the send.
				UdpMessageClass.domain = 1;
				UdpMessageClass.type = 5;
				UdpMessageClass.sequence = 0;
				UdpMessageClass.sid = UdpMessageClass.my_android_id;
				UdpMessageClass.did = UdpMessageClass.my_device_id;
				UdpMessageClass.rsv = 0;
				byte[] valid_data_tmp = new byte[3];
	        	// The first payload byte is chosen by current_page_num, with one value for each
	        	// page from 1 to 4. Any other page number leaves the byte 0.
	        	if(UdpMessageClass.current_page_num == 1)
				    valid_data_tmp[0] = (byte) 0xCC;
				if(UdpMessageClass.current_page_num == 2)
				    valid_data_tmp[0] = (byte) 0xCD;
				if(UdpMessageClass.current_page_num == 3)
				    valid_data_tmp[0] = (byte) 0xCE;
				if(UdpMessageClass.current_page_num == 4)
				    valid_data_tmp[0] = (byte) 0xCF;
				valid_data_tmp[1] = (byte) 0xAA;
				valid_data_tmp[2] = (byte) 0x88;
				// The send call below reads final_send_packet and send_packet_length from
				// UdpMessageClass after this call.
				UdpMessageClass.AssemblePacket(valid_data_tmp);
				
				// getActiveNetworkInfo returns null when no network is active, and that case
				// counts as unavailable here.
				boolean isNetworkAvailable = false;
				ConnectivityManager connManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE );
				if(connManager.getActiveNetworkInfo() != null)   
				{
					isNetworkAvailable = connManager.getActiveNetworkInfo().isAvailable();
				}
				// With no usable network nothing is sent; the loops are stopped and login replaces
				// this screen.
				if(isNetworkAvailable == false)//如果网络断开 
				{
					Toast.makeText(control.this, "网络异常，请重试!", 300).show();
					UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
					GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
					if(UdpMessageClass.Use_WAN)
					    UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);//结束线程
					Intent intent = new Intent();
					intent.setClass(control.this, login.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
				else
				{
                    // This LAN path passes false as the last argument.
                    UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(UdpMessageClass.final_send_packet, UdpMessageClass.send_packet_length, false);
				}
		    }
		}
		else
		{
			Log.e("devtag01", "control.java: 广域网获取设备信息");
			synchronized(UdpMessageClass.send_lock)//多线程同步
		    {
				// Domain 2 marks the WAN form of the same query, which is sent with true below.
				UdpMessageClass.domain = 2;
				UdpMessageClass.type = 5;
				UdpMessageClass.sequence = 0;
				UdpMessageClass.sid = UdpMessageClass.my_android_id;
				UdpMessageClass.did = UdpMessageClass.my_device_id;
				UdpMessageClass.rsv = 0;
				byte[] valid_data_tmp = new byte[3];
	        	if(UdpMessageClass.current_page_num == 1)
				    valid_data_tmp[0] = (byte) 0xCC;
				if(UdpMessageClass.current_page_num == 2)
				    valid_data_tmp[0] = (byte) 0xCD;
				if(UdpMessageClass.current_page_num == 3)
				    valid_data_tmp[0] = (byte) 0xCE;
				if(UdpMessageClass.current_page_num == 4)
				    valid_data_tmp[0] = (byte) 0xCF;
				valid_data_tmp[1] = (byte) 0xAA;
				valid_data_tmp[2] = (byte) 0x88;
				UdpMessageClass.AssemblePacket(valid_data_tmp);
				boolean isNetworkAvailable = false;
				ConnectivityManager connManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE );
				if(connManager.getActiveNetworkInfo() != null)   
				{
					isNetworkAvailable = connManager.getActiveNetworkInfo().isAvailable();
				}
				if(isNetworkAvailable == false)//如果网络断开
				{
					Toast.makeText(control.this, "网络异常，请重试!", 300).show();
					UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
					GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
					if(UdpMessageClass.Use_WAN)
					    UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);//结束线程
					Intent intent = new Intent();
					intent.setClass(control.this, login.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
				else
				{
                    UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(UdpMessageClass.final_send_packet, UdpMessageClass.send_packet_length, true);
				}
		    }
		}       	
		return;
    }
    /**
     * onCreate starts this loop only in WAN mode. Each run schedules the next one 30 s later and
     * then sends one heartbeat.
     */
    private Runnable UdpServerHeartBeatRunnable = new Runnable() {  
        @Override  
        public void run() 
        {  
        	UdpServerHeartBeatFunction();
        }
		private void UdpServerHeartBeatFunction() 
		{  
			UdpServerHeartBeatHandler.postDelayed(UdpServerHeartBeatRunnable, 30000);//启动线程
            SendHeartBeat();//发送心跳包
		}
		private void SendHeartBeat() 
		{
    		Log.e("devtag01", "control.java: 发送心跳包");
    		synchronized(UdpMessageClass.send_lock)//多线程同步
    		{
    			// Builds a fixed 37-byte heartbeat. Bytes 0 to 3 are a constant header, the bytes
    			// IntToLH returns for my_android_id start at offset 4, byte 16 is a constant, and
    			// every other byte stays zero.
    			byte [] heart_beat_temp = new byte[37];
    			for(int i = 0; i < heart_beat_temp.length; i++)
    				heart_beat_temp[i] = 0;
    			heart_beat_temp[0] = 0x2;
    			heart_beat_temp[1] = 0x1;
    			heart_beat_temp[2] = 0;
    			heart_beat_temp[3] = 0;
    			byte[] sid_tmp = UdpMessageClass.IntToLH(UdpMessageClass.my_android_id);
    		    System.arraycopy(sid_tmp, 0, heart_beat_temp, 4, sid_tmp.length);
    		    heart_beat_temp[16] = 0x13;
				boolean isNetworkAvailable = false;
				ConnectivityManager connManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE );
				if(connManager.getActiveNetworkInfo() != null)   
				{
					isNetworkAvailable = connManager.getActiveNetworkInfo().isAvailable();
				}
				// A lost network stops the loops and returns to login here as well, so a heartbeat
				// tick can end the screen.
				if(isNetworkAvailable == false)//如果网络断开
				{
					Toast.makeText(control.this, "网络异常，请重试!", 300).show();
					UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
					GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
					if(UdpMessageClass.Use_WAN)
					    UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);//结束线程
					Intent intent = new Intent();
					intent.setClass(control.this, login.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
				else
				{
				    // The heartbeat is always sent with true, whatever the current Use_WAN value.
				    UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(heart_beat_temp, heart_beat_temp.length, true);//必须走广域网
				}
    		}
		}
    };
    //线程--每50ms读取状态一次
    private Runnable UdpServerScanRunnable = new Runnable() {  
        @Override  
        public void run() 
        {
        	UdpServerScanFunction();
        }  
		private void UdpServerScanFunction() 
		{  
        	// Reposting first keeps polling every 50 ms. Only the network-loss path, onKeyDown,
        	// onDestroy and the LoginAgain path remove it.
        	UdpServerScanHandler.postDelayed(UdpServerScanRunnable, 50);//启动线程
        	
        	// The shared const_packet_type is reset to 0 as soon as -123 is seen. Each occurrence
        	// therefore triggers exactly one redraw and dialog dismissal through handler_config.
        	if(UdpMessageClass.const_packet_type == -123)
        	{
        		UdpMessageClass.const_packet_type = 0;
                handler_config.sendEmptyMessage(0);
        	}
        	
        	// send_msg_to_server sets this flag. Clearing it at once means each queued command is
        	// handled on a single tick.
        	if(UdpMessageClass.flag_msg_send == true)//有发送数据
        	{
        		UdpMessageClass.flag_msg_send = false;
        		synchronized(UdpMessageClass.send_lock)//多线程同步
        		{
           		    // Three routes, checked in this order. Local-data mode sends final_send_packet
           		    // with false. WAN mode sends send_control_packet with true. Otherwise
           		    // send_control_packet goes out with false.
           		    if(UdpMessageClass.Use_Local_Data == true)
        		    {
        		    	Log.e("devtag01","menu.java: 测试模式发送控制数据报");
			    	    UdpMessageClass.domain = 1;
		 			    UdpMessageClass.type = 5;
        			    UdpMessageClass.sequence = 0;
			        	UdpMessageClass.sid = UdpMessageClass.my_android_id;
			        	UdpMessageClass.did = UdpMessageClass.my_device_id;
			        	UdpMessageClass.rsv = 0;
        			    UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(UdpMessageClass.final_send_packet, UdpMessageClass.send_packet_length, false);
           			}
            		else if(UdpMessageClass.Use_WAN == true)
            		{
            			Log.e("devtag01","menu.java:################# 广域网发送控制数据报");
            			UdpMessageClass.domain = 2;
     			        UdpMessageClass.type = 5;
            			UdpMessageClass.sequence = 0;
    			        UdpMessageClass.sid = UdpMessageClass.my_android_id;
    			        UdpMessageClass.did = UdpMessageClass.my_device_id;
    			        UdpMessageClass.rsv = 0;
    			        // A length of 0 means nothing is queued. The length is set back to 0 after
    			        // each send, so one control packet goes out once.
    			        if(UdpMessageClass.control_packet_length > 0)
    			        {
    			        	boolean isNetworkAvailable = false;
							ConnectivityManager connManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE );
							if(connManager.getActiveNetworkInfo() != null)   
							{
								isNetworkAvailable = connManager.getActiveNetworkInfo().isAvailable();
							}
							// This WAN branch returns to login without showing the network toast;
							// the LAN branch below does show it.
							if(isNetworkAvailable == false)//如果网络断开
							{
								UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
								GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
								if(UdpMessageClass.Use_WAN)
								    UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);//结束线程
								Intent intent = new Intent();
								intent.setClass(control.this, login.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							}
							else
							{
                                UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(UdpMessageClass.send_control_packet, UdpMessageClass.control_packet_length, true);
                                UdpMessageClass.control_packet_length = 0;
							}
    			        }
            		}
            		else
            		{
            			Log.e("devtag01","menu.java: 局域网发送控制数据报");
            			UdpMessageClass.domain = 1;
     			        UdpMessageClass.type = 5;
            			UdpMessageClass.sequence = 0;
    			        UdpMessageClass.sid = UdpMessageClass.my_android_id;
    			        UdpMessageClass.did = UdpMessageClass.my_device_id;
    			        UdpMessageClass.rsv = 0;
    			        if(UdpMessageClass.control_packet_length > 0)
    			        {
                			boolean isNetworkAvailable = false;
    						ConnectivityManager connManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE );
    						if(connManager.getActiveNetworkInfo() != null)   
    						{
    							isNetworkAvailable = connManager.getActiveNetworkInfo().isAvailable();
    						}
    						if(isNetworkAvailable == false)//如果网络断开 
    						{
    							Toast.makeText(control.this, "网络异常，请重试!", 300).show();
    							UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
    							GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
    							if(UdpMessageClass.Use_WAN)
    							    UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);//结束线程
    							Intent intent = new Intent();
    							intent.setClass(control.this, login.class);
    							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    							startActivity(intent);
    							finish();
    						}
    						else
    						{
                                UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(UdpMessageClass.send_control_packet, UdpMessageClass.control_packet_length, false);
                                UdpMessageClass.control_packet_length = 0;
    						}
    			        }
            		}
        	    }
        		        		
        	}       	
		}
    };          
    //读取状态
    private Handler handler_config = new Handler() 
    {
        // Runs when the scan loop sees the -123 marker. It rereads the unit's record, redraws
        // every control from it, and closes the "sending" dialog opened by send_msg_to_server.
        public void handleMessage(Message msg) 
        {
       		get_ui_data();
       		refresh_ui();
       	    if(dialog_flag == true)
       	    {
       	    	dialog_config.dismiss();//关闭对话框
       	    	dialog_flag = false;
       	    }
        }
    };
    
    /**
     * Converts value[0] into number, then walks the records from Air0Pos in steps of EachAirWidth
     * and copies the first one whose folded number matches. If no record matches, device_status,
     * device_cmd and the temperature strings keep their earlier values.
     */
    private void get_ui_data()
    {
    	// A one-character value gives the digit minus one, so "7" gives 6. Longer values use only
    	// the second character plus nine, so "12" gives 11 and the first character is not read.
    	char[] tmp = value[0].toCharArray();
    	if(value[0].length() == 1)
    	    number = tmp[0]-48 - 1;
    	else
    		number = tmp[1]-48 - 1 + 10;
		// The loop stops before the last EachAirWidth bytes of const_length, so no record starting
		// in that tail is examined.
		for(int i = UdpMessageClass.Air0Pos; i < (UdpMessageClass.const_length - UdpMessageClass.EachAirWidth); i += UdpMessageClass.EachAirWidth)
		{
			// Folds the stored number into 0 to 15 by subtracting 16, 32 or 48 according to its
			// range; for example, 37 becomes 5. Values above 47 or below 0 have 48 subtracted.
			int num_in_pkt = UdpMessageClass.const_disp_packet[i];
			if(num_in_pkt >=0 && num_in_pkt <= 15)
			    num_in_pkt = num_in_pkt - 0;
			else if(num_in_pkt >=16 && num_in_pkt <= 31)
				num_in_pkt = num_in_pkt - 16;
			else if(num_in_pkt >=32 && num_in_pkt <= 47)
				num_in_pkt = num_in_pkt - 32;
			else 
				num_in_pkt = num_in_pkt - 48;
			if(num_in_pkt == number)
			{
            	// Reads are taken under receive_lock, the same lock send_msg_to_server holds when
            	// it writes timers into the record. Every offset is relative to the record start
            	// i.
            	synchronized(UdpMessageClass.receive_lock)
            	{
            		device_status[0] = UdpMessageClass.const_disp_packet[i+UdpMessageClass.DeviceNumPos];
            		device_status[1] = UdpMessageClass.const_disp_packet[i+UdpMessageClass.DeviceModePos];
            		device_status[2] = UdpMessageClass.const_disp_packet[i+UdpMessageClass.DeviceSetTempPos];
                    current_temperature =(Integer.toString(UdpMessageClass.const_disp_packet[i+UdpMessageClass.DeviceRealTempPos]));
                    outside_temperature = Integer.toString(UdpMessageClass.const_disp_packet[i+UdpMessageClass.DeviceOutTempPos]);
                    device_status[3] = UdpMessageClass.const_disp_packet[i+UdpMessageClass.DeviceWindPos];
                    device_status[4] = UdpMessageClass.const_disp_packet[i+UdpMessageClass.DeviceSwitchPos];
                    device_status[5] = UdpMessageClass.const_disp_packet[i+UdpMessageClass.DeviceFaultPos];
                    device_status[6] = UdpMessageClass.const_disp_packet[i+UdpMessageClass.DeviceOnHourPos];
                    device_status[7] = UdpMessageClass.const_disp_packet[i+UdpMessageClass.DeviceOnMinutePos];
                    device_status[8] = UdpMessageClass.const_disp_packet[i+UdpMessageClass.DeviceOffHourPos];
                    device_status[9] = UdpMessageClass.const_disp_packet[i+UdpMessageClass.DeviceOffMinutePos];
            	}
                // device_cmd starts as the reported state, so a command changes only the field the
                // user touched and sends the others back unchanged.
                device_cmd[0] = (char) device_status[0];
                device_cmd[1] = (char) device_status[1];
                device_cmd[2] = (char) device_status[2];
                device_cmd[3] = (char) device_status[3];
                device_cmd[4] = (char) device_status[4];
                device_cmd[5] = (char) device_status[6];
                device_cmd[6] = (char) device_status[7];
                device_cmd[7] = (char) device_status[8];
                device_cmd[8] = (char) device_status[9];
                // Holds the raw number; refresh_ui shows it and then may overwrite it with "--"
                // for modes 0 and 2.
                set_temperature = String.valueOf(device_status[2]);
            	break;
			}
		}
    }
    // 界面销毁（如旋转屏幕）时停止三个线程，关闭未关的对话框
    @Override
    protected void onDestroy()
    {
    	// All three posts are removed even if the heartbeat never started; removing a callback
    	// that is not queued has no effect.
    	UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
    	GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
    	UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);
    	if(dialog_flag == true)
    		dialog_config.dismiss();
    	super.onDestroy();
    }
    //返回键
    public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// The back key stops the loops, saves the ids and remote address, and opens menu in place
		// of this screen.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			UdpServerScanHandler.removeCallbacks(UdpServerScanRunnable);
			GetDeviceInfoHandler.removeCallbacks(GetDeviceInfoRunnable);
			if(UdpMessageClass.Use_WAN)
			    UdpServerHeartBeatHandler.removeCallbacks(UdpServerHeartBeatRunnable);//结束线程
			save_com_info();
			Intent intent = new Intent();
			intent.setClass(control.this, menu.class);
			startActivity(intent);
			finish();
		}
		// Returns false for every key, so the key event is never reported as consumed.
		return false;
	}
	private void save_com_info() 
	{
		// The same "UserInfo" file holds the room names refresh_ui reads. Each value gets its own
		// edit and commit, so the three values are written one after another.
		this.share = getSharedPreferences("UserInfo", MODE_PRIVATE);
    	share.edit().putLong("my_android_id", UdpMessageClass.my_android_id).commit();
    	share.edit().putLong("my_device_id", UdpMessageClass.my_device_id).commit();
    	share.edit().putString("RemoteIpAddress", UdpMessageClass.RemoteIpAddress).commit();
	}
	/**
	 * Each handler attached here edits device_cmd or timer_tmp and then calls send_msg_to_server.
	 */
	private void ui_listener()
    {
        wind_strength_listener();
		switch_listener();
		temperature_listener();
		mode_listener();
		button_listener();
    }
	private void button_listener() 
	{

        // Opens a 24-hour picker that starts at 00:00. The chosen time is shown zero-padded, so 7
        // and 5 show "07:05", and is kept in timer_tmp[0] and [1]. Later sends use those values
        // instead of the device's on-time.
        button_time_on.setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View v) {
                // 创建弹出的自定义对话框
                new TimePickerDialog(control.this,new TimePickerDialog.OnTimeSetListener(){
                        @Override
                        public void onTimeSet(TimePicker view,int hourOfDay, int minute)
                        {
                            // 此处得到选择的时间，可以进行你想要的操作
                            String tmp = "";
                            if(hourOfDay<10)
                            	tmp = tmp + "0" + hourOfDay;
                            else
                            	tmp = tmp + hourOfDay;
                            tmp += ":";
                            if(minute<10)
                            	tmp = tmp + "0" + minute;
                            else
                            	tmp = tmp + minute;
                            button_time_on.setText(tmp);
                            timer_tmp[0] = hourOfDay;
                            timer_tmp[1] = minute;
                            send_msg_to_server();
                        }
                    }
                    ,0,0
                    ,true).show();
            }
        });
        // Same flow as the on-timer picker, but the chosen time is kept in timer_tmp[2] and [3]
        // and replaces the device's off-time in every later send.
        button_time_off.setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View v) {
                // 创建弹出的自定义对话框
                new TimePickerDialog(control.this,new TimePickerDialog.OnTimeSetListener(){
                        @Override
                        public void onTimeSet(TimePicker view,
                                int hourOfDay, int minute)
                        {
                            // 此处得到选择的时间，可以进行你想要的操作
                            String tmp = "";
                            if(hourOfDay<10)
                            	tmp = tmp + "0" + hourOfDay;
                            else
                            	tmp = tmp + hourOfDay;
                            tmp += ":";
                            if(minute<10)
                            	tmp = tmp + "0" + minute;
                            else
                            	tmp = tmp + minute;
                            button_time_off.setText(tmp);
                            timer_tmp[2] = hourOfDay;
                            timer_tmp[3] = minute;
                            send_msg_to_server();
                        }
                    }
                    ,0,0
                    ,true).show();
            }
        });
	}
    private void mode_listener()
    {
    	// Each mode button acts on ACTION_UP and returns false, so the touch is not consumed and
    	// the view's own touch handling still runs.
    	imageButton_fan.setOnTouchListener(new View.OnTouchListener()
    	{
            @Override    
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                	boolean mode_valid = true;
                	if(UdpMessageClass.AirZeroMode == 0)
                		mode_valid = true;
                	else if(UdpMessageClass.AirZeroMode == 1)
                		mode_valid = true;
                	else if(UdpMessageClass.AirZeroMode == 2)
                		mode_valid = true;
                	else
                		mode_valid = true;
                	if(number == 0)
                		mode_valid = true;
                	if(mode_valid)
                	{
                	    // Mode 0 has no set temperature, so the display shows "--" and the slider
                	    // is disabled. device_cmd[2] keeps its last value and is still sent.
                	    textView_set_temperature.setText("--");
	     			    seekBar.setEnabled(false);
	    		        device_cmd[1] = 0;
	    		        imageButton_fan.setImageResource(R.drawable.fan_on);
	    		        imageButton_snow.setImageResource(R.drawable.snow_off);
	    		        imageButton_water.setImageResource(R.drawable.water_off);
	    		        imageButton_sun.setImageResource(R.drawable.sun_off);
	    		        imageButton_warm.setImageResource(R.drawable.warm_off);
	    		        send_msg_to_server();
                	}
                	else
                		showToast("该模式不可用");
                }
                return false;
            }
        });
    	imageButton_snow.setOnTouchListener(new View.OnTouchListener()
    	{
            @Override   
            public boolean onTouch(View v, MotionEvent event) 
            {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                	// This mode is allowed when AirZeroMode is 1 or 2, or for unit number 0. Any
                	// other AirZeroMode leaves mode_valid false and shows the toast.
                	boolean mode_valid = false;
                	if(UdpMessageClass.AirZeroMode == 0)
                		mode_valid = false;
                	else if(UdpMessageClass.AirZeroMode == 1)
                		mode_valid = true;
                	else if(UdpMessageClass.AirZeroMode == 2)
                		mode_valid = true;
                	if(number == 0)
                		mode_valid = true;
        			if(mode_valid)
        			{
        				device_cmd[1] = 1;  		        
	    		        seekBar.setEnabled(true);
	    		        // Re-enabling the slider shows the current progress as a temperature;
	    		        // progress 8 shows 20.
	    		        int i=seekBar.getProgress();
		                i= i + 12;
		                textView_set_temperature.setText(String.valueOf(i)+"");
		                imageButton_fan.setImageResource(R.drawable.fan_off);
	    		        imageButton_snow.setImageResource(R.drawable.snow_on);
	    		        imageButton_water.setImageResource(R.drawable.water_off);
	    		        imageButton_sun.setImageResource(R.drawable.sun_off);
	    		        imageButton_warm.setImageResource(R.drawable.warm_off);
	    		        send_msg_to_server();
        			}
        			else
        				showToast("该模式不可用");
                }
                return false;
            }
        });
    	imageButton_water.setOnTouchListener(new View.OnTouchListener() 
    	{
            @Override    
            public boolean onTouch(View v, MotionEvent event) 
            {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                	// Same rule as snow: the mode is allowed when AirZeroMode is 1 or 2, or for
                	// unit number 0.
                	boolean mode_valid = false;
                	if(UdpMessageClass.AirZeroMode == 0)
                		mode_valid = false;
                	else if(UdpMessageClass.AirZeroMode == 1)
                		mode_valid = true;
                	else if(UdpMessageClass.AirZeroMode == 2)
                		mode_valid = true;
                	if(number == 0)
                		mode_valid = true;
                	if(mode_valid)
                	{
                		// Like mode 0, mode 2 shows "--" and locks the slider.
                		textView_set_temperature.setText("--");
		 			    seekBar.setEnabled(false);
		 			    System.out.println("water");
	    		        device_cmd[1] =  2;					        
	    		        imageButton_fan.setImageResource(R.drawable.fan_off);
	    		        imageButton_snow.setImageResource(R.drawable.snow_off);
	    		        imageButton_water.setImageResource(R.drawable.water_on);
	    		        imageButton_sun.setImageResource(R.drawable.sun_off);
	    		        imageButton_warm.setImageResource(R.drawable.warm_off);
	    		        send_msg_to_server();
                	}
                	else
                		showToast("该模式不可用");
                }
                return false;
            }
        });
    	imageButton_sun.setOnTouchListener(new View.OnTouchListener() 
    	{
            @Override    
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                	// Allowed only when AirZeroMode is outside 0 to 2, or for unit number 0.
                	boolean mode_valid = false;
                	if(UdpMessageClass.AirZeroMode == 0)
                		mode_valid = false;
                	else if(UdpMessageClass.AirZeroMode == 1)
                		mode_valid = false;
                	else if(UdpMessageClass.AirZeroMode == 2)
                		mode_valid = false;
                	else
                		mode_valid = true;
                	if(number == 0)
                		mode_valid = true;
                	if(mode_valid)
                	{
                		System.out.println("sun");
	    		        device_cmd[1] = 3;    		        	        
	    		        seekBar.setEnabled(true);
	    		        int i=seekBar.getProgress();
		                i= i + 12;
		                textView_set_temperature.setText(String.valueOf(i) + "");
		                imageButton_fan.setImageResource(R.drawable.fan_off);
	    		        imageButton_snow.setImageResource(R.drawable.snow_off);
	    		        imageButton_water.setImageResource(R.drawable.water_off);
	    		        imageButton_sun.setImageResource(R.drawable.sun_on);
	    		        imageButton_warm.setImageResource(R.drawable.warm_off);
	    		        send_msg_to_server();
                	}
                	else
                		showToast("该模式不可用");
                }
                return false;
            }
        });
    	imageButton_warm.setOnTouchListener(new View.OnTouchListener() 
    	{
            @Override    
            public boolean onTouch(View v, MotionEvent event) 
            {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                	// Same rule as sun: the mode is allowed only when AirZeroMode is outside 0 to
                	// 2, or for unit number 0.
                	boolean mode_valid = false;
                	if(UdpMessageClass.AirZeroMode == 0)
                		mode_valid = false;
                	else if(UdpMessageClass.AirZeroMode == 1)
                		mode_valid = false;
                	else if(UdpMessageClass.AirZeroMode == 2)
                		mode_valid = false;
                	else
                		mode_valid = true;
                	if(number == 0)
                		mode_valid = true;
                	if(mode_valid)
                	{
                		System.out.println("warm");
	    		        device_cmd[1] = 4;    		        
	    		        seekBar.setEnabled(true);
	    		        int i=seekBar.getProgress();
		                i= i + 12;
		                textView_set_temperature.setText(String.valueOf(i) + "");
		                imageButton_fan.setImageResource(R.drawable.fan_off);
	    		        imageButton_snow.setImageResource(R.drawable.snow_off);
	    		        imageButton_water.setImageResource(R.drawable.water_off);
	    		        imageButton_sun.setImageResource(R.drawable.sun_off);
	    		        imageButton_warm.setImageResource(R.drawable.warm_on);
	    		        send_msg_to_server();
                	}
                	else
                		showToast("该模式不可用");
                }
                return false;
            }
        });
    }
	private void temperature_listener() 
	{
		// onProgressChanged also fires when refresh_ui calls setProgress, so the display follows
		// programmatic changes too. Only onStopTrackingTouch writes device_cmd[2] and sends, so a
		// drag produces a single command when the finger lifts.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
            public void onStartTrackingTouch(SeekBar seekBar) 
            {
            	int i=seekBar.getProgress();
                i= i + 12;
                textView_set_temperature.setText(String.valueOf(i)+"");
            }
            public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) 
            {
        		int i=seekBar.getProgress();
                i= i + 12;
                textView_set_temperature.setText(String.valueOf(i)+"");
            }
            public void onStopTrackingTouch(SeekBar seekBar) 
            {
        		int i=seekBar.getProgress();
                i= i + 12;
                textView_set_temperature.setText(String.valueOf(i)+"");
                // The value is between 12 and 32, so it fits in the byte it later becomes in
                // cmd_send.
                device_cmd[2] = (char)i;
                send_msg_to_server();
            }
		});
	}

	//风力大小的监听
	private void wind_strength_listener()
	{
		// The fan-level icons light up cumulatively: level 1 lights low, 2 lights low and middle,
		// 3 lights all three. device_cmd[3] takes 1, 2 or 3.
		imageButton_wind_low.setOnTouchListener(new View.OnTouchListener() 
		{  
            @Override    
            public boolean onTouch(View v, MotionEvent event) 
            {
            	
            	if(event.getAction() == MotionEvent.ACTION_UP)
    		    {
            		
            		device_cmd[3] = 1;
		            imageButton_wind_low.setImageResource(R.drawable.wind_low_on);
		            imageButton_wind_middle.setImageResource(R.drawable.wind_middle_off);
		            imageButton_wind_high.setImageResource(R.drawable.wind_high_off);
		            send_msg_to_server();
    		    }
            	return false;
            }
		});
		imageButton_wind_middle.setOnTouchListener(new View.OnTouchListener() 
		{  
            @Override   
            public boolean onTouch(View v, MotionEvent event) 
            {
    		    if(event.getAction() == MotionEvent.ACTION_UP)
    		    {
    		        device_cmd[3] = 2;
                    imageButton_wind_low.setImageResource(R.drawable.wind_low_on);
                    imageButton_wind_middle.setImageResource(R.drawable.wind_middle_on);
                    imageButton_wind_high.setImageResource(R.drawable.wind_high_off);
                    send_msg_to_server();
    	        }
            	return false;
            }
		});
		imageButton_wind_high.setOnTouchListener(new View.OnTouchListener() 
		{  
            @Override   
            public boolean onTouch(View v, MotionEvent event) 
            {
    		    if(event.getAction() == MotionEvent.ACTION_UP)
    		    {
    		        device_cmd[3] = 3;
    		        imageButton_wind_low.setImageResource(R.drawable.wind_low_on);
                    imageButton_wind_middle.setImageResource(R.drawable.wind_middle_on);
                    imageButton_wind_high.setImageResource(R.drawable.wind_high_on);
                    send_msg_to_server();
    	        }
            	return false;
            }
		});
	}
	//开关机图标的监听
	private void switch_listener()
	{
		imageButton_swtich.setOnTouchListener(new View.OnTouchListener() 
		{
            @Override   
            public boolean onTouch(View v, MotionEvent event) 
            {
            	if(event.getAction() == MotionEvent.ACTION_UP)
     		    {
     			    // Flips device_status[4] locally as well as device_cmd[4], so a second tap
     			    // before any refresh toggles from the new value. Any nonzero power value
     			    // counts as on and becomes 0.
     			    if(device_status[4] == 0)
     			    {   	
  				        device_status[4] = 1;
     				    device_cmd[4] = 1;
     			        imageButton_swtich.setImageResource(R.drawable.switch_on);
     			    }
     			    else
     			    {
      			        device_status[4] = 0;
      			        device_cmd[4] = 0;
      					imageButton_swtich.setImageResource(R.drawable.switch_off);
     			    }
                    send_msg_to_server();
     		    }
            	return false;
			}
		});
	}
	private void find_by_id() 
	{
		seekBar = findViewById(R.id.seekBar_set_temperature);//找到seek_bar控件
		// With this maximum and the +12 offset used elsewhere, the slider covers 12 to 32.
		seekBar.setMax(20);                       //设置允许取的最大值
		
		textView_room = findViewById(R.id.textView_room);  // 绑定控件
		textView_set_temperature = findViewById(R.id.textView_temperature);
		textView_outside_temperature = findViewById(R.id.textView_outside_temperature);
		textView_current_temperature = findViewById(R.id.textView_current_temperature);
		
		TextView_timer_off = findViewById(R.id.TextView_timer_off);
		TextView_timer_on = findViewById(R.id.TextView_timer_on);
		textView_set_temperature_label = findViewById(R.id.TextView01);
		
		imageButton_swtich = findViewById(R.id.imageButton_swtich);
		
		button_time_on = findViewById(R.id.button_time_on);
		button_time_off = findViewById(R.id.button_time_off);
		
		imageButton_health = findViewById(R.id.imageButton_health);
		textView_health = findViewById(R.id.textView_health);
		textView_khealth = findViewById(R.id.textView_khealth);
		
		imageButton_fan = findViewById(R.id.imageButton_fan);
		imageButton_snow = findViewById(R.id.imageButton_snow);
		imageButton_water = findViewById(R.id.imageButton_water);
		imageButton_sun = findViewById(R.id.imageButton_sun);
		imageButton_warm = findViewById(R.id.imageButton_warm);
		
		imageButton_wind_low = findViewById(R.id.ImageButton_wind_low);
		imageButton_wind_middle = findViewById(R.id.ImageButton_wind_middle); 
		imageButton_wind_high = findViewById(R.id.ImageButton_wind_high);
	}
	private void set_text_size() 
	{	
		// Scales each base size by the screen's ratio to a 480x800 reference, divides by density,
		// and keeps the smaller of the height and width results. For 720x1280 at density 2, base
		// 34 gives 27 from the height and 25 from the width, so 25.
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
        int phoneWidth = getWindowManager().getDefaultDisplay().getWidth(); 
        int phoneheight = getWindowManager().getDefaultDisplay().getHeight();
        //手机屏幕密度分辩率 
        float density = dm.density; 

        int textSize11 = (int) (34 * (phoneheight / 800.f)/density); 
        int textSize12 = (int) (34 * (phoneWidth / 480.f)/density); 
        int textSize1 = textSize11<textSize12 ? textSize11 : textSize12; 
        
        int textSize21 = (int) (80 * (phoneheight / 800.f)/density); 
        int textSize22 = (int) (80 * (phoneWidth / 480.f)/density); 
        int textSize2 = textSize21<textSize22 ? textSize21 : textSize22; 
        
        int textSize31 = (int) (20 * (phoneheight / 800.f)/density); 
        int textSize32 = (int) (20 * (phoneWidth / 480.f)/density); 
        int textSize3 = textSize31<textSize32 ? textSize31 : textSize32; 

        int textSize41 = (int) (18 * (phoneheight / 800.f)/density); 
        int textSize42 = (int) (18 * (phoneWidth / 480.f)/density); 
        int textSize4 = textSize41<textSize42 ? textSize41 : textSize42; 
        
        int textSize51 = (int) (13 * (phoneheight / 800.f)/density); 
        int textSize52 = (int) (13 * (phoneWidth / 480.f)/density); 
        int textSize5 = textSize51<textSize52 ? textSize51 : textSize52; 
        
        // The one-argument setTextSize treats these numbers as sp.
        textView_room.setTextSize(textSize1);  // 绑定控件
		textView_set_temperature.setTextSize(textSize2);
		textView_health.setTextSize(textSize3);
		textView_khealth.setTextSize(textSize4);
		textView_outside_temperature.setTextSize(textSize5);
		textView_current_temperature.setTextSize(textSize5);
		TextView_timer_off.setTextSize(textSize5);
		TextView_timer_on.setTextSize(textSize5);
		textView_set_temperature_label.setTextSize(textSize5);
	}
	/**
	 * Draws every control from device_status and the temperature strings. It also writes the drawn
	 * state back into device_cmd, so the next command matches what is on screen.
	 */
	private void refresh_ui()
	{
		//显示房间名称   
		share = getSharedPreferences("UserInfo", MODE_PRIVATE);
		// Integer.valueOf throws NumberFormatException if value[0] is not a decimal number.
		int i = Integer.valueOf(value[0]);
		String text_tmp;
		int position = i-1;
		// Page 2 with value "3" gives position 2 and the default label "地址2-02". The saved name is
		// looked up under the key "2air3", which uses i rather than position.
		if(position < 10) text_tmp = "地址" + UdpMessageClass.current_page_num + "-" + "0" + position;
		else text_tmp = "地址" + UdpMessageClass.current_page_num + "-" +  position;
		textView_room.setText(share.getString(UdpMessageClass.current_page_num+"air"+i, text_tmp));
		device_cmd[0] = (char) device_status[0];
		//设置温度
		textView_set_temperature.setText(set_temperature);
		//当前温度
		textView_current_temperature.setText(current_temperature+"℃");
		//室外温度
		textView_outside_temperature.setText(outside_temperature+"℃");
		//温度条位置
		seekBar.setProgress(device_status[2] - 12); 
		// setProgress clamps to 0..20, and when the value changes its listener rewrites the
		// temperature text as progress plus 12. That is why the "--" for modes 0 and 2 is written
		// later in this method.
		device_cmd[2] = (char) device_status[2];
		//定时开
		String tmp = "";
		// A timer field of -1 is shown as 00 and values below 10 get a leading zero, so hour 7
		// with minute -1 shows "07:00".
		if(device_status[6] == -1) tmp+="00";
		else if(device_status[6]<10) tmp = tmp + "0" + device_status[6];
		else tmp = tmp + device_status[6];
		tmp += ":";
		if(device_status[7] == -1) tmp+="00";
		else if(device_status[7]<10) tmp = tmp + "0" + device_status[7];
		else tmp = tmp + device_status[7];
		button_time_on.setText(tmp);
		//定时关
		tmp = "";
		if(device_status[8] == -1) tmp+="00";
		else if(device_status[8]<10) tmp = tmp + "0" + device_status[8];
		else tmp = tmp + device_status[8];
		tmp += ":";
		if(device_status[9] == -1) tmp+="00";
		else if(device_status[9]<10) tmp = tmp + "0" + device_status[9];
		else tmp = tmp + device_status[9];
		button_time_off.setText(tmp);
		//风量大小
		if(device_status[3] ==1)
		{
            device_cmd[3] = 1;
		    imageButton_wind_low.setImageResource(R.drawable.wind_low_on);
		    imageButton_wind_middle.setImageResource(R.drawable.wind_middle_off);
		    imageButton_wind_high.setImageResource(R.drawable.wind_high_off);
        }
        else if(device_status[3] ==2)
	    {
	        device_cmd[3] = 2;
	        imageButton_wind_low.setImageResource(R.drawable.wind_low_on);
            imageButton_wind_middle.setImageResource(R.drawable.wind_middle_on);
            imageButton_wind_high.setImageResource(R.drawable.wind_high_off);
        }
        else if(device_status[3] ==3)
	    {
	        device_cmd[3] = 3;
	        imageButton_wind_low.setImageResource(R.drawable.wind_low_on);
            imageButton_wind_middle.setImageResource(R.drawable.wind_middle_on);
            imageButton_wind_high.setImageResource(R.drawable.wind_high_on);
        }
		//开关机
		if(device_status[4] == 0)
		{
			device_cmd[4] = 0;
			imageButton_swtich.setImageResource(R.drawable.switch_off);
		}   
        else
        {
       	    device_cmd[4] = 1;
	        imageButton_swtich.setImageResource(R.drawable.switch_on);
        }
	    // All five mode icons are reset and the slider is re-enabled before the branch below
	    // lights one icon, so no earlier highlight remains.
	    imageButton_fan.setImageResource(R.drawable.fan_off);
	    imageButton_snow.setImageResource(R.drawable.snow_off);
	    imageButton_water.setImageResource(R.drawable.water_off);
	    imageButton_sun.setImageResource(R.drawable.sun_off);
	    imageButton_warm.setImageResource(R.drawable.warm_off);
	    seekBar.setEnabled(true); // 通风、除湿模式下再禁用
	    //工作模式
		if(device_status[1] == 0)
		{
		    // Modes 0 to 3 map to fan, snow, water and sun. Any other value is drawn as the warm
		    // mode and stored as 4 in device_cmd[1].
		    device_cmd[1] = 0;
		    imageButton_fan.setImageResource(R.drawable.fan_on);
		    textView_set_temperature.setText("--");
		    seekBar.setEnabled(false);
		}
		else if(device_status[1] == 1)
		{
		    device_cmd[1] = 1;
		    imageButton_snow.setImageResource(R.drawable.snow_on);
		}	
		else if(device_status[1] == 2)
		{
		    device_cmd[1] =  2;
		    imageButton_water.setImageResource(R.drawable.water_on);
		    textView_set_temperature.setText("--");
			seekBar.setEnabled(false);
		}
	    else if(device_status[1] == 3)
		{
		    device_cmd[1] = 3;
	        imageButton_sun.setImageResource(R.drawable.sun_on);
		}
	    else
		{
		    device_cmd[1] = 4;
		    imageButton_warm.setImageResource(R.drawable.warm_on);
		}
		//运行模式
		if(device_status[5] == 0)
		{
			// With the fault field at 0, the status text names the running mode when the unit is
			// powered and shows standby when it is off. A power value other than 0 or 1 changes
			// neither the icon nor the text.
			if(device_status[4] == 1)
		    {
			    if(device_status[1] == 0)
			    {
			    	imageButton_health.setImageResource(R.drawable.fan_menu_on);
				    textView_health.setText("通风运行");
                }
                else if(device_status[1] == 1)
			    {
				    imageButton_health.setImageResource(R.drawable.snow_menu_on);
                    textView_health.setText("制冷运行");
				}
                else if(device_status[1] == 2)
                {
                	imageButton_health.setImageResource(R.drawable.water_menu_on);
                	textView_health.setText("除湿运行");
                }
                else if(device_status[1] == 3)
                {
                	imageButton_health.setImageResource(R.drawable.sun_menu_on);
                	textView_health.setText("制热运行");
                }
                else if(device_status[1] == 4)
                {
                	imageButton_health.setImageResource(R.drawable.warm_menu_on);
                	textView_health.setText("取暖运行");
                }
		    }
		    else if(device_status[4] == 0)
		    {
		    	if(device_status[1] == 0)
			    {
			    	imageButton_health.setImageResource(R.drawable.fan_menu_off);
                }
                else if(device_status[1] == 1)
			    {
				    imageButton_health.setImageResource(R.drawable.snow_menu_off);
				}
                else if(device_status[1] == 2)
                {
                	imageButton_health.setImageResource(R.drawable.water_menu_off);
                }
                else if(device_status[1] == 3)
                {
                	imageButton_health.setImageResource(R.drawable.sun_menu_off);
                }
                else if(device_status[1] == 4)
                {
                	imageButton_health.setImageResource(R.drawable.warm_menu_off);
                }
                textView_health.setText(" 待 机 ");
		    }
		}
		else
		{
			// With a nonzero fault field the mode icon is still chosen from power and mode, but
			// the text always becomes the fault label.
			if(device_status[4] == 1)
			{
			    if(device_status[1] == 0)
			    {
			    	imageButton_health.setImageResource(R.drawable.fan_menu_on);
                }
                else if(device_status[1] == 1)
			    {
				    imageButton_health.setImageResource(R.drawable.snow_menu_on);
				}
                else if(device_status[1] == 2)
                {
                	imageButton_health.setImageResource(R.drawable.water_menu_on);
                }
                else if(device_status[1] == 3)
                {
                	imageButton_health.setImageResource(R.drawable.sun_menu_on);
                }
                else if(device_status[1] == 4)
                {
                	imageButton_health.setImageResource(R.drawable.warm_menu_on);
                }
			}
			else if(device_status[4] == 0)
			{
				if(device_status[1] == 0)
			    {
			    	imageButton_health.setImageResource(R.drawable.fan_menu_off);
                }
                else if(device_status[1] == 1)
			    {
				    imageButton_health.setImageResource(R.drawable.snow_menu_off);
				}
                else if(device_status[1] == 2)
                {
                	imageButton_health.setImageResource(R.drawable.water_menu_off);
                }
                else if(device_status[1] == 3)
                {
                	imageButton_health.setImageResource(R.drawable.sun_menu_off);
                }
                else if(device_status[1] == 4)
                {
                	imageButton_health.setImageResource(R.drawable.warm_menu_off);
                }
			}
			textView_health.setText(" 故 障 ");
		}
	}
	/**
	 * Fills the 15-byte UdpMessageClass.cmd_send with two header bytes, device_cmd[0] to [4], four
	 * timer bytes and four tail bytes, the middle two of which stay zero. It then writes the
	 * timers into the unit's record, passes cmd_send to AssemblePacket_control, raises
	 * flag_msg_send for the scan loop, and opens the progress dialog.
	 */
	private void send_msg_to_server()
	{
        byte[] control_head = {(byte)0xBB, (byte)0xAA};
        byte[] control_tail = new byte[4];
        control_tail[0] = 0X56;
        control_tail[3] = (byte) 0x88;
		UdpMessageClass.cmd_send[0] = control_head[0];
		UdpMessageClass.cmd_send[1] = control_head[1];
		UdpMessageClass.cmd_send[2] = (byte)device_cmd[0];
		UdpMessageClass.cmd_send[3] = (byte)device_cmd[1];
		UdpMessageClass.cmd_send[4] = (byte)device_cmd[2];
		UdpMessageClass.cmd_send[5] = (byte)device_cmd[3];
		UdpMessageClass.cmd_send[6] = (byte)device_cmd[4];
		// Each timer byte takes the picker value unless that slot is still 0xFF. For example,
		// timer_tmp[0] at 0xFF with device_status[6] at 8 sends 8, while a device value of -1
		// becomes the byte 0xFF.
		UdpMessageClass.cmd_send[7] = (byte) ((timer_tmp[0] == 0xFF)?device_status[6]:timer_tmp[0]);
		UdpMessageClass.cmd_send[8] = (byte) ((timer_tmp[1] == 0xFF)?device_status[7]:timer_tmp[1]);
		UdpMessageClass.cmd_send[9] = (byte) ((timer_tmp[2] == 0xFF)?device_status[8]:timer_tmp[2]);
		UdpMessageClass.cmd_send[10] = (byte) ((timer_tmp[3] == 0xFF)?device_status[9]:timer_tmp[3]);
		boolean found = false;
		// Uses the same record search and folding as get_ui_data. Writing the timers into
		// const_disp_packet means the next get_ui_data shows the new times until the record is
		// overwritten.
		for(int i = UdpMessageClass.Air0Pos; i < (UdpMessageClass.const_length - UdpMessageClass.EachAirWidth); i += UdpMessageClass.EachAirWidth)
		{
			int num_in_pkt = UdpMessageClass.const_disp_packet[i];
			if(num_in_pkt >=0 && num_in_pkt <= 15)
			    num_in_pkt = num_in_pkt - 0;
			else if(num_in_pkt >=16 && num_in_pkt <= 31)
				num_in_pkt = num_in_pkt - 16;
			else if(num_in_pkt >=32 && num_in_pkt <= 47)
				num_in_pkt = num_in_pkt - 32;
			else 
				num_in_pkt = num_in_pkt - 48;
			if(num_in_pkt == number)
			{
            	synchronized(UdpMessageClass.receive_lock)
            	{
            		UdpMessageClass.const_disp_packet[i+UdpMessageClass.DeviceOnHourPos] = UdpMessageClass.cmd_send[7];
                    UdpMessageClass.const_disp_packet[i+UdpMessageClass.DeviceOnMinutePos] = UdpMessageClass.cmd_send[8];
                    UdpMessageClass.const_disp_packet[i+UdpMessageClass.DeviceOffHourPos] = UdpMessageClass.cmd_send[9];
                    UdpMessageClass.const_disp_packet[i+UdpMessageClass.DeviceOffMinutePos] = UdpMessageClass.cmd_send[10];
            	}
            	found = true;
            	break;
			}
		}
		if(!found) // 空位：没有该空调的记录，不发送
			return;
		// The tail is written only after a matching record is found, since the method returns
		// earlier otherwise.
		UdpMessageClass.cmd_send[11] = control_tail[0];
        UdpMessageClass.cmd_send[12] = control_tail[1];
        UdpMessageClass.cmd_send[13] = control_tail[2];
        UdpMessageClass.cmd_send[14] = control_tail[3];
        Log.e("devtag01", "control.java:发送指令------------ " + UdpMessageClass.ArrayToString(UdpMessageClass.cmd_send));
        UdpMessageClass.AssemblePacket_control(UdpMessageClass.cmd_send);
        // The scan loop runs on the same UI thread, so it picks up the flag on its next tick,
        // within about 50 ms, after this method returns.
        UdpMessageClass.flag_msg_send = true;
        UdpMessageClass.ctrl_send_ok_flg = false;//截断读状态
        // The dialog stays up until handler_config or onDestroy dismisses it, which requires
        // dialog_flag to be true.
        dialog_config = ProgressDialog.show(control.this, "",  "正在发送控制指令。。。");
    	dialog_flag = true;
	}   

    /**
     * Reusing mToast replaces the current text at once, so a quick run of rejected mode taps shows
     * one message instead of a queue.
     */
    public void showToast(String text){
		if (mToast == null) {
			mToast = Toast.makeText(control.this, text, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(text);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();
    }
	public void cancelToast(){
		if (mToast != null) {
			mToast.cancel();
		}
	}
	/**
	 * Cancels any visible toast before the default back handling runs, so no message outlives this
	 * screen.
	 */
	public void onBackPressed(){
		if (mToast != null) {
			cancelToast();
		}
		super.onBackPressed();
	}
}
