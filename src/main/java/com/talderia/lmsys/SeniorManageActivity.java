/*
 * Shows and edits system settings: polling cycle, alarm cycle, fault-count limit, the syncAlarm
 * and demo flags, bus count and window brightness level. It also hosts shortcuts for clearing
 * history, backing up the database, importing devices, system info, changing the password and
 * enabling functions. onCreate reads the current values from the MCFacade system config into the
 * widgets and attaches every listener. The numeric fields are edited in NumbersActivity, and the
 * edited value comes back through onActivityResult. The OK button writes the widgets to the
 * config, saves FDMSys.xml and copies nodes into the app config, while the exit text and finish
 * button end the screen with a result code for the caller. Shared fields carry state between
 * handlers: the level flags and resultCode set before exit, the bus count read at start, and
 * isActivityOpen, which blocks a second number editor until a reply arrives.
 */
package com.talderia.lmsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.lmsys.R;
import com.talderia.controls.NewButton;
import com.talderia.controls.NewButton8c;
import com.talderia.lm.FDMCTL;
import com.talderia.lm.entities.ExceptionEvents;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.support.AppCfgParms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SeniorManageActivity extends Activity
{
  /**
   * Set when a number editor is launched and cleared only when a ParmsSet reply reaches
   * onActivityResult. Quick repeated taps on the three numeric fields therefore start at most one
   * NumbersActivity at a time.
   */
  private boolean isActivityOpen = false;
  /**
   * After any level button is pressed exactly one of the six flags is true, and before that none
   * is. On OK they are tested in order level1 to level6 and mapped to result codes 2 to 7.
   */
  private boolean level1 = false;
  private boolean level2 = false;
  private boolean level3 = false;
  private boolean level4 = false;
  private boolean level5 = false;
  private boolean level6 = false;
  private CheckBox cbAlarmSameTime;
  private CheckBox cbShowTime;
  private Spinner spBusNoCount;
  private ImageView buttonok;
  private ImageView buttonfinish;
  private ImageView buttonexit;
  private Button buttonlevel1;
  private Button buttonlevel2;
  private Button buttonlevel3;
  private Button buttonlevel4;
  private Button buttonlevel5;
  private Button buttonlevel6;
  /**
   * Code returned when the exit text is tapped. It is 0 unless OK ran with a level selected (2 to
   * 7), and 8 is added if the bus count differs from the opening value. For example, level 3 then
   * OK gives 4, and a spinner moved from 10 to 12 turns that into 12 on exit.
   */
  private int resultCode = 0;
  /**
   * Becomes true when onActivityResult receives a FireOn request.
   */
  private boolean isLinkageSeted = false;
  private TextView tvPollingCycle;
  private TextView tvAlarmCycle;
  private TextView tvFaultAllowTimes;
  private TextView tvExit;
  /**
   * Bus count as stored when the screen opened. It keeps this opening value even after OK saves a
   * new count, so the exit handler reports any difference from the value the screen started with.
   */
  private String busCount = "";

  /**
   * Builds the whole screen in one pass: it picks the layout, loads the stored config into the
   * widgets, then attaches every listener. All later behaviour happens in those listeners and in
   * onActivityResult.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Keeps the activity open when a touch lands outside its window; this only has an effect when
    // the window is shown floating.
    setFinishOnTouchOutside(false);
    setTitleColor(Color.BLACK);
    // The same small-screen check picks the layout here and again for each shortcut button below.
    // Both layouts must declare the same view ids, and the shortcut views must be NewButton8c in
    // the small layout and NewButton in the other, or the casts below fail.
    if (((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen())
      setContentView(R.layout.activity_senior_manage_td_8);
    else {
      setContentView(R.layout.activity_senior_manage);
    }

    this.tvPollingCycle = ((TextView)findViewById(R.id.editTextpollingcycle));
    this.tvAlarmCycle = ((TextView)findViewById(R.id.editTextalarmcycle));
    this.tvFaultAllowTimes = ((TextView)findViewById(R.id.editTextfaultallowtime));
    this.tvExit = ((TextView)findViewById(R.id.textViewexit));
    this.spBusNoCount = ((Spinner)findViewById(R.id.spinner1));
    this.cbAlarmSameTime = ((CheckBox)findViewById(R.id.checkBox1));
    this.cbShowTime = ((CheckBox)findViewById(R.id.checkBox2));
    this.buttonok = ((ImageView)findViewById(R.id.buttonok));
    this.buttonexit = ((ImageView)findViewById(R.id.buttonexit));
    this.buttonfinish = ((ImageView)findViewById(R.id.buttonfinish));
    this.buttonlevel1 = ((Button)findViewById(R.id.buttonlevel1));
    this.buttonlevel2 = ((Button)findViewById(R.id.buttonlevel2));
    this.buttonlevel3 = ((Button)findViewById(R.id.buttonlevel3));
    this.buttonlevel4 = ((Button)findViewById(R.id.buttonlevel4));
    this.buttonlevel5 = ((Button)findViewById(R.id.buttonlevel5));
    this.buttonlevel6 = ((Button)findViewById(R.id.buttonlevel6));
    // The fields show the raw stored strings. OK writes their text back unchanged, so these values
    // round-trip as text with no parsing or range check on this screen.
    this.tvPollingCycle.setText(MCFacade.Instance().GetSysCfgAttr("poolInvl", "value"));
    this.tvAlarmCycle.setText(MCFacade.Instance().GetSysCfgAttr("faultTestInvl", "value"));
    this.tvFaultAllowTimes.setText(MCFacade.Instance().GetSysCfgAttr("faultTestCnt", "value"));
    String syncAlarm = MCFacade.Instance().GetSysCfgAttr("syncAlarm", "value");
    String demo = MCFacade.Instance().GetSysCfgAttr("demo", "value");
    MCFacade.Instance().GetSysCfgAttr("fireAllow", "value");

    // Only the exact strings "Y" and "N" change the check boxes; any other stored value leaves the
    // state the layout declares.
    if (syncAlarm.equals("Y"))
      this.cbAlarmSameTime.setChecked(true);
    else if (syncAlarm.equals("N")) {
      this.cbAlarmSameTime.setChecked(false);
    }
    if (demo.equals("Y"))
      this.cbShowTime.setChecked(true);
    else if (demo.equals("N")) {
      this.cbShowTime.setChecked(false);
    }

    // The spinner items are the strings "1" to "50", so an item's index is always the bus count
    // minus one.
    List<String> busNoList = new ArrayList<String>();
    for (int i = 1; i <= 50; i++)
    {
      busNoList.add(String.valueOf(i));
    }

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, busNoList);

    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    this.spBusNoCount.setAdapter(adapter);

    // The stored busAmount must be a decimal integer, or parseInt throws and onCreate stops here.
    // A stored "12" selects index 11, whose item text is "12".
    this.spBusNoCount.setSelection(Integer.parseInt(MCFacade.Instance().GetSysCfgAttr("busAmount", "value")) - 1);

    this.busCount = MCFacade.Instance().GetSysCfgAttr("busAmount", "value");

    // Ends the screen without saving anything, returning resultCode. The finish button, by
    // contrast, always returns 1.
    this.tvExit.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        Intent intent = new Intent();
        SeniorManageActivity.this.spBusNoCount.getSelectedItem().toString();

        // a changed bus count is reported to the caller by adding 8 to the result code
        if (!SeniorManageActivity.this.spBusNoCount.getSelectedItem().toString().equals(SeniorManageActivity.this.busCount))
        {
          SeniorManageActivity.this.resultCode += 8;
        }
        // The intent carries no extras, so the caller learns only the numeric code.
        SeniorManageActivity.this.setResult(SeniorManageActivity.this.resultCode, intent);

        SeniorManageActivity.this.finish();
      }
    });
    // Each numeric field opens NumbersActivity as an editor. The current text goes in with "C"
    // appended, the "temp" extra names the field, and the ParmsSet request code routes the reply
    // to onActivityResult.
    this.tvPollingCycle.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        if (!SeniorManageActivity.this.isActivityOpen)
        {
          SeniorManageActivity.this.isActivityOpen = true;
          Intent intent = new Intent();
          intent.setClass(SeniorManageActivity.this, NumbersActivity.class);
          intent.putExtra("text", SeniorManageActivity.this.tvPollingCycle.getText().toString() + "C");

          intent.putExtra("temp", "tvPollingCycle");

          // startActivityForResult returns at once; the field text changes only later, when the
          // reply arrives.
          SeniorManageActivity.this.startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());
        }
      }
    });
    // Same editor flow as the polling field, tagged tvAlarmCycle. onActivityResult applies the
    // reply to this field when its result code is 2.
    this.tvAlarmCycle.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        if (!SeniorManageActivity.this.isActivityOpen)
        {
          SeniorManageActivity.this.isActivityOpen = true;
          Intent intent = new Intent();
          intent.setClass(SeniorManageActivity.this, NumbersActivity.class);
          intent.putExtra("text", SeniorManageActivity.this.tvAlarmCycle.getText().toString() + "C");

          intent.putExtra("temp", "tvAlarmCycle");

          SeniorManageActivity.this.startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());
        }
      }
    });
    // Same editor flow, tagged tvFaultAllowTimes. onActivityResult applies the reply to this field
    // when its result code is 3.
    this.tvFaultAllowTimes.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        if (!SeniorManageActivity.this.isActivityOpen)
        {
          SeniorManageActivity.this.isActivityOpen = true;
          Intent intent = new Intent();
          intent.setClass(SeniorManageActivity.this, NumbersActivity.class);
          intent.putExtra("text", SeniorManageActivity.this.tvFaultAllowTimes.getText().toString() + "C");

          intent.putExtra("temp", "tvFaultAllowTimes");

          SeniorManageActivity.this.startActivityForResult(intent, ActivityJumpResult.ParmsSet.getValue());
        }
      }
    });
    // Down shows the pressed image, and up restores the normal image and performs the save.
    // Returning false leaves the event unconsumed, so the view's own touch handling still runs.
    this.buttonok.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View v, MotionEvent event)
      {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
          ((ImageView)v).setImageDrawable(SeniorManageActivity.this.getResources().getDrawable(R.drawable.ok1g));
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
          ((ImageView)v).setImageDrawable(SeniorManageActivity.this.getResources().getDrawable(R.drawable.ok1w));
          // The whole save runs in one try. If a step throws part-way, the SetSysCfgAttr calls
          // already made stay applied in memory, and the failure toast appears instead of the
          // success toast.
          try
          {
            String fireAllowed = "";
            if (SeniorManageActivity.this.cbAlarmSameTime.isChecked())
              MCFacade.Instance().SetSysCfgAttr("syncAlarm", "Y");
            else {
              MCFacade.Instance().SetSysCfgAttr("syncAlarm", "N");
            }
            if (SeniorManageActivity.this.cbShowTime.isChecked())
              MCFacade.Instance().SetSysCfgAttr("demo", "Y");
            else {
              MCFacade.Instance().SetSysCfgAttr("demo", "N");
            }
            // If no level button was pressed, resultCode keeps its earlier value, which is 0 on a
            // freshly opened screen.
            if (SeniorManageActivity.this.level1) {
              SeniorManageActivity.this.resultCode = 2;
            }
            else if (SeniorManageActivity.this.level2) {
              SeniorManageActivity.this.resultCode = 3;
            }
            else if (SeniorManageActivity.this.level3) {
              SeniorManageActivity.this.resultCode = 4;
            }
            else if (SeniorManageActivity.this.level4) {
              SeniorManageActivity.this.resultCode = 5;
            }
            else if (SeniorManageActivity.this.level5) {
              SeniorManageActivity.this.resultCode = 6;
            }
            else if (SeniorManageActivity.this.level6) {
              SeniorManageActivity.this.resultCode = 7;
            }
            // The selected spinner text is stored as-is; choosing item "12" writes "12".
            MCFacade.Instance().SetSysCfgAttr("busAmount", SeniorManageActivity.this.spBusNoCount.getSelectedItem().toString());

            MCFacade.Instance().SetSysCfgAttr("faultTestInvl", SeniorManageActivity.this.tvAlarmCycle.getText().toString());

            MCFacade.Instance().SetSysCfgAttr("faultTestCnt", SeniorManageActivity.this.tvFaultAllowTimes.getText().toString());

            MCFacade.Instance().SetSysCfgAttr("poolInvl", SeniorManageActivity.this.tvPollingCycle.getText().toString());

            // The config is written to FDMSys.xml first, then SetSysCfgStream is given the same
            // name. Only after both are the nodes read back with GetSysCfgNode into the app
            // config, so keep this order when adding settings.
            MCFacade.Instance().SaveSysCfg("FDMSys.xml");
            MCFacade.Instance().SetSysCfgStream("FDMSys.xml");
            ((FDMCTL)MCFacade.Instance().GetCTL()).SetFireAllowed(fireAllowed);
            // Five nodes are copied into the app config: faultTestInvl, syncAlarm, poolInvl,
            // faultTestCnt and demo.
            MCFacade.Instance().SetAppCfg(AppCfgParms.FAULTTESTINVL, MCFacade.Instance().GetSysCfgNode("faultTestInvl"));

            MCFacade.Instance().SetAppCfg(AppCfgParms.SYNCALARM, MCFacade.Instance().GetSysCfgNode("syncAlarm"));

            MCFacade.Instance().SetAppCfg(AppCfgParms.POOLINVL, MCFacade.Instance().GetSysCfgNode("poolInvl"));

            MCFacade.Instance().SetAppCfg(AppCfgParms.FAULTCNT, MCFacade.Instance().GetSysCfgNode("faultTestCnt"));

            MCFacade.Instance().SetAppCfg(AppCfgParms.DEMO, MCFacade.Instance().GetSysCfgNode("demo"));

            Toast.makeText(SeniorManageActivity.this.getApplicationContext(), "设置完成", Toast.LENGTH_SHORT).show();
          }
          catch (Exception e)
          {
            Toast.makeText(SeniorManageActivity.this.getApplicationContext(), "设置失败", Toast.LENGTH_SHORT).show();
          }
        }
        return false;
      }
    });
    // Releasing the finish image ends the screen with result code 1, whatever the level, bus count
    // or unsaved edits.
    this.buttonfinish.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View v, MotionEvent event)
      {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
          ((ImageView)v).setImageDrawable(SeniorManageActivity.this.getResources().getDrawable(R.drawable.finish1g));
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
          ((ImageView)v).setImageDrawable(SeniorManageActivity.this.getResources().getDrawable(R.drawable.finish1w));

          Intent intent = new Intent();
          SeniorManageActivity.this.setResult(1, intent);
          SeniorManageActivity.this.finish();
        }
        return false;
      }
    });
    // Clear-history shortcut. The two branches differ only in the button class, which must match
    // the layout chosen at the top of onCreate.
    if (((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen()) {
      NewButton8c buttondeleterecord = (NewButton8c)findViewById(R.id.imgclear);
      buttondeleterecord.setImg(getResources().getDrawable(R.drawable.clear1g));
      buttondeleterecord.setText("清除历史");
      buttondeleterecord.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_DOWN)
          {
            // The pressed highlight is the opaque colour argb(255, 22, 127, 59), the same one that
            // marks the selected brightness level; releasing restores white.
            v.setBackgroundColor(Color.argb(255, 22, 127, 59));
          }
          else if (event.getAction() == MotionEvent.ACTION_UP)
          {
            v.setBackgroundColor(Color.WHITE);

            // Records are deleted only from the dialog's positive button; the negative button only
            // logs.
            AlertDialog ad = new AlertDialog.Builder(SeniorManageActivity.this).setTitle("提示").setMessage("是否清除记录").setNegativeButton("取消", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                Log.i("no", "no");
              }
            }).setPositiveButton("确定", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                Log.i("ok", "ok");

                // Runs when the confirm button is pressed, on the thread that delivers dialog
                // clicks, and no toast or refresh follows it here.
                ExceptionEvents.ee.DeleteAll();
              }
            }).create();

            ad.show();
          }
          return false;
        }
      });
    }
    else {
      // Same confirm-then-delete behaviour for the NewButton layout; keep both branches in step.
      NewButton buttondeleterecord = (NewButton)findViewById(R.id.imgclear);
      buttondeleterecord.setImg(getResources().getDrawable(R.drawable.clear1g));
      buttondeleterecord.setText("清除历史");
      buttondeleterecord.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_DOWN)
          {
            v.setBackgroundColor(Color.argb(255, 22, 127, 59));
          }
          else if (event.getAction() == MotionEvent.ACTION_UP)
          {
            v.setBackgroundColor(Color.WHITE);

            AlertDialog ad = new AlertDialog.Builder(SeniorManageActivity.this).setTitle("提示").setMessage("是否清除记录").setNegativeButton("取消", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                Log.i("no", "no");
              }
            }).setPositiveButton("确定", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                Log.i("ok", "ok");

                ExceptionEvents.ee.DeleteAll();
              }
            }).create();

            ad.show();
          }
          return false;
        }
      });
    }
    // Function-enabling shortcut. It uses startActivity, so no result comes back to
    // onActivityResult.
    if (((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen()) {
      NewButton8c buttonfunction = (NewButton8c)findViewById(R.id.imgfunction);
      buttonfunction.setImg(getResources().getDrawable(R.drawable.function1g));
      buttonfunction.setText("功能使能");
      buttonfunction.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_DOWN)
          {
            v.setBackgroundColor(Color.argb(255, 22, 127, 59));
          }
          else if (event.getAction() == MotionEvent.ACTION_UP)
          {
            v.setBackgroundColor(Color.WHITE);
            Intent intent = new Intent();
            intent.setClass(SeniorManageActivity.this, Function_Activity.class);
            SeniorManageActivity.this.startActivity(intent);
          }
          return false;
        }
      });
    }
    else {
      NewButton buttonfunction = (NewButton)findViewById(R.id.imgfunction);
      buttonfunction.setImg(getResources().getDrawable(R.drawable.function1g));
      buttonfunction.setText("功能使能");
      buttonfunction.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_DOWN)
          {
            v.setBackgroundColor(Color.argb(255, 22, 127, 59));
          }
          else if (event.getAction() == MotionEvent.ACTION_UP)
          {
            v.setBackgroundColor(Color.WHITE);
            Intent intent = new Intent();
            intent.setClass(SeniorManageActivity.this, Function_Activity.class);
            SeniorManageActivity.this.startActivity(intent);
          }
          return false;
        }
      });
    }
    if (((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen()) {
      NewButton8c buttonCopyDB = (NewButton8c)findViewById(R.id.imgcopy);
      buttonCopyDB.setImg(getResources().getDrawable(R.drawable.copy1g));
      buttonCopyDB.setText("数据备份");
      buttonCopyDB.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_DOWN)
          {
            v.setBackgroundColor(Color.argb(255, 22, 127, 59));
          }
          else if (event.getAction() == MotionEvent.ACTION_UP)
          {
            v.setBackgroundColor(Color.WHITE);
            // The backup copies this app's database file mc.db to the fixed path /storage/mc.db.
            // If the database file does not exist, nothing is copied and no toast appears.
            File db = getDatabasePath("mc.db");
            try {
              if (db.exists())
              {
                File destPath = new File("/storage/mc.db");
                // Any earlier backup is deleted and recreated before copying, so the target holds
                // only this copy.
                if (destPath.exists()) destPath.delete();

                destPath.createNewFile();
                // try-with-resources closes both streams even if a read or write throws. The copy
                // moves up to 1024 bytes per pass and stops when read returns -1 at end of file; a
                // 2500-byte file goes over as 1024 + 1024 + 452.
                try (InputStream inStream = new FileInputStream(db); FileOutputStream out = new FileOutputStream(destPath)) {
                  byte[] buffer = new byte[1024];
                  int length;
                  while ((length = inStream.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                  }
                }

                Toast.makeText(SeniorManageActivity.this.getApplicationContext(), "备份完成", Toast.LENGTH_SHORT).show();
              }
            }
            catch (Exception e)
            {
              // Any exception, whether from creating the target file or during the copy, gets the
              // same toast asking for a USB drive, so the message does not tell the causes apart.
              Toast.makeText(SeniorManageActivity.this.getApplicationContext(), "请插入U盘", Toast.LENGTH_SHORT).show();
            }
          }

          return false;
        }
      });
    }
    else {
      NewButton buttonCopyDB = (NewButton)findViewById(R.id.imgcopy);
      buttonCopyDB.setImg(getResources().getDrawable(R.drawable.copy1g));
      buttonCopyDB.setText("数据备份");
      buttonCopyDB.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_DOWN)
          {
            v.setBackgroundColor(Color.argb(255, 22, 127, 59));
          }
          else if (event.getAction() == MotionEvent.ACTION_UP)
          {
            v.setBackgroundColor(Color.WHITE);
            // Non-small-screen copy of the same backup logic; a change to one branch must be made
            // in both.
            File db = getDatabasePath("mc.db");
            try {
              if (db.exists())
              {
                File destPath = new File("/storage/mc.db");
                if (destPath.exists()) destPath.delete();

                destPath.createNewFile();
                try (InputStream inStream = new FileInputStream(db); FileOutputStream out = new FileOutputStream(destPath)) {
                  byte[] buffer = new byte[1024];
                  int length;
                  while ((length = inStream.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                  }
                }

                Toast.makeText(SeniorManageActivity.this.getApplicationContext(), "备份完成", Toast.LENGTH_SHORT).show();
              }
            }
            catch (Exception e)
            {
              Toast.makeText(SeniorManageActivity.this.getApplicationContext(), "请插入U盘", Toast.LENGTH_SHORT).show();
            }
          }

          return false;
        }
      });
    }if (((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen()) {
      // Import shortcut. It opens ImportDeviceActivity without waiting for a result.
      NewButton8c buttonImport = (NewButton8c)findViewById(R.id.imgimport);
      buttonImport.setImg(getResources().getDrawable(R.drawable.import1g));
      buttonImport.setText("导入设备");
      buttonImport.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_DOWN)
          {
            v.setBackgroundColor(Color.argb(255, 22, 127, 59));
          }
          else if (event.getAction() == MotionEvent.ACTION_UP)
          {
            v.setBackgroundColor(Color.WHITE);
            Intent intent = new Intent();
            intent.setClass(SeniorManageActivity.this, ImportDeviceActivity.class);
            SeniorManageActivity.this.startActivity(intent);
          }
          return false;
        }
      });
    }
    else {
      NewButton buttonImport = (NewButton)findViewById(R.id.imgimport);
      buttonImport.setImg(getResources().getDrawable(R.drawable.import1g));
      buttonImport.setText("导入设备");
      buttonImport.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_DOWN)
          {
            v.setBackgroundColor(Color.argb(255, 22, 127, 59));
          }
          else if (event.getAction() == MotionEvent.ACTION_UP)
          {
            v.setBackgroundColor(Color.WHITE);
            Intent intent = new Intent();
            intent.setClass(SeniorManageActivity.this, ImportDeviceActivity.class);
            SeniorManageActivity.this.startActivity(intent);
          }
          return false;
        }
      });
    }if (((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen()) {
      // System-info shortcut. Version() is called on the controller before SystemInfoActivity
      // starts, each time the button is released.
      NewButton8c buttonInfo = (NewButton8c)findViewById(R.id.imginfo);
      buttonInfo.setImg(getResources().getDrawable(R.drawable.info1g));
      buttonInfo.setText("系统信息");
      buttonInfo.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_DOWN)
          {
            v.setBackgroundColor(Color.argb(255, 22, 127, 59));
          }
          else if (event.getAction() == MotionEvent.ACTION_UP)
          {
            v.setBackgroundColor(Color.WHITE);
            ((FDMCTL)MCFacade.Instance().GetCTL()).Version();
            Intent intent = new Intent();
            intent.setClass(SeniorManageActivity.this, SystemInfoActivity.class);
            SeniorManageActivity.this.startActivity(intent);
          }
          return false;
        }
      });
    }
    else {
      // Same info flow for the NewButton layout: Version() first, then the info screen.
      NewButton buttonInfo = (NewButton)findViewById(R.id.imginfo);
      buttonInfo.setImg(getResources().getDrawable(R.drawable.info1g));
      buttonInfo.setText("系统信息");
      buttonInfo.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_DOWN)
          {
            v.setBackgroundColor(Color.argb(255, 22, 127, 59));
          }
          else if (event.getAction() == MotionEvent.ACTION_UP)
          {
            v.setBackgroundColor(Color.WHITE);
            ((FDMCTL)MCFacade.Instance().GetCTL()).Version();
            Intent intent = new Intent();
            intent.setClass(SeniorManageActivity.this, SystemInfoActivity.class);
            SeniorManageActivity.this.startActivity(intent);
          }
          return false;
        }
      });
    }if (((FDMCTL)MCFacade.Instance().GetCTL()).isSmallScreen()) {
      // Password shortcut. It opens UpdatePasswordActivity without waiting for a result.
      NewButton8c buttonpw = (NewButton8c)findViewById(R.id.imgpw);
      buttonpw.setImg(getResources().getDrawable(R.drawable.update1g));
      buttonpw.setText("修改密码");
      buttonpw.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_DOWN)
          {
            v.setBackgroundColor(Color.argb(255, 22, 127, 59));
          }
          else if (event.getAction() == MotionEvent.ACTION_UP)
          {
            v.setBackgroundColor(Color.WHITE);
            Intent intent = new Intent();
            intent.setClass(SeniorManageActivity.this, UpdatePasswordActivity.class);
            SeniorManageActivity.this.startActivity(intent);
          }
          return false;
        }
      });
    }
    else {
      NewButton buttonpw = (NewButton)findViewById(R.id.imgpw);
      buttonpw.setImg(getResources().getDrawable(R.drawable.update1g));
      buttonpw.setText("修改密码");
      buttonpw.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View v, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_DOWN)
          {
            v.setBackgroundColor(Color.argb(255, 22, 127, 59));
          }
          else if (event.getAction() == MotionEvent.ACTION_UP)
          {
            v.setBackgroundColor(Color.WHITE);
            Intent intent = new Intent();
            intent.setClass(SeniorManageActivity.this, UpdatePasswordActivity.class);
            SeniorManageActivity.this.startActivity(intent);
          }
          return false;
        }
      });
    }this.buttonlevel1.setOnClickListener(new View.OnClickListener()
    {
      // Each level button clears the other five flags, sets this window's brightness and
      // highlights itself in the pressed colour. The six brightness values are 40/255, 80/255,
      // 120/255, 160/255, 200/255 and 255/255, about 0.157 up to 1.0.
      public void onClick(View v)
      {
        SeniorManageActivity.this.level1 = true;
        SeniorManageActivity.this.level2 = false;
        SeniorManageActivity.this.level3 = false;
        SeniorManageActivity.this.level4 = false;
        SeniorManageActivity.this.level5 = false;
        SeniorManageActivity.this.level6 = false;

        Window window = SeniorManageActivity.this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // screenBrightness is a 0 to 1 override for this window only, and it applies as soon as
        // setAttributes runs. The chosen level leaves this screen only as the result code OK
        // derives from the flag.
        lp.screenBrightness = 0.15686275F;
        window.setAttributes(lp);

        SeniorManageActivity.this.buttonlevel1.setBackgroundColor(Color.argb(255, 22, 127, 59));
        SeniorManageActivity.this.buttonlevel2.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel3.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel4.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel5.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel6.setBackgroundColor(Color.WHITE);
      }
    });
    this.buttonlevel2.setOnClickListener(new View.OnClickListener()
    {
      // Level 2: brightness 80/255. OK turns it into result code 3.
      public void onClick(View v)
      {
        SeniorManageActivity.this.level2 = true;
        SeniorManageActivity.this.level1 = false;
        SeniorManageActivity.this.level3 = false;
        SeniorManageActivity.this.level4 = false;
        SeniorManageActivity.this.level5 = false;
        SeniorManageActivity.this.level6 = false;

        Window window = SeniorManageActivity.this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = 0.3137255F;
        window.setAttributes(lp);

        SeniorManageActivity.this.buttonlevel2.setBackgroundColor(Color.argb(255, 22, 127, 59));
        SeniorManageActivity.this.buttonlevel1.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel3.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel4.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel5.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel6.setBackgroundColor(Color.WHITE);
      }
    });
    this.buttonlevel3.setOnClickListener(new View.OnClickListener()
    {
      // Level 3: brightness 120/255. OK turns it into result code 4.
      public void onClick(View v)
      {
        SeniorManageActivity.this.level3 = true;
        SeniorManageActivity.this.level2 = false;
        SeniorManageActivity.this.level1 = false;
        SeniorManageActivity.this.level4 = false;
        SeniorManageActivity.this.level5 = false;
        SeniorManageActivity.this.level6 = false;

        Window window = SeniorManageActivity.this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = 0.47058824F;
        window.setAttributes(lp);

        SeniorManageActivity.this.buttonlevel3.setBackgroundColor(Color.argb(255, 22, 127, 59));
        SeniorManageActivity.this.buttonlevel1.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel2.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel4.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel5.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel6.setBackgroundColor(Color.WHITE);
      }
    });
    this.buttonlevel4.setOnClickListener(new View.OnClickListener()
    {
      // Level 4: brightness 160/255. OK turns it into result code 5.
      public void onClick(View v)
      {
        SeniorManageActivity.this.level4 = true;
        SeniorManageActivity.this.level2 = false;
        SeniorManageActivity.this.level3 = false;
        SeniorManageActivity.this.level1 = false;
        SeniorManageActivity.this.level5 = false;
        SeniorManageActivity.this.level6 = false;

        Window window = SeniorManageActivity.this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = 0.627451F;
        window.setAttributes(lp);

        SeniorManageActivity.this.buttonlevel4.setBackgroundColor(Color.argb(255, 22, 127, 59));
        SeniorManageActivity.this.buttonlevel1.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel2.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel3.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel5.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel6.setBackgroundColor(Color.WHITE);
      }
    });
    this.buttonlevel5.setOnClickListener(new View.OnClickListener()
    {
      // Level 5: brightness 200/255. OK turns it into result code 6.
      public void onClick(View v)
      {
        SeniorManageActivity.this.level5 = true;
        SeniorManageActivity.this.level2 = false;
        SeniorManageActivity.this.level3 = false;
        SeniorManageActivity.this.level1 = false;
        SeniorManageActivity.this.level4 = false;
        SeniorManageActivity.this.level6 = false;

        Window window = SeniorManageActivity.this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = 0.78431374F;
        window.setAttributes(lp);

        SeniorManageActivity.this.buttonlevel4.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel1.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel2.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel3.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel5.setBackgroundColor(Color.argb(255, 22, 127, 59));
        SeniorManageActivity.this.buttonlevel6.setBackgroundColor(Color.WHITE);
      }
    });
    this.buttonlevel6.setOnClickListener(new View.OnClickListener()
    {
      // Level 6: full brightness 1.0. OK turns it into result code 7.
      public void onClick(View v)
      {
        SeniorManageActivity.this.level6 = true;
        SeniorManageActivity.this.level2 = false;
        SeniorManageActivity.this.level3 = false;
        SeniorManageActivity.this.level1 = false;
        SeniorManageActivity.this.level5 = false;
        SeniorManageActivity.this.level4 = false;

        Window window = SeniorManageActivity.this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = 1.0F;
        window.setAttributes(lp);

        SeniorManageActivity.this.buttonlevel4.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel1.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel2.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel3.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel5.setBackgroundColor(Color.WHITE);
        SeniorManageActivity.this.buttonlevel6.setBackgroundColor(Color.argb(255, 22, 127, 59));
      }
    });
  }

  /**
   * Routes replies by request code through ActivityJumpResult. Requests started with
   * startActivity, as the shortcut buttons use, never arrive here.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    switch (ActivityJumpResult.GetActivityJumpResult(requestCode))
    {
    case ParmsSet:
      if (data != null)
      {
        Bundle bundle = data.getExtras();
        if (bundle != null) {
          String text = bundle.getString("text");
          // For ParmsSet replies, the result code picks the field (1 polling, 2 alarm, 3 fault
          // count) and the last character of the returned text is dropped; a returned "45C" shows
          // as "45". Any other code, such as a cancelled editor, leaves all three fields as they
          // were.
          if (resultCode == 1)
            this.tvPollingCycle.setText(text.substring(0, text.length() - 1));
          else if (resultCode == 2)
            this.tvAlarmCycle.setText(text.substring(0, text.length() - 1));
          else if (resultCode == 3) {
            this.tvFaultAllowTimes.setText(text.substring(0, text.length() - 1));
          }
        }
      }

      // Cleared for every ParmsSet reply, even one without data or extras, so the numeric fields
      // can open the editor again.
      this.isActivityOpen = false;
      break;
    case FireOn:
      this.isLinkageSeted = true;
      break;
    default:
      break;
    }
  }

  /**
   * Re-applies immersive full screen whenever the window regains focus, for example after a dialog
   * closes or a child activity returns. SDK_INT > 18 means API 19 and up, where
   * SYSTEM_UI_FLAG_IMMERSIVE is available.
   */
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    if ((hasFocus) && (Build.VERSION.SDK_INT > 18))
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
  }

  /**
   * On every ACTION_DOWN anywhere in the activity, message 0 is sent to the facade's light handler
   * when one is set. The event is then dispatched normally, so the handler never blocks a touch.
   */
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    if ((ev.getAction() == MotionEvent.ACTION_DOWN) && 
      (MCFacade.Instance().GetLightHandler() != null)) {
      MCFacade.Instance().GetLightHandler().sendEmptyMessage(0);
    }

    return super.dispatchTouchEvent(ev);
  }
}
