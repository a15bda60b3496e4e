/*
 * Data model for the Bmob cloud SDK with eight String fields, bei, desc, js, make, parse, urlver,
 * versionName and wei, each exposed through a getter and setter that store and return the value
 * unchanged. No field is checked or derived from another, so any of them may be null until set.
 */
package zhs.betalee.ccCallBlocker.database.bmobmodel;

import cn.bmob.v3.BmobObject;

public class UrlVerModel extends BmobObject {
    private String bei;
    private String desc;
    private String js;
    private String make;
    private String parse;
    private String urlver;
    private String versionName;
    private String wei;
    public String getBei() {
        return bei;
    }
    public String getDesc() {
        return desc;
    }
    public String getJs() {
        return js;
    }
    public String getMake() {
        return make;
    }
    public String getParse() {
        return parse;
    }
    public String getUrlver() {
        return urlver;
    }
    public String getVersionName() {
        return versionName;
    }
    public String getWei() {
        return wei;
    }
    public void setBei(String bei) {
        this.bei = bei;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }
    public void setJs(String js) {
        this.js = js;
    }
    public void setMake(String make) {
        this.make = make;
    }
    public void setParse(String parse) {
        this.parse = parse;
    }
    public void setUrlver(String urlver) {
        this.urlver = urlver;
    }
    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
    public void setWei(String wei) {
        this.wei = wei;
    }

}
