/*
 * Result contract: parse a scanned string against a given or flag-chosen layout, then read the
 * blocks by index. Parsing comes first.
 */
package cn.org.bjca.anysign.android.issue.modules.barcode.bjca;

public interface IBarcodeResult {
    IBarcodeFromat getResultFormat();

    boolean parseFromStr(String scanRes, IBarcodeFromat format);

    boolean parseFromStr(String scanRes, boolean isPicTurbo);

    int getBlocksCount();

    ResultBlock getResultBlockAt(int index);
}
