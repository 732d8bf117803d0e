/*
 * ActiveAndroid model for the Record table. SyncManager.getRecords fills it with records parsed
 * from the server, setStatus updates a row in place, and Session.logout deletes every row.
 */
package ru.renmeto.ecgmob.api;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * The internal primary key uses the _id column, which leaves the id column free for the server's
 * record id.
 */
@Table(name = "Record", id = "_id")
public class Record extends Model {
    /**
     * Gson maps status strings from the server to these constants by name, so the names must match
     * those strings exactly.
     */
    public enum Status{
        processing, processed, doctor_queue, doctor_report
    }

    /**
     * Unique with REPLACE: saving a record whose server id already exists replaces that row, so
     * repeated syncs do not duplicate records.
     */
    @Column(name = "id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    int id;

    @Column(name = "status")
    Status status;

    @Column(name = "url")
    String url;

    @Column(name = "comment")
    private String comment;

    @Column(name = "time")
    String time;

    @Column(name = "doctorTime")
    String doctorTime;

    public Status getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }

    /**
     * The change is written to the database immediately.
     */
    public void setStatus(Status status) {
        this.status = status;
        save();
    }

    public int getRecordId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public String getDoctorTime() {
        return doctorTime;
    }

    public String getUrl() {
        return url;
    }

    public static List<Record> getAll() {
        return new Select().from(Record.class).execute();
    }
}
