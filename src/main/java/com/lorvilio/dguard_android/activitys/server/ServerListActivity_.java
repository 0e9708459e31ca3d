/*
 * Extends ServerListActivity to bind its view fields once a layout is set, and to run some
 * inherited methods on other threads. Each setContentView overload calls the superclass and then
 * fires the notifier, which calls onViewChanged to look up the views and attach the login click
 * handler, so the view fields are only usable after a content view is set. Overrides built on
 * UiThreadExecutor post the superclass body to the main thread, and those built on
 * BackgroundExecutor run it on a worker and return at once. IntentBuilder_ builds the launch
 * intent from a Context, a platform Fragment or a support Fragment.
 */
package com.lorvilio.dguard_android.activitys.server;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.model.Empresa;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.scottyab.showhidepasswordedittext.ShowHidePasswordEditText;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ServerListActivity_
    extends ServerListActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this activity; setContentView fires it, and it calls the listeners that were
     * registered while it was the current notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is made current only while init_ and super.onCreate run, so
        // listeners registered in that window attach to this activity; the previous notifier is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with the notifier that is current at this point, which onCreate has just set
        // to onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after super.setContentView means the views exist when onViewChanged looks them
        // up; the other two overloads keep the same order.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ServerListActivity_ .IntentBuilder_ intent(Context context) {
        return new ServerListActivity_ .IntentBuilder_(context);
    }

    public static ServerListActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new ServerListActivity_ .IntentBuilder_(fragment);
    }

    public static ServerListActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ServerListActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup gives null when the layout lacks the id, and the fields are reassigned every
        // time a content view is set.
        ll_login = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_login));
        ll_local = ((LinearLayout) hasViews.internalFindViewById(R.id.ll_local));
        sp_local = ((Spinner) hasViews.internalFindViewById(R.id.sp_local));
        etLogin = ((MaterialEditText) hasViews.internalFindViewById(R.id.et_login));
        etPassword = ((ShowHidePasswordEditText) hasViews.internalFindViewById(R.id.et_password));
        btn_login = ((Button) hasViews.internalFindViewById(R.id.btn_login));
        emptyView = ((LinearLayout) hasViews.internalFindViewById(R.id.empty_view));
        btnAddServer = ((Button) hasViews.internalFindViewById(R.id.btn_add_server));
        // The click handler is attached only when the layout has a login button, so a layout
        // without one still binds.
        if (btn_login!= null) {
            btn_login.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ServerListActivity_ .this.onClickLogin(view);
                }

            }
            );
        }
    }

    @Override
    void showUpdateMessage() {
        // The superclass body is posted to the main thread with zero delay, so a background method
        // can call this and the view work is done on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ServerListActivity_.super.showUpdateMessage();
            }

        }
        , 0);
    }

    @Override
    void gotoSpash(final Empresa empresa) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ServerListActivity_.super.gotoSpash(empresa);
            }

        }
        , 0);
    }

    /**
     * Same main-thread dispatch; the arguments are final so the posted Runnable can capture them.
     */
    @Override
    void responseServer(final String response, final String id_server, final Activity context) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ServerListActivity_.super.responseServer(response, id_server, context);
            }

        }
        , 0);
    }

    @Override
    void responseServerOEM(final String response, final String id_server) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ServerListActivity_.super.responseServerOEM(response, id_server);
            }

        }
        , 0);
    }

    @Override
    public void loginServer(final String idServer, final Activity context) {
        // Runs the superclass body as a BackgroundExecutor task with an empty id, zero delay and
        // an empty serial, so this call returns at once and gives nothing back to the caller.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ServerListActivity_.super.loginServer(idServer, context);
                } catch (Throwable e) {
                    // Any throwable from the task is handed, with the worker thread, to the
                    // default uncaught-exception handler, so it does not end inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void responseServerDominio(final String responseIpPorta, final String idServer, final Activity context) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ServerListActivity_.super.responseServerDominio(responseIpPorta, idServer, context);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void findEmpresa() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ServerListActivity_.super.findEmpresa();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void requestServerOEM(final String id_server) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ServerListActivity_.super.requestServerOEM(id_server);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ServerListActivity_ .IntentBuilder_>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, ServerListActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the intent's context, so the fragment must be
            // attached when the builder is created.
            super(fragment.getActivity(), ServerListActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ServerListActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launch target is chosen in order: support fragment, platform fragment, activity
            // context, then any other context. Only the first three can return a result for
            // requestCode; for example, a builder made from an application context calls
            // context.startActivity, and requestCode is dropped.
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
