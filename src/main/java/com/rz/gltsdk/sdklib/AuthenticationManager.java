/*
 * Keeps per-install authentication and attribution state in the "authentication" SharedPreferences
 * file, with an in-memory AuthData copy. initialize() must run first: on first launch it seeds the
 * keys, including a player ID from GenerateID, and then it loads them. Each setter commits its key
 * synchronously before it updates the cached field. authenticate() consumes the referrer once,
 * asks the token URL for an event endpoint with the stored game ID and API key, and posts a
 * one-time NEW_USER event there. GenerateID uses the static generator that the constructor seeds,
 * so an instance must exist first.
 */
package com.rz.gltsdk.sdklib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public class AuthenticationManager {
    // The Java system property gltsdk.url, when set, replaces the token URL.
    private String m_RzUrl = System.getProperty("gltsdk.url", "https://devapi.sdk-backend.example/gtoken");
    private String m_RzUrlAttribution = "https://devapi.sdk-backend.example/attribution/result";

    private String m_NewUserPayload;
    private String m_Response;

    /**
     * Static so GenerateID can use it without an instance; each constructor call reseeds this one
     * shared generator.
     */
    public static Random m_Rand;

    /**
     * Event endpoint from the last successful authenticate(). It is null before that and after a
     * "deactivate" reply, and sendNewUser sends nothing while it is null.
     */
    private String m_BigDataEndpoint = null;
    /**
     * Set true only by a "deactivate" reply; nothing in this class sets it back.
     */
    public boolean m_ServerConnectionDeactivated = false;

    /**
     * In-memory copy of the authentication preferences, loaded by initialize() and kept in step by
     * the setters.
     */
    class AuthData {
        public boolean m_NewUserDone = false;
        public boolean m_FirstSessionDone = false;
        public boolean m_ReferrerHandled = false;
        public boolean m_ReferrerReceived = false;
        public boolean m_PlayerTracked = false;
        public String m_PlayerId = "";
        public String m_GameId = "";
        public String m_NewGameId = "";
        public String m_ApiKey = "";
        public String m_DeviceId = "";
        public String m_AttributionState = "";
        public String m_SourceGameName = "";
        public String m_SourcePlatform = "";
        public String m_RoundCampaignName = "";
        public String m_AdType = "";
        /**
         * Filled only by setNewGameID. initialize() loads the stored _new_game_id into m_NewGameId
         * instead, so this field stays empty after a restart.
         */
        public String m_SourceGameID = "";
        public String m_AdNetwork = "";
    }

    private AuthData m_AuthData;

    /**
     * Held only in memory, so each new instance starts false until authenticate() gets a URI.
     */
    private boolean m_AuthDone = false;

    public boolean isAuthDone() { return m_AuthDone; }
    public void setAuthDone() { m_AuthDone = true; }
    /**
     * These getters read AuthData, which exists only after initialize(); before that they throw
     * NullPointerException.
     */
    public boolean isFirstSessionDone() { return m_AuthData.m_FirstSessionDone; }
    public boolean isNewUserDone() { return m_AuthData.m_NewUserDone; }
    public boolean isPlayerTracked() { return m_AuthData.m_PlayerTracked; }
    public boolean isReferrerHandled() { return m_AuthData.m_ReferrerHandled; }
    public boolean isReferrerReceived() { return m_AuthData.m_ReferrerReceived; }

    public String getPlayerId() { return m_AuthData.m_PlayerId; }
    public String getGameId() { return m_AuthData.m_GameId; }
    public String getApiKey() { return m_AuthData.m_ApiKey; }
    public String getDeviceId() { return m_AuthData.m_DeviceId; }
    public String getSourceGameName() { return m_AuthData.m_SourceGameName; }
    public String getSourcePlatform() { return m_AuthData.m_SourcePlatform; }
    public String getRoundCampaignName() { return m_AuthData.m_RoundCampaignName; }
    public String getAdType() { return m_AuthData.m_AdType; }
    public String getAttribution() { return m_AuthData.m_AttributionState; }

    /**
     * Needs LibManager.m_GameAppContext set and must run before any AuthData access. A missing
     * _first_session_done marks an unseeded file, and only then are apiKey and gameId stored. On
     * later launches both arguments are ignored in favour of the stored values.
     */
    public void initialize(String apiKey, String gameId) {
        m_AuthData = new AuthData();

        SharedPreferences authenticationPref = LibManager.m_GameAppContext.getSharedPreferences("authentication", Context.MODE_PRIVATE);
        // _first_session_done is committed first, so it marks the file as seeded; every key below
        // gets its own synchronous commit.
        if (authenticationPref.contains("_first_session_done") == false) {
            authenticationPref.edit().putBoolean("_first_session_done", false).commit();
            authenticationPref.edit().putBoolean("_new_user_done", false).commit();
            authenticationPref.edit().putBoolean("_referrer_handled", false).commit();
            authenticationPref.edit().putBoolean("_referrer_received", false).commit();
            authenticationPref.edit().putBoolean("_player_tracked", false).commit();
            authenticationPref.edit().putString("_player_id", GenerateID()).commit();
            authenticationPref.edit().putString("_api_key", apiKey).commit();
            authenticationPref.edit().putString("_game_id", gameId).commit();
            authenticationPref.edit().putString("_new_game_id", "").commit();
            authenticationPref.edit().putString("_device_id", "").commit();
            authenticationPref.edit().putString("_attribution_state", "UNKNOWN").commit();
            authenticationPref.edit().putString("_source_game_name", "").commit();
            authenticationPref.edit().putString("_source_platform", "").commit();
            authenticationPref.edit().putString("_round_campaign_name", "").commit();
            authenticationPref.edit().putString("_ad_type", "").commit();
        }

        m_AuthData.m_FirstSessionDone = authenticationPref.getBoolean("_first_session_done", false);
        m_AuthData.m_NewUserDone = authenticationPref.getBoolean("_new_user_done", false);
        m_AuthData.m_ReferrerHandled = authenticationPref.getBoolean("_referrer_handled", false);
        m_AuthData.m_ReferrerReceived = authenticationPref.getBoolean("_referrer_received", false);
        m_AuthData.m_PlayerTracked = authenticationPref.getBoolean("_player_tracked", false);
        m_AuthData.m_PlayerId = authenticationPref.getString("_player_id", "");
        m_AuthData.m_ApiKey = authenticationPref.getString("_api_key", "");
        m_AuthData.m_GameId = authenticationPref.getString("_game_id", "");
        m_AuthData.m_NewGameId = authenticationPref.getString("_new_game_id", "");
        m_AuthData.m_DeviceId = authenticationPref.getString("_device_id", "");
        m_AuthData.m_AttributionState = authenticationPref.getString("_attribution_state", "UNKNOWN");
        m_AuthData.m_SourceGameName = authenticationPref.getString("_source_game_name", "");
        m_AuthData.m_SourcePlatform = authenticationPref.getString("_source_platform", "");
        m_AuthData.m_RoundCampaignName = authenticationPref.getString("_round_campaign_name", "");
        m_AuthData.m_AdType = authenticationPref.getString("_ad_type", "");
    }

    public String getBigDataEndpoint() {
        return m_BigDataEndpoint;
    }

    public AuthenticationManager() {
        m_Rand = new Random();
        m_Rand.setSeed(Math.abs(System.nanoTime()));
    }

    /**
     * Joins the last 10 hex digits of the current epoch milliseconds with a random hex part.
     * |nextLong()|/137 is at most about 6.73e16, and adding 2^52 puts the sum between 16^13 and
     * 16^14, so that part is normally 14 digits. Only for Long.MIN_VALUE, where Math.abs stays
     * negative, does it become 16 digits. The substring needs a clock reading of at least 16^9 ms.
     */
    public static String GenerateID() {
        Date now = new Date();
        String nowDateHex = Long.toHexString(now.getTime());
        String sub = nowDateHex.substring(nowDateHex.length() - 10);
        String rand = Long.toHexString(4503599627370496L + Math.abs(m_Rand.nextLong()) / 137);
        return (sub + rand).toLowerCase();
    }

    /**
     * Each setter commits its key synchronously and then updates the cached field, so preferences
     * and memory agree once it returns.
     */
    public void setAttributionState(String attributionState) {
        LibManager.m_GameAppContext.getSharedPreferences("authentication", Context.MODE_PRIVATE).edit().putString("_attribution_state", attributionState).commit();
        m_AuthData.m_AttributionState=  attributionState;
    }

    public void setNewGameID(String newGameID) {
        LibManager.m_GameAppContext.getSharedPreferences("authentication", Context.MODE_PRIVATE).edit().putString("_new_game_id", newGameID).commit();
        m_AuthData.m_SourceGameID=newGameID;
    }

    public void setAdNetwork(String adNetwork) {
        LibManager.m_GameAppContext.getSharedPreferences("authentication", Context.MODE_PRIVATE).edit().putString("_ad_network", adNetwork).commit();
        m_AuthData.m_AdNetwork=adNetwork;
    }

    public void setSourceGameName(String sourceGameName) {
        LibManager.m_GameAppContext.getSharedPreferences("authentication", Context.MODE_PRIVATE).edit().putString("_source_game_name", sourceGameName).commit();
        m_AuthData.m_SourceGameName=sourceGameName;
    }
    public void setSourcePlatform(String sourcePlatform) {
        LibManager.m_GameAppContext.getSharedPreferences("authentication", Context.MODE_PRIVATE).edit().putString("_source_platform", sourcePlatform).commit();
        m_AuthData.m_SourcePlatform=sourcePlatform;
    }
    public void setRoundCampaignName(String roundCampaignName) {
        LibManager.m_GameAppContext.getSharedPreferences("authentication", Context.MODE_PRIVATE).edit().putString("_round_campaign_name", roundCampaignName).commit();
        m_AuthData.m_RoundCampaignName=roundCampaignName;
    }
    public void setAdType(String adType) {
        LibManager.m_GameAppContext.getSharedPreferences("authentication", Context.MODE_PRIVATE).edit().putString("_ad_type", adType).commit();
        m_AuthData.m_AdType=adType;
    }
    /**
     * These flag setters only ever set true; no method here clears a flag.
     */
    public void setPlayerTracked() {
        LibManager.m_GameAppContext.getSharedPreferences("authentication", Context.MODE_PRIVATE).edit().putBoolean("_player_tracked", true).commit();
        m_AuthData.m_PlayerTracked = true;
    }
    public void setReferrerHandled() {
        LibManager.m_GameAppContext.getSharedPreferences("authentication", Context.MODE_PRIVATE).edit().putBoolean("_referrer_handled", true).commit();
        m_AuthData.m_ReferrerHandled = true;
    }
    public void setReferrerReceived() {
        LibManager.m_GameAppContext.getSharedPreferences("authentication", Context.MODE_PRIVATE).edit().putBoolean("_referrer_received", true).commit();
        m_AuthData.m_ReferrerReceived = true;
    }
    public void setFirstSessionDone() {
        LibManager.m_GameAppContext.getSharedPreferences("authentication", Context.MODE_PRIVATE).edit().putBoolean("_first_session_done", true).commit();
        m_AuthData.m_FirstSessionDone = true;
    }
    public void setNewUserDone() {
        LibManager.m_GameAppContext.getSharedPreferences("authentication", Context.MODE_PRIVATE).edit().putBoolean("_new_user_done", true).commit();
        m_AuthData.m_NewUserDone = true;
    }

    /**
     * Blocks on the network and on preference commits, so AuthAsync runs it off the main thread.
     * Returns true only once a URI is stored. Any exception, such as a network error, a non-JSON
     * body or a missing key, is caught and gives false.
     */
    public Boolean authenticate() {
        try {

            // setReferrerData marks the referrer handled before reading it, so it runs at most
            // once per install even if parsing fails.
            if (isReferrerHandled() == false)
                setReferrerData();

            String[] parameters = new String[]{
                    "version", "v1",
                    "gameID", m_AuthData.m_GameId,
                    "APIkey", m_AuthData.m_ApiKey
            };

            String response = LibManager.instance.m_RestApi.Send(m_RzUrl, RestApi.RestMethod.GET, parameters, "");
            Log.d("LibManager", "authenticate() response: " + response);
            // A literal "deactivate" body turns the server connection off: the flag is set, the
            // endpoint is cleared, and false is returned without touching m_AuthDone.
            if (response.equals("deactivate")) {
                m_ServerConnectionDeactivated = true;
                m_BigDataEndpoint = null;
                return false;
            }

            // Expects {"response":{"URI":...}}; a body that is not JSON or lacks either key throws
            // into the catch below.
            JSONObject json = new JSONObject(response).getJSONObject("response");

            String sUri = json.getString("URI");
            if (sUri == null) {
                m_BigDataEndpoint = null;
                return false;
            }

            Log.d("LibManager", "authenticate() response OK: " + sUri);

            // The endpoint must be stored before sendNewUser, which posts to it and returns false
            // while it is null.
            m_BigDataEndpoint = sUri;
            setAuthDone();

            // NEW_USER goes out once per install. Its result does not change the return value, and
            // an unsent user is tried again on the next successful authenticate().
            if (m_AuthData.m_NewUserDone == false)
                sendNewUser();

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Marks the referrer handled first, then stores and parses it. Exactly six fields are saved
     * one by one, then the received flag is set and attribution becomes OK. A null result or any
     * other count only sets attribution to NOK.
     */
    private void setReferrerData() {
        setReferrerHandled();
        LibManager.instance.m_ReferrerReceiver.storeReferrer();

        String[] parsedReferrer = LibManager.instance.m_ReferrerReceiver.getParsedReferrer();

        // referrer fields: new game id, source game name, source platform, campaign name, ad type, ad network
        if (parsedReferrer == null || parsedReferrer.length != 6)
            setAttributionState("NOK");
        else  {
            setNewGameID(parsedReferrer[0]);
            setSourceGameName(parsedReferrer[1]);
            setSourcePlatform(parsedReferrer[2]);
            setRoundCampaignName(parsedReferrer[3]);
            setAdType(parsedReferrer[4]);
            setAdNetwork(parsedReferrer[5]);
            setReferrerReceived();
            setAttributionState("OK");
        }
    }

    /**
     * Wraps the NEW_USER JSON in Base64 as the data of a single message and POSTs it to the event
     * endpoint. Only a non-empty reply marks the user done. An empty reply, a null endpoint or any
     * exception returns false, and the send is tried again later.
     */
    public Boolean sendNewUser() {
        try {
            LibManager.instance.m_EventManager.SetEventPayload();
            SetNewUserPayload();
            // NO_WRAP keeps the Base64 text free of line breaks so it can sit inside the JSON
            // string.
            String object = "{ \"messages\":[{\"data\":\"" + Base64.encodeToString(m_NewUserPayload.getBytes("UTF-8"), Base64.NO_WRAP) + "\"}]}";

            if (m_BigDataEndpoint == null)
                return false;

            String[] parameters = new String[] { };
            String response = LibManager.instance.m_RestApi.Send(m_BigDataEndpoint, RestApi.RestMethod.POST, parameters, object);

            if (response.equals(""))
                return false;

            setNewUserDone();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Builds the flat NEW_USER record by string concatenation. insertId is the player ID,
     * event_label the campaign name, generated_at the current epoch milliseconds and device_type
     * Build.DEVICE.
     */
    private void SetNewUserPayload()
    {
        m_NewUserPayload = "{ \"insertId\":\"" + m_AuthData.m_PlayerId + "\", \"event_label\":\"" +
                m_AuthData.m_RoundCampaignName + "\", \"event_name\":\"" +
                "NEW_USER" + "\", \"generated_at\":\"" +
                Long.toString((new Date()).getTime()) + "\", \"device_os\":\"" +
                "android" + "\", \"device_os_version\":\"" +
                Build.VERSION.RELEASE + "\", \"device_type\":\"" +
                Build.DEVICE + "\", \"game_id\":\"" +
                m_AuthData.m_GameId + "\", \"device_id\":\"" +
                m_AuthData.m_DeviceId + "\", \"source\":\"" +
                m_AuthData.m_SourceGameName + "\", \"source_ad_type\":\"" +
                m_AuthData.m_AdType + "\", \"source_platform\":\"" +
                m_AuthData.m_SourcePlatform + "\" }";
    }
}
