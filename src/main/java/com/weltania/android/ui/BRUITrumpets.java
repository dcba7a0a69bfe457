/*
 * Lists the logged-in user's trumpets in a square dialog, loaded from /trumpet/list, and lets the
 * user add one, rename one in place, or enter one. The outer dialog owns the views and the HTTP
 * calls. It also holds two shared row references: update, the row in edit mode, and autoEnter, the
 * first row. That row's 15-second countdown clicks its enter button unless a click, hide, stop or
 * dismiss stops it first. Rows call back through onEditTrumpet, onUpdateTrumpet and
 * onTrumpetEnter. Entering posts /trumpet/check, stores the trumpet on the user and dismisses.
 */
package com.weltania.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.data.BRResponse;
import com.weltania.android.data.BRTrumpet;
import com.weltania.android.event.BRHttpListener;
import com.weltania.android.utils.BRHashMap;
import com.weltania.android.utils.BRJson;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 多账号选择对话框
 */
class BRUITrumpets extends BRDialog {

    // 布局文件重要组件
    private TextView account, switch_, loading, subjoin, submit;
    private ListView trumpets;
    private View describe, editor;
    private EditText trumpet;
    /**
     * Created in setContentView; every change to its list calls checkTrumpets to switch between
     * the loading/empty text and the list.
     */
    private TrumpetAdapter adapter;

    // 保持当前正在编辑和自动进入的条目
    private TrumpetHolder update, autoEnter;

    /**
     * The layout goes through the overridden setContentView, so every view is found and wired
     * before show; back dismisses the dialog but an outside touch does not.
     */
    BRUITrumpets() {
        int layoutId = ResourceUtils.getLayoutIdByName("weltania_trumpets");
        setContentView(layoutId);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }

    /**
     * Looks up all dialog views and routes clicks of four of them to onClick. The account line
     * reads WeltaNiaData's login result, so a login result with a user must exist before this
     * dialog is built.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        account = findViewById(ResourceUtils.getViewIdByName("brAccount"));
        switch_ = findViewById(ResourceUtils.getViewIdByName("brSwitch"));

        loading = findViewById(ResourceUtils.getViewIdByName("brLoading"));
        describe = findViewById(ResourceUtils.getViewIdByName("brDescribe"));
        subjoin = findViewById(ResourceUtils.getViewIdByName("brSubjoin"));

        editor = findViewById(ResourceUtils.getViewIdByName("brEditor"));
        trumpet = findViewById(ResourceUtils.getViewIdByName("brTrumpet"));
        submit = findViewById(ResourceUtils.getViewIdByName("brSubmit"));

        trumpets = findViewById(ResourceUtils.getViewIdByName("brTrumpets"));

        BRUtils.setOnClick(switch_, this);
        BRUtils.setOnClick(loading, this);
        BRUtils.setOnClick(subjoin, this);
        BRUtils.setOnClick(submit, this);

        account.setText(WeltaNiaData.getLoginResult().getUser().getAccount());
        // A new adapter is made on each call, replacing any earlier list.
        trumpets.setAdapter(adapter = new TrumpetAdapter(getAppContext()));
    }

    /**
     * Width and height both take getMaxSize(), giving a square window that uses the bottom in/out
     * animation style.
     */
    @Override
    protected void setWindowAttrs(WindowManager.LayoutParams attributes) {
        super.setWindowAttrs(attributes);
        int animId = ResourceUtils.getStyleIdByName("weltania_bottom_in_out");
        attributes.windowAnimations = animId;
        attributes.height = getMaxSize();
        attributes.width = getMaxSize();
    }

