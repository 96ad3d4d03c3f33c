package cn.org.bjca.signet.component.qr.consts;

/**
 * Marks the QR scanner's activity. It declares no members of its own.
 */
public interface QrConst {
}
