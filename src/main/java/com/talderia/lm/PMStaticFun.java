/*
 * Static helpers for PM pages. They read the voltage and current format strings and the channel
 * display names from system config, and map channel numbers to input parameter names. They also
 * build a channel's name, rated value and limit strings from a LoopCard's parameter map.
 */
package com.talderia.lm;

import com.talderia.mcframe.MCFacade;

/**
 * @ClassName: PMStaticFun
 * @Description: PM页面的公用函数
 */
public class PMStaticFun {
	public static String uFormat;
	public static String iFormat;
	/**
	 * 电压精度
	 * @return
	 */
	public static String getuFormat() {
		return MCFacade.Instance().GetSysCfgNode("voltage");
	}
	/**
	 * 电流精度
	 * @return
	 */
	public static String getiFormat() {
		return MCFacade.Instance().GetSysCfgNode("current");
	}
	
	/**
	 * Channel kinds without a case get an empty string.
	 */
	public static String GetCHName(CHName chName){
		String name ="";
		switch (chName) {
		case TEMPERATURE:
			name = MCFacade.Instance().GetSysCfgNode("TEMPERATURE");
			break;
		case LEAKAGE:
			name = MCFacade.Instance().GetSysCfgNode("LEAKAGE");
			break;
		case CLOSE:
			name = MCFacade.Instance().GetSysCfgNode("CLOSE");
			break;
		default:
			break;
		}
		return name;
	}
	
	public static String GetInputName(int chNo){
		String inputName = "";
		// Channel numbers 1 to 12 map to fixed input names; any other number returns an empty
		// string.
		switch (chNo) {
		case 1:
			inputName = "ADD_UA1_INPUT";
			break;
		case 2:
			inputName = "ADD_UB1_INPUT";
			break;
		case 3:
			inputName = "ADD_UC1_INPUT";
			break;
		case 4:
			inputName = "ADD_UA2_INPUT";
			break;
		case 5:
			inputName = "ADD_UB2_INPUT";
			break;
		case 6:
			inputName = "ADD_UC2_INPUT";
			break;
		case 7:
			inputName = "ADD_IA_INPUT";
			break;
		case 8:
			inputName = "ADD_IB_INPUT";
			break;
		case 9:
			inputName = "ADD_IC_INPUT";
			break;
		case 10:
			inputName = "ADD_IA1_INPUT";
			break;
		case 11:
			inputName = "ADD_IB1_INPUT";
			break;
		case 12:
			inputName = "ADD_IC1_INPUT";
			break;
		default:
			break;
		}
		return inputName;
	}
	
	/**
	 * 
	 * @param chName 通道名
	 * @param busNo 总线号 
	 * @param address PM地址 
	 * @return String[4]：[0]:通道名,[1]:额定值,[2]:上限，[3]:下限
	 */
	public static String[] GetCHAttr(CHName chName,int busNo,int address,int ct){
		// Entries 1 to 3 are filled only when the unit matches one of the checked units, so CLOSE,
		// whose unit is empty, leaves them null.
		String[] ret = new String[4];
		String sName ="";
		String unit = "";
		float ratedVal=0;
		float upperLimit=0;
		float lowerLimit=0;
		float udiv = 1;
		LoopCard lp=(LoopCard)MCFacade.Instance().GetDevice(busNo, busNo);
		switch (chName) {
		case TEMPERATURE:
			udiv=10;
			sName = GetCHName(chName);
			// The key is 20736+(address-1)*10, and the value is divided by the float udiv. For
			// example, address 3 reads key "20756", and a raw value of 253 becomes 25.3.
			ratedVal = lp.getMapParms().get(Integer.toString(20736+(address-1)*10))/ udiv;
			unit = "℃";
			break;
		case LEAKAGE:
			udiv = 10; 
			sName = GetCHName(chName);
			ratedVal = lp.getMapParms().get(Integer.toString(20736+(address-1)*10))/ udiv;
			unit = "mA";
			break;     
		case CLOSE:
			sName = GetCHName(chName);
			ratedVal = 0;
			upperLimit = 0;
			lowerLimit = 0;
			unit = "";
			break;
		default:
			break;
		}
		if(unit == "V") {
			ret[1] = Float.toString(ratedVal) +unit;
			ret[2] = Float.toString(upperLimit)+unit;
			ret[3] = Float.toString(lowerLimit)+unit;
		}
		else if(unit == "A") { 
			ret[1] = Float.toString(ratedVal) +unit;
			ret[2] = Float.toString(upperLimit)+unit;
			ret[3] = Float.toString(lowerLimit)+unit;
		}
		else if(unit == "mA") { 
			ret[1] = Float.toString(ratedVal) +unit;
			ret[2] = Float.toString(upperLimit)+unit;
			ret[3] = Float.toString(lowerLimit)+unit;
		}
		else if(unit == "℃") { 
			ret[1] = Float.toString(ratedVal) +unit;
			ret[2] = Float.toString(upperLimit)+unit;
			ret[3] = Float.toString(lowerLimit)+unit;
		}
		ret[0] = sName;
		return ret;
	}
}
