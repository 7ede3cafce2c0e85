/*
 * Models one scheduled local notification parsed from a JSON object: an id, a type, a list of
 * title and message content entries, a daily fire hour and minute, a repeat value and a data
 * string. fromJsonObject fills the fields and toString writes the same keys back, so an object
 * round-trips through JSON. getKeyNoti derives the key that the scheduler uses to put
 * notifications with the same time on one alarm.
 */
package mygame.plugin.localpushnotify;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGameNotifyOb {
    private int idNoti;
    private int typeNoti;
    private List<ObContentNoti> listContent;
    private int hourFire, minuteFire;
    private int repeat;
    private String dataNoti;
    public MyGameNotifyOb(JSONObject jso) {
        listContent = new ArrayList<>();
        fromJsonObject(jso);
    }

    public String getKeyNoti(){
        // For example, hour 9 and minute 5 give "9:0000005". Entries with the same time get the
        // same key and so fall into the same group.
        return String.format("%d:%07d", hourFire, minuteFire);
    }
    @Override
    public String toString() {
        try {
            JSONObject job = new JSONObject();
            job.put("id", idNoti);
            job.put("type", typeNoti);
            JSONArray ary = new JSONArray();
            for(int i = 0; i < listContent.size(); i++) {
                JSONObject jo = listContent.get(i).toJsonObject();
                if(jo != null) {
                    ary.put(jo);
                }
            }
            job.put("contents", ary);
            job.put("hour", hourFire);
            // The minute is stored under the key minus, the same key fromJsonObject reads, so the
            // two stay in step.
            job.put("minus", minuteFire);
            job.put("repeat", repeat);
            job.put("data", dataNoti);

            return job.toString();
        }catch (Exception e) {

        }
        return "";
    }

    public void fromJsonObject(JSONObject job) {
        try {
            // Fields are read in order and any failure stops the rest. For example, a missing
            // repeat key leaves repeat at 0 and dataNoti null, while id, type, contents, hour and
            // minute are already set.
            idNoti = job.getInt("id");
            typeNoti = job.getInt("type");
            // Clearing first means a repeated call replaces the content list rather than appending
            // to it.
            listContent.clear();
            JSONArray listjs = job.getJSONArray("contents");
            for(int i = 0; i < listjs.length(); i++) {
                JSONObject itemJson = listjs.getJSONObject(i);
                ObContentNoti cnot = new ObContentNoti(itemJson);
                listContent.add(cnot);
            }
            hourFire =  job.getInt("hour");
            minuteFire = job.getInt("minus");
            repeat = job.getInt("repeat");
            dataNoti = job.getString("data");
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


    public int getIdNoti() {
        return idNoti;
    }

    public int getTypeNoti() {
        return typeNoti;
    }

    public List<ObContentNoti> getListContent() {
        return listContent;
    }

    public int getHourFire() {
        return hourFire;
    }

    public int getMinuteFire() {
        return minuteFire;
    }

    public int getRepeat() {
        return repeat;
    }

    public String getDataNoti() {
        return dataNoti;
    }
}
