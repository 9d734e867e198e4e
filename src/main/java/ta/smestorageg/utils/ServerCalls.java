/*
 * Builds request URLs for a cloud-storage server's RPC API and, for most calls, sends them and
 * turns the XML reply into data objects. Nearly every request starts from makeReqBuffer, which
 * joins the server address held in SettingsStore, the stored auth token (or "*" when none is set)
 * and a function name; each caller then appends its own query parameters. Methods named make…, and
 * a few others, only build and return the URL for another part of the program to send, while the
 * rest hand it to XmlPullParsing, whose server errors surface as SMEServerError exceptions. Login,
 * registration and activation first clear the stored token so their requests go out
 * unauthenticated. Uploads run as a fixed three-call sequence: doInitUpload for an upload code, a
 * byte transfer to the uploader path, then doCommitUpload with the same code.
 */
package ta.smestorageg.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ta.smestorageg.xml.SMEServerError;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.AllProvidersInfo;
import ta.smestorageg.xml.dataobjects.AllSharedInfo;
import ta.smestorageg.xml.dataobjects.BackgroundTask;
import ta.smestorageg.xml.dataobjects.BucketsInfo;
import ta.smestorageg.xml.dataobjects.BusinessGroup;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.FileListData;
import ta.smestorageg.xml.dataobjects.FilesFilterData;
import ta.smestorageg.xml.dataobjects.LoginTokenData;
import ta.smestorageg.xml.dataobjects.OrgSharingOptions;
import ta.smestorageg.xml.dataobjects.ProviderInfo;
import ta.smestorageg.xml.dataobjects.ProviderMetaDataEx;
import ta.smestorageg.xml.dataobjects.RegData;
import ta.smestorageg.xml.dataobjects.RegFormData;
import ta.smestorageg.xml.dataobjects.SharedFileInfo;
import ta.smestorageg.xml.dataobjects.XmlData;

public class ServerCalls
{
    public static RegFormData getRegistrationForm(final SettingsStore ss) throws IOException, SMEServerError, XmlPullParserException
    {
        RegFormData regData = new RegFormData();
        String url = ss.getSrvAdr();
        // The server address may be stored with or without a trailing slash, so one is added only
        // when missing; every URL builder below repeats this check before appending the API path.
        if(url.endsWith("/") == false)
            url += "/";
        url += "api/*/getRegistrationForm/";

        XmlPullParsing.fillRegData(ss, url, regData);
        return regData;
    }

    /**
     * Returns a StringBuffer rather than a String so callers can keep chaining appends. For
     * example, with no stored token, function "getFilesList" and FI_ID "42", the result is the
     * server address, a slash if needed, then api/rpc.php?token=*&function=getFilesList&fi_id=42.
     */
    public static StringBuffer makeReqBuffer(final SettingsStore ss, final String functionName, final String FI_ID)
    {
        StringBuffer res = new StringBuffer();
        res.append(ss.getSrvAdr());
        if(ss.getSrvAdr().endsWith("/") == false)
            res.append("/");
        res.append("api/rpc.php?token=");
        // A null token becomes "*", which is how the unauthenticated calls (registration, login,
        // activation) are sent after they clear the token.
        if(ss.getAuthToken() == null)
            res.append("*");
        else
            res.append(ss.getAuthToken());
        res.append("&function=");
        res.append(functionName);
        // FI_ID is appended without URL encoding, so callers that pass a comma-joined list of ids,
        // such as the clipboard methods, send it exactly as given; null leaves the parameter out
        // altogether.
        if(FI_ID != null)
        {
            res.append("&fi_id=");
            res.append(FI_ID);
        }
        return res;
    }

    /**
     * Clears the token first so the request carries "*". Name, password, e-mail and captcha key
     * are URL-encoded, while login, package id and captcha session id are appended as given. The
     * reply is parsed only for the new user's id, which is returned.
     */
    public static String doRegister(final SettingsStore ss, final RegData rd) throws IOException, SMEServerError, XmlPullParserException
    {
        ss.setAuthToken(null, null);
        final StringBuffer reqBuff = makeReqBuffer(ss, "doRegistration", null)
                .append("&us_name=").append(URLEncoder.encode(rd.mUserName))
                .append("&us_login=").append(rd.mUserLogin)
                .append("&us_pwd=").append(URLEncoder.encode(rd.mPass))
                .append("&us_email=").append(URLEncoder.encode(rd.mMail))
                .append("&key=").append(URLEncoder.encode(rd.mImageCode))
                .append("&us_slevel=").append(rd.mPackageID)
                .append("&captcha_sessionid=").append(rd.mSessionID);

        final XmlPullParser pp = XmlPullParsing.getResponseData(ss, reqBuff.toString());

        return XmlPullParsing.getUserID(pp);
    }

    /**
     * makeLoginRequest builds the gettoken URL, and XmlPullParsing.getLoginToken both sends it and
     * parses the reply into the returned LoginTokenData.
     */
    public static LoginTokenData getToken(final SettingsStore ss, final String user, final String pass, final String code2FA) throws XmlPullParserException, IOException, SMEServerError
    {
        ss.setAuthToken(null, null);
        String theReq = makeLoginRequest(ss, user, pass, code2FA);

        return XmlPullParsing.getLoginToken(ss, theReq);
    }

    /**
     * Clears the token itself, so the URL always carries "*" even when called on its own; calling
     * it therefore also discards any token already stored in ss.
     */
    public static String makeLoginRequest(final SettingsStore ss, final String user, final String pass, final String code2FA)
    {
        ss.setAuthToken(null, null);
        final StringBuffer reqBuff = makeReqBuffer(ss, "gettoken", null)
                .append("&us_login=").append(URLEncoder.encode(user))
                .append("&us_pwd=").append(URLEncoder.encode(pass));

        // The second factor is added only when non-empty; for a code of 123456 the tail becomes
        // &logindata={"2fa_code":"123456"}, and a null or empty code leaves logindata out
        // entirely.
        if(code2FA != null && code2FA.length() > 0)
        {
            reqBuff.append(String.format("&logindata={\"2fa_code\":\"%s\"}", code2FA));
        }

        return reqBuff.toString();
    }

