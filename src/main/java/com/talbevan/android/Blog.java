/*
 * Shows the message board of one event in a pull-to-refresh list, filled by GetMessageTask runs
 * that call EvletoMGR.getMessage off the main thread. The four tabs map to filter types through
 * tabTranslateInType. A load's filter is that type plus 0 for a full reload, plus 10 for newer
 * messages put on top, or plus 20 for older ones added below via the footer. Every load shares the
 * messages list, lastFilter and the getMessage handle, and onPostExecute either notifies the
 * existing BlogAdapter or builds a new one. Posting goes through WriteMessage and WriteMessageTask
 * and needs a stored nickname, which settingDialog and SetChatInfoTask set once the account check
 * passes. onCreateView must run before any task, since it builds the list, tabs and progress views
 * that the tasks touch.
 */
package com.talbevan.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbevan.android.adapter.BlogAdapter;
import com.talbevan.android.db.pojo.Account;
import com.talbevan.android.db.pojo.Analytic;
import com.talbevan.android.db.pojo.Channel;
import com.talbevan.android.db.pojo.Message;
import com.talbevan.android.db.store.AccountStore;
import com.talbevan.android.db.store.ChannelStore;
import com.talbevan.android.utility.EvletoMGR;
import com.talbevan.android.utility.twitter.TwitterUtils;
import com.talbevan.android.utility.view.PullToRefreshListView;
import com.talbevan.android.utility.view.EvletoActivity;
import com.talbevan.android.utility.view.EvletoFragment;

import java.util.ArrayList;
import java.util.Date;

@SuppressLint("UseValueOf")
public class Blog extends EvletoFragment {

    /**
     * The list the adapter shows. Full loads replace this object and get a new adapter, while
     * newer and older loads addAll into it so the adapter already bound to it sees the change.
     */
    private ArrayList<Message> messages = new ArrayList<Message>();

    /**
     * Read from the arguments or the activity intent. A value of 0 selects the blog_ss layout and
     * is then replaced by the stored "idEventSS" value.
     */
    private long eventID;

    private Channel channel;

    /**
     * The event read from ChannelStore; null in second-screen mode, which menuMGR uses to pick the
     * generic title.
     */
    private Channel event;

    private BlogAdapter messageAdapter;

    /**
     * Handle of the latest load task only; each new load overwrites it, so onPause can cancel just
     * the most recent one.
     */
    private AsyncTask<String, Void, String> getMessage;

    private AsyncTask<String, Void, String> writeMessage;

    private AsyncTask<String, Void, String> setChatInfo;

    private EditText userInput;

    private AlertDialog alertDialog;

    private TextView countLbl;

    private TextView tb0;

    private TextView tb1;

    private TextView tb2;

    private TextView tb3;

    private PullToRefreshListView listview;

    private View footerView;

    /**
     * Set when the fragment opens with eventID 0. It keeps onPause and onResume from recording
     * analytics and is passed to each BlogAdapter.
     */
    private boolean isInSecondScreen = false;

    /**
     * Base filter type of the selected tab, taken from tabTranslateInType (0 to 3). Loads add 10
     * or 20 to it to choose the direction.
     */
    private int lastFilter = 0;

    private EditText nickName;

    private TextView facebookBtnAccount;

    private AsyncTask<Void, Void, Void> checkTwitter;

    private TextView twitterBtnAccount;

    /**
     * Filled by UseFacebook or UseTwitter and sent with the nickname by SetChatInfoTask; stays
     * null if neither button was pressed.
     */
    private String urlImage;

    // maps the tab index to the message filter type
    private SparseIntArray tabTranslateInType = new SparseIntArray();

    /**
     * Created in notifyOnResume and completed in notifyOnPause; while it is null, notifyOnPause
     * does nothing.
     */
    private Analytic analytic;
    
    private RelativeLayout boardView;
    
    private RelativeLayout bar;
    
    private ProgressBar progressBar;
    
    private View bardown;
    
    /**
     * The event's SMS number used by OnClickSmsBtn; it stays null in second-screen mode because no
     * event is read.
     */
    private String number;

