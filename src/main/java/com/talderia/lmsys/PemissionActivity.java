/*
 * A licence-term screen: the user picks a period from a spinner, and releasing the OK image writes
 * an expiry timestamp (or, for the permanent choice, no computed date) to pemissionTime.txt in
 * external storage. It then sets "haskey" to "Y" in the MCFacade system config, saves it to
 * FDMSys.xml and calls SetSysCfgStream on that file. The exit text closes the activity. Every
 * touch press also signals the facade's light handler, and immersive UI flags are reapplied
 * whenever focus returns.
 */
package com.talderia.lmsys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.mcframe.MCFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class PemissionActivity extends Activity {
    private TextView tvExit;
    private ImageView buttonok;

    private Spinner spPemission;

    /**
     * Formats the computed expiry time as year-month-day hour:minute:second text before it is
     * written to the file.
     */
    private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The facade's controller must be an FDMCTL here, or this cast throws ClassCastException
        // and onCreate fails.
        if(((com.talderia.lm.FDMCTL) MCFacade.Instance().GetCTL()).isSmallScreen()){
            setContentView(R.layout.activity_pemission_td_8);
        }
        else{
            setContentView(R.layout.activity_pemission_td_8);}

        spPemission = (Spinner) findViewById(R.id.spinner1);
        buttonok = (ImageView) findViewById(R.id.buttonlogin);
        tvExit = (TextView) findViewById(R.id.textViewexit);
        // Each numbered entry is a month count followed by "个月" ("months"), which the OK handler
        // parses back into a number; "永久" means permanent.
        List<String> busNoList = new ArrayList<String>();
        busNoList.add("1个月");
        busNoList.add("2个月");
        busNoList.add("3个月");
        busNoList.add("6个月");
        busNoList.add("12个月");
        busNoList.add("永久");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, busNoList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The prompt reads "please choose a term".
        spPemission.setPrompt("请选择期限");
        spPemission.setAdapter(adapter);

        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buttonok.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing shows the ok1w image and releasing restores ok1g; only the release
                // writes the file and config.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ok1w));
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ok1g));
                    String rootpathString= Environment.getExternalStorageDirectory().getPath();
                    String path=rootpathString+"/"+"pemissionTime.txt";
                    File txt=new File(path);
                    try {
                        if(!txt.exists())
                            txt.createNewFile();
                        // Opening the stream truncates any earlier content, so each confirm
                        // replaces the stored expiry.
                        FileOutputStream fout=new FileOutputStream(path);
                        byte[] bytes;
                        // The permanent choice skips the date arithmetic entirely.
                        if(spPemission.getSelectedItem().toString().equals("永久")){
                            bytes="".getBytes();
                        }else {
                            Calendar calendar=Calendar.getInstance();
                            String selected = spPemission.getSelectedItem().toString();
                            // 取"个月"前的月数
                            calendar.set(Calendar.MONTH,calendar.get(Calendar.MONTH)+Integer.parseInt(selected.substring(0,selected.indexOf("个"))));
                            bytes =dateFormat.format(calendar.getTime()).getBytes();
                        }
                        fout.write(bytes);
                        fout.close();
                        // The attribute is set before SaveSysCfg so the saved FDMSys.xml contains
                        // it. These steps run only if the file write threw nothing.
                        MCFacade.Instance().SetSysCfgAttr("haskey","Y");
                        MCFacade.Instance().SaveSysCfg("FDMSys.xml");
                        MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
                    }catch (Exception e){
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Re-applied on each focus gain, and only on API 19 and above.
        if(hasFocus&& Build.VERSION.SDK_INT>=19 ){
            getWindow().getDecorView().setSystemUiVisibility(3846);
        }
    }

    //重写dispatchTouchEvent方法，按下时发送亮屏消息
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the initial press signals, and the event is still dispatched normally afterwards.
        if(ev.getAction()==MotionEvent.ACTION_DOWN && com.talderia.mcframe.MCFacade.Instance().GetLightHandler()!=null){
            com.talderia.mcframe.MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
        }
        return super.dispatchTouchEvent(ev);
    }
}
