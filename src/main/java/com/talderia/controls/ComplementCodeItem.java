/*
 * Row view for one loop card's automatic complement-code setting: a label names the card and a
 * button toggles the setting. SetLoopcard must run before the button is pressed, since the click
 * handler fetches the LoopCard from MCFacade by the stored number, which is 0 until then.
 */
package com.talderia.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.lm.LoopCard;
import com.talderia.mcframe.MCFacade;

public class ComplementCodeItem extends LinearLayout {
	private TextView tvLoopCard;
	private Button buttonon;
	private int LoopcardNo;

	public ComplementCodeItem(Context context) {
		super(context);
	}

	public ComplementCodeItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.complementcodeitem, this);

		tvLoopCard = (TextView) findViewById(R.id.TextViewloopcard);
		buttonon = (Button) findViewById(R.id.buttoncomplementcodeon);
		buttonon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 自动补码
				if (buttonon.getText().toString().equals("开启")) {
					buttonon.setText("关闭");
					LoopCard lp = (LoopCard) MCFacade.Instance().GetDevice(
							LoopcardNo, LoopcardNo);
					lp.SetComplementCodeOff(true);
				} else {
					buttonon.setText("开启");
					LoopCard lp = (LoopCard) MCFacade.Instance().GetDevice(
							LoopcardNo, LoopcardNo);
					lp.SetComplementCodeOn(true);
				}
			}
		});
	}

	public void SetLoopcard(int loopcardno) {
		this.LoopcardNo = loopcardno;
		tvLoopCard.setText("回路卡" + loopcardno + "当前状态：");
	}

	/*
	 * 自动定义0为关闭 1为开启
	 */

	public void SetButtonText(int value) {
		// Values other than 0 or 1 leave the caption unchanged.
		if (value == 0)
			buttonon.setText("关闭");
		else if (value == 1)
			buttonon.setText("开启");
	}
}
