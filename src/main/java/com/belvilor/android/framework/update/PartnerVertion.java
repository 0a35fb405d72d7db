package com.belvilor.android.framework.update;

/**
 * 升级检查的应答: 服务器上最新的版本
 */
public class PartnerVertion {

	public int versionCode;

	/** 升级说明,换行写作\n */
	public String description;

	/** 是否强制升级 */
	public boolean mustUpdate;

	/** 安装包下载地址 */
	public String url;
}
