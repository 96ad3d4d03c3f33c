/*
 * Keeps one scanned string and the layout it was checked against, then cuts that string into
 * blocks on request. A parseFromStr call must succeed before the block accessors are used, because
 * they read format and scanRes directly. The named getters find a BlockDescription's position in
 * the layout and slice the string there.
 */
package cn.org.bjca.anysign.android.issue.modules.barcode.bjca;

public class BaseBarcodeResult implements IBarcodeResult {
	private String scanRes;
	/**
	 * The format picked by this instance's latest parseFromStr call.
	 */
	private IBarcodeFromat format;
	/**
	 * Only getBlockContent checks this flag; getResultBlockAt reads scanRes and format without it.
	 */
	private boolean isScandataValid = false;

	@Override
	public boolean parseFromStr(String scanRes, IBarcodeFromat format) {
		// Only the minimum length is enforced, and longer strings are accepted. Under V1 a
		// 116-character string fails and a 117-character one passes.
		if (scanRes.length() < format.getTotalBytesCountMin()) {
			isScandataValid = false;
			return false;
		}

		// On failure nothing is stored except the flag, but the boolean overload has already
		// replaced format before calling here.
		this.scanRes = scanRes;
		this.format = format;
		isScandataValid = true;
		return true;
	}

	@Override
	public boolean parseFromStr(String scanRes, boolean isPicTurbo) {
		// true selects the layout with a 20-character third block (minimum 121); false selects the
		// 16-character one (minimum 117).
		if (isPicTurbo)
			format = new BarcodeFormatV2();
		else
			format = new BarcodeFormatV1();
		return parseFromStr(scanRes, format);
	}

	@Override
	public ResultBlock getResultBlockAt(int index) {
		// Requires an earlier parseFromStr call, otherwise format and scanRes are unset.
		if (index < 0 || index >= format.getItemCount())
			return null;
		ResultBlock blockResult = format.getBlockAt(index);
		int left_index = blockResult.getOffset();
		int right_index = blockResult.getBlockSize() + left_index;
		// The end is clamped to the string length. After a successful parse no offset exceeds that
		// length, so substring cannot start past the end. For a 150-character V1 string, block 4
		// runs from 117 to 150.
		int max_index = scanRes.length();
		blockResult.mData = scanRes.substring(left_index,
				(right_index > max_index) ? max_index : right_index);
		return blockResult;
	}

	public ResultBlock getResultBlockAt(int index, int toLastPaddingNum) {
		if (index < 0 || index >= format.getItemCount())
			return null;
		ResultBlock blockResult = format.getBlockAt(index);
		int left_index = blockResult.getOffset();
		// Takes everything from the block's offset to the end, ignoring the block size, so content
		// longer than the declared size is kept whole.
		blockResult.mData = scanRes.substring(left_index);
		return blockResult;
	}

	@Override
	public int getBlocksCount() {
		return format.getItemCount();
	}

	@Override
	public IBarcodeFromat getResultFormat() {
		return format;
	}

	public String getTemplateID() {
		return getBlockContent(BlockDescription.TEMPLATE_ID.ordinal());
	}

	public String getCertSerial() {
		return getBlockContent(BlockDescription.CERT_SN.ordinal());
	}

	public String getSignData() {
		return getBlockContent(BlockDescription.SIGNED_DATA.ordinal());
	}

	public String getOriginData() {
		return getBlockContent(BlockDescription.CONTENT.ordinal());
	}

	private String getBlockContent(int descriptionOrdnal) {
		// Returns null when the latest parse failed, even if an earlier one succeeded.
		if (!isScandataValid)
			return null;

		BlockDescription[] blocks = format.getBlockDescription();
		int count = blocks.length;
		ResultBlock resultBlock = null;
		for (int i = 0; i != count; ++i) {
			BlockDescription desc = blocks[i];
			if (desc.ordinal() == descriptionOrdnal) {
				// The last block uses the open-ended slice, so the content block returns all
				// trailing characters.
				if (i == count - 1)
					// the last Block
					resultBlock = getResultBlockAt(i, count);
				else
					resultBlock = getResultBlockAt(i);
				if (null != resultBlock.mData) {
					return resultBlock.mData;
				}
				return null;
			}
		}
		return null;
	}

}
