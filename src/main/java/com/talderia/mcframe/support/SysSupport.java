/*
 * Opens a named file from the app's private files directory, falling back to bundled assets
 * through the shared MContext.
 */
package com.talderia.mcframe.support;

import com.talderia.mcframe.lib.MContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SysSupport {
	
	/**
     * 获取输入流，先从应用文件目录读取，找不到时从assets读取
     * @return 读取失败时返回null
     */
    public static InputStream GetInputStream(String fileName){
    	InputStream is = null;

    	try {
    		is = MContext.Instance().GetAndroidContext().openFileInput(fileName);
		} catch (FileNotFoundException e) {
			// If assets also fail, the error is printed and null is returned.
			try {
				is = MContext.Instance().GetAndroidContext().getAssets().open(fileName);

			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
    	
    	return is;
    }
}
