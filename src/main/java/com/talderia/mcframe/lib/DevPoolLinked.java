/*
 * Keeps devices in insertion order in a singly linked list, and the tail reference lets each
 * append run in constant time.
 */
package com.talderia.mcframe.lib;

import com.talderia.mcframe.device.Device;

public class DevPoolLinked {

    private Node first = null;// 头结点
    private Node tail = null;// 尾节点

    //单向链表添加节点
    public void AddNode(Device data) {

        Node node = new Node(data);

        // 则让头结点指向该节点
        if (first == null) {
            // first is null here, so next stays null and the new node becomes both head and tail.
            node.next = first;
            this.first = node;
            this.tail=this.first;
        }else{
            this.tail.next=node;
            this.tail=node;
        }
    }

    //清空单向链表
    public void Clear(){
        // Clearing both references drops the whole chain at once.
        this.first=null;
        this.tail=null;
    }

    // 定义单向链表的结点类
    private class Node {

        private Device data; // 数据域，存储数据
        public Node next; // 指针域，指向下一个结点

        public Node(Device data) {
            this.data = data;
        }

    }
}
