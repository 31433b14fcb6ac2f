/*
 * Activity for recovering a password. On creation it starts the shared UDP server and broadcasts a
 * LAN request for the device serial number; the auto-get button repeats that request and copies
 * the two 16-character halves of UdpMessageClass.device_sn into the serial fields. Once all three
 * fields are filled, the find button starts CheckRunnable on the main thread. Its first tick sends
 * the account and serial over the WAN, and it then polls, one second apart, the reply type and
 * find_state that UdpServer's receive thread writes.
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

public class find extends Activity {

    private EditText editBox_find_SN_1;
    private EditText editBox_find_SN_2;
    private EditText editBox_find_Account;
    private ImageButton button_find;
    private ImageButton button_auto_get;
    private ProgressBar progressBar_find;

    @Override
    public void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);
        setContentView(R.layout.find);

        // Every creation of this activity calls UdpServerInit, which binds port 40111 and starts a
        // receive thread.
        UdpMessageClass.MyUdpServer.UdpServerInit();
        find_ui_id();
        button_listener();

        get_device_id_by_LAN();
    }

    private void get_device_id_by_LAN(){
        Log.e("dravodex_log","register.java: 发送LAN报文获取设备号");
        // The header fields and final_send_packet are shared statics, so building and sending both
        // happen under send_lock to stop another sender from interleaving.
        synchronized (UdpMessageClass.send_lock) {
            UdpMessageClass.domain=1;
            UdpMessageClass.type=5;
            UdpMessageClass.sequence=0;
            UdpMessageClass.sid=0xffffffff;
            UdpMessageClass.did=0;
            UdpMessageClass.rsv=0;
            // Payload of the auto-get request; UdpServer parses the type 0xf6 reply into
            // device_sn.
            byte[] valid_data_tmp={(byte)0xf6, (byte)0xaa, (byte)0x88};
            UdpMessageClass.AssemblePacket(valid_data_tmp);
            // false selects the LAN route, which is the broadcast address.
            UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(UdpMessageClass.final_send_packet,UdpMessageClass.send_packet_length,false);
        }
    }

    private void button_listener(){
        button_find.setOnClickListener(new ImageButton.OnClickListener(){
            @Override
            public void onClick(View v){
                // A request starts only when all three fields are non-empty, and find_cnt is reset
                // to 0 so that the first tick sends.
                if ( !(editBox_find_SN_1.getText().toString().equals(""))
                        &&!(editBox_find_SN_2.getText().toString().equals(""))
                        &&!(editBox_find_Account.getText().toString().equals(""))){
                    Toast.makeText(find.this,"正在找回密码....",300).show();
                    progressBar_find.setVisibility(View.VISIBLE);
                    find_cnt=0;
                    // Clearing receive_packet_type keeps a 0x8a reply left over from an earlier
                    // request from being taken as the answer to this one.
                    UdpMessageClass.receive_packet_type=0;
                    // A delay of 0 runs the first tick as soon as the main thread is free.
                    CheckHandler.postDelayed(CheckRunnable,0);
                }else{
                    Toast.makeText(find.this,"请完整填写注册信息！",300).show();
                }
            }
        });
        button_auto_get.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                get_device_id_by_LAN();
                try{
                    // The 100 ms pause gives the receive thread time to store a reply before
                    // subSequence splits the 32-character device_sn into halves 0 to 16 and 16 to
                    // 32.
                    Thread.sleep(100);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
                editBox_find_SN_1.setText(UdpMessageClass.device_sn.subSequence(0,16));
                editBox_find_SN_2.setText(UdpMessageClass.device_sn.subSequence(16,32));
            }
        });
    }

    private void find_ui_id(){
        editBox_find_SN_1=findViewById(R.id.editBox_find_SN_1);
        editBox_find_SN_2=findViewById(R.id.editBox_find_SN_2);
        editBox_find_Account=findViewById(R.id.editBox_find_Account);
        button_find=findViewById(R.id.button_find);
        button_auto_get=findViewById(R.id.Button_auto_get_find);
        progressBar_find=findViewById(R.id.progressBar_find);
        progressBar_find.setVisibility(255);
    }

    private Handler CheckHandler=new Handler();
    /**
     * Tick counter for CheckRunnable: 0 means nothing has been sent yet, 1 to 5 count polls, and 6
     * means the request has timed out.
     */
    private int find_cnt=0;
    private Runnable CheckRunnable=new Runnable(){
        @Override
        public void run(){
            // Reposting before the check keeps the one-second rhythm; each branch of CheckFunction
            // that ends the request removes the pending callback.
            CheckHandler.postDelayed(CheckRunnable,1000);
            CheckFunction();
        }

        private void CheckFunction(){
            Log.e("dravodex_log","register.java:################## find_cnt "+find_cnt);
            if (find_cnt==0){
                send_find_info();
                button_find.setEnabled(false);
                find_cnt++;
            }
            // The sending tick falls through to this poll, so polls run at 0, 1, 2, 3 and 4
            // seconds; on the fifth tick find_cnt reaches 6 and the timeout branch below also
            // runs.
            if ((find_cnt>=1)&&(find_cnt<=5)){
                find_cnt++;
                if (UdpMessageClass.receive_packet_type==0x8a-256){
                    // find_state is byte 18 of the reply, where 0 means found, and PasswordFind
                    // holds the text that UdpServer parsed.
                    if (UdpMessageClass.find_state==0){
                        Toast.makeText(find.this,"您的密码是："+UdpMessageClass.PasswordFind,300).show();
                        progressBar_find.setVisibility(255);
                        CheckHandler.removeCallbacks(CheckRunnable);
                        button_find.setEnabled(true);
                    }else{
                        progressBar_find.setVisibility(255);
                        CheckHandler.removeCallbacks(CheckRunnable);
                        Toast.makeText(find.this,"无此注册信息！",300).show();
                        button_find.setEnabled(true);
                    }
                }
            }
            if (find_cnt>=6){
                progressBar_find.setVisibility(255);
                CheckHandler.removeCallbacks(CheckRunnable);
                Toast.makeText(find.this,"网络异常，请重试！",300).show();
                button_find.setEnabled(true);
            }
        }

        private void send_find_info(){
            Log.e("dravodex_log","menu.java: 发送WAN找回密码报文");
            synchronized (UdpMessageClass.send_lock) {
                UdpMessageClass.domain=2;///WAN
                UdpMessageClass.type=10;
                UdpMessageClass.sequence=0;
                UdpMessageClass.sid=0xffffffff;
                UdpMessageClass.did=0;
                UdpMessageClass.rsv=0;
                // An 81-byte zero-filled payload: byte 0 is set to 1, the account goes in bytes 1
                // to 16, and the serial is written from byte 33.
                byte[] valid_data_tmp=new byte[81];
                for (int i=0;i<valid_data_tmp.length;i++){
                    valid_data_tmp[i]=0x00;
                }
                valid_data_tmp[0]=0x01;
                UdpMessageClass.CopyUtf8(editBox_find_Account.getText().toString(),valid_data_tmp,1,16);//用户名，UTF-8编码（与登陆一致），占16字节
                String tmp=editBox_find_SN_1.getText().toString()+editBox_find_SN_2.getText().toString();
                // This String.getBytes overload keeps only the low 8 bits of each char, and the
                // joined serial must fit in bytes 33 to 80; a 32-character serial fills bytes 33
                // to 64.
                tmp.getBytes(0,tmp.length(),valid_data_tmp,33);//SN
                UdpMessageClass.AssemblePacket(valid_data_tmp);
                // true selects the WAN host, and the reply comes back through UdpServer as type
                // 0x8a.
                UdpMessageClass.MyUdpServer.UdpServerSend_WAN_or_LAN(UdpMessageClass.final_send_packet,UdpMessageClass.send_packet_length,true);
            }
        }
    };
}
