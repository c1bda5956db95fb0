/*
 * Records analytics events in the local events table and uploads them to a remote endpoint.
 * startSession inserts a session row, handleEventTimer refreshes its length in seconds, and
 * endSession writes the final length and starts a background flush. flushEvents sends stored rows
 * in the order getAll returns them. It deletes each row once it is sent and stops at the first
 * failure, so the remaining rows stay stored. Each upload body is the shared JSON prefix from
 * SetEventPayload plus the fields of one event, Base64-encoded inside a messages envelope. An
 * empty reply leads to one re-authentication and one retry.
 */
package com.rz.gltsdk.sdklib;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.util.Date;
import java.util.List;

public class EventManager {
    public final static String FIRST_SESSION = "FIRST_SESSION";
    public final static String NEW_SESSION = "NEW_SESSION";
    public final static String CUSTOM = "CUSTOM";

    /**
     * Set by endSession and cleared by startSession; volatile because the timer thread reads it in
     * handleEventTimer.
     */
    volatile boolean m_SessionEnding = false;
    /**
     * A JSON object left open, with no closing brace; sendEvent appends the per-event fields and
     * closes it.
     */
    private String m_EventPayload;
    private FlushEventsAsync m_FlushEventsAsync;
    List<Event> m_Events = null;

    /**
     * Holds the row read back after insert, so it carries the uid that timer updates target.
     */
    private Event m_CurrentSession;

    EventManager () {

    }

    public void initialize() {
        // Called only for its effect; the returned database is not kept.
        EventDatabase.getDatabase(LibManager.m_GameAppContext);

        SetEventPayload();
    }

    public void SetEventPayload() {
        // The values are read once and cached in this string, so it must be rebuilt if the player,
        // game or campaign data changes.
        m_EventPayload = "{ \"user_id\":\"" + LibManager.instance.m_AuthenticationManager.getPlayerId() + "\", " +
                "\"device_os\":\"android\", " +
                "\"device_os_version\":\"" + android.os.Build.VERSION.RELEASE + "\", " +
                "\"device_type\":\"" + android.os.Build.DEVICE + "\", " +
                "\"game_id\":\"" + LibManager.instance.m_AuthenticationManager.getGameId() + "\", " +
                "\"device_id\":\"" + LibManager.instance.m_AuthenticationManager.getDeviceId() + "\", " +
                "\"event_label\":\"" + LibManager.instance.m_AuthenticationManager.getRoundCampaignName() + "\", " +
                "\"source\":\"" + LibManager.instance.m_AuthenticationManager.getSourceGameName() + "\", " +
                "\"source_ad_type\":\"" + LibManager.instance.m_AuthenticationManager.getAdType() + "\", " +
                "\"source_platform\":\"" + LibManager.instance.m_AuthenticationManager.getSourcePlatform() + "\"";
    }

    public void addEvent(String a_Name, String a_Value) {
        Event event = new Event();
        // The timestamp is wall-clock milliseconds since the epoch.
        event.setGeneratedAt(new Date().getTime());
        event.setEventName(a_Name);
        event.setEventStringValue(a_Value);

        EventDatabase eventDatabase =  EventDatabase.getDatabase(LibManager.m_GameAppContext);

        eventDatabase.eventDao().insertEvent(event);
    }

    public void handleEventTimer() {
        // Once endSession has run, late timer ticks leave the row alone, so they cannot overwrite
        // the final length.
        if (m_SessionEnding) return;

        long now = new Date().getTime();
        EventDatabase eventDatabase =  EventDatabase.getDatabase(LibManager.m_GameAppContext);
        // Elapsed milliseconds over 1000.0 give fractional seconds; for example, a start at
        // 1000000 and a now of 1012500 give 12.5.
        m_CurrentSession.setEventFloatValue((now - m_CurrentSession.getGeneratedAt()) / 1000.0);

        eventDatabase.eventDao().updateEventFloatValue(m_CurrentSession.getUid(), m_CurrentSession.getEventFloatValue());
    }

    public int getEventCountInDb() {
        EventDatabase eventDatabase =  EventDatabase.getDatabase(LibManager.m_GameAppContext);
        // Loads every stored row only to count them.
        return eventDatabase.eventDao().getAll().size();
    }

    public void startSession() {
        m_SessionEnding = false;
        EventDatabase eventDatabase =  EventDatabase.getDatabase(LibManager.m_GameAppContext);

        m_CurrentSession = new Event();
        m_CurrentSession.setGeneratedAt(new Date().getTime());
        // Events are named FIRST_SESSION only until isFirstSessionDone reports true; all later
        // sessions use NEW_SESSION.
        if (!LibManager.instance.m_AuthenticationManager.isFirstSessionDone()) {
            m_CurrentSession.setEventName(FIRST_SESSION);
            eventDatabase.eventDao().insertEvent(m_CurrentSession);
            LibManager.instance.m_AuthenticationManager.setFirstSessionDone();
        } else {
            m_CurrentSession.setEventName(NEW_SESSION);
            eventDatabase.eventDao().insertEvent(m_CurrentSession);
        }

        // Replaces the in-memory event with the first row getLatest returns, which has the
        // autoincremented uid that the plain object lacked.
        m_CurrentSession = eventDatabase.eventDao().getLatest().get(0);

        // Queued so that getDebugEvents can return it.
        LibManager.instance.m_DebugSentEvents.add(m_CurrentSession.getEventDebugString());
    }

