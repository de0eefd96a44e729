/*
 * Maps integer codes 1 to 12 to named actions and back: getValue returns an entry's code, and
 * GetActivityJumpResult turns a code into its entry.
 */
package com.talderia.lmsys;

public enum ActivityJumpResult {
	
	Setting(1),
	DeviceManage(2),
	TestAll(3),
	ResetAll(4),
	FaultReset(5),
	SoundOff(6),
	ConfirmSelf(7),
	Search(8),
	ParmsSet(9),
	Login(10),
	FireOn(11),
	FireCanel(12);
	private int value;
	ActivityJumpResult(int value) {
		this.value=value;
	}
	public int getValue(){
		return this.value;
	}
	public static ActivityJumpResult GetActivityJumpResult(int i) { 
		switch (i) { 
		case 1:
			return Setting; 
		case 2:
			return DeviceManage; 
		case 3:
			return TestAll; 
		case 4:
			return ResetAll; 
		case 5:
			return FaultReset; 
		case 6:
			return SoundOff; 
		case 7:
			return ConfirmSelf; 
		case 8:
			return Search; 
		case 9:
			return ParmsSet; 
		case 10:
			return Login; 
		case 11:
			return FireOn; 
		case 12:
			return FireCanel; 
		// Any code outside 1 to 12, such as 0 or a negative, yields null, so callers must check
		// the result.
		default: 
			return null; 
		} 
	} 
}
