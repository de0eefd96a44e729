/*
 * Unit contract: overall LMStat, integer-keyed CHAttr map, alarm and buzzer permissions, and
 * operations that each take a readAlone flag.
 */
package com.talderia.lm;

import java.util.Map;

public interface IPM {
	 LMStat getPMStat();
    Map<Integer, CHAttr> getCHAttr();

	 boolean isAlarmAllowed();

	 boolean isBuzzerAllowed();

	void SyncParms(boolean readAlone);

	void SetCT(boolean readAlone);

void ResetFault(boolean readAlone);

	void ReadAlarmRange(boolean readAlone);

	void ReadCT(boolean readAlone);



}
