/*
 * Shows the area codes from WeltaNiaData in a list that narrows as the user types. The constructor
 * sets the layout, whose override binds the keyword field, list and adapter. Each onShow reloads
 * the full list. Every text change runs the adapter's filter over the full WeltaNiaData list, and
 * publishResults swaps the adapter's list. Tapping a row passes its BRAreaCode to
 * onAreaCodeSelected.
 */
package com.weltania.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.data.BRAreaCode;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class BRUIAreaCode extends BRDialog {

    private EditText keyword;
    private ListView areaCode;

    private AreaCodeAdapter adapter;

    /**
     * setContentView runs first, so the keyword field, list and adapter exist before any onShow.
     */
    public BRUIAreaCode() {
        this.setContentView(ResourceUtils.getLayoutIdByName("weltania_area_code"));
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(true);
        this.setTitle(this.getString(ResourceUtils.getStringIdByName("weltania_area_code")));
    }

    /**
     * The dialog slides from the bottom and takes getMaxSize() for both width and height.
     */
    @Override protected void setWindowAttrs(WindowManager.LayoutParams attrs) {
        super.setWindowAttrs(attrs);
        attrs.windowAnimations = ResourceUtils.getStyleIdByName("weltania_bottom_in_out");
        attrs.height = this.getMaxSize();
        attrs.width = this.getMaxSize();
    }

    @Override public void setContentView(int layoutId) {
        super.setContentView(layoutId);
        this.keyword = this.findViewById(ResourceUtils.getViewIdByName("brKeyword"));
        this.areaCode = this.findViewById(ResourceUtils.getViewIdByName("brAreaCode"));
        this.keyword.addTextChangedListener(this.onKeywordChange());
        this.adapter = new AreaCodeAdapter(this.getAppContext());
        this.areaCode.setAdapter(this.adapter);
    }

    private TextWatcher onKeywordChange() {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Only the final text matters; clearing the field filters with "", which keeps every
            // entry.
            @Override public void afterTextChanged(Editable s) { adapter.getFilter().filter(String.valueOf(s)); }
        };
    }

    /**
     * Hook for the chosen entry; by default it only dismisses.
     */
    protected void onAreaCodeSelected(BRAreaCode data) {
        this.dismiss();
    }

    @Override public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        // The list is reloaded from WeltaNiaData each time the dialog is shown.
        this.adapter.setAreaCode(WeltaNiaData.getAreaCode());
    }

    /**
     * One holder per row view, kept in its tag; data is reset on every bind, so a click reports
     * the row's current entry.
     */
    private class AreaCodeHolder implements View.OnClickListener {

        private BRAreaCode data;
        private TextView area, code;

        AreaCodeHolder(View view) {
            this.area = view.findViewById(ResourceUtils.getViewIdByName("brArea"));
            this.code = view.findViewById(ResourceUtils.getViewIdByName("brCode"));
            BRUtils.setOnClick(view, this);
        }

        void setAreaCode(BRAreaCode data) {
            this.data = data;
            this.area.setText(data.getName());
            // A code of "86" shows as "+86"; an empty code shows a blank.
            if (BRUtils.isNotEmpty(data.getCode())) {
                this.code.setText("+" + data.getCode());
            } else {
                this.code.setText("");
            }
        }

        @Override public void onClick(View v) {
            onAreaCodeSelected(this.data);
        }
    }

    /**
     * The adapter keeps its own list instead of ArrayAdapter storage; getCount, getItem and
     * getView all read areaCode, and getView inflates layoutRes, so the 0 resource passed to super
     * is never used.
     */
    private class AreaCodeAdapter extends ArrayAdapter<BRAreaCode> {

        final LayoutInflater inflater;
        /**
         * Empty until the first onShow, so the list starts with 0 rows.
         */
        List<BRAreaCode> areaCode = new ArrayList<>();
        // One filter for every keystroke, so a newer keyword replaces a pending one.
        private Filter filter;

        private final int layoutRes = ResourceUtils.getLayoutIdByName("weltania_item_areacode");

        public AreaCodeAdapter(Context context) {
            super(context, 0);
            this.inflater = LayoutInflater.from(context);
        }

        private void setAreaCode(final List<BRAreaCode> areaCode) {
            this.areaCode = areaCode;
            this.notifyDataSetChanged();
        }

        @Override public int getCount() { return this.areaCode.size(); }

        @Override public long getItemId(int position) { return position; }

        @Override public BRAreaCode getItem(int position) { return this.areaCode.get(position); }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            AreaCodeHolder holder;
            // A new view and holder are made only when no recycled view is given.
            if (BRUtils.isEmpty(convertView)) {
                convertView = this.inflater.inflate(this.layoutRes, parent, false);
                holder = new AreaCodeHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (AreaCodeHolder) convertView.getTag();
            }
            holder.setAreaCode(this.areaCode.get(position));
            return convertView;
        }

        @Override public Filter getFilter() {
            // The filter is created on first use and reused afterwards.
            if (BRUtils.isNotEmpty(filter)) return filter;
            return filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults res = new FilterResults();
                    res.values = new ArrayList<BRAreaCode>();
                    // Filtering always reads the full list, so deleting characters widens the
                    // results again. Entries with an empty code are kept for any keyword.
                    for (BRAreaCode data : WeltaNiaData.getAreaCode()) {
                        if (BRUtils.isEmpty(constraint) || BRUtils.isEmpty(data.getCode()) ||
                                data.isSearch(String.valueOf(constraint))) {
                            ((List<BRAreaCode>)res.values).add(data);
                        }
                    }
                    res.count = ((List<BRAreaCode>)res.values).size();
                    return res;
                }

                @SuppressWarnings("unchecked")
                @Override protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Android's Filter delivers results here on the UI thread, where the list is
                    // replaced and the view refreshed.
                    areaCode = (List<BRAreaCode>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
    }


}
