/*
 * Android screen for registering an account against a device serial number over UDP. On creation
 * it starts the UDP server held in UdpMessageClass, binds the views, wires the two buttons and
 * sends a LAN request for the device number; the auto-get button repeats that request and copies
 * device_sn into the two SN boxes. The register button validates the form, clears the shared reply
 * fields in UdpMessageClass and starts CheckRunnable, which sends the registration packet once and
 * then polls those static fields once a second until it reports success or failure. Every send
 * sets the static header fields of UdpMessageClass under its send_lock.
 */
package DRAVODEX.com.test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

public class register extends Activity{
	
	
	private ImageButton button_register = null;
	private ImageButton button_auto_get = null;
	private ProgressBar progressBar_register = null;
	private EditText editBox_register_SN_1 = null;
	private EditText editBox_register_SN_2 = null;
	private EditText editBox_register_Account = null;
	private EditText editBox_register_Password = null;
	private EditText editBox_register_Affirm = null;
	/**
	 * Created during Activity construction on the main thread, so CheckRunnable runs there and may
	 * touch views directly.
	 */
	private Handler CheckHandler = new Handler();
	/**
	 * Counts CheckRunnable passes: 0 means the request is not yet sent, 1 to 5 are polling passes,
	 * and 6 or more ends the attempt.
	 */
	private int register_cnt = 0;
	/**
	 * Set true only when a success reply is seen during polling.
	 */
	private boolean register_flag = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);	
		// The UDP server is initialised before get_device_id_by_LAN below, which sends through it.
		UdpMessageClass.MyUdpServer.UdpServerInit();
		// Views must be bound before button_listener attaches listeners, or those fields would
		// still be null.
		find_ui_id();
		button_listener();
		get_device_id_by_LAN();
	}
	
	/**
	 * Sends a three-byte request with domain 1 and type 5 and the last send argument false, while
	 * the registration packet passes true. No reply is read here; the auto-get handler reads
	 * UdpMessageClass.device_sn after calling this.
	 */
	private void get_device_id_by_LAN()
	{
		Log.e("devtag01", "register.java: 发送LAN报文获取设备号");
    	// The header fields are static and shared, so they are set, assembled and sent inside one
    	// send_lock block; other code locking the same object cannot interleave its own packet.
    	synchronized(UdpMessageClass.send_lock)
    	{
    		UdpMessageClass.domain = 1;
    		UdpMessageClass.type = 5;	
    		UdpMessageClass.sequence = 0;	
    		UdpMessageClass.sid = -1;	
    		UdpMessageClass.did = 0;	
    		UdpMessageClass.rsv = 0;
    		byte[] valid_data_tmp = new byte[]{(byte) 0xf6,(byte) 0xaa,(byte) 0x88};
    		UdpMessageClass.AssemblePacket(valid_data_tmp);
    		UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(UdpMessageClass.final_send_packet, UdpMessageClass.send_packet_length, false);		
    	}
	}
	
	private void button_listener()
	{
		button_register.setOnClickListener(new View.OnClickListener()
        {  
          @Override
          public void onClick(View v) 
          {         	  
        	  // Checks run in order: all five boxes non-empty, password equals confirmation, then
        	  // length; each failure shows its own toast and sends nothing.
        	  if(!editBox_register_SN_1.getText().toString().equals("") && !editBox_register_SN_2.getText().toString().equals("") && !editBox_register_Account.getText().toString().equals("") && !editBox_register_Password.getText().toString().equals("") && !editBox_register_Affirm.getText().toString().equals(""))
        	  {
        		  if(editBox_register_Password.getText().toString().equals(editBox_register_Affirm.getText().toString()))
                  {
                	  // Account and password each need at least 6 characters; a 5-character
                	  // account is rejected even with a long password.
                	  if(!(editBox_register_Account.getText().toString().length() < 6 || editBox_register_Password.getText().toString().length() < 6))
                	  {                		  
                		  progressBar_register.setVisibility(View.VISIBLE);
                		  // Reset per attempt: register_cnt 0 makes the first pass send, and
                		  // clearing receive_packet_type and register_state keeps an earlier reply
                		  // from counting as this attempt's result.
                		  register_cnt = 0;
                		  UdpMessageClass.receive_packet_type = 0;
                		  UdpMessageClass.register_state = 0;
                		  register_flag = false;
                		  // Zero delay queues the first pass at once; the runnable then reposts
                		  // itself every second.
                		  CheckHandler.postDelayed(CheckRunnable,0);
                	  }
                	  else
                	  {
                		  Toast.makeText(register.this,"您输入的用户名或密码不足6位，请重新填写", 300).show(); 
                	  }
                  }
                  else
                  {
                	  Toast.makeText(register.this,"两次密码不一致，请重新填写", 300).show();  
                  }
        	  }
        	  else
        	  {
        		  Toast.makeText(register.this,"请完整填写注册信息！", 300).show();  
        	  }
          }
        });
 
        button_auto_get.setOnClickListener(new View.OnClickListener()
        {  
          @Override
          public void onClick(View v) 
          {
        	  // Blocks the UI thread for a fixed 100 ms before reading device_sn; nothing checks
        	  // that a reply arrived, so the boxes get whatever device_sn holds then.
        	  get_device_id_by_LAN();
        	  try 
        	  {
				Thread.sleep(100);
			} 
        	  catch (InterruptedException e) 
        	  {
				e.printStackTrace();
			}
              // device_sn is split in halves, characters 0 to 15 and 16 to 31; it must hold at
              // least 32 characters or subSequence throws.
              editBox_register_SN_1.setText(UdpMessageClass.device_sn.subSequence(0,16));
              editBox_register_SN_2.setText(UdpMessageClass.device_sn.subSequence(16,32));  
          }
        });
	}
	
	private void find_ui_id()
	{
		editBox_register_SN_1 = findViewById(R.id.editBox_register_SN_1);
		editBox_register_SN_2 = findViewById(R.id.editBox_register_SN_2);
		editBox_register_Account = findViewById(R.id.editBox_register_Account);
		editBox_register_Password = findViewById(R.id.editBox_register_Password);
		editBox_register_Affirm = findViewById(R.id.editBox_register_Affirm);
		button_register = findViewById(R.id.button_register);
		button_auto_get = findViewById(R.id.Button_auto_get_register);
		progressBar_register = findViewById(R.id.progressBar_register);
		progressBar_register.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Each pass reposts itself one second ahead before checking, so every exit calls
	 * removeCallbacks to cancel that queued pass; posting after the check would leave the loop
	 * running.
	 */
	private Runnable CheckRunnable = new Runnable() 
	{
       @Override
       public void run() 
       {    
    	   CheckHandler.postDelayed(this, 1000);
    	   CheckFunction();
       } 
       
       private void CheckFunction()
       {
    	   Log.e("devtag01", "register.java:" + "##################" + " register_cnt " + register_cnt);
    	   Log.e("devtag01", "register.java:" + "##################" + "  register_flag " + register_flag);
    	   // First pass sends, disables the button so a second attempt cannot start, and sets
    	   // register_cnt to 1, so the block below runs in the same pass and checks for a reply at
    	   // once.
    	   if(register_cnt == 0)
           {  
           	  send_register_info();
           	  button_register.setEnabled(false);
           	  register_cnt++;
           }
           // Trace: pass 1 moves the count 0 to 2, pass 2 to 3, pass 3 to 4, pass 4 to 5, pass 5
           // to 6; five success checks, with the final verdict in pass 5, about four seconds after
           // the first.
           if(register_cnt >= 1 && register_cnt <= 5)
           {
        		  register_cnt ++ ;	  
        		  // Success needs receive_packet_type equal to -124 and register_state 0; the
        		  // return skips the failure handling below.
        		  if(UdpMessageClass.receive_packet_type == -124 && UdpMessageClass.register_state == 0)
        		  {
            		  register_flag = true;
            		  progressBar_register.setVisibility(View.INVISIBLE);
            		  CheckHandler.removeCallbacks(CheckRunnable);
            		  Toast.makeText(register.this,"注册成功！", 300).show();
            		  button_register.setEnabled(true);
            		  return;
        		  }
           }
   		   // Reached in pass 5 without success; register_state 1 gives the serial-number message,
   		   // 2 the account-taken message, anything else (including the reset value 0) the network
   		   // message, and each branch stops polling and re-enables the button.
   		   if(register_cnt >= 6)
    	  {
   			  if(!register_flag)
   			  {
    			  if(UdpMessageClass.register_state == 1) //SN序列号错误
    			  {
    	    		   progressBar_register.setVisibility(View.INVISIBLE);
    	    		   CheckHandler.removeCallbacks(CheckRunnable);
    	    		   Toast.makeText(register.this,"SN序列号错误！", 300).show();
    	    		   button_register.setEnabled(true);
    			  }
    			  else if(UdpMessageClass.register_state == 2) //账号已注册
    			  {
    	    		   progressBar_register.setVisibility(View.INVISIBLE);
    	    		   CheckHandler.removeCallbacks(CheckRunnable);
    	    		   Toast.makeText(register.this,"该账号已注册！", 300).show();
    	    		   button_register.setEnabled(true);
    			  }
    			  else
    			  {
    	    		   progressBar_register.setVisibility(View.INVISIBLE);
    	    		   CheckHandler.removeCallbacks(CheckRunnable);
    	    		   Toast.makeText(register.this,"网络异常，请重新注册！", 300).show();
    	    		   button_register.setEnabled(true);
    			  }  
   			  }
   			  else
   			  {
   				   progressBar_register.setVisibility(View.INVISIBLE);
	    		   CheckHandler.removeCallbacks(CheckRunnable);
	    		   Toast.makeText(register.this,"网络异常，请重新注册！", 300).show();
	    		   button_register.setEnabled(true);
   			  }
    	  }
       }
       
       // Builds an 81-byte payload: byte 0 the request code, bytes 1 to 16 the account, 17 to 32
       // the password, and from 33 the serial text, which has 48 bytes of room.
       private void send_register_info()
       {
    	   Log.e("devtag01", "menu.java: " + "发送WAN注册报文");
           synchronized(UdpMessageClass.send_lock)
       	   {
    		   UdpMessageClass.domain = 2;
    		   UdpMessageClass.type = 4;	
    		   UdpMessageClass.sequence = 0;	
    		   UdpMessageClass.sid = -1;	
    		   UdpMessageClass.did = 0;
    		   UdpMessageClass.rsv = 0;    
    		   byte[] valid_data_tmp = new byte[49 + 32];
    		   for(int i = 0; i < valid_data_tmp.length;i++)
    		   {
    			   valid_data_tmp[i] = 0;
    		   }  
    		   valid_data_tmp[0] = 0x01;//注册请求
    		   // 用户名和密码按UTF-8编码（与登陆一致），各占16字节
    		   UdpMessageClass.CopyUtf8(editBox_register_Account.getText().toString(), valid_data_tmp, 1, 16);
    		   UdpMessageClass.CopyUtf8(editBox_register_Password.getText().toString(), valid_data_tmp, 17, 16);
    		   String tmp = editBox_register_SN_1.getText().toString() + editBox_register_SN_2.getText().toString();
    		   // This getBytes keeps only the low eight bits of each char; two 16-character halves
    		   // fill bytes 33 to 64 and leave the rest zero, while text longer than 48 characters
    		   // runs past the array and throws.
    		   tmp.getBytes(0, tmp.length(), valid_data_tmp, 33); 
    		   UdpMessageClass.AssemblePacket(valid_data_tmp);
    		   UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(UdpMessageClass.final_send_packet,UdpMessageClass.send_packet_length,true);
    	   }

       }
	};
}
