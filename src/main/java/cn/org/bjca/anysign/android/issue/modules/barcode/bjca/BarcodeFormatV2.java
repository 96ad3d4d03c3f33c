/*
 * Same five-block layout as BarcodeFormatV1, except the third block is 20 characters instead of
 * 16, so every later offset shifts by four. It selects blocks and computes minimum and maximum
 * lengths the same way.
 */
package cn.org.bjca.anysign.android.issue.modules.barcode.bjca;

public class BarcodeFormatV2 implements IBarcodeFromat {
	/**
	 * With these sizes, index 3 starts at 1+4+20 = 25 and index 4 starts at 121.
	 */
	private static final int[] blockSizes = new int[] { 1, 4, 20, 96, 128 };
	private static final String[] blockNames = new String[] { "标识位", "模板编号",
			"证书序列号", "签名数据", "内容数据" };
	private static final BlockDescription[] blockDescription = new BlockDescription[] {
			BlockDescription.TAG, BlockDescription.TEMPLATE_ID,
			BlockDescription.CERT_SN, BlockDescription.SIGNED_DATA,
			BlockDescription.CONTENT };

	public int getItemCount() {
		return blockSizes.length;
	}

	public ResultBlock getBlockAt(int index) {
		if (index < 0 || index >= blockSizes.length)
			return null;

		int offset = 0;
		for (int i = 0; i != index; ++i)
			offset += blockSizes[i];

		return new ResultBlock(blockNames[index], offset,
				blockSizes[index], blockDescription[index].ordinal());
	}

	public int getTotalBytesCountMax() {
		// Total of all sizes: 1+4+20+96+128 = 249.
		int accumulate = 0;
		for (int size : blockSizes)
			accumulate += size;
		return accumulate;
	}

	/**
	 * 除最后一个内容数据块外各块长度之和
	 */
	public int getTotalBytesCountMin() {
		// 1+4+20+96 = 121, the content block's offset and the shortest string that parses.
		int iCount = blockSizes.length;
		int accumulate = 0;
		for (int i = 0; i < iCount - 1; i++) {
			accumulate += blockSizes[i];
		}
		return accumulate;
	}

	@Override
	public BlockDescription[] getBlockDescription() {
		return blockDescription;
	}

}
