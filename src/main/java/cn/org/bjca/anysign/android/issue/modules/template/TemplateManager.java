/*
 * Loads a business template for a template id by choosing one of three raw resources, reading it
 * fully into memory and passing the text to BaseTemplate.parse. The returned template is always a
 * new BaseTemplate, even when reading or parsing fails.
 */
package cn.org.bjca.anysign.android.issue.modules.template;

import android.content.Context;

import cn.org.bjca.anysign.android.issue.R;

import java.io.IOException;
import java.io.InputStream;

public class TemplateManager {

	private static final String v1Template = "{\"TemplateID\":\"T123\",\"VerifyCert\":\"MIIDozCCAoygAwIBAgIKEAAAAAAAAAAIJjAMBggqgRzPVQGDeAUAMGExCzAJBgNVBAYTAkNOMRAwDgYDVQQIDAdiZWlqaW5nMRAwDgYDVQQHDAdiZWlqaW5nMQ0wCwYDVQQKDARheHR4MQ0wCwYDVQQLDARheHR4MRAwDgYDVQQDDAdyb290LWNhMB4XDTEzMDkwOTE2MDAwMFoXDTE0MDkxMDE1NTk1OVowWjELMAkGA1UEBgwCQ04xDzANBgNVBAgMBuWMl+S6rDEPMA0GA1UEBwwG5a+G5LqRMRIwEAYDVQQLDAnpg6jpl6gxMTExFTATBgNVBAMMDOWbveWvhuivgeS5pjBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABB7EWk16oS9/sgo3+CW0bSTHiK85tUNcW7WoCOB8HWYmHn8Ht6ubLFPz0Ay561stRuSSaHryJnAjSgeDqYj6gY+jggEvMIIBKzAfBgNVHSMEGDAWgBR+1RaoJ0hBgvh4F9QX1rzQM/qcMTAdBgNVHQ4EFgQUJA6xQ1pfo9Tp/ANsZNjnlDM1WVEwCwYDVR0PBAQDAgbAMIG6BgNVHR8EgbIwga8we6B5oHekdTBzMQswCQYDVQQGEwJDTjEQMA4GA1UECAwHYmVpamluZzEQMA4GA1UEBwwHYmVpamluZzENMAsGA1UECgwEYXh0eDENMAsGA1UECwwEYXh0eDEQMA4GA1UEAwwHcm9vdC1jYTEQMA4GA1UEAxMHY2ExY3JsMTAwoC6gLIYqaHR0cDovLzE5Mi4xNjguMTM2LjYzOjgwMDAvY3JsL2NhMWNybDEuY3JsMB8GCGCGSAGG+EQCBBMMEVNGMzExMTExMTExMTExMjExMAwGCCqBHM9VAYN4BQADggEBAHYqr238afP31F02HXnP9bM5ZuaxfiG630cXeImZIc9woagzOZ2yKST+zqHLkh89FUQV8VdH17ktk2WdEqnxlDg4BC1mPvPDraZsnqZdmeC+yP5t5XDlZppTqLcYZfcFVLSGgaXwRgElDWHYKio4na2DB3z1U6euy5AXf7B92fJQblkcMXNi3OAkA1UsWw/TjSamnUbGg14lxw5kfuBBJ4f8YRqAbsrWULVJLy6l6ZdCMhjJevrviTtySECZMwqjKN7/FgMz32jiQaB4WON4/LG0vg8GpkAGwVdze2MhWrOz0Kfi/uPaO2ZiBL9BvP84qSGcrypfJ8L1jBA6DXgHZaw=\",\"BusinessItems\":[{\"name\":\"cert_sn\",\"description\":\"证书编号：\",\"needToShow\":\"true\"},{\"name\":\"organization\",\"description\":\"单位名称：\",\"needToShow\":\"true\"},{\"name\":\"product_name\",\"description\":\"申报名称：\",\"needToShow\":\"true\"},{\"name\":\"product_id\",\"description\":\"批准型号：\",\"needToShow\":\"true\"},{\"name\":\"statement\",\"description\":\"说明：\",\"needToShow\":\"true\"},{\"name\":\"valid_span\",\"description\":\"\",\"needToShow\":\"true\"},{\"name\":\"issued_date\",\"description\":\"发证时间：\",\"needToShow\":\"true\"}]}";
	private static final String v2Template = "{\"TemplateID\":\"T123\",\"VerifyCert\":\"MIIB5jCCAYmgAwIBAgIIPFWwrbFJ8FcwDAYIKoEcz1UBg3UFADA9MQswCQYDVQQGEwJDTjENMAsGA1UECgwEQ0NUQzEMMAoGA1UECwwDU00yMREwDwYDVQQDDAjln7rlh4ZDQTAeFw0xMzA5MTYwODAyNTRaFw0yMzA5MTQwODAyNTRaMF8xCzAJBgNVBAYTAkNOMR4wHAYDVQQKDBXlm73lrrblr4bnoIHnrqHnkIblsYAxMDAuBgNVBAMMJ+WNleS9jei1hOi0qOWPiuS6p+WTgeWei+WPt+aguOmqjOivgeS5pjBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABAAOrGzKhOjTiU6lUxV/hJ55zgZvPmlFBo5SQcsD7z+CTT2qbWkLq33CI6ulgAlY3pR3EDzzTWceZZPD1oly8GmjTzBNMB8GA1UdIwQYMBaAFDEVaSKZBvMddyxCXAAHjFIFiZWxMAsGA1UdDwQEAwIGwDAdBgNVHQ4EFgQU0ey0++KT8NAxalsfIKGwqhY6V7YwDAYIKoEcz1UBg3UFAANJADBGAiEAvynunB2ZlBLyxlpEKHMHCyiAO2Ob4aL5c2DRhjJvWKQCIQCMIeEFjGh+rF+u1uumZoGx6AuywqPqq29vi+1ZHS61Mw==\",\"BusinessItems\":[{\"name\":\"cert_sn\",\"description\":\"内容：\",\"needToShow\":\"true\"},{\"name\":\"organization\",\"description\":\"时间戳信息：\",\"needToShow\":\"true\"}]}";

	/**
	 * 获取模版信息
	 * 
	 * @param templateId
	 *            模版id
	 */
	public static final ITemplate getTemplate(Context mContext, String templateId) {
		BaseTemplate template = new BaseTemplate();
		InputStream is = null;
		// T001, T002 and T003 share the templatev1 resource and T004 uses templatev2. Any other
		// id, including null, falls through to templatev3, so an unknown id never fails here.
		if ("T001".equals(templateId) || "T002".equals(templateId) || "T003".equals(templateId)) {
			is = mContext.getResources().openRawResource(R.raw.templatev1);
		} else if ("T004".equals(templateId)) {
			is = mContext.getResources().openRawResource(R.raw.templatev2);
		} else {
			is = mContext.getResources().openRawResource(R.raw.templatev3);
		}
		try {
			// The buffer is sized from available() and filled by one read call. The bytes are then
			// decoded with the platform default charset before parsing.
			int length = is.available();
			byte[] b = new byte[length];
			is.read(b);
			template.parse(new String(b));
		} catch (Exception e) {
			// Any read or parse failure is printed and swallowed, so the caller still gets the
			// template in whatever state parse left it.
			e.printStackTrace();
		} finally {
			try {
				// Every branch above assigns a stream, so is is non-null here.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Never returns null, so callers cannot use null to detect a failed load.
		return template;
	}

}
