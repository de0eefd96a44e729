package com.talderia.lmsys;

import static com.talderia.lmsys.SeniorManageTest.Count;
import static com.talderia.lmsys.SeniorManageTest.Text;
import static com.talderia.lmsys.SeniorManageTest.Touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.example.lmsys.R;
import com.talderia.stubs.UsbBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The screens reached from 高级设置: 功能使能 + 屏蔽, 导入设备, 系统信息, 修改密码. */
@RunWith(RobolectricTestRunner.class)
public class SeniorScreensTest {

	@Test
	public void functionShieldImportSystemInfoAndPassword() throws Exception {
		File dir = Files.createTempDirectory("senior").toFile();
		// The printer's port points at a file in the temp dir.
		MainActivity main = Panel.Start("printer@port", new File(dir, "printer").getPath());
		// 0x0102 shows in 系统信息 as "1.2": high byte 1, low byte 2.
		UsbBoard.Set(1, 0x100, 0x0102); // loop card 1: version 1.2, message / lost message counters
		UsbBoard.Set(1, 0x60C, 9);
		UsbBoard.Set(1, 0x60B, 1);
		Panel.Register(main, 1, 1, 10010001, 0x2800);
		Panel.Register(main, 1, 60, 10010060, 0x2800);   // the 10 x 10 grid's sixth row, last column
		SeniorManageActivity senior = SeniorManageTest.Senior(main, "super");

		// 功能使能: the four switches flip, ip / thresholds / host id saved with OK
		Touch(senior.findViewById(R.id.imgfunction), 10);
		Function_Activity fn = Panel.Opened(senior, Function_Activity.class);
		// Each click flips one switch. The saved batState N and baud, printer and autofind Y below
		// follow from one flip each.
		for (int id : new int[] { R.id.buttonbat, R.id.buttonbaud, R.id.buttonprinter, R.id.buttonautofind })
			fn.findViewById(id).performClick();
		((TextView) fn.findViewById(R.id.editTextip)).setText("127.0.0.2");
		((TextView) fn.findViewById(R.id.editTextiauto)).setText("300");
		((TextView) fn.findViewById(R.id.editTexttauto)).setText("70");
		((TextView) fn.findViewById(R.id.editTextid)).setText("H0001");
		Touch(fn.findViewById(R.id.buttonok), 10);
		assertEquals("N Y Y Y 127.0.0.2 300 70 H0001",
				SeniorManageTest.Saved(main, "batState", "baud", "printer", "autofind", "ip", "iauto", "tauto", "hostid"));

		// 屏蔽: touching the device shields it (PhyDevices, 屏蔽 line on the main screen), touching again lifts it
		Touch(fn.findViewById(R.id.buttonshield), 10);
		ShieldActivity shield = Panel.Opened(fn, ShieldActivity.class);
		// The touch lands at (1, 1), the cell of address 1, which holds node 10010001.
		Touch(shield.findViewById(R.id.shieldview), 10);
		assertTrue(Panel.Until(() -> MainActivity.textshield.contains("屏蔽"), 20));
		assertEquals(1, Count(main, "select Shield from PhyDevices where MacAddr = 10010001"));
		Panel.Run(1.1);
		Touch(shield.findViewById(R.id.shieldview), 10);
		assertTrue(Panel.Until(() -> MainActivity.textshield.isEmpty(), 20));
		assertEquals(0, Count(main, "select Shield from PhyDevices where MacAddr = 10010001"));
		Panel.Run(1.1);
		// (874, 275) falls in the cell of address 60: sixth row, last column.
		Panel.Touch(shield.findViewById(R.id.shieldview), 874, 275);
		assertTrue(Panel.Until(() -> Count(main, "select Shield from PhyDevices where MacAddr = 10010060") == 1, 5));
		Panel.Run(1.1);
		Panel.Touch(shield.findViewById(R.id.shieldview), 95, 328);   // the gap before row 7's first cell: no device
		// The count stays 1, so the touch in the gap flipped nothing.
		Panel.Run(1);
		assertEquals(1, Count(main, "select Shield from PhyDevices where MacAddr = 10010060"));

		// 导入设备: a missing file imports nothing; a file's rows go into Positions
		Touch(senior.findViewById(R.id.imgimport), 10);
		ImportDeviceActivity imp = Panel.Opened(senior, ImportDeviceActivity.class);
		((TextView) imp.findViewById(R.id.editTextfile)).setText(new File(dir, "none.csv").getPath());
		imp.findViewById(R.id.buttonfileread).performClick();
		// A missing file is refused on reading, and import without a successful read is refused
		// too.
		assertEquals("文件读取失败", ShadowToast.getTextOfLatestToast());
		imp.findViewById(R.id.buttonimport).performClick();
		assertEquals("请先读取文件", ShadowToast.getTextOfLatestToast());
		File file = new File(dir, "devices.csv");
		Panel.Register(main, 2, 1, 10020001, 0x2A00);   // the second row's device is on bus 2, whose loop card is not loaded
		Files.write(file.toPath(), ("1号门,1,一层,10010001,1,C1,门磁,S,T,P,P1,0,2024-01-01\n"
				+ "2号门,2,一层,10020001,1,C1,门磁,S,T,P,P1,0,2024-01-01\n").getBytes(StandardCharsets.UTF_8));
		((TextView) imp.findViewById(R.id.editTextfile)).setText(file.getPath());
		imp.findViewById(R.id.buttonfileread).performClick();
		imp.findViewById(R.id.buttonimport).performClick();
		assertTrue(Panel.Until(() -> Count(main, "select count(*) from Positions where MacAddr = 10010001 and DeviceDesc = '1号门'") == 1, 20));
		// The bus 2 row is saved even though bus 2's loop card is not loaded.
		assertEquals(1, Count(main, "select count(*) from Positions where MacAddr = 10020001"));

		// 系统信息: versions, app version, time and counters as the board reports them
		Touch(senior.findViewById(R.id.imginfo), 10);
		SystemInfoActivity info = Panel.Opened(senior, SystemInfoActivity.class);
		// Both counters must be positive whole numbers, as set on the board (9 and 1).
		assertTrue(Panel.Until(() -> (Text(info, R.id.editTextmsgcnt) + " " + Text(info, R.id.editTextlostmsgcnt)).matches("[1-9]\\d* [1-9]\\d*"), 20));
		// "总线1:1.2  ", with two trailing spaces, is bus 1's card version from 0x0102.
		assertEquals("1.2.3|总线1:1.2  |1.0", Text(info, R.id.editTextversion) + "|" + Text(info, R.id.editTextversion2) + "|"
				+ Text(info, R.id.editTextappversion));
		// Eight digits starting with 20, a dot, then six digits.
		assertTrue(Text(info, R.id.textViewsystemtime).matches("20\\d{6}\\.\\d{6}"));

		// 修改密码: empty and different entries refused; the new super password opens 高级设置
		Touch(senior.findViewById(R.id.imgpw), 10);
		UpdatePasswordActivity up = Panel.Opened(senior, UpdatePasswordActivity.class);
		up.findViewById(R.id.imgsuper).performClick();
		UserManageActivity user = Panel.Opened(up, UserManageActivity.class);
		// Opened from imgsuper, the user name is already filled with "super".
		assertEquals("super", Text(user, R.id.editTextusername));
		Touch(user.findViewById(R.id.buttonok), 10);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		((TextView) user.findViewById(R.id.editTextpassword)).setText("1111");
		((TextView) user.findViewById(R.id.editTextpasswordag)).setText("2222");
		Touch(user.findViewById(R.id.buttonok), 10);
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		((TextView) user.findViewById(R.id.editTextpasswordag)).setText("1111");
		Touch(user.findViewById(R.id.buttonok), 10);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// Logging in with "1111" must open 高级设置, so the super password really changed.
		SeniorManageTest.Senior(main, "1111");
	}
}
