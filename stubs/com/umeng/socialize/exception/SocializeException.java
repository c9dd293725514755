// Stand-in for the Umeng social-share service: the error type of sign-in callbacks. Never thrown here.
package com.umeng.socialize.exception;

public class SocializeException extends Exception {
	public SocializeException(String message) {
		super(message);
	}
}
