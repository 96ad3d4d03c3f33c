package cn.org.bjca.anysign.android.issue.modules.barcode.bjca;

/**
 * Ordinals equal block positions in both formats and serve as lookup keys.
 */
public enum BlockDescription {
	TAG, // 标识位
	TEMPLATE_ID, // 模板编号
	CERT_SN, // 证书序列号
	SIGNED_DATA, // 签名数据
	CONTENT; // 内容数据
}
