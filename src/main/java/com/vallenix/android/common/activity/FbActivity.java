/*
 * A base activity that wires each screen into the framework. It reports start, resume, pause and
 * destroy to FbRuntime, forwards start and stop to its delegate, owns a RequestManager that
 * onDestroy cancels, and listens for the kill-activity broadcast. The order in onCreate is fixed:
 * the delegate exists before super.onCreate, the layout is set before injection so its ids can be
 * found, and broadcasts are registered last. isStopped is false from onStart until onStop.
 */
package com.vallenix.android.common.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.vallenix.android.common.FbApplication;
import com.vallenix.android.common.FbRuntime;
import com.vallenix.android.common.annotation.Injector;
import com.vallenix.android.common.broadcast.BroadcastConfig;
import com.vallenix.android.common.broadcast.BroadcastListener;
import com.vallenix.android.common.broadcast.intent.KillActivityIntent;
import com.vallenix.android.common.constant.FbBroadcastConst;
import com.vallenix.android.common.dataSource.FbDataSource;
import com.vallenix.android.common.delegate.context.FbActivityDelegate;
import com.vallenix.android.common.network.RequestManager;
import com.vallenix.android.common.theme.ThemePlugin;

/**
 * Base activity. onCreate creates the delegate, sets the layout of getLayoutId(), injects the
 * {@code @ViewId} fields of the whole class chain and registers the local broadcasts of
 * onCreateBroadcastConfig(), all before the subclass body runs.
 */
public abstract class FbActivity extends SherlockFragmentActivity implements BroadcastListener {
    protected FbActivityDelegate mContextDelegate;

    private final RequestManager requestManager = new RequestManager();
    private BroadcastConfig broadcastConfig;
    private boolean stopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super: restored fragments may use the delegate while super.onCreate runs.
        mContextDelegate = onCreateActivityDelegate();
        super.onCreate(savedInstanceState);
        // getLayoutId must name a layout that holds every @ViewId id of the class chain; a missing
        // id leaves that field null.
        setContentView(getLayoutId());
        Injector.inject(this, getWindow().getDecorView());
        broadcastConfig = onCreateBroadcastConfig();
        // Registered with this activity as the Context; the receiver stays active until onDestroy
        // unregisters it.
        broadcastConfig.register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared after super.onStart, so isStopped reads false for the whole time the activity is
        // started.
        stopped = false;
        FbRuntime.getInstance().onActivityStarted(this);
        mContextDelegate.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FbRuntime.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FbRuntime.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        // Set before the delegate runs: it drops stopped activities.
        stopped = true;
        super.onStop();
        mContextDelegate.onStop();
    }

    @Override
    protected void onDestroy() {
        // broadcastConfig is null if onCreate did not get as far as building it, and then there is
        // nothing to unregister.
        if (broadcastConfig != null) {
            broadcastConfig.unregister(this);
        }
        requestManager.cancelAll();
        // Lets FbRuntime drop its references, if they still point at this activity, before the
        // platform tears it down.
        FbRuntime.getInstance().onActivityDestroyed(this);
        super.onDestroy();
    }

    protected abstract int getLayoutId();

    protected FbActivityDelegate onCreateActivityDelegate() {
        // The default delegate; subclasses override to supply their own type.
        return new FbActivityDelegate<FbActivity>(this);
    }

    public FbActivityDelegate getContextDelegate() {
        return mContextDelegate;
    }

    /**
     * The requests of this activity; all are aborted in onDestroy.
     */
    public RequestManager getRequestManager() {
        return requestManager;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Subclasses add their actions to the default config, which handles the kill-activity
     * broadcast.
     */
    public BroadcastConfig onCreateBroadcastConfig() {
        return new BroadcastConfig().addConfig(FbBroadcastConst.ACTION_KILL_ACTIVITY, this);
    }

    @Override
    public void onBroadcast(Intent intent) {
        // The action is checked first because subclasses may configure other actions that arrive
        // here too. match then decides whether the kill targets all activities or this class.
        if (FbBroadcastConst.ACTION_KILL_ACTIVITY.equals(intent.getAction())
                && new KillActivityIntent(intent).match(this)) {
            finish();
        }
    }

    protected FbApplication getApp() {
        return FbApplication.getInstance();
    }

    protected FbDataSource getDataSource() {
        return FbDataSource.getInstance();
    }

    public boolean isThemeEnable() {
        return true;
    }

    protected ThemePlugin getThemePlugin() {
        return ThemePlugin.getInstance();
    }
}
