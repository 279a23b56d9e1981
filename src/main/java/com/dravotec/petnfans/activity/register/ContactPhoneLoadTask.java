/*
 * Reads the phone numbers of the device's contacts off the main thread and hands them to a
 * ContactsListener as a JSON array of strings. Each AsyncTask callback only forwards to a
 * protected hook (runInBackground, updateProgress, deliverResult), so a subclass can change one
 * stage without touching the others. The listener is called from onPostExecute, on the main
 * thread, after the background read returns.
 */
package com.dravotec.petnfans.activity.register;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.dravotec.petnfans.activity.ActivityCallbacks;

import org.json.JSONArray;

public class ContactPhoneLoadTask extends AsyncTask<Void, Double, JSONArray> {
    ActivityCallbacks.ContactsListener listener;
    Context context = null;
    public ContactPhoneLoadTask(Context context, ActivityCallbacks.ContactsListener contactsListener) {
        this.listener = contactsListener;
        this.context = context;
    }

    @Override
    protected void onPostExecute(JSONArray array) {
        deliverResult(array);
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        updateProgress(values);
    }

    @Override
    protected JSONArray doInBackground(Void... voids) {
        return runInBackground(voids);
    }

    /**
     * Runs on the main thread. The listener gets the array that readPhoneNumbers built, which may
     * be empty but is never null.
     */
    protected void deliverResult(JSONArray phoneList) {
        super.onPostExecute(phoneList);
        listener.onContactsLoaded(phoneList);
    }

    protected void updateProgress(Double... values) {
        super.onProgressUpdate(values);
    }

    protected JSONArray runInBackground(Void... voids) {
        return readPhoneNumbers();
    }

    // Collects every contact phone number with spaces removed; any failure yields an empty array.
    private JSONArray readPhoneNumbers() {
        String phoneNumber = null;
        Cursor cursor = null;
        JSONArray phoneNumbers = new JSONArray();
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            // If query returns a null cursor, this line throws and the catch returns an empty
            // array.
            int phoneNumberIdx = cursor.getColumnIndex("data1");
            while (cursor.moveToNext()) {
                phoneNumber = cursor.getString(phoneNumberIdx);
                // Only spaces are stripped, so "+1 555-0100" becomes "+1555-0100". A null number
                // throws here, and the catch discards every number gathered so far.
                String pNo = phoneNumber.replaceAll(" ", "");
                phoneNumbers.put(pNo);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) cursor.close();
            phoneNumbers = new JSONArray();
        }
        return phoneNumbers;
    }
}
