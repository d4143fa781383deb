/*
 * Shows a two-pane forum directory, with forum groups in the left list and the forums of the
 * selected group in the right list. When the view is created, the fragment wires both lists,
 * starts a spinning loading indicator and queues a Volley request tagged "blocks". A response
 * whose result is 1 is cached in shared preferences under "blocklist" and then parsed. A failed
 * result or a network error falls back to that cached copy when one exists. Parsing rebuilds the
 * groups, installs the left adapter and clicks the first group so the right list fills. Tapping a
 * forum opens MainNextActivity with that forum's fid and name.
 */
package com.obtania.forummaoyt.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.BlockGroup;
import com.obtania.forummaoyt.bean.Forum;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.ui.activity.MainNextActivity;
import com.obtania.forummaoyt.util.JsonUtil;
import com.obtania.forummaoyt.util.MyStringObjectRequest;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBlocks extends Fragment {
    private ListView leftLv;
    private ListView rightLv;
    /**
     * Stays null until praseJson runs, and is replaced by a new list on every parse.
     */
    private List<BlockGroup> blockGroups;
    /**
     * Points at the forum list of the group last clicked on the left; RightAdapter and the
     * right-click listener both read this field when they run.
     */
    private List<Forum> forums;
    private LinearLayout loading;
    private ImageView ring;
    /**
     * Kept as a field because initViews looks up the loading views through it, so it must be
     * assigned before initViews is called.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_blocks,container,false);
        // The order matters: the lists must be found before initViews attaches listeners to them,
        // and the loading indicator is shown before initData sends the request.
        findsViews(view);
        initViews();
        initData();

        return view ;
    }

    @Override
    public void onDestroyView() {
        // Cancels every queued request tagged "blocks", so a late reply does not reach callbacks
        // that touch views this fragment no longer has.
        HelperVolley.getInstance().getRequestQueue().cancelAll("blocks");
        super.onDestroyView();
    }

    private void findsViews(View view) {
        leftLv= (ListView) view.findViewById(R.id.left_lv);
        rightLv= (ListView) view.findViewById(R.id.right_lv);
    }

    private void initViews() {
        leftLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Builds a new RightAdapter on each click instead of notifying the old one,
                // because the adapter reads whatever list forums now holds.
                forums = blockGroups.get(position).getForums();
                rightLv.setAdapter(new RightAdapter());
            }
        });
        rightLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes into the forums of the group selected last on the left.
                Forum forum = forums.get(position);
                Intent intent=new Intent(getContext(),MainNextActivity.class);
                intent.putExtra("fid",forum.getFid());
                intent.putExtra("fname",forum.getName());
                startActivity(intent);
            }
        });
        loading= (LinearLayout) view.findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);
        ring= (ImageView) view.findViewById(R.id.ring);
        // The ring keeps spinning until the success or error callback clears the animation.
        Animation an= AnimationUtils.loadAnimation(getContext(), R.anim.xz);
        ring.startAnimation(an);
    }

    private void initData() {
        MyStringObjectRequest request=new MyStringObjectRequest("http://api.forum.example/index.php?r=forum/forumGroups", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Checking visibility first means the indicator is hidden and its animation
                // cleared only once.
                if (loading.getVisibility()==View.VISIBLE){
                    loading.setVisibility(View.GONE);
                    ring.clearAnimation();
                }
                try {
                    JSONObject object=new JSONObject(s);
                    // A result of 1 counts as success, and the whole object is re-serialised for
                    // both the cache and the parser. For example, a reply with result 0 while a
                    // cached list exists shows the cached groups and then toasts the server's msg.
                    if (1==object.getInt("result")){
                        SharePreferencesUtil.getInstance().savaKeyValue("blocklist",object.toString());
                        praseJson(object.toString());
                    }else {
                        if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("blocklist")))
                            praseJson(SharePreferencesUtil.getInstance().getStringValue("blocklist"));
                        Toast.makeText(getActivity(),object.getString("msg"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // If the body is not valid JSON, the error is only logged; the loading
                    // indicator has already been hidden, so the lists stay as they were.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (loading.getVisibility()==View.VISIBLE){
                    loading.setVisibility(View.GONE);
                    ring.clearAnimation();
                }
                // On a network error, the same cache fallback runs, and a fixed network-failure
                // toast is shown either way.
                if (!TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue("blocklist")))
                    praseJson(SharePreferencesUtil.getInstance().getStringValue("blocklist"));
                Toast.makeText(getActivity(),"网络不给力",Toast.LENGTH_SHORT).show();
            }
        });
        // This tag ties the request to the cancelAll call in onDestroyView.
        request.setTag("blocks");
        HelperVolley.getInstance().getRequestQueue().add(request);
    }

    private void praseJson(String strjson) {
        // A fresh list on each parse keeps groups from an earlier parse (for example from the
        // cache) from mixing with new ones.
        blockGroups=new ArrayList<>();
        try {
            JSONObject object=new JSONObject(strjson);
            // Without a "data" key the list stays empty, so the left adapter shows nothing and no
            // first-group click happens.
            if (object.has("data")){
                JSONArray jsonArray = object.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is rebuilt from its string form into a standalone JSONObject.
                    JSONObject jsonObject = new JSONObject(jsonArray.get(i).toString());
                    //对大版块进行item设置
                    BlockGroup blockGroup = new BlockGroup();
                    // Both name and fid are optional; an absent key leaves that BlockGroup field
                    // unset.
                    if (jsonObject.has("name"))
                        blockGroup.setName(jsonObject.getString("name"));
                    if (jsonObject.has("fid"))
                        blockGroup.setFid(jsonObject.getString("fid"));

                    //对子版进行item的设置
                    if (jsonObject.has("forums")) {
                        JSONArray jsonArray1 = jsonObject.getJSONArray("forums");
                        ArrayList<Forum> list=new ArrayList<>();
                        for (int j = 0; j < jsonArray1.length(); j++) {
                            JSONObject json=jsonArray1.getJSONObject(j);
                            // JsonUtil maps each forum object onto a Forum bean, which supplies
                            // the fid, name, icon, thread and post counts used below.
                            Forum forum= JsonUtil.convertJsonToObj(json,Forum.class);
                            list.add(forum);
                        }
                        blockGroup.setForums(list);
                    }
                    blockGroups.add(blockGroup);
                }
            }
            // A new adapter replaces any earlier one each time data is parsed.
            leftLv.setAdapter(new LeftAdapter());
            // select the first group so its forums are shown on the right
            if (!blockGroups.isEmpty())
                leftLv.performItemClick(leftLv.getChildAt(0),0,leftLv.getItemIdAtPosition(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the blockGroups field directly, and uses the row position as the item id.
     */
    private class LeftAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return blockGroups.size();
        }

        @Override
        public Object getItem(int i) {
            return blockGroups.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so the child views are
            // looked up only when a row is first inflated.
            if (view==null){
                holder=new ViewHolder();
                view= LayoutInflater.from(getActivity()).inflate(R.layout.item_left_lv,null);
                holder.grouplayout= (LinearLayout) view.findViewById(R.id.group_layout);
                holder.groupnametv= (TextView) view.findViewById(R.id.group_name);
                view.setTag(holder);
            }else{
                holder= (ViewHolder) view.getTag();
            }
            BlockGroup blockGroup = blockGroups.get(i);
            holder.groupnametv.setText(blockGroup.getName());
            return view;
        }
        class ViewHolder{
            LinearLayout grouplayout;
            TextView groupnametv;
        }
    }

    private class RightAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // The count is read from the forums field at call time, so it always matches the group
            // picked last.
            return forums.size();
        }

        @Override
        public Object getItem(int i) {
            return forums.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view==null){
                holder=new ViewHolder();
                view= LayoutInflater.from(getActivity()).inflate(R.layout.item_right_lv,null);
                holder.simpleDraweeView= (SimpleDraweeView)view.findViewById(R.id.forum_h_image);
                holder.formnametv= (TextView) view.findViewById(R.id.forms_name);
                holder.themetv= (TextView) view.findViewById(R.id.theme_tv);
                holder.repliestv= (TextView) view.findViewById(R.id.replies_tv);
                view.setTag(holder);
            }else {
                holder= (ViewHolder) view.getTag();
            }
            Forum forum = forums.get(i);
            //设置数据
            Glide.with(getActivity()).load(forum.getIcon()).into(holder.simpleDraweeView);
            holder.formnametv.setText(forum.getName());
            // The counts are shown after fixed labels; for example, a Forum whose getThreads
            // returns 12 shows the label followed by 12.
            holder.themetv.setText("主题："+forum.getThreads());
            holder.repliestv.setText("回帖："+forum.getPosts());
            return view;
        }
        class ViewHolder{
            SimpleDraweeView simpleDraweeView;
            TextView formnametv;
            TextView themetv;
            TextView repliestv;
        }
    }
}