    public void endSession() {
        // Set first so that a timer tick running at the same moment stops updating the row.
        m_SessionEnding = true;
        EventDatabase eventDatabase =  EventDatabase.getDatabase(LibManager.m_GameAppContext);

        List<Event> firstSessions = eventDatabase.eventDao().getLatest(FIRST_SESSION);
        List<Event> newSessions = eventDatabase.eventDao().getLatest(NEW_SESSION);

        Event lastSessionEvent = null;
        // A NEW_SESSION row is preferred over a FIRST_SESSION row; if neither exists, no length is
        // written.
        if ( newSessions.size() > 0) {
            lastSessionEvent = newSessions.get(0);
        } else {
            if (firstSessions.size() > 0) {
                lastSessionEvent = firstSessions.get(0);
            }
        }

        if (lastSessionEvent != null) {
            long now = new Date().getTime();
            // The length is measured from the start time of m_CurrentSession.
            eventDatabase.eventDao().updateEventFloatValue(lastSessionEvent.getUid(), (now - m_CurrentSession.getGeneratedAt()) / 1000.0);
        }

        // With the server connection deactivated, events stay in the database and no flush starts.
        if (LibManager.instance.m_AuthenticationManager.m_ServerConnectionDeactivated) {
            return;
        }
        // The first flush starts without checking the flag. Later flushes start only if no flush
        // is marked in progress, and the flag is checked and set under the shared lock.
        if (m_FlushEventsAsync != null) {
            synchronized (LibManager.instance.m_FlushEventsSyncLock) {
                if (!FlushEventsAsync.m_EventFlushInProgress) {
                    FlushEventsAsync.m_EventFlushInProgress = true;
                    m_FlushEventsAsync = new FlushEventsAsync();
                    m_FlushEventsAsync.execute();
                }
            }
        } else {
            m_FlushEventsAsync = new FlushEventsAsync();
            m_FlushEventsAsync.execute();
        }
    }

    public void flushEvents()
    {
        EventDatabase eventDatabase =  EventDatabase.getDatabase(LibManager.m_GameAppContext);

        m_Events = eventDatabase.eventDao().getAll();

        boolean res = true;

        try {
            // Each row is deleted right after it is sent, so an interrupted loop leaves only
            // unsent rows, apart from one that was sent but not yet deleted.
            for (Event event : m_Events) {
                res = sendEvent(event);
                if (res) {
                    Log.d("LibManager", "event sent: " + event.getEventName());
                    eventDatabase.eventDao().delete(event);
                } else {
                    Log.e("LibManager", "flushEvents send fail");
                    break;
                }
            }
        } catch (Exception ex) {
            // An exception ends the loop; rows already deleted stay deleted and the rest remain
            // for the next flush.
            Log.e("LibManager", "flushEvents error: " + ex);
        }
    }

    private boolean sendEvent(Event a_Event)
    {
        // The request carries no query parameters.
        String [] parameters = {};
        boolean emptyResponse = true;
        try {
            String bodyString = m_EventPayload;
            if (LibManager.instance.m_IsDevMode) {
                // Marks events from dev mode with an env field.
                bodyString = bodyString + ", \"env\":\"dev\"";
            }
            // insertId is made once per call, so the retry below reuses the same body and id. Only
            // string_value goes through JSONObject.quote; float_value and generated_at are sent as
            // quoted strings.
            bodyString = bodyString + ", \"insertId\":\"" + AuthenticationManager.GenerateID() + "\", \"event_name\":\"" +
                    a_Event.getEventName() + "\", \"float_value\":\"" + Double.toString(a_Event.getEventFloatValue()) + "\", \"string_value\":" +
                    JSONObject.quote(a_Event.getEventStringValue()) + ", \"generated_at\":\"" + Long.toString(a_Event.getGeneratedAt()) + "\"}";

            // The UTF-8 bytes of the JSON are Base64-encoded without line breaks into a
            // one-element messages array.
            String bodyData = "{ \"messages\":[{\"data\":\"" + Base64.encodeToString(bodyString.getBytes("UTF-8"), Base64.NO_WRAP) + "\"}]}";
            String endpoint = LibManager.instance.m_AuthenticationManager.getBigDataEndpoint();
            // With no endpoint the send fails and the event stays stored.
            if (endpoint == null) {
                return false;
            }

            String result = LibManager.instance.m_RestApi.Send(endpoint, RestApi.RestMethod.POST, parameters, bodyData);
            // Any non-empty reply counts as success; its content is not inspected.
            if (!result.equals(""))
                return true;

            // Empty response: re-authenticate once (unless another auth is running) and retry
            boolean startAuth = false;
            // The auth flag is claimed under the lock. If another authentication is running,
            // startAuth stays false, success stays false, and this send fails without a retry.
            synchronized (LibManager.instance.m_AuthSyncLock) {
                if (!AuthAsync.m_AuthInProgress) {
                    AuthAsync.m_AuthInProgress = true;
                    startAuth = true;
                }
            }

            boolean success = false;
            if (startAuth) {
                success = LibManager.instance.m_AuthenticationManager.authenticate();
                synchronized (LibManager.instance.m_AuthSyncLock) {
                    // Cleared whatever authenticate returned, so a later send can try again.
                    AuthAsync.m_AuthInProgress = false;
                }
            }

            if (!success) {
                return false;
            }

            // The endpoint is read again after authenticating and checked for null again.
            endpoint = LibManager.instance.m_AuthenticationManager.getBigDataEndpoint();
            if (endpoint == null) {
                return false;
            }

            result = LibManager.instance.m_RestApi.Send(endpoint, RestApi.RestMethod.POST, parameters, bodyData);

            emptyResponse = result.equals("");
        } catch (Exception ex) {
            // Any exception, including from getBytes or Send, counts as a failed send.
            return false;
        }

        return !emptyResponse;
    }
}
