/*
 * Shows the nodes of one loop card as a ten-by-ten grid of rounded cells painted into an
 * off-screen bitmap, and lets a tap toggle a node's shield flag. Refresh paints every cell through
 * Draw, which also stores the fetched device in dev, and onDraw only copies the bitmap to the
 * screen. A touch first records the cell and node address. The click that follows uses them to
 * flip the flag, persist it through PhyDevices, repaint that cell and invalidate.
 */
package com.talderia.controls;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.talderia.lm.LoopCard;
import com.talderia.lm.entities.PhyDevices;
import com.talderia.lmsys.MainActivity;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.support.Algorithm;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class ShieldView extends View implements View.OnTouchListener,View.OnClickListener {
	private int address=0;
	private Device dev=null;
	private RectF oval3 = new RectF(0,0,0,0);
	private RectF oval4= new RectF(0,0,0,0);
	private Paint p = new Paint();
	private final int VIEW_WIDTH = 1089;
	private final int VIEW_HEIGHT = 1200;
	private  Bitmap cacheBitmap = null;
	private  Bitmap newBitmap = null;
	private  Bitmap cachePositionMap = null;
	private  Canvas cacheCanvas= null;
	private boolean firstLoad = true;
	private Context context;
	private DeviceNode deviceNode;
	/**
	 * Passed as both arguments of GetDevice in Draw to pick the loop card whose nodes are shown.
	 */
	public int busNo=1;
	/**
	 * Column and row of the last touch, -1 when it fell outside every cell; onClick repaints the
	 * cell at these.
	 */
	private int x=0;
	private int y=0;
	private Map<Integer,DeviceNode> nodes=new HashMap<Integer,DeviceNode>();
	private SimpleDateFormat dateFormatyd = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
	public ShieldView(Context context) {	
		super(context);
	}
	@SuppressLint("DrawAllocation")
	public ShieldView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
		setOnTouchListener(this);
		setOnClickListener(this);
		cacheBitmap = Bitmap.createBitmap(VIEW_WIDTH,VIEW_HEIGHT, Bitmap.Config.ARGB_8888);
		cacheCanvas = new Canvas();
		cacheCanvas.setBitmap(cacheBitmap);
		try {
			context.getAssets();
		} catch (Exception e) {
		}
	}	
	/**
	 * Only paints the cache, so the result appears after the next invalidate. Each cell is drawn
	 * in its own try, so a failing cell is logged and the rest still paint.
	 */
	public void Refresh(){
	 p.setStyle(Paint.Style.FILL);
	 p.setTextSize(12);
	 p.setColor(Color.LTGRAY);
	  p.setAntiAlias(true);
	 for(int i=0;i<10;i++){
	 for(int j=0;j<10;j++){
	try{
        Draw(j, i);}
        catch(Exception em)
        {
        	Log.e("ShieldView", "Draw "+j+","+i, em);
       }
	 }
	 }
	}
	/**
	 * Cell (x, y) spans x*96 to x*96+94 and y*53 to y*53+51, leaving 2 px gaps, and shows node key
	 * y*10+x+1, so keys run 1 to 100; cell (2, 1) has key 13 with left 192 and top 53.
	 */
	private void Draw(int x,int y)
	{
		// Reassigns the shared dev field on every call, and onClick depends on it; with no device
		// the cell is painted light gray.
		dev=MCFacade.Instance().GetDevice(busNo, busNo);
	if(dev!=null){
		cacheCanvas.setBitmap(cacheBitmap);
		deviceNode=((LoopCard)dev).getDeviceNodes().get(y*10+x+1);
		oval3.left=0+x*96;oval3.top=0+y*53;oval3.right=94+x*96;oval3.bottom=51+y*53;
		if(deviceNode!=null){
			if(deviceNode.shield){
		        p.setColor(Color.argb(255, 0, 255,255));//青色
		        cacheCanvas.drawRoundRect(oval3, 7, 7, p);
			}
			else{
				p.setColor(Color.GREEN);
				cacheCanvas.drawRoundRect(oval3, 7, 7, p);
			}
			p.setColor(Color.BLUE);
				int id=deviceNode.getTypeID();
				// The type name is looked up by the bits above the low eight; an id of 0x0305
				// gives 3 and the key "m3".
				int TypeID=id>>8;
				String type=	MCFacade.Instance().GetSysCfgAttr("m"+TypeID, "value");
			    cacheCanvas.drawText(type,2+x*96,29+y*53, p);
			    cacheCanvas.drawText("RQC:"+String.format("%08d", deviceNode.getMacAddr()),5+x*96,49+y*53, p);
			   
		}
		else{
			 p.setColor(Color.argb(255, 235, 235, 235));//淡灰色
			 cacheCanvas.drawRoundRect(oval3, 7, 7, p);
			}
		
	}
	else{
		oval3.left=0+x*96;oval3.top=0+y*53;oval3.right=94+x*96;oval3.bottom=51+y*53;
		 p.setColor(Color.argb(255, 235, 235, 235));//淡灰色
		cacheCanvas.setBitmap(cacheBitmap);
		cacheCanvas.drawRoundRect(oval3, 7, 7, p);
	}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        canvas.drawBitmap(cacheBitmap, 0, 0, p);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	 float positionx=event.getX();
	 float positiony=event.getY();
	 x=getCoordinateX(positionx);
	 y=getCoordinateY(positiony);
     address=(x<0||y<0)?0:x+y*10+1;
	 return false;
	}
	public void onClick(View v) {
		    // Acts only when Algorithm.isFastDoubleClick reports false and an earlier Refresh has
		    // set dev.
		    if ((!Algorithm.isFastDoubleClick())) {
		    	if(dev!=null&&((LoopCard) dev).getDeviceNodes().get(address)!=null){
		    		if(((LoopCard) dev).getDeviceNodes().get(address).shield){
		    			((LoopCard) dev).getDeviceNodes().get(address).shield=false;
		    			((LoopCard) dev).getDeviceNodes().get(address).setLastStatus(-1);
		    			oval3.left=0+x*96;oval3.top=0+y*53;oval3.right=94+x*96;oval3.bottom=51+y*53;
				        p.setColor(Color.GREEN);
				        cacheCanvas.drawRoundRect(oval3, 7, 7, p);
				        // Persists the cleared flag as 0, keyed by the node's MAC address; the
				        // other branch stores 1 and also stamps shieldTime from MainActivity.date.
				        PhyDevices pd=new PhyDevices();
				        pd.setMacAddr(((LoopCard) dev).getDeviceNodes().get(address).getMacAddr());
				        pd.setShield(0);
				        pd.UpdateShield();
		    		}
		    		else{
		    			((LoopCard) dev).getDeviceNodes().get(address).shieldTime=dateFormatyd.format(MainActivity.date);
		    			((LoopCard) dev).getDeviceNodes().get(address).shield=true;
		    			((LoopCard) dev).getDeviceNodes().get(address).setLastStatus(-1);
				        oval3.left=0+x*96;oval3.top=0+y*53;oval3.right=94+x*96;oval3.bottom=51+y*53;
					        p.setColor(Color.argb(255, 0, 255,255));//青色
					        cacheCanvas.drawRoundRect(oval3, 7, 7, p);		
				        PhyDevices pd=new PhyDevices();
				        pd.setMacAddr(((LoopCard) dev).getDeviceNodes().get(address).getMacAddr());
				        pd.setShield(1);
				        pd.UpdateShield();
		    		}
			    	// The fill just painted covers the old labels, so the type name and the
			    	// address padded to eight digits (1234 prints as 00001234) are drawn again on
			    	// top.
			    	p.setColor(Color.BLUE);
				        int id=((LoopCard) dev).getDeviceNodes().get(address).getTypeID();
				        int TypeID=id>>8;
				        String type=	MCFacade.Instance().GetSysCfgAttr("m"+TypeID, "value");
					    cacheCanvas.drawText(type,2+x*96,29+y*53, p);
					    cacheCanvas.drawText("RQC:"+String.format("%08d", ((LoopCard) dev).getDeviceNodes().get(address).getMacAddr()),5+x*96,49+y*53, p);
				        
		    	}
			    invalidate();
		    }
		    
	}
	/**
	 * A position counts only strictly inside a cell's 94 px span, so 95.5 falls in the gap after
	 * column 0 and returns -1, as does anything at 960 or beyond.
	 */
	private int getCoordinateX(float pos){
	  int index=-1;
	  for(int i=0;i<10;i++){
		if(pos>(0+i*96)&&pos<(0+(96-2f)+i*96)){index=i;}
		} 
	return index;
	}
	private int getCoordinateY(float pos){
		int index=-1;
		for(int i=0;i<10;i++){
		if(pos>(0+i*53)&&pos<(0+(53-2f)+i*53)){index=i;}
		}  
		return index;
		}
}
