/*
 * Converts digit strings into bytes and 16-bit words in a given radix, formats bytes and words as
 * uppercase hex, joins bytes into ints and throttles clicks. The parsers left-pad short input with
 * '0' and then read pairs of characters. The hex formatters take each byte apart into nibbles.
 * isFastDoubleClick keeps the last accepted click time in a static field that every caller shares.
 */
package com.talderia.mcframe.support;

import com.talderia.mcframe.lib.MContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Algorithm {
    public static List<Byte> StringToList(String text, int align, int frombase){
        int strLen = text.length();
        int strAlign = align * 2;
        // strRem is the number of characters needed to reach the next multiple of 2*align, and the
        // outer modulo turns an exact multiple into 0. For example, "ABC" with align 1 gives
        // strRem 1, so the text becomes "0ABC" and yields two bytes, 0x0A and 0xBC.
        int strRem = (strAlign - strLen % strAlign) % strAlign;
        int len;
        List<Byte> listByte;
        if(strRem > 0) {
            len = (strLen + strRem) / 2;
            listByte = new ArrayList<>(len);
            text = padLeft(text,strLen + strRem);
        }
        else {
            len = strLen / 2;
            listByte = new ArrayList<>(len);
        }
        MContext.Instance().GetDebugTools().Log("Algorithm","StringToList",text,1);
        for (int i = 0, j = 0; i < len; i++, j += 2) {
            // Each character pair is parsed in frombase and narrowed to a byte, so "FF" in base 16
            // is stored as -1.
            listByte.add((byte) Integer.parseInt(text.substring(j, j + 2), frombase));
        }
        return listByte;
    }
    public static int StringToWord(String text,int align, int frombase){
        int strLen = text.length();
        int strAlign = align * 2;
        int strRem = (strAlign - strLen % strAlign) % strAlign;
        if(strRem > 0){
            // This pads to exactly strAlign, and only the first four characters are read below.
            // With align 2, "1A" becomes "001A", which gives hi 0x00, lo 0x1A and the result 26.
            text = padLeft(text,strAlign);
        }
        MContext.Instance().GetDebugTools().Log("Algorithm","StringToList",text,1);
        //todo 是否需要插值？如原始字符串是啥情况
        byte  hi = (byte)Integer.parseInt(text.substring(0,2),frombase);
        byte  lo = (byte)Integer.parseInt(text.substring(2,4),frombase);
        // Masking undoes the sign extension of the bytes, which keeps the result in 0..65535.
        return  ((hi & 0xff) << 8) | (lo & 0xff);
    }
    public static String WordToHexString(int val)
    {
        byte  hi = (byte)((val &0xff00)>>8);
        byte lo =(byte) (val & 0xff);
        String shi = IntToHexString(hi);
        String slo = IntToHexString(lo);
        return  shi + slo ;
    }
    public static String IntToHexString(int val)
    {
        // Only the low 8 bits are used, so 10 gives "0A" and 255 gives "FF".
        byte hi = (byte)((val &0xf0)>>4);
        byte lo = (byte) (val&0x0f);
        return  String.valueOf(HexString(hi)) + HexString(lo);

    }
    public static int CombineTwoBytes(int b1,int b2)
    {
        // For example, b1=1 and b2=2 give 258; the inputs are not masked.
        return (b1 << 8) + b2;
    }
    public static int CombineFourBytes(int b1,int b2,int b3,int b4)
    {
        return (b1<<24)+(b2<<16)+(b3<<8)+b4;
    }
    public List<Integer> ByteToUnSignedInt(List<Byte> listByte){
        List<Integer> listInt = new ArrayList<>();
        for(int i=0; i<listByte.size(); i++){
            // The 0xff mask maps signed bytes back to 0..255, so -1 becomes 255.
            listInt.add(listByte.get(i)&0xff);
        }
        return listInt;
    }
    private static  String padLeft(String src, int len) {
        byte[] dest = new byte[len];
        byte[] source = src.getBytes();
        byte pad = (byte) '0';
        Arrays.fill(dest,pad);
        int offset = len - source.length;   // 计算要填充的长度
        // A source longer than len comes back unchanged rather than truncated.
        if (offset < 0) { return src;  }
        System.arraycopy(source, 0, dest, offset, source.length);
        return new String(dest);
    }
    private static String HexString(byte b){
        String sb = null;
        // Any value outside 0..15 leaves sb null; IntToHexString masks nibbles first, so only
        // 0..15 arrive from there.
        switch(b){
            case 0:sb ="0";break;
            case 1:sb ="1";break;
            case 2:sb ="2";break;
            case 3:sb ="3";break;
            case 4:sb ="4";break;
            case 5:sb ="5";break;
            case 6:sb ="6";break;
            case 7:sb ="7";break;
            case 8:sb ="8";break;
            case 9:sb ="9";break;
            case 10:sb ="A";break;
            case 11:sb ="B";break;
            case 12:sb ="C";break;
            case 13:sb ="D";break;
            case 14:sb ="E";break;
            case 15:sb ="F";break;
        }
        return sb;
    }
    private static long lastClickTime;
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A click within 1000 ms of the last accepted one is rejected without updating
        // lastClickTime, so the window is measured from the accepted click. A zero or negative gap
        // counts as a fresh click.
        if (timeD  < 1000 && (timeD > 0)) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
