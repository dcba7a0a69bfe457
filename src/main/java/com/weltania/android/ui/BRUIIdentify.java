/*
 * Collects a real name and an ID number and posts them to the identify endpoint. The dialog can be
 * cancelled only when the login result does not require binding. Submit refuses to send if either
 * field is empty and shows a toast naming that field. During the request the dialog is hidden. On
 * failure it is shown again with the input still in place; on success it stores the returned data,
 * shows the server's message and dismisses.
 */
package com.weltania.android.ui;

import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.data.BRResponse;
import com.weltania.android.event.BRHttpListener;
import com.weltania.android.utils.BRHashMap;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

import org.json.JSONException;

public class BRUIIdentify extends BRDialog {
    private EditText fullname;
    private EditText idcode;
    private TextView submit;

    public BRUIIdentify() {
        setContentView(ResourceUtils.getLayoutIdByName("weltania_identify"));
        super.setCancelable(!WeltaNiaData.getLoginResult().mustBindIdentify());
        super.setCanceledOnTouchOutside(false);
        super.setTitle(getString(ResourceUtils.getStringIdByName("weltania_bind_identify")));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        fullname = findViewById(ResourceUtils.getViewIdByName("brFullName"));
        idcode = findViewById(ResourceUtils.getViewIdByName("brIDCode"));

        submit = findViewById(ResourceUtils.getViewIdByName("brSubmit"));
        BRUtils.setOnClick(submit, this);
    }

    @Override
    protected void setWindowAttrs(WindowManager.LayoutParams params) {
        super.setWindowAttrs(params);
        params.windowAnimations = ResourceUtils.getStyleIdByName("weltania_bottom_in_out");
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width  = getMaxSize();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        int submitId = ResourceUtils.getViewIdByName("brSubmit");
        if (view.getId() == submitId) {
            if(BRUtils.isEmpty(fullname.getText())){
                BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_identify_name")));
                return;
            }

            if(BRUtils.isEmpty(idcode.getText())){
                BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_identify_code")));
                return;
            }

            onSubmitIdentify();
        }
    }

    private void onSubmitIdentify(){
        // Hides rather than dismisses, so the same dialog and its text can be shown again if the
        // request fails.
        hide();

        String path = WeltaNiaData.getUserApi("/info/identify_set");
        String idString = idcode.getText().toString();
        String nameString = fullname.getText().toString();
        // The ID number is sent as identify and the name as realName.
        BRHashMap params = new BRHashMap("identify", idString).put("realName", nameString);
        String displayTags = getString(ResourceUtils.getStringIdByName("weltania_bind_identify"));
        BRUtils.httpPost(path, params, new BRHttpListener(displayTags) {
            @Override
            protected void onFailure(Throwable throwable, String message) {
                super.onFailure(throwable, message);
                BRUIIdentify.this.show();
            }

            @Override
            protected void onSuccess(String result) throws Throwable {
                BRUIIdentify.this.onSuccess(checkSuccess(result));
            }
        });
    }

    /**
     * Runs inside the HTTP success callback. A JSONException from setIDResult leaves before the
     * toast and the dismiss.
     */
    protected void onSuccess(BRResponse response) throws JSONException{
        WeltaNiaData.getInstance().setIDResult(response.getData());
        BRUtils.shortToast(response.getMsg());
        dismiss();
    }
}
