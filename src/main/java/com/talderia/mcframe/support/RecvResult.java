/*
 * Lists the possible outcomes of a receive, with Success first.
 */
package com.talderia.mcframe.support;

public enum RecvResult {
	Success, //0 - 成功
	Exception,
	Error,
	Fault,
	TimeOut
}
