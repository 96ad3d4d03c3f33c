/*
 * Defines a fixed layout of five consecutive blocks in a scanned barcode string, sized 1, 4, 16,
 * 96 and 128 characters and tagged in BlockDescription order. getBlockAt turns an index into a new
 * ResultBlock whose offset is the sum of all earlier sizes, and the minimum length leaves out the
 * last block so a string with short content still parses.
 */
package cn.org.bjca.anysign.android.issue.modules.barcode.bjca;

public class BarcodeFormatV1 implements IBarcodeFromat {

	/**
	 * The order of these sizes fixes every offset, and the three arrays must stay index-aligned.
	 */
	private static final int[] blockSizes = new int[] { 1, 4, 16, 96, 128 };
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
		// Offset is the sum of the sizes before index, e.g. index 3 gives 1+4+16 = 21.
		for (int i = 0; i != index; ++i)
			offset += blockSizes[i];

		return new ResultBlock(blockNames[index], offset,
				blockSizes[index], blockDescription[index].ordinal());
	}

	public int getTotalBytesCountMax() {
		// Sum of all sizes: 1+4+16+96+128 = 245.
		int iCount = blockSizes.length;
		int accumulate = 0;
		for (int i = 0; i < iCount; i++) {
			accumulate += blockSizes[i];
		}
		return accumulate;
	}

	/**
	 * 除最后一个内容数据块外各块长度之和
	 */
	public int getTotalBytesCountMin() {
		// Sums all but the last size: 1+4+16+96 = 117, which is the offset where the content block
		// starts.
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
