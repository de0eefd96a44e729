/*
 * Maps device parameter names to register addresses and writes register values from a received
 * byte frame into a name-to-value map. ListToMapParms seeds each name with 0 and ReloadMapHexIndex
 * builds an address-to-name index from each name's "hex" config attribute; both must run before
 * DataToParmsNew, which updates only names already present.
 */
package com.talderia.mcframe.support;

import com.talderia.mcframe.interfaces.IConfigure;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 设备支持类
 * Device 设备类
 */
public class DeviceSupport {
	
    /**
     * 重载HEX索引MAP，参数名称和地址值
     * @param parms
     * @param cfg 传入的配置文件对象
     * @return mapHexIndex.key 为int类型的地址值，mapHexIndex.value为String类型的参数名称
     */
    public static Map<Integer,String> ReloadMapHexIndex(List<String> parms, IConfigure cfg ){
    	int nHex;
        Map<Integer,String> MapHexIndex = new HashMap<Integer,String>(); 

        for (int i = 0; i < parms.size(); i++){
        	nHex = Algorithm.StringToWord(cfg.GetNodeAttr(parms.get(i),"hex"), 2, 16);
            // If two parameters share an address, the later one replaces the earlier.
            MapHexIndex.put(nHex, parms.get(i));
        }

        return MapHexIndex;
    }
    
    /**
     * 将数据写入，外部传入的参数列表中，参数名称和数据列表
     * @param data
     * @param parms mapParms.key String类型的key为参数名称，mapParms.value为Integer类型的参数值

     */
    public static void DataToParmsNew(int[] data, Map<String, Integer> parms,Map<Integer, String> MapHexIndex) {
        int startReg;
        String parmName;
        int tmp;
        int j = 0;
        // Frames shorter than 5 bytes leave parms untouched.
        if (data.length < 5) {
            return;
        }
        startReg = Algorithm.CombineTwoBytes(data[0], data[1]);
        // Register j takes bytes 5+2j and 6+2j; e.g. count 3 reads pairs 5-6, 7-8 and 9-10 for
        // startReg, startReg+1 and startReg+2, and a short frame stops at its last complete pair.
        for (int i = 0 ; i < Algorithm.CombineTwoBytes(data[3], data[4]) * 2 && i + 6 < data.length;i += 2)
        {
            tmp = startReg + j;
            parmName = null;

            if (MapHexIndex.containsKey(tmp))
            {
                parmName = MapHexIndex.get(tmp);
            }

            // Addresses with no indexed name, or names not seeded in parms, are skipped.
            if (parms.containsKey(parmName))
            {
                parms.put(parmName, Algorithm.CombineTwoBytes(data[i+5], data[i+6]));
            }

            j++;
        }
    }
    public static void DataToParms(String nodeName, int[] data, Map<String, Integer> parms) {
    	
    }
    public static Map<String, Integer> ListToMapParms(List<String> devParms) {
		Map<String,Integer> mapParms = new HashMap<String,Integer>();
		
    	Iterator<String> it = devParms.iterator();
    	while (it.hasNext()) {
    		// Duplicate names collapse into one key.
    		mapParms.put(it.next().toString(), 0);
    	}
    	
    	return mapParms;
	}
}
