/*
 * Carries one synchronisation update: its kind, a success or failure status and, for progress
 * updates, a current and maximum count; the two-argument constructor leaves both counts at zero.
 */
package com.quatalor.sync.model;

/** Event to pass messages about the progress, success, failure and user input requests during synchronisation.
 * */
public class SyncEvent {

    public enum Type {
        UPLOAD,
        DOWNLOAD,
        AUTH,
        PROGRESS
    }
    public enum Status {
        SUCCESS,
        FAIL
    }

    private Type mType;
    private Status mStatus;
    private long mProgress;
    private long mMaxProgress;

    public SyncEvent(Type type, Status status){
        this.mType = type;
        this.mStatus = status;
    }

    public SyncEvent(Type type, Status status, long progress, long maxProgress){
        this.mStatus = status;
        this.mProgress = progress;
        this.mMaxProgress = maxProgress;
        this.mType = type;
    }

    /**
     * Only PROGRESS events get a fixed message; every other type returns an empty string.
     */
    public String getProgressText() {

        String txt = "";
        if (this.mType == Type.PROGRESS) {
            txt = "Syncing your profile with Dropbox";
        }
        return txt;
    }

    public Status getStatus(){
        return mStatus;
    }

    /**
     * Despite its name, this overload sets the status, not the type.
     */
    public void setType(Status status){
        this.mStatus = status;
    }

    public long getProgress(){
        return mProgress;
    }

    /**
     * Takes an int although the field is long; larger values can only arrive through the
     * four-argument constructor.
     */
    public void setProgress(int progress){
        mProgress = progress;
    }

    public long getMaxProgress(){
        return mMaxProgress;
    }

    public void setMaxProgress(int maxprogress){
        mMaxProgress = maxprogress;
    }

    public Type getType(){
        return mType;
    }

    public void setType(Type type){
        this.mType = type;
    }

}
