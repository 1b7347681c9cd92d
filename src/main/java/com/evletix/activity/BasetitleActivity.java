/*
 * Base for title-bar screens without paging. It sets the shared title text and builds a wait
 * dialog that touches outside it cannot dismiss. It routes the title-bar buttons to finish or the
 * search screen, and reports resume and pause to analytics. Its handler executes Task objects sent
 * as message objects on the main thread.
 */
package com.evletix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.evletix.R;
import com.evletix.util.ActivityStack;
import com.evletix.util.Task;

public class BasetitleActivity extends Activity {
    protected TextView titleView;
    protected String title;
    protected Dialog waitDialog;
    private Builder dialogBuilder;
    protected ActivityStack tracker;
    public Context context;

    /**
     * Executes a Task carried in msg.obj; a null obj is ignored.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Task task = (Task) msg.obj;
            if (task != null) {
                task.execute();
            }
        }
    };

    public BasetitleActivity() {
    }

    public BasetitleActivity(int unused) {
    }

    /**
     * Call after setContentView; the layout must contain title_search_titleTv.
     */
    protected void initCommonTitleView(String titleString) {
        titleView = (TextView) this.findViewById(R.id.title_search_titleTv);
        titleView.setText(titleString);
        initWaitDialog();

    }

    private void initWaitDialog() {
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setIcon(null);
        dialogBuilder.setTitle(R.string.please_wait);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.waitting_layout, null);
        dialogBuilder.setView(view);
        waitDialog = dialogBuilder.create();
        waitDialog.setCanceledOnTouchOutside(false);
    }

    public void goback(View view) {
        finish();
    }

    public void gosearch(View view) {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    /**
     * Analytics uses the public context field, which this class never assigns; a subclass sets it.
     * Here the report is made after super, the reverse of BaseSoftActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(context);
    }

}
