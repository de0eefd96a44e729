/*
 * Declares a configuration-file contract: load from a stream, save to a file, and read or update
 * children, values and attributes of nodes addressed by a path string.
 */
package com.talderia.mcframe.interfaces;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public interface IConfigure
{
    void LoadCfgFile(InputStream data);

    boolean SaveCfgFile(File file);

    List<String> GetNodeChilds(String nodePath);

    String GetNodeValue(String nodePath);

    String GetNodeAttr(String nodePath,String attrName);

    boolean SetNodeAttr(String nodePath,String attrName,String strNewValue);

    String GetNodeNameByAttrValue(String NodePath,String attrName,String attrValue);

}
