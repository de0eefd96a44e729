/*
 * Holds one process-wide Android Handler in a static field, null until assigned.
 */
package com.talderia.lmsys;

import android.os.Handler;

public class APPHandler {
	
     public static Handler handler=null;
     
}
