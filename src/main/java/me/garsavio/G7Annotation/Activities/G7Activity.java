/*
 * Serves as an annotation-driven base activity on FragmentActivity. onCreate applies @FullScreen
 * window flags and sends a local "g7_user_launch" broadcast when this class is the one NV reports
 * as main. It then runs checkPrerequisite and calls onContinueCreate only if that passes.
 * onContinueCreate picks the layout from @ContentView, hands intent extras to IntentArgsParser and
 * registers the receiver from BroadcastUtils.p, which onDestroy unregisters. Every setContentView
 * overload ends in onContentViewSet, so view binding follows any layout change, and the remaining
 * methods manage one reused toast, tagged dialogs and a progress dialog.
 */
package me.garsavio.G7Annotation.Activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import me.garsavio.G7Annotation.Annotation.ContentView;
import me.garsavio.G7Annotation.Annotation.FullScreen;
import me.garsavio.G7Annotation.Annotation.LoginRequired;
import me.garsavio.G7Annotation.Dialog.ProgressDialogFragment;
import me.garsavio.G7Annotation.Navigator.AN;
import me.garsavio.G7Annotation.Navigator.NV;
import me.garsavio.G7Annotation.Utils.BroadcastUtils;
import me.garsavio.G7Annotation.Utils.ClickUtils;
import me.garsavio.G7Annotation.Utils.IntentArgsParser;
import me.garsavio.G7Annotation.Utils.ViewBinder;

public abstract class G7Activity extends FragmentActivity {

    /**
     * Shared by showProgressDialog and dismissProgressDialog, so a dismiss looks up the same tag
     * the show added the fragment under.
     */
    protected static final String PROGRESS_DIALOG_TAG = "progress_dialog";

