package br.com.nortenex.caemarcm.entities;

/**
 * An update package: data is the Base64 APK and md5 names the file it is saved to.
 */
public class BetaVersion {
    private String md5;
    private String data;

    public String getMd5() {
        return md5;
    }

    public String getData() {
        return data;
    }
}
