/*
 * Scans a QR code, checks an SM3withSM2 signature carried in it against a built-in SM2
 * certificate, and shows either the signed fields or a failure reason. Pressing scan hides the
 * previous result and calls openBarcodeScanner, which may first ask for a runtime permission and
 * resume in onRequestPermissionsResult, before scan hands control to the SignetQrApi callback.
 * That callback parses one of two fixed-width layouts, rebuilds the signed text, verifies it and
 * routes to handleScanSuccess or handleScanFailure, and both of these reveal the result container.
 * The fields signContent, signDatas, certNo and signDate carry values between the parse steps, and
 * the stored "title" preference lets a title chosen on a successful scan appear on the next
 * launch.
 */
package cn.org.bjca.anysign.android.issue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.org.bjca.anysign.android.issue.modules.pki.SignatureVerifier;
import cn.org.bjca.signet.component.qr.activity.SignetQrApi;
import cn.org.bjca.signet.component.qr.bean.QrResultBean;
import cn.org.bjca.signet.component.qr.callback.QrBaseCallBack;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity {

    // 验签所用的SM2证书
    private String sm2cert = "MIICrzCCAlKgAwIBAgISEAECAyIDIhG8nxPcYNBzZQHhMAwGCCqBHM9VAYN1BQAwPjELMAkGA1UEBhMCQ04xDTALBgNVBAoMBEJKQ0ExDTALBgNVBAsMBEJKQ0ExETAPBgNVBAMMCEpTUkxaWUNBMB4XDTIyMDMyMjAzMjcxMloXDTI3MDMyMTAzMjcxMlowgYwxJDAiBgNVBAMMG+S4reWkruWGm+WnlOaUv+ayu+W3peS9nOmDqDEkMCIGA1UECwwb5Lit5aSu5Yab5aeU5pS/5rK75bel5L2c6YOoMSQwIgYDVQQKDBvkuK3lpK7lhpvlp5TmlL/msrvlt6XkvZzpg6gxCzAJBgNVBAcMAkJKMQswCQYDVQQIDAJCSjBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABKFwkLqTET1Qu94gPmNYmdXpLv7LZTdOga5OZnJ/V6CIXjzIuL0YCGPOHmmrzzollFwnjkU3YnZyTbyg+LNXhn+jgd4wgdswDgYDVR0PAQH/BAQDAgbAMAkGA1UdEwQCMAAwHQYDVR0lBBYwFAYIKwYBBQUHAwEGCCsGAQUFBwMCMBEGCWCGSAGG+EIBAQQEAwIGwDBMBgNVHR8ERTBDMEGgP6A9hjtodHRwOi8vMjIuOTYuMTgxLjI3OjE4MDYwL2Nhd2ViL2NybC9KU1JMWllDQS9KU1JMWllDQV8wLmNybDAdBgNVHQ4EFgQUSemXcSrPD7B/GRyFDiuo+0RrR+8wHwYDVR0jBBgwFoAUCSjmxdrQaQEPKHANJZ2T9yexGEAwDAYIKoEcz1UBg3UFAANJADBGAiEAgekIUaDK/4OXERaWBSGhPVFse0hSYarMYqwjHR0HvQkCIQC0h3tpEGYbAwONmHwN+8rb7q/IW6mweBBmjplaMPkIcQ==";

    /**
     * Shows either the default title resource or the title stored in preferences, which
     * handleScanSuccess may change after a verified scan.
     */
    private TextView tv_title;
    // 展示签名验证结果
    private TextView detail, successTag;
    // 界面按钮
    private Button scan, exit;
    // 采集证书编号、签名时间以及签名数据
    private String signContent, signDatas;
    /**
     * Set by the QR callback from fixed offsets: 36 characters for the certificate number and 14
     * for the yyyyMMddHHmmss signing time.
     */
    private String certNo;
    private String signDate;

    /**
     * Opened in init, so every later read or write depends on init having run in onCreate.
     */
    private SharedPreferences sharedPreferences;

    // 展示可展示结果 和隐藏结果的容器
    private RelativeLayout scan_res_container;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All view lookup, listener wiring and title restoring happens in init, after the
        // superclass has set up the activity.
        init();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    private void init(){
        // The layout must be set before any findViewById call, or every lookup below returns null.
        setContentView(R.layout.activity_main);
        exit = findViewById(R.id.main_btn_exit);
        scan = findViewById(R.id.main_btn_scan);

        tv_title = findViewById(R.id.title);
        detail = findViewById(R.id.main_text_detail);
        // Detail text starts at size 12 and is raised to 15 by handleScanSuccess.
        detail.setTextSize(12);
        successTag = findViewById(R.id.main_text_verify_tag);
        // The "title" entry is written by handleScanSuccess and read back here on the next launch.
        sharedPreferences = getSharedPreferences("sp_kexin_qr", MODE_PRIVATE);
        scan_res_container = findViewById(R.id.main_layout_scan_result);



        //单击事件监听
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(view.getId() == exit.getId()){
                    finish();
                } else if(view.getId() == scan.getId()){
                    // Hides the last verdict while a new scan runs, so an old result is not shown
                    // alongside a new attempt.
                    scan_res_container.setVisibility(View.INVISIBLE);
                    openBarcodeScanner();
                }
            }
        };
        exit.setOnClickListener(listener);
        scan.setOnClickListener(listener);

        // An empty default means nothing was stored, or handleScanSuccess cleared the entry, and
        // the default title resource is shown.
        String title = sharedPreferences.getString("title","");
        if(!TextUtils.isEmpty(title)){
            tv_title.setText(title);
        } else {
            tv_title.setText(R.string.main_title_verify);
        }
    }

    //打开扫一扫
    private void openBarcodeScanner() {
        try {
            // On API 23 and above, when the checked permission is not granted, asks for CAMERA
            // with request code 1, and the scan continues in onRequestPermissionsResult; otherwise
            // it scans at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                scan();
            }

        } catch (Exception e) {
            // Any exception while starting the scan ends here and shows a message dialog instead
            // of the scanner.
            new AlertDialog.Builder(this).setTitle("消息").setMessage("没有发现条码扫描程序！")
                    .setPositiveButton("确定", null).show();
            e.printStackTrace();
        }
    }

    private void scan() {
        // The callback is built with this activity, and its onQrResult does all parsing and
        // verification for one scan.
        SignetQrApi.useQrFunc(new QrBaseCallBack(this) {
            @Override
            public void onQrResult(QrResultBean qrResultBean) {
                String scan_res_str = qrResultBean.getQrCode();

                // A null code returns without showing anything, so the result container stays
                // hidden from the click handler.
                if (scan_res_str == null) {
                    return;
                }

                // A code without content signs no content, so none is kept from an earlier scan.
                signContent = "";

                // 151 is the shortest old-format code: 3 prefix + 1 type + 1 algorithm + 36 number
                // + 14 date + 96 signature characters.
                if (scan_res_str.length() >= 151) {
                    // With no "@bjca" present, indexOf gives -1, so the slice below compares the
                    // first four characters instead.
                    int bjcaIndex = scan_res_str.indexOf("@bjca");
                    String bjcaStr = scan_res_str.substring(bjcaIndex + 1, bjcaIndex + 5);

                    if ("bjca".equals(bjcaStr)) {//新二维码

                        String signatureDatas;//业务自定义标识
                        String cert_type;//电子证书类型
                        String algorithm;//签名摘要算法
                        String certSerialNum;


                        // The fields after "@bjca" up to the date must all be there.
                        if (scan_res_str.length() < bjcaIndex + 60) {
                            handleScanFailure("请扫描合法的二维码！");
                            return;
                        }
                        // Offsets count 5 characters for "@bjca", then 3 serial, 1 type, 1
                        // algorithm, 36 number and 14 date, so the date ends at bjcaIndex+60; with
                        // bjcaIndex 3, the serial is characters 8–10 and the date 49–62.
                        signatureDatas = scan_res_str.substring(0, bjcaIndex);
                        certSerialNum = scan_res_str.substring(bjcaIndex + 5, bjcaIndex + 8);
                        cert_type = scan_res_str.substring(bjcaIndex + 8, bjcaIndex + 9);//0:SM2证书；1:RSA证书
                        algorithm = scan_res_str.substring(bjcaIndex + 9, bjcaIndex + 10);

                        // Only type "1" is rejected here; any other value goes on to SM2
                        // verification.
                        if (cert_type.equals("1")) {
                            handleScanFailure("签名证书非SM2证书！");
                            return;
                        }
                        //证书编号
                        certNo = scan_res_str.substring(bjcaIndex + 10, bjcaIndex + 46);
                        //时间
                        signDate = scan_res_str.substring(bjcaIndex + 46, bjcaIndex + 60);

                        //签名值
                        if (scan_res_str.length() >= (bjcaIndex + 60 + 96)) {
                            // The signature is the 96 characters right after the date, ending at
                            // bjcaIndex+156.
                            signDatas = scan_res_str.substring(bjcaIndex + 60, bjcaIndex + 156);
                        }

                        //签名原文
                        if (scan_res_str.length() > (bjcaIndex + 156)) {
                            // Everything after the signature is the content, kept as Base64 text
                            // until display.
                            signContent = scan_res_str.substring(bjcaIndex + 156);
                        }


                        //原文
                        String originalData = signatureDatas + certSerialNum + cert_type + algorithm + certNo + signDate + signContent;

                        //验证
                        boolean verify = new SignatureVerifier(MainActivity.this).verifySignature(originalData.trim(), signDatas, sm2cert, SignatureVerifier.ALG_SM3WITHSM2);

                        // The verified text is every field before the signature, in the same
                        // order, plus the content, trimmed; the signature itself is left out. On
                        // success the content is Base64-decoded with the platform default charset,
                        // and an empty content decodes to an empty string.
                        if (verify) {
                            handleScanSuccess(certNo, cert_type, signDate, new String(Base64.decode(signContent, Base64.NO_WRAP)), signatureDatas);
                        } else {
                            handleScanFailure("二维码验签失败！");
                        }

                    } else {//旧二维码

                        // Character 3 must be "1" or "2", and "1" is rejected just below, so only
                        // "2" reaches verification in this layout.
                        if (!"1".equals(scan_res_str.substring(3, 4)) && !"2".equals(scan_res_str.substring(3, 4))) {
                            handleScanFailure("请扫描合法的二维码！");
                            return;
                        }


                        String cert_type;
                        String algorithm;
                        String signatureDatas;
                        // Old layout: prefix 0–2, type 3, algorithm 4, number 5–40, date 41–54,
                        // signature 55–150, and content from 151.
                        signatureDatas = scan_res_str.substring(0, 3);
                        cert_type = scan_res_str.substring(3, 4);//0:SM2证书；1:RSA证书
                        algorithm = scan_res_str.substring(4, 5);

                        if (cert_type.equals("1")) {
                            handleScanFailure("签名证书非SM2证书！");
                            return;
                        }
                        //证书编号
                        certNo = scan_res_str.substring(5, 41);
                        //时间
                        signDate = scan_res_str.substring(41, 55);

                        //签名值
                        signDatas = scan_res_str.substring(55, 151);

                        //签名原文
                        if (scan_res_str.length() > 151) {
                            signContent = scan_res_str.substring(151);
                        }

                        //原文
                        String originalData = signatureDatas + cert_type + algorithm + certNo + signDate + signContent;
                        //验证
                        boolean verify = new SignatureVerifier(MainActivity.this).verifySignature(originalData.trim(), signDatas, sm2cert, SignatureVerifier.ALG_SM3WITHSM2);

                        if (verify) {
                            // Passing "oldVersion" as the identifier sends handleScanSuccess to
                            // its default branch, which prints the raw decoded content.
                            handleScanSuccess(certNo, cert_type, signDate, new String(Base64.decode(signContent, Base64.NO_WRAP)), "oldVersion");
                        } else {
                            handleScanFailure("二维码验签失败！");
                        }
                    }

                } else {
                    handleScanFailure("请扫描合法的二维码！");
                }
            }
        });
    }

    /**
     * RSA证书验签
     */
    private boolean verifyRSA(String signCert,byte[] sign,byte[] data){
        try {
            // Decodes the Base64 certificate, verifies with its public key under SHA256withRSA,
            // and returns false on any exception, including a non-RSA key failing the cast.
            Signature sig = Signature.getInstance("SHA256withRSA");
            CertificateFactory cf;
            cf = CertificateFactory.getInstance("X509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(signCert,Base64.NO_WRAP)));
            sig.initVerify((RSAPublicKey)cert.getPublicKey());

            sig.update(data);

            return sig.verify(sign);
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @param CertNo
     *            证书编号
     * @param mark
     *            证书类型
     * @param date
     *            时间
     * @param content
     *            内容
     * @param signatureDatas
     *            业务自定义标识
     */
    private void handleScanSuccess(String CertNo, String mark, String date, String content, String signatureDatas) {

        boolean isRsa = mark.equals("1");
        StringBuffer sb = new StringBuffer();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Clears the stored title first, so only a "003" result below leaves a custom title for
        // the next launch, and other results restore the default.
        editor.putString("title", "");
        editor.apply();
        tv_title.setText(R.string.main_title_verify);
        // 解析时间戳 转格式化时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date2 = new Date();
        // If the 14-digit stamp does not parse, date2 keeps the current time, so the shown date is
        // the moment of display.
        try {
            date2 = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        date = sdf.format(date2);

        // String.split drops trailing empty strings, so "a|b|c|d|" gives 4 parts, which matters
        // for the length checks below.
        String[] temp = content.split("\\|");
        sb.append("签名日期：");

        sb.append(date);
        sb.append("\n");
        // Switches on the identifier from the code prefix; "oldVersion" and any unknown identifier
        // fall to default and show the raw content.
        switch (signatureDatas) {

            case "003"://子女教育优待证明信
                tv_title.setText("子女教育优待证明信验证工具");
                editor.putString("title", "子女教育优待证明信验证工具");
                editor.apply();
                // The first three parts are fixed, and 4 to 7 parts mean 1 to 4 entries of intent;
                // any other count shows the raw content.
                switch (temp.length) {
                    case 4:
                        sb.append("子女姓名：");
                        sb.append(temp[0].trim());
                        sb.append("\n");
                        sb.append("子女身份证号：");
                        sb.append(temp[1].trim());
                        sb.append("\n");
                        sb.append("优待形式：");
                        sb.append(temp[2].trim());
                        sb.append("\n");
                        sb.append("入学意向1：");
                        sb.append(temp[3].trim());
                        break;
                    case 5:
                        sb.append("子女姓名：");
                        sb.append(temp[0].trim());
                        sb.append("\n");
                        sb.append("子女身份证号：");
                        sb.append(temp[1].trim());
                        sb.append("\n");
                        sb.append("优待形式：");
                        sb.append(temp[2].trim());
                        sb.append("\n");
                        sb.append("入学意向1：");
                        sb.append(temp[3].trim());
                        sb.append("\n");
                        sb.append("入学意向2：");
                        sb.append(temp[4].trim());
                        break;
                    case 6:
                        sb.append("子女姓名：");
                        sb.append(temp[0].trim());
                        sb.append("\n");
                        sb.append("子女身份证号：");
                        sb.append(temp[1].trim());
                        sb.append("\n");
                        sb.append("优待形式：");
                        sb.append(temp[2].trim());
                        sb.append("\n");
                        sb.append("入学意向1：");
                        sb.append(temp[3].trim());
                        sb.append("\n");
                        sb.append("入学意向2：");
                        sb.append(temp[4].trim());
                        sb.append("\n");
                        sb.append("入学意向3：");
                        sb.append(temp[5].trim());
                        break;
                    case 7:
                        sb.append("子女姓名：");
                        sb.append(temp[0].trim());
                        sb.append("\n");
                        sb.append("子女身份证号：");
                        sb.append(temp[1].trim());
                        sb.append("\n");
                        sb.append("优待形式：");
                        sb.append(temp[2].trim());
                        sb.append("\n");
                        sb.append("入学意向1：");
                        sb.append(temp[3].trim());
                        sb.append("\n");
                        sb.append("入学意向2：");
                        sb.append(temp[4].trim());
                        sb.append("\n");
                        sb.append("入学意向3：");
                        sb.append(temp[5].trim());
                        sb.append("\n");
                        sb.append("入学意向4：");
                        sb.append(temp[6].trim());
                        break;
                    default:
                        sb.append("签名内容：");
                        sb.append(content);
                        break;
                }
                break;
            case "002":

                // This type must split into exactly 7 parts; any other count shows the raw content
                // instead of labeled fields.
                if(temp.length != 7){
                    sb.append("签名内容：");
                    sb.append(content);
                } else {
                    sb.append("证书编号：");
                    sb.append(temp[0].trim());
                    sb.append("\n");
                    sb.append("姓名：");
                    sb.append(temp[1].trim());
                    sb.append("\n");
                    sb.append("身份证号：");
                    sb.append(temp[2].trim());
                    sb.append("\n");
                    sb.append("职称层级：");
                    sb.append(temp[3].trim());
                    sb.append("\n");
                    sb.append("专业系列：");
                    sb.append(temp[4].trim());
                    sb.append("\n");
                    sb.append("职称名称：");
                    sb.append(temp[5].trim());
                    sb.append("\n");
                    sb.append("取得时间：");
                    sb.append(temp[6].trim());
                }
                break;
            default:
                sb.append("签名内容：");
                sb.append(content);
                break;
        }


        // The container was hidden when scan was pressed, so it is shown again before the result
        // text is set.
        if(scan_res_container.getVisibility() != View.VISIBLE){
            scan_res_container.setVisibility(View.VISIBLE);
        }

        detail.setText(sb);
        // Size 15 stays after later failures too, since handleScanFailure does not reset it.
        detail.setTextSize(15);
        successTag.setText(R.string.main_text_message_verify_ok);
        successTag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.main_iv_right, 0, 0, 0);
    }



    /**
     * 扫码识别失败
     */
    private void handleScanFailure(CharSequence reason) {
        // Shows the reason in place of any earlier detail text, with the failed tag and error
        // icon.
        if(scan_res_container.getVisibility() != View.VISIBLE){
            scan_res_container.setVisibility(View.VISIBLE);
        }
        detail.setText(reason);
        successTag.setText(R.string.main_text_message_verify_failed);
        successTag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.main_iv_error, 0, 0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the one used by openBarcodeScanner; other codes go to the superclass.
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scan();
            } else {
                // shouldShowRequestPermissionRationale exists only from API 23. A denial where it
                // still returns true shows nothing, and the user can press scan again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);

                    if (!showRationale) {//勾选不再提示了
                        showPermissionDialog();
                    }
                }
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 当获取权限被拒绝，并且下次不再提醒的回调函数
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("请您手动开启本应用所需的权限");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens this app's system details page, identified by a package URI, where
                // permissions can be granted by hand.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        });
        // Cancel does nothing beyond dismissing the dialog, so no scan starts.
        builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

}
