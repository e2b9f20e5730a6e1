/*
 * Keeps one shared instance holding the app id, srv, srvz and user id strings that
 * KPlusJsonUtil.getHttpResponse puts into the login query string; the fields are public and also
 * reachable through plain getters and setters.
 */
package com.bralavel.kplus.info;

/**
 * 用户信息保存
 */
public class KPlusUserInfo {
	
	/**
	 * Created when the class loads, so getInstance never returns null, but each field stays null
	 * until set.
	 */
	private static KPlusUserInfo kPlusUserInfo = new KPlusUserInfo();
	
	private KPlusUserInfo() {
		
	}
	
	public static KPlusUserInfo getInstance() {
		return kPlusUserInfo;
	}
	
	public String KPlusAppid;
	public String KPlusSrv;
	public String KPlusUserid;
	public String KPlusSrvz;
	
	public String getKPlusAppid() {
		return KPlusAppid;
	}
	public void setKPlusAppid(String kPlusAppid) {
		this.KPlusAppid = kPlusAppid;
	}
	public String getKPlusSrv() {
		return KPlusSrv;
	}
	public void setKPlusSrv(String kPlusSrv) {
		this.KPlusSrv = kPlusSrv;
	}
	public String getKPlusUserid() {
		return KPlusUserid;
	}
	public void setKPlusUserid(String kPlusUserid) {
		this.KPlusUserid = kPlusUserid;
	}
	public String getKPlusSrvz() {
		return KPlusSrvz;
	}
	public void setKPlusSrvz(String kPlusSrvz) {
		this.KPlusSrvz = kPlusSrvz;
	}

	@Override
	public String toString() {
		return "KPlusUserInfo [KPlusAppid=" + KPlusAppid + ", KPlusSrv=" + KPlusSrv + ", KPlusUserid=" + KPlusUserid
				+ ", KPlusSrvz=" + KPlusSrvz + "]";
	}
}
