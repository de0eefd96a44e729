/*
 * Paints a grid of up to 10 columns by 20 rows of rounded cells into two off-screen 1089x1200
 * bitmaps: cacheBitmap shows each node's group-device number and MAC address on its status color,
 * and cachePositionMap shows its position text on the same color. onDraw copies one of them,
 * chosen by useState, shifted up by y pixels. The first Refresh paints only blank cells and clears
 * firstLoad; later calls fetch a LoopCard from MCFacade, either for MainActivity.basebusNo or for
 * each member of the selected group, and paint each cell from its DeviceNode. onTouch turns a
 * touch into a 1-based cell address, and onClick uses that address, together with the dev left by
 * the last Draw call, to open DeviceInfoActivity2 for a result.
 */
package com.talderia.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.talderia.lm.DeviceNode;
import com.talderia.lm.LMStat;
import com.talderia.lm.LoopCard;
import com.talderia.lm.entities.Group;
import com.talderia.lmsys.ActivityJumpResult;
import com.talderia.lmsys.DeviceInfoActivity2;
import com.talderia.lmsys.MainActivity;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.support.Algorithm;

import java.util.HashMap;
import java.util.Map;

public class MainView extends View implements View.OnTouchListener,View.OnClickListener
{
	/**
	 * 1-based cell number set by onTouch; 0 when the touch misses every cell, which makes
	 * onClick's group branch do nothing.
	 */
	private int address=0;	
	private int CoordinateX = 0;
	private int CoordinateY = 0;
	private Device dev = null;
	private Paint p = new Paint();

	/**
	 * Reused for every cell, so its bounds are reassigned before each draw.
	 */
	private RectF oval3 = new RectF(0,0,0,0);// 设置个新的长方形，扫描测量
	private RectF oval4 = new RectF(0,0,0,0);// 设置个新的长方形，扫描测量

	/**
	 * Ten 72-pixel columns use 720 of this width and twenty 39-pixel rows use 780 of the height.
	 */
	private final int VIEW_WIDTH = 1089;
	private final int VIEW_HEIGHT = 1200;
	private Bitmap cacheBitmap = null;  
    private Bitmap newBitmap=null;
    private Bitmap cachePositionMap = null;//位置地址
    /**
     * Moved between the two bitmaps with setBitmap, so each draw lands on whichever bitmap was set
     * last.
     */
    private Canvas cacheCanvas = null;  
    private DeviceNode deviceNode;
    
    /**
     * Indexed as (busNo-1)*256 + uiPosition-1, which gives 128 buses of 256 slots each; -1 means
     * no status recorded yet.
     */
    private int[] laststatues;
    /**
     * Stays true until the first full Refresh pass finishes; during that pass Draw paints only
     * blank cells.
     */
    private boolean firstLoad = true;
    private int[] back;
    private int sign = 0;
    
    private boolean positionDrawFinish = false;

    private	long[] starttime;
    private	int[] lastFaultStatus;	
    /**
     * Chooses the bitmap that onDraw shows: true for the status view, false for the position view.
     */
    public boolean useState = true;	
    /**
     * Keyed by group id; baseGroup picks the group shown when showGroup is true, and 0 means none
     * is picked.
     */
    public Map<Integer, Group> groups = new HashMap<Integer, Group>();
    public boolean showGroup = false;	
    public int baseGroup = 0;
    
    /**
     * Set by SetBitmap: y is the vertical pixel scroll used by onDraw, and x is a row offset that
     * onTouch adds as x*10 cells.
     */
    private int x = 0;  
    private int y = 0; 
    private Context context;
    /**
     * Only the AttributeSet constructor allocates the bitmaps and registers the listeners; this
     * one leaves them unset.
     */
    public MainView(Context context) 
    {
        super(context);  
    }

