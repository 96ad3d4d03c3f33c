/*
 * One block of a barcode layout: its name, start offset, declared length and BlockDescription
 * ordinal. BaseBarcodeResult stores the sliced text in mData.
 */
package cn.org.bjca.anysign.android.issue.modules.barcode.bjca;

public class ResultBlock {
	private int blockSize;
	private int offset;
	private int descriptionOrdnal;
	/**
	 * Null until a result slices it. It can be shorter than blockSize when the string ends early,
	 * or longer for the last block.
	 */
	public String mData;
	private String name;

	public ResultBlock(String name, int offset, int blockSize,
			int descriptionOrdnal) {
		this.name = name;
		this.offset = offset;
		this.blockSize = blockSize;
		this.descriptionOrdnal = descriptionOrdnal;
	}

	public String getBlockName() {
		return this.name;
	}

	public int getBlockSize() {
		return this.blockSize;
	}

	public int getDescriptionOrdnal() {
		return descriptionOrdnal;
	}

	public int getOffset() {
		return offset;
	}
}
