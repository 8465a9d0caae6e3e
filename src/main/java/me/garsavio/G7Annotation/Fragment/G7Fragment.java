/*
 * Support Fragment base that ties the annotations into the fragment lifecycle. onAttach registers
 * a receiver and filter from BroadcastUtils.p with LocalBroadcastManager, and onDetach unregisters
 * it. onCreateView inflates the layout named by ContentView once, runs ViewBinder and ClickUtils
 * over it and calls initView, then returns that same cached view on later calls. setArguments
 * triggers IntentArgs parsing, and the toast and dialog helpers all go through the host activity,
 * so they need the fragment attached.
 */
package me.garsavio.G7Annotation.Fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import me.garsavio.G7Annotation.Annotation.ContentView;
import me.garsavio.G7Annotation.Dialog.ProgressDialogFragment;
import me.garsavio.G7Annotation.Utils.BroadcastUtils;
import me.garsavio.G7Annotation.Utils.ClickUtils;
import me.garsavio.G7Annotation.Utils.IntentArgsParser;
import me.garsavio.G7Annotation.Utils.ViewBinder;

/**
 * @describe：使用注解绑定View等一系列操作的封装Fragment
 */
public class G7Fragment extends Fragment {
    /**
     * Kept across onDestroyView so a recreated view hierarchy reuses the first inflated view
     * without inflating or binding again; stays null when no layout is declared.
     */
    protected View mContentView = null; // content view

    protected BroadcastReceiver mBroadcastReceiver = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Prevents a second registration if onAttach runs again before onDetach has cleared the
        // field.
        if (null == mBroadcastReceiver) {
            Pair<BroadcastReceiver, IntentFilter> pair = BroadcastUtils.p(getActivity(), this);

            // if the above method returns non-null, register receiver via LocalBroadcastManager.
            if (null != pair) {
                mBroadcastReceiver = pair.first;
                LocalBroadcastManager.getInstance(activity).registerReceiver(pair.first, pair.second);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // unregister receiver if needed
        if (null != mBroadcastReceiver) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
            // Cleared so the next onAttach registers a new receiver.
            mBroadcastReceiver = null;
        }
    }

    /**
     * called when needs to create view, inflate content view from annotation if needed,
     * and parse the ViewBinding annotation if needed.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View v;

        // create content view if needed
        if (null == mContentView) {
            // try to get layout res id from annotation. If that annotation is found,
            // check if id is available, or layout name is present.
            int resID = 0;
            // getAnnotation also finds a ContentView declared on a superclass, because the
            // annotation is @Inherited.
            ContentView annotation = getClass().getAnnotation(ContentView.class);
            if (null != annotation) {
                resID = annotation.id();
                // A non-zero id wins and idStr is ignored; for example id 0 with idStr "main"
                // looks up the layout named main in the activity's package.
                if (0 == resID) {
                    String resName = annotation.idStr();
                    if (!TextUtils.isEmpty(resName)) {
                        // getIdentifier returns 0 when no such layout exists, which sends control
                        // to the super branch below.
                        resID = getResources().getIdentifier(resName, "layout", getActivity().getPackageName());
                    }
                }
            }

            // if the inflated layout ID is not found, just use the super method to create view.
            if (0 != resID) {
                // Inflated without attaching to the container; the framework adds the returned
                // view itself.
                mContentView = layoutInflater.inflate(resID, viewGroup, false);

                // view binding
                ViewBinder.bindView(mContentView, this);
                ClickUtils.p(mContentView, this);

                // initView runs after ViewBinder and ClickUtils, so an override sees the view both
                // helpers have already processed; it runs once per inflated view.
                initView(mContentView);

                v = mContentView;
            } else {
                // With no layout, mContentView stays null, so each later call takes this branch
                // again.
                v = super.onCreateView(layoutInflater, viewGroup, bundle);
            }
        } else {
            // Later calls return the cached view without binding again or calling initView again.
            v = mContentView;
        }

        return v;
    }

    /**
     * remove the view if needed
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (null != mContentView) {
            // The cached view is taken off its old parent so onCreateView can hand it out again; a
            // view can have only one parent, and adding one that still has a parent throws.
            ViewGroup vg = (ViewGroup) mContentView.getParent();
            if (null != vg) {
                vg.removeView(mContentView);
            }
        }
    }

    @Override
    public void setArguments(Bundle bundle) {
        // The Bundle is stored first so that getArguments in parseExtras returns it; each call
        // parses again, so the annotated fields follow the latest arguments.
        super.setArguments(bundle);

        // parse arguments from arguments
        parseExtras();
    }

    /**
     * inner method to parse arguments
     */
    protected void parseExtras() {
        IntentArgsParser.parseIntent(this, getArguments());
    }

    /**
     * override this method to init view
     */
    protected void initView(View view) {
    }

    protected void showToast(String s) {
        showToast(s, Toast.LENGTH_SHORT);
    }

    protected void showToast(String s, int length) {
        Toast.makeText(getActivity(), s, length).show();
    }

    protected void showToast(int res) {
        showToast(getString(res));
    }

    protected void showToast(int res, int length) {
        showToast(getString(res), length);
    }

    public void showDialog(DialogFragment frag, String tag) {
        try
        {
            // show commits a transaction, which throws IllegalStateException once the activity has
            // saved its state; that exception is printed and the dialog is not shown.
            frag.show(getActivity().getSupportFragmentManager(), tag);
        } catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    protected void showDialogAllowingStateLoss(DialogFragment frag, String tag)
    {
        FragmentManager mgr = getActivity().getSupportFragmentManager();
        FragmentTransaction trans = mgr.beginTransaction();
        trans.add(frag, tag);
        // Unlike showDialog, this commit does not throw after state is saved, but the dialog can
        // be lost when that state is restored.
        trans.commitAllowingStateLoss();
    }

    public void showDialog(String msg, String tag) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        // The message becomes the dialog's title, and the tag lets dismissDialog find this dialog
        // later.
        frag.setTitle(msg);

        showDialog(frag, tag);
    }

    public void showDialog(int msgResId, String tag) {
        showDialog(getString(msgResId), tag);
    }

    public void dismissDialog(String tag)
    {
        // Searches the same activity fragment manager that showDialog uses; an unknown tag gives
        // null and nothing happens, and the tag must belong to a DialogFragment or the cast
        // throws.
        DialogFragment frag = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        try
        {
            if (frag != null) frag.dismiss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * return the specified view by id.
     */
    public View findViewById(int id) {
        // Uses getView(), so it works only between onCreateView and onDestroyView.
        return getView().findViewById(id);
    }

    /**
     * @return the application context.
     */
    public Context getAppContext()
    {
        return getActivity().getApplicationContext();
    }
}
