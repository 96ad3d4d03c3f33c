/*
 * Template contract: parse a JSON definition, serialize it back, fill field values from a
 * delimited string with or without a SignatureVerifier, and expose the verification certificates
 * and a plain-text rendering.
 */
package cn.org.bjca.anysign.android.issue.modules.template;

import cn.org.bjca.anysign.android.issue.modules.pki.SignatureVerifier;

public interface ITemplate {
    public boolean parse(String strJSON);

    public String toJson();

    public boolean mapData(String strBusinessItemsStr,
            SignatureVerifier sigVerifier);

    public boolean mapData(String strBusinessItemsStr);

    public String[] getVerifyCert();

    public String getPrintString();
}
