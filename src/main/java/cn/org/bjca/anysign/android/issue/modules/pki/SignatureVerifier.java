/*
 * Verifies a signature over text encoded as GB2312, choosing RSA or SM2 verification in
 * WSecXInterfaceImpl by the alg constant. The wsecx field is static, so each new SignatureVerifier
 * replaces the instance that every verifier uses.
 */
package cn.org.bjca.anysign.android.issue.modules.pki;

import android.content.Context;

import cn.org.bjca.wsecx.WSecXInterfaceImpl;

/**
 * 签名验证类
 */
public class SignatureVerifier {

    public static WSecXInterfaceImpl wsecx;

    //证书的签名算法
    public static final int ALG_SM3WITHSM2 = 1;
    public static final int ALG_SHA1WITHRSA = 2;

    public SignatureVerifier(Context context) {
        wsecx = new WSecXInterfaceImpl(context);
    }

    //签名验证
    public boolean verifySignature(String originData, String signData, String strCert, int alg) {
        // Any alg other than the two constants returns false without calling the library.
        boolean rv = false;

        try {
            if (alg == ALG_SHA1WITHRSA) {
                //验签
                rv = wsecx.RSAVerify(originData.getBytes("gb2312"), signData, 26, strCert);
            } else if (alg == ALG_SM3WITHSM2) {
                //验签
            	rv = wsecx.SM2Verify(originData.getBytes("gb2312"), signData, 27, strCert);
            }
        } catch (Exception e) {
            // Encoding or library exceptions are reported as a failed verification.
            e.printStackTrace();
            return false;
        }

        return rv;
    }

    /**
     * Returns its input unchanged. BaseTemplate.mapData passes field strings through it before
     * splitting.
     */
    public String BarDecode(String barcode)
    {
        return barcode;
    }
}
