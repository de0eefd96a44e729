/*
 * Filters Android info-level logging by an on/off switch and a minimum level, both set through
 * SetDebug; debugEN starts false, so every Log call prints nothing until SetDebug(true, lv) runs.
 */
package com.talderia.mcframe.support;

import android.util.Log;

public class DebugTools {
    private boolean debugEN;
    private int     debugLevel;
    public void SetDebug(boolean en,int lv)
    {
        debugEN = en;
        debugLevel = lv;
    }
    public boolean DebugEN(){
        return debugEN;
    }
    public void Log(String module,String function,String action,int lv)
    {
        if(debugEN && (lv >= debugLevel))
            Log.i(module,function +" "+action);
    }
    public void Log(String module,String function,String action,int cnt,int lv)
    {
        if(debugEN && (lv >= debugLevel))
            Log.i(module,function +" " + action + " " + cnt);
    }
}
