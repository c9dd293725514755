// Stand-in for the Umeng social-share service: the request kind passed to UMServiceFactory.
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
