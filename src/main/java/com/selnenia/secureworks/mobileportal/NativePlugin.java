/*
 * Cordova plugin that answers calls from the web layer by building HTTP header sets as JSON
 * strings and XML request bodies for a remote REST service, plus two small screen helpers. execute
 * matches the action name and reads positional arguments from the JSONArray, then hands them to
 * one builder, which returns its result as a string through callback.success. Most header builders
 * take a URL supplied by the caller, cut one or two trailing path segments off it, and append a
 * fixed endpoint path. Device identity is a SHA-256 hex digest of the telephony device id or
 * ANDROID_ID, and passcodes are sent as SHA-512 hex digests. No mutable state is shared between
 * calls, so the builders can be called in any order.
 */
package com.selnenia.secureworks.mobileportal;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only constant action names; each result depends only on the call's arguments, the device
 * identifiers and, for ticket searches, the current clock.
 */
public class NativePlugin extends CordovaPlugin {

    /**
     * Action names the web layer passes as the first argument of its exec call; each constant
     * matches exactly one branch in execute.
     */
    private final String ACTION_GET_APP_HEADER = "getAppHeader";
    private final String ACTION_GET_XML_DATA_FOR_REGISTRATION = "getXmlDataForRegistration";
    private final String ACTION_GET_DEVICE_ID = "getDeviceId";
    private final String ACTION_GET_LOGIN_HEADER ="getLoginHeader";
    private final String ACTION_GET_TICKETS_HEADER ="getTicketsHeader";
    private final String ACTION_GET_ALL_CLIENT_LOCATIONS_HEADER = "getAllClientLocationsHeader";
    private final String ACTION_GET_ALL_DEVICES_HEADER = "getAllDevicesHeader";
    private final String ACTION_GET_ALL_REQUEST_TYPES_HEADER = "getAllRequestTypesHeader";
    private final String ACTION_GET_XML_DATA_FOR_TICKETS = "getXmlDataForTickets";
    private final String ACTION_GET_HEADER_FOR_CREATE_TICKET = "getCreateTicketHeader";
    private final String ACTION_GET_XML_DATA_FOR_CREATE_TICKET = "getXmlDataForCreateTicket";
    private final String ACTION_GET_HEADER_FOR_SELECT_CONTACT = "getSelectContactHeader";
    private final String ACTION_GET_TICKET_WORKLOG_HEADER = "getTicketWorklogHeader";
    private final String ACTION_GET_CLIENT_LOCATION_HEADER = "getClientLocationHeader";
    private final String ACTION_GET_XML_DATA_FOR_FIND_TICKETS = "getXmlDataForFindTicket";
    private final String ACTION_GET_HEADER_FOR_ADD_WORKLOG = "getAddWorklogHeader";
    private final String ACTION_GET_XML_DATA_FOR_ADD_WORKLOG = "getXmlDataForAddWorklog";
    private final String ACTION_GET_CHANGE_PASSCODE_HEADER = "getChangePasscodeHeader";
    private final String ACTION_GET_XML_DATA_FOR_CHANGE_PASSCODE = "getXmlDataForChangePasscode";
    private final String ACTION_GET_SELECT_EMAIL_HEADER = "getSelectEmailHeader";
    /**
     * These two actions change the screen instead of building request data, and they never send a
     * result back through the callback.
     */
    private final String HIDE_KEYBOARD = "hideKeyboard";
    private final String RESET_ORIENTATION = "resetOrientation";

