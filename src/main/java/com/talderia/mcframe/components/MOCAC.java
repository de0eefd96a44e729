/*
 * Builds and parses the same compact Modbus-style frames as MOCA, but computes the outgoing CRC
 * before the bus number is placed in the frame. During the checksum, the third byte holds bit 3
 * set with bits 4-7 clear. Only after that is the real bus written into bits 3-7. The payload
 * builders fill a buffer, CreateFrame wraps it, and GetBusNo on the finished frame records the
 * request in lastStatus for GetAddress and UnPackFrame. Replies are measured by TakeOneFrame and
 * checked by UnPackFrame, whose outcome GetUnPackResult returns.
 */
package com.talderia.mcframe.components;

import com.talderia.mcframe.interfaces.IProtocol;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.CRC;
import com.talderia.mcframe.support.RecvResult;

import java.util.List;

/**
 * CRC按bit3固定为1计算,总线号在校验后写入的模块
 *
 */
public class MOCAC implements IProtocol
{

	/**
	 * Request fields parsed from the outgoing frame. They are read after the bus is written, so
	 * busNo holds the real bus, not the fixed bit used for the CRC.
	 */
	private class LastStatusC
	{
		public int address;  //地址
		public int fun;  //功能码
		public int busNo;  //总线号码
		public int startRegHi;  //起始寄存器
		public int startRegLow;  //起始寄存器
		
		public void SetLastStatus(byte[] frame)
		{
			this.address = frame[0] & 0xFF;
			this.fun = frame[1] & 0xFF;
			// Example: byte 0x11 gives bus 2 and register high bits 1.
			this.busNo = (frame[2] & 0xF8) >> 3;
			this.startRegHi = frame[2] & 0x07;  //起始寄存器高位在第3字节的低3位里面
			this.startRegLow = frame[3] & 0xFF;  //起始寄存器低位在第4字节,参数名称的MSB位
		}
	};
	
	private LastStatusC lastStatus = new LastStatusC();
	/**
	 * Holds Fault until UnPackFrame first overwrites it.
	 */
	private RecvResult result = RecvResult.Fault;
	
	@Override
	public int GetBusNo(byte[] frame)
	{
		this.lastStatus.SetLastStatus(frame);
		return this.lastStatus.busNo;
	}
	
	@Override
	public int GetAddress(byte[] frame) {
		// Relies on GetBusNo having already parsed the outgoing frame. The frame argument is not
		// read.
		return this.lastStatus.address;
	}

	@Override
	public int GenReadFrameData(String mParmNameMSB, String cntMSB, String fun, byte[] frameData) 
	{
		// The function code is fixed and the fun argument is unused. Five payload bytes are
		// produced, each word high byte first.
		frameData[0] = 0x03;  //功能码
		
		int word = Algorithm.StringToWord(mParmNameMSB, 2, 16); //参数名MSB
		frameData[1] = (byte) (word >> 8);
		frameData[2] = (byte) (word & 0xFF);
		
		word = Algorithm.StringToWord(cntMSB, 2, 16);
		frameData[3] = (byte) (word >> 8);
		frameData[4] = (byte) (word & 0xFF);

		return 5;
	}

	@Override
	public int GenWriteFrameData(String mParmNameMSB,
			List<String> listValue, String fun, byte[] frameData) 
	{
		frameData[0] = 0x10;  //功能码
		
		int word = Algorithm.StringToWord(mParmNameMSB, 2, 16); //参数名MSB
		frameData[1] = (byte) (word >> 8);
		frameData[2] = (byte) (word & 0xFF);
		
		// The value count passes through a byte cast and a hex string before being split into the
		// word-count bytes.
		String tmpHex = Algorithm.IntToHexString(((byte)listValue.size()));
		word = Algorithm.StringToWord(tmpHex, 2, 16);
		frameData[3] = (byte) (word >> 8);  //字长度(MSB)
		frameData[4] = (byte) (word & 0xFF); //字长度(LSB)
		
		frameData[5] = (byte) (listValue.size() * 2);  //字节数
		
		int n=0;
		for (int i=0; i<listValue.size(); i++)
		{
			word = Algorithm.StringToWord(listValue.get(i), 2, 16);
			frameData[n + 6] = (byte) (word >> 8);
			frameData[n + 7] = (byte) (word & 0xFF);
			n += 2;
		}	
		
		// Example: three values give 6 header bytes plus 6 data bytes, so the method returns 12.
		return listValue.size() * 2 + 6;
	}

	@Override
	public int GenNotifyFrameData(String mParmNameMSB, List<String> listValue, String fun, byte[] frameData) 
	{
		// No notify payload is produced, and the length returned is 0.
		return 0;
	}

