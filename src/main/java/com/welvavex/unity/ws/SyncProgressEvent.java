package com.welvavex.unity.ws;

import com.welvavex.unity.db.SyncSummary;
import com.welvavex.util.AbstractEvent;
import com.welvavex.util.android.task.SimpleTaskResult;

import java.io.Serializable;

/**
 * Posted on the EventBus. SyncManager handles it at priority 10 and releases the sync lock for any
 * event with a non-null result, whatever userId or runSilently hold. All fields can be changed
 * through setters after posting, so a subscriber sees whatever values are current when the event
 * reaches it.
 */
public class SyncProgressEvent extends AbstractEvent implements Serializable {

  /** Used for serialization. */
  private static final long serialVersionUID = -7035813890893857812L;

  /** Sync result. */
  private SimpleTaskResult result;

  /** Message describing the sync progress. */
  private String message;

  /** Numeric progress value. */
  private int progress;

  /** User ID whose data is being synched. */
  private long userId;

  /** Flag indicating whether this sync was run silently. */
  private boolean runSilently;

  /** Summary data for sync operation. */
  private SyncSummary syncSummary;

  /**
   * Constructor
   *
   * @param result
   *          Sync result.
   * @param message
   *          Message describing the sync progress.
   * @param progress
   *          Numeric progress value.
   * @param userId
   *          User ID whose data is being synched.
   * @param runSilently
   *          Flag indicating whether this sync was run silently.
   * @param syncSummary
   *          Summary data for sync operation.
   */
  public SyncProgressEvent(final SimpleTaskResult result, final String message, final int progress,
                           final long userId, final boolean runSilently, final SyncSummary syncSummary) {
    // No argument is checked. result, message and syncSummary are stored as given, even when null.
    this.result = result;
    this.message = message;
    this.progress = progress;
    this.userId = userId;
    this.runSilently = runSilently;
    this.syncSummary = syncSummary;
  }

  /**
   * @return the message
   */
  public String getMessage() {
    return message;
  }

  /**
   * @param message
   *          the message to set
   */
  public void setMessage(final String message) {
    this.message = message;
  }

  /**
   * @return the progress
   */
  public int getProgress() {
    return progress;
  }

  /**
   * @param progress
   *          the progress to set
   */
  public void setProgress(final int progress) {
    this.progress = progress;
  }

  /**
   * @return the userId
   */
  public long getUserId() {
    return userId;
  }

  /**
   * @param userId
   *          the userId to set
   */
  public void setUserId(final long userId) {
    this.userId = userId;
  }

  /**
   * @return the runSilently
   */
  public boolean isRunSilently() {
    return runSilently;
  }

  /**
   * @param runSilently
   *          the runSilently to set
   */
  public void setRunSilently(final boolean runSilently) {
    this.runSilently = runSilently;
  }

  /**
   * @return the result
   */
  public SimpleTaskResult getResult() {
    return result;
  }

  /**
   * @param result
   *          the result to set
   */
  public void setResult(final SimpleTaskResult result) {
    // Setting null makes SyncManager ignore the event, which leaves the sync lock held.
    this.result = result;
  }

  /**
   * @return the syncSummary
   */
  public SyncSummary getSyncSummary() {
    return syncSummary;
  }

  /**
   * @param syncSummary
   *          the syncSummary to set
   */
  public void setSyncSummary(final SyncSummary syncSummary) {
    this.syncSummary = syncSummary;
  }

}
