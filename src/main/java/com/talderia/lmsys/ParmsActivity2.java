/*
 * Shows and edits the per-channel parameter values of one node on a loop card, then writes them
 * back to the card. onCreate finds the node from the "address" extra, fills the header fields and
 * wires the exit, auto and OK buttons; Render then adds one ParmsListItem per temperature or
 * leakage channel, read from the card's parameter map. The auto and OK handlers read those rows
 * back by channel numbers 1 to 10, so parmsListItems is the state they share with Render. OK
 * validates the entries, packs them into hex words plus an enable bitmask, saves the description
 * to the Positions table, and sends the state and then the parameters to the card.
 */
package com.talderia.lmsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.controls.ParmsListItem;
import com.talderia.lm.CHAttr;
import com.talderia.lm.CHType;
import com.talderia.lm.DeviceNode;
import com.talderia.lm.LoopCard;
import com.talderia.lm.entities.Positions;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.support.Algorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ParmsActivity2 extends Activity {

    /**
     * Bus address taken from the node itself; it keys the parameter lookups and the SetState and
     * SetParams calls.
     */
    private int address;
    private LoopCard device;
    private boolean allowwarming = false;
    private boolean buzzer = false;

    private TextView tvExit;
    private TextView tvType;
    private TextView tvBusNo;
    private TextView tvAddress;
    private TextView tvCGType;
    private Spinner spBaud;
    private EditText etInstallPosition;
    private LinearLayout linearlayout1;
    /**
     * Copied once when the activity is built; the same number is passed as both arguments to
     * GetDevice and shown as the bus number.
     */
    private int baseBusNo = MainActivity.basebusNo;
    /**
     * Channel number to its row; filled by Render and read by the auto and OK handlers, which only
     * look at keys 1 to 10.
     */
    private Map<Integer, ParmsListItem> parmsListItems = new HashMap<Integer, ParmsListItem>();
    private boolean isActivityOpen = false;
    private DeviceNode deviceNode;
    /**
     * Index into the card's node list, read from the "address" extra; it is also the number the
     * address and type labels display.
     */
    private int num;
    /**
     * Parameter stored under key address+255; compared against 284 (1 in the high byte, 28 in the
     * low) to decide whether temperatures carry one decimal place.
     */
    private int version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks the compact layout on small screens; both layouts must provide every view id
        // looked up below.
        if(((com.talderia.lm.FDMCTL) MCFacade.Instance().GetCTL()).isSmallScreen()){
            setContentView(R.layout.activity_parms_setting2_td_8);
        }
        else{
            setContentView(R.layout.activity_parms_setting2);}
        setFinishOnTouchOutside(false);
        num = getIntent().getIntExtra("address",0);
        linearlayout1 = (LinearLayout) findViewById(R.id.linearlayout1);
        device = (LoopCard) MCFacade.Instance().GetDevice(baseBusNo,baseBusNo);
        // num must be a valid index; the default 0 picks the first node when the extra is absent.
        deviceNode = device.getDeviceNodes().get(num);
        address = deviceNode.getAddress();
        tvExit = (TextView) findViewById(R.id.textViewexit);
        tvBusNo = (TextView) findViewById(R.id.TextViewbusno);
        tvAddress = (TextView) findViewById(R.id.editTextaddress);
        tvType = (TextView) findViewById(R.id.TextViewtype);
        tvCGType = (TextView) findViewById(R.id.textViewCGtype);
        etInstallPosition = (EditText) findViewById(R.id.editTextinstallposition);

        tvBusNo.setText(baseBusNo + "");
        tvAddress.setText(num + "");
        tvType.setText(num + "");
        // The description key is "m" followed by the high byte of the type id, so a type id of
        // 0x5301 looks up "m83".
        tvCGType.setText(MCFacade.Instance().GetSysCfgAttr("m" + (deviceNode.getTypeID()>>8),"desc"));
        etInstallPosition.setText(deviceNode.getDeviceDesc());

        version=device.getMapParms().get(String.valueOf((address+256-1)));
        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView buttonauto = (ImageView) findViewById(R.id.buttonauto);
        buttonauto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On release, each existing row gets a configured default: "tauto" for rows
                // labelled exactly 温度, "iauto" for all others.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.auto1g));
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.auto1w));
                    for(int i = 1;i <= 10;i++){
                        if(parmsListItems.containsKey(i)){
                            if(parmsListItems.get(i).getTextView2().equals("温度")){
                                parmsListItems.get(i).SetEditText1(MCFacade.Instance().GetSysCfgAttr("tauto", "value"));
                            }
                            else{
                                parmsListItems.get(i).SetEditText1(MCFacade.Instance().GetSysCfgAttr("iauto", "value"));
                            }
                        }
                    }
                }
                // Returning false leaves the event to the view's own touch handling.
                return false;
            }
        });

        ImageView buttonok = (ImageView) findViewById(R.id.buttonok);
        buttonok.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ok1g));
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ok1w));
                    try{
                        int state = 0;
                        boolean datafault=false;
                        List<String> values = new ArrayList<String>();
                        List<String> stateValues = new ArrayList<String>();
                        // Channels 1 to 10 are walked in order so that on success values holds one
                        // word per slot; absent channels contribute 0 and leave their state bit
                        // clear.
                        for(int i = 1; i<=10;i++){
                            if(parmsListItems.containsKey(i)){
                                if(parmsListItems.get(i).getTextView2().indexOf("温度")>=0) {
                                    // Temperatures must lie in 45..140. When version is at least
                                    // 284 and the type's high byte is 0x53 they are sent in
                                    // tenths, so 85.5 becomes 855; otherwise the fraction is
                                    // dropped and 85.5 becomes 85.
                                    if (Float.parseFloat(parmsListItems.get(i).getEditText1())>=45 && Float.parseFloat(parmsListItems.get(i).getEditText1())<=140) {
                                        if(version>=1*256+28&&deviceNode.getTypeID()>>8==0x53) {
                                            values.add(Algorithm.WordToHexString((int) (Float.parseFloat(parmsListItems.get(i).getEditText1())*10)));
                                        } else{
                                            values.add(Algorithm.WordToHexString((int)Float.parseFloat(parmsListItems.get(i).getEditText1())));
                                        }
                                    }else {
                                        datafault = true;
                                    }
                                    }
                                else{
                                    // Other channels take whole numbers from 200 to 1000; an entry
                                    // like 300.5 throws NumberFormatException and reaches the
                                    // catch below.
                                    if(Integer.parseInt(parmsListItems.get(i).getEditText1())>=200 && Integer.parseInt(parmsListItems.get(i).getEditText1())<=1000)
                                        values.add(Algorithm.WordToHexString(Integer.parseInt(parmsListItems.get(i).getEditText1())));
                                    else {
                                        datafault = true;
                                    }
                                }
                                if (parmsListItems.get(i).getEditText2().equals("开启")) {
                                    // Channel i maps to bit i-1, so enabling channels 1 and 3
                                    // gives state 5.
                                    state = state | (1 << (i-1));
                                }
                            }else
                            {
                                values.add(Algorithm.WordToHexString(0));
                            }
                        }
                        // A range error on any channel stops here, before the node or the card is
                        // changed.
                        if(datafault){
                            AlertDialog alertDialog = new AlertDialog.Builder(ParmsActivity2.this)
                                    .setTitle("提示")
                                    .setMessage("数据超出范围！")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).create();
                            alertDialog.show();
                            return false;
                        }
                        stateValues.add(Algorithm.WordToHexString(state));
                        Log.i("state",state+"，"+address);
                        // These sleeps run on the thread that delivered the touch, so the screen
                        // stays unresponsive for about 2.1 seconds while the writes are spaced
                        // out.
                        Thread.sleep(50);
                        // The node's position is the group description followed by the typed text,
                        // while its device description is the text alone.
                        deviceNode.setPosition(deviceNode.getGroupDesc() + etInstallPosition.getText().toString());
                        deviceNode.setDeviceDesc(etInstallPosition.getText().toString());
                        // The enable mask goes out first; SetParams follows only after the pause
                        // and the position save.
                        device.SetState(stateValues, address);
                        Thread.sleep(2000);
                        Positions p=new Positions();
                        p.setDeviceDesc(etInstallPosition.getText().toString());
                        p.setMacAddr(deviceNode.getMacAddr());
                        Thread.sleep(50);
                        // Updates the Positions row for this MAC address when the query finds one,
                        // otherwise inserts a new row.
                        Cursor c = Positions.p.ResearchPosition(deviceNode.getMacAddr());
                        if(c.moveToNext())
                            p.UpdatePosition();
                        else
                            p.SavePosition();
                        c.close();
                        device.SetParams(values, address);
                        AlertDialog alertDialog = new AlertDialog.Builder(ParmsActivity2.this)
                                .setTitle("提示")
                                .setMessage("设置完成")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).create();
                        alertDialog.show();
                    }catch (NumberFormatException e) {
                        AlertDialog alertDialog = new AlertDialog.Builder(ParmsActivity2.this)
                                .setTitle("提示")
                                .setMessage("输入数值错误，请输入整数,温度最多一位小数")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).create();
                        alertDialog.show();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
        Render();
    }
    private void Render()
    {
        // Copies the node's channel keys into a list so rows can be added in key order.
        Iterator iter = deviceNode.getCHAttr().keySet().iterator();
        CHAttr chAttr;
        List<Integer> listint=new ArrayList<Integer>();
        String temp="";
        temp+=String.valueOf(device.getMapParms().get(String.valueOf((address+256-1))));
        while(iter.hasNext()){
            int key = (int) iter.next();
            listint.add(key);
        }
        // This nested swap pass leaves listint ascending: [3,1,2] becomes [1,3,2] at i=1 and
        // [1,2,3] at i=2.
        for(int i=0;i<listint.size();i++)
        {
            for(int j=0;j<listint.size();j++)
            {
                if(listint.get(i)<listint.get(j))
                {
                    int tes = listint.get(j);
                    listint.set(j, listint.get(i));
                    listint.set(i,tes);

                }
            }
        }
        for(int i = 0; i < listint.size(); i++){
            int key = listint.get(i);
            chAttr = deviceNode.getCHAttr().get(key);
            String chtype = "";
            String value = "";
            if(chAttr.chType == CHType.TEMPERATURE){
                chtype = "温度";
                    if (version>=1*256+28&&deviceNode.getTypeID()>>8==0x53) {
                        // Channel values sit in 21-word blocks per address; address 3, channel 2
                        // reads key (3-1)*21+14336+10+2 = 14390. Dividing by 10.0 matches the
                        // tenths encoding the OK handler uses when saving.
                        value += ((device.getMapParms().get(String.valueOf((address - 1) * 21 + 14336+10 + chAttr.chNo)))/(10.0));
                    }
                    else
                        value += String.valueOf(device.getMapParms().get(String.valueOf((address - 1) * 21 + 14336 + 10 + chAttr.chNo)));
            }else if(chAttr.chType == CHType.LEAKAGE){
                chtype = "剩余电流";
                value += String.valueOf(device.getMapParms().get(String.valueOf((address - 1) * 21 + 14336+10 + chAttr.chNo)));
            }
            else continue;
            String status = "";
            // The mask at key address+25855 has one bit per channel; a set bit shows status "0", a
            // clear bit "1".
            if(((device.getMapParms().get(String.valueOf((address+25856-1)))&(1<<(chAttr.chNo-1)))!=0))
            {
                status = "0";
            }
            else status = "1";

            String[] itemvalues = {chAttr.chNo + "",chtype,value,status,""};
            ParmsListItem plItem = new ParmsListItem(this, null);
            plItem.SetValue(itemvalues);
            // The view id is the CHAttr key, while the map key is chNo, which is what the handlers
            // look up.
            plItem.setId(listint.get(i));
            plItem.SetEditEnabled(true);
            parmsListItems.put(chAttr.chNo,plItem);
            linearlayout1.addView(plItem);
        }
        etInstallPosition.setText(deviceNode.getDeviceDesc());
    }

    @Override
    public void onActivityResult(int requestcode,int resultcode, Intent data){
        super.onActivityResult(requestcode,resultcode,data);
        // Both handled request codes clear isActivityOpen; any other code changes nothing.
        switch (ActivityJumpResult.GetActivityJumpResult(requestcode)){
            case Setting:
                isActivityOpen=false;

                if(data != null){

                    Bundle bundle=data.getExtras();
                    if(bundle != null){
                        String str=bundle.getString("text");
                    }
                }
                break;
            case ParmsSet:
                isActivityOpen=false;
                if(data != null){

                    Bundle bundle=data.getExtras();
                    if(bundle != null){
                        String str=bundle.getString("text");
                    }
                }
                break;
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // SYSTEM_UI_FLAG_IMMERSIVE exists from API 19; the flags are reapplied whenever focus
        // returns because the system can show the bars again, for example after a dialog closes.
        if(hasFocus&& Build.VERSION.SDK_INT>=19 ){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    //重写dispatchTouchEvent方法，按下时发送亮屏消息
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // No message is sent when no light handler is registered; super is still called so views
        // receive every touch.
        if(ev.getAction()==MotionEvent.ACTION_DOWN && com.talderia.mcframe.MCFacade.Instance().GetLightHandler()!=null){
            com.talderia.mcframe.MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
        }
        return super.dispatchTouchEvent(ev);
    }
}
