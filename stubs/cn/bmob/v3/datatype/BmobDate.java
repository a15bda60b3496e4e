// Stand-in for the Bmob SDK's date value used in query conditions.
package cn.bmob.v3.datatype;

import java.util.Date;

import cn.bmob.v3.LocalStore;

public class BmobDate {
    private final String date;

    public BmobDate(Date date) {
        this.date = LocalStore.format(date);
    }

    /** As the server writes dates: "yyyy-MM-dd HH:mm:ss". */
    public String getDate() {
        return date;
    }
}
