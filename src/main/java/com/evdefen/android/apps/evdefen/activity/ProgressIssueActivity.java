/*
 * Moves one issue, whose key comes from the "key" intent extra, through a workflow transition,
 * optionally adding a comment and a resolution. refresh() starts RefreshTask, which fetches the
 * issue's available actions as a ProgressPackage. With no actions the screen closes, with one it
 * is chosen directly, and with several the user picks from a dialog. done() then fills both
 * spinners, and the progress spinner's listener records mActionId, shows the resolution spinner
 * when needed and enables Done. Done runs the update on a plain thread: it posts the comment,
 * sends the transition, saves the returned issue and finishes, or re-enables the buttons on
 * failure.
 */
package com.evdefen.android.apps.evdefen.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.atlassian.jira.rpc.soap.beans.RemoteFieldValue;
import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.FlurryEvent;
import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.Updater;
import com.evdefen.android.apps.evdefen.connect.RemoteException;
import com.evdefen.android.apps.jira.lite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class ProgressIssueActivity extends GenericActivity {
    String mBugKey;

    Spinner mProgress;
    Spinner mResolution;
    EditText mComment;
    Button mDone;
    Button mCancel;

    /**
     * Set only by the progress spinner's listener, and Done stays disabled until then. The worker
     * thread never sees a transition that was not chosen.
     */
    String mActionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.progress);

        mBugKey = getIntent().getStringExtra("key");
        setTitle(getString(R.string.app_name) + " > Progress " + mBugKey);

        mProgress = (Spinner) findViewById(R.id.progress);
        mResolution = (Spinner) findViewById(R.id.resolution);
        mComment = (EditText) findViewById(R.id.comment);

        mDone = (Button) findViewById(R.id.done);
        mCancel = (Button) findViewById(R.id.cancel);
        // Stays disabled until done() fills the progress spinner and a selection arrives.
        mDone.setEnabled(false);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the preview has ended nothing is sent and the screen simply closes.
                if (EvdefenApp.sIsPreviewOver) {
                    Toast.makeText(ProgressIssueActivity.this,
                            "Sorry, preview period is over. Please buy the full version to continue " +
                            "using this functionality.",
                            Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                Toast.makeText(ProgressIssueActivity.this,
                               "Progressing issue, please wait...",
                               Toast.LENGTH_SHORT).show();
                mDone.setEnabled(false);
                mCancel.setEnabled(false); // Cannot cancel the progress
                // Runs on a plain thread because the Updater calls go to the network. Widget
                // updates from it are posted back through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, String> parameters = new HashMap<String, String>();
                        try {
                            final String comment = mComment.getText().toString();
                            // An empty comment is skipped, and a comment, when present, is sent
                            // before the transition.
                            final boolean addComment = !TextUtils.isEmpty(comment);
                            parameters.put("comment", Boolean.toString(addComment));
                            if (addComment) {
                                Updater.addCommentOrWorklogAndUpdate(mBugKey,
                                                                     comment,
                                                                     null,
                                                                     true);
                                // Posted once: a retry after a failed transition doesn't repeat it.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mComment.setText("");
                                    }
                                });
                            }

                            Vector<RemoteFieldValue> values = new Vector<RemoteFieldValue>();
                            // Visibility here stands in for "this action needs a resolution",
                            // since the spinner listener sets it from resolutionRequired for the
                            // chosen position.
                            final boolean updateResolution = mResolution.getVisibility() == View.VISIBLE;
                            parameters.put("resolution", Boolean.toString(updateResolution));
                            if (updateResolution) {
                                // The id is parsed by StringUtils.extractId from the spinner's
                                // display text. It is sent as a one-element "resolution" field
                                // value.
                                final String resolutionId = StringUtils.extractId(mResolution.getSelectedItem().toString());
                                Vector<String> resolutionIds = new Vector<String>();
                                resolutionIds.add(resolutionId);

                                RemoteFieldValue resolution = new RemoteFieldValue("resolution",
                                                                                   resolutionIds);
                                values.add(resolution);
                            }
                            // The preview flag is checked again on the worker thread. If it has
                            // ended by now no transition is sent, but the success event is still
                            // logged and the screen closes.
                            if (!EvdefenApp.sIsPreviewOver) {
                                // The issue returned by progressIssue is written to local storage
                                // with the arguments false and an empty ContentValues.
                                EvdefenApp.sStorage.saveIssue(Updater.progressIssue(mBugKey,
                                                                                   values,
                                                                                   mActionId,
                                                                                   true),
                                                             false,
                                                             new ContentValues());
                            }
                            FlurryEvent.onEvent("onProgressSuccess", parameters);
                            finish();
                        } catch (final Exception e) {
                            // Any failure, including a failed comment post, reports the error and
                            // re-enables both buttons so the user can retry.
                            Log.e("Evdefen-log", e.getMessage(), e);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ProgressIssueActivity.this,
                                                   "Failed, please try again later.\n\nError: " +
                                                   e.getMessage(),
                                                   Toast.LENGTH_LONG).show();
                                    mDone.setEnabled(true);
                                    mCancel.setEnabled(true);
                                }
                            });
                            parameters.put("error", e.getMessage());
                            FlurryEvent.onEvent("onProgressFailed", parameters);
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // The task is cancelled but the field is not cleared. A later refresh() on this instance
        // therefore starts no new task.
        if (mRefreshTask != null) {
            mRefreshTask.cancel(true);
        }
    }

    RefreshTask mRefreshTask;

    @Override
    public void refresh() {
        // At most one RefreshTask per activity instance, so repeated refresh() calls don't fetch
        // the workflow twice.
        if (mRefreshTask == null) {
            mRefreshTask = new RefreshTask();
            mRefreshTask.execute();
        }
    }

    public class RefreshTask extends AsyncTask<Void, Void, RemoteException> {
        /**
         * Written in doInBackground and read afterwards on the UI thread by onPostExecute, done()
         * and the spinner listener.
         */
        ProgressPackage mPackage;

        @Override
        public void onPreExecute() {
            Toast.makeText(ProgressIssueActivity.this,
                           "Retrieving workflow, please wait...",
                           Toast.LENGTH_SHORT).show();
        }

        @Override
        protected RemoteException doInBackground(Void... nothing) {
            try {
                // Only RemoteException is caught here; any other exception is not turned into a
                // result.
                mPackage = Updater.getActions(mBugKey, true);
            } catch (RemoteException e) {
                return e;
            }

            // Return null on success
            return null;
        }

        @Override
        public void onPostExecute(RemoteException e) {
            // Without the workflow nothing can be progressed, so the screen closes.
            if (e != null) {
                Toast.makeText(ProgressIssueActivity.this,
                               "Please try again later.\n\nError: " + e.getMessage(),
                               Toast.LENGTH_SHORT).show();
                finish();
            } else if (mPackage.actionIds.length == 0) {
                Toast.makeText(ProgressIssueActivity.this,
                        "No transition found.",
                        Toast.LENGTH_SHORT).show();
                finish();
            } else if (mPackage.actionIds.length == 1) {
                // No need to ask user. Just do it.
                done(0);
            } else {
                // The dialog lists actionNames, so which is a position in the same parallel
                // arrays. It can be neither cancelled nor dismissed by an outside touch, so the
                // user must pick a transition or press Cancel, which closes the screen.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        done(which);
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(ProgressIssueActivity.this);
                builder.setItems(mPackage.actionNames,
                                 listener)
                       .setNegativeButton(android.R.string.cancel,
                                          new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialog,
                                                                  int which) {
                                                   dialog.dismiss();
                                                   finish();
                                              }
                       });
                AlertDialog alert = builder.create();
                alert.setCancelable(false);
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
        }

        /**
         * The progress listener is attached before the adapter and the selection, so it receives
         * the initial choice. It then sets mActionId, the resolution visibility and Done. For
         * example, select 1 with resolutionRequired {false, true} shows the resolution spinner and
         * sets mActionId to actionIds[1].
         */
        public void done(int select) {
            // The resolution list comes from local storage, not from the fetched workflow.
            ArrayList<String> resolutions = EvdefenApp.sStorage.retrieveResolutions();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(ProgressIssueActivity.this,
                                                                    android.R.layout.simple_spinner_item,
                                                                    0,
                                                                    resolutions);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mResolution.setAdapter(adapter);
            mProgress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent,
                                           View view,
                                           int position,
                                           long id) {
                    mResolution.setVisibility(mPackage.resolutionRequired[position]
                                                ? View.VISIBLE
                                                : View.GONE);
                    mActionId = mPackage.actionIds[position];
                    mDone.setEnabled(true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    mResolution.setVisibility(View.GONE);
                    mDone.setEnabled(false);
                }
            });

            ArrayAdapter<String> actionAdapter = new ArrayAdapter<String>(ProgressIssueActivity.this,
                                                                    android.R.layout.simple_spinner_item,
                                                                    0,
                                                                    mPackage.actionNames);
            actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mProgress.setAdapter(actionAdapter);
            mProgress.setVisibility(View.VISIBLE);
            mProgress.setSelection(select);
        }
    }

    /**
     * Three parallel arrays indexed by the same spinner position, so all three must have the same
     * length and order.
     */
    static public class ProgressPackage {
        public ProgressPackage(String[] names, String[] ids, boolean[] resolutions) {
            actionNames = names;
            actionIds = ids;
            resolutionRequired = resolutions;
        }

        public String[] actionNames;
        public String[] actionIds;
        public boolean[] resolutionRequired;
    }
}
