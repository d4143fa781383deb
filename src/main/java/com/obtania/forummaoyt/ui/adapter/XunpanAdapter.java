/*
 * Binds enquiry rows. Each bind decides from the row's content whether it is the certification
 * tip. It also decides read state from isread, the mail icon from buyer_reply, and the flag from
 * ContryIconUtils.ICON_MAP keyed by the lower-cased country. Row taps either go to the
 * certification path, or mark the enquiry read, redraw the list and open the details. certOk is
 * static, so one value gates every instance, while needTipCert and type are set per adapter.
 */
package com.obtania.forummaoyt.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.model.XunpanModel;
import com.obtania.forummaoyt.ui.activity.XunpanDetailsActivity;
import com.obtania.forummaoyt.ui.contry.ContryIconUtils;

import java.util.List;

/**
 * Rows of an enquiry list (centre, my, product, history, search). A tap opens the enquiry in
 * XunpanDetailsActivity; the row whose content is "123tip123" is the real-name certification
 * tip, whose button calls the listener given to setOnCertClickListener.
 */
public class XunpanAdapter extends BaseAdapter {
    /** False while the server asks for real-name certification before enquiries are shown. */
    public static boolean certOk = true;
    /** When true, rows open only once certOk holds; otherwise the certification tip is shown. */
    public boolean needTipCert;
    /** List type passed to the detail screen: all, my or product_post. */
    public String type = "all";

    private final Context context;
    private final List<XunpanModel> list;
    /**
     * Used both by the tip row's button and by blocked row taps; while it is null, blocked taps
     * show a toast instead.
     */
    private View.OnClickListener onCertClickListener;

    public XunpanAdapter(Context context, List<XunpanModel> list) {
        this.context = context;
        this.list = list;
    }

    public void setOnCertClickListener(View.OnClickListener listener) {
        onCertClickListener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.xunpan_list_item, parent, false);
        }
        XunpanModel model = list.get(position);
        TextView topic = convertView.findViewById(R.id.topic_tv);
        TextView time = convertView.findViewById(R.id.time_tv);
        ImageView read = convertView.findViewById(R.id.read_or_unread_iv);
        ImageView country = convertView.findViewById(R.id.country_iv);
        TextView cert = convertView.findViewById(R.id.cert_tv);
        topic.setText(model.getTopic());
        boolean tip = "123tip123".equals(model.getContent());
        // Visibility and the listener are set on every bind, so a recycled row never keeps the tip
        // button.
        cert.setVisibility(tip ? View.VISIBLE : View.GONE);
        cert.setOnClickListener(onCertClickListener);
        // The tip row shows no time.
        time.setText(tip ? "" : model.getAddtime());
        // Only isread "0" counts as unread, and an unread row gets a bold topic.
        boolean unread = "0".equals(model.getIsread());
        topic.setTypeface(Typeface.defaultFromStyle(unread ? Typeface.BOLD : Typeface.NORMAL));
        // A nonzero buyer_reply shows the reply icon whatever the read state; otherwise the unread
        // or read icon is used.
        read.setImageResource(model.getBuyer_reply() != 0 ? R.mipmap.mail_icon_reply
                : unread ? R.mipmap.mail_icon_unread : R.mipmap.mail_icon_read);
        // A null country skips the lookup, and an unknown code gives null. "CN" is looked up as
        // "cn".
        Integer flag = model.getCountry() == null ? null : ContryIconUtils.ICON_MAP.get(model.getCountry().toLowerCase());
        // INVISIBLE keeps the flag's space in the layout, so rows without a flag keep the same
        // layout.
        country.setVisibility(flag == null ? View.INVISIBLE : View.VISIBLE);
        if (flag != null) {
            country.setImageResource(flag);
        }
        convertView.setOnClickListener(v -> {
            // && binds tighter than ||. A tap is blocked on the tip row, or when needTipCert is
            // set and certOk is false.
            if (tip || needTipCert && !certOk) {
                if (onCertClickListener != null) {
                    onCertClickListener.onClick(v);
                } else {
                    Toast.makeText(context, "请先完成实名认证", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // The enquiry is marked read in memory before opening, and the redraw shows its topic
            // in normal weight.
            model.setIsread("1");
            notifyDataSetChanged();
            Intent intent = new Intent(context, XunpanDetailsActivity.class);
            intent.putExtra("id", model.getId());
            // The details screen gets the enquiry id and this adapter's list type.
            intent.putExtra("type", type);
            context.startActivity(intent);
        });
        return convertView;
    }
}
