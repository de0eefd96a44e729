/*
 * Holds the state of one monitored node: its identity, counters and a map of channel attributes
 * keyed by channel number. SetStateAnalysis is the main entry point. It reads the node's alarm and
 * fault words from a register map and uses them to update lmStat, each channel's CHStat and the
 * offline status. It records exception events through Save and ExceptionEvents, and it sets
 * stateChange when something changed. The counters alarmcount, faultcount and disconnectcount
 * carry information from one poll to the next, and ResetFaultCount clears them.
 */
package com.talderia.lm;

import android.annotation.SuppressLint;
import android.util.Log;

import com.talderia.lm.entities.ExceptionEvents;
import com.talderia.lm.entities.Linkage;
import com.talderia.lmsys.MainActivity;
import com.talderia.mcframe.MCFacade;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttTopic;

public class DeviceNode {
    private int uiPosition;    private int groupNo;
    private int deviceNo;
    private int errorCount;
    private String groupDesc = "";
    private String deviceDesc = "";
    /**
     * Starts at -1, so the first poll counts as a change unless the alarm word itself is -1.
     */
    private int lastStatus = -1;
    private int lastFaultStatus = -1;
    private int macAddr = 0;
    private int busNo;
    private int address;
    private String type;
    private int typeID;
    public int version;
    private boolean disconnect;
    private boolean closing;
    private boolean linkageOn;
    public LMStat lmStat = LMStat.NORMAL;
    private Linkage linkage;
    private String position = "";
    private int index = 1;
    private int state = 0;
    private int disconnectcount = 0;
    private long faultHappenTime = 0;
    public boolean hasfault = false;
    public boolean hasalarm = false;
    public boolean offline = false;
    public String offlineTime;
    public String shieldTime;
    private FDMStat fdmStat = FDMStat.NORMAL;
    private boolean fireon = false;
    public int fireCount = 0;
    public int alarmcount = 0;
    public int faultcount = 0;
    @SuppressLint("UseSparseArrays")
    protected Map<Integer, CHAttr> mapCHAttr = new HashMap<Integer, CHAttr>();
    public boolean disconnectDraw = false;

    public Map<Integer, CHAttr> getCHAttr() {
        return mapCHAttr;
    }

    public int getUiPosition() {
        return uiPosition;
    }

    public void setUiPosition(int uiPosition) {
        this.uiPosition = uiPosition;
    }

    public int getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(int groupNo) {
        this.groupNo = groupNo;
    }

