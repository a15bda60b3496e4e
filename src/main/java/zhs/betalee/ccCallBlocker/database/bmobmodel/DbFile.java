/*
 * Data model for the Bmob cloud SDK: a BmobObject subclass carrying a lastupdate string, an md5
 * string, a BmobFile in v8 and an Integer count, each read and written through a plain getter and
 * setter.
 */
package zhs.betalee.ccCallBlocker.database.bmobmodel;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobFile;

public class DbFile extends BmobObject {
    private String lastupdate;
    private String md5;
    private BmobFile v8;
    private Integer count;
    public Integer getCount() {
        return count;
    }
    public String getLastupdate() {
        return lastupdate;
    }
    public String getMd5() {
        return md5;
    }
    public BmobFile getV8() {
        return v8;
    }
    public void setCount(Integer count) {
        this.count = count;
    }
    public void setLastupdate(String lastupdate) {
        this.lastupdate = lastupdate;
    }
    public void setMd5(String md5) {
        this.md5 = md5;
    }
    public void setV8(BmobFile v8) {
        this.v8 = v8;
    }
}
