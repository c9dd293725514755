// Stand-in for the Umeng social-share service: the share record passed to listeners. Holds nothing.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