    /**
     * The brLoading branch removes its own listener so another tap cannot start a second request;
     * onRequestTrumpets puts it back only on failure. Submit checks for empty input first with the
     * hint toast, then the character rule, which shows its own toast.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == ResourceUtils.getViewIdByName("brSwitch")) {
            cancel();
        } else if (view.getId() == ResourceUtils.getViewIdByName("brLoading")) {
            loading.setOnClickListener(null);
            loading.setText(ResourceUtils.getStringIdByName("weltania_loading_text"));
            onRequestTrumpets();
        } else if (view.getId() == ResourceUtils.getViewIdByName("brSubjoin")) {
            toggleAddLayout();
        } else if (view.getId() == ResourceUtils.getViewIdByName("brSubmit")) {
            if (BRUtils.isEmpty(trumpet.getText())) {
                BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_trumpet_hint")));
                return;
            }
            if (isMaximumTrumpets() || !isValidTrumpet(trumpet.getText().toString())) return;
            submitAddTrumpet();
        }
        // Every click handled here, including switch and retry, stops the first row's auto-enter
        // countdown.
        if (BRUtils.isNotEmpty(autoEnter)) autoEnter.stopDelay();
    }

    /**
     * Closing the add editor clears the typed text and brings back the describe area; opening is
     * skipped when isMaximumTrumpets reports true.
     */
    private void toggleAddLayout() {
        if (editor.getVisibility() == View.VISIBLE) {
            editor.setVisibility(View.GONE);
            describe.setVisibility(View.VISIBLE);
            trumpet.setText("");
        } else if (!isMaximumTrumpets()) {
            describe.setVisibility(View.GONE);
            editor.setVisibility(View.VISIBLE);
            trumpet.requestFocus();
        }
    }

    private boolean isMaximumTrumpets() {
        return false;
    }

    /**
     * Accepts only a non-empty run of ASCII digits, ASCII letters and CJK ideographs U+4E00 to
     * U+9FA5, so "abc 1" fails on the space while "账号1" passes. The toast is shown here, so
     * callers just return on false.
     */
    private boolean isValidTrumpet(String trumpet) {
        if (TextUtils.isEmpty(trumpet) || !trumpet.matches("^[0-9A-Za-z\u4e00-\u9fa5]+$")) {
            BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_trumpet_valid")));
            return false;
        }
        return true;
    }

    /**
     * false locks the add input and button while a request runs; true unlocks them and restores
     * the add label.
     */
    private void setAddTrumpetState(boolean value) {
        trumpet.setEnabled(value);
        submit.setEnabled(value);
        submit.setText(ResourceUtils.getStringIdByName(value ? "weltania_trumpet_add" : "weltania_submitting"));
    }

    /**
     * Success inserts the returned trumpet at index 0 and closes the editor through
     * toggleAddLayout, which also clears the input. Being position 0, the new row becomes the
     * auto-enter row on its next getView. Failure only unlocks the inputs and keeps the typed
     * text.
     */
    private void submitAddTrumpet() {
        setAddTrumpetState(false);
        String addUrl = WeltaNiaData.getUserPhone("/trumpet/add");
        BRUtils.httpPost(addUrl, new BRHashMap("remark", trumpet.getText().toString()), new BRHttpListener() {
            @Override
            protected void onFailure(Throwable error, String message) {
                super.onFailure(error, message);
                setAddTrumpetState(true);
            }

            @Override
            protected void onSuccess(String response) throws Throwable {
                BRResponse result = checkSuccess(response);
                setAddTrumpetState(true);
                adapter.addTrumpet(BRJson.toBean(result.getData(), new BRTrumpet()));
                toggleAddLayout();
            }
        });
    }

    /**
     * When the login result says not to list trumpets, onSuccess stores the user's current trumpet
     * and dismisses at once, skipping super.onShow(). Otherwise the dialog is shown and the list
     * requested.
     */
    @Override
    public void onShow() {
        if (!WeltaNiaData.getLoginResult().showUserTrumpets()) {
            onSuccess(WeltaNiaData.getLoginResult().getUser().getTrumpet());
        } else {
            super.onShow();
            onRequestTrumpets();
        }
    }

