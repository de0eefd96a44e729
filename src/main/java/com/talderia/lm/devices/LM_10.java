/*
 * Sets up a device node with ten channels, numbered 1 to 10, that all start alike: CLOSE name and
 * type, NORMAL status, and 0 as the last argument.
 */
package com.talderia.lm.devices;

import com.talderia.lm.CHAttr;
import com.talderia.lm.CHName;
import com.talderia.lm.CHStat;
import com.talderia.lm.CHType;
import com.talderia.lm.DeviceNode;

public class LM_10 extends DeviceNode{
	public LM_10(){
		// Only the first argument differs across these ten calls, running from 1 to 10.
		CHAttr chAttr1=new CHAttr(1, CHName.CLOSE, CHType.CLOSE, CHStat.NORMAL,0);
		CHAttr chAttr2=new CHAttr(2, CHName.CLOSE, CHType.CLOSE, CHStat.NORMAL,0);
		CHAttr chAttr3=new CHAttr(3, CHName.CLOSE, CHType.CLOSE, CHStat.NORMAL,0);
		CHAttr chAttr4=new CHAttr(4, CHName.CLOSE, CHType.CLOSE, CHStat.NORMAL,0);
		CHAttr chAttr5=new CHAttr(5, CHName.CLOSE, CHType.CLOSE, CHStat.NORMAL,0);
		CHAttr chAttr6=new CHAttr(6, CHName.CLOSE, CHType.CLOSE, CHStat.NORMAL,0);
		CHAttr chAttr7=new CHAttr(7, CHName.CLOSE, CHType.CLOSE, CHStat.NORMAL,0);
		CHAttr chAttr8=new CHAttr(8, CHName.CLOSE, CHType.CLOSE, CHStat.NORMAL,0);
		CHAttr chAttr9=new CHAttr(9, CHName.CLOSE, CHType.CLOSE, CHStat.NORMAL,0);
		CHAttr chAttr10=new CHAttr(10, CHName.CLOSE, CHType.CLOSE, CHStat.NORMAL,0);	
		// Each key equals the first argument given to that channel's constructor, so a lookup by
		// channel number 1 to 10 finds the matching object.
		this.getCHAttr().put(1, chAttr1);
		this.getCHAttr().put(2, chAttr2);
		this.getCHAttr().put(3, chAttr3);
		this.getCHAttr().put(4, chAttr4);
		this.getCHAttr().put(5, chAttr5);
		this.getCHAttr().put(6, chAttr6);
		this.getCHAttr().put(7, chAttr7);
		this.getCHAttr().put(8, chAttr8);
		this.getCHAttr().put(9, chAttr9);
		this.getCHAttr().put(10, chAttr10);
		
	}

}
