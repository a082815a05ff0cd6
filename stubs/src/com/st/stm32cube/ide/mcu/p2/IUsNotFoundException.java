/*
 * Stand-in for the provisioning front's error: the repository could not be read.
 */
package com.st.stm32cube.ide.mcu.p2;

public class IUsNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public IUsNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
