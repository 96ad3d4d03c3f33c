/*
 * Layout contract for a barcode string: number of blocks, each block's position and size, the
 * description order, and the longest and shortest lengths the string may have.
 */
package cn.org.bjca.anysign.android.issue.modules.barcode.bjca;

public interface IBarcodeFromat {
	int getItemCount();

	ResultBlock getBlockAt(int index);

	BlockDescription[] getBlockDescription();

	int getTotalBytesCountMax();

	int getTotalBytesCountMin();
}
