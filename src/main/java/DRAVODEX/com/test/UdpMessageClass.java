/*
 * Builds little-endian UDP packets and holds the static state that the rest of the app shares
 * around them. A packet is a 16-byte header taken from the static domain, type, sequence, sid, did
 * and rsv fields, then a 2-byte length, the caller's payload and a 2-byte trailer. AssemblePacket
 * writes it into final_send_packet and AssemblePacket_control into send_control_packet, and each
 * records the byte count it wrote. Set the header fields before assembling, and read a buffer and
 * its length before the next assembly overwrites them.
 */
package DRAVODEX.com.test;

import java.nio.charset.StandardCharsets;

public  class UdpMessageClass {
	/**
	 * Equals the header that AssembleHeader writes: domain 1 + type 1 + sequence 2 + sid 4 + did 4
	 * + rsv 4 = 16 bytes.
	 */
	public static final int HeaderWidth = 16;
	public static final int LengthWidth = 2;
	public static final int DeviceNumPos = 0;
	public static final int DeviceModePos = 1;
	public static final int DeviceSetTempPos = 2;
	public static final int DeviceRealTempPos = 3;
	public static final int DeviceOutTempPos = 4;
	public static final int DeviceWindPos = 5;
	public static final int DeviceSwitchPos = 6;
	public static final int DeviceFaultPos = 7;
	public static final int DeviceOnHourPos = 8;
	public static final int DeviceOnMinutePos = 9;
	public static final int DeviceOffHourPos = 10;
	public static final int DeviceOffMinutePos = 11;
	public static final int TotalNumPos = 14;
	public static final int AirSumPos = 20;
	/**
	 * ArrayToString starts a new output line at this byte count and then after every EachAirWidth
	 * bytes.
	 */
	public static final int Air0Pos = 21;
	public static final int CRCWidth = 2;
	public static final int EachAirWidth = 12;
	
	public static final int StatusNumPos = 0;
	public static final int StatusModePos = 1;
	public static final int StatusSetTempPos = 2;
	public static final int StatusWindPos = 3;
	public static final int StatusSwitchPos = 4;
	public static final int StatusFaultPos = 5;
	public static final int StatusOnHourPos = 6;
	public static final int StatusOnMinutePos = 7;
	public static final int StatusOffHourPos = 8;
	public static final int StatusOffMinutePos = 9;
	
