/*
 * Callback contract for passing a current page and page count to implementers.
 */
package com.talderia.controls;

public interface IRefresh 
{
	/*
	 * 1.当前页
	 * 2.总页数
	 */
	public void Refresh(int pagenow,int pagetotal);
}
