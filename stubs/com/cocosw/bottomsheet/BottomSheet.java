// Stand-in for the cocosw BottomSheet library (not served here): a plain dialog listing a menu's items.
package com.cocosw.bottomsheet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

public class BottomSheet {

    public static class Builder {
        private final Activity activity;
        private Menu menu;
        private CharSequence title;
        /** Called with the tapped item's id as {@code which}. */
        private DialogInterface.OnClickListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        /** The sheet is a plain list here, so the grid layout changes nothing. */
        public Builder grid() {
            return this;
        }

        public Builder listener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        /** Takes the items of the menu resource. */
        public Builder sheet(int menuRes) {
            menu = new PopupMenu(activity, new View(activity)).getMenu();
            activity.getMenuInflater().inflate(menuRes, menu);
            return this;
        }

        /** Shows the sheet. */
        public AlertDialog show() {
            int size = menu == null ? 0 : menu.size();
            CharSequence[] titles = new CharSequence[size];
            final int[] ids = new int[size];
            for (int i = 0; i < size; i++) {
                titles[i] = menu.getItem(i).getTitle();
                ids[i] = menu.getItem(i).getItemId();
            }
            return new AlertDialog.Builder(activity).setTitle(title)
                    .setItems(titles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                listener.onClick(dialog, ids[which]);
                            }
                        }
                    }).show();
        }
    }
}
