/*
 * Checks templates loaded by ID through TemplateManager: which certificates each carries, how
 * mapData fills items from a "|" list, and the text the print methods build, with date formatting,
 * a fixed statement block, a styled label and the breaking of a long statement. It also
 * round-trips a template through toJson and parse.
 */
package cn.org.bjca.anysign.android.issue.modules.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.StyleSpan;

import cn.org.bjca.anysign.android.issue.modules.pki.SignatureVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemplateManagerTest {

	/**
	 * The fixed block getPrintStringAdvanced puts after the product name, indented with full-width
	 * spaces.
	 */
	private static final String PRODUCT_STATEMENT = ":\n　　根据《商用密码管理条例》有关规定，经审查，"
			+ "你单位已具备商用密码产品检测条件和能力，同意开展商用密码产品检测工作。\n　　特发此证";

	private static BaseTemplate template(String id) {
		return (BaseTemplate) TemplateManager.getTemplate(RuntimeEnvironment.getApplication(), id);
	}

	private static BaseTemplate mapped(String id, String content) {
		BaseTemplate template = template(id);
		// The helper fails the test if mapData refuses the content.
		assertTrue(template.mapData(content, new SignatureVerifier(RuntimeEnvironment.getApplication())));
		return template;
	}

	@Test
	public void templateIdPicksItsRawTemplate() {
		// T001 and T003 carry the same certificate, T004 another.
		assertTrue(template("T001").getVerifyCert()[0].startsWith("MIIDozCCAoygAwIBAgIKEAAAAAAAAAAIJjAM"));
		assertTrue(template("T003").getVerifyCert()[0].startsWith("MIIDozCCAoygAwIBAgIKEAAAAAAAAAAIJjAM"));
		assertTrue(template("T004").getVerifyCert()[0].startsWith("MIIB5jCCAYmgAwIBAgIIPFWwrbFJ8Fcw"));
		// An unknown ID still yields a template, one with no certificates.
		assertEquals(0, template("T999").getVerifyCert().length);
	}

	@Test
	public void mapDataFillsTheItemsInOrderOrRefusesAnotherCount() {
		// The descriptions end in a colon of their own, and getPrintString adds another.
		BaseTemplate template = mapped("T004", "SN-1|2024");
		// Two fields fill T004's two items in order.
		assertEquals("内容：：SN-1\n时间戳信息：：2024\n", template.getPrintString());

		// Three fields for two items are refused, and the earlier values stay.
		assertFalse(template.mapData("a|b|c", new SignatureVerifier(RuntimeEnvironment.getApplication())));
		assertEquals("内容：：SN-1\n时间戳信息：：2024\n", template.getPrintString());
	}

	@Test
	public void advancedPrintStringsFormatDatesOrganizationsAndProducts() {
		String content = "SN-1|某单位|某产品|SJJ1001|说明文字|20240101|20240305";

		// Seven fields: the unit name is wrapped in fixed text, the sixth field is printed raw,
		// and the seventh, an eight-digit date, as year, month and day with no leading zeros.
		assertEquals("证书编号：SN-1\n单位名称：国密局检字 某单位 号\n申报名称：某产品" + PRODUCT_STATEMENT
				+ "\n批准型号：SJJ1001\n说明：说明文字\n20240101\n发证时间：2024年3月5日",
				mapped("T001", content).getPrintStringAdvanced().toString());

		CharSequence v1 = mapped("T001", content).getPrintStringAdvancedV1();
		assertEquals("证书名称：商用密码产品型号证书\n证书编号：SN-1\n单位名称：某单位\n申报名称：某产品\n"
				+ "批准型号：SJJ1001\n说明：说明文字\n发证时间：2024年3月5日", v1.toString());
		// V1 adds a certificate name line, shows the unit name bare and drops the sixth field; one
		// style span lies on the first four chars, the first label.
		assertEquals(1, ((Spanned) v1).getSpans(0, 4, StyleSpan.class).length);
	}

	@Test
	public void v3FormatsTheValidSpanAndBreaksALongStatement() {
		// The statement's first line holds 18 chars here, 5 Latin and 13 Chinese, and the rest
		// follows on a line indented by full-width spaces and three plain ones.
		assertEquals("单位名称：某单位\n有效期至：2025年12月31日\n校准说明：ABCDE校准说明文字很长需要换行显\n　　　　   示",
				mapped("T999", "某单位|20251231|ABCDE校准说明文字很长需要换行显示").getPrintStringAdvancedV3().toString());
		// A 17-char Latin statement breaks after 15 instead.
		assertEquals("单位名称：某单位\n有效期至：2025年1月1日\n校准说明：ABCDEFGHIJKLMNO\n　　　　   PQ",
				mapped("T999", "某单位|20250101|ABCDEFGHIJKLMNOPQ").getPrintStringAdvancedV3().toString());
		// A first Chinese char past the break still breaks at 18, or at 15 in a shorter statement.
		assertEquals("单位名称：某单位\n有效期至：2025年1月1日\n校准说明：ABCDEFGHIJKLMNOPQR\n　　　　   S中",
				mapped("T999", "某单位|20250101|ABCDEFGHIJKLMNOPQRS中").getPrintStringAdvancedV3().toString());
		// Sixteen Latin chars and one Chinese, 17 in all, also break after 15.
		assertEquals("单位名称：某单位\n有效期至：2025年1月1日\n校准说明：ABCDEFGHIJKLMNO\n　　　　   P中",
				mapped("T999", "某单位|20250101|ABCDEFGHIJKLMNOP中").getPrintStringAdvancedV3().toString());
	}

	@Test
	public void toJsonIsReadBackByParseAndMalformedJsonIsRefused() {
		BaseTemplate template = template("T004");
		String json = template.toJson();
		BaseTemplate reparsed = new BaseTemplate();

		// parse accepts toJson's output and gives back the same JSON and certificate.
		assertTrue(reparsed.parse(json));
		assertEquals(json, reparsed.toJson());
		assertEquals(template.getVerifyCert()[0], reparsed.getVerifyCert()[0]);
		// Truncated JSON is refused.
		assertFalse(new BaseTemplate().parse("{\"TemplateID\":"));

		BaseTemplate noCerts = new BaseTemplate();
		// A template without a certificate list parses, with an empty certificate array.
		assertTrue(noCerts.parse("{\"TemplateID\":\"T1\",\"BusinessItems\":[]}"));
		assertEquals(0, noCerts.getVerifyCert().length);
	}
}
