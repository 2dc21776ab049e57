/*
 * Checks NativePlugin's answers by calling execute as the page would, through the plugin Cordova
 * built in a Robolectric-started MainActivity. Each test gets a fresh activity from PortalExample
 * with known IDs. The call helper passes the arguments as a JSON array. Expected values are
 * rebuilt from the same inputs, with hex redoing the digests and header redoing the header JSON.
 * Actions that only touch the UI give no callback, so their effect is read back from the activity.
 */
package com.torbera.DellSecureWorks.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job of NativePlugin, called as the web layer does through the plugin that Cordova created. */
@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {

    /**
     * The plugin hashes one of these into the mobile UID: the telephony ID, unless it is empty.
     */
    private static final String ANDROID_ID = "9774d56d682e549c";
    private static final String IMEI = "356938035643809";
    /**
     * Header JSON without its closing brace, so appHeader closes it directly and header() first
     * appends the resource URL and device token.
     */
    private static final String HEADER =
            "{\"Content-Type\":\"application/xml\",\"Key\":\"com.selnenia.secureworks.mobileportal\",\"Accept-Encoding\":\"gzip\"";
    private static final String TICKETS = "https://portal.test/api/tickets";
    private static final String LOCATIONS = "https://portal.test/prov/client-locations";

    private MainActivity activity;
    private CordovaPlugin plugin;

    @Before
    public void startApp() {
        activity = PortalExample.start(ANDROID_ID, IMEI);
        plugin = PortalExample.plugin(activity);
    }

    /**
     * Requires execute to claim the action and returns null when it sent no callback; otherwise it
     * asserts OK and returns the message. A JSONException from a missing argument propagates to
     * the caller.
     */
    private String call(String action, Object... args) throws JSONException {
        PortalExample.Reply reply = new PortalExample.Reply();
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), reply));
        if (reply.result == null) {
            return null;
        }
        assertEquals(PluginResult.Status.OK.ordinal(), reply.result.getStatus());
        return reply.result.getStrMessage();
    }

    private static String hex(String algorithm, String text) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zero bytes, so the width is forced to two hex digits per byte:
        // a 32-byte SHA-256 digest uses %064x.
        return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
    }

    private static String header(String resourceUrl) {
        // Always token-1, so every header test passes that same token first.
        return HEADER + ",\"resourceURL\":\"" + resourceUrl + "\",\"deviceToken\":\"token-1\"}";
    }

    @Test
    public void appHeader() throws Exception {
        assertEquals(HEADER + "}", call("getAppHeader"));
    }

    @Test
    public void deviceIdHashesTheTelephonyId() throws Exception {
        assertEquals("<input><mobileUID>" + hex("SHA-256", IMEI) + "</mobileUID></input>", call("getDeviceId"));
    }

    @Test
    public void registrationBody() throws Exception {
        // The passcode is hashed with SHA-512 and the UID with SHA-256. Argument order is email,
        // logical name, passcode.
        assertEquals("<mobile-credential><mobile-uid>" + hex("SHA-256", IMEI) + "</mobile-uid><email>ann@portal.test</email>"
                        + "<passcode>" + hex("SHA-512", "1234") + "</passcode><logical-name>Pixel 8</logical-name></mobile-credential>",
                call("getXmlDataForRegistration", "ann@portal.test", "Pixel 8", "1234"));
    }

    @Test
    public void loginHeader() throws Exception {
        assertEquals(HEADER + ",\"Authorization\":\"" + hex("SHA-256", IMEI) + ":" + hex("SHA-512", "1234") + "\"}",
                call("getLoginHeader", "1234"));
    }

    @Test
    public void ticketList() throws Exception {
        // The tickets base gets -query-full-text?detail=full appended to its path.
        assertEquals(header("https://portal.test/api/tickets-query-full-text?detail=full"),
                call("getTicketsHeader", "token-1", TICKETS));
        String query = call("getXmlDataForTickets");
        // Only both ends are fixed: a constant range from 1970 to 2099 and a limit of 100.
        assertTrue(query.startsWith("<ticket-query><created-timestamp-start>1970-01-01</created-timestamp-start>"
                + "<created-timestamp-end>2099-01-01</created-timestamp-end>"));
        assertTrue(query.endsWith("<limit>100</limit></ticket-query>"));
    }

    @Test
    public void findTicketsWithoutNumberOrStatus() throws Exception {
        // An empty number and the status select mean no filter: number ge 0, all six statuses, and
        // T24:00 on the end date so the whole last day counts.
        assertEquals("<ticket-query><created-timestamp-start>2026-12-01T00:00:00.0000Z</created-timestamp-start>"
                        + "<created-timestamp-end>2026-12-15T24:00:00.0000Z</created-timestamp-end>"
                        + "<ticket-number operation=\"ge\">0</ticket-number><statuses><status>Pending</status><status>New</status>"
                        + "<status>Active</status><status>Closed</status><status>Queued</status><status>Resolved</status></statuses>"
                        + "<field-sort-orders><field-sort-order field-name=\"created_timestamp\" order=\"DESC\"/></field-sort-orders>"
                        + "<limit>100</limit></ticket-query>",
                call("getXmlDataForFindTicket", "", "2026-12-01", "2026-12-15", "select"));
    }

    @Test
    public void ticketWorklogs() throws Exception {
        // The ID becomes a path segment before ?worklogs=true, and argument order is token, ID,
        // base.
        assertEquals(header("https://portal.test/api/tickets/42?worklogs=true"),
                call("getTicketWorklogHeader", "token-1", "42", TICKETS));
    }

    @Test
    public void addWorklog() throws Exception {
        // Here the base comes before the ID, and false picks the plain worklogs endpoint and body.
        assertEquals(header("https://portal.test/api/tickets/42/worklogs"),
                call("getAddWorklogHeader", "token-1", TICKETS, "42", false));
        assertEquals("<worklog><content>Rebooted</content></worklog>", call("getXmlDataForAddWorklog", "Rebooted", false));
    }

    @Test
    public void createTicketLookUps() throws Exception {
        assertEquals(header(LOCATIONS), call("getAllClientLocationsHeader", "token-1", LOCATIONS));
        assertEquals(header(LOCATIONS + "/3"), call("getClientLocationHeader", "token-1", LOCATIONS + "/3"));
        assertEquals(header("https://portal.test/prov/devices?client-href=/prov/clients/7&status=ACTIVE"),
                call("getAllDevicesHeader", "token-1", LOCATIONS, "/prov/clients/7"));
        // Needs two bases: TICKETS gives the request-types URL and LOCATIONS the host that makes
        // the device path a full href.
        assertEquals(header("https://portal.test/api/request-types?device-href=https://portal.test/prov/devices/9"),
                call("getAllRequestTypesHeader", "token-1", TICKETS, LOCATIONS, "/prov/devices/9"));
    }

    @Test
    public void createTicket() throws Exception {
        assertEquals(header("https://portal.test/api/service-requests"),
                call("getCreateTicketHeader", "token-1", TICKETS));
        // Each relative href is made absolute with the host of the locations base, and the other
        // arguments become element text.
        assertEquals("<service-request><client-ref href=\"https://portal.test/prov/clients/7\"/>"
                        + "<client-location-ref href=\"https://portal.test/prov/client-locations/3\"/>"
                        + "<request-type>Incident</request-type><title>Disk full</title><detail>On /var</detail>"
                        + "<device-ref href=\"https://portal.test/prov/devices/9\"/></service-request>",
                call("getXmlDataForCreateTicket", LOCATIONS, "/prov/clients/7", "/prov/client-locations/3",
                        "Incident", "Disk full", "On /var", "/prov/devices/9"));
    }

    @Test
    public void contactAndEmailLookUps() throws Exception {
        // The client is passed as a full URL, but only its path reaches the client-href query.
        assertEquals(header("https://portal.test/prov/contacts?client-href=/prov/clients/42"),
                call("getSelectContactHeader", "token-1", "https://portal.test/prov/clients", "https://portal.test/prov/clients/42"));
        // The contact path goes onto the host of the contacts base, not after that base's own
        // path.
        assertEquals(header("https://portal.test/prov/contacts/5"),
                call("getSelectEmailHeader", "token-1", "https://portal.test/prov/contacts", "/prov/contacts/5"));
    }

    @Test
    public void changePasscode() throws Exception {
        assertEquals(header("https://portal.test/prov/devices/9/passcode"),
                call("getChangePasscodeHeader", "token-1", "https://portal.test/prov/devices/9"));
        assertEquals("<passcode-update><oldpasscode>" + hex("SHA-512", "1111") + "</oldpasscode><newpasscode>"
                + hex("SHA-512", "2222") + "</newpasscode></passcode-update>", call("getXmlDataForChangePasscode", "1111", "2222"));
    }

    @Test
    public void hideKeyboard() throws Exception {
        // start() focused the web view and showed the keyboard, which makes the hide observable.
        assertTrue(PortalExample.keyboardShown(activity));
        assertNull(call("hideKeyboard"));
        assertFalse(PortalExample.keyboardShown(activity));
    }

    @Test
    public void hideKeyboardWithNoFocusedView() throws Exception {
        // With nothing focused, the keyboard must still close and the call must not fail.
        shadowOf(activity).setCurrentFocus(null);
        assertNull(call("hideKeyboard"));
        assertFalse(PortalExample.keyboardShown(activity));
    }

    @Test
    public void resetOrientation() throws Exception {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertNull(call("resetOrientation"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void deviceIdFallsBackToAndroidId() throws Exception {
        // An empty telephony ID makes both the device ID body and the login Authorization use the
        // Android ID digest.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("");
        assertEquals("<input><mobileUID>" + hex("SHA-256", ANDROID_ID) + "</mobileUID></input>", call("getDeviceId"));
        assertTrue(call("getLoginHeader", "1234").contains("\"Authorization\":\"" + hex("SHA-256", ANDROID_ID) + ":"));
    }

    @Test
    public void findTicketsByNumberAndStatus() throws Exception {
        // The end timestamp embeds the current local time to the minute, so both the minute before
        // and the minute after the call are accepted, covering a rollover.
        SimpleDateFormat minute = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String before = minute.format(new Date());
        // With a number, the given end date is replaced by 2099-01-01, the number is matched
        // exactly and only that status is listed.
        String byNumber = call("getXmlDataForFindTicket", "123", "2026-12-01", "2026-12-15", "Active");
        String expected = "<created-timestamp-end>2099-01-01T%s:00.0000Z</created-timestamp-end>"
                + "<ticket-number>123</ticket-number><statuses><status>Active</status></statuses>";
        assertTrue(byNumber, byNumber.contains(String.format(expected, before))
                || byNumber.contains(String.format(expected, minute.format(new Date()))));
        // The text null counts as no number and SELECT matches regardless of case, so both fall
        // back to the unfiltered query.
        String noNumber = call("getXmlDataForFindTicket", "null", "2026-12-01", "2026-12-15", "SELECT");
        assertTrue(noNumber.contains("2026-12-15T24:00:00.0000Z</created-timestamp-end><ticket-number operation=\"ge\">0</ticket-number>"));
        assertTrue(noNumber.contains("<status>Resolved</status>"));
    }

    @Test
    public void assignToSocChoosesEndpointAndBody() throws Exception {
        // true switches the same header action to the assign-to-soc endpoint, and the body to a
        // client-viewable assign-ticket element.
        assertEquals(header("https://portal.test/api/tickets/42/assign-to-soc"),
                call("getAddWorklogHeader", "token-1", TICKETS, "42", true));
        assertEquals("<assign-ticket><worklog-content>Please check</worklog-content><client-viewable>true</client-viewable></assign-ticket>",
                call("getXmlDataForAddWorklog", "Please check", true));
    }

    @Test
    public void userTextIsEscapedForXml() throws Exception {
        // Less-than, greater-than, ampersand and double quote in user text become entities.
        assertEquals("<worklog><content>&lt;b&gt; &amp; &quot;x&quot;</content></worklog>",
                call("getXmlDataForAddWorklog", "<b> & \"x\"", false));
        // Escaping also covers hrefs built from arguments, so an ampersand in a query string is
        // encoded.
        assertTrue(call("getXmlDataForCreateTicket", LOCATIONS, "/c?a=1&b=2", "/l", "R", "T", "D", "/d")
                .contains("<client-ref href=\"https://portal.test/c?a=1&amp;b=2\"/>"));
    }

    @Test
    public void passcodeDashesAreDroppedBeforeHashing() throws Exception {
        // Dashes are removed before hashing: 12-34 hashes as 1234 and 5-6-78 as 5678.
        assertEquals("<passcode-update><oldpasscode>" + hex("SHA-512", "1234") + "</oldpasscode><newpasscode>"
                + hex("SHA-512", "5678") + "</newpasscode></passcode-update>", call("getXmlDataForChangePasscode", "12-34", "5-6-78"));
    }

    @Test
    public void missingArgumentThrowsJsonException() {
        // Too few arguments make the JSONArray reads throw, and execute lets the exception out
        // instead of sending an error result.
        assertThrows(JSONException.class, () -> call("getLoginHeader"));
        assertThrows(JSONException.class, () -> call("getAddWorklogHeader", "token-1", TICKETS, "42"));
    }

    @Test
    public void unknownActionIsLeftToCordova() throws Exception {
        // Returning false lets Cordova's PluginManager answer with an invalid action error.
        assertFalse(plugin.execute("getSomethingElse", new JSONArray(), new PortalExample.Reply()));
    }
}