    /**
     * Set only in onContinueCreate and reset to null in onDestroy after unregistering, so non-null
     * means a receiver is registered with LocalBroadcastManager.
     */
    protected BroadcastReceiver mBroadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FullScreen annotation = this.getClass().getAnnotation(FullScreen.class);
        if (annotation != null){
            // requestWindowFeature must run before any content view is set, which is why it
            // happens here, ahead of onContinueCreate where the layout is applied.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // announce a user launch when the main activity is created
        if (this.getClass().getName().equals(NV.getMainActivityName())) {
            Intent intent = new Intent();
            intent.setAction("g7_user_launch");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // When the login check fails the activity is already finishing and redirected, so layout,
        // extras and receiver setup are all skipped.
        if (checkPrerequisite()) {
            onContinueCreate(savedInstanceState);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the receiver registered in onContinueCreate and clears the field so it again
        // reads as unregistered.
        if (mBroadcastReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                try {
                    // Flushes the installed HTTP response cache so buffered entries reach storage
                    // when the activity is destroyed; any failure of the reflective call is
                    // printed and swallowed.
                    Class httpResponseCacheClass = Class.forName("android.net.http.HttpResponseCache");
                    httpResponseCacheClass.getMethod("flush").invoke(cache);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void onContinueCreate(Bundle savedInstanceState){
        // ContentView
        ContentView annotation = this.getClass().getAnnotation(ContentView.class);
        if (annotation != null) {
            int viewID = annotation.id();
            if (viewID != 0) {
                setContentView(viewID);
            } else {
                String viewIDStr = annotation.idStr();
                if (!TextUtils.isEmpty(viewIDStr)) {
                    int id = getResources().getIdentifier(viewIDStr, "layout", getPackageName());
                    if (id != 0) {
                        setContentView(id);
                    }
                }
            }

        }

        // extra
        parseExtras();

        // broadcast
        if (mBroadcastReceiver == null) {
            // The null check above keeps a second call from registering another receiver; a null
            // pair from BroadcastUtils.p registers nothing.
            Pair<BroadcastReceiver, IntentFilter> p = BroadcastUtils.p(this, this);
            if (p != null) {
                mBroadcastReceiver = p.first;
                LocalBroadcastManager.getInstance(this).registerReceiver(p.first, p.second);
            }
        }
    }

    protected boolean checkPrerequisite() {
        boolean ret = false;

        // check login
        if (needLogin()) {
            String url = "";
            Bundle ext = getIntent().getExtras();
            if (ext != null && ext.containsKey("an_url")){
                url = ext.getString("an_url");
            }
            String from = "";
            if (ext != null && ext.containsKey("an_from")) {
                from = ext.getString("an_from");
            }
            finish();
            LoginRequired lan = this.getClass().getAnnotation(LoginRequired.class);
            // lan is non-null here because the default needLogin returns true only when the
            // annotation is present.
            Intent i = AN.getIntentFromURL(this, lan.url());
            if (ext != null) {
                i.putExtras(ext);
            }

            i.putExtra("an_login_url", url);
            i.putExtra("an_login_bundle", ext);
            i.putExtra("an_from", from);
            startActivity(i);

        }else {
            ret = true;
        }
        return ret;
    }

    protected void onContentViewSet(){
        // Called at the end of every setContentView overload, so bindings run against the layout
        // just set.
        ViewBinder.bindView(this, this);
        ClickUtils.p(this, this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onContentViewSet();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onContentViewSet();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        ViewBinder.bindView(this, this);
        onContentViewSet();
    }

    // for subclass to override
    protected boolean hasLoggedIn(){
        // Defaulting to false means every @LoginRequired subclass redirects to login on each
        // create unless it overrides this.
        return false;
    }

    protected boolean needLogin(){
        boolean ret = false;
        LoginRequired anno = this.getClass().getAnnotation(LoginRequired.class);
        if (anno != null && !hasLoggedIn()) {
            ret = true;
        }

        return ret;
    }

    protected void parseExtras() {
        // getExtras is null when the launching intent carried no extras, and that null is passed
        // on unchanged.
        IntentArgsParser.parseIntent(this, getIntent().getExtras());
    }

    private Toast mToast;
    /**
     * Cancelling the previous toast first makes rapid calls replace the message instead of
     * queueing toasts.
     */
    protected void showToast(String text, int duration) {
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Toast.makeText(this, text, duration);
        mToast.show();
    }

    protected void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    protected void showToast(int textResID) {
        showToast(getString(textResID), Toast.LENGTH_SHORT);
    }

    protected void showToast(int textResID, int duration) {
        showToast(getString(textResID), duration);
    }

    protected void open(Class<?> clazz, Object... params) {
        NV.o(this, clazz, params);
    }

    protected void openForResult(int requestCode, Class<?> clazz, Object... params) {
        NV.or(this, requestCode, clazz, params);
    }

    public void showDialog(DialogFragment dialogFragment, String tag) {
        // show commits a fragment transaction, which throws IllegalStateException once the
        // activity state is saved; the exception is printed and the dialog is not shown.
        try {
            dialogFragment.show(getSupportFragmentManager(), tag);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showDialog(String msgContent, String tag) {
        // Wraps the text in a ProgressDialogFragment, so this and the int overload show a progress
        // dialog under the given tag.
        showDialog(new ProgressDialogFragment().setTitle(msgContent), tag);
    }

    public void showDialog(int msgID, String tag) {
        showDialog(getString(msgID), tag);
    }

    public void dismissDialog(String tag) {
        // The fragment under the tag must be a DialogFragment or this cast throws; an unknown tag
        // does nothing.
        DialogFragment f = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (f != null) {
            try {
                f.dismiss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void showProgressDialog() {
        // Passes a null title to the progress dialog.
        showProgressDialog(null);
    }

    public void showProgressDialog(String msgContent) {
        ProgressDialogFragment f = new ProgressDialogFragment();
        f.setTitle(msgContent);
        showDialog(f, PROGRESS_DIALOG_TAG);
    }

    public void dismissProgressDialog() {
        dismissDialog(PROGRESS_DIALOG_TAG);
    }
}