	public static int AirZeroMode;
	public static String RemoteIpAddress;
	public static int const_packet_type;
	public static int receive_packet_type;
	public static int wait_for_reply_tmp;
	public static int no_pkt_ack;
	public static UdpServer MyUdpServer = new UdpServer();
	public static boolean ctrl_send_ok_flg = false;
	public static int current_page_num=1;//当前页面
	public static int total_page_num=1;//总页数
	public static byte login_state=0;//用户登录状态，0:login,1:login true,2:login false
	public static byte register_state=0;//用户注册状态，0：开始，1：true，2：false
	public static byte find_state=0;//用户忘记密码动作，0：开始，1：true，2：false
	public static String PasswordFind=null;//用户找回密码，返回的密码
	public static String DeviceStatus=null;//装置的状态
	public static int udp_error=0;
	public static int screen_width;
	public static int screen_height;
	public static boolean read_com_info=true;
	public static boolean Use_WAN=false; //wifi还是wdv进入
	public static boolean Use_Local_Data=false;//是否是链接空调时使用的，可以直接操作空调的数据；
	public static boolean LoginAgain=false;
	
	
	public static int my_android_id=0;
	public static int my_device_id=0;
	public static String device_sn = "00000000000000000000000000000000" ;
	public static boolean flag_msg_receive = false;
	public static String msg_receive = "";
	public static boolean flag_msg_send = false;
	public static byte[] cmd_send = new byte[15];
	public static int wait_for_reply = 0;
	public static Object send_lock = new Object();
	public static Object receive_lock = new Object();
	public static byte domain=0;
	public static byte type=0;
	public static short sequence=0;
	public static int sid=0;
	public static int did=0;
	public static int rsv=0;
	public static int control_packet_length = 0;
	/**
	 * AssemblePacket_control writes 20 bytes of framing plus the payload here, so a payload over
	 * 20 bytes makes System.arraycopy throw ArrayIndexOutOfBoundsException.
	 */
	public static byte [] send_control_packet = new byte[40];
	public static int send_packet_length = 0;
	public static int receive_packet_length = 0;
	public static String StringReceived = null;
	/**
	 * AssemblePacket writes 20 framing bytes plus the payload here, so a payload over 230 bytes
	 * makes System.arraycopy throw ArrayIndexOutOfBoundsException.
	 */
	public static byte[] final_send_packet = new byte[250];
	public static byte[] final_receive_packet = new byte[500];
	public static byte[] heart_beat_packet = new byte[100];
	public static Thread ReceiveThread_1 = null;
	public static Thread ReceiveThread_2 = null;
	/**
	 * Equals the number of bytes in const_disp_packet below.
	 */
	public static int const_length = 218;
	public static byte []const_disp_packet = 
	{
		0x01, 0, 0, 0,  0, 0, 0, 0,
		0, 0, 0, 0,  0, 0, 0, 0, 
		(byte)0x88, 0, (byte)0xaa, (byte)0xaa, 0x10, 0, 0x01, 0x19, 
		0x18, 0x20, 0x01, 0x01, 0x34, (byte)0xff, (byte)0xff, (byte)0xff,
		(byte)0xff, 0x01, 0x01, 0x19, 0x18, 0x20, 0x01, 0x01,
		0x00, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 0x02, 0x02, 0x19,
		0x18, 0x20, 0x01, 0x01, 0x23, (byte)0xff, (byte)0xff, (byte)0xff,
		(byte)0xff, 0x03, 0x01, 0x19, 0x18, 0x20, 0x01, 0x01,
		0x00, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 0x04, 0x01, 0x19,
		0x18, 0x20, 0x01, 0x01, 0x00, (byte)0xff, (byte)0xff, (byte)0xff,
		(byte)0xff, 0x05, 0x03, 0x19, 0x18, 0x20, 0x01, 0x01,
		0x56, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 0x06, 0x01, 0x19,
		0x18, 0x20, 0x01, 0x01, 0x00, (byte)0xff, (byte)0xff, (byte)0xff,
		(byte)0xff, 0x07, 0x04, 0x19, 0x18, 0x20, 0x01, 0x01,
		0x00, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 0x08, 0x01, 0x19,
		0x18, 0x20, 0x01, 0x01, 0x00, (byte)0xff, (byte)0xff, (byte)0xff,
		(byte)0xff, 0x09, 0x01, 0x19, 0x18, 0x20, 0x01, 0x01,
		0x00, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 0x0a, 0x01, 0x19,
		0x18, 0x20, 0x01, 0x01, 0x00, (byte)0xff, (byte)0xff, (byte)0xff,
		(byte)0xff, 0x0b, 0x01, 0x19, 0x18, 0x20, 0x01, 0x01,
		0x00, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 0x0c, 0x01, 0x19,
		0x18, 0x20, 0x01, 0x01, 0x00, (byte)0xff, (byte)0xff, (byte)0xff,
		(byte)0xff, 0x0d, 0x01, 0x19, 0x18, 0x20, 0x01, 0x01,
		0x00, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 0x0e, 0x01, 0x19,
		0x18, 0x20, 0x01, 0x01, 0x00, (byte)0xff, (byte)0xff, (byte)0xff,
		(byte)0xff, 0x0f, 0x01, 0x19, 0x18, 0x20, 0x01, 0x01,
		0x00, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
		0, 0, (byte)0x88, 0x57, 0x08
	};
	
	// 十六位转低位在前高位在后
	public static byte[] ShortToLH(short n)
	{   
	    // Low byte first. For example, n = 0x1234 gives {0x34, 0x12}. A negative n sign-extends
	    // under >>, but & 0xff keeps only the wanted byte.
	    byte [] b = 
	    {
	        (byte) (n & 0xff),
	        (byte) (n >> 8 & 0xff)
	    };
	    return b;
	}
	
	// 32位转低位在前高位在后
	public static byte[] IntToLH(int n)
	{
	    // Low byte first. For example, 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
	    byte [] b = 
	    {
	        (byte) (n & 0xff),
	        (byte) (n >> 8 & 0xff),
	        (byte) (n >> 16 & 0xff),
	        (byte) (n >> 24 & 0xff)
	    };
	    return b;
	}
	
	public static int ByteToUnsigned(byte n)
	{
		// Java bytes run from -128 to 127, so adding 256 maps the negatives onto 128..255. For
		// example, (byte)0xFE is -2 and returns 254, the same result that GetUnsignedByte gives.
		if (n < 0)
			return 256+n;
		else
			return n;
	}
	
	/**
	 * Reads the static header fields at the moment of the call and returns a new 16-byte array
	 * each time.
	 */
	public static byte[] AssembleHeader()  //组装Header
	{
		int position = 0;
		byte[] temp;
		byte[] data_header = new byte[HeaderWidth];

		// domain
		data_header[position] = domain;
		position ++;

		// type
		data_header[position] = type;
		position ++;

		// sequence
		temp = ShortToLH(sequence);
		System.arraycopy(temp, 0, data_header, position, temp.length);
		position = position + temp.length;

		// sid
		temp = IntToLH(sid);
		System.arraycopy(temp, 0, data_header, position, temp.length);
		position = position + temp.length;

		// did
		temp = IntToLH(did);
		System.arraycopy(temp, 0, data_header, position, temp.length);
		position = position + temp.length;

		// rsv
		temp = IntToLH(rsv);
		// The position is not advanced here, because rsv fills the last four bytes, offsets 12 to
		// 15.
		System.arraycopy(temp, 0, data_header, position, temp.length);

		return data_header;
	}
	
