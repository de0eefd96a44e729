/*
 * Holds one parsed XML configuration document in memory, reads and changes attributes of its
 * elements, and writes the document back to a file. LoadCfgFile must run first, because before
 * then every lookup hits a null document and the catch blocks turn that into null or false. Each
 * lookup takes the first element with the given tag name anywhere under the root, in document
 * order. Reads, the update and the save all run under one lock, and loading swaps in the new
 * document under that same lock.
 */
package com.talderia.mcframe.components;

import com.talderia.mcframe.interfaces.IConfigure;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * XML配置文件读写组件
 */
public class XmlMode implements IConfigure {

    private Document doc;
    /**
     * Guards doc so that a save cannot run in the middle of an attribute change or a document
     * swap.
     */
    private Object lock = new Object();

    //关闭解析器特性，解析器不支持时忽略
    private static void DisableFeature(DocumentBuilderFactory dbf, String feature) {
        try {
            dbf.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
        }
    }

    //载入配置文件
    @Override
    public void LoadCfgFile(InputStream is) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            //禁止加载外部实体
            DisableFeature(dbf, "http://xml.org/sax/features/external-general-entities");
            DisableFeature(dbf, "http://xml.org/sax/features/external-parameter-entities");
            DisableFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Parsing runs outside the lock, so a slow stream does not block readers. Only the
            // finished document is swapped in, and a failed parse keeps the previous one.
            Document tempDoc = db.parse(is);
            synchronized (lock) {
                doc = tempDoc;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取指定节点的value属性值
    @Override
    public String GetNodeValue(String nodeName) {
        return GetNodeAttr(nodeName, "value");
    }

    //获取指定Node子节点的属性的值
    @Override
    public String GetNodeAttr(String nodeName, String attrName) {
        String attrValue = null;

        try {
            synchronized (lock) {
                //获取根元素并定位指定节点
                Element rootElement = doc.getDocumentElement();
                // getElementsByTagName searches all descendants, so a same-named element nested
                // deeper also matches, and item(0) is null when none exists.
                Node item = rootElement.getElementsByTagName(nodeName).item(0);

                //通过属性名获取属性
                Node attr = item.getAttributes().getNamedItem(attrName);

                attrValue = attr.getNodeValue();
            }

            return attrValue;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    //根据属性的值获取Node子节点的NodeName 例如：attrValue="COM2"，返回modbuscom
    @Override
    public String GetNodeNameByAttrValue(String nodeName, String attrName, String attrValue) {
        String nodeValue = null;

        try {
            synchronized (lock) {
                //获取根元素并定位指定节点
                Element rootElement = doc.getDocumentElement();
                Node item = rootElement.getElementsByTagName(nodeName).item(0);
                NodeList nodes = item.getChildNodes();
                // 遍历子节点
                for (int i = 0; i < nodes.getLength(); i++) {
                    if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        //通过属性名获取属性
                        Node attr = nodes.item(i).getAttributes().getNamedItem(attrName);
                        String subAttrValue = attr == null ? null : attr.getNodeValue();
                        // Non-element children and children lacking the attribute are passed over,
                        // and the first match wins. For example, with attrName port, a child
                        // <modbuscom port="COM2"/> and attrValue COM2, the result is modbuscom;
                        // with no match the result is null.
                        if (subAttrValue != null && subAttrValue.equals(attrValue)) {
                            nodeValue = nodes.item(i).getNodeName();
                            break;
                        }
                    }
                }
            }

            return nodeValue;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //获取指定节点下的全部Childs
    @Override
    public List<String> GetNodeChilds(String nodeName) {
        try {
            synchronized (lock) {
                List<String> list = new ArrayList<String>();
                Element rootElement = doc.getDocumentElement();
                NodeList nodes = rootElement.getElementsByTagName(nodeName).item(0).getChildNodes();

                for (int i = 0; i < nodes.getLength(); i++) {
                    if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        // Collects only the tag names of direct element children, in document
                        // order. A node with no element children gives an empty list, while a
                        // missing node gives null.
                        list.add(nodes.item(i).getNodeName());
                    }
                }

                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //设置指定Node子节点的属性的值
    @Override
    public boolean SetNodeAttr(String nodeName, String attrName, String attrValue) {
        try {
            synchronized (lock) {
                //获取根元素并定位指定节点
                Element rootElement = doc.getDocumentElement();
                Node item = rootElement.getElementsByTagName(nodeName).item(0);

                //通过属性名获取属性
                Node attr = item.getAttributes().getNamedItem(attrName);
                // Only an existing attribute can be changed; a missing one fails and returns
                // false. The change stays in memory until SaveCfgFile writes it.
                attr.setNodeValue(attrValue);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //保存配置文件
    @Override
    public boolean SaveCfgFile(File cfgFile) {
        boolean flag = false;
        TransformerFactory tf = TransformerFactory.newInstance();

        try {
            synchronized (lock) {
                // A transformer with no stylesheet copies the document as it is into the file, and
                // any failure returns false.
                Transformer transformer = tf.newTransformer();
                DOMSource source = new DOMSource(doc);

                StreamResult result = new StreamResult(cfgFile);
                transformer.transform(source, result);
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

}