    @SuppressLint("DrawAllocation")
	public MainView(Context context, AttributeSet attrs) 
    {
		super(context, attrs);  
		this.context  = context;
		this.setOnTouchListener(this);
        this.setOnClickListener(this);
        // Each ARGB_8888 bitmap takes 1089*1200*4 = 5,227,200 bytes.
        cacheBitmap = Bitmap.createBitmap(VIEW_WIDTH, VIEW_HEIGHT, Bitmap.Config.ARGB_8888); 
        cachePositionMap = Bitmap.createBitmap(VIEW_WIDTH, VIEW_HEIGHT, Bitmap.Config.ARGB_8888);        
        cacheCanvas = new Canvas();  
        cacheCanvas.setBitmap(cacheBitmap);      
		starttime= new long[128*100];
		laststatues= new int[128*256];
		lastFaultStatus= new int[128*256];
		// One loop resets both arrays because both have the same length of 128*256 = 32768.
		for(int i = 0; i <laststatues.length;i++)
		{
			laststatues[i]=-1;
			lastFaultStatus[i]=-1;
		}
		back= new int[128*100];
		try
		{
			context.getAssets();//得到AssetManager
		}
		catch(Exception e)
		{
		}
		
    }	
	private Map<Integer,DeviceNode> nodes = new HashMap<Integer, DeviceNode>();
	public void setDevices(Map<Integer,DeviceNode> nodes)
	{
		this.nodes = nodes;			
	}
	public Map<Integer,DeviceNode> getDevices()
	{
		return this.nodes;		
	}
	/**
	 * busno is 1-based, so busno 1 resets indices 0 to 255; a value outside 1 to 128 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void ClearLastStatue(int busno)
	{
		for(int j =0; j<256; j++)
        {	
        	laststatues[(busno-1)*256+j]= -1;
        	lastFaultStatus[(busno-1)*256+j]= -1;
        }
	}
	public void ClearStatue(){
		for(int i = 0; i <laststatues.length;i++)
		{
			laststatues[i]=-1;
	        lastFaultStatus[i]=-1;
		}
	}
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(useState == true){
			canvas.drawBitmap(cacheBitmap, 0, 0-y, p);//读位图		
		}
		else{
			canvas.drawBitmap(cachePositionMap, 0, 0-y, p);//读位图	
		}
	}
	
	/**
	 * Repaints the off-screen bitmaps only and does not invalidate the view, so the screen changes
	 * on the next onDraw. If an exception stops the first pass, firstLoad stays true.
	 */
	public void Refresh()
	{
		p.setStyle(Paint.Style.FILL);
		p.setTextSize(12);	
		p.setColor(Color.LTGRAY);
		p.setAntiAlias(true);// 设置画笔的锯齿效果
		try
		{   
		// j runs over the 20 rows and i over the 10 columns, so Draw receives (column, row).
		for(int j =0; j<20; j++)	
        {	
        	for (int i = 0; i < 10; i++)// i对应X轴
            {	
        		Draw(i,j);		
        	}	
        }
		firstLoad = false;
        }
		catch(Exception ex)
		{
			Log.e("MainView", "Refresh", ex);
        }
	}
	/**
	 * The parameters hide the x and y fields. Cell (x,y) spans 70x37 pixels at (72x, 39y), leaving
	 * 2-pixel gaps; for x=3, y=2 that is left 216, top 78, right 286, bottom 115.
	 */
	private void Draw(int x,int y)
	{
		
			// The canvas targets cacheBitmap from construction, so the first pass fills only that
			// bitmap and leaves the position bitmap untouched.
			if(firstLoad == true)
			{
				p.setColor(Color.argb(255,235, 235, 235));
				oval3.left = 0+72*x;
				oval3.top = 0+39*y;
				oval3.right = x*72+70;
				oval3.bottom = y*39+37;
				cacheCanvas.drawRoundRect(oval3, 7,7, p);
				}
			else
			{
				// Without groups every cell reads from the one card for MainActivity.basebusNo.
				if(showGroup == false)
				{
					dev = MCFacade.Instance().GetDevice(MainActivity.basebusNo, MainActivity.basebusNo);	
				}
				else{
					if(baseGroup != 0 )
					{
						// Cell index y*10+x is the position in the group's member list; a group of
						// 12 fills cells 0 to 11, and the remaining cells get dev = null and are
						// blanked.
						if(groups.get(baseGroup).getDeviceNodes().size() >= x+10*y+1)
						{
							int busNo = groups.get(baseGroup).getDeviceNodes().get(y*10+x).getBusNo();
							dev = MCFacade.Instance().GetDevice(busNo,busNo);	
						}
						else{
							dev = null;
						}
					}
					else{
						dev = null;
					}
				}
					if (dev != null)
					{
					// The previous cell may have left the canvas on cachePositionMap, so the
					// status bitmap is selected again first.
					cacheCanvas.setBitmap(cacheBitmap);//剪贴
					if(showGroup == false)
					{
						// The card's node map is keyed from 1, so cell 0 reads key 1.
						deviceNode =((LoopCard)dev).getDeviceNodes().get(y*10+x+1);
					}
					else{
						if(groups.get(baseGroup).getDeviceNodes().size() >= x+10*y+1)
						{
							// Looks the member up on its own bus card by the member's uiPosition.
							deviceNode =((LoopCard)dev).getDeviceNodes().get(groups.get(baseGroup).getDeviceNodes().get(y*10+x).getUiPosition());//提供该组设备地址
						}
						else{
							deviceNode = null;
						}
					}
					oval3.left = 0+72*x;
					oval3.top = 0+39*y;
					oval3.right = x*72+70;
					oval3.bottom = y*39+37;
					if (deviceNode != null)
					{
						// Shielded nodes get the blank color on both bitmaps, with no text.
						if( deviceNode.shield==true)
						{	
							p.setColor(Color.argb(255,235, 235, 235));
							cacheCanvas.drawRoundRect(oval3, 7,7, p);
							cacheCanvas.setBitmap(cachePositionMap);//剪贴
							cacheCanvas.drawRoundRect(oval3, 7,7, p);
            			}
            			else{ 		
            				// For example, bus 2 and uiPosition 5 give 256 + 5 - 1 = 260.
            				sign = (deviceNode.getBusNo()-1)*256 + deviceNode.getUiPosition() -1; // 标记参数
            				if(laststatues[sign]   == deviceNode.getLastStatus()  &&
            				  lastFaultStatus[sign] == deviceNode.getLastFaultStatus() &&
        					 deviceNode.isClosing() == false && 
        					 deviceNode.isDisconnect() == true &&
        					 deviceNode.disconnectDraw == true)
            				{
            				}
            				// disconnectDraw stays true while disconnected and is cleared only
            				// when the node is next painted green.
            				if(deviceNode.isDisconnect() == true)
            				{
            					deviceNode.disconnectDraw = true;
            				}
            				laststatues[sign]      = deviceNode.getLastStatus();
            				lastFaultStatus[sign] = deviceNode.getLastFaultStatus();
            				// The demo setting "Y" forces green whatever the node's state.
            				if ((deviceNode.lmStat == LMStat.NORMAL && deviceNode.isDisconnect() == false ) || MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
                        	{	
            					
            					deviceNode.disconnectDraw = false;//重新展示通讯中断的闪烁。
            					p.setColor(Color.GREEN);
                        		cacheCanvas.drawRoundRect(oval3, 7,7, p);
                        	}
                        	else if (deviceNode.lmStat == LMStat.ALARM)
                        	{
                        		p.setColor(Color.RED);
                        		cacheCanvas.drawRoundRect(oval3, 7,7, p);
                        	}
                        	else // Fault
                        	{
                           		p.setColor(Color.YELLOW);
                           		cacheCanvas.drawRoundRect(oval3, 7,7, p);
                            	}
                        	// For type id 0x3301 the status color is painted over in cyan.
                        	if(deviceNode.getTypeID() == 0x3301)
                        	{
                        			p.setColor(Color.argb(255,  0, 255, 255));
                        			cacheCanvas.drawRoundRect(oval3, 7,7, p);
                        	}
                        	p.setColor(Color.BLUE);
                        	MCFacade.Instance().GetSysCfgAttr("m"+(deviceNode.getTypeID()>>8), "value");
                        	// Top line shows groupNo-deviceNo; the bottom line shows the MAC
                        	// zero-padded to 8 digits, so 1234 becomes 00001234.
                        	cacheCanvas.drawText(deviceNode.getGroupNo()+"-"+deviceNode.getDeviceNo(), 0+72*x+3, 0+39*y+13, p);
                        	cacheCanvas.drawText(String.format("%08d", deviceNode.getMacAddr()), 0+72*x+9, 0+39*y+35, p);
                        	// From here the same color rules are applied to the position bitmap,
                        	// this time with the position text.
                        	cacheCanvas.setBitmap(cachePositionMap);
                        	
                    		oval3.left = 0+72*x;
                    		oval3.top = 0+39*y;
                    		oval3.right = x*72+70;
                    		oval3.bottom = y*39+37;
                    		if ((deviceNode.lmStat == LMStat.NORMAL && deviceNode.isDisconnect() == false ) || MCFacade.Instance().GetSysCfgAttr("demo", "value").equals("Y"))
                    		{	
                    			p.setColor(Color.GREEN);
                    			cacheCanvas.drawRoundRect(oval3, 7,7, p);
                    		}
                    		else if (deviceNode.lmStat == LMStat.ALARM)
                    		{
                    			p.setColor(Color.RED);
                    			cacheCanvas.drawRoundRect(oval3, 7,7, p);
   
                    		}
                    		else // Fault
                    		{
                    			p.setColor(Color.YELLOW);
                    			cacheCanvas.drawRoundRect(oval3, 7,7, p);
                    				
                    		}
                    		cacheCanvas.drawRoundRect(oval3, 7,7, p);
                    		p.setColor(Color.BLUE);
                    		// Position text wraps at 7 characters and at most 14 are shown: 10
                    		// characters give 7 on the first line and 3 on the second, and 20
                    		// characters show only characters 0 to 13. Text of 7 characters or
                    		// fewer goes on the second line.
                    		if(!deviceNode.getPosition().trim().isEmpty()){
                    			if(deviceNode.getPosition().length() > 14){
                    				cacheCanvas.drawText(deviceNode.getPosition().substring(0,7), 0+72*x+3, 0+39*y+12, p);
                    				cacheCanvas.drawText(deviceNode.getPosition().substring(7,14), 0+72*x+3, 0+39*y+24, p);
                    			}
                    			else if(deviceNode.getPosition().length() > 7){
                    				cacheCanvas.drawText(deviceNode.getPosition().substring(0,7), 0+72*x+3, 0+39*y+12, p);
                    				cacheCanvas.drawText(deviceNode.getPosition().substring(7,deviceNode.getPosition().length()), 0+72*x+3, 0+39*y+24, p);
                    			}
                    			else 
                    				cacheCanvas.drawText(deviceNode.getPosition(), 0+72*x+3, 0+39*y+24, p);
                    		}
                    		else{
                    			// Empty or whitespace-only position text gets a placeholder label
                    			// instead.
                    			cacheCanvas.drawText("暂未编辑", 0+72*x+3, 0+39*y+12, p);
                    		}
                    		cacheCanvas.drawText(String.format("%08d", deviceNode.getMacAddr()), 0+72*x+9, 0+39*y+35, p);
            			}
					}
                	else//用来初始化没有的设备。
                	{	
                		p.setColor(Color.argb(255,235, 235, 235));
                		cacheCanvas.drawRoundRect(oval3, 7,7, p);
                		cacheCanvas.setBitmap(cachePositionMap);
                		cacheCanvas.drawRoundRect(oval3, 7,7, p);
                	}
				}
				else{
						// With no card, the cell is blanked on both bitmaps, and each bitmap is
						// set explicitly.
						p.setColor(Color.argb(255,235, 235, 235));
						oval3.left = 0+72*x;
						oval3.top = 0+39*y;
						oval3.right = x*72+70;
						oval3.bottom = y*39+37;
	                	cacheCanvas.setBitmap(cacheBitmap);//剪贴
	                	cacheCanvas.drawRoundRect(oval3, 7,7, p);
	                	cacheCanvas.setBitmap(cachePositionMap);
	                	cacheCanvas.drawRoundRect(oval3, 7,7, p);
				}
			}
	}
	
	/**
	 * The comparisons are strict, so gaps and borders map to -1: 150 lies between 144 and 214 and
	 * gives column 2, while 71 and 0 both give -1.
	 */
	private int getCoordinateX(float pos)
	{
		int i = 0;
		int index = -1;
		for(i=0; i<10; i++)
		{
			if(pos > 0+72*i && pos < 0+72*i + 70)
			{
				index = i;
			}
		}
		return index;
	}
	/**
	 * Only rows 0 to 4 are recognized, so any position past 193 gives -1; 50 lies between 39 and
	 * 76 and gives row 1.
	 */
	private int getCoordinateY(float pos)
	{
		int i = 0;
		int index = -1;
		for(i=0; i<5; i++)
		{
			if(pos > 0+39*i && pos < 0+39*i + 37)
			{
				index = i;
			}
		}
		return index;
	}
	/**
	 * Uses raw touch coordinates, with the row offset x added afterwards: column 2, row 1 and x =
	 * 3 give 2 + 10 + 1 + 30 = 43. Returning false lets the view go on to dispatch the click, so
	 * onClick sees the address just set.
	 */
	public boolean onTouch(View v, MotionEvent event) 
	{			
		float positionx = event.getX();
		float positiony = event.getY();
		CoordinateX = getCoordinateX(positionx);
		CoordinateY = getCoordinateY(positiony);
		address = (CoordinateX<0||CoordinateY<0)?0:CoordinateX+CoordinateY*10 +1+x*10;
		return false;
	}
	public void onClick(View v) 
	{
		if (Algorithm.isFastDoubleClick()) 
	    {
	       return;
	    }
	    else{ 
	    	if (showGroup == true)
	    	{
	    		if(baseGroup != 0)
	    		{
	    			// address is 1-based, so the member at list index address-1 is opened.
	    			if(address>0 && groups.get(baseGroup).getDeviceNodes().size()>=address && groups.get(baseGroup).getDeviceNodes().get(address-1)!=null)
	    			{	    				
	    	    		Intent intent = new Intent();
	    				intent.setClass(context, DeviceInfoActivity2.class);
	    				// The group branch passes both bus and uiPosition because members can
	    				// belong to different buses.
	    				intent.putExtra("busno", groups.get(baseGroup).getDeviceNodes().get(address-1).getBusNo());
	    				intent.putExtra("address", groups.get(baseGroup).getDeviceNodes().get(address-1).getUiPosition());
	    				((Activity)context).startActivityForResult(intent,ActivityJumpResult.SoundOff.getValue());	
	    			}
	    		}

			}
	    	else
	    	{
	    		// dev is whatever the last Draw call assigned. Its node map uses the same 1-based
	    		// keys as Draw, so address works directly as the key.
	    		if (dev != null && ((LoopCard) dev).getDeviceNodes().get(address)!=null)
	    		{	    			
	    	    	Intent intent = new Intent();
	    			intent.setClass(context, DeviceInfoActivity2.class);
	    			intent.putExtra("address", address);
	    			((Activity)context).startActivityForResult(intent,ActivityJumpResult.SoundOff.getValue());	    		
		    	}    
			}
		}
	}
	
    /**
     * Only stores the offsets; onDraw and onTouch pick them up on their next call.
     */
    public void SetBitmap(int x,int y)
    {
    	this.y = y;
    	this.x = x;
   }
}
