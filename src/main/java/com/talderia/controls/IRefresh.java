package com.talderia.controls;

public interface IRefresh 
{
	/*
	 * 1.当前用户组
	 * 2.当前用户
	 */
	public void Refresh(int currentuserGroup,int currentuser);
}
