/*
 * Unchecked exception that carries only a message, usable within this package.
 */
package com.talderia.lm.entities;

final class QuitCockroachException extends RuntimeException {

	public QuitCockroachException(String errorMsg) {
		super(errorMsg);
	}
}