    public int getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(int deviceNo) {
        this.deviceNo = deviceNo;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public String getGroupDesc() {
        return groupDesc;
    }

    public void setGroupDesc(String groupDesc) {
        this.groupDesc = groupDesc;
    }

    public String getDeviceDesc() {
        return deviceDesc;
    }

    public void setDeviceDesc(String deviceDesc) {
        this.deviceDesc = deviceDesc;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(int lastStatus) {
        this.lastStatus = lastStatus;
    }

    public int getLastFaultStatus() {
        return lastFaultStatus;
    }

    public void setLastFaultStatus(int lastFaultStatus) {
        this.lastFaultStatus = lastFaultStatus;
    }

    public int getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(int macAddr) {
        this.macAddr = macAddr;
    }

    public Linkage getLinkage() {
        return linkage;
    }

    public void setLinkage(Linkage linkage) {
        this.linkage = linkage;
    }

    public MqttTopic mtUpdate;

    public void setFireOn(boolean fireon) {
        this.fireon = fireon;
    }

    public boolean isFireOn() {
        return this.fireon;
    }

    public boolean isClosing() {
        return closing;
    }

    public boolean isLinkageOn() {
        return linkageOn;
    }

    public void SetLinkageOn(boolean linkageOn) {
        this.linkageOn = linkageOn;
    }

    public void setClosing(boolean closing) {
        this.closing = closing;
    }

    public int getTypeID() {
        return typeID;
    }

    public void setTypeID(int typeID) {
        this.typeID = typeID;
    }

    public boolean isDisconnect() {
        return disconnect;
    }

    public void setDisconnect(boolean b) {
        this.disconnect = b;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getBusNo() {
        return busNo;
    }

    public void setBusNo(int busNo) {
        this.busNo = busNo;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public FDMStat getFdmStat() {
        return fdmStat;
    }

    public void setFdmStat(FDMStat fdmStat) {
        this.fdmStat = fdmStat;
    }

    /**
     * Copies the keys into an array first, then sets every channel back to NORMAL.
     */
    public void ResetChAttrState() {
        Object[] keys = this.getCHAttr().keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            // 通道状态置为正常
            this.getCHAttr().get(keys[i]).chStat = CHStat.NORMAL;
        }
    }

    /**
     * After this reset, a new alarm or fault again needs two processed polls before any channel is
     * marked.
     */
    public void ResetFaultCount() {
        this.disconnectcount = 0;
        this.alarmcount = 0;
        this.faultcount = 0;
    }

    /**
     * ALARM maps to 3, BREAK and SHORT both map to 1, NORMAL maps to 0, and any other state maps
     * to -1. A channel number missing from the map throws NullPointerException.
     */
    public byte GetOPTState(int optNum) {
        return (byte) (this.getCHAttr().get(optNum).chStat == CHStat.ALARM ? 3
                : (this.getCHAttr().get(optNum).chStat == CHStat.BREAK ? 1
                : (this.getCHAttr().get(optNum).chStat == CHStat.NORMAL ? 0
                : (this.getCHAttr().get(optNum).chStat == CHStat.SHORT ? 1 : -1))));
    }

    /**
     * LEAKAGE gives 1 and TEMPERATURE gives 2; every other type gives 3. Any exception, including
     * one from a missing channel, gives -1.
     */
    public byte GetOPTType(int optNum) {
        int t;
        try {
            t = (this.getCHAttr().get(optNum).chType == CHType.LEAKAGE ? 1
                    : (this.getCHAttr().get(optNum).chType == CHType.TEMPERATURE ? 2 : 3));
        } catch (Exception e) {
            t = -1;
        }

        return (byte) t;
    }

    /**
     * Each of these arrays has ten slots, one per channel index.
     */
    public float[] optValues = new float[10];
    public byte[] optstates = new byte[10];
    public int[] optMax = new int[10];
    public byte[] optType = new byte[10];
    public int[] tr = new int[10];
    public byte[] optFunction = new byte[10];
    public boolean dataChange = false;
    public boolean stateChange = true;
    // 数据或状态变化
    public boolean shield = false;
    public boolean readMax = true;
    public boolean typeSend = true;

    public String shadowname = "";
    public String optSet = "";

    public void SetStateAnalysis(Map<String, Integer> mapParms) {
        // 设备状态分析
        int alarmstate = mapParms.get(String.valueOf((address - 1) * 3 + 19970));

        // Joins the two fault words into one value that holds two bits per channel: channel i+1
        // uses bits 2i and 2i+1.
        int faultstate = mapParms.get(String.valueOf((address - 1) * 3 + 19969)) << 16;
        faultstate += mapParms.get(String.valueOf((address - 1) * 3 + 19968));
        // The poll is processed only if a word differs from the stored last values, the disconnect
        // bit is set, or a counter sits at 1. This method never stores the new words as lastStatus
        // or lastFaultStatus.
        if (lastStatus != alarmstate || (alarmstate & 0x8000) == 0x8000 || alarmcount == 1 || faultcount == 1
                || lastFaultStatus != faultstate) {
            state = alarmstate;
            // Bit 15 of the alarm word marks the node as unreachable. Each poll with that bit set
            // adds one to disconnectcount.
            disconnect = (state & 0x8000) == 0x8000;
            if (disconnect) {
                this.disconnectcount++;
            } else {
                if (offline)
                    stateChange = true;
                offline = false;
                this.disconnectcount = 0;

                // The low 10 bits are the channel alarm bits. On the first processed poll
                // alarmcount only goes from 0 to 1, so channels are marked from the next processed
                // poll on.
                if ((alarmstate & 1023) > 0) {
                    if (lmStat != LMStat.ALARM) {
                        lmStat = LMStat.ALARM;
                    }

                    if (alarmcount >= 1) {
                        Log.i("alarmcount", String.valueOf(alarmcount));
                        stateChange = true;
                        Object[] keys = this.getCHAttr().keySet().toArray();
                        for (int i = 0; i < keys.length; i++) {
                            // 通道号对应的告警位
                            int alarmTemp = 1 << (Integer) keys[i] - 1;
                            if ((alarmstate & alarmTemp) != 0) {
                                CHAttr chAttr = this.getCHAttr().get(keys[i]);
                                // While the node is shielded no new alarm is recorded. A channel
                                // that is already in ALARM is not saved again.
                                if (chAttr.chStat != CHStat.ALARM && this.shield == false) {
                                    Log.i("chStat", "ALARM");
                                    chAttr.chStat = CHStat.ALARM; // 通道状态置为告警
                                    chAttr.happenTime = dateFormatyd.format(MainActivity.date);
                                    this.getCHAttr().put((Integer) keys[i], chAttr);
                                    // 保存异常事件,这里需要把通道结果保存
                                    int chno = chAttr.chNo;
                                    CHStat status = chAttr.chStat;
                                    // Ten measurement registers per node. For channel 3 at address
                                    // 2 the key is 3 + 10 + 20736 - 1 = 20748.
                                    String valueKey = String.valueOf((Integer) keys[i] + (address - 1) * 10 + 20736 - 1);
                                    Save(chno, status, mapParms.get(valueKey), 0);
                                }
                            }
                        }
                        alarmcount++;
                    } else
                        alarmcount++;

                }
                // Any nonzero fault word counts as a fault. lmStat only moves from NORMAL to
                // FAULT, so ALARM stays in place.
                if (mapParms.get(String.valueOf((address - 1) * 3 + 19969)) != 0
                        || mapParms.get(String.valueOf((address - 1) * 3 + 19968)) != 0) {
                    if (lmStat == LMStat.NORMAL && this.shield == false) {
                        lmStat = LMStat.FAULT;
                    }

                    // Channel states are set only when faultcount is exactly 1, which is the
                    // second processed poll with fault bits. Later polls only increase the count.
                    if (faultcount == 1) {
                        stateChange = true;
                        for (int i = 0; i < 10; i++) {
                            CHAttr chAttr = this.getCHAttr().get(i + 1);
                            // 1 means a broken wire, 2 a short, 0 clear, and 3 is ignored. For
                            // faultstate 0x24: channel 2 gets (36>>2)&3 = 1, a break, and channel
                            // 3 gets (36>>4)&3 = 2, a short.
                            int t = (faultstate >> i * 2) & 0x3;
                            if (t == 1) {
                                if (chAttr.chStat == CHStat.NORMAL && this.shield == false) {
                                    chAttr.chStat = CHStat.BREAK; // 通道状态置为断线
                                    Save(chAttr.chNo, chAttr.chStat, 0, 0);
                                    chAttr.happenTime = dateFormatyd.format(MainActivity.date);
                                }
                            } else if (t == 2) {
                                if (chAttr.chStat == CHStat.NORMAL && this.shield == false) {
                                    chAttr.chStat = CHStat.SHORT; // 通道状态置为短路
                                    Save(chAttr.chNo, chAttr.chStat, 0, 0);
                                    chAttr.happenTime = dateFormatyd.format(MainActivity.date);
                                }
                            } else if (t == 0) {
                                // A clear fault pair returns the channel to NORMAL, but a channel
                                // in ALARM keeps its alarm.
                                if (chAttr.chStat != CHStat.ALARM) {
                                    chAttr.chStat = CHStat.NORMAL;// 通道状态置为正常
                                }
                            }
                            this.getCHAttr().put(i + 1, chAttr);
                        }

                        faultcount++;

                    } else
                        faultcount++;

                } else {
                    // With no fault bits, the node leaves FAULT, faultcount goes back to 0 and
                    // non-alarm channels become NORMAL.
                    if (lmStat == LMStat.FAULT) {
                        lmStat = LMStat.NORMAL;
                        stateChange = true;
                    }
                    for (int i = 0; i < 10; i++) {
                        CHAttr chAttr = this.getCHAttr().get(i + 1);
                        if (chAttr.chStat != CHStat.ALARM) {
                            chAttr.chStat = CHStat.NORMAL;// 通道状态置为正常
                            this.getCHAttr().put(i + 1, chAttr);
                        }
                    }
                    faultcount = 0;
                }
            }
            // The node goes offline only when disconnectcount is exactly equal to the configured
            // nodeFaultTestCnt. That value is read and parsed on every poll, so a non-numeric
            // value throws NumberFormatException.
            if (this.disconnectcount == Integer
                    .parseInt(MCFacade.Instance().GetSysCfgAttr("nodeFaultTestCnt", "value"))
                    && (this.shield == false)) {
                // The offline event is saved only on the change from online to offline, not on
                // every poll while the node stays offline.
                if (!offline) {
                    stateChange = true;
                    offline = true;
                    offlineTime = dateFormatyd.format(MainActivity.date);
                    ExceptionEvents ee = new ExceptionEvents();
                    ee.setUiposition(uiPosition);
                    ee.setMac(getMacAddr());
                    ee.setBusNo(this.getBusNo());
                    ee.setAddress(this.getAddress());
                    ee.setInstallPosition(this.getPosition());
                    ee.setTypeID(this.getTypeID());
                    ee.setExceptionType("故障");
                    ee.setExceptionContent("断路故障");
                    ee.setHappenTime(MainActivity.date);
                    ee.SaveException();
                }
                disconnect = true;
                // Setting lastStatus to -1 makes the next poll pass the change test again.
                this.lastStatus = -1;
            }
            // after the configured number of disconnected polls the node is
            // considered offline, otherwise disconnect->false
            else if (this.disconnectcount > Integer
                    .parseInt(MCFacade.Instance().GetSysCfgAttr("nodeFaultTestCnt", "value")))
                disconnect = true;
            else
                disconnect = false;
        }
    }

    /**
     * Copies the node's identity, the measured value and the time into a new exception event. Type
     * and content text are set only for ALARM, BREAK and SHORT; any other status saves the event
     * without them.
     */
    private void Save(int chno, CHStat status, int alarmMeasValue, int rightRes) {
        // 保存异常事件
        ExceptionEvents ee = new ExceptionEvents();
        ee.setBusNo(busNo);
        ee.setMac(this.getMacAddr());
        ee.setAddress(this.address);
        ee.setInstallPosition(this.getPosition());
        ee.setUiposition(uiPosition);
        ee.setMeasValue(alarmMeasValue);
        ee.setTypeID(this.getTypeID());
        ee.setHappenTime(MainActivity.date);
        if (status == CHStat.ALARM) {
            ee.setExceptionType("报警");
            ee.setExceptionContent("通道:" + chno + "测量值报警");
        } else if (status == CHStat.BREAK) {
            ee.setExceptionType("故障");
            ee.setExceptionContent("通道:" + chno + "接线断路");
        } else if (status == CHStat.SHORT) {
            ee.setExceptionType("故障");
            ee.setExceptionContent("通道:" + chno + "接线短路");
        }
        ee.SaveException();
    }

    /**
     * Formats MainActivity.date to the minute for happenTime and offlineTime.
     */
    private SimpleDateFormat dateFormatyd = new SimpleDateFormat("yyyy-MM-dd HH:mm");

}
