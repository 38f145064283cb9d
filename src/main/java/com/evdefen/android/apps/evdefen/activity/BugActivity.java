/*
 * Shows one issue and lets the user comment on it, log work against it and open its attachments.
 * The issue key comes from the launching intent. refresh() adds a comment-entry footer to the list
 * once, wired up by processView(), and then runs RefreshTask, which loads a FullBug from local
 * storage (fetching from the server when asked or when no local copy exists) and fills the header
 * views and the list adapter. Posting goes through PostCommentTask, whose success calls
 * postSuccess(), which removes the footer and refreshes, so a fresh footer is inflated. An
 * attachment is opened from its cached file if present; otherwise GetAttachmentsTask, a
 * confirmation dialog and DownloadTask run in that order first.
 */
package com.evdefen.android.apps.evdefen.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.FlurryEvent;
import com.evdefen.android.apps.evdefen.Prefs;
import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.Updater;
import com.evdefen.android.apps.evdefen.connect.RemoteException;
import com.evdefen.android.apps.evdefen.ga.GenericAdapter;
import com.evdefen.android.apps.evdefen.ga.GenericItem;
import com.evdefen.android.apps.evdefen.list.CommentItem;
import com.evdefen.android.apps.evdefen.model.Attachment;
import com.evdefen.android.apps.evdefen.model.Worklog;
import com.evdefen.android.apps.jira.lite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class BugActivity extends GenericActivity implements GenericActivity.PostCommentHandler {
  /**
   * Written by RefreshTask.doInBackground on a background thread and read on the UI thread; null
   * until the first refresh finishes, and the menu handlers and setStar() dereference it.
   */
  FullBug mBugDetails;
  /**
   * Issue key taken from the intent; used for storage lookups, server calls, attachment file names
   * and extras passed to other activities.
   */
  public String mBugKey;
  ListView mList;
  Button mCancel;
  Button mDone;
  GenericAdapter mAdapter;
  EditText mEditBox;
  SeekBar mSpent;
  LinearLayout mPanel;
  /**
   * Saved state kept by onRestoreInstanceState and applied only when processView() next builds the
   * footer; cleared after a successful post so old text is not put back.
   */
  Bundle mRestored;
  /**
   * Comment-entry footer view; its presence in the list is what refresh() checks before inflating
   * another.
   */
  View mNewComment;
  /**
   * Attachment metadata for this issue; stays null until GetAttachmentsTask loads it, and
   * getAttachmentInfo() uses null to decide whether to fetch.
   */
  ArrayList<Attachment> mAttachments;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bug);
    // A view URI supplies the key as its last path segment; otherwise the "key" extra is used.
    final Uri data = getIntent().getData();
    if (data != null) {
      mBugKey = data.getLastPathSegment();
    } else {
      mBugKey = getIntent().getExtras().getString("key");
    }
    setTitle(getString(R.string.app_name) + " > " + mBugKey);
    mList = (ListView) findViewById(R.id.list);
    // Always-scroll transcript mode keeps the list at its bottom as data changes, where the
    // comment footer sits.
    mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
  }

  /**
   * Expands or collapses the footer's input panel; mPanel and mEditBox must already be set by
   * processView(), so this runs only after the footer exists.
   */
  public void onFocus(boolean focus) {
    if (focus) {
      mPanel.setVisibility(View.VISIBLE);
    } else {
      mPanel.setVisibility(View.GONE);
      // Collapsing also hides the soft keyboard and drops focus, so the focus listener can fire
      // again when the user next taps the box.
      final InputMethodManager imm = (InputMethodManager) getSystemService(
          Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mEditBox.getWindowToken(), 0);
      mEditBox.clearFocus();
    }
    // Both notifications make the list measure the footer again after its height changes; the
    // adapter is null before the first RefreshTask completes.
    if (mAdapter != null) {
      mAdapter.notifyDataSetInvalidated();
      mAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Reads the footer widgets, which exist only once refresh() has run processView().
    outState.putString("comment", mEditBox.getText().toString());
    outState.putInt("worklog", mSpent.getProgress());
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    mRestored = savedInstanceState;
  }

  @Override
  public void postSuccess() {
    // The footer is removed before refresh() so refresh() finds no footer and inflates and wires a
    // new, empty one.
    mList.removeFooterView(mNewComment);
    mRestored = null;
    mEditBox.setText("");
    mSpent.setProgress(0);
    onFocus(false);
    mDone.setEnabled(true);
    mCancel.setEnabled(true);
    mEditBox.setVisibility(View.GONE);
    refresh();
  }

  public static void postComment(String bugKey, EditText commentBox,
      GenericActivity act, Button done, Button cancel, String spent) {
    // Trimming makes a whitespace-only comment count as empty.
    final String comment = commentBox.getText().toString().trim();
    if (TextUtils.isEmpty(comment)) {
      Toast.makeText(act, "Comment can't be empty!", Toast.LENGTH_SHORT)
          .show();
    }
  }

  public void processView(View view) {
    mSpent = (SeekBar) view.findViewById(R.id.spent);
    // Max 10 matches the eleven entries of the duration table in getSpent(), indices 0 to 10.
    mSpent.setMax(10);
    mSpent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
          boolean fromUser) {
        // A non-zero position turns the post into a worklog, e.g. progress 3 labels the button
        // "Log 1h of work"; position 0 goes back to a plain comment.
        if (progress > 0) {
          mDone.setText("Log " + getSpent(progress) + " of work");
          mEditBox.setHint("Work description");
        } else {
          mDone.setText("Post Comment");
          mEditBox.setHint("Comment");
        }
        onFocus(true);
      }
    });
    mEditBox = (EditText) view.findViewById(R.id.body);
    mEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        // Only gaining focus opens the panel; losing focus does not close it, which is left to
        // Cancel or postSuccess().
        if (hasFocus)
          onFocus(hasFocus);
      }
    });
    mEditBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onFocus(true);
      }
    });
    mPanel = (LinearLayout) view.findViewById(R.id.panel);
    mDone = (Button) view.findViewById(R.id.done);
    mCancel = (Button) view.findViewById(R.id.cancel);
    mCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onFocus(false);
      }
    });
    mEditBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
          // The Send key posts like the Done button; at position 0 getSpent(null) gives null, and
          // PostCommentTask treats a meta with a null mSpent as a plain comment. Returning false
          // lets the editor handle the action too.
          new PostCommentTask(BugActivity.this, mBugKey, mDone, mCancel,
              mEditBox.getText().toString(),
              new Worklog.WorklogMeta(getSpent(null))).execute();
        }
        return false;
      }
    });
    mDone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        new PostCommentTask(BugActivity.this, mBugKey, mDone, mCancel,
            mEditBox.getText().toString(),
            new Worklog.WorklogMeta(getSpent(null))).execute();
      }
    });
    // Restoring comes last so that setProgress, which may fire the listener above, finds mDone and
    // mEditBox already assigned.
    if (mRestored != null) {
      mEditBox.setText(mRestored.getString("comment"));
      mSpent.setProgress(mRestored.getInt("worklog"));
    }
  }

  /**
   * A null argument reads the seek bar's current position; an explicit one serves the listener.
   * For example, position 4 maps to "1h 30m" and 10 to "1d". Positions above 10 would fall outside
   * the table, which setMax(10) prevents.
   */
  public String getSpent(Integer progress) {
    final int realProgress = progress == null ? mSpent.getProgress() : progress;
    // Position 0 means no time logged, so it has no duration
    final String[] times = new String[] { null, "15m", "30m", "1h", "1h 30m",
        "2h", "2h 30m", "3h", "4h", "6h", "1d" };
    return times[realProgress];
  }

  @Override
  public void refresh() {
    refresh(false);
  }

  public void refresh(boolean bugRefresh) {
    // The footer is built once and kept across refreshes until postSuccess() removes it.
    if (mList.getFooterViewsCount() == 0) {
      mNewComment = LayoutInflater.from(this).inflate(R.layout.new_comment_item,
          null, false);
      processView(mNewComment);
      mList.addFooterView(mNewComment);
    }
    // false reads the stored copy first and only goes to the server if none exists; true forces a
    // server refresh.
    new RefreshTask(bugRefresh).execute();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean result = super.onCreateOptionsMenu(menu);
    menu.add(Menu.NONE, MENU_MARK_AS_UNREAD, Menu.NONE, R.string.mark_as_unread).setIcon(
        android.R.drawable.ic_menu_revert);
    menu.add(Menu.NONE, MENU_STAR, Menu.NONE, "Toggle Star").setIcon(
        R.drawable.ic_menu_star);
    menu.add(Menu.NONE, MENU_ADD_WORKLOG, Menu.NONE, "Add Worklog").setIcon(
        android.R.drawable.ic_menu_recent_history);
    // Attachment and Refresh share one slot: an issue with attachments offers download instead of
    // refresh, and before details load only Refresh appears.
    if (mBugDetails != null && mBugDetails.hasAttachments()) {
      menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, "Attachment").setIcon(
          R.drawable.ic_menu_attachment);
    } else {
      menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, "Refresh").setIcon(
          R.drawable.ic_menu_refresh);
    }
    menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.edit).setIcon(
        android.R.drawable.ic_menu_edit);
    menu.add(Menu.NONE, MENU_PROGRESS, Menu.NONE, R.string.progress).setIcon(
        android.R.drawable.ic_menu_agenda);
    return result;
  }

  /**
   * Requires mBugDetails, so it is only called after a refresh has loaded the issue.
   */
  public void setStar() {
    findViewById(R.id.img_star).setVisibility(
        mBugDetails.mIsStarred ? View.VISIBLE : View.GONE);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
    case MENU_STAR:
      // The star is flipped in memory and persisted right away, then the header icon is updated.
      mBugDetails.mIsStarred = !mBugDetails.mIsStarred;
      EvdefenApp.sStorage.setBugStar(mBugKey, mBugDetails.mIsStarred);
      setStar();
      break;
    case MENU_MARK_AS_UNREAD:
      // The issue is marked unread in storage, the event is logged with its key, and the activity
      // closes.
      EvdefenApp.sStorage.setBugUnread(mBugKey);
      HashMap<String, String> data = new HashMap<String, String>();
      data.put("key", mBugKey);
      FlurryEvent.onEvent("onMarkUnread", data);
      finish();
      break;
    case MENU_REFRESH:
      refresh(true);
      break;
    case MENU_PROGRESS:
      final Intent progressIntent = new Intent(this, ProgressIssueActivity.class);
      progressIntent.putExtra("key", mBugKey);
      startActivity(progressIntent);
      break;
    case MENU_EDIT:
      final Intent intent = new Intent(this, EditableIssueActivity.class);
      intent.putExtra("key", mBugKey);
      intent.putExtra("updated", mBugDetails.mUpdatedSql);
      intent.putExtra("summary", mBugDetails.mSummary);
      intent.putExtra("environment", mBugDetails.mEnvironment);
      // A trailing "-- Posted from Evdefen for <word>" signature and the whitespace before it are
      // stripped before editing.
      intent.putExtra("description", mBugDetails.mDescription.mBody.replaceAll(
          "[\\s]*-- Posted from Evdefen for [a-zA-Z]*", ""));
      // The first character of the stored project id is dropped before it is handed to the editor.
      intent.putExtra("project", mBugDetails.mProjectId.substring(1));
      intent.putExtra("assignee", mBugDetails.mAssigneeId);
      intent.putExtra("priority", mBugDetails.mPriorityId);
      intent.putExtra("type", mBugDetails.mTypeId);
      intent.putExtra("due", mBugDetails.mDue);
      intent.putExtra("components", mBugDetails.mComponents);
      intent.putExtra("affectsVersions", mBugDetails.mAffects);
      intent.putExtra("fixVersions", mBugDetails.mFix);
      this.startActivity(intent);
      break;
    case MENU_ADD_WORKLOG:
      final Intent worklogIntent = new Intent(this, WorklogActivity.class);
      worklogIntent.putExtra("key", mBugKey);
      startActivity(worklogIntent);
      break;
    case MENU_DOWNLOAD:
      // A single attachment opens directly; with several, a single-choice list with nothing
      // preselected (-1) lets the user pick one.
      if (mBugDetails.mAttachments.length == 1) {
        showAttachment(0);
      } else {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            showAttachment(which);
          }

        };
        final AlertDialog dialog = new AlertDialog.Builder(this)
            .setSingleChoiceItems(mBugDetails.mAttachments, -1, listener)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }

            }).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        handled = true;
      }
      break;
    default:
      handled = false;
    }
    return handled;
  }

  /**
   * Once the attachment list is loaded, finds the entry whose name matches and asks before
   * downloading; if no entry matches, nothing happens. When the list is still null it is fetched
   * first, and GetAttachmentsTask calls back here.
   */
  private void getAttachmentInfo(final File file, final String name) {
    if (mAttachments != null) {
      for (final Attachment at : mAttachments) {
        if (at.mName.equals(name)) {
          final String id = at.mId;
          final String mime = at.mMimeType;
          final long size = at.mSize;
          // Size is shown in whole kilobytes with a floor of 1, e.g. 500 bytes shows as 1KB and
          // 5000 bytes as 4KB.
          final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(
              "Download " + name + " - "
                  + Math.max(1, at.mSize / 1024L) + "KB?")
              .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  new DownloadTask(file, name, id, mime, size).execute();
                }

              }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }

              }).create();
          dialog.setCancelable(true);
          dialog.setCanceledOnTouchOutside(false);
          dialog.show();
          break;
        }
      }
    } else {
      new GetAttachmentsTask(file, name).execute();
    }
  }

  /**
   * Cached files live at the attachment prefix plus "<key>-<name>"; an existing file opens at
   * once, a missing one starts the download flow.
   */
  private void showAttachment(int which) {
    final String name = mBugDetails.mAttachments[which];
    final File file = new File(EvdefenApp.sAttachmentDirPrefix + mBugKey + "-"
        + name);
    // A name containing path separators or ".." would resolve outside the attachment directory, so
    // such names are refused before any file is read or written.
    if (!isInAttachmentDir(file)) {
      Toast.makeText(BugActivity.this, "Failed: invalid attachment name: "
          + name, Toast.LENGTH_LONG).show();
      return;
    }
    if (!file.exists()) {
      getAttachmentInfo(file, name);
    } else {
      showAttachment(file);
    }
  }

  /**
   * Compares the canonical parent of the target with the directory the prefix itself points into
   * (found via prefix + "-"); canonical paths resolve ".." and links before the comparison. Any
   * I/O error counts as outside.
   */
  private static boolean isInAttachmentDir(File file) {
    try {
      final File base = new File(EvdefenApp.sAttachmentDirPrefix + "-")
          .getAbsoluteFile().getParentFile();
      final File parent = file.getAbsoluteFile().getParentFile();
      return base != null && parent != null
          && base.getCanonicalFile().equals(parent.getCanonicalFile());
    } catch (IOException e) {
      return false;
    }
  }

  public void showAttachment(File file) {
    String mimetype = null;
    final int length = (int) file.length();
    final byte[] mime;
    try {
      final File sidecar = new File(file.getCanonicalPath() + ".mime");
      mime = new byte[(int) sidecar.length()];
      FileInputStream in = new FileInputStream(sidecar);
      in.read(mime);
      in.close();
    } catch (Exception e) {
      final String err = e.getMessage();
      Log.e("Evdefen-log", err, e);
      Toast.makeText(BugActivity.this, "Failed: " + err, Toast.LENGTH_LONG)
          .show();
      final HashMap<String, String> data = new HashMap<String, String>();
      data.put("filesize", Integer.toString(length));
      data.put("error", e.getMessage());
      FlurryEvent.onEvent("onViewAttachment", data);
      return;
    }
    boolean error = false;
    // Whitespace around the stored type is trimmed before it goes into the intent.
    mimetype = new String(mime).trim();
    final Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.setDataAndType(Uri.fromFile(file), mimetype);
    // With no app able to view this type, startActivity throws; the user is told the file is on
    // the SD card, and the event records the failure.
    try {
      startActivity(intent);
    } catch (Exception e) {
      error = true;
      Toast.makeText(
          BugActivity.this,
          "Downloaded to SD card - can't open though, no supported reader found - file type: "
              + mimetype, Toast.LENGTH_LONG).show();
    }
    final HashMap<String, String> data = new HashMap<String, String>();
    data.put("mimetype", mimetype);
    data.put("filesize", Integer.toString(length));
    data.put("error", Boolean.toString(error));
    FlurryEvent.onEvent("onViewAttachment", data);
  }

  /**
   * Loads the issue's attachment metadata off the UI thread, then re-enters getAttachmentInfo() on
   * the UI thread to show the download prompt.
   */
  public class GetAttachmentsTask extends
      AsyncTask<Void, Void, RemoteException> {
    public File mFile;
    public String mName;

    public GetAttachmentsTask(File file, String name) {
      mFile = file;
      mName = name;
    }

    @Override
    public void onPreExecute() {
      Toast.makeText(BugActivity.this,
          "Retrieving information, please wait...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected RemoteException doInBackground(Void... params) {
      RemoteException e;
      try {
        // The shared list is assigned on the background thread and read only after onPostExecute
        // runs on the UI thread.
        mAttachments = Updater.getAttachments(mBugKey, true);
        e = null;
      } catch (RemoteException e1) {
        e = e1;
      }
      return e;
    }

    @Override
    public void onPostExecute(RemoteException e) {
      if (e != null) {
        Log.e("Evdefen-log", e.getMessage(), e);
        Toast.makeText(BugActivity.this, "Failed!\n\nError: " + e.getMessage(),
            Toast.LENGTH_LONG).show();
      } else {
        getAttachmentInfo(mFile, mName);
      }
    }

  }

  /**
   * Downloads one attachment behind a progress dialog, then opens it on success.
   */
  public class DownloadTask extends AsyncTask<Void, Void, RemoteException> {
    public File mFile;
    public String mName;
    public String mId;
    ProgressDialog mPd;
    public String mMime;
    long mSize;

    public DownloadTask(File file, String name, String id, String mime,
        long size) {
      mFile = file;
      mName = name;
      mId = id;
      mMime = mime;
      mSize = size;
    }

    @Override
    public void onPreExecute() {
      mPd = ProgressDialog.show(BugActivity.this, mName,
          "Downloading, please wait...", true);
    }

    @Override
    protected RemoteException doInBackground(Void... params) {
      RemoteException e;
      try {
        // The URL is the configured server followed by "secure/attachment/<id>/<name>", fetched
        // with the stored credentials into the target file.
        StringUtils.downloadAttachmentFile(mFile, mMime, Prefs.getUsername(),
            Prefs.getPassword(), Prefs.getServer()
                + "secure/attachment/" + mId + "/" + mName);
        e = null;
      } catch (RemoteException e1) {
        e = e1;
        Log.e("Evdefen-log", e.getMessage(), e);
      }
      return e;
    }

    @Override
    public void onPostExecute(RemoteException e) {
      // The dialog is dismissed on both outcomes; a failure is reported and logged as a
      // view-attachment event with its MIME type and size.
      mPd.dismiss();
      if (e != null) {
        Toast.makeText(BugActivity.this,
            "Failed!\n\nError: " + e.getMessage(), Toast.LENGTH_LONG).show();
        final HashMap<String, String> data = new HashMap<String, String>();
        data.put("mimetype", mMime);
        data.put("filesize", Long.toString(mSize));
        data.put("error", e.getMessage());
        FlurryEvent.onEvent("onViewAttachment", data);
      } else {
        showAttachment(mFile);
      }
    }
  }

  /**
   * Loads the issue for display; mBugRefresh asks for a server refresh and mBugCreate marks the
   * single retry made when no local copy exists.
   */
  public class RefreshTask extends AsyncTask<Void, Void, RemoteException> {
    boolean mBugRefresh;
    boolean mBugCreate;

    public RefreshTask(boolean update) {
      mBugRefresh = update;
      mBugCreate = false;
    }

    @Override
    public void onPreExecute() {
      setProgressBarIndeterminateVisibility(true);
      if (mBugRefresh) {
        Toast.makeText(BugActivity.this, "Refreshing, please wait...",
            Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    protected RemoteException doInBackground(Void... params) {
      // A server failure is kept in e while the stored copy is still read in finally, so stale
      // local data can still be shown alongside the error toast.
      RemoteException e = null;
      try {
        if (mBugRefresh) {
          Updater.refreshIssue(mBugKey, mBugCreate, true);
        }
      } catch (RemoteException e1) {
        e = e1;
      } finally {
        mBugDetails = EvdefenApp.sStorage.retrieveFullBug(mBugKey);
        if (mBugDetails == null) {
          // The first miss sets both flags and calls itself once to fetch from the server; on that
          // second pass both flags are true, so a second miss reports "Couldn't find issue"
          // instead of recursing again.
          if (mBugRefresh && mBugCreate) {
            e = new RemoteException("Couldn't find issue: " + mBugKey);
          } else {
            mBugRefresh = mBugCreate = true;
            e = doInBackground();
          }
          // Returning here also drops any unexpected failure when no local copy exists
          return e;
        }
      }
      return e;
    }

    @Override
    public void onPostExecute(RemoteException e) {
      setProgressBarIndeterminateVisibility(false);
      if (e != null) {
        Toast.makeText(BugActivity.this, "Failed: " + e.getMessage(),
            Toast.LENGTH_SHORT).show();
      }
      // With no issue loaded after the retry, the activity closes instead of showing empty fields.
      if (mBugDetails == null) {
        BugActivity.this.finish();
        return;
      }
      else {
        FlurryEvent.onEvent("onIssueView", mBugDetails.getData());
      }
      ImageView bugImage = (ImageView) findViewById(R.id.img);
      // Icons are files in the download directory named by kind and id, e.g. "type" + type id;
      // only the project icon has a bundled fallback.
      if (StringUtils.hasIcon("project" + mBugDetails.mProjectId, true)) {
        bugImage.setImageURI(Uri.parse(EvdefenApp.sDownloadDirPath
            + "project" + mBugDetails.mProjectId));
      } else {
        bugImage.setImageResource(R.drawable.project);
      }
      setStar();
      ((TextView) findViewById(R.id.key)).setText(mBugKey);
      // The attachment marker is only ever made visible here, never hidden.
      if (mBugDetails.mAttachments.length > 0) {
        findViewById(R.id.img_attachment).setVisibility(View.VISIBLE);
      }
      ImageView i = (ImageView) findViewById(R.id.img_type);
      i.setImageURI(Uri.parse(EvdefenApp.sDownloadDirPath + "type"
          + mBugDetails.mTypeId));
      ((TextView) findViewById(R.id.summary)).setText(mBugDetails.mSummary);
      ImageView p = (ImageView) findViewById(R.id.img_priority);
      p.setImageURI(Uri.parse(EvdefenApp.sDownloadDirPath + "priority"
          + mBugDetails.mPriorityId));
      ((TextView) findViewById(R.id.priority)).setText(TextUtils
          .isEmpty(mBugDetails.mPriority) ? "" : mBugDetails.mPriority);
      // The label joins status and resolution, so "Open" with "Fixed" reads "Open (Fixed)"; an
      // empty assignee falls back to a capitalized "unassigned".
      ImageView s = (ImageView) findViewById(R.id.img_status);
      s.setImageURI(Uri.parse(EvdefenApp.sDownloadDirPath + "status"
          + mBugDetails.mStatusId));
      ((TextView) findViewById(R.id.resolution)).setText(
          (TextUtils.isEmpty(mBugDetails.mStatus) ? ""
          : mBugDetails.mStatus)
              + (TextUtils.isEmpty(mBugDetails.mResolution) ? ""
              : " (" + mBugDetails.mResolution + ")"));
      ((TextView) findViewById(R.id.assigned)).setText(TextUtils
          .isEmpty(mBugDetails.mAssignee) ? StringUtils
              .capitalize("unassigned") : mBugDetails.mAssignee);
      // A new adapter starts with the description as its only item, then ShowTask is given that
      // adapter for the comment and worklog list, with true when this run went to the server or
      // the stored copy is stale.
      ArrayList<GenericItem> items = new ArrayList<GenericItem>();
      items.add(mBugDetails.mDescription);
      mAdapter = new GenericAdapter(BugActivity.this, items);
      mList.setAdapter(mAdapter);
      new Updater.ShowTask(Updater.UpdaterType.COMMENT_WORKLOG_LIST, mBugKey, mAdapter,
          mBugRefresh || mBugDetails.mIsStale, null, true).execute();
    }
  }

  /**
   * Issue fields as read from storage; the constructor also builds the description item whose
   * extra text lists the secondary fields.
   */
  public static class FullBug {
    String mKey;
    public String mSummary;
    public String mType;
    public String mTypeId;
    public String mEnvironment;
    String mRemaining;
    boolean mIsStale;
    boolean mIsUnread;
    boolean mIsStarred;
    public String mLinks;
    String mParent;
    String mSubtasks;
    public String mPriority;
    public String mPriorityId;
    public String mResolution;
    public String mAssignee;
    public String mAssigneeId;
    public String mProjectId;
    CommentItem mDescription;
    public String[] mAttachments;
    public String mStatus;
    public String mStatusId;
    public String mComponents;
    public String mAffects;
    public String mDue;
    public String mFix;
    public String mUpdatedSql;

    /**
     * Each optional field is added as a "\nLabel: value" line only when non-empty, so the matching
     * fields used by the editor (environment, components, versions, due date) stay null when
     * absent.
     */
    public FullBug(String key, String summary, String priority,
        String priorityId, String status, String statusId, String resolution,
        String assignee, String projectId, String typeId, String type,
        String body, String author, Calendar created, boolean stale, int votes,
        String affectsVersions, String fixVersions, String environment,
        String components, String customFields, Calendar dueDate,
        String attachments, boolean isStarred, String assigneeId,
        String updatedSql, boolean isUnread, String links, String parent,
        String subtasks, String remaining) {
      mLinks = links;
      mParent = parent;
      mIsUnread = isUnread;
      mKey = key;
      mUpdatedSql = updatedSql;
      mIsStale = stale;
      mSummary = summary;
      mPriority = priority;
      mProjectId = projectId;
      mPriorityId = priorityId;
      mAssigneeId = assigneeId;
      mStatus = status;
      mStatusId = statusId;
      mResolution = resolution;
      mAssignee = assignee;
      mTypeId = typeId;
      mType = type;
      mIsStarred = isStarred;
      String addendum = "";
      if (votes != 0) {
        addendum += "\nVotes: " + votes;
      }
      if (!TextUtils.isEmpty(environment)) {
        mEnvironment = environment;
        addendum += "\nEnvironment: " + environment;
      }
      if (!TextUtils.isEmpty(components)) {
        mComponents = components;
        addendum += "\nComponent(s): " + components;
      }
      if (!TextUtils.isEmpty(customFields)) {
        addendum += "\n" + customFields;
      }
      if (dueDate != null) {
        addendum += "\nDue Date: " + StringUtils.toUserString(dueDate, false);
        // The due date is formatted as year/month/day without padding, with Calendar's zero-based
        // month shifted up by one, so month 0 and day 5 give ".../1/5".
        mDue = dueDate.get(Calendar.YEAR) + "/"
            + (dueDate.get(Calendar.MONTH) + 1) + "/"
            + dueDate.get(Calendar.DAY_OF_MONTH);
      }
      if (!TextUtils.isEmpty(affectsVersions)) {
        mAffects = affectsVersions;
        addendum += "\nAffects Version(s): " + affectsVersions;
      }
      if (!TextUtils.isEmpty(fixVersions)) {
        mFix = fixVersions;
        addendum += "\nFix Version(s): " + fixVersions;
      }
      if (!TextUtils.isEmpty(attachments)) {
        // The attachment list is split on ", ", e.g. "a.png, b.txt" gives two names; an empty list
        // yields an empty array, so length checks elsewhere need no null test.
        mAttachments = attachments.split(", ");
        addendum += "\nAttachment(s): " + attachments;
      } else {
        mAttachments = new String[0];
      }
      addendum += getAddendum(remaining, parent, subtasks, links);
      // trim() removes the leading newline of the first addendum line.
      mDescription = new CommentItem(body, author, created, addendum.trim());
    }

    /**
     * Returns the complement of the first percentage in parentheses, e.g. "2h (25%)" gives 75. An
     * empty string, one with no "(", or an unparsable number gives -1, and parse failures are
     * logged.
     */
    public static int getRemainingPercentage(String remaining) {
      try {
        if (TextUtils.isEmpty(remaining)) {
          return -1;
        }
        final int percentIndex = remaining.indexOf("(");
        if (percentIndex != -1) {
          int offset = percentIndex + 1;
          return 100 - Integer
              .parseInt(remaining.substring(offset,
                  remaining.indexOf("%", offset)));
        }
      } catch (Exception e) {
        Log.w("Evdefen-log", "getPercentage", e);
        FlurryEvent.onEvent("onParsingError", e);
      }
      return -1;
    }

    /**
     * Lines are appended in a fixed order: remaining time, parent, sub-tasks, then links, each on
     * its own line and skipped when empty.
     */
    public static String getAddendum(String remaining, String parent,
        String subtasks, String links) {
      String addendum = "";
      if (!TextUtils.isEmpty(remaining)) {
        addendum += "\n" + remaining;
      }
      if (!TextUtils.isEmpty(parent)) {
        addendum += "\nParent Issue: " + parent;
      }
      if (!TextUtils.isEmpty(subtasks)) {
        addendum += "\nSub-task(s): " + subtasks;
      }
      if (!TextUtils.isEmpty(links)) {
        addendum += "\nLinked Issue(s): " + links;
      }
      return addendum;
    }

    /**
     * Key, unread and stale flags sent with the issue-view analytics event.
     */
    public HashMap<String, String> getData() {
      HashMap<String, String> data = new HashMap<String, String>();
      data.put("key", mKey);
      data.put("unread", Boolean.toString(mIsUnread));
      data.put("stale", Boolean.toString(mIsStale));
      return data;
    }

    public boolean hasAttachments() {
      return mAttachments != null && mAttachments.length > 0;
    }
  }

  /**
   * Static so it can serve any GenericActivity; it posts a comment, or a worklog when the meta
   * carries a duration, and reports back through PostCommentHandler.
   */
  public static class PostCommentTask extends
      AsyncTask<Void, Void, RemoteException> {
    String mComment;
    Button mCancel;
    Button mDone;
    GenericActivity mAct;
    Worklog.WorklogMeta mWorklogMeta;
    String mKey;

    public PostCommentTask(GenericActivity act, String key,
        Button done, Button cancel, String comment,
        Worklog.WorklogMeta worklogMeta) {
      mAct = act;
      mDone = done;
      mCancel = cancel;
      mComment = comment;
      mWorklogMeta = worklogMeta;
      mKey = key;
    }

    @Override
    public void onPreExecute() {
      // Cancelling here means onPostExecute never runs, so no event is logged and the buttons are
      // left enabled.
      if (TextUtils.isEmpty(mComment)) {
        Toast.makeText(mAct, "Sorry, comment/description can't be empty.",
            Toast.LENGTH_SHORT).show();
        cancel(true);
        return;
      }
      mAct.setProgressBarIndeterminateVisibility(true);
      Toast.makeText(mAct, "Posting, please wait...", Toast.LENGTH_LONG).show();
      // Both buttons are disabled while posting so a second post can't start; they are enabled
      // again on failure here or by postSuccess().
      mDone.setEnabled(false);
      mCancel.setEnabled(false);
    }

    @Override
    protected RemoteException doInBackground(Void... params) {
      RemoteException e;
      try {
        Updater.addCommentOrWorklogAndUpdate(mKey, mComment,
            mWorklogMeta, true);
        e = null;
      } catch (RemoteException e1) {
        e = e1;
      }
      return e;
    }

    @Override
    public void onPostExecute(RemoteException e) {
      mAct.setProgressBarIndeterminateVisibility(false);
      boolean error = e != null;
      boolean isWorklog = mWorklogMeta != null && mWorklogMeta.mSpent != null;
      HashMap<String, String> eventData = new HashMap<String, String>();
      eventData.put("key", mKey);
      if (isWorklog) {
        eventData.put("timeSpent", mWorklogMeta.mSpent);
      }
      // Only the comment's length is sent with the event, not its text.
      eventData.put("comment", Integer.toString(mComment.length()));
      if (error) {
        Log.e("Evdefen-log", e.getMessage(), e);
        eventData.put("error", e.getMessage());
        Toast.makeText(mAct, "Failed: " + e.getMessage(), Toast.LENGTH_LONG)
            .show();
        mDone.setEnabled(true);
        mCancel.setEnabled(true);
      } else if (mAct instanceof GenericActivity.PostCommentHandler) {
        ((GenericActivity.PostCommentHandler) mAct).postSuccess();
      }
      // The event name follows two flags, e.g. a worklog that failed logs "onAddWorklogFailed" and
      // a plain comment that succeeded logs "onAddCommentSuccess".
      FlurryEvent.onEvent(isWorklog ? (error ? "onAddWorklogFailed"
          : "onAddWorklogSuccess") : (error ? "onAddCommentFailed"
          : "onAddCommentSuccess"), eventData);
    }
  }
}
