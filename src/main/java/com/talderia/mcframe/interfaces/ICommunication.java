/*
 * Contract for a byte channel that is configured from a string map, opened, then used to send and
 * read.
 */
package com.talderia.mcframe.interfaces;

import java.util.Map;

public interface ICommunication
{
    public boolean Init(Map<String, String> conf);
    public void Dispose();
    public boolean Open();
    public void Send(byte[] data);
    public void Send(int devNum, byte[] data);
    public int ReadBytes(int[] data,int timeout);
}
