/*
 * Keeps devices keyed by bus number and address in a synchronized, insertion-ordered map, along
 * with a device count for each bus and a list snapshot of the map that RefreshDevPool rebuilds.
 * Lookups by bus and address, or by key, go to the map. GetDevByList indexes the snapshot and
 * blocks while a refresh is running, until RefreshDevPool's notifyAll wakes it. Bus numbers start
 * at 1, since counts are stored at index busNo - 1.
 */
package com.talderia.mcframe.lib;

import android.annotation.SuppressLint;

import com.talderia.mcframe.device.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备池
 *
 */
@SuppressLint("UseSparseArrays")
public class DevPool
{
    /**
     * Keys are (busNo - 1) * 128 + address; the map wraps a LinkedHashMap, so iteration follows
     * insertion order.
     */
    private Map<Integer, Device> mapDevices;//所有设备哈希表
    /**
     * Index busNo - 1 holds that bus's count, changed by AddDev and RemoveDev.
     */
    private List<Integer> listDevNumEachBus;//每一路节点数
    /**
     * Set while RefreshDevPool rebuilds listDevices; GetDevByList waits on lockList while it is
     * true.
     */
    private boolean isRefresh;//刷新设备池标志位
    private Object lockList=new Object();
    /**
     * Snapshot of the map's values used for index-based round-robin access; it changes only in
     * RefreshDevPool.
     */
    private List<Device> listDevices;

    public DevPool(int busAmount, int devAmount)
    {
        InitPool(busAmount, devAmount);
        listDevices=new ArrayList<Device>();
    }

    @SuppressLint("UseSparseArrays")
    public void ResetDevPool(int busAmount, int devAmount)
    {
        mapDevices = null;
        listDevNumEachBus = null;
        InitPool(busAmount, devAmount);
    }

    public void AddDev(int busNo, int address,Device dev)
    {
        dev.setBusNo(busNo);
        dev.setAddress(address);
        // Example: bus 2, address 5 gives 1 * 128 + 5 = 133; bus 1, address 5 gives 5.
        int devSN = (busNo - 1) * 128 + address;//唯一标识
        mapDevices.put(devSN, dev);
        DevNumPlus(busNo);
    }

    public void RemoveDev(int busNo, int address)
    {
        int devSN = (busNo - 1) * 128 + address;//唯一标识
        mapDevices.remove(devSN);
        DevNumSub(busNo);
    }

    public void RemoveAll()
    {
        mapDevices.clear();
    }

    public Device GetDev(int busNo, int address)
    {
        Device dev=null;
        int devSN = (busNo - 1) * 128 + address;
        try{
            dev= mapDevices.get(devSN);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return dev;
    }

    public Device GetDevBySN(int devSN)
    {
        Device dev=null;
        try{
            dev= mapDevices.get(devSN);
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return dev;
    }

    public int DevNum(int busNo)
    {
        // A busNo below 1 or above the bus count given to InitPool throws
        // IndexOutOfBoundsException.
        return listDevNumEachBus.get(busNo - 1);
    }

    public int DevNum()
    {
        return mapDevices.size();
    }

    public Device GetDevByList(int index){

        Device dev=null;

        //如果设备池需要更新，则等待更新
        synchronized (lockList) {
            if(isRefresh){
                try {
                    lockList.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt while waiting yields null instead of a device.
                    return dev;
                }
            }
        }
        // Returns null for a negative or out-of-range index, including an empty snapshot;
        // MCMonitor uses this null to wrap its index back to 0.
        if(index>=0 && index<listDevices.size() && listDevices.size()!=0){
            dev=listDevices.get(index);
        }
        return dev;
    }

    //从mapDevice刷新设备到listDevices
    public void RefreshDevPool(){
        isRefresh=true;
        listDevices.clear();
        final Iterator<Map.Entry<Integer, Device>> iterator = mapDevices.entrySet().iterator();
        listDevices=new ArrayList<Device>();
        while(iterator.hasNext()){
            listDevices.add(iterator.next().getValue());
        }
        // Clearing the flag and calling notifyAll under lockList wakes every GetDevByList caller
        // that blocked during the rebuild.
        synchronized(lockList) {
            isRefresh=false;
            lockList.notifyAll();
        }
    }

    private void InitPool(int busAmount,int devAmount)
    {
        // Initial capacity is busAmount * devAmount; for example, 2 buses of 64 devices reserve
        // 128 entries.
        mapDevices = Collections.synchronizedMap(new LinkedHashMap<Integer, Device>(busAmount*devAmount));
        listDevNumEachBus = new ArrayList<Integer>(busAmount);
        for (int i = 0; i < busAmount; i++)
        {
            // Each bus starts at zero so DevNumPlus and DevNumSub can read and write its count by
            // index.
            listDevNumEachBus.add(0);
        }
    }

    //总线节点数加1
    private void DevNumPlus(int busNo)
    {
        listDevNumEachBus.set(busNo-1,listDevNumEachBus.get(busNo - 1) + 1);
    }

    //总线节点数减1
    private void DevNumSub(int busNo)
    {
        listDevNumEachBus.set(busNo-1,listDevNumEachBus.get(busNo - 1) - 1);
    }
}