    /**
     * Analytics stop only when the host's tabSelection is 4 and this is not the second screen.
     * Then every pending task is cancelled so none reaches onPostExecute on a paused fragment; the
     * three network tasks also call EvletoMGR.disconnect.
     */
    @Override
    public void onPause() {
        if ((EvletoMGR.tabSurveysQuestionsAct != null) && (EvletoMGR.tabSurveysQuestionsAct.tabSelection == 4) && !this.isInSecondScreen) {
            this.notifyOnPause();
        }

        this.storeBoolean("isInBackGround", false);

        if (this.writeMessage != null) {
            EvletoMGR.disconnect();
            this.writeMessage.cancel(true);
        }

        if (this.setChatInfo != null) {
            EvletoMGR.disconnect();
            this.setChatInfo.cancel(true);
        }

        if (this.checkTwitter != null) {
            this.checkTwitter.cancel(true);
        }

        if (this.getMessage != null) {
            this.getMessage.cancel(true);
            EvletoMGR.disconnect();
        }

        super.onPause();
    }

    /**
     * Stamps the pause time on the current analytic and adds it to EvletoMGR.analyticsOfBlog,
     * initializing that store first when it is null.
     */
    @Override
    public void notifyOnPause() {
        if (this.analytic != null) {
            if (EvletoMGR.analyticsOfBlog == null) {
                EvletoMGR.inizializeAnalytics();
            }

            this.analytic.setOnPauseTime(new Date().getTime());
            EvletoMGR.analyticsOfBlog.addAnalytic(this.analytic);
        }
    }

    /**
     * Starts analytics under the same condition onPause uses, and shows or hides the activity's
     * tab widget as checkTabVisibility decides.
     */
    @Override
    public void onResume() {
        if ((EvletoMGR.tabSurveysQuestionsAct != null) && (EvletoMGR.tabSurveysQuestionsAct.tabSelection == 4) && !this.isInSecondScreen) {
            this.notifyOnResume();
        }

        if (this.getActivity().findViewById(android.R.id.tabs) != null) {
            this.getActivity().findViewById(android.R.id.tabs).setVisibility(this.checkTabVisibility());
        }

        this.storeBoolean("isInBackGround", true);

        super.onResume();
    }

    @Override
    public void notifyOnResume() {
        // A fresh Analytic is made on each resume, so every visit is added as its own entry with
        // visited set to 1.
        this.analytic = new Analytic();
        this.analytic.setId(this.eventID);
        this.analytic.setVisited(1);
        this.analytic.setOnCreateTime(new Date().getTime());
        super.notifyOnResume();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.setContextAndSettings(inflater);

        // Tabs 1 and 2 are swapped here: tab 1 loads type 2 and tab 2 loads type 1, while tabs 0
        // and 3 keep their own number.
        this.tabTranslateInType.put(0, 0);
        this.tabTranslateInType.put(1, 2);
        this.tabTranslateInType.put(2, 1);
        this.tabTranslateInType.put(3, 3);

        final Bundle args = this.getArguments();

        // Arguments win over the intent; with neither holding "eventID", the default 0 switches to
        // second-screen mode below.
        if (args == null) {
            this.eventID = this.getActivity().getIntent().getLongExtra("eventID", 0);
        } else {
            this.eventID = args.getLong("eventID", 0);
        }

        final View view = inflater.inflate((this.eventID == 0) ? R.layout.blog_ss : R.layout.blog, container, false);
        
        this.boardView= (RelativeLayout) view.findViewById(R.id.boardView);
        
        this.listview = (PullToRefreshListView) view.findViewById(R.id.listview);

        // channel is the event's parent and is read only for the tablet title in menuMGR.
        if (this.eventID != 0) {
            final ChannelStore dbChannel = new ChannelStore(this.context);

            this.event = dbChannel.getChannel(this.eventID);
            this.channel = dbChannel.getChannel(this.event.getIdParent());

            dbChannel.close();
            
            this.number=this.event.getSmsNumber();

        } else {
            this.isInSecondScreen = true;
            // Second-screen mode takes the ID from stored settings; event and channel stay null.
            this.eventID = this.getLong("idEventSS", 0);
        }

        // Pull-to-refresh loads messages newer than the current list for the selected type.
        this.listview.setOnRefreshListener(this.onRefresh());

        // The footer is a clickable list row that asks for older messages; onPostExecute hides it
        // when fewer than 10 messages are loaded.
        this.footerView = inflater.inflate(R.layout.footer_layout, null, false);
        this.listview.addFooterView(this.footerView);
        this.footerView.setOnClickListener(new OnClickOnFooter());
        
        // Must run before the first GetMessageTask, because onPreExecute sets progressBar, which
        // addProgress creates; it also needs boardView, found above.
        this.addProgress();

        this.tb0 = (TextView) view.findViewById(R.id.tb0);
        this.tb1 = (TextView) view.findViewById(R.id.tb1);
        this.tb2 = (TextView) view.findViewById(R.id.tb2);
        this.tb3 = (TextView) view.findViewById(R.id.tb3);

        this.tb0.setOnClickListener(new TabClickListener());
        this.tb1.setOnClickListener(new TabClickListener());
        this.tb2.setOnClickListener(new TabClickListener());
        this.tb3.setOnClickListener(new TabClickListener());

        // First load with filter 0, a full load of tab 0's type, into a still empty list.
        this.getMessage = new GetMessageTask(0).execute();

        return view;
    }

