/*
 * Collects a complaint or feedback text of up to 200 characters and an optional contact of up to
 * 50, then posts both with the user's token to the feedback endpoint through Volley. Text watchers
 * keep the length counters current, trim overlong input and enable submission only while the
 * content field is non-empty. Leaving with any text typed asks for confirmation first. The request
 * carries a tag so onDestroy can cancel it and dismiss any open dialogs.
 */
package com.obtania.forummaoyt.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bradanex.protobuf.utils.NetworkUtil;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.bean.User;
import com.obtania.forummaoyt.helper.HelperVolley;
import com.obtania.forummaoyt.util.CustomRequest;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends ParentActivity {
    /**
     * Limit for the content field; the contact field uses its own limit of 50.
     */
    public static final int TEXT_LENGTH_LIMIT = 200;
    private RequestQueue requestQueue;
    private EditText contact, content;
    private TextView tipContentLength, tipContactLength;
    private Dialog loadingDialog;
    private View submit;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_feedback);
        LinearLayout back = findViewById(R.id.title_left_layout);
        back.setOnClickListener(v -> safeExit());
        TextView title = findViewById(R.id.title_center_tv);
        title.setText("投诉举报");
        init();
    }

    @Override
    public void onBackPressed() {
        safeExit();
    }

    @Override
    protected void onDestroy() {
        // Cancelling by the request's tag keeps its response and error callbacks from running
        // against a destroyed activity.
        if (requestQueue != null) {
            requestQueue.cancelAll("aboutFeedbackRequest");
        }
        requestQueue = null;
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            alertDialog = null;
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The custom view is installed into the dialog window after show(), because AlertDialog builds
     * its own content on first show and would replace a view set earlier.
     */
    private void confirmCancel() {
        hideImm(content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_for_dialog, null);
        TextView dialogTitle = dialogView.findViewById(R.id.title);
        dialogTitle.setText("提示");
        TextView dialogMessage = dialogView.findViewById(R.id.message);
        dialogMessage.setText("退出将放弃本次编辑内容，是否退出?");
        View confirm = dialogView.findViewById(R.id.confirm);
        confirm.setOnClickListener(v -> finish());
        View cancel = dialogView.findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        });

        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setContentView(dialogView);
        }
    }

    /**
     * Asks before leaving only if either field holds text; otherwise it finishes directly.
     */
    private void safeExit() {
        if (getString(content).length() > 0 || getString(contact).length() > 0) {
            confirmCancel();
        } else {
            finish();
        }
    }

    /**
     * Returns an empty string for a missing field or missing text, so length checks never hit
     * null.
     */
    private String getString(EditText et) {
        if (et == null) {
            return "";
        }
        Editable editable = et.getText();
        if (editable == null) {
            return "";
        }
        return editable.toString();
    }

    private void checkTextExceed(EditText et, Editable editable) {
        checkTextExceed(et, editable, TEXT_LENGTH_LIMIT);
    }

    /**
     * The truncation is posted so it runs after the current watcher callback. The resulting
     * setText fires the watcher again at exactly limit characters, which no longer exceeds it. For
     * example, pasting 230 characters into content first shows 230/200, then the text is cut to
     * 200 with the cursor at the end and the counter shows 200/200.
     */
    private void checkTextExceed(final EditText et, final Editable editable, final int limit) {
        if (editable == null) {
            return;
        }
        if (editable.length() > limit) {
            hideImm(et);
            toast("输入字数超长，已截取。");
            et.post(() -> {
                et.setText(editable.subSequence(0, limit));
                et.setSelection(limit);
            });
        }
    }

    private void init() {
        View root = findViewById(R.id.root);
        // Tapping anywhere on the background hides the keyboard.
        root.setOnClickListener(this::hideImm);
        tipContentLength = findViewById(R.id.tip_content_length);
        tipContactLength = findViewById(R.id.tip_contact_length);
        content = findViewById(R.id.content);
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable == null) {
                    return;
                }
                int length = editable.length();
                boolean hasContent = length > 0;
                submit.setEnabled(hasContent);
                // The keyboard's action key on the contact field becomes a submit action only
                // while content has text, matching the state of the submit button.
                contact.setImeOptions(hasContent ? EditorInfo.IME_ACTION_GO : EditorInfo.IME_NULL);

                checkTextExceed(content, editable);

                tipContentLength.setText(length + "/" + TEXT_LENGTH_LIMIT);
            }
        });

        contact = findViewById(R.id.contact);
        contact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable == null) {
                    return;
                }
                // Applies the contact field's 50-character limit.
                checkTextExceed(contact, editable, 50);

                int length = editable.length();
                tipContactLength.setText(length + "/" + 50);
            }
        });

        contact.setOnEditorActionListener((v, actionId, event) -> {
            // Submission from the keyboard runs the same path as the button and consumes the
            // event.
            if (EditorInfo.IME_ACTION_GO == actionId) {
                doSubmit();
                return true;
            }
            return false;
        });

        submit = findViewById(R.id.submit);
        submit.setOnClickListener(v -> doSubmit());
    }

    private void doSubmit() {
        hideImm(content);
        // Without the cache there is no token or user data to send, so the submission stops with a
        // failure toast.
        if (LocalApplication.cache == null) {
            toast(getResources().getString(R.string.op_failed));
            return;
        }
        // post请求
        String token = LocalApplication.cache.getAsString(USERTOKEN);
        // A missing or empty stored token is replaced by a fixed literal, so the token parameter
        // is always sent.
        if (token == null || token.length() <= 0) {
            token = "asdfasdf";
        }
        if (loadingDialog == null) {
            loadingDialog = createLoadingDialog(this, "");
        }
        loadingDialog.show();
        // Submit stays disabled until the response or error callback re-enables it, which prevents
        // duplicate posts while one is pending.
        submit.setEnabled(false);
        requestQueue = HelperVolley.getInstance().getRequestQueue();
        String uid = "";
        // If no user object is cached, the exception is caught and uid stays empty in the query.
        try {
            User user = (User) LocalApplication.cache.getAsObject("USER");
            uid = user.getEc_uid();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Credentials go in the query string, URI-encoded, while token, message and contact are
        // sent as POST parameters.
        String feedbackUrl = "https://api.bbs.example/index.php?r=userInfo/feedback&ec_auth3=" + Uri.encode(LocalApplication.cache.getAsString("EC_AUTH3")) + "&ec_uid=" + Uri.encode(uid);
        Map<String, String> params = new HashMap<>();
        try {
            params.put("token", token);
            params.put("message", content.getText().toString());
            params.put("contact", contact.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        CustomRequest feedbackRequest = new CustomRequest(Request.Method.POST, feedbackUrl, params, response -> {
            try {
                submit.setEnabled(true);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // Only result == 1 counts as success; a missing result reads as -1 and shows the
                // server's msg, or the generic failure text when msg is absent.
                if (response.optLong("result", -1) == 1) {
                    toast("提交成功，感谢您的反馈!");
                    finish();
                } else {
                    String msg = response.optString("msg", getResources().getString(R.string.op_failed));
                    toast(msg);
                }
            } catch (Exception e) {
                toast(getResources().getString(R.string.op_failed));
                e.printStackTrace();
            }
        }, error -> {
            submit.setEnabled(true);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // Chooses the toast by connectivity: a generic failure when a network is available,
            // the bad-network text otherwise.
            if (NetworkUtil.isNetWorkAvalible(FeedbackActivity.this)) {
                toast(getResources().getString(R.string.op_failed));
            } else {
                toast(getResources().getString(R.string.bad_net));
            }
        });

        // This tag must match the one cancelled in onDestroy.
        feedbackRequest.setTag("aboutFeedbackRequest");
        feedbackRequest.setRetryPolicy(new DefaultRetryPolicy());
        //添加Request到RequestQueue
        requestQueue.add(feedbackRequest);
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the soft keyboard using the given view's window token; the view only needs to be
     * attached to this window.
     */
    public void hideImm(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
