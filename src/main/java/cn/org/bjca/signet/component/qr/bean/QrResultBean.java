package cn.org.bjca.signet.component.qr.bean;

/**
 * What the scanner reports: an error code ("0x00000000" on success), its message, and the decoded
 * text, which is null unless a code was decoded.
 */
public class QrResultBean {
	private String errCode;
	private String errMsg;
	private String qrCode;

	public String getErrCode() {
		return errCode;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}
}
