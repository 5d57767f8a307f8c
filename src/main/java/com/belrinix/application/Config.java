package com.belrinix.application;

/**
 * @Description : 全局配置文件
 */
public class Config {

	/**
	 * Static final Strings and ints are inlined into the classes that read them, so changing these
	 * requires rebuilding those classes too. apAddress is read from the system property
	 * "belrinix.apAddress" (default the rack's own access point) and is not inlined.
	 */
	public static final String apAddress = System.getProperty("belrinix.apAddress", "192.168.4.1");
	public static final String apPassword = "88888888";
	public static final int apPort = 9616;

//	访问服务器地址和端口
	public static final String MAJORDOMAIN="zgl";
	public static final String SUBDOMAIN = "zgl";
	public static final String serviceName = "storge";
	public static final int serviceVersion = 1;
	public static final long MAJORDOMAINID = 5051L;

	public static final String remoteHost = "";
	public static final int remotePort = 0;
	
	// UDP端口
		public static final int udpApPort = 9619;
		public static final int udpLocalPort = 9618;

	public static final int LIGHT_MSGCODE = 68;
}