    /**
     * Builds the URL by hand instead of through makeReqBuffer, so the stored token is appended
     * directly with no "*" substitution and a logged-in token is expected. mailText is appended
     * verbatim, so the caller must supply it already in "&name=value" form with any encoding done.
     */
    public static String getFileURL(final SettingsStore ss, final String FI_ID, final String filePass, final String mailText, final boolean shortURL) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = new StringBuffer();
        reqBuff.append(ss.getSrvAdr());
        if(ss.getSrvAdr().endsWith("/") == false)
            reqBuff.append("/");
        reqBuff.append("api/rpc.php?token=").append(ss.getAuthToken())
                .append("&function=getFileTinyURL&fi_id=").append(FI_ID);
        if(filePass != null)
        {
            reqBuff.append("&password=").append(URLEncoder.encode(filePass));
        }
        if(mailText != null)
        {
            reqBuff.append(mailText);
        }
        final XmlPullParser pp = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        // Both results come from the same getFileTinyURL reply; shortURL only chooses which
        // element of it is read.
        if(shortURL)
            return XmlPullParsing.getFileTinyURL(pp);
        return XmlPullParsing.getFileURL(pp);
    }

    /**
     * Builds the getFile URL by hand, like getFileURL, with the stored token appended directly;
     * the optional encryption phrase is URL-encoded and left out when null.
     */
    public static InputStream getFileBytes(final SettingsStore ss, final String theFileID, final String encryptPhrase, final String code403, final String code503) throws Exception
    {
        final StringBuffer reqBuff = new StringBuffer();
        reqBuff.append(ss.getSrvAdr());
        if(ss.getSrvAdr().endsWith("/") == false)
            reqBuff.append("/");
        reqBuff.append("api/rpc.php?token=").append(ss.getAuthToken())
                .append("&function=getFile&fi_id=").append(theFileID);

        if(encryptPhrase != null)
        {
            reqBuff.append("&encryptphrase=").append(URLEncoder.encode(encryptPhrase));
        }
        // The body is returned as a raw stream instead of being parsed as XML. code403 and code503
        // are the texts of a failed download's error, not part of the URL.
        return HttpRequest.getRequestExErr(reqBuff.toString(), code403, code503);
    }

    /*
    optional <Description></Description>, 0 or 1 <Tags></Tags>
     */
    public static void renameFile(final SettingsStore ss, final String FI_ID, final String fileName, final String desc, final String tags) throws IOException, SMEServerError, XmlPullParserException
    {
        // fi_id comes from makeReqBuffer and the new name is always sent; the reply parser is
        // obtained only so that getResponseData raises any server error.
        final StringBuffer reqBuff = makeReqBuffer(ss, "doRenameFile", FI_ID)
                .append("&fi_name=").append(URLEncoder.encode(fileName));
        // A null description or tag string drops the parameter entirely, whereas an empty string
        // is still sent as an empty value.
        if(desc != null)
        {
            reqBuff.append("&fi_description=").append(URLEncoder.encode(desc));
        }
        if(tags != null)
        {
            reqBuff.append("&fi_tags=").append(URLEncoder.encode(tags));
        }
        final XmlPullParser pp = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //there is no data here, any error and we have an exception
    }

    /*
    optional <Description></Description>, 0 or 1 <Tags></Tags>
     */
    public static void renameFolder(final SettingsStore ss, final String FI_ID, final String folderName, final String desc, final String tags) throws IOException, SMEServerError, XmlPullParserException
    {
        // Same request shape as renameFile but with function doRenameFolder; makeRenameFolderReq
        // builds the identical URL without sending it.
        final StringBuffer reqBuff = makeReqBuffer(ss, "doRenameFolder", FI_ID)
                .append("&fi_name=").append(URLEncoder.encode(folderName));
        if(desc != null)
        {
            reqBuff.append("&fi_description=").append(URLEncoder.encode(desc));
        }
        if(tags != null)
        {
            reqBuff.append("&fi_tags=").append(URLEncoder.encode(tags));
        }
        final XmlPullParser pp = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //there is no data here, any error and we have an exception
    }

    /**
     * The id travels twice, once as fi_id via makeReqBuffer and again as fi_name;
     * makeDeleteFileReq and getDeleteFileRequest build the same URL without sending it.
     */
    public static void deleteFile(final SettingsStore ss, final  String fileID) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doDeleteFile", fileID).append("&fi_name=").append(fileID);
        final XmlPullParser pp = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //there is no data here, any error and we have an exception
    }

    /**
     * Mirrors deleteFile with function doDeleteFolder, again sending the id as both fi_id and
     * fi_name.
     */
    public static void deleteFolder(final SettingsStore ss, final  String fileID) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doDeleteFolder", fileID).append("&fi_name=").append(fileID);
        final XmlPullParser pp = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //there is no data here, any error and we have an exception
    }

    /**
     * First step of every upload path in this class. The one fileName value is sent as both
     * fi_name and fi_filename, and FID_ID, the parent folder, goes in fi_pid unencoded. The
     * returned upload code is what the upload methods place after "?" in the uploader URL and
     * later hand to doCommitUpload.
     */
    public static String doInitUpload(final SettingsStore ss, final  String FID_ID, final String fileName, final String encryptPhrase, final String tags) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doInitUpload", null)
                .append("&fi_name=").append(URLEncoder.encode(fileName))
                .append("&fi_filename=").append(URLEncoder.encode(fileName))
                .append("&fi_pid=").append(FID_ID)
                .append("&fi_structtype=g");
        // Tags and the encryption phrase are optional; null leaves each out, otherwise it is
        // URL-encoded.
        if(tags != null)
        {
            reqBuff.append("&fi_tags=").append(URLEncoder.encode(tags));
        }
        reqBuff.append("&fi_structtype=g");
        if(encryptPhrase != null)
        {
            reqBuff.append("&encryptphrase=").append(URLEncoder.encode(encryptPhrase));
        }
        final XmlPullParser pp = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        return XmlPullParsing.getUploadcode(pp);
    }

    /**
     * Final upload step: doCompleteUpload with the code from doInitUpload, after which
     * getUploadedFile sends the request and parses the stored file's details into a CloudFileInfo.
     */
    public static CloudFileInfo doCommitUpload(final SettingsStore ss, final String uploadCode) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doCompleteUpload", null)
                .append("&uploadcode=").append(uploadCode);

        return XmlPullParsing.getUploadedFile(ss, reqBuff.toString());
    }

    /**
     * No parameters beyond the token; getGroups both sends the request and parses the reply into
     * an array.
     */
    public static BusinessGroup[] getGroupsList(final SettingsStore ss) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "getGroupsList", null);
        return XmlPullParsing.getGroups(ss, reqBuff.toString());
    }

    /**
     * Permissions and privacy are fixed at gr_permissions=0 and gr_private=n; only the title and
     * description come from the caller, and both are URL-encoded.
     */
    public static void createNewGroup(final SettingsStore ss, final String groupName, final String groupDesc) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doCreateGroup", null)
                .append("&gr_title=").append(URLEncoder.encode(groupName))
                .append("&gr_description=").append(URLEncoder.encode(groupDesc))
                .append("&gr_permissions=0&gr_private=n");
        final XmlPullParser pp = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //no data here, only <data>ok</data>
    }

    /**
     * The parameter gr_description is sent as gr_title, and the group id is URL-encoded here,
     * unlike the other group calls that append it as given; permissions and privacy are again
     * fixed at 0 and n.
     */
    public static void renameGroup(final SettingsStore ss, final String gr_description, final String GR_ID) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doRenameGroup", null)
                .append("&gr_title=").append(URLEncoder.encode(gr_description))
                .append("&gr_id=").append(URLEncoder.encode(GR_ID))
                .append("&gr_permissions=0&gr_private=n");
        final XmlPullParser pp = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //no data here, only <data>ok</data>
    }

    /**
     * Only the group id is sent; success is known only by the absence of an exception from
     * getResponseData.
     */
    public static void deleteGroup(final SettingsStore ss, final String GR_ID) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doDeleteGroup", null)
                .append("&gr_id=").append(URLEncoder.encode(GR_ID));
        final XmlPullParser pp = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //no data here, only <data>ok</data>
    }

    /**
     * XmlPullParsing.getFavorites is also used by getClipboardFiles, so both replies are read into
     * the same CloudFileInfo array form.
     */
    public static CloudFileInfo[] getFavorites(final SettingsStore ss) throws IOException, SMEServerError, XmlPullParserException
    {
        StringBuffer reqBuff = makeReqBuffer(ss, "getMyFavouriteFiles", null);
        return XmlPullParsing.getFavorites(ss, reqBuff.toString());
    }

    /**
     * returnGroups is never sent to the server; it only tells the parser whether to collect group
     * data from the reply.
     */
    public static AllSharedInfo getAllShared(final SettingsStore ss, final boolean returnGroups) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "getAllShared", null);
        return XmlPullParsing.getAllShared(ss, reqBuff.toString(), returnGroups);
    }

    /**
     * A null FOLDER_ID leaves fi_pid out of the request; the name is always sent and the
     * description only when non-null. getSyncFolderID calls this and then has to look the folder
     * up again, since nothing is returned here.
     */
    public static void createNewFolder(final SettingsStore ss, final String FOLDER_ID, final String folderName, final String description) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doCreateNewFolder", null);
        if(FOLDER_ID != null)
        {
            reqBuff.append("&fi_pid=").append(FOLDER_ID);
        }
        reqBuff.append("&fi_name=").append(URLEncoder.encode(folderName));
        if(description != null)
        {
            reqBuff.append("&fi_description=").append(URLEncoder.encode(description));
        }

        final XmlPullParser res = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //no error, no data here
    }

    /**
     * The file id rides in fi_id; the recipient address and sender name are URL-encoded and the
     * message text is optional.
     */
    public static void sendLink(final SettingsStore ss, final String userName, final String FID_ID, final String toEmail, final String text) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doSendEmail", FID_ID)
                .append("&friend_email=").append(URLEncoder.encode(toEmail))
                .append("&from_name=").append(URLEncoder.encode(userName));
        if(text != null)
        {
            reqBuff.append("&text=").append(URLEncoder.encode(text));
        }
        final XmlPullParser res = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //no error, no data here
    }

    /**
     * The boolean maps to fi_favorite=1 or 0; makeFavouriteFileReq builds the same URL for callers
     * that send it themselves.
     */
    public static void doFavouriteFile(final SettingsStore ss, final String FID_ID, final boolean setIt) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doFavouriteFile", FID_ID);
        if(setIt)
            reqBuff.append("&fi_favorite=1");
        else
            reqBuff.append("&fi_favorite=0");

        final XmlPullParser res = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //no error, no data here
    }

    public static void doInviteToGroup(final SettingsStore ss, final String GR_ID, final String toEmail, final String fromName, final String text) throws IOException, SMEServerError, XmlPullParserException
    {
        //Invite a set of members (recipients) to a group. Assumes that the user sending the recipients is one of the group managers. An email is sent out to each of the members with this invitation message.

        final StringBuffer reqBuff = makeReqBuffer(ss, "doInviteToGroup", null)
                .append("&gr_id=").append(GR_ID)
                .append("&friend_email=").append(URLEncoder.encode(toEmail));
        // The group id goes in unencoded, while the sender name and message are each optional and
        // URL-encoded only when present.
        if(fromName != null)
            reqBuff.append("&from_name=").append(URLEncoder.encode(fromName));
        if(text != null)
        {
            reqBuff.append("&text=").append(URLEncoder.encode(text));
        }
        final XmlPullParser res = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //no error, no data here
    }

    /**
     * The boolean maps to fi_public=1 or 0; makePublicFileReq produces the identical URL without
     * sending it.
     */
    public static void doPublicFile(final SettingsStore ss, final String FID_ID, final boolean setIt) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doPublicFile", FID_ID);
        if(setIt)
            reqBuff.append("&fi_public=1");
        else
            reqBuff.append("&fi_public=0");

        final XmlPullParser res = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //no error, no data here
    }

    /**
     * The id list is sent as fi_id exactly as given. The flag is inverted on the wire:
     * returnFullInfo true sends returnonlyids=n and false sends y, and the reply is discarded in
     * either case.
     */
    public static void addFilesToClipboard(final SettingsStore ss, final String fileIDList, final boolean returnFullInfo) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "addFilesToClipboard", fileIDList);

        if(returnFullInfo)
            reqBuff.append("&returnonlyids=n");
        else
            reqBuff.append("&returnonlyids=y");

        final XmlPullParser res = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //no error, no data here
    }

    /**
     * The message is optional and URL-encoded; only the file id is required.
     */
    public static void doSendFileLinkToTwitter(final SettingsStore ss, final String fileID, final String message) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doSendFileLinkToTwitter", fileID);
        if(message != null)
            reqBuff.append("&message=").append(URLEncoder.encode(message));

        final XmlPullParser res = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //no error, no data here
    }

    /**
     * getBgTaskInfo calls this and scans the returned array, so each lookup there costs one full
     * list request.
     */
    public static BackgroundTask[] getBackgroundTasks(final SettingsStore ss) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "getUserBackgroundTasks", null);
        return XmlPullParsing.getBackgroundTask(ss, reqBuff.toString());
    }

    /**
     * Sends the same getProviders function as getAllProviders and getCurrentRoodFolderID; the
     * three differ only in which parser reads the reply.
     */
    public static ProviderInfo[] getProviders(final SettingsStore ss) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "getProviders", null);
        return XmlPullParsing.getProviders(ss, reqBuff.toString());
    }

    /**
     * After parsing, IconsLoader.fillProvidersNames fills in provider names on the result object
     * before it is returned.
     */
    public static AllProvidersInfo getAllProviders(final SettingsStore ss) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "getProviders", null);
        final AllProvidersInfo res = XmlPullParsing.getAllProviders(ss, reqBuff.toString());
        IconsLoader.fillProvidersNames(res);
        return res;
    }

    /**
     * The group id and optional user id are appended unencoded. A zero or negative expireAfterDays
     * omits gr_expired, so 7 yields &gr_expired=7 while 0 sends nothing for it; the comment is
     * URL-encoded when present.
     */
    public static void doShareFileWithGroup(final SettingsStore ss, final String groupID, final int expireAfterDays, final String comment, final String fileId, final String userID) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doShareFileWithGroup", fileId);
        reqBuff.append("&gr_id=").append(groupID);

        if (userID != null)
            reqBuff.append("&us_id=").append(userID);

        if(expireAfterDays > 0)
            reqBuff.append("&gr_expired=").append(expireAfterDays);

        if(comment != null)
            reqBuff.append("&gr_comment=").append(URLEncoder.encode(comment));

        final XmlPullParser res = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //no error, no data here
    }

    /**
     * Same parameters as doShareFileWithGroup plus a subfolder flag; the expiry is concatenated
     * into one string before appending, which yields the same text as the file variant.
     */
    public static void doShareFolderWithGroup(final SettingsStore ss, final String groupID, final int expireAfterDays, final String comment, final String folderId, final String userID, final boolean includeSubFolders) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doShareFolderWithGroup", folderId);
        reqBuff.append("&gr_id=").append(groupID);

        if (userID != null)
            reqBuff.append("&us_id=").append(userID);

        if(expireAfterDays > 0)
            reqBuff.append("&gr_expired=" + expireAfterDays);

        if(comment != null)
            reqBuff.append("&gr_comment=").append(URLEncoder.encode(comment));

        // Only true adds sharewithsunfolders=y; false sends no value for it at all.
        if(includeSubFolders == true)
            reqBuff.append("&sharewithsunfolders=y");

        final XmlPullParser res = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //no error, no data here
    }

    /**
     * Looks an item up by name through the checkPathExists function, with both the name and the
     * parent id URL-encoded; the parent "0" is used elsewhere in this class for the cloud root.
     */
    public static String getFileIdByName(final SettingsStore ss, final String path, final String parentFolderId) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "checkPathExists", null)
                .append("&path=").append(URLEncoder.encode(path))
                .append("&pid=").append(URLEncoder.encode(parentFolderId));
        final XmlPullParser res = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        return XmlPullParsing.getFileID(res);
    }

    /**
     * Reads the getfileFullInfo reply into a CloudFileInfo and returns its name, or null when the
     * parser yields no file; the audit-log methods use this to put a readable name into their
     * text.
     */
    public static String getFileNameByID(final SettingsStore ss, final String FID_ID) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "getfileFullInfo", FID_ID);
        final XmlPullParser res = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        final CloudFileInfo fi = XmlPullParsing.getFileInfo(res);
        if(fi == null)
            return null;
        return fi.getFileName();
    }

    /**
     * Sends exactly the request that getFileIdByName sends but reads only whether the path exists,
     * not its id.
     */
    public static boolean checkPathExists(final SettingsStore ss, final String path, final String parentFolderID) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "checkPathExists", null)
                .append("&path=").append(URLEncoder.encode(path))
                .append("&pid=").append(URLEncoder.encode(parentFolderID));
        final XmlPullParser res = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        return XmlPullParsing.fileExists(res);
    }

    /**
     * Resolves the parent (the cloud root "0", or the default provider's folder) and then hands
     * over to the String overload, so this costs at least two requests and up to four when the
     * folder must be created.
     */
    public static String getSyncFolderID(final SettingsStore ss, final String path, final boolean isRoot) throws IOException, SMEServerError, XmlPullParserException
    {
        String parentFolderID = getCurrentRoodFolderID(ss, isRoot);
        return getSyncFolderID(ss, path, parentFolderID);
    }

    /**
     * A null id from the lookup means nothing was found, and the method returns without sending a
     * delete.
     */
    public static void deleteFileByName(final SettingsStore ss, final String path, final String parentFolderID) throws IOException, SMEServerError, XmlPullParserException
    {
        String fileID = getFileIdByName(ss, path, parentFolderID);
        if(fileID == null)
            return;
        deleteFile(ss, fileID);
    }

    public static CloudFileInfo[] getClipboardFiles(final SettingsStore ss, final boolean returnOnlyID) throws IOException, SMEServerError, XmlPullParserException
    {
        //Returns the files that are saved in the user's clipboard (Paste Bin)

        final StringBuffer reqBuff = makeReqBuffer(ss, "getClipboardFiles", null);
        // Here the flag is not inverted: returnOnlyID true sends returnonlyids=y, unlike
        // addFilesToClipboard.
        if(returnOnlyID)
            reqBuff.append("&returnonlyids=y");
        else
            reqBuff.append("&returnonlyids=n");

        return XmlPullParsing.getFavorites(ss, reqBuff.toString());
    }

    public static void removeFilesFromClipboard(final SettingsStore ss, final String fileIDList) throws IOException, SMEServerError, XmlPullParserException
    {
        //Removes each of the supplied file ids from the user's clipboard (Paste Bin).

        final StringBuffer reqBuff = makeReqBuffer(ss, "removeFilesFromClipboard", fileIDList);
        final XmlPullParser res = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //no error, no data here
    }

    public static void doClearClipboard(final SettingsStore ss) throws IOException, SMEServerError, XmlPullParserException
    {
        //Clears the user's clipboard.

        final StringBuffer reqBuff = makeReqBuffer(ss, "doClearClipboard", null);
        final XmlPullParser res = XmlPullParsing.getResponseData(ss, reqBuff.toString());
        //no error, no data here
    }

    public static void doSetDefaultProvider(final SettingsStore ss, final String providerId) throws IOException, SMEServerError, XmlPullParserException
    {
        // The provider id is appended unencoded and the reply is discarded; only an exception
        // reports failure.
        final StringBuffer reqBuff = makeReqBuffer(ss, "doSetDefaultProvider", null).append("&pi_id=").append(providerId);
        final XmlPullParser res = XmlPullParsing.getResponseData(ss, reqBuff.toString());
    }

    public static void restartBackgroundTask(final SettingsStore ss, final String bt_id) throws IOException, SMEServerError, XmlPullParserException
    {
        // Sends the same URL that makeRestartBGTask returns; the reply is discarded.
        final StringBuffer reqBuff = makeReqBuffer(ss, "restartBackgroundTask", null).append("&bt_id=").append(bt_id);
        final XmlPullParser res = XmlPullParsing.getResponseData(ss, reqBuff.toString());
    }

    /**
     * The search text is URL-encoded while options are appended as given. Null or empty options
     * become "n"; for example searchInShared true and returnIDsOnly false give
     * &options=n&includeshared=y&onlyids=n.
     */
    public static CloudFileInfo[] doSearchFiles(final SettingsStore ss, final String searchStr, final String options, final boolean searchInShared, final boolean returnIDsOnly, final String folderID) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doSearchFiles", null)
                .append("&search=").append(URLEncoder.encode(searchStr))
                .append("&options=");
        if(options == null || options.length() == 0)
            reqBuff.append("n");
        else
            reqBuff.append(options);

        if(searchInShared)
            reqBuff.append("&includeshared=y");
        else
            reqBuff.append("&includeshared=n");

        if(returnIDsOnly)
            reqBuff.append("&onlyids=y");
        else
            reqBuff.append("&onlyids=n");

        return XmlPullParsing.getFoundFiles(ss, reqBuff.toString());
    }

    /**
     * Like login and registration, clears the stored token first so the request goes out with "*";
     * the code is URL-encoded and the parser's string result is returned.
     */
    public static String doActivation(final SettingsStore ss, final String code) throws IOException, SMEServerError, XmlPullParserException
    {
        ss.setAuthToken(null, null);
        final StringBuffer reqBuff = makeReqBuffer(ss, "doActivation", null)
                .append("&activationcode=").append(URLEncoder.encode(code));
        return XmlPullParsing.doActivation(ss, reqBuff.toString());
    }

    public static String getSyncFolderID(final SettingsStore ss, final String path, final String parentFolderId) throws IOException, SMEServerError, XmlPullParserException
    {
        //check if inside a selected cloud folder there is a folder called path
        String res = getFileIdByName(ss, path, parentFolderId);
        // The root id "0" takes the create path, and so does an empty or null lookup result.
        if(res == null || res.length() == 0 || res.equals("0"))
        {
            // The folder is created with path as both its name and its description, and because
            // createNewFolder returns nothing a second lookup fetches the new id; that second
            // result is returned as-is, even when it is null.
            createNewFolder(ss, parentFolderId, path, path);
            res = getFileIdByName(ss, path, parentFolderId);
        }

        return res;
    }


    /**
     * With isRoot true the answer is the constant "0" and no request is made; otherwise a
     * getProviders request is parsed for the default provider's folder id.
     */
    public static String getCurrentRoodFolderID(final SettingsStore ss, final boolean isRoot) throws IOException, SMEServerError, XmlPullParserException
    {
        if(isRoot)
        {
            return "0"; //cloud root
        }
        //otherwise the root is the folder of the default provider
        final StringBuffer reqBuff = makeReqBuffer(ss, "getProviders", null);
        return XmlPullParsing.getDefProviderDir(ss, reqBuff.toString());
    }

    /////////////////

    public static ProviderMetaDataEx getAddProviderMetaFields(final SettingsStore ss, final String pr_id) throws XmlPullParserException, IOException, SMEServerError
    {
        // Only the provider type id is sent, unencoded; the parser turns the reply into the
        // meta-field description returned to the caller.
        final StringBuffer reqBuff = makeReqBuffer(ss, "getAddProviderMetaFields", null)
                .append("&pr_id=").append(pr_id);
        return XmlPullParsing.getAddProviderMetaFields(ss, reqBuff.toString());
    }

    public static String getRequestTokenInit(final SettingsStore ss, final String pr_id) throws XmlPullParserException, IOException, SMEServerError
    {
        //user creates a new provider. Load login page for provider
        final StringBuffer reqBuff = makeReqBuffer(ss, "getRequestTokenInit", null)
                .append("&pr_id=").append(pr_id);
        return XmlPullParsing.getRequestTokenInit(ss, reqBuff.toString());
    }

    /**
     * The meta string travels URL-encoded in data with step=0. The OAuth token is optional and
     * URL-encoded when present, and the reply is parsed into the provider's bucket list.
     */
    public static BucketsInfo doAddProvderStepOne(final SettingsStore ss, final String pr_id, final String meta, final String oAuthToken) throws IOException, SMEServerError, XmlPullParserException
    {
        //user logs into the provider with login and password. Get the buckets list.
        final StringBuffer reqBuff = makeReqBuffer(ss, "doAddProvider", null)
                .append("&pr_id=").append(pr_id)
                .append("&step=0")
                .append("&data=").append(URLEncoder.encode(meta));
        if(oAuthToken != null)
        {
            reqBuff.append("&oauthtoken=").append(URLEncoder.encode(oAuthToken));
        }
        return XmlPullParsing.getProviderBuckets(ss, reqBuff.toString());
    }

    public static void doAddProvderStepTwo(final SettingsStore ss, final String pr_id, final String defaultBucket, final String buckets) throws IOException, SMEServerError, XmlPullParserException
    {
        //user selects which of the buckets shall be visible in the app
        final StringBuffer reqBuff = makeReqBuffer(ss, "doAddProvider", null);

        StringBuffer postBuff = new StringBuffer()
                .append("&pr_id=").append(pr_id)
                .append("&step=1")
                .append("&defaultbucket=").append(URLEncoder.encode(defaultBucket))
                .append("&buckets=").append(URLEncoder.encode(buckets));
        XmlPullParsing.getResponseDataPost(ss, reqBuff.toString(), postBuff.toString());

        //we expect no data... exception thrown in case of error
    }

    /**
     * Sends step=3 with savemyinfo=y or n, and the reply describes the newly added provider
     * instance.
     */
    public static ProviderInfo doAddProvderStepThree(final SettingsStore ss, final String pr_id, final boolean saveMyInfo) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doAddProvider", null)
                .append("&pr_id=").append(pr_id)
                .append("&step=3");
        if(saveMyInfo)
            reqBuff.append("&savemyinfo=y");
        else
            reqBuff.append("&savemyinfo=n");

        return XmlPullParsing.getNewProviderInfo(ss, reqBuff.toString());
    }

    public static void doProviderSync(final SettingsStore ss, final String pi_id) throws IOException, SMEServerError, XmlPullParserException
    {
        //Sync the provider, from the database, with the local state. Triggered when user accesses a provider from the app view.

        final StringBuffer reqBuff = makeReqBuffer(ss, "doProviderSync", null)
                .append("&pi_id=").append(pi_id);
        final XmlPullParser pp = XmlPullParsing.getResponseData(ss, reqBuff.toString());
    }

    /**
     * The reply is parsed for the id of the background task that runs the sync; doRemoveProvider
     * uses the same parser.
     */
    public static String doProviderSyncInBackground(final SettingsStore ss, final String pi_id) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doProviderSyncInBackground", null)
                .append("&pi_id=").append(pi_id);
        return XmlPullParsing.getSyncTaskID(ss, reqBuff.toString());
    }

    /**
     * Fetches the full task list on every call and returns the first task whose id equals bt_id,
     * or null when none matches, which includes a null bt_id.
     */
    public static BackgroundTask getBgTaskInfo(final SettingsStore ss, final String bt_id) throws IOException, SMEServerError, XmlPullParserException
    {
        final BackgroundTask[] bgInfo = getBackgroundTasks(ss);
        for(int i = 0; i < bgInfo.length; i++)
        {
            if(bgInfo[i].getID().equals(bt_id))
                return bgInfo[i];
        }
        return null;
    }

    /**
     * Two round trips: start the background sync, then look its task up by the returned id; the
     * result is null if the new task is not in the list.
     */
    public static BackgroundTask doProviderSyncInBackgroundEx(final SettingsStore ss, final String pi_id) throws IOException, SMEServerError, XmlPullParserException
    {
        final String res = doProviderSyncInBackground(ss, pi_id);
        return getBgTaskInfo(ss, res);
    }

    /**
     * Calls init, transfer and commit in that order, sharing one upload code. Any exception at any
     * step is logged under "upload issue 1" and rethrown unchanged, so the caller still sees the
     * failure; when the transfer fails, the commit is never sent.
     */
    public static CloudFileInfo doSimpleUpload(final SettingsStore ss, final String folderID, final String filePath, final String fileName, final String encryptPhrase, final String tags) throws Exception
    {
        try
        {
            final String uploadCode = doInitUpload(ss, folderID, fileName, encryptPhrase, tags);
            // A new DefaultHttpClient is created for each upload, and the uploader path is joined
            // directly onto the server address with the upload code as the whole query string.
            final DefaultHttpClient httpclient = new DefaultHttpClient();
            final String uploadToURL = ss.getSrvAdr() + "cgi-bin/uploader/uploader1.cgi?" + uploadCode;
            HttpRequest.doSingleFileUpload(httpclient, uploadToURL, filePath);
            return doCommitUpload(ss, uploadCode);
        }
        catch(Exception e)
        {
            SMELogger.addLog(ss.mCtx, "upload issue 1", e);
            throw e;
        }
    }

    /**
     * Stream-based variant: displayName serves as the file name at init, and contentType and size
     * are passed through to the transfer. Failures are logged under "upload issue 2" and rethrown.
     */
    public static CloudFileInfo doSimpleUpload(final SettingsStore ss, final String folderID, final InputStream file, final String displayName, final String contentType, final long size, final String encryptPhrase, final String tags) throws Exception
    {
        try
        {
            final String uploadCode = doInitUpload(ss, folderID, displayName, encryptPhrase, tags);
            final DefaultHttpClient httpclient = new DefaultHttpClient();
            final String uploadToURL = ss.getSrvAdr() + "cgi-bin/uploader/uploader1.cgi?" + uploadCode;
            HttpRequest.doSingleFileUpload(httpclient, uploadToURL, file, displayName, contentType, size);
            return doCommitUpload(ss, uploadCode);
        }
        catch(Exception e)
        {
            SMELogger.addLog(ss.mCtx, "upload issue 2", e);
            throw e;
        }
    }

    public static FilesFilterData getCurrentFilesFilter(final SettingsStore ss) throws IOException, SMEServerError, XmlPullParserException
    {
        // No parameters beyond the token; the parser returns the current filter settings.
        final StringBuffer reqBuff = makeReqBuffer(ss, "getFilesFilter", null);
        return XmlPullParsing.getFilesFilter(ss, reqBuff.toString());
    }

    public static void setFilesFilter(final SettingsStore ss, final FilesFilterData filter) throws IOException, SMEServerError, XmlPullParserException
    {
        // Target, type and data are appended exactly as held in the FilesFilterData, without URL
        // encoding.
        final StringBuffer reqBuff = makeReqBuffer(ss, "doSetFilesFilter", null)
                .append("&fl_target=").append(filter.mTarget)
                .append("&fl_type=").append(filter.mType)
                .append("&fl_data=").append(filter.mData);
        XmlPullParsing.getResponseData(ss, reqBuff.toString());
    }

    public static void removeFilter(final SettingsStore ss) throws IOException, SMEServerError, XmlPullParserException
    {
        // Removes the filter on the server; the reply is read only so that errors raise an
        // exception.
        final StringBuffer reqBuff = makeReqBuffer(ss, "doDeleteFilesFilter", null);
        XmlPullParsing.getResponseData(ss, reqBuff.toString());
    }

    /////////////////

    public static String getOAuthToken(final SettingsStore ss, final String requestToken) throws XmlPullParserException, IOException, SMEServerError
    {
        // The request token is appended unencoded, and the parsed OAuth token is returned.
        final StringBuffer reqBuff = makeReqBuffer(ss, "getOAuthToken", null)
                .append("&requesttoken=").append(requestToken);
        return XmlPullParsing.getOAuthToken(ss, reqBuff.toString());
    }

    public static String getFileBoxMail(final SettingsStore ss) throws XmlPullParserException, IOException, SMEServerError
    {
        // The getUserInfo reply is parsed into an XmlData of options, and the emailkeyword value
        // is returned; null comes back only when parsing yields no data.
        final StringBuffer reqBuff = makeReqBuffer(ss, "getUserInfo", null);
        final XmlData uiInfo = XmlPullParsing.getUserInfoOptions(ss, reqBuff.toString());
        if(uiInfo != null)
            return uiInfo.getValueSafe("emailkeyword");
        return null;
    }

    public static FileListData getFileBoxFolder(final SettingsStore ss) throws Exception
    {
        // Looks for a folder literally named FileBox directly under the cloud root "0"; if it is
        // absent the result is null, otherwise its listing is fetched with links and with the
        // filter applied.
        final String folder_id = getFileIdByName(ss, "FileBox", "0");
        if(folder_id == null)
            return null;
        return getCloudDir(ss, folder_id, false, false, true);
    }

    // removal runs as a background task, returns its id
    public static String doRemoveProvider(final SettingsStore ss, final String pi_id) throws IOException, SMEServerError, XmlPullParserException
    {
        // The provider instance id is appended unencoded, and the task id is parsed with the same
        // parser as doProviderSyncInBackground.
        final StringBuffer reqBuff = makeReqBuffer(ss, "doRemoveProvider", null).append("&pi_id=").append(pi_id);
        return XmlPullParsing.getSyncTaskID(ss, reqBuff.toString());
    }

    public static boolean hasTwitterLinks(final SettingsStore ss) throws IOException, SMEServerError, XmlPullParserException
    {
        // Only an allowlinks value of exactly "y" counts as true; any other value, or no parsed
        // data, gives false.
        final StringBuffer reqBuff = makeReqBuffer(ss, "getUserInfo", null);
        final XmlData uiInfo = XmlPullParsing.getUserInfoTwiter(ss, reqBuff.toString());
        if(uiInfo != null)
        {
            return "y".equals(uiInfo.getValueSafe("allowlinks"));
        }
        return false;
    }

    /**
     * Sends the doCopyFile function with force=n and background=y. Ids are URL-encoded and
     * comma-joined, so {"a","b"} becomes &fi_id=a,b; the first element is read unconditionally, so
     * the array must hold at least one id.
     */
    public static void doMoveFiles(final SettingsStore ss, final String[] files_ids, final String newParentFolderId) throws XmlPullParserException, IOException, SMEServerError
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doCopyFile", null);
        reqBuff.append("&fi_id=").append(URLEncoder.encode(files_ids[0]));
        for(int i = 1; i < files_ids.length; i++)
        {
            reqBuff.append(",").append(URLEncoder.encode(files_ids[i]));
        }
        reqBuff.append("&fi_pid=").append(URLEncoder.encode(newParentFolderId));
        reqBuff.append("&force=n&background=y");
        XmlPullParsing.getResponseData(ss, reqBuff.toString());
    }

    /**
     * The make… builders from here on return the URL unsent, so the caller chooses when and how to
     * send it and parse the reply.
     */
    public static String makeFileInfoReq(final SettingsStore ss, final String fileID)
    {
        return makeReqBuffer(ss, "getfileFullInfo", fileID).toString();
    }

    public static String makeLockFile(final SettingsStore ss, final String fileID)
    {
        return makeReqBuffer(ss, "lockfile", fileID).toString();
    }

    public static String makeUnlockFile(final SettingsStore ss, final String fileID)
    {
        return makeReqBuffer(ss, "unlockfile", fileID).toString();
    }

    /**
     * The parent id is appended as given, while data is URL-encoded into the url parameter.
     */
    public static String makeUploadFormURL(final SettingsStore ss, final String parentFolderId, final String data)
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "douploadFromWeb", null)
                .append("&fi_pid=").append(parentFolderId)
                .append("&url=").append(URLEncoder.encode(data));

        return reqBuff.toString();
    }

    public static SharedFileInfo[] getSharedByGroup(final SettingsStore ss, final String groupID) throws Exception
    {
        // The group id is appended unencoded; getSharedFiles both sends the request and parses the
        // shared entries.
        final StringBuffer reqBuff = makeReqBuffer(ss, "getSharedBygroup", null).append("&gr_id=").append(groupID);
        return XmlPullParsing.getSharedFiles(ss, reqBuff.toString());
    }

    /**
     * Builds, but does not send, a getFileURL request with shorturl=n and the stored token
     * appended directly. Password, days, hours and minutes are skipped when null or empty, so days
     * "2" with hours "" adds only &days=2. The three info fields are checked only for null, so an
     * empty string is still sent.
     */
    public static String getFileURLEx(final SettingsStore ss, final String theFileID, final String filePass, final String days, final String hours, final String mins, final boolean bNotifyFileWasDownloaded, final String infoName, final String infoReason, final String infoEmail) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuilder reqBuff = new StringBuilder();
        reqBuff.append(ss.getSrvAdr());
        if(ss.getSrvAdr().endsWith("/") == false)
            reqBuff.append("/");
        reqBuff.append("api/rpc.php?token=").append(ss.getAuthToken())
                .append("&function=getFileURL&shorturl=n&fi_id=").append(theFileID);
        if(filePass != null && filePass.length() > 0)
        {
            reqBuff.append("&password=").append(URLEncoder.encode(filePass));
        }

        if(days != null && days.length() > 0)
        {
            reqBuff.append("&days=").append(days);
        }
        if(hours != null && hours.length() > 0)
        {
            reqBuff.append("&hours=").append(hours);
        }
        if(mins != null && mins.length() > 0)
        {
            reqBuff.append("&minutes=").append(mins);
        }

        if(infoName != null)
        {
            reqBuff.append("&infoname=").append(URLEncoder.encode(infoName));
        }
        if(infoReason != null)
        {
            reqBuff.append("&inforeason=").append(URLEncoder.encode(infoReason));
        }
        if(infoEmail != null)
        {
            reqBuff.append("&infoemail=").append(URLEncoder.encode(infoEmail));
        }

        return reqBuff.toString();
    }

    /**
     * Returns the URL unsent; the file id goes in fi_id.
     */
    public static String makeGetFileComments(final SettingsStore ss, final String fileId)
    {
        return makeReqBuffer(ss, "getFileComments", fileId).toString();
    }

    public static String makeAddFileComment(final SettingsStore ss, final String fileid, final String commentstr)
    {
        // Every comment added this way carries emailnotification=n, and the comment text is
        // URL-encoded.
        return makeReqBuffer(ss, "addFileComment", fileid)
            .append("&emailnotification=n")
            .append("&comment=").append(URLEncoder.encode(commentstr)).toString();
    }

    ////////////////////////////////////////////////////////////////////

    // name, mimetype, extension and contents must not be null
    public static String makeNewEmptyFileReq(final SettingsStore ss, final String fi_pid, final String fileDesc, final String mimeType, final String extension, final String contents)
    {
        // fileDesc is what the server receives as fi_name; the parent id is appended unencoded and
        // the other values are URL-encoded.
        final StringBuffer reqBuff = makeReqBuffer(ss, "createNewEmptyFile", null)
                .append("&fi_name=").append(URLEncoder.encode(fileDesc))
                .append("&fi_extension=").append(URLEncoder.encode(extension))
                .append("&fi_pid=").append(fi_pid)
                .append("&contenttype=").append(URLEncoder.encode(mimeType))
                .append("&content=").append(URLEncoder.encode(contents));
        return reqBuff.toString();
    }

    public static String getDefSyncFolderID(final SettingsStore ss) throws IOException, SMEServerError, XmlPullParserException
    {
        // Returns a checkPathExists URL for a folder named My Memos under the root "0", not an id,
        // so the caller must send it and parse the reply.
        final StringBuffer reqBuff = makeReqBuffer(ss, "checkPathExists", null)
                .append("&path=").append(URLEncoder.encode("My Memos"))
                .append("&pid=").append(URLEncoder.encode("0"));
        return reqBuff.toString();
    }

    public static String getDeleteFileRequest(final SettingsStore ss, final  String fileID) throws IOException, SMEServerError, XmlPullParserException
    {
        // Produces the same URL as makeDeleteFileReq, with the id sent as both fi_id and fi_name.
        final StringBuffer reqBuff = makeReqBuffer(ss, "doDeleteFile", fileID).append("&fi_name=").append(fileID);
        //no error message, only "<data>ok</data>"
        return reqBuff.toString();
    }

    /**
     * Same init, transfer and commit order as doSimpleUpload, but the body is the contents string
     * itself; failures are logged under the same "upload issue 1" tag as the file-path upload and
     * rethrown.
     */
    public static CloudFileInfo doUploadFileContents(final SettingsStore ss, final String folderID, final String fileName, final String contents, final String encryptPhrase, final String tags) throws Exception
    {
        try
        {
            final String uploadCode = doInitUpload(ss, folderID, fileName, encryptPhrase, tags);
            final DefaultHttpClient httpclient = new DefaultHttpClient();
            final String uploadToURL = ss.getSrvAdr() + "cgi-bin/uploader/uploader1.cgi?" + uploadCode;
            HttpRequest.doContentsUpload(httpclient, uploadToURL, contents);
            return doCommitUpload(ss, uploadCode);
        }
        catch(Exception e)
        {
            SMELogger.addLog(ss.mCtx, "upload issue 1", e);
            throw e;
        }
    }


    public static SharedFileInfo[] getSharedByGroupEx(final SettingsStore ss, final String groupID, final String fileID, final String fileName) throws Exception
    {
        // The group id, file id and optional fi_id2 value are all appended unencoded; fi_id2 is
        // left out when fileName is null.
        final StringBuffer reqBuff = makeReqBuffer(ss, "getSharedBygroup", null);
        reqBuff.append("&gr_id=").append(groupID);
        reqBuff.append("&fi_id=").append(fileID);
        if(fileName != null)
            reqBuff.append("&fi_id2=").append(fileName);
        return XmlPullParsing.getSharedFiles(ss, reqBuff.toString());
    }

    public static CloudFileInfo getCloudFile(final SettingsStore ss, final String FID_ID) throws Exception
    {
        // Uses the getFile function through makeReqBuffer, and the reply is parsed into a single
        // CloudFileInfo.
        final StringBuffer reqBuff = makeReqBuffer(ss, "getFile", FID_ID);
        return XmlPullParsing.getCloudFile(ss, reqBuff.toString());
    }

    /**
     * This getUserInfo URL is also built inside isOrgUser, getUserSharingOptions and
     * hasUserInfoSOLR; each of those sends its own request, so asking for all three costs three
     * round trips.
     */
    public static String getUserInfo(final SettingsStore ss)
    {
        return makeReqBuffer(ss, "getUserInfo", null).toString();
    }

    public static boolean isOrgUser(final SettingsStore ss) throws XmlPullParserException, IOException, SMEServerError
    {
        return XmlPullParsing.isOrgUser(ss, makeReqBuffer(ss, "getUserInfo", null).toString());
    }

    public static OrgSharingOptions getUserSharingOptions(final SettingsStore ss) throws XmlPullParserException, IOException, SMEServerError
    {
        return XmlPullParsing.getOrgSharingOptions(ss, makeReqBuffer(ss, "getUserInfo", null).toString());
    }

    public static boolean hasUserInfoSOLR(final SettingsStore ss) throws XmlPullParserException, IOException, SMEServerError
    {
        return XmlPullParsing.hasUserInfoSOLR(ss, makeReqBuffer(ss, "getUserInfo", null).toString());
    }

    public static FileListData doSearchFilesEx(final SettingsStore ss, final String searchStr, final String type, final String parentFolderID) throws IOException, SMEServerError, XmlPullParserException
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "getFilesByQuickFilter", null);
        // A type containing "x" makes the search text go to fi_extension, any other type sends it
        // as fi_name; for example type "x" gives &fi_extension=<text>&type=x.
        if(type.contains("x"))
            reqBuff.append("&fi_extension=");
        else
            reqBuff.append("&fi_name=");
        reqBuff.append(URLEncoder.encode(searchStr)).append("&type=").append(type);

        String realParentFolderID = parentFolderID;
        // The parent id is not sent to the server; it is passed to the parser only, with null
        // replaced by the root "0".
        if (parentFolderID == null) //default to the root
            realParentFolderID = "0";

        return XmlPullParsing.getCloudDir(ss, reqBuff.toString(), realParentFolderID, false);
    }


    /**
     * The folder id rides in fi_id and is also passed to getCloudDirEx along with bWithLinks; the
     * two booleans map to limitlonglists 1 or 0 and ignorefilter y or n.
     */
    public static FileListData getCloudDir(final SettingsStore ss, final String FID_ID, final boolean bLimitLongLists, final boolean bIgnoreFilter, final boolean bWithLinks) throws Exception
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "getFilesList", FID_ID);
        if(bLimitLongLists)
            reqBuff.append("&limitlonglists=1");
        else
            reqBuff.append("&limitlonglists=0");

        if(bIgnoreFilter)
            reqBuff.append("&ignorefilter=y");
        else
            reqBuff.append("&ignorefilter=n");

        reqBuff.append("&commentstatus=y");
        // Only the "|locked" part is URL-encoded, giving options=all_fields%7Clocked.
        reqBuff.append("&options=").append("all_fields").append(URLEncoder.encode("|locked"));

        return XmlPullParsing.getCloudDirEx(ss, reqBuff.toString(), FID_ID, true, bWithLinks);
    }

    public static String makeFileThumbReq(final SettingsStore ss, final String fileID, final int size)
    {
        // The size is appended as a decimal number, so 128 yields &thumbnail=128.
        return makeReqBuffer(ss, "getFile", fileID).append("&thumbnail=").append(size).toString();
    }

    public static String makeFavouriteFileReq(final SettingsStore ss, final String fileID, final boolean setFav)
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doFavouriteFile", fileID);
        if(setFav)
            reqBuff.append("&fi_favorite=1");
        else
            reqBuff.append("&fi_favorite=0");
        return reqBuff.toString();
    }

    public static String makePublicFileReq(final SettingsStore ss, final String fileID, final boolean setPublic)
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doPublicFile", fileID);
        if(setPublic)
            reqBuff.append("&fi_public=1");
        else
            reqBuff.append("&fi_public=0");
        return reqBuff.toString();
    }

    ///////////////////////

    public static String makeDeleteFileReq(final SettingsStore ss, final  String fileID)
    {
        // The id goes out as both fi_id and fi_name, just as in deleteFile.
        return makeReqBuffer(ss, "doDeleteFile", fileID).append("&fi_name=").append(fileID).toString();
        //no error message, only "<data>ok</data>"
    }

    public static String makeDeleteFolderReq(final SettingsStore ss, final  String fileID)
    {
        return makeReqBuffer(ss, "doDeleteFolder", fileID).append("&fi_name=").append(fileID).toString();
    }

    /**
     * Same parameter rules as renameFile: the name is always encoded and sent, while description
     * and tags appear only when non-null.
     */
    public static String makeRenameFileReq(final SettingsStore ss, final  String fileID, final String theFileName, final String desc, final String tags)
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doRenameFile", fileID);
        reqBuff.append("&fi_name=").append(URLEncoder.encode(theFileName));
        if(desc != null)
        {
            reqBuff.append("&fi_description=").append(URLEncoder.encode(desc));
        }
        if(tags != null)
        {
            reqBuff.append("&fi_tags=").append(URLEncoder.encode(tags));
        }
        return reqBuff.toString();
    }

    public static String makeRenameFolderReq(final SettingsStore ss, final String fileID, final String theFolderName, final String desc, final String tags)
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doRenameFolder", fileID);
        reqBuff.append("&fi_name=").append(URLEncoder.encode(theFolderName));
        if(desc != null)
        {
            reqBuff.append("&fi_description=").append(URLEncoder.encode(desc));
        }
        if(tags != null)
        {
            reqBuff.append("&fi_tags=").append(URLEncoder.encode(tags));
        }
        return reqBuff.toString();
    }

    /**
     * Same parameter rules as createNewFolder: a null FOLDER_ID leaves fi_pid out.
     */
    public static String makeNewFolderReq(final SettingsStore ss, final String FOLDER_ID, final String folderName, final String description)
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doCreateNewFolder", null);

        if(FOLDER_ID != null)
        {
            reqBuff.append("&fi_pid=").append(FOLDER_ID);
        }
        reqBuff.append("&fi_name=").append(URLEncoder.encode(folderName));
        if(description != null)
        {
            reqBuff.append("&fi_description=").append(URLEncoder.encode(description));
        }
        return reqBuff.toString();
    }

    public static String makeClipboardFiles(final SettingsStore ss)
    {
        // Always asks for full entries, since returnonlyids is fixed at n.
        return makeReqBuffer(ss, "getClipboardFiles", null).append("&returnonlyids=n").toString();
    }

    /**
     * Like doMoveFiles, but background=n and the URL is returned unsent; the list must hold at
     * least one id because element 0 is read unconditionally.
     */
    public static String makeCopyFilesReq(final SettingsStore ss, final ArrayList<String> filesIds, final String newParentFolderId) throws XmlPullParserException, IOException, SMEServerError
    {
        final StringBuffer reqBuff = makeReqBuffer(ss, "doCopyFile", null);
        reqBuff.append("&fi_id=").append(URLEncoder.encode(filesIds.get(0)));
        for(int i = 1; i < filesIds.size(); i++)
        {
            reqBuff.append(",").append(URLEncoder.encode(filesIds.get(i)));
        }
        reqBuff.append("&fi_pid=").append(URLEncoder.encode(newParentFolderId));
        reqBuff.append("&force=n&background=n");
        return reqBuff.toString();
    }

    public static String makeCopyFolders(final SettingsStore ss, final ArrayList<String> folderIds, final String newParentFolderId) throws XmlPullParserException, IOException, SMEServerError
    {
        // Folder copies name the target as dir_id rather than fi_pid and send no force or
        // background flags; ids are encoded and comma-joined, and at least one is required.
        final StringBuffer reqBuff = makeReqBuffer(ss, "doCopyFolders", null);
        reqBuff.append("&fi_id=").append(URLEncoder.encode(folderIds.get(0)));
        for(int i = 1; i < folderIds.size(); i++)
        {
            reqBuff.append(",").append(URLEncoder.encode(folderIds.get(i)));
        }
        reqBuff.append("&dir_id=").append(URLEncoder.encode(newParentFolderId));
        return reqBuff.toString();
    }

    public static String makeRestartBGTask(final SettingsStore ss, final String taskID)
    {
        // Returns the same URL that restartBackgroundTask sends itself.
        return makeReqBuffer(ss, "restartBackgroundTask", null).append("&bt_id=").append(taskID).toString();
    }

    public static String makeDeleteBGTask(final SettingsStore ss, final String taskID)
    {
        return makeReqBuffer(ss, "deleteBackgroundTask", null).append("&bt_id=").append(taskID).toString();
    }

    public static String makePdfFileReq(final SettingsStore ss, final  String fileID)
    {
        // The file id rides in fi_id, with autologin=y always added.
        return makeReqBuffer(ss, "getDocumentAnnotationsUrl", fileID).append("&autologin=y").toString();
    }

    public static FileListData getTrashFolder(final SettingsStore ss, final String folderID) throws Exception
    {
        // Asks for entries starting at offset 0 with a count of 1000, and no further pages are
        // requested here; the folder id also goes to the parser.
        final StringBuffer reqBuff = makeReqBuffer(ss, "getFolderContentsFromTrash", folderID)
                .append("&from=0")
                .append("&count=1000");
        return XmlPullParsing.getTrashFolder(ss, reqBuff.toString(), folderID);
    }

    public static String makeEmptyTrashInBackground(final SettingsStore ss)
    {
        // Returns the URL unsent, with no parameters beyond the token and function.
        return makeReqBuffer(ss, "emptyTrashInBackground", null).toString();
    }

    public static String makeDoRestoreFromTrash(final SettingsStore ss, final String FI_ID)
    {
        return makeReqBuffer(ss, "doRestoreFromTrash", FI_ID).toString();
    }

    public static String makeDoDeleteFromTrash(final SettingsStore ss, final String FI_ID)
    {
        return makeReqBuffer(ss, "doDeleteFromTrash", FI_ID).toString();
    }

    public static String getApplianceInfo(final SettingsStore ss)
    {
        // The token is hard-wired to "*", so this URL never carries the stored token even after
        // login.
        final StringBuffer reqBuff = new StringBuffer();
        reqBuff.append(ss.getSrvAdr());
        if(ss.getSrvAdr().endsWith("/") == false)
            reqBuff.append("/");
        reqBuff.append("api/rpc.php?token=*&function=getApplianceInfo");
        return reqBuff.toString();
    }

    ////////////////////////

    // the data is passed Base64 encoded as the last path segment
    public static String makeGetTempToken(final SettingsStore ss, final String data) throws IOException, SMEServerError, XmlPullParserException
    {
        String url = ss.getSrvAdr();
        if(url.endsWith("/") == false)
            url += "/";
        url += "api/*/gettempauthtoken/";
        // The data's bytes, taken in the platform's default charset, are Base64-encoded and used
        // as the final path segment of the URL.
        url += Base64.encodeBytes(data.getBytes());
        return url;
    }

    /**
     * Same pattern as makeGetTempToken, pointing at getAuthTokenStatus instead; the RegFormData
     * created at the start plays no part in the returned URL.
     */
    public static String makeGetTempTokenStatus(final SettingsStore ss, final String data) throws IOException, SMEServerError, XmlPullParserException
    {
        RegFormData regData = new RegFormData();
        String url = ss.getSrvAdr();
        if(url.endsWith("/") == false)
            url += "/";
        url += "api/*/getAuthTokenStatus/";
        url += Base64.encodeBytes(data.getBytes());

        return url;
    }

    /**
     * The stored OAuth token, Base64-encoded, becomes the last path segment.
     */
    public static String makeGetTokenByAuthToken(final SettingsStore ss) throws IOException, SMEServerError, XmlPullParserException
    {
        //api/*/getTokenByAuthToken/<token>
        String url = ss.getSrvAdr();
        if(url.endsWith("/") == false)
            url += "/";

        url += "api/*/getTokenByAuthToken/";
        url += Base64.encodeBytes(ss.getOauthToken().getBytes());
        return url;
    }

    public static String makeAuditLogReq(final SettingsStore ss, final String text, final String actiontype) throws Exception
    {
        // The audit text is URL-encoded, securecode is the md5 of the stored user name, and the
        // log type is appended as given.
        final StringBuffer reqBuff = makeReqBuffer(ss, "postToAuditLogs", null)
                .append("&audittext=").append(URLEncoder.encode(text))
                .append("&securecode=").append(md5(ss.getUserName()))
                .append("&logtype=").append(actiontype);

        return reqBuff.toString();
    }

    // hex MD5 of the salted, lower-cased data
    public static String md5(final String data) throws Exception
    {
        // The fixed prefix is joined to the lower-cased input before hashing, so ABC and abc give
        // the same digest.
        final String sentence = "YOUR_AUDIT_SALT" + data.toLowerCase();
        final MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(sentence.getBytes());

        final byte[] digest = md.digest();
        final StringBuilder hexString = new StringBuilder();
        // Each of the 16 digest bytes becomes two lower-case hex digits: b & 0xFF turns a byte of
        // -1 into 255, giving "ff", and a byte of 10 gives "a", padded to "0a", so the result is
        // always 32 characters long.
        for (byte b : digest)
        {
            String s = Integer.toHexString(b & 0xFF);
            while (s.length() < 2)
                s = "0" + s;
            hexString.append(s);
        }
        return hexString.toString();
    }

    public static void sendAuditLogFromDisk(final SettingsStore ss, final String fileID) throws Exception
    {
        // One request fetches the file name and a second posts the audit entry; if the name lookup
        // returns null, String.format writes the word null into the text.
        final String fileName = getFileNameByID(ss, fileID);
        final String text = String.format("username %s shared file %s with Drive on Android device", ss.getUserName(), fileName);
        final String reqs = makeAuditLogReq(ss, text, "s");
        XmlPullParsing.getResponseData(ss, reqs);
    }

    public static void sendAuditLogAddForSyn(final SettingsStore ss, final String fileID) throws Exception
    {
        // Same two-request pattern as sendAuditLogFromDisk, with a message about setting up a
        // folder sync; any failure propagates to the caller.
        final String fileName = getFileNameByID(ss, fileID);
        final String text = String.format("username %s setup a sync for Folder %s on Android device", ss.getUserName(), fileName);
        final String reqs = makeAuditLogReq(ss, text, "s");
        XmlPullParsing.getResponseData(ss, reqs);
    }

    public static void sendAuditLogSyncStart(final SettingsStore ss, final String fileID)
    {
        // Any exception from the name lookup or the audit post is caught and dropped, so logging
        // the start of a sync can never make the sync itself fail; the text also includes the app
        // version.
        try
        {
            final String fileName = getFileNameByID(ss, fileID);
            final String text = String.format("a sync for user %s (ver. no %s) for folder %s is starting\n", ss.getUserName(),
                    ss.getAppVersion(), fileName);
            final String reqs = makeAuditLogReq(ss, text, "s");
            XmlPullParsing.getResponseData(ss, reqs);
        }
        catch(Exception e)
        {
        }
    }

    public static void sendAuditLogSyncEnd(final SettingsStore ss, final String fileID)
    {
        // As with the start entry, every exception is swallowed, so the completion message either
        // reaches the server or is silently lost.
        try
        {
            final String fileName = getFileNameByID(ss, fileID);
            final String text = String.format("a sync for user %s for folder %s is completing\n", ss.getUserName(), fileName);
            final String reqs = makeAuditLogReq(ss, text, "s");
            XmlPullParsing.getResponseData(ss, reqs);
        }
        catch(Exception e)
        {
        }
    }
}