	@Override
	public byte[] CreateFrame(int busNo, int address, byte[] frameData, int count) 
	{
		// count payload bytes become count+3: the address is added, payload byte 1 merges into
		// byte 2, and two CRC bytes follow.
		byte[] frame = new byte[count + 3];
		
		frame[0] = (byte)address;  //从机地址
		
		frame[1] = frameData[0];  //功能码
		
		// The low 3 bits keep the register high part, and bit 3 is forced on with bits 4-7 clear.
		// This is the value the CRC sees. Example: register high 1 gives 0x09.
		frame[2] = (byte)((frameData[1] & 0x07) | 0x08);  //固定bit3为1,其它信息
		System.arraycopy(frameData, 2, frame, 3, count - 2);
		// The CRC over count+1 bytes is taken before the bus is inserted, so the bus written next
		// does not affect it. Example: bus 2 with register high 1 sends 0x11, while the checksum
		// was computed over 0x09.
		CRC.ModbusCRC16AndAdd(frame, count + 1);
		
		//总线号
		frame[2] = (byte)((frame[2] & 0x07) | (busNo << 3));

		return frame;
	}

	@Override
	public int TakeOneFrame(int[] recvBuf, int toHandle) 
	{
		// Returns 0 until a full reply is seen. Write replies are 8 bytes and the 0x83 and 0x90
		// replies 5, both recognised at toHandle 10. Other replies are byte count plus 5,
		// recognised when toHandle equals that value rounded up past the next multiple of 10.
		// Example: byte count 4 is matched at 10.
		if (toHandle > 2)  //收到足够的头数据
		{
			//如果是设置参数的响应则直接按固定长度返回
			if (recvBuf[1] == 0x10 && toHandle == 10)  
				return 8;  //一个正常的响应只有8个字节
			
			//异常响应只有5个字节
			if ((recvBuf[1] == 0x83 || recvBuf[1] == 0x90) && toHandle == 10)
				return 5;
			
			//其它响应按长度计算
			if (toHandle == recvBuf[2] + 5 + (10 - (recvBuf[2] + 5) % 10))
				return recvBuf[2] + 5;  //返回一个数据长度
		}

		return 0;
	}

	//[0]-MSB,[1]-LSB,[2]-FUN,[3]-DATA....[YY]-CRC
	@Override
	public int[] UnPackFrame(int[] frameData, int count) 
	{
		int[] result = null;

		// Every failure path returns only the register high, register low and function of the last
		// request, so the caller can tell which read or write failed. The reason is recorded in
		// the result field.
		if (count == 0)  //超时
		{
			result = new int[3];
			result[0] = this.lastStatus.startRegHi;
			result[1] = this.lastStatus.startRegLow;
			result[2] = this.lastStatus.fun;
			
			this.result = RecvResult.TimeOut;
		}
		else
		{
			// The received CRC is checked over the bytes exactly as received, comparing the last
			// two values with a CRC of the rest.
			int crc = Algorithm.CombineTwoBytes(frameData[count - 2], frameData[count - 1]);
			int crc1 = CRC.ModbusCRC16(frameData, count - 2);
			
			MContext.Instance().GetDebugTools().Log("MOCA", "UnPackFrame", "crc:" + crc, 0);
			MContext.Instance().GetDebugTools().Log("MOCA", "UnPackFrame", "crc1:" + crc1, 0);
			
			if (crc != crc1)  //CRC 错误
			{
				result = new int[3];
				result[0] = this.lastStatus.startRegHi;
				result[1] = this.lastStatus.startRegLow;
				result[2] = this.lastStatus.fun;
				
				this.result = RecvResult.Exception;
			}
			else if (frameData[1] == 0x83)  //系统出现异常
			{
				result = new int[3];
				result[0] = this.lastStatus.startRegHi;
				result[1] = this.lastStatus.startRegLow;
				result[2] = this.lastStatus.fun;
				
				this.result = RecvResult.Error;
			}
			else if (frameData[1] == 0x90)
			{
				result = new int[3];
				result[0] = this.lastStatus.startRegHi;
				result[1] = this.lastStatus.startRegLow;
				result[2] = this.lastStatus.fun;
				
				this.result = RecvResult.Error;
			}			
			else
			{
				if (frameData[0] != this.lastStatus.address)  //地址不对应
				{
					result = new int[3];
					result[0] = this.lastStatus.startRegHi;
					result[1] = this.lastStatus.startRegLow;
					result[2] = this.lastStatus.fun;
					
					this.result = RecvResult.Error;
				}
				else if (frameData[1] != this.lastStatus.fun)  
				{
					result = new int[3];
					result[0] = this.lastStatus.startRegHi;
					result[1] = this.lastStatus.startRegLow;
					result[2] = this.lastStatus.fun;
					
					this.result = RecvResult.Error;
				}
				else
				{
					// Success drops the address, function and CRC and keeps count-4 values from
					// index 2. The result length is count-1. Example: an 8-byte write reply gives
					// 7 ints.
					result = new int[count - 1];
					result[0] = this.lastStatus.startRegHi;
					result[1] = this.lastStatus.startRegLow;
					result[2] = this.lastStatus.fun;
					System.arraycopy(frameData, 2, result, 3, count - 4);

					this.result = RecvResult.Success;
				}
			}
		}		
		
		return result;
	}

	@Override
	public RecvResult GetUnPackResult() {
		
		return this.result;
	}

}