    /**
     * Dispatches by exact, case-sensitive string comparison. Arguments are read by position, so
     * the JavaScript caller must pass them in the order each branch reads them. A missing index or
     * a wrong type makes getString or getBoolean throw JSONException, which leaves this method
     * before any callback is invoked.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals(ACTION_GET_APP_HEADER)) {

            getAppHeader(callbackContext);
        } else if (action.equals(ACTION_GET_DEVICE_ID)) {

            getDeviceId(callbackContext);
        } else if (action.equals(ACTION_GET_XML_DATA_FOR_REGISTRATION)) {

            // Registration arguments are, in order, email, device name and plain passcode; only
            // the passcode is hashed, and the other two are XML-escaped.
            String email = args.getString(0);
            String deviceName = args.getString(1);
            String password = args.getString(2);

            getXmlDataForRegistration(email, deviceName, password, callbackContext);
        } else if (action.equals(ACTION_GET_LOGIN_HEADER)) {

            getLoginHeader(args.getString(0), callbackContext);
        } else if (action.equals(ACTION_GET_TICKETS_HEADER)) {

            getTicketsHeader(args.getString(0), args.getString(1), callbackContext);
        } else if (action.equals(ACTION_GET_XML_DATA_FOR_TICKETS)) {

            getXmlDataForTickets(callbackContext);
        } else if (action.equals(ACTION_GET_ALL_CLIENT_LOCATIONS_HEADER)) {

            getAllClientLocationsHeader(args.getString(0), args.getString(1), callbackContext);
        } else if (action.equals(ACTION_GET_ALL_DEVICES_HEADER)) {

            getAllDevicesHeader(args.getString(0), args.getString(1), args.getString(2), callbackContext);
        } else if (action.equals(ACTION_GET_ALL_REQUEST_TYPES_HEADER)) {

            getAllRequestTypesHeader(args.getString(0), args.getString(1), args.getString(2), args.getString(3), callbackContext);
        } else if (action.equals(ACTION_GET_HEADER_FOR_CREATE_TICKET)) {

            getCreateTicketHeader(args.getString(0), args.getString(1), callbackContext);
        } else if (action.equals(ACTION_GET_XML_DATA_FOR_CREATE_TICKET)) {

            // Seven arguments in this order: all-client-locations URL, client href,
            // client-location ref, request type, title, detail and device ref.
            getXmlDataForCreateTicket(args.getString(0), args.getString(1), args.getString(2), args.getString(3), args.getString(4), args.getString(5), args.getString(6), callbackContext);
        } else if (action.equals(ACTION_GET_HEADER_FOR_SELECT_CONTACT)) {

            getSelectContactHeader(args.getString(0), args.getString(1), args.getString(2), callbackContext);
        } else if (action.equals(ACTION_GET_TICKET_WORKLOG_HEADER)) {

            getTicketWorklogHeader(args.getString(0), args.getString(1), args.getString(2), callbackContext);
        } else if (action.equals(ACTION_GET_CLIENT_LOCATION_HEADER)) {

            getClientLocationHeader(args.getString(0), args.getString(1), callbackContext);
        } else if (action.equals(ACTION_GET_XML_DATA_FOR_FIND_TICKETS)) {

            getXmlDataForFindTickets(args.getString(0), args.getString(1), args.getString(2), args.getString(3), callbackContext);
        } else if (action.equals(ACTION_GET_HEADER_FOR_ADD_WORKLOG)) {

            // The fourth argument must be a JSON boolean; it chooses between the assign-to-SOC
            // endpoint and the plain worklog endpoint.
            getAddWorklogHeader(args.getString(0), args.getString(1), args.getString(2), args.getBoolean(3), callbackContext);
        } else if (action.equals(ACTION_GET_XML_DATA_FOR_ADD_WORKLOG)) {

            getXmlDataForAddWorklog(args.getString(0), args.getBoolean(1), callbackContext);
        } else if (action.equals(ACTION_GET_CHANGE_PASSCODE_HEADER)) {

            getChangePasscodeHeader(args.getString(0), args.getString(1), callbackContext);
        } else if (action.equals(ACTION_GET_XML_DATA_FOR_CHANGE_PASSCODE)) {

            getXmlDataForChangePasscode(args.getString(0), args.getString(1), callbackContext);
        } else if (action.equals(ACTION_GET_SELECT_EMAIL_HEADER)) {

            getSelectEmailHeader(args.getString(0), args.getString(1), args.getString(2), callbackContext);
        } else if(action.equals(HIDE_KEYBOARD)) {

            // No callback result is sent for this action or for resetOrientation below, although
            // true is still returned.
            hideKeyboard();
        }
        else if(action.equals(RESET_ORIENTATION)) {

          resetOrientation();
        } else {
            // false makes Cordova answer the caller with an invalid-action error.
            return false;
        }
        // Returning true tells Cordova the action was recognised; the result itself, if any, has
        // already gone through the callback.
        return true;
    }

    /**
     * Base header with no credentials or resource URL. The same three fixed fields (Content-Type,
     * Key and Accept-Encoding) begin every header builder below, so a change to them must be
     * repeated in each method.
     */
    public void getAppHeader(CallbackContext callback) {
        JSONObject header = new JSONObject();
        try {
            header.put("Content-Type", "application/xml");
            header.put("Key", "com.selnenia.secureworks.mobileportal");
            header.put("Accept-Encoding", "gzip");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // JSONObject escapes '/' as '\/'; turn those back into plain '/'
        callback.success(header.toString().replaceAll("\\\\/", "/"));
    }

    /**
     * Sends the device id already wrapped as an XML body, unlike the no-argument getDeviceId
     * below, which returns only the hex digest.
     */
    public void getDeviceId(CallbackContext callback) {
        TelephonyManager tMan = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String uuid = tMan.getDeviceId();

        // The telephony id can be null or empty, for example on devices without a phone radio, so
        // the per-device ANDROID_ID setting is hashed instead.
        if (TextUtils.isEmpty(uuid)) {
            uuid = Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        }



        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            callback.error(e.getMessage());
            e.printStackTrace();
        }
        md.update(uuid.getBytes());
        byte[] byteData = md.digest();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {
            // Turns each byte into exactly two lowercase hex digits: masking with 0xff gives
            // 0..255, adding 0x100 forces three digits, and substring(1) drops the leading 1. Byte
            // 0x0a gives 266, then "10a", then "0a"; byte -1 gives 255, then 511, then "1ff", then
            // "ff". A 32-byte SHA-256 digest becomes 64 characters.
            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }

        // The hex string is already lowercase with no hyphens, so lowercasing and removing hyphens
        // leave it unchanged; the digest is then wrapped in input and mobileUID tags.
        String xmlData = "<input><mobileUID>"+sb.toString().toLowerCase(Locale.getDefault()).replace("-","")+"</mobileUID></input>";
        callback.success(xmlData);

    }