	public static byte[] AssembleLength(short n)
	{
		// Uses the same low-first encoding as ShortToLH. The callers pass the payload length plus
		// CRCWidth, so a 10-byte payload yields 12, which is {0x0C, 0x00}.
		byte [] b = 
	    {
	        (byte) (n & 0xff),
	        (byte) (n >> 8 & 0xff)
	    };
	    return b;
	}
	
	public static int GetUnsignedByte(byte data)      		//将byte转为无符号整型
	{       
	    return data&0xFF; 
	}
	
	public static byte[] CalculateCRC(byte[] valid_data)  //计算CRC
	{
		short tmp = 0;
		for (int i = 0; i < valid_data.length; i++)
		{
			// Negative bytes are widened as unsigned, so 0xFF adds 255 rather than -1. The running
			// sum lives in a short, so it wraps past 32767.
			if (valid_data[i] < 0)
			{
				tmp += GetUnsignedByte(valid_data[i]);
			}
			else
			{
				tmp += valid_data[i];
			}
		}
		tmp = 0;
		return ShortToLH(tmp);
	}
	
	/**
	 * Lays out the header at offsets 0..15, the length at 16..17, the payload from 18, then the 2
	 * trailer bytes. send_packet_length becomes 20 + valid.length, so a 10-byte payload gives 30.
	 * Bytes beyond that length may remain from an earlier, longer packet, so send only
	 * send_packet_length bytes.
	 */
	public static void AssemblePacket(byte[] valid) // 组装udp消息包
	{
		int position = 0;
		byte[] temp;
		
		temp = AssembleHeader();
		System.arraycopy(temp, 0, final_send_packet, position, temp.length);
		// Advances by HeaderWidth instead of temp.length. Both are 16, so changing one without the
		// other would shift every later field.
		position = position + HeaderWidth;
		
		temp = AssembleLength((short) (valid.length + CRCWidth));
		System.arraycopy(temp, 0, final_send_packet, position, temp.length);
		position = position + LengthWidth;
		
		System.arraycopy(valid, 0, final_send_packet, position, valid.length);
		position = position + valid.length;
		
		temp = CalculateCRC(valid);
		System.arraycopy(temp, 0, final_send_packet, position, temp.length);
		position = position + CRCWidth;
		send_packet_length = position;
	}
	
	/**
	 * Uses the same layout and length rule as AssemblePacket, but writes to the 40-byte
	 * send_control_packet and sets control_packet_length. An 8-byte payload gives 28.
	 */
	public static void AssemblePacket_control(byte[] valid) // 组装控制包
	{
		int position = 0;
		byte[] temp;
		
		temp = AssembleHeader();
		System.arraycopy(temp, 0, send_control_packet, position, temp.length);
		position = position + HeaderWidth; 
		
		temp = AssembleLength((short) (valid.length + CRCWidth));
		System.arraycopy(temp, 0, send_control_packet, position, temp.length);
		position = position + LengthWidth;
		
		System.arraycopy(valid, 0, send_control_packet, position, valid.length);
		position = position + valid.length;
		
		temp = CalculateCRC(valid);
		System.arraycopy(temp, 0, send_control_packet, position, temp.length);
		position = position + CRCWidth;
		control_packet_length = position;
	}
	
	// 文本按UTF-8编码写入报文的定长字段，超出width的字节截去，余下保持为0
	public static void CopyUtf8(String text, byte[] packet, int position, int width)
	{
		// Truncation counts bytes rather than characters, so a multi-byte character can be cut
		// part-way. A 3-byte character with width 2 keeps two of its bytes. A null text throws
		// NullPointerException, and position + width past the end of packet throws when the copy
		// runs over.
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(bytes, 0, packet, position, Math.min(bytes.length, width));
	}
	
	public static String ArrayToString(byte[] data)  //将byte数组转化为字符串
	{
		StringBuilder result = new StringBuilder();
        int n = 0;
        for (byte b : data)
        {
            // A negative Byte is formatted as its unsigned value, so (byte)-1 prints as FF. Each
            // byte therefore takes exactly three characters.
            result.append(String.format("%02X ", b));
            n++;
            if (n==HeaderWidth+LengthWidth)
            	result.append('\n');
            // Past byte 18, a line break follows the byte count 21 and then each count 12 higher:
            // 33, 45 and so on. With Air0Pos = 21, the 3 bytes after the header-plus-length line
            // get a line of their own.
            if (n>(HeaderWidth+LengthWidth))
            	if ( (n-Air0Pos)%(EachAirWidth) == 0)
            		result.append('\n');
        }
        return result.toString();
	}	
}