    /**
     * Each pull starts lastFilter + 10; for example on tab 1 (type 2) the filter is 12, which
     * reads "firstPos2". The where argument is not used.
     */
    private PullToRefreshListView.OnRefreshListener onRefresh() {
        return new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh(final int where) {
                Blog.this.getMessage = new GetMessageTask(Blog.this.lastFilter + 10).execute();
            }
        };
    }
    
    /**
     * A do-nothing listener swapped in by GetMessageTask.onPreExecute so a pull during a load
     * starts no second task; onPostExecute restores the real one.
     */
    private PullToRefreshListView.OnRefreshListener onDisabledRefresh() {
        return new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh(final int where) {
            }
        };
    }

    /**
     * Shows the given message in a dialog that cannot be dismissed without OK, and OK reopens
     * settingDialog, so the user is sent back to the nickname form after each failure.
     */
    private void nickNameIsAMandatory(final int text) {
        final View promptsView = this.inflater.inflate(R.layout.text, null);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
        alertDialogBuilder.setView(promptsView);
        final TextView title = (TextView) promptsView.findViewById(R.id.text);
        title.setText(text);
        title.setTextSize(16);

        alertDialogBuilder.setTitle(R.string.information);
        alertDialogBuilder.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {

                Blog.this.settingDialog();

                dialog.cancel();
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * idParent is passed unchanged to WriteMessageTask; the menu path passes null. countLbl and
     * userInput are fields replaced on each call, so the watcher always writes to the latest
     * dialog.
     */
    public void sendDialog(final Long idParent) {
        final View promptsView = this.inflater.inflate(R.layout.send_notice, null);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
        alertDialogBuilder.setView(promptsView);
        this.countLbl = (TextView) promptsView.findViewById(R.id.count);

        alertDialogBuilder.setTitle(R.string.sendMsgTitle);

        this.userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        // The watcher shows 200 minus the text length, so 35 typed characters show 165.
        this.userInput.addTextChangedListener(this.mTextEditorWatcher);
        alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.btn_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                Blog.this.writeMessage = new WriteMessageTask(Blog.this.userInput.getText().toString(), idParent).execute();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Plain information dialog with one OK button, used when no SMS activity can be started.
     */
    private void alert(final int text) {
        final View promptsView = this.inflater.inflate(R.layout.text, null);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
        alertDialogBuilder.setView(promptsView);
        final TextView title = (TextView) promptsView.findViewById(R.id.text);
        title.setText(text);
        title.setTextSize(16);

        alertDialogBuilder.setTitle(R.string.information);
        alertDialogBuilder.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface thisDialog, final int id) {

                thisDialog.cancel();
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Reads profile 0 and passes only when it exists and its auth status equals 3; a missing
     * profile returns false.
     */
    private boolean checkAccount() {
        final AccountStore dbProfile = new AccountStore(this.context);
        final Account user = dbProfile.getProfile(0);
        dbProfile.close();

        return (user != null) && (user.getStatusAuth() == 3);
    }

    /**
     * With a passing account check it opens the nickname form, prefilled with the stored nickname
     * and offering Facebook and Twitter buttons that fill the name and urlImage. Otherwise it
     * explains that an account is needed and sends the user to the settings.
     */
    private void settingDialog() {
        if (this.checkAccount()) {
            final String nickNameStr = this.getString("nickNameStr", null);

            final View promptsView = this.inflater.inflate(R.layout.nickname_setting, null);

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
            alertDialogBuilder.setTitle(R.string.putNickUser);
            alertDialogBuilder.setView(promptsView);

            this.nickName = (EditText) promptsView.findViewById(R.id.nicknameEdit);

            this.facebookBtnAccount = (TextView) promptsView.findViewById(R.id.facebookBtnAccount);
            this.facebookBtnAccount.setOnClickListener(new UseFacebook());

            this.twitterBtnAccount = (TextView) promptsView.findViewById(R.id.twitterBtnAccount);
            this.twitterBtnAccount.setOnClickListener(new UseTwitter());

            if (nickNameStr != null) {
                this.nickName.setText(nickNameStr);
            }

            alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.btn_msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface thisDialog, final int id) {

                    // Empty text starts no task; nickNameIsAMandatory then shows a message whose
                    // OK reopens this dialog.
                    if ((Blog.this.nickName.getText().toString() != null) && !Blog.this.nickName.getText().toString().equalsIgnoreCase("")) {
                        Blog.this.setChatInfo = new SetChatInfoTask().execute();
                    } else {
                        Blog.this.nickNameIsAMandatory(R.string.nickNameIsAMandatory);
                    }
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface thisDialog, final int id) {
                    thisDialog.cancel();
                }
            });

            this.alertDialog = alertDialogBuilder.create();
            this.alertDialog.show();
        } else {
            final View promptsView = this.inflater.inflate(R.layout.text, null);

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
            alertDialogBuilder.setView(promptsView);
            final TextView title = (TextView) promptsView.findViewById(R.id.text);
            title.setText(R.string.mandatoryAccountForNotice);
            title.setTextSize(16);

            alertDialogBuilder.setTitle(R.string.information);
            alertDialogBuilder.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // Page 0 of goToOneSettingPage is used for the account; UseTwitter and
                    // UseFacebook pass 2 and 3.
                    Blog.this.goToOneSettingPage(0);
                }
            });

            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * True only when both the stored Facebook name and ID are present.
     */
    private boolean isFacebookAuth() {
        final String facebookName = this.getString("facebookName", null);
        final String facebookId = this.getString("facebookId", null);

        return (facebookName != null) && (facebookId != null);
    }

    /**
     * Stores eventID under the same key that onCreateView reads from the arguments.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("eventID", this.eventID);
    }

    // filter: base type 0-4, +10 loads newer messages on top, +20 loads older messages at the bottom
    private class GetMessageTask extends AsyncTask<String, Void, String> {

        /**
         * Holds the result of a newer or older load; a full load writes straight into messages and
         * leaves this empty.
         */
        private ArrayList<Message> newMsg = new ArrayList<Message>();

        /**
         * May be cut to its base type in doInBackground, and onPostExecute branches on that
         * reduced value.
         */
        private int filter;

        public GetMessageTask(final int filter) {
            this.filter = filter;
        }

        @SuppressWarnings("deprecation")
		@Override
        protected void onPreExecute() {
            Blog.this.progressBar.setProgress(10);
            Blog.this.listview.setOnRefreshListener(Blog.this.onDisabledRefresh());
            if (this.filter == 20 || this.filter == 21 || this.filter == 22 || this.filter == 23 || this.filter == 24) {
                Blog.this.startProgress(false);
            }
            else if (this.filter == 0 || this.filter == 1 || this.filter == 2 || this.filter == 3 || this.filter == 4) {
                Blog.this.startProgress(true);
            }
        }

        @Override
        protected String doInBackground(final String... params) {
            // Cancellation is checked once, before the request starts.
            if (!this.isCancelled()) {
                Blog.this.progressBar.setProgress(15);
                // Only 10, 11 and 12 go this way, and only with a non-empty list. A refresh on tab
                // 3 gives 13, which falls to the full-load branch and reloads type 3; an empty
                // list also turns any newer or older request into a full load.
                if (((this.filter == 10) || (this.filter == 11) || (this.filter == 12)) && (Blog.this.messages.size() > 0)) {
                    this.newMsg = new ArrayList<Message>();
                    // The position key uses the base type, so filter 11 reads "firstPos1". The
                    // returned messages are put at the head of the existing list in onPostExecute.
                    this.newMsg = EvletoMGR.getMessage(Blog.context, Blog.settings, Blog.this.eventID, Blog.this.getLong("firstPos" + (this.filter - 10), 0), null,
                            Blog.this.progressBar, this.filter - 10);
                } else if (((this.filter == 20) || (this.filter == 21) || (this.filter == 22) || (this.filter == 23) || (this.filter == 24)) && (Blog.this.messages.size() > 0)) {
                    this.newMsg = new ArrayList<Message>();
                    // Filter 22 reads "lastPos2". Older messages are added at the tail in
                    // onPostExecute, so the current adapter keeps the same list object.
                    this.newMsg = EvletoMGR.getMessage(Blog.context, Blog.settings, Blog.this.eventID, null, Blog.this.getLong("lastPos" + (this.filter - 20), 0), Blog.this.progressBar,
                            this.filter - 20);

                } else if (((this.filter == 0) || (this.filter == 1) || (this.filter == 2) || (this.filter == 3) || (this.filter == 4) || (this.filter == 13) || (this.filter == 14))
                        || (Blog.this.messages == null) || (Blog.this.messages.size() == 0)) {
                    // A full load replaces the list object itself, so the filter drops to its
                    // type (13 to 3, 21 to 1) and onPostExecute builds a new adapter for it.
                    this.filter = this.filter % 10;
                    // Both position arguments are null, so the whole type is fetched. The result
                    // replaces messages even when null or empty, and onPostExecute turns either
                    // case into a new empty list.
                    Blog.this.messages = EvletoMGR.getMessage(Blog.context, Blog.settings, Blog.this.eventID, null, null, Blog.this.progressBar,
                            this.filter);
                }
                // Progress is set to 100 at the end of the background step, before onPostExecute
                // runs.
                Blog.this.progressBar.setProgress(100);
            }
            return null;
        }

        /**
         * Merges the incremental result, sets the footer, then either notifies the current adapter
         * (newer and older loads) or binds a new one (full loads), and last puts the real refresh
         * listener back.
         */
        @Override
        protected void onPostExecute(final String unused) {
            // The adapter's list changes only here, on the main thread, where the list view is told.
            if ((this.filter == 10) || (this.filter == 11) || (this.filter == 12))
                Blog.this.messages.addAll(0, this.newMsg);
            else if (this.filter >= 20) {
                // Older messages go at the tail and the adapter is told at once, since the list
                // object it holds is the same.
                Blog.this.messages.addAll(this.newMsg);
                Blog.this.messageAdapter.notifyDataSetChanged();
            }
            // A null or empty list becomes a new empty list and the row dividers are removed.
            if ((Blog.this.messages == null) || (Blog.this.messages.size() == 0)) {
                Blog.this.messages = new ArrayList<Message>();
                Blog.this.listview.setDivider(null);
            }

            // Fewer than 10 messages in total hide the footer. For filter 20, fewer than 10 new
            // messages also hide it: 4 new ones on 34 total hide it. Filter 1 leaves the footer as
            // the previous load set it.
            if (Blog.this.messages.size() < 10) {
                Blog.this.footerView.setVisibility(View.GONE);
            } else if ((this.newMsg.size() < 10) && (this.filter == 20)) {
                Blog.this.footerView.setVisibility(View.GONE);
            } else if (this.filter != 1) {
                Blog.this.footerView.setVisibility(View.VISIBLE);
            }

            if (((Blog.this.messages != null) && (Blog.this.messages.size() > 0)) && ((this.filter == 10) || (this.filter == 11) || (this.filter == 12))) {
                // For newer loads the prepend above is shown here and the pull indicator is
                // closed; no progress bar was opened for this case.
                Blog.this.messageAdapter.notifyDataSetChanged();
                Blog.this.listview.onRefreshComplete();
            } else if (((Blog.this.messages != null) && (Blog.this.messages.size() > 0)) && ((this.filter == 20) || (this.filter == 21) || (this.filter == 22) || (this.filter == 23) || (this.filter == 24))) {
                // Older loads only hide the bottom bar, because their rows were already notified
                // above.
                Blog.this.stopProgress();            
            } else if ((Blog.this.messages != null) && (Blog.this.messages.size() > 0)) {
                // A full load gets a new adapter bound to the new list object; later newer and
                // older loads change this same list.
                Blog.this.messageAdapter = new BlogAdapter(Blog.context, R.layout.channels, Blog.this.messages, Blog.this.eventID, Blog.this.isInSecondScreen, Blog.this);
                Blog.this.listview.setAdapter(Blog.this.messageAdapter);
                Blog.this.listview.onRefreshComplete();
                
                Blog.this.stopProgress();
                
            } else if ((Blog.this.messages == null) || (((Blog.this.messages != null) && (Blog.this.messages.size() == 0)))) {
                // An empty result still gets an adapter, so the rows of the previous type are
                // cleared from the list view.
                Blog.this.messages = new ArrayList<Message>();
                Blog.this.messageAdapter = new BlogAdapter(Blog.context, R.layout.channels, Blog.this.messages, Blog.this.eventID, Blog.this.isInSecondScreen, Blog.this);
                Blog.this.listview.setAdapter(Blog.this.messageAdapter);
                Blog.this.listview.onRefreshComplete();
                
                Blog.this.stopProgress();
            }
            
            // Re-enables pull-to-refresh, which onPreExecute replaced with onDisabledRefresh.
            Blog.this.listview.setOnRefreshListener(Blog.this.onRefresh());
        }
    }

    /**
     * Loads older messages for the current type; on tab 2 (type 1) the filter is 21, which reads
     * "lastPos1".
     */
    public class OnClickOnFooter implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            Blog.this.getMessage = new GetMessageTask(Blog.this.lastFilter + 20).execute();
        }
    }

    /**
     * Opens the same nickname flow as the menu item.
     */
    public class OnClickSettings implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            Blog.this.settingDialog();
        }
    }
    
    /**
     * Opens the SMS app with the event's number; any exception, such as no app handling the sms
     * scheme, ends in the deviceNotEnable alert.
     */
    public class OnClickSmsBtn implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
          try {  
            final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.fromParts("sms", Blog.this.number, null));
            Blog.this.startActivity(intent);
          }
          catch (final Exception e) {
              Blog.this.alert(R.string.deviceNotEnable);
          }
        }
    }

    /**
     * Sends the nickname and urlImage through EvletoMGR.setChatInfo. Result 0 means success, 4
     * means the name is taken, and any other value is a failure.
     */
    private class SetChatInfoTask extends AsyncTask<String, Void, String> {

        private int actionResult;

        @Override
        protected String doInBackground(final String... params) {
            if (!this.isCancelled()) {
                this.actionResult = EvletoMGR.setChatInfo(Blog.context, Blog.this.nickName.getText().toString(), Blog.this.urlImage);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String unused) {
            if (this.actionResult == 0) {
                // nick sent to server
                Blog.this.storeString("nickNameStr", Blog.this.nickName.getText().toString());
                EvletoMGR.toastInCenter(Blog.context, R.string.nickNameSend);
                Blog.this.refreshAfterVoteOrNewUserName();
            } else if (this.actionResult == 4) {
                // Both failure branches go through nickNameIsAMandatory, whose OK reopens the
                // nickname form.
                Blog.this.nickNameIsAMandatory(R.string.nickNameIsUsed);
            } else {
                // error dialog, then try again
                Blog.this.nickNameIsAMandatory(R.string.nickNameNotSend);
            }
        }
    }

    /**
     * One instance per tab view; each click recolours the four tabs and starts a load for the
     * chosen type.
     */
    public class TabClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            // The tab index is read from the view's resource entry name, so the ids must stay
            // named tb0 to tb3. For example "com.talbevan.android:id/tb2" splits to "tb2", which
            // becomes "2".
            this.tabColors(Integer.parseInt(Blog.context.getResources().getResourceName(v.getId()).split("/")[1].replace("tb", "")));
        }

        @SuppressWarnings("deprecation")
		private void tabColors(final int selectedN) {
            EvletoMGR.disconnect();

            Boolean append = false;

            if ((selectedN == 3) || (selectedN == 4) || (Blog.this.lastFilter == Blog.this.tabTranslateInType.get(selectedN))) {
                append = true;
            } else {
                // With a new empty list, any load for the new type takes the full-load path,
                // because doInBackground does so when messages is empty.
                Blog.this.messages = new ArrayList<Message>();
            }

            // lastFilter is updated after the append test, which needs the previous type.
            Blog.this.lastFilter = Blog.this.tabTranslateInType.get(selectedN);

            if (selectedN == 0) {
                Blog.this.tb0.setBackgroundResource(R.drawable.border_one_no_radius_bg_principal);
                Blog.this.tb0.setTextColor(Blog.this.getResources().getColor(android.R.color.white));

                Blog.this.tb1.setBackgroundResource(R.drawable.border_one_no_radius_bg_transparent);
                Blog.this.tb1.setTextColor(Blog.this.getResources().getColor(R.color.principal));

                Blog.this.tb2.setBackgroundResource(android.R.color.transparent);
                Blog.this.tb2.setTextColor(Blog.this.getResources().getColor(R.color.principal));

                Blog.this.tb3.setBackgroundResource(R.drawable.border_one_no_radius_bg_transparent);
                Blog.this.tb3.setTextColor(Blog.this.getResources().getColor(R.color.principal));

                Blog.this.getMessage = new GetMessageTask(append ? Blog.this.lastFilter + 10 : Blog.this.lastFilter).execute();

            } else if (selectedN == 1) {
                Blog.this.tb0.setBackgroundResource(android.R.color.transparent);
                Blog.this.tb0.setTextColor(Blog.this.getResources().getColor(R.color.principal));

                Blog.this.tb1.setBackgroundResource(R.drawable.border_one_no_radius_bg_principal);
                Blog.this.tb1.setTextColor(Blog.this.getResources().getColor(android.R.color.white));

                Blog.this.tb2.setBackgroundResource(android.R.color.transparent);
                Blog.this.tb2.setTextColor(Blog.this.getResources().getColor(R.color.principal));

                Blog.this.tb3.setBackgroundResource(R.drawable.border_one_no_radius_bg_transparent);
                Blog.this.tb3.setTextColor(Blog.this.getResources().getColor(R.color.principal));

                Blog.this.getMessage = new GetMessageTask(append ? Blog.this.lastFilter + 10 : Blog.this.lastFilter).execute();

            } else if (selectedN == 2) {
                Blog.this.tb0.setBackgroundResource(R.drawable.border_one_no_radius_bg_transparent);
                Blog.this.tb0.setTextColor(Blog.this.getResources().getColor(R.color.principal));

                Blog.this.tb1.setBackgroundResource(android.R.color.transparent);
                Blog.this.tb1.setTextColor(Blog.this.getResources().getColor(R.color.principal));

                Blog.this.tb2.setBackgroundResource(R.drawable.border_one_no_radius_bg_principal);
                Blog.this.tb2.setTextColor(Blog.this.getResources().getColor(android.R.color.white));

                Blog.this.tb3.setBackgroundResource(android.R.color.transparent);
                Blog.this.tb3.setTextColor(Blog.this.getResources().getColor(R.color.principal));

                Blog.this.getMessage = new GetMessageTask(append ? Blog.this.lastFilter + 10 : Blog.this.lastFilter).execute();
            } else {
                Blog.this.tb0.setBackgroundResource(R.drawable.border_one_no_radius_bg_transparent);
                Blog.this.tb0.setTextColor(Blog.this.getResources().getColor(R.color.principal));

                Blog.this.tb1.setBackgroundResource(android.R.color.transparent);
                Blog.this.tb1.setTextColor(Blog.this.getResources().getColor(R.color.principal));

                Blog.this.tb2.setBackgroundResource(R.drawable.border_one_no_radius_bg_transparent);
                Blog.this.tb2.setTextColor(Blog.this.getResources().getColor(R.color.principal));

                Blog.this.tb3.setBackgroundResource(R.drawable.border_one_no_radius_bg_principal);
                Blog.this.tb3.setTextColor(Blog.this.getResources().getColor(android.R.color.white));

                // Tab 3 always passes its base type 3, so it reloads fully whatever append says.
                Blog.this.getMessage = new GetMessageTask(Blog.this.lastFilter).execute();
            }
        }
    }

    /**
     * Fills the nickname with the stored Facebook name and urlImage with the stored Facebook ID,
     * or opens settings page 3 when either value is missing.
     */
    public class UseFacebook implements View.OnClickListener {

        public UseFacebook() {
        }

        @Override
        public void onClick(final View v) {
            if (Blog.this.isFacebookAuth()) {
                Blog.this.nickName.setText(Blog.this.getString("facebookName", ""));
                Blog.this.urlImage = Blog.this.getString("facebookId", "");
            } else {
                Blog.this.goToOneSettingPage(3);
            }
        }
    }

    /**
     * Uses "@" plus the stored screen name and the stored profile image URL, or opens settings
     * page 2 when TwitterUtils reports no authorization.
     */
    public class UseTwitter implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            if (TwitterUtils.isAuthBool(Blog.settings)) {
                Blog.this.nickName.setText("@" + Blog.this.getString("screenName", ""));
                Blog.this.urlImage = EvletoMGR.getString("profileImageURL", "", Blog.settings);
            } else {
                Blog.this.goToOneSettingPage(2);
            }
        }
    }

    /**
     * Gate before posting: without a stored nickname the user sees nickNameIsAMandatory1 and is
     * led to the nickname form instead of the send dialog.
     */
    public class WriteMessage implements View.OnClickListener {

        /**
         * Parent message for a reply; null when started from the menu.
         */
        private Long idParent;

        public WriteMessage(final Long idParent) {
            this.idParent = idParent;
        }

        @Override
        public void onClick(final View v) {
            final String nickNameStr = Blog.this.getString("nickNameStr", null);

            if (nickNameStr != null) {
                Blog.this.sendDialog(this.idParent);
            } else {
                Blog.this.nickNameIsAMandatory(R.string.nickNameIsAMandatory1);
            }
        }
    }

    /**
     * Posts one message and shows the centre bar during the request. Results 0 and 13 both reload
     * newer messages with a different toast, and any other value only shows the failure toast.
     */
    private class WriteMessageTask extends AsyncTask<String, Void, String> {

        private String text;

        private Long idParent;

        private int actionResult;

        public WriteMessageTask(final String text, final Long idParent) {
            this.text = text;
            this.idParent = idParent;
        }

        @Override
        protected void onPreExecute() {
            Blog.this.startProgress(true);
        }

        @Override
        protected String doInBackground(final String... params) {
            if (!this.isCancelled()) {
                this.actionResult = EvletoMGR.writeMessage(Blog.context, Blog.this.eventID, this.text, this.idParent);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String unused) {
            Blog.this.stopProgress();

            if (this.actionResult == 0) {
                EvletoMGR.toastInCenter(Blog.context, R.string.sendMsgOK);

                // On tabs 0 to 2 this starts 10, 12 or 11 and prepends; on tab 3 it starts 13,
                // which reloads type 3 fully.
                Blog.this.getMessage = new GetMessageTask(Blog.this.lastFilter + 10).execute();
            } else if (this.actionResult == 13) {
                EvletoMGR.toastInCenter(Blog.context, R.string.sendMsgOK13);

                Blog.this.getMessage = new GetMessageTask(Blog.this.lastFilter + 10).execute();
            } else {
                EvletoMGR.toastInCenter(Blog.context, R.string.sendMsgKO);
            }
        }
    }

    /**
     * Only onTextChanged acts; it drives the remaining-character count in the send dialog.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            Blog.this.countLbl.setText(String.valueOf(200 - s.length()));
        }

        @Override
        public void afterTextChanged(final Editable editable) {
        }
    };

    /**
     * Full reload of the current type; public, since this fragment is passed to each BlogAdapter.
     */
    public void refreshAfterVoteOrNewUserName() {
        this.getMessage = new GetMessageTask(this.lastFilter).execute();
    }

    /**
     * Returns the base type (0 to 3) of the selected tab, not a filter with 10 or 20 added.
     */
    public int getLastFilter() {
        return this.lastFilter;
    }

    /**
     * The send item runs the WriteMessage gate with a null parent, so it opens a top-level post;
     * the nickname item opens settingDialog. The super call runs in every case.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == R.id.action_send_in_blog) {
            new WriteMessage(null).onClick(null);
        } else if (item.getItemId() == R.id.action_set_blog_nick) {
            this.settingDialog();
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Adds two hidden overlays to boardView: a centre bar and a bottom bar. progressBar lives in
     * the bottom one, so its values are seen only while that bar is shown.
     */
    private void addProgress(){
        this.bar = (RelativeLayout) this.inflater.inflate(R.layout.progressbar_center, null);
        this.bar.setVisibility(View.GONE);
        this.boardView.addView(this.bar);
        this.bardown = (RelativeLayout) this.inflater.inflate(R.layout.progressbar_down, null);
        this.progressBar= (ProgressBar) this.bardown.findViewById(R.id.progressValue);
        this.bardown.setVisibility(View.GONE);
        this.boardView.addView(this.bardown);
    }
    
    /**
     * Resets progress to 1 and shows exactly one of the two bars, hiding the other.
     */
    public void startProgress(final boolean onCenter) {
       this.progressBar.setProgress(1);
       if(onCenter) {
           bar.setVisibility(View.VISIBLE);
           bardown.setVisibility(View.GONE);
       }
       else {
           bar.setVisibility(View.GONE);
           bardown.setVisibility(View.VISIBLE);
       }
    }
    
    /**
     * Hides both bars and makes sure the board is visible.
     */
    @Override
    public void stopProgress() {
        
        this.bar.setVisibility(View.GONE);
        this.bardown.setVisibility(View.GONE);
        this.boardView.setVisibility(View.VISIBLE);
    }

    /**
     * Title depends on mode: no event gives the generic chat title, a tablet shows the parent
     * channel with the event as subtitle, and a phone shows only the event name. The menu is
     * cleared and inflated again on each call.
     */
    @Override
    protected void menuMGR() {
        this.optionsMenu.clear();

        final ActionBar actionbar = ((EvletoActivity) this.getActivity()).getSupportActionBar();

        if (this.event == null) {
            actionbar.setTitle(R.string.chat);
        } else if ((this.event != null) && this.isTablet()) {
            actionbar.setTitle(this.channel.getName());
            actionbar.setSubtitle(this.event.getName());
        } else if ((this.event != null) && !this.isTablet()) {
            actionbar.setTitle(this.event.getName());
        }

        this.menuInflater.inflate(R.menu.blog_menu, this.optionsMenu);

    }    
}
