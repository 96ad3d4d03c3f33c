/*
 * Holds a form template built from JSON: a template ID, certificate strings for verification and
 * an ordered list of BusinessItems. The calls go in order: parse fills the items' names and
 * descriptions, mapData then fills each item's content by position from a pipe-separated string,
 * and the print methods render description/content pairs. getPrintString gives plain text; the
 * three rich-text variants give bold labels and reformat chosen fields by substrings of the item
 * name. toJson writes the definition back out without the contents.
 */
package cn.org.bjca.anysign.android.issue.modules.template;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import cn.org.bjca.anysign.android.issue.modules.pki.SignatureVerifier;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseTemplate implements ITemplate {
	/**
	 * Written by toJson but never read by parse.
	 */
	private final int Version = 1;
	/**
	 * Keeps the JSON order, which mapData relies on for positional matching. parse appends without
	 * clearing, so parsing twice doubles the list and the field count mapData expects.
	 */
	private ArrayList<BusinessItem> BusinessItems;

	private String TemplateID;
	private String[] VerifyCert;
	private static final String SPLIT_REGULAR = "|";

	public BaseTemplate() {
		BusinessItems = new ArrayList<BusinessItem>();
	}

	public boolean parse(String strJSON) {
		JSONObject jobj;
		ArrayList<BusinessItem> ItemsList = this.BusinessItems;

		try {
			jobj = new JSONObject(strJSON);

			// TemplateID and BusinessItems are required: if either is missing, an exception is
			// thrown and parse returns false. Items added before a failing entry stay in the list.
			TemplateID = jobj.getString("TemplateID");

			JSONArray vArray = jobj.optJSONArray("VerifyCert");
			// VerifyCert is optional, and a missing array becomes an empty one.
			if (vArray == null)
				vArray = new JSONArray();

			VerifyCert = new String[vArray.length()];

			for (int i = 0; i < vArray.length(); ++i) {
				VerifyCert[i] = vArray.optString(i);
			}

			JSONArray bArray = jobj.getJSONArray("BusinessItems");
			int bArrayLength = bArray.length();

			for (int i = 0; i != bArrayLength; ++i) {
				JSONObject obj = bArray.getJSONObject(i);
				// content stays null until mapData runs; missing name or description become empty
				// strings through optString.
				BusinessItem aItem = new BusinessItem(obj.optString("name"),
						obj.optString("description"), null,
						obj.optBoolean("needToShow"));
				ItemsList.add(aItem);
			}

			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	public String toJson() {
		JSONObject jobj = new JSONObject();
		ArrayList<BusinessItem> ItemsList = this.BusinessItems;
		// Stays null, and is returned as null, if any JSONException is thrown.
		String strTemplateJSON = null;

		try {
			JSONArray bArray = new JSONArray();

			jobj.accumulate("VerifyCert", new JSONArray(this.VerifyCert)); // 设置验证证书

			jobj.accumulate("TemplateID", this.TemplateID); // 设置模板ID

			jobj.accumulate("Version", this.Version); // 设置版本号

			// Only name, description and needToShow are written; content is left out.
			for (int i = 0, len = ItemsList.size(); i != len; ++i) {
				BusinessItem anItem = ItemsList.get(i);
				JSONObject obj = new JSONObject();
				obj.accumulate("name", anItem.name);
				obj.accumulate("description", anItem.description);
				obj.accumulate("needToShow", anItem.needToShow);
				bArray.put(obj);
			}

			jobj.accumulate("BusinessItems", bArray);

			strTemplateJSON = jobj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return strTemplateJSON;
	}

	public boolean mapData(String strBusinessItemsStr,
			SignatureVerifier sigVerifier) {
		try {
			ArrayList<BusinessItem> ItemsList = this.BusinessItems;
			// sigVerifier must be non-null, otherwise the catch turns the failure into false.
			strBusinessItemsStr = sigVerifier.BarDecode(strBusinessItemsStr);
			// The pipe is escaped because split takes a regex. Trailing empty fields are dropped,
			// so "a|b|" yields 2 parts and fails against 3 items.
			String[] strBusinessItemsStrArray = strBusinessItemsStr
					.split("\\|");

			int listLength = ItemsList.size();
			// The number of parts must equal the number of items exactly, e.g. 3 items need
			// "x|y|z". On a mismatch no content is changed.
			if (strBusinessItemsStrArray.length != listLength) {
				return false;
			}

			int i = 0;
			for (i = 0; i < listLength; ++i) {
				BusinessItem anItem = ItemsList.get(i);
				anItem.content = strBusinessItemsStrArray[i];
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean mapData(String strBusinessItemsStr) {
		// Always fails; only the overload with a verifier fills contents.
		return false;
	}

	@Override
	public String[] getVerifyCert() {
		return this.VerifyCert;
	}

	@Override
	public String getPrintString() {
		// Produces one "description：content" line per item, and an empty list gives "". A content
		// that was never mapped prints as "null".
		String response = "";
		ArrayList<BusinessItem> ItemsList = this.BusinessItems;
		int listLength = ItemsList.size();

		int i = 0;
		for (i = 0; i < listLength; ++i) {
			BusinessItem anItem = ItemsList.get(i);
			response = response + anItem.description + "："
					+ anItem.content + "\n";
		}

		return response;
	}

	public CharSequence getPrintStringAdvancedV1() {
		CharSequence response = null;
		ArrayList<BusinessItem> ItemsList = this.BusinessItems;
		int listLength = ItemsList.size();

		SpannableString ss = new SpannableString("证书名称：");
		// The bold span covers the first four characters, leaving the full-width colon plain.
		ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 4,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		response = TextUtils.concat("", ss, "商用密码产品型号证书", "\n");

		int i = 0;
		for (i = 0; i < listLength; ++i) {
			BusinessItem anItem = ItemsList.get(i);
			ss = new SpannableString(anItem.description);
			ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
					anItem.description.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Name containing "date": content needs at least 8 digits, read as 4 year, 2 month and
			// 2 day. Integer.valueOf drops leading zeros, so "05" prints as "5". Shorter or
			// non-numeric content throws and is not caught.
			if (anItem.name.contains("date")) {
				String dateTemp = anItem.content;
				String content = dateTemp.substring(0, 4) + "年"
						+ Integer.valueOf(dateTemp.substring(4, 6)).toString()
						+ "月"
						+ Integer.valueOf(dateTemp.substring(6, 8)).toString()
						+ "日";
				if (response == null) {
					response = TextUtils.concat(ss, content, "\n");
				} else {
					response = TextUtils.concat(response, ss, content, "\n");
				}
			} else if (anItem.name.contains("valid_span")) {
				// valid_span items are only logged and are left out of the output.
				Log.e("bjca", "getPrintStringAdvancedV1: " + anItem.content);
			}

			else {
				if (response == null) {
					response = TextUtils.concat(ss, anItem.content, "\n");
				} else {
					response = TextUtils.concat(response, ss, anItem.content, "\n");
				}
			}
		}

		// Removes the trailing newline of the last line.
		int length = response.length();
		response = response.subSequence(0, length - 1);
		return response;
	}
	
	
	public CharSequence getPrintStringAdvanced() {
		CharSequence response = null;
		ArrayList<BusinessItem> ItemsList = this.BusinessItems;
		int listLength = ItemsList.size();

		int i = 0;
		for (i = 0; i < listLength; ++i) {
			BusinessItem anItem = ItemsList.get(i);
			SpannableString ss = new SpannableString(anItem.description);
			ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
					anItem.description.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (anItem.name.contains("date")) {
				String dateTemp = anItem.content;
				String content = dateTemp.substring(0, 4) + "年"
						+ Integer.valueOf(dateTemp.substring(4, 6)).toString()
						+ "月"
						+ Integer.valueOf(dateTemp.substring(6, 8)).toString()
						+ "日";
				if (response == null) {
					response = TextUtils.concat(ss, content, "\n");
				} else {
					response = TextUtils.concat(response, ss, content, "\n");
				}
			} else if (anItem.name.contains("organization")) {
				// organization content is wrapped in a fixed prefix and suffix.
				String content = "国密局检字 " + anItem.content + " 号";
				if (response == null) {
					response = TextUtils.concat(ss, content, "\n");
				} else {
					response = TextUtils.concat(response, ss, content, "\n");
				}
			} else if (anItem.name.contains("product_name")) {
				// product_name content is followed by a fixed statement paragraph indented with
				// full-width spaces.
				String content = anItem.content + ":\n　　根据《商用密码管理条例》"
						+ "有关规定，经审查，你单位已具备商用密码产品检测条件和能力，"
						+ "同意开展商用密码产品检测工作。\n　　特发此证";
				if (response == null) {
					response = TextUtils.concat(ss, content, "\n");
				} else {
					response = TextUtils.concat(response, ss, content, "\n");
				}
			} else {
				if (response == null) {
					response = TextUtils.concat(ss, anItem.content, "\n");
				} else {
					response = TextUtils.concat(response, ss, anItem.content, "\n");
				}
			}
		}

		// Requires at least one item: with an empty list response stays null.
		int length = response.length();
		response = response.subSequence(0, length - 1);
		return response;
	}

	public CharSequence getPrintStringAdvancedV3() {
		CharSequence response = null;
		ArrayList<BusinessItem> ItemsList = this.BusinessItems;
		int listLength = ItemsList.size();

		int i = 0;
		for (i = 0; i < listLength; ++i) {
			BusinessItem anItem = ItemsList.get(i);
			SpannableString ss = new SpannableString(anItem.description);
			ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
					anItem.description.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Here valid_span, not date, gets the 8-digit year-month-day formatting.
			if (anItem.name.contains("valid_span")) {

				String dateTemp = anItem.content;
				String content = dateTemp.substring(0, 4) + "年"
						+ Integer.valueOf(dateTemp.substring(4, 6)).toString()
						+ "月"
						+ Integer.valueOf(dateTemp.substring(6, 8)).toString()
						+ "日";
				if (response == null) {
					response = TextUtils.concat(ss, content, "\n");
				} else {
					response = TextUtils.concat(response, ss, content, "\n");
				}
			} else if (anItem.name.contains("calibration_statement")) {

				String tempContent = anItem.content;
				// Content over 15 characters is broken into two lines, and the second is indented
				// with full-width spaces.
				if (anItem.content.length() > 15) {
					// 查找第一个汉字的位置，未找到时为0
					Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
					Matcher m;
					int chinesePosition = 0;
					for (int j = 0, length = anItem.content.length(); j < length; j++) {
						m = p.matcher("" + anItem.content.charAt(j));
						if (m.matches()) {
							chinesePosition = j;
							break;
						}
					}

					if (chinesePosition == 0) {
						String newStr_1 = anItem.content.substring(0, 15);
						String newStr_2 = anItem.content.substring(15);
						tempContent = newStr_1 + "\n" + "　　　　   " + newStr_2;
					} else {
						// newStr_1 plus newStr_2 is always the first 18 or 15 characters, so the
						// CJK position only picks the break point. Length 20 with the first CJK
						// character at index 7 breaks after 18; the same with length 17 breaks
						// after 15.
						if (chinesePosition >= 5 && anItem.content.length() > 18) {
							String newStr_1 = anItem.content.substring(0,
									Math.min(chinesePosition, 18));
							String newStr_2 = anItem.content.substring(
									Math.min(chinesePosition, 18), 18);
							String newStr_3 = anItem.content.substring(18);
							tempContent = newStr_1 + newStr_2 + "\n" + "　　　　   "
									+ newStr_3;
						} else {
							String newStr_1 = anItem.content.substring(
									0, Math.min(chinesePosition, 15));
							String newStr_2 = anItem.content.substring(
									Math.min(chinesePosition, 15), 15);
							String newStr_3 = anItem.content.substring(15);

							tempContent = newStr_1 + newStr_2 + "\n" + "　　　　   "
									+ newStr_3;
						}
					}
				}

				if (response == null) {
					response = TextUtils.concat(ss, tempContent, "\n");
				} else {
					response = TextUtils.concat(response, ss, tempContent, "\n");
				}
			} else {
				if (response == null) {
					response = TextUtils.concat(ss, anItem.content, "\n");
				} else {
					response = TextUtils.concat(response, ss, anItem.content, "\n");
				}
			}
		}

		// As in the other rich variants, needs a non-empty item list; then drops the final
		// newline.
		int length = response.length();
		response = response.subSequence(0, length - 1);
		return response;
	}
	
}
