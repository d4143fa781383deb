/*
 * Shows saved login accounts, one row per entry, with the login name and a delete icon. The
 * adapter only reports a delete tap, passing the icon view and the row position. Removing the
 * account and refreshing the list are left to the DeleteUser listener.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.LoginUser;

import java.util.ArrayList;

/**
 * Rows of the login screen's saved-accounts popup: the login name and a delete button that hands
 * the row to the DeleteUser listener.
 */
public class LoginUserAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<LoginUser> list;
    /**
     * Optional and set after construction; while it is null, delete taps do nothing.
     */
    private DeleteUser deleteUser;

    public interface DeleteUser {
        void delete(View v, int position);
    }

    public LoginUserAdapter(Context context, ArrayList<LoginUser> list) {
        this.context = context;
        this.list = list;
    }

    public void setDeleteUser(DeleteUser deleteUser) {
        this.deleteUser = deleteUser;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_login_user, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.login_name_tv)).setText(list.get(position).getLoginname());
        ImageView delete = convertView.findViewById(R.id.login_delete_iv);
        // A new listener is set on every bind, so a recycled row reports the position it is drawn
        // for now, not the one it was inflated for.
        delete.setOnClickListener(v -> {
            if (deleteUser != null) {
                // The view passed on is the delete icon that was tapped, not the whole row.
                deleteUser.delete(v, position);
            }
        });
        return convertView;
    }
}