    /**
     * onStop, hide and onDismiss each stop the countdown, removing any pending tick when the
     * dialog stops, hides or goes away.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (BRUtils.isNotEmpty(autoEnter)) autoEnter.stopDelay();
    }

    @Override
    public void hide() {
        super.hide();
        if (BRUtils.isNotEmpty(autoEnter)) autoEnter.stopDelay();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (BRUtils.isNotEmpty(autoEnter)) autoEnter.stopDelay();
    }

    /**
     * Failure turns the loading text into a retry button by making this dialog its listener again.
     * Success converts each element of data.trumpetList, in order, to a BRTrumpet and replaces the
     * adapter's list.
     */
    private void onRequestTrumpets() {
        String url = WeltaNiaData.getUserPhone("/trumpet/list");
        BRUtils.httpPost(url, null, new BRHttpListener() {
            @Override
            protected void onFailure(Throwable error, String message) {
                super.onFailure(error, message);
                loading.setOnClickListener(BRUITrumpets.this);
                loading.setText(ResourceUtils.getStringIdByName("weltania_error_retry"));
            }

            @Override
            protected void onSuccess(String response) throws Throwable {
                BRResponse result = checkSuccess(response);
                JSONArray array = result.getData().optJSONArray("trumpetList");
                List<BRTrumpet> trumpets = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    trumpets.add(BRJson.toBean(array.optJSONObject(i), new BRTrumpet()));
                }
                adapter.setTrumpets(trumpets);
            }
        });
    }

    /**
     * A remark that fails isValidTrumpet only unlocks the row's buttons, leaving it in edit mode.
     * On success the same BRTrumpet object held in the adapter's list gets the new remark, and
     * setTrumpet returns the row to view mode.
     */
    private void onUpdateTrumpet(final TrumpetHolder holder, final BRTrumpet trumpet, final String remark) {
        if (!isValidTrumpet(remark)) {
            holder.restoreState();
            return;
        }
        String url = WeltaNiaData.getUserPhone("/trumpet/set_remark");
        BRUtils.httpPost(url, new BRHashMap("remark", remark).put("mTrumpetToken", trumpet.getTrumpetToken()), new BRHttpListener() {
            @Override
            protected void onFailure(Throwable error, String message) {
                super.onFailure(error, message);
                holder.restoreState();
            }

            @Override
            protected void onSuccess(String response) throws Throwable {
                checkSuccess(response);
                trumpet.setRemark(remark);
                holder.setTrumpet(trumpet);
                holder.restoreState();
            }
        });
    }

    /**
     * Hides first so the list is out of reach during the check, and shows again on failure. On
     * success the existing trumpet is passed as the target of BRJson.toBean before onSuccess
     * stores it.
     */
    private void onTrumpetEnter(final BRTrumpet trumpet) {
        hide();
        String url = WeltaNiaData.getUserPhone("/trumpet/check");
        BRUtils.httpPost(url, new BRHashMap("mTrumpetToken", trumpet.getTrumpetToken()), new BRHttpListener() {
            @Override
            protected void onFailure(Throwable error, String message) {
                super.onFailure(error, message);
                BRUITrumpets.this.show();
            }

            @Override
            protected void onSuccess(String response) throws Throwable {
                BRResponse result = checkSuccess(response);
                BRUITrumpets.this.onSuccess(BRJson.toBean(result.getData(), trumpet));
            }
        });
    }

    /**
     * Shared exit for the no-list path in onShow and for the check callback: record the chosen
     * trumpet on the logged-in user, then dismiss.
     */
    void onSuccess(BRTrumpet trumpet) {
        WeltaNiaData.getLoginResult().getUser().setTrumpet(trumpet);
        dismiss();
    }

    /**
     * 检查账号列表是否为空，并切换对应的视图显示
     */
    private void checkTrumpets() {
        // When the list is empty, brLoading stays visible with the empty text and the describe
        // area and list are hidden; otherwise brLoading is hidden.
        boolean isEmpty = adapter.trumpets.isEmpty();
        loading.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        View[] views = new View[]{describe, trumpets};
        for (View view : views) {
            view.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
        int id = ResourceUtils.getStringIdByName(isEmpty ? "weltania_trumpets_empty" : "weltania_request_success");
        loading.setText(id);
    }

    /**
     * Keeps its own list instead of ArrayAdapter's storage, so getCount and getItem read that
     * list, and getView inflates layoutRes rather than the 0 resource given to super.
     */
    private class TrumpetAdapter extends ArrayAdapter<BRTrumpet> {

        final int layoutRes = ResourceUtils.getLayoutIdByName("weltania_item_trumpet");
        List<BRTrumpet> trumpets = new ArrayList<>();
        final LayoutInflater inflate;

        TrumpetAdapter(Context context) {
            super(context, 0);
            inflate = LayoutInflater.from(context);
        }

        /**
         * Keeps the caller's list by reference, so later addTrumpet calls insert into that same
         * list.
         */
        private void setTrumpets(List<BRTrumpet> trumpets) {
            this.trumpets = trumpets;
            notifyDataSetChanged();
            checkTrumpets();
        }

        private void addTrumpet(BRTrumpet trumpet) {
            // Index 0 puts the new entry first, where getView makes it the auto-enter row.
            this.trumpets.add(0 ,trumpet);
            notifyDataSetChanged();
            checkTrumpets();
        }


        @Override
        public int getCount() {
            return trumpets.size();
        }

        @Override
        public BRTrumpet getItem(int position) {
            return trumpets.get(position);
        }

        /**
         * A holder is made once per inflated view and kept in its tag. Only position 0 runs the
         * countdown, and other positions stop any countdown a recycled holder still carries.
         * startDelay resets the count, so each rebind of row 0 restarts it from zero. setTrumpet
         * puts the row back in view mode, dropping any edit on a recycled view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TrumpetHolder holder;
            if (BRUtils.isEmpty(convertView)) {
                convertView = inflate.inflate(layoutRes, parent, false);
                holder = new TrumpetHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = ((TrumpetHolder) convertView.getTag());
            }
            if (position == 0) {
                onAutoEnterTrumpet(holder);
            } else {
                holder.stopDelay();
            }
            holder.setTrumpet(trumpets.get(position));
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Recorded as autoEnter so dialog-level clicks and lifecycle calls can stop its countdown.
     */
    private void onAutoEnterTrumpet(TrumpetHolder holder) {
        autoEnter = holder;
        holder.startDelay();
    }

    /**
     * A different row that was in edit mode goes back to view mode with its buttons unlocked
     * before this row becomes update.
     */
    private void onEditTrumpet(TrumpetHolder holder) {
        if (BRUtils.isNotEmpty(update) && update != holder) update.restoreHolder();
        update = holder;
    }

    /**
     * Holds one row's views and bound trumpet, and is also the runnable posted to enter for the
     * countdown; each run lands in onRunning.
     */
    private class TrumpetHolder extends BRUtils.Worker implements View.OnClickListener {

        // 账号名称
        private TextView name;
        // 进入
        private TextView enter;
        // 编辑
        private View write;
        // 显示编辑的布局
        private View trumpet, editor;
        // 编辑布局相关组件
        private EditText input;
        private ProgressBar delay;
        private TextView cancel, submit;

        // 当前账号数据
        private BRTrumpet data;
        /**
         * Countdown length in ticks of 1000 ms, also used as the progress bar's max.
         */
        private static final int delaySecond = 15;
        private int nowSecond = 0;

        TrumpetHolder(View itemView) {
            trumpet = itemView.findViewById(ResourceUtils.getViewIdByName("brTptView"));
            editor = itemView.findViewById(ResourceUtils.getViewIdByName("brTptEditor"));
            name = itemView.findViewById(ResourceUtils.getViewIdByName("brTptName"));
            write = itemView.findViewById(ResourceUtils.getViewIdByName("brTptWrite"));
            enter = itemView.findViewById(ResourceUtils.getViewIdByName("brTptEnter"));

            input = itemView.findViewById(ResourceUtils.getViewIdByName("brTptInput"));
            cancel = itemView.findViewById(ResourceUtils.getViewIdByName("brTptCancel"));
            submit = itemView.findViewById(ResourceUtils.getViewIdByName("brTptSubmit"));
            delay = itemView.findViewById(ResourceUtils.getViewIdByName("brTptDelay"));
            delay.setMax(delaySecond);

            BRUtils.setOnClick(name, this);
            BRUtils.setOnClick(write, this);
            BRUtils.setOnClick(enter, this);
            BRUtils.setOnClick(cancel, this);
            BRUtils.setOnClick(submit, this);
        }

        /**
         * Each bind returns the row to view mode and resets the input to the stored remark.
         */
        void setTrumpet(BRTrumpet trumpet) {
            this.data = trumpet;
            name.setText(trumpet.getRemark());
            input.setText(trumpet.getRemark());
            toggleItemState(this.trumpet, editor);
        }

        /**
         * Showing the editor focuses the input and opens the keyboard; showing the view hides it.
         */
        void toggleItemState(View show, View hide) {
            show.setVisibility(View.VISIBLE);
            hide.setVisibility(View.GONE);
            if (show == editor) {
                input.requestFocus();
                BRUtils.showKeyboard();
            } else {
                BRUtils.hideKeyboard(show);
            }
        }

        /**
         * Name or pencil opens the editor and registers the row through onEditTrumpet. Cancel
         * restores the stored remark. Submit locks the buttons until onUpdateTrumpet calls
         * restoreState. Every click ends by stopping this row's countdown.
         */
        @Override
        public void onClick(View view) {
            if (view.getId() == ResourceUtils.getViewIdByName("brTptName") || view.getId() == ResourceUtils.getViewIdByName("brTptWrite")) {
                toggleItemState(editor, trumpet);
                onEditTrumpet(this);
            } else if (view.getId() == ResourceUtils.getViewIdByName("brTptEnter")) {
                onTrumpetEnter(data);
            } else if (view.getId() == ResourceUtils.getViewIdByName("brTptCancel")) {
                input.setText(data.getRemark());
                toggleItemState(trumpet, editor);
            } else if (view.getId() == ResourceUtils.getViewIdByName("brTptSubmit")) {
                cancel.setVisibility(View.GONE);
                submit.setText(ResourceUtils.getStringIdByName("weltania_submitting"));
                submit.setEnabled(false);
                String remark = String.valueOf(input.getText());
                onUpdateTrumpet(this, data, remark);
            }
            stopDelay();
        }

        /**
         * Undoes only the submit lock; the row stays in edit mode.
         */
        void restoreState() {
            cancel.setVisibility(View.VISIBLE);
            submit.setText(ResourceUtils.getStringIdByName("weltania_button_submit"));
            submit.setEnabled(true);
        }

        /**
         * Full reset used when another row starts editing: view mode plus unlocked buttons.
         */
        void restoreHolder() {
            toggleItemState(trumpet, editor);
            restoreState();
        }

        /**
         * Traced from startDelay, run 1 sets progress 1 and nowSecond 1 and reposts after 1000 ms.
         * Run 15 makes nowSecond 15, still at most 15, so it reposts. Run 16 makes nowSecond 16
         * and clicks enter about 15 s after the start.
         */
        @Override
        protected void onRunning() throws Throwable {
            delay.setProgress(nowSecond + 1);
            if (++nowSecond <= delaySecond) enter.postDelayed(this, 1000);
            else enter.performClick();
        }

        /**
         * Removing any pending tick first keeps a single tick chain per holder; the first tick is
         * posted at once.
         */
        void startDelay() {
            stopDelay();
            nowSecond = 0;
            delay.setVisibility(View.VISIBLE);
            enter.post(this);
        }

        /**
         * Removing callbacks when none are pending does nothing, so callers stop without checking
         * first.
         */
        void stopDelay() {
            enter.removeCallbacks(this);
            delay.setVisibility(View.GONE);
        }
    }
}
