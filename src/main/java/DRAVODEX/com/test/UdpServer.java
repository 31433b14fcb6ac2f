/*
 * Wraps one UDP socket bound to local port 40111. It sends packets that callers have already
 * built, either to a broadcast address or to a WAN host, and it runs a background thread that
 * receives replies and publishes them into the static fields of UdpMessageClass. UdpServerInit
 * must run first, because it opens the socket that the send methods and the thread share and it
 * starts the thread. UdpServerStop closes that socket, which ends the thread's loop. Incoming
 * packets whose second byte is negative count as replies and are dispatched on that byte, with
 * payloads copied into shared buffers under UdpMessageClass.receive_lock.
 */
package DRAVODEX.com.test;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpServer {
    /**
     * Destination port for every send, set in UdpServerInit from a system property and defaulting
     * to 40111, the same as the local port.
     */
    private int RemotePortNum;
    private int LocalPortNum;
    /**
     * Source address of the most recently received packet, written by the receive thread and
     * copied into UdpMessageClass for login and control replies.
     */
    private String RemoteIpAddress;

    /**
     * Stays null if binding fails in UdpServerInit, which is why UdpServerStop checks it before
     * closing.
     */
    private DatagramSocket UdpSocket=null;

    /**
     * Integer.getInteger reads a JVM system property, so RemotePortNum is 40111 unless that
     * property holds an integer. If binding throws, for example because the port is taken, the
     * error is printed, the socket stays null and no thread is started.
     */
    public void UdpServerInit(){
        try {
            RemotePortNum=Integer.getInteger("udp.remote.port",40111);//端口可由设置覆盖
            LocalPortNum=40111;
            UdpSocket=new DatagramSocket(LocalPortNum);
            UdpMessageClass.ReceiveThread_1=new Thread(ReceiveMessageFunction);
            UdpMessageClass.ReceiveThread_1.start();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Closing the socket makes a pending receive in the thread throw, and the loop test isClosed
     * then ends the thread.
     */
    public void UdpServerStop(){
        if (UdpSocket!=null){//端口被占用时未曾打开
            UdpSocket.close();
        }
    }
    public void UdpServerSend_WAN_or_LAN(byte[] data, int length, boolean use_WAN){
        // The length is recorded in UdpMessageClass before sending, whichever route is taken.
        UdpMessageClass.send_packet_length=length;
        if (use_WAN){//发送广域网报文
            UdpServerSendToWAN(data,length);
        }else{//发送局域网报文
            UdpServerSendToLAN(data,length);
        }
    }

    public void UdpServerSendToWAN(byte[] data,int length){
        try{
            // The host name comes from a system property with a built-in default and is resolved
            // on every send; a lookup or send failure is printed and the packet is dropped.
            String RemoteIpAddress_tmp=System.getProperty("udp.wan.address","udp-server.example");
            InetAddress serverAddress=InetAddress.getByName(RemoteIpAddress_tmp);
            DatagramPacket PacketSend=new DatagramPacket(data,length,serverAddress,RemotePortNum);
            UdpSocket.send(PacketSend);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void UdpServerSendToLAN(byte[] data, int length){
        try{
            // By default this is the limited broadcast address, so any device on the local subnet
            // that listens on RemotePortNum receives the packet.
            String RemoteIpAddress_tmp=System.getProperty("udp.lan.address","255.255.255.255");//设定广播地址
            InetAddress serverAddress=InetAddress.getByName(RemoteIpAddress_tmp);
            DatagramPacket PacketSend=new DatagramPacket(data,length,serverAddress,RemotePortNum);
            UdpSocket.send(PacketSend);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            if (UdpMessageClass.StringReceived==null){

            }
        }
    };
/**
 * Body of the receive thread started by UdpServerInit; it captures the socket once and loops until
 * that socket is closed.
 */
private  Runnable ReceiveMessageFunction=new Runnable() {
    // True when the latest packet is a reply, meaning its type byte is negative.
    private boolean ack_packet_flag=false;
    @Override
    public void run(){
        // A 300-byte receive buffer, so DatagramSocket.receive truncates longer datagrams to 300
        // bytes; final_data_tmp holds the copy that the type handlers read.
        byte[] data_tmp=new byte[300];
        byte[] final_data_tmp=new byte[300];
        int final_packet_type_tmp=0;
        int final_length_tmp=0;
        int k=0;
        int i;
        // The loop keeps using the socket that existed when the thread started, even if UdpSocket
        // is later reassigned.
        DatagramSocket socket=UdpSocket;
        while(!socket.isClosed()){//UdpServerStop关闭后结束线程
            try{
                // The 100 ms sleep before each blocking receive limits the thread to about ten
                // packets a second; the others wait in the socket buffer.
                Thread.sleep(100);//延时100ms
            }catch(InterruptedException e){
                e.printStackTrace();
            }
            // The packet is rebuilt on each pass because receive shrinks its length to the size of
            // the last datagram; its offset is always 0 here.
            DatagramPacket PacketReceived=new DatagramPacket(data_tmp,data_tmp.length);
            try{
                socket.receive(PacketReceived);
                // Any successful receive clears the shared error counter.
                UdpMessageClass.udp_error=0;
                RemoteIpAddress=""+PacketReceived.getAddress().getHostAddress();
                UdpMessageClass.StringReceived=new String(PacketReceived.getData(),PacketReceived.getOffset(),PacketReceived.getLength());
                // Byte 1 is the packet type. As a signed Java byte, any value of 0x80 or above
                // reads as negative, and that marks a reply. For a non-reply, flag_msg_receive is
                // cleared and nothing more is done with the packet.
                if ((data_tmp[PacketReceived.getOffset()+1])<0){//判断应答消息
                    ack_packet_flag=true;
                }
                else{
                    ack_packet_flag=false;
                    UdpMessageClass.flag_msg_receive=false;
                }
                if ((UdpMessageClass.StringReceived!=null)&&(ack_packet_flag)){
                    // The case labels are written as 0x82-256 and so on because the byte is
                    // signed: 0x82-256 is -126, which is the value a byte holding 0x82 has.
                    final_packet_type_tmp=data_tmp[PacketReceived.getOffset()+1];
                    k=0;
                    // With offset 0 this copies the whole datagram, so k ends equal to its length;
                    // for example, a 40-byte reply gives final_length_tmp 40.
                    for (i=PacketReceived.getOffset();i<PacketReceived.getLength();i++){
                        final_data_tmp[k]=data_tmp[i];
                        k++;
                    }//for
                    final_length_tmp=k;//除去无效的数据得有效的数据长度
                    Log.e("dravodex_log","UdpServer.java: 收到有效数据"+data_tmp);
                    switch(final_packet_type_tmp){
                        case 0x82-256:{//登陆报文
                            UdpMessageClass.receive_packet_type=0x82-256;
                            Log.e("dravodex_log","UdpServer.java: 应答-------------登陆报文-------------");
                            UdpMessageClass.RemoteIpAddress=RemoteIpAddress;
                            // The buffer and its length are updated together under receive_lock,
                            // so a reader holding the same lock never sees a new buffer paired
                            // with an old length.
                            synchronized (UdpMessageClass.receive_lock) {
                                for (i=0;i<final_length_tmp;i++){
                                    UdpMessageClass.final_receive_packet[i]=final_data_tmp[i];
                                }//for
                                UdpMessageClass.receive_packet_length=final_length_tmp;
                            }

                            // Byte 18 of a login reply is the status; only a 0 leads to the two
                            // IDs being read.
                            UdpMessageClass.login_state=UdpMessageClass.final_receive_packet[18];
                            if (UdpMessageClass.login_state==0){
                                int tmp_int=0;
                                Log.e("dravodex_log","UdpServer.java: 登陆成功");
                                // Bytes 8 to 11 are combined little-endian into an int, so bytes
                                // 01 02 00 00 give 1 + 2*256 = 513. A top byte of 0x80 or more
                                // overflows int arithmetic and yields a negative value.
                                tmp_int=UdpMessageClass.ByteToUnsigned(UdpMessageClass.final_receive_packet[8])
                                        +(UdpMessageClass.ByteToUnsigned(UdpMessageClass.final_receive_packet[9])*256)
                                        +(UdpMessageClass.ByteToUnsigned(UdpMessageClass.final_receive_packet[10])*256*256)
                                        +(UdpMessageClass.ByteToUnsigned(UdpMessageClass.final_receive_packet[11])*256*256*256);
                                UdpMessageClass.my_android_id=tmp_int;
                                // Bytes 21 to 24 give the device id, combined in the same
                                // little-endian way.
                                tmp_int=UdpMessageClass.ByteToUnsigned(UdpMessageClass.final_receive_packet[21])
                                        +(UdpMessageClass.ByteToUnsigned(UdpMessageClass.final_receive_packet[22])*256)
                                        +(UdpMessageClass.ByteToUnsigned(UdpMessageClass.final_receive_packet[23])*256*256)
                                        +(UdpMessageClass.ByteToUnsigned(UdpMessageClass.final_receive_packet[24])*256*256*256);
                                UdpMessageClass.my_device_id=tmp_int;
                            }
                        } break;
                        case 0x83-256:{//注销报文
                            UdpMessageClass.receive_packet_type=0x83-256;
                            Log.e("dravodex_log","UdpServer.java: 应答-------------注销报文-------------");
                        } break;
                        case 0x84-256:{//注册报文
                            UdpMessageClass.receive_packet_type=0x84-256;
                            synchronized (UdpMessageClass.receive_lock) {
                                for (i=0;i<final_length_tmp;i++){
                                    UdpMessageClass.final_receive_packet[i]=final_data_tmp[i];
                                }//for
                                UdpMessageClass.receive_packet_length=final_length_tmp;
                            }
                            Log.e("dravodex_log","UdpServer.java: 应答-------------注册报文-------------");
                            // The registration reply uses the same status byte 18 as login, where
                            // 0 means success.
                            UdpMessageClass.register_state=UdpMessageClass.final_receive_packet[18];
                            if (UdpMessageClass.register_state==0){
                                Log.e("dravodex_log","UdpServer.java: 注册成功！");
                            }else{
                                Log.e("dravodex_log","UdpServer.java: 注册失败！");
                            }
                        } break;
                        case 0x85-256:{//控制报文
                            Log.e("dravodex_log","UdpServer.java: 应答-------------控制报文-------------");
                            UdpMessageClass.receive_packet_type=0x85-256;
                            // The control reply is also kept in const_disp_packet with its own
                            // type and length, apart from final_receive_packet, which later
                            // replies overwrite.
                            UdpMessageClass.const_packet_type=0x85-256;
                            UdpMessageClass.ctrl_send_ok_flg=true;
                            UdpMessageClass.RemoteIpAddress=RemoteIpAddress;
                            synchronized (UdpMessageClass.receive_lock) {//快捷显示数据
                                // Both buffers are first zeroed across the length of
                                // const_disp_packet, so bytes past the end of a shorter new reply
                                // keep nothing from an earlier one.
                                for (k=0;k<UdpMessageClass.const_disp_packet.length;k++){
                                    UdpMessageClass.final_receive_packet[k]=0;
                                    UdpMessageClass.const_disp_packet[k]=0;
                                }//for
                                for (i=0;i<final_length_tmp;i++){
                                    UdpMessageClass.final_receive_packet[i]=final_data_tmp[i];
                                    UdpMessageClass.const_disp_packet[i]=final_data_tmp[i];
                                }//for
                                UdpMessageClass.receive_packet_length=final_length_tmp;
                                UdpMessageClass.const_length=final_length_tmp;
                            }
                        } break;
                        case 0x88-256:{//通知报文
                            UdpMessageClass.receive_packet_type=0x88-256;
                            Log.e("dravodex_log","UdpServer.java: 应答-------------通知报文-------------");
                            // The reply only sets LoginAgain here; other code reads that flag and
                            // acts on it.
                            UdpMessageClass.LoginAgain=true;
                        } break;
                        case 0x89-256:{//更新报文
                            UdpMessageClass.receive_packet_type=0x89-256;
                            Log.e("dravodex_log","UdpServer.java: 应答-------------更新报文-------------");
                        } break;
                        case 0x8a-256:{//查找报文
                            UdpMessageClass.receive_packet_type=0x8a-256;
                            Log.e("dravodex_log","UdpServer.java: 应答-------------查找报文-------------");
                            // The status is at byte 18. The password text starts at byte 21 and
                            // runs to the first zero byte or to the start of the trailing CRCWidth
                            // bytes; for example, bytes 'a','b',0 at 21 to 23 give tmp_cnt 2 and
                            // the string "ab".
                            UdpMessageClass.find_state=final_data_tmp[18];
                            int tmp_pos=21;
                            int tmp_cnt=0;
                            while ((tmp_pos<final_length_tmp-UdpMessageClass.CRCWidth)&&(final_data_tmp[tmp_pos]!=0)){
                                tmp_pos++;tmp_cnt++;
                            }
                            UdpMessageClass.PasswordFind=new String(final_data_tmp,21,tmp_cnt);
                            if (UdpMessageClass.find_state==0){
                                Log.e("dravodex_log","UdpServer.java:找回的密码");
                            }else{
                                Log.e("dravodex_log","UdpServer.java: 无此注册信息！");
                            }
                        } break;
                        case 0xf6-256:{//自动获取报文
                            UdpMessageClass.receive_packet_type=0xf6-256;
                            Log.e("dravodex_log","UdpServer.java: 应答-------------自动获取报文-------------");
                            // 32 bytes from offset 21 are turned one by one into characters with
                            // %c to form device_sn, which find splits into two 16-character
                            // halves.
                            byte[] valid_data_tmp=new byte[32];
                            for (i=0;i<valid_data_tmp.length;i++){
                                valid_data_tmp[i]=final_data_tmp[i+21];
                            }//for
                            StringBuilder result=new StringBuilder();
                            for (byte b : valid_data_tmp){
                                result.append(String.format("%c", b));
                            }
                            UdpMessageClass.device_sn=result.toString();
                            Log.e("dravodex_log","UdpServer.java: 应答-------------无法识别-------------");
                        } break;
                        default: {
                            Log.e("dravodex_log","UdpServer.java: 应答-------------无法识别-------------");
                        } break;
                    }//switch
                    // A message is posted to the handler after every reply, whether or not its
                    // type was recognised.
                    handler.sendEmptyMessage(0);
                }//if
            }catch(IOException e){
                // A receive error is printed, including the one thrown when UdpServerStop closes
                // the socket, and the loop test then decides whether to continue.
                e.printStackTrace();
            }
        }
    }
};
}