    /**
     * Builds the registration body from the bare device digest, the escaped email and device name,
     * and the SHA-512 digest of the passcode. The passcode is hashed exactly as given, with no
     * hyphen stripping.
     */
    public void getXmlDataForRegistration(String email, String deviceName, String password, CallbackContext callback) {
        String xmlData = "<mobile-credential><mobile-uid>" + getDeviceId() + "</mobile-uid><email>" + escapeXml(email)
                + "</email><passcode>" + getHashedPassword(password) + "</passcode><logical-name>"
                + escapeXml(deviceName) + "</logical-name></mobile-credential>";

        callback.success(xmlData);
    }

    /**
     * Same digest as the callback version above, returned as a bare 64-character lowercase hex
     * string. It is used both in the registration body and in the login Authorization value, so
     * the two must keep hashing the same input the same way.
     */
    public String getDeviceId() {
        TelephonyManager tMan = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String uuid = tMan.getDeviceId();

        if (TextUtils.isEmpty(uuid)) {
            uuid = Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(uuid.getBytes());
        byte[] byteData = md.digest();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {
            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    /**
     * Returns the SHA-512 digest as 128 lowercase hex characters. The digest is taken over
     * password.getBytes(), which uses the platform default charset, so non-ASCII passcodes hash
     * according to that charset.
     */
    public String getHashedPassword(String password) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(password.getBytes());
        byte[] byteData = md.digest();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {
            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    /**
     * Authorization is the device digest, a colon, and the passcode digest, for example 64 hex
     * characters, ":", then 128 hex characters. No resourceURL or deviceToken is included.
     */
    public void getLoginHeader(String password, CallbackContext callback) {
        JSONObject header = new JSONObject();
        try {
            header.put("Content-Type", "application/xml");
            header.put("Key", "com.selnenia.secureworks.mobileportal");
            header.put("Accept-Encoding", "gzip");
            header.put("Authorization", getDeviceId() + ":" + getHashedPassword(password));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(header.toString().replaceAll("\\\\/", "/"));
    }

    public void getTicketsHeader(String deviceToken, String ticketUrl, CallbackContext callback) {
        // The URL must contain a '/', otherwise lastIndexOf returns -1 and substring throws. For
        // example "/a/b/tickets" becomes "/a/b", and the resource URL is
        // "/a/b/tickets-query-full-text?detail=full".
        String resourceUrl = ticketUrl.substring(0, ticketUrl.lastIndexOf("/"));//To get the base url without the last path segment
        resourceUrl = resourceUrl + "/tickets-query-full-text?detail=full";
        JSONObject header = new JSONObject();
        try {
            header.put("Content-Type", "application/xml");
            header.put("Key", "com.selnenia.secureworks.mobileportal");
            header.put("Accept-Encoding", "gzip");
            header.put("resourceURL", resourceUrl);
            header.put("deviceToken", deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(header.toString().replaceAll("\\\\/", "/"));
    }

    /**
     * Fixed query with no parameters: created dates from 1970-01-01 to 2099-01-01, all six
     * statuses, external tickets, child tickets only, any ticket number of at least 0, newest
     * first, and at most 100 results.
     */
    public void getXmlDataForTickets(CallbackContext callback) {
        String xmlData = "<ticket-query><created-timestamp-start>1970-01-01</created-timestamp-start><created-timestamp-end>2099-01-01</created-timestamp-end><statuses><status>Active</status><status>Closed</status><status>New</status><status>Pending</status><status>Queued</status><status>Resolved</status></statuses><ticket-usage>External</ticket-usage><child-tickets-only>true</child-tickets-only><advanced-criteria boolean-operation=\"AND\"><ticket-number operation=\"ge\">0</ticket-number></advanced-criteria><field-sort-orders><field-sort-order field-name=\"created_timestamp\" order=\"DESC\"/></field-sort-orders><limit>100</limit></ticket-query>";
        callback.success(xmlData);
    }

    /**
     * "/a/b/list" becomes "/a/b/client-locations"; the deviceToken is passed through unchanged.
     */
    public void getAllClientLocationsHeader(String deviceToken, String allClientLocationUrl, CallbackContext callback) {
        String resourceUrl = allClientLocationUrl.substring(0, allClientLocationUrl.lastIndexOf("/"));//To get the base url without the last path segment
        resourceUrl = resourceUrl + "/client-locations";
        JSONObject header = new JSONObject();
        try {
            header.put("Content-Type", "application/xml");
            header.put("Key", "com.selnenia.secureworks.mobileportal");
            header.put("Accept-Encoding", "gzip");
            header.put("resourceURL", resourceUrl);
            header.put("deviceToken", deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(header.toString().replaceAll("\\\\/", "/"));
    }

    /**
     * "/a/b/t" with ticket number 77 becomes "/a/b/tickets/77?worklogs=true".
     */
    public void getTicketWorklogHeader(String deviceToken, String ticketNumber, String ticketUrl, CallbackContext callback) {
        String resourceUrl = ticketUrl.substring(0, ticketUrl.lastIndexOf("/"));//To get the base url without the last path segment
        resourceUrl = resourceUrl + "/tickets/"+ticketNumber+"?worklogs=true";
        JSONObject header = new JSONObject();
        try {
            header.put("Content-Type", "application/xml");
            header.put("Key", "com.selnenia.secureworks.mobileportal");
            header.put("Accept-Encoding", "gzip");
            header.put("resourceURL", resourceUrl);
            header.put("deviceToken", deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(header.toString().replaceAll("\\\\/", "/"));
    }

    /**
     * Unlike the other resource headers, this one uses the given URL exactly as supplied, with no
     * segment trimming.
     */
    public void getClientLocationHeader(String deviceToken, String ticketUrl, CallbackContext callback) {
        JSONObject header = new JSONObject();
        try {
            header.put("Content-Type", "application/xml");
            header.put("Key", "com.selnenia.secureworks.mobileportal");
            header.put("Accept-Encoding", "gzip");
            header.put("resourceURL", ticketUrl);
            header.put("deviceToken", deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(header.toString().replaceAll("\\\\/", "/"));
    }

    /**
     * "/a/b/c" with client href "/x/1" becomes "/a/b/devices?client-href=/x/1&status=ACTIVE".
     */
    public void getAllDevicesHeader(String deviceToken, String allClientLocationUrl, String clientHref, CallbackContext callback) {
        String resourceUrl = allClientLocationUrl.substring(0, allClientLocationUrl.lastIndexOf("/"));//To get the base url without the last path segment
        resourceUrl = resourceUrl + "/devices?client-href="+clientHref+"&status=ACTIVE";
        JSONObject header = new JSONObject();
        try {
            header.put("Content-Type", "application/xml");
            header.put("Key", "com.selnenia.secureworks.mobileportal");
            header.put("Accept-Encoding", "gzip");
            header.put("resourceURL", resourceUrl);
            header.put("deviceToken", deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(header.toString().replaceAll("\\\\/", "/"));
    }

    /**
     * Combines two URLs. ticketUrl "/a/b/t" gives "/a/b/request-types?device-href=".
     * allClientLocationUrl "/a/b/c" loses two segments to become "/a", and deviceRef "/dev/9" is
     * appended, giving "/a/b/request-types?device-href=/a/dev/9".
     */
    public void getAllRequestTypesHeader(String deviceToken, String ticketUrl, String allClientLocationUrl, String deviceRef, CallbackContext callback) {
        String resourceUrl = ticketUrl.substring(0, ticketUrl.lastIndexOf("/"));//To get the base url without the last path segment
        resourceUrl = resourceUrl + "/request-types?device-href=";
        // Both URLs must contain enough '/' characters for every lastIndexOf cut, or substring
        // throws.
        String deviceHref = allClientLocationUrl.substring(0, allClientLocationUrl.lastIndexOf("/"));
        // strip one more path segment, then append the device ref and add it to the resource url
        deviceHref = deviceHref.substring(0, deviceHref.lastIndexOf("/")) + deviceRef;
        resourceUrl = resourceUrl + deviceHref;
        JSONObject header = new JSONObject();
        try {
            header.put("Content-Type", "application/xml");
            header.put("Key", "com.selnenia.secureworks.mobileportal");
            header.put("Accept-Encoding", "gzip");
            header.put("resourceURL", resourceUrl);
            header.put("deviceToken", deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(header.toString().replaceAll("\\\\/", "/"));
    }

    /**
     * "/a/b/t" becomes "/a/b/service-requests".
     */
    public void getCreateTicketHeader(String deviceToken, String ticketUrl, CallbackContext callback) {
        String resourceUrl = ticketUrl.substring(0, ticketUrl.lastIndexOf("/"));//To get the base url without the last path segment
        resourceUrl = resourceUrl + "/service-requests";
        JSONObject header = new JSONObject();
        try {
            header.put("Content-Type", "application/xml");
            header.put("Key", "com.selnenia.secureworks.mobileportal");
            header.put("Accept-Encoding", "gzip");
            header.put("resourceURL", resourceUrl);
            header.put("deviceToken", deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(header.toString().replaceAll("\\\\/", "/"));
    }

    /**
     * Every href is built as the URL with two segments removed plus a caller-supplied ref. For
     * example "/a/b/c" becomes "/a", and client href "/clients/5" becomes "/a/clients/5".
     * Free-text fields and hrefs are XML-escaped so quotes and angle brackets cannot break the
     * markup.
     */
    public void getXmlDataForCreateTicket(String allClientLocationUrl, String clientHref, String clientLocRef, String requestType, String title, String detail, String deviceref, CallbackContext callback) {
        String resourceUrl = allClientLocationUrl.substring(0, allClientLocationUrl.lastIndexOf("/"));
        resourceUrl = resourceUrl.substring(0, resourceUrl.lastIndexOf("/"));//Two path segments stripped from the url
        String xmlData = "<service-request>" +
                "<client-ref href=\"" + escapeXml(resourceUrl + clientHref) + "\"/>" +
                "<client-location-ref href=\"" + escapeXml(resourceUrl + clientLocRef) + "\"/>" +
                "<request-type>" + escapeXml(requestType) + "</request-type>" +
                "<title>" + escapeXml(title) + "</title>" +
                "<detail>" + escapeXml(detail) + "</detail>" +
                "<device-ref href=\"" + escapeXml(resourceUrl + deviceref) + "\"/>" +
                "</service-request>";
        callback.success(xmlData);
    }

    /**
     * Builds the contact lookup from two URLs: one trailing segment is removed from provUrl, and
     * only the final segment of resourceUrl is kept as the client id. "/p/q/r" and "/x/clients/42"
     * give "/p/q/contacts?client-href=/prov/clients/42".
     */
    public void getSelectContactHeader(String deviceToken, String provUrl, String resourceUrl, CallbackContext callback) {
        String baseUrl = provUrl.substring(0, provUrl.lastIndexOf("/"));//To get the base url without the last path segment
        baseUrl = baseUrl + "/contacts?client-href=/prov/clients/";
        // If resourceUrl has no '/', lastIndexOf gives -1, so the index becomes 0 and the whole
        // string is used as the id.
        String contactId = resourceUrl.substring(resourceUrl.lastIndexOf("/") + 1);
        JSONObject header = new JSONObject();
        try {
            header.put("Content-Type", "application/xml");
            header.put("Key", "com.selnenia.secureworks.mobileportal");
            header.put("Accept-Encoding", "gzip");
            header.put("resourceURL", baseUrl + contactId);
            header.put("deviceToken", deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(header.toString().replaceAll("\\\\/", "/"));
    }

    /**
     * The same isAssignToSOC value must also be passed to getXmlDataForAddWorklog, because the
     * assign-to-SOC endpoint and the worklogs endpoint expect different bodies.
     */
    public void getAddWorklogHeader(String deviceToken, String ticketUrl, String ticketNumber, boolean isAssignToSOC, CallbackContext callback) {
        String baseUrl = ticketUrl.substring(0, ticketUrl.lastIndexOf("/"));//To get the base url without the last path segment
        String resourceUrl;
        if (isAssignToSOC) {
            resourceUrl = baseUrl + "/tickets/" + ticketNumber + "/assign-to-soc";
        } else {
            resourceUrl = baseUrl + "/tickets/" + ticketNumber + "/worklogs";
        }
        JSONObject header = new JSONObject();
        try {
            header.put("Content-Type", "application/xml");
            header.put("Key", "com.selnenia.secureworks.mobileportal");
            header.put("Accept-Encoding", "gzip");
            header.put("resourceURL", resourceUrl);
            header.put("deviceToken", deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(header.toString().replaceAll("\\\\/", "/"));
    }

    /**
     * The assign-ticket body marks the text as client-viewable. The plain worklog body carries
     * only the content, and both escape the text.
     */
    public void getXmlDataForAddWorklog(String correspondenceText, boolean isAssignToSOC, CallbackContext callback) {
        String xmlData;
        if (isAssignToSOC) {
            xmlData = "<assign-ticket>" +
                    "<worklog-content>" + escapeXml(correspondenceText) + "</worklog-content>" +
                    "<client-viewable>true</client-viewable>" +
                    "</assign-ticket>";
        } else {
            xmlData = "<worklog>" +
                    "<content>" + escapeXml(correspondenceText) + "</content>" +
                    "</worklog>";
        }
        callback.success(xmlData);
    }

    /**
     * Builds a ticket search. When no ticket number is given, the end date is kept and the search
     * runs to the end of that day. When a number is given, the end date is replaced and the end
     * time becomes the current hour and minute. A status of "select" in any letter case asks for
     * all six statuses; any other value is sent as a single status.
     */
    public void getXmlDataForFindTickets(String ticketNo, String startDate, String endDate, String status, CallbackContext callback) {
        String time = "";

        // A null, empty or literal "null" ticket number counts as absent; getTicketNoTag applies
        // the same test.
        if (ticketNo == null || "null".equals(ticketNo) || ticketNo.length() == 0) {
            // Appending 24:00 to the end date covers the whole of that day. For example 2020-03-05
            // becomes 2020-03-05T24:00:00.0000Z.
            time = "T24:00:00.0000Z";
        } else {
            // Formats the current local time as HH:mm; at 09:05 the end time suffix becomes
            // "T09:05:00.0000Z".
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Calendar cal = Calendar.getInstance();
            time = sdf.format(cal.getTime());
            time = "T" + time + ":00.0000Z";
            // Searching for a specific ticket number ignores the caller's end date, so the date
            // range does not filter the result out.
            endDate = "2099-01-01";
        }

        String xmlData = "";
        // "select" appears to be the unchosen-status value from the picker; in that case all six
        // statuses are requested instead of a status literally named "select".
        if (status.equalsIgnoreCase("select")) {
            xmlData = "<ticket-query>" +
                    "<created-timestamp-start>" + escapeXml(startDate) + "T00:00:00.0000Z"+ "</created-timestamp-start>" +
                    "<created-timestamp-end>" + escapeXml(endDate) + time +"</created-timestamp-end>"
                    + getTicketNoTag(ticketNo) +
                    "<statuses>" +
                    "<status>Pending</status>" +
                    "<status>New</status>" +
                    "<status>Active</status>" +
                    "<status>Closed</status>" +
                    "<status>Queued</status>" +
                    "<status>Resolved</status>" +
                    "</statuses>" +
                    "<field-sort-orders>" +
                    "<field-sort-order field-name=\"created_timestamp\" order=\"DESC\"/>" +
                    "</field-sort-orders>" +
                    "<limit>100</limit>" +
                    "</ticket-query>";
        } else {
            xmlData = "<ticket-query>" +
                    "<created-timestamp-start>" + escapeXml(startDate) + "T00:00:00.0000Z"+ "</created-timestamp-start>" +
                    "<created-timestamp-end>" + escapeXml(endDate) + time + "</created-timestamp-end>"
                    + getTicketNoTag(ticketNo) +
                    "<statuses>" +
                    "<status>" + escapeXml(status) + "</status>" +
                    "</statuses>" +
                    "<field-sort-orders>" +
                    "<field-sort-order field-name=\"created_timestamp\" order=\"DESC\"/>" +
                    "</field-sort-orders>" +
                    "<limit>100</limit>" +
                    "</ticket-query>";
        }
        callback.success(xmlData);
    }

    /**
     * With no ticket number, a "ge 0" condition matches every ticket; otherwise an exact, escaped
     * ticket-number element is returned.
     */
    private String getTicketNoTag(String ticketNo) {

        if (ticketNo == null || "null".equals(ticketNo) || ticketNo.length() == 0 ) {
            return "<ticket-number operation=\"ge\">0</ticket-number>";
        } else {
            ticketNo = "<ticket-number>" + escapeXml(ticketNo) + "</ticket-number>";
        }
        return ticketNo;
    }

    /**
     * TextUtils.htmlEncode replaces <, >, &, ' and " with entities. A null input returns null,
     * which string concatenation then writes as the text "null".
     */
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * The resource URL is deviceUri with "/passcode" appended, without trimming, so deviceUri must
     * be the device resource itself.
     */
    public void getChangePasscodeHeader(String deviceToken, String deviceUri, CallbackContext callback) {
        JSONObject header = new JSONObject();
        try {
            header.put("Content-Type", "application/xml");
            header.put("Key", "com.selnenia.secureworks.mobileportal");
            header.put("Accept-Encoding", "gzip");
            header.put("resourceURL", deviceUri+"/passcode");
            header.put("deviceToken", deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(header.toString().replaceAll("\\\\/", "/"));
    }

    /**
     * Hyphens are removed before hashing, so "12-34" and "1234" give the same digest. The
     * registration and login paths hash the passcode without this stripping.
     */
    public void getXmlDataForChangePasscode(String oldPasscode, String newPasscode, CallbackContext callback) {
        oldPasscode = oldPasscode.replaceAll("-", "");
        newPasscode = newPasscode.replaceAll("-", "");
        // getHashedPassword already returns lowercase hex, so toLowerCase leaves the digest
        // unchanged.
        String xmlData = "<passcode-update>" +
                "<oldpasscode>" + getHashedPassword(oldPasscode).toLowerCase(Locale.getDefault()) + "</oldpasscode>" +
                "<newpasscode>" + getHashedPassword(newPasscode).toLowerCase(Locale.getDefault()) + "</newpasscode>" +
                "</passcode-update>";

        callback.success(xmlData);
    }

    /**
     * Two segments are stripped and contactRef is appended: "/a/b/c" and "/contacts/7" give
     * "/a/contacts/7".
     */
    public void getSelectEmailHeader(String deviceToken, String provUrl, String contactRef, CallbackContext callback) {
        String resourceUrl = provUrl.substring(0, provUrl.lastIndexOf("/"));
        resourceUrl = resourceUrl.substring(0, resourceUrl.lastIndexOf("/"));//Two path segments stripped from the url
        JSONObject header = new JSONObject();
        try {
            header.put("Content-Type", "application/xml");
            header.put("Key", "com.selnenia.secureworks.mobileportal");
            header.put("Accept-Encoding", "gzip");
            header.put("resourceURL", resourceUrl + contactRef);
            header.put("deviceToken", deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(header.toString().replaceAll("\\\\/", "/"));
    }

    /**
     * Does nothing when the plugin has not been initialised with a Cordova interface.
     */
    public void hideKeyboard() {
       if (cordova != null) {
            InputMethodManager imm = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flags 0 asks for the keyboard to be hidden with no extra conditions. The token comes
            // from whichever view currently has focus, or from the window itself when none has.
            View focus = cordova.getActivity().getCurrentFocus();
            if (focus == null) {
                focus = cordova.getActivity().getWindow().getDecorView();
            }
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
       }
    }

    /**
     * Lets the device's orientation sensor decide the screen orientation again, replacing any
     * fixed orientation requested earlier; it is skipped when cordova is null.
     */
    public void resetOrientation() {
        if (cordova != null) {
            cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
}
