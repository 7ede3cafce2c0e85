/*
 * Holds one title and message pair for a notification, read from and written to a JSON object with
 * the keys title and msg. Parse failures are swallowed and leave the fields null.
 */
package mygame.plugin.localpushnotify;

import org.json.JSONObject;

public class ObContentNoti {
    private String title;
    private String msg;
    public ObContentNoti(JSONObject job) {
        fromJsonObject(job);
    }

    @Override
    public String toString() {
        try {
            JSONObject job = new JSONObject();
            job.put("title", title);
            job.put("msg", msg);
            return job.toString();
        }catch (Exception e) {

        }
        return "";
    }

    public JSONObject toJsonObject() {
        try {
            JSONObject job = new JSONObject();
            job.put("title", title);
            job.put("msg", msg);
            return job;
        }catch (Exception e) {

        }
        // Returning null on failure lets MyGameNotifyOb.toString skip this entry instead of
        // failing the whole object.
        return null;
    }

    public void fromJsonObject(JSONObject job) {
        try {
            // title is read first, so a missing title leaves both fields null, while a missing msg
            // keeps the title.
            title = job.getString("title");
            msg = job.getString("msg");
        }catch (Exception e) {

        }

    }

    public void fromString(String datajson) {
        try {
            JSONObject job = new JSONObject(datajson);
            fromJsonObject(job);
        }catch (Exception e) {

        }
    }

    public String getTitle() {
        return title;
    }

    public String getMsg() {
        return msg;
    }
}
