/*
 * Parses the server's XML responses into data objects with a forward-only XmlPullParser. Request
 * methods fetch the bytes, position a parser on the root response element and run
 * checkResponseHeader, which throws SMEServerError unless status is ok. An error whose message
 * contains "Token expired" leads to one resendAuth call, a token swap in the URL and a repeated
 * request. Extractors share that parser and build on getNextTag, getNextText, getFirstChild,
 * getNextChild and the skip helpers, using getDepth to find where a block ends. Each reader leaves
 * the parser where the next one expects it, so call order matters; directory listings may be
 * cached in files through FoldersCache.
 */
package ta.smestorageg.xml;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.SplashForm;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.FoldersCache;
import ta.smestorageg.utils.HttpRequest;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.dataobjects.AllProvidersInfo;
import ta.smestorageg.xml.dataobjects.AllSharedInfo;
import ta.smestorageg.xml.dataobjects.BackgroundTask;
import ta.smestorageg.xml.dataobjects.BucketInfo;
import ta.smestorageg.xml.dataobjects.BucketsInfo;
import ta.smestorageg.xml.dataobjects.BusinessGroup;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.CommentData;
import ta.smestorageg.xml.dataobjects.FileListData;
import ta.smestorageg.xml.dataobjects.FileProp;
import ta.smestorageg.xml.dataobjects.FilesFilterData;
import ta.smestorageg.xml.dataobjects.GroupUser;
import ta.smestorageg.xml.dataobjects.LoginTokenData;
import ta.smestorageg.xml.dataobjects.OrgSharingOptions;
import ta.smestorageg.xml.dataobjects.PackagesData;
import ta.smestorageg.xml.dataobjects.ProviderInfo;
import ta.smestorageg.xml.dataobjects.ProviderMetaData;
import ta.smestorageg.xml.dataobjects.ProviderMetaDataEx;
import ta.smestorageg.xml.dataobjects.RegFormData;
import ta.smestorageg.xml.dataobjects.SharedFileInfo;
import ta.smestorageg.xml.dataobjects.SharedFolderInfo;
import ta.smestorageg.xml.dataobjects.XMLResponse;
import ta.smestorageg.xml.dataobjects.XmlData;

public class XmlPullParsing {
    /**
     * Skips every event before the first start tag, such as an XML declaration, comments or
     * whitespace. If the document ends first, or the first element has another name, it throws. On
     * return the parser sits on that start tag. For example, input beginning with an XML
     * declaration followed by an opening response tag leaves the parser on response.
     */
    public static void beginDocument(XmlPullParser parser, String firstElementName) throws XmlPullParserException, IOException {
        int type;
        while ((type = parser.next()) != parser.START_TAG
                && type != parser.END_DOCUMENT) {
            // Empty loop
        }
        if (type != parser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        if (!parser.getName().equals(firstElementName)) {
            throw new XmlPullParserException("Unexpected start tag: found " + parser.getName()
                    + ", expected " + firstElementName);
        }
    }

    /**
     * The InputStreamReader decodes with the platform default charset. The parser is returned
     * already on the root response start tag, which is where checkResponseHeader expects to begin
     * reading.
     */
    static XmlPullParser getParser(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new InputStreamReader(in));
        beginDocument(parser, "response");
        return parser;
    }

    /**
     * Builds the same parser as getParser but wraps it with its stream in an XmlPullParserEx, so a
     * caller can close the stream once reading is done.
     */
    static XmlPullParserEx getParserEx(InputStream in) throws Exception {
        XmlPullParserEx result;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new InputStreamReader(in));
            beginDocument(parser, "response");
            result = new XmlPullParserEx(parser, in);
        } catch (Exception e) {
            // On failure the caller never receives the stream, so it has to be closed here before
            // the exception is rethrown.
            in.close();
            throw e;
        }
        return result;
    }

    /**
     * Copies the URL up to and including "token=", appends the current token from the settings,
     * then appends whatever follows from the next '&'. For example, "a?token=old&x=1" gives pos 2
     * and tp 8, so the result is "a?token=" plus the new token plus "&x=1". When token is the last
     * parameter, nothing is appended after the new token.
     */
    static String replaceToken(SettingsStore mSettings, String url) {
        StringBuffer res = new StringBuffer();
        int pos = url.indexOf("token=");
        int tp = pos + "token=".length();
        res.append(url.subSequence(0, tp));
        res.append(mSettings.getAuthToken());
        pos = url.indexOf('&', tp);
        if (pos != -1) {
            res.append(url.substring(pos));
        }
        return res.toString();
    }

    /**
     * With OAuth login this returns without fetching anything. The retry in the request methods
     * then repeats with the token already stored.
     */
    static void resendAuth(SettingsStore mSettings) throws IOException, SMEServerError, XmlPullParserException {
        if (SplashForm.HAS_OAUTH_LOGIN) {
            return;
        }
        LoginTokenData tok;
        // The credentials last entered on the login form are preferred when both are set;
        // otherwise the user name and password stored in the settings are used.
        if (LoginForm.mLastUser != null && LoginForm.mLastPass != null) {
            tok = ServerCalls.getToken(mSettings, LoginForm.mLastUser, LoginForm.mLastPass, null);
        } else {
            tok = ServerCalls.getToken(mSettings, mSettings.getUserName(), mSettings.getUserPass(), null);
        }
        // Both the new token and its auto-login code are stored, so later replaceToken calls pick
        // up the new token.
        mSettings.setAuthToken(tok.getToken(), tok.getAutoLoginCode());
    }

    /**
     * Advances through every event, including end tags, until the next start tag at any depth, and
     * returns its name. It returns null at end of document. Because it does not stop at end tags,
     * it can leave the current element; callers compare getDepth before and after to detect that.
     */
    static String getNextTag(XmlPullParser pr) throws XmlPullParserException, IOException {
        int evt;
        while ((evt = pr.next()) !=  XmlPullParser.END_DOCUMENT) {
            switch (evt) {
                case XmlPullParser.START_TAG:
                    return pr.getName();
            }
        }
        return null;
    }

    /**
     * Requires the parser on a start tag and accepts only plain text content. Text must be
     * followed directly by the element's end tag, where the parser is left. An empty element
     * returns "" and leaves the parser on its end tag. An element containing a child element
     * throws.
     */
    static String getNextText(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        String result = "";
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new XmlPullParserException(
                    parser.getPositionDescription()
                            + ": parser must be on START_TAG to read next text", parser, null);
        }
        int eventType = parser.next();
        if (eventType == XmlPullParser.TEXT) {
            result = parser.getText();
            eventType = parser.next();
            if (eventType != XmlPullParser.END_TAG) {
                throw new XmlPullParserException(
                        parser.getPositionDescription()
                                + ": event TEXT it must be immediately followed by END_TAG", parser, null);
            }
        } else if (eventType == XmlPullParser.END_TAG) { // we've just read empty string element
        } else {
            throw new XmlPullParserException(
                    parser.getPositionDescription()
                            + ": parser must be on START_TAG or TEXT to read text", parser, null);
        }
        return result;
    }

    // tolerates elements whose text is followed by nested tags; such elements yield an empty string
    static String getNextTextEx(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        // Starts like getNextText, so it too throws when a child tag comes directly after the
        // start tag with no text before it.
        String result = "";
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new XmlPullParserException(
                    parser.getPositionDescription()
                            + ": parser must be on START_TAG to read next text", parser, null);
        }
        int eventType = parser.next();
        if (eventType == XmlPullParser.TEXT) {
            result = parser.getText();
            eventType = parser.next();
            if (eventType != XmlPullParser.END_TAG) {
                // Skipping from the nested start tag also consumes the rest of the outer element,
                // including its own end tag. The parser therefore ends on the outer END_TAG, the
                // same place getNextText leaves it.
                if (eventType == XmlPullParser.START_TAG) {
                    skipCurrentTagEx(parser);
                }
                result = "";
            }
        } else if (eventType == XmlPullParser.END_TAG) { // we've just read empty string element
        } else {
            throw new XmlPullParserException(
                    parser.getPositionDescription()
                            + ": parser must be on START_TAG or TEXT to read text", parser, null);
        }
        return result;
    }

    /**
     * Stops at the first end tag whose depth is below the depth at the call. Called on a nested
     * child's start tag, this means the parent's end tag. For example, in a text-then-child
     * element a containing child b, b is at depth 2. The end of b reports depth 2 and does not
     * stop the loop; the end of a reports depth 1 and does.
     */
    static void skipCurrentTagEx(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType;
        int base = parser.getDepth();
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT
                && (eventType != XmlPullParser.END_TAG || parser.getDepth() >= base)) {
        }
    }

    /**
     * Called on a start tag, this stops at that element's own end tag, whose depth equals base.
     * Nested children report greater depths and are passed over. An empty element stops at once on
     * its end tag.
     */
    static void skipCurrentTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType;
        int base = parser.getDepth();
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT
                && (eventType != XmlPullParser.END_TAG || parser.getDepth() > base)) {
        }
    }


    /**
     * Called on a start tag at depth d, a child's start tag has depth d+1, so the name is returned
     * only when the next tag is deeper. If the element has no children, the parser has already
     * moved onto a later tag when null is returned. This is why several readers check for a
     * current START_TAG before advancing again.
     */
    static String getFirstChild(XmlPullParser parser) throws XmlPullParserException, IOException {
        int base = parser.getDepth();
        String next = getNextTag(parser);
        if (parser.getDepth() > base) {
            return next;
        }
        return null;
    }

    /**
     * Called on a child's end tag, that end tag reports the child's depth, so a following sibling
     * start tag has the same depth and its name is returned. Once the parent closes, the next
     * start tag is shallower and null is returned, with the parser left on that tag. For example,
     * inside r with children a and b, the end of a is at depth 2 and the start of b is at depth 2,
     * so "b" is returned.
     */
    static String getNextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
        int base = parser.getDepth();
        String next = getNextTag(parser);
        if (parser.getDepth() == base) {
            return next;
        }
        return null;
    }

    /**
     * Called on a record's start tag, this collects each direct child's name and text into
     * XmlData, returning null when the record has no children. When reading stops, the parser sits
     * on the first start tag after the record, or at end of document. A list reader then compares
     * that tag's depth to decide whether another record follows.
     */
    static XmlData getCurrnetTagDataEx(XmlPullParser parser) throws XmlPullParserException, IOException {
        XmlData result = new XmlData();
        String first = getFirstChild(parser);
        if (first == null) {
            return null;
        }
        result.addTag(first, getNextTextEx(parser));

        String next;
        while ((next = getNextChild(parser)) != null) {
            result.addTag(next, getNextTextEx(parser));
        }
        return result;
    }

    /**
     * Same walk as getCurrnetTagDataEx but with getNextText. Any child element that has its own
     * child element makes it throw instead of yielding "".
     */
    static XmlData getCurrnetTagData(XmlPullParser parser) throws XmlPullParserException, IOException {
        XmlData result = new XmlData();
        String first = getFirstChild(parser);
        if (first == null) {
            return null;
        }
        result.addTag(first, getNextText(parser));

        String next;
        while ((next = getNextChild(parser)) != null) {
            result.addTag(next, getNextText(parser));
        }
        return result;
    }

    /**
     * Reads the status, statusmessage and warning tags in any order and stops at the first other
     * tag. The parser is left on that start tag, the first element of the response body.
     * SMEServerError carries the message, the status code and the URL.
     */
    static void checkResponseHeader(XmlPullParser parser, String pURL) throws XmlPullParserException, IOException, SMEServerError {
        String tag;
        XMLResponse resp = new XMLResponse();
        while ((tag = getNextTag(parser)) != null) {
            if (tag.equals("status")) {
                resp.mCode = getNextText(parser);
            } else if (tag.equals("statusmessage")) {
                resp.mRespMsg = getNextText(parser);
            } else if (tag.equals("warning")) {
                resp.mWarning = getNextText(parser);
            } else {
                break;
            }
        }
        if (!resp.mCode.equals("ok")) {
            throw new SMEServerError(resp.mRespMsg, resp.mCode, pURL);
        }
    }

    /**
     * Needs the parser on a start tag, as checkResponseHeader leaves it, and takes that tag's text
     * first. It then reads every later start tag in the document, at any depth, as a name and text
     * pair. The response is therefore expected to be a flat run of text elements, since an element
     * with children makes getNextText throw.
     */
    public static LoginTokenData getLoginToken(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        XmlData result = new XmlData();
        result.addTag(parser.getName(), getNextText(parser));
        String next;
        while ((next = getNextTag(parser)) != null) {
            result.addTag(next, getNextText(parser));
        }
        return new LoginTokenData(result);
    }

    public static LoginTokenData getLoginToken(SettingsStore pStore, String url) throws XmlPullParserException, IOException, SMEServerError {
        return getLoginToken(getResponseData(pStore, url));
    }

    /**
     * Called on a list element's start tag. getFirstChild moves onto the first record, and base is
     * the record depth. Each getCurrnetTagData call reads one record and stops on the next start
     * tag, and the loop continues while that tag is at record depth. For example, with response at
     * depth 1, files at 2 and records f1 and f2 at 3, reading f1 ends on f2 at depth 3, so it
     * continues. A following sibling of files at depth 2 ends the loop.
     */
    static ArrayList<XmlData> getListData(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<XmlData> result = new ArrayList<>();
        if(getFirstChild(parser) == null) {
            return result;
        }
        int base = parser.getDepth();
        XmlData record = getCurrnetTagData(parser);
        // Records without children come back as null and are dropped. By then the parser has
        // already moved to the next tag, so a sibling record after an empty one is still read.
        if ((record != null) && !record.isEmpty()) {
            result.add(record);
        }
        while (base == parser.getDepth()) {
            record = getCurrnetTagData(parser);
            if ((record != null) && !record.isEmpty()) {
                result.add(record);
            }
        }
        return result;
    }

    /**
     * Same traversal as getListData, but the records are read with the tolerant text reader.
     */
    static ArrayList<XmlData> getListDataEx(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<XmlData> result = new ArrayList<>();
        if(getFirstChild(parser) == null) {
            return result;
        }
        int base = parser.getDepth();
        XmlData record = getCurrnetTagDataEx(parser);
        if ((record != null) && !record.isEmpty()) {
            result.add(record);
        }
        while (base == parser.getDepth()) {
            record = getCurrnetTagDataEx(parser);
            if ((record != null) && !record.isEmpty()) {
                result.add(record);
            }
        }
        return result;
    }

    // ----------- cloud -----------------------------------

    static CloudFileInfo[] getFiles(XmlPullParser parser, boolean pIsSortted) throws XmlPullParserException, IOException, SMEServerError {
        // Records are read in document order; pIsSortted only selects which SortHelpers conversion
        // builds the array.
        ArrayList<XmlData> lst = getListData(parser);
        if (!pIsSortted) {
            return SortHelpers.convertToFiles(lst);
        } else {
            return SortHelpers.convertToSortedFiles(lst);
        }
    }

    static CloudFileInfo getFile(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        // Reads the children of the current element as one file record.
        return new CloudFileInfo(getCurrnetTagData(parser));
    }

    /**
     * Scans the response body and reads a filelist element as the file array, skipping any other
     * element whole. The current tag name is reused when the parser already sits on a start tag,
     * because the header check and the list readers both stop on the next tag. Without that reuse,
     * the tag would be passed over. mParentID is set from the argument whatever the response
     * holds.
     */
    static FileListData getCloudDir(XmlPullParser parser, String pParentID, boolean pIsSortted) throws XmlPullParserException, IOException, SMEServerError {
        String tag;
        FileListData result = new FileListData();
        while ((tag = ((parser.getEventType() == XmlPullParser.START_TAG) ? parser.getName() : getNextTag(parser))) != null) {
            if (tag.equals("filelist")) {
                result.mCloudFiles = getFiles(parser, pIsSortted);
            } else {
                skipCurrentTag(parser);
            }
        }
        result.mParentID = pParentID;
        return result;
    }

    /**
     * A response without a tasks element yields an empty list, so the conversion still returns an
     * array.
     */
    static BackgroundTask[] getBackgroundTask(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        ArrayList<XmlData> lst = null;
        if (goToTag(parser, "tasks")) {
            lst = getListDataEx(parser);
        } else {
            lst = new ArrayList<XmlData>();
        }
        return SortHelpers.convertToBackgroundTask(lst);
    }

    public static BackgroundTask[] getBackgroundTask(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {
        // The parser arrives positioned on the first body tag after the header check, and goToTag
        // can match that tag directly.
        return getBackgroundTask(getResponseData(mSettings, url));
    }

    // ------------- providers ------------------

    static ProviderInfo[] getProviderInfo(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Expects the parser on the start tag of a provider list element, such as used or allowed.
        return SortHelpers.convertToProviderInfo(getListData(parser));
    }

    public static ProviderInfo[] getProviderInfo(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {
        return getProviderInfo(getResponseData(mSettings, url));
    }

    // ------------- shared ------------------

    static SharedFileInfo[] getSharedFiles(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Expects the parser on the start tag of a shared-file list, such as foruser or byuser.
        return SortHelpers.convertToSharedFiles(getListData(parser));
    }

    public static SharedFileInfo[] getSharedFiles(SettingsStore mSettings, String pURL) throws XmlPullParserException, IOException, SMEServerError {
        return getSharedFiles(getResponseData(mSettings, pURL));
    }

// --------------------- Generic ----------------------


    public static String getTagValue(XmlPullParser parser, String pTag) throws XmlPullParserException, IOException, SMEServerError {
        // Always advances before comparing, so the tag the parser currently sits on is never
        // matched. Elements that do not match are skipped whole, so a pTag nested inside one of
        // them is not found. Returns null at end of document.
        String tag;
        while ((tag = getNextTag(parser)) != null) {
            if (tag.equals(pTag)) {
                return getNextText(parser);
            } else {
                skipCurrentTag(parser);
            }
        }
        return null;
    }

    public static boolean goToTag(XmlPullParser parser, String pTag) throws XmlPullParserException, IOException, SMEServerError {
        // This check lets a caller match the tag the header check left the parser on. It also
        // means a second goToTag call, made while on a matching parent, descends into that
        // parent's children. getUserInfoTwiter relies on this.
        if ((parser.getEventType() == XmlPullParser.START_TAG) && (parser.getName().equals(pTag))) {
            return true;
        }
        String tag;
        while ((tag = getNextTag(parser)) != null) {
            if (tag.equals(pTag)) {
                return true;
            } else {
                // Only later non-matching elements are skipped whole. The current element's own
                // children are searched, because the first getNextTag call moves into them.
                skipCurrentTag(parser);
            }
        }
        return false;
    }

    // --------------------- Groups -------------------------

    static GroupUser[] getUsers(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        // Expects the parser on the gr_users start tag; each record becomes one GroupUser in
        // document order.
        ArrayList<XmlData> lst = getListData(parser);
        GroupUser[] result = new GroupUser[lst.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new GroupUser(lst.get(i));
        }
        return result;
    }

    /**
     * Called on a group's start tag. Each tag found deeper than the group is one field. The first
     * tag at or above the group's depth, or end of document where depth is 0, ends the group and
     * leaves the parser there for getGroups. Unknown fields are skipped with their content.
     */
    public static BusinessGroup getGroup(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        String tag;
        BusinessGroup result = new BusinessGroup();
        int base = parser.getDepth();
        while (true) {
            tag = getNextTag(parser);
            if (base >= parser.getDepth()) {
                return result;
            }
            if (tag == null) {
                return null;
            }
            if (tag.equals("gr_users")) {
                result.mUsers = getUsers(parser);
            } else if (tag.equals("gr_id")) {
                result.gr_id = getNextText(parser);
            } else if (tag.equals("gr_creator")) {
                result.gr_creator = getNextText(parser);
            } else if (tag.equals("gr_title")) {
                result.gr_title = getNextText(parser);
            } else if (tag.equals("gr_description")) {
                result.gr_description = getNextText(parser);
            } else if (tag.equals("gr_permissions")) {
                result.gr_permissions = getNextText(parser);
            } else if (tag.equals("gr_private")) {
                result.gr_private = getNextText(parser);
            } else {
                skipCurrentTag(parser);
            }
        }
    }

    /**
     * Called on the grouplist start tag. base is the depth of the first group, and groups are read
     * while the parser stops on a tag at that depth. The raw Vector is copied into a typed array
     * at the end.
     */
    public static BusinessGroup[] getGroups(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        Vector groups = new Vector();
        String tag = getFirstChild(parser);
        if (tag == null) {
            return new BusinessGroup[0];
        }
        int base = parser.getDepth();
        BusinessGroup grp = getGroup(parser);
        if (grp == null) {
            return new BusinessGroup[0];
        }
        groups.add(grp);
        while (base == parser.getDepth()) {
            grp = getGroup(parser);
            if (grp != null) {
                groups.add(grp);
            }
        }
        BusinessGroup[] result = new BusinessGroup[groups.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (BusinessGroup) groups.elementAt(i);
        }
        return result;
    }

    /**
     * The grouplist element is found by goToTag; a response without one yields an empty array
     * instead of null.
     */
    public static BusinessGroup[] getGroups(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {
        XmlPullParser parser = getResponseData(mSettings, url);
        if (!goToTag(parser, "grouplist")) {
            return new BusinessGroup[0];
        }
        return getGroups(parser);
    }

    public static CloudFileInfo[] getFavorites(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {
        XmlPullParser parser = getResponseData(mSettings, url);
        // Favorites come from the files element and are always returned in sorted form.
        if (!goToTag(parser, "files")) {
            return new CloudFileInfo[0];
        }
        return getFiles(parser, true);
    }


    // ----------- shared folders ------------------------------------

    static SharedFolderInfo getSharedFolder(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        // Called on a shared folder's start tag. Text children go into the folder's XmlData, while
        // a branch child is read as a sorted file list into mBranches, with the last branch read
        // kept. The folder is returned once the next tag is at or above its depth, and the parser
        // is left on that tag.
        String tag;
        XmlData result = new XmlData();
        CloudFileInfo[] lst = new CloudFileInfo[0];
        int base = parser.getDepth();
        while (true) {
            tag = getNextTag(parser);
            if (base >= parser.getDepth()) {
                SharedFolderInfo sf = new SharedFolderInfo(result);
                sf.mBranches = lst;
                return sf;
            }
            if (tag.equals("branch")) {
                lst = getFiles(parser, true);
            } else {
                result.addTag(tag, getNextText(parser));
            }
        }
    }

    /**
     * Follows the same depth-driven loop as getGroups: base is the first folder's depth, and
     * folders are read while the parser stops at that depth.
     */
    static SharedFolderInfo[] getSharedFolders(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        Vector folders = new Vector();
        String tag = getFirstChild(parser);
        if (tag == null) {
            return new SharedFolderInfo[0];
        }
        int base = parser.getDepth();
        SharedFolderInfo folder = getSharedFolder(parser);
        if (folder == null) {
            return new SharedFolderInfo[0];
        }
        if (folder != null) {
            folders.add(folder);
        }
        while (base == parser.getDepth()) {
            folder = getSharedFolder(parser);
            if (folder != null) {
                folders.add(folder);
            }
        }
        SharedFolderInfo[] result = new SharedFolderInfo[folders.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (SharedFolderInfo) folders.elementAt(i);
        }
        return result;
    }

    /**
     * The three arrays start empty so that a missing section yields an empty array rather than
     * null. The loop reuses the current start tag for the same reason as in getCloudDir.
     */
    static AllSharedInfo getAllShared(XmlPullParser parser, boolean pIsSortted) throws XmlPullParserException, IOException, SMEServerError {
        String tag;
        AllSharedInfo result = new AllSharedInfo();
        result.mFilesSharedForMe = new SharedFileInfo[0];
        result.mDirsSharedForMe = new SharedFolderInfo[0];
        result.mFilesIshare = new SharedFileInfo[0];
        while ((tag = ((parser.getEventType() == XmlPullParser.START_TAG) ? parser.getName() : getNextTag(parser))) != null) {
            if (tag.equals("foruser")) {
                result.mFilesSharedForMe = getSharedFiles(parser);
            } else if (tag.equals("foruserfolders")) {
                result.mDirsSharedForMe = getSharedFolders(parser);
            } else if (tag.equals("byuser")) {
                result.mFilesIshare = getSharedFiles(parser);
            } else {
                skipCurrentTag(parser);
            }
        }
        return result;
    }


    public static AllSharedInfo getAllShared(SettingsStore mSettings, String url, boolean pIsSorted) throws XmlPullParserException, IOException, SMEServerError {
        return getAllShared(getResponseData(mSettings, url), pIsSorted);
    }

    /**
     * Unlike getBackgroundTask, this reads records under a files element with the strict text
     * reader.
     */
    public static BackgroundTask[] getBackgroundTasks(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {
        XmlPullParser parser = getResponseData(mSettings, url);
        if (!goToTag(parser, "files")) {
            return new BackgroundTask[0];
        }
        return SortHelpers.convertToBackgroundTask(getListData(parser));
    }

    public static ProviderInfo[] getProviders(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {
        return getProviders(getResponseData(mSettings, url));
    }

    /**
     * After the scan, the first provider whose ID equals the defaultprovider text is marked
     * default. If none matches, no provider is marked.
     */
    public static ProviderInfo[] getProviders(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        String tag;
        ProviderInfo[] result = new ProviderInfo[0];
        String defProv = "";
        while ((tag = ((parser.getEventType() == XmlPullParser.START_TAG) ? parser.getName() : getNextTag(parser))) != null) {
            if (tag.equals("used")) {
                result = getProviderInfo(parser);
            } else if (tag.equals("defaultprovider")) {
                defProv = getNextText(parser);
            } else {
                skipCurrentTag(parser);
            }
        }
        for (int i = 0; i < result.length; i++) {
            if (result[i].getID().equals(defProv)) {
                result[i].setDefault();
                break;
            }
        }
        return result;
    }

    static String getNodeText(XmlPullParser parser, String pTag) throws XmlPullParserException, IOException, SMEServerError {
        // Returns null when the tag does not appear in the rest of the document; otherwise its
        // text.
        if (!goToTag(parser, pTag)) {
            return null;
        }
        return getNextText(parser);
    }

    public static boolean fileExists(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        // Only "y" in either case counts as existing.
        String s = getNodeText(parser, "exists");
        return s.equalsIgnoreCase("y");
    }

    public static String getFileID(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        // Returns the objectid text, or null when the response has none.
        return getNodeText(parser, "objectid");
    }

    public static CloudFileInfo[] getFoundFiles(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {
        // Delegates to the parser overload, so a response without a files element gives an empty
        // array.
        return getFoundFiles(getResponseData(mSettings, url));
    }

    public static CloudFileInfo[] getFoundFiles(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        if (!goToTag(parser, "files")) {
            return new CloudFileInfo[0];
        }
        return getFiles(parser, true);
    }

    public static PackagesData[] getPackages(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        // Expects the parser on the packages start tag; records are read with the tolerant text
        // reader.
        ArrayList<XmlData> lst = getListDataEx(parser);
        PackagesData[] result = new PackagesData[lst.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new PackagesData(lst.get(i));
        }
        return result;
    }

    public static void fillRegData(XmlPullParser parser, RegFormData pData) throws XmlPullParserException, IOException, SMEServerError {
        String tag;
        // Only fields whose tags appear are assigned, so the others keep whatever pData already
        // held.
        while ((tag = ((parser.getEventType() == XmlPullParser.START_TAG) ? parser.getName() : getNextTag(parser))) != null) {
            if (tag.equals("packages")) {
                pData.mPackagesData = getPackages(parser);
            } else if (tag.equals("captcha")) {
                pData.captcha = getNextText(parser);
            } else if (tag.equals("captcha_sessionid")) {
                pData.captcha_sessionid = getNextText(parser);
            } else {
                skipCurrentTag(parser);
            }
        }
    }

    public static void fillRegData(SettingsStore mSettings, String url, RegFormData pData) throws XmlPullParserException, IOException, SMEServerError {
        fillRegData(getResponseData(mSettings, url), pData);
    }

    public static String getUserID(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        // Returns the userid text, or null when the response has none.
        return getNodeText(parser, "userid");
    }

    public static String getFileURL(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        // Returns the url text, or null when the response has none.
        return getNodeText(parser, "url");
    }

    public static String getFileTinyURL(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        // Returns the shorturl text, or null when the response has none.
        return getNodeText(parser, "shorturl");
    }

    public static String getUploadcode(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        // Returns the uploadcode text, or null when the response has none.
        return getNodeText(parser, "uploadcode");
    }

    public static String getDefProviderDir(SettingsStore mSettings, String pPID, String pFolderName) throws XmlPullParserException, IOException, SMEServerError {
        // Builds a checkPathExists request for the folder under the given provider root. The
        // response's objectid is the folder ID returned.
        StringBuffer res = ServerCalls.makeReqBuffer(mSettings, "checkPathExists", null);
        res.append("&pid=").append(pPID).append("&path=").append(pFolderName);
        return getFileID(getResponseData(mSettings, res.toString()));
    }

    public static String getDefProviderDir(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {
        ProviderInfo[] providerInfos;
        providerInfos = getProviders(getResponseData(mSettings, url));
        // For the default provider with pr_fileslisttype "2", the default folder is looked up with
        // a second request, and its objectid is returned. Any other default provider returns
        // pi_rootfolder directly. Without a default provider the result is "0".
        for (int i = 0; i < providerInfos.length; i++) {
            if (providerInfos[i].isDefault()) {
                if ("2".equals(providerInfos[i].getValueSafe("pr_fileslisttype"))) {
                    return getDefProviderDir(mSettings, providerInfos[i].getValueSafe("pi_rootfolder"), providerInfos[i].getValueSafe("defaultfolder"));
                }
                return providerInfos[i].getValueSafe("pi_rootfolder");
            }
        }
        return "0";
    }

    public static CloudFileInfo getUploadedFile(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {
        // Returns null when there is no file element; otherwise the file record is read with the
        // tolerant text reader.
        XmlPullParser parser = getResponseData(mSettings, url);
        if (!goToTag(parser, "file")) {
            return null;
        }
        return new CloudFileInfo(getCurrnetTagDataEx(parser));
    }

    public static ProviderInfo[] getAllowedProviders(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        // Returns an empty array when there is no allowed element.
        if (!goToTag(parser, "allowed")) {
            return new ProviderInfo[0];
        }
        return getProviderInfo(parser);
    }

    public static String doActivation(SettingsStore mSettings, String url) throws IOException, SMEServerError, XmlPullParserException {
        XmlPullParser parser = getResponseData(mSettings, url.toString());
        String tag;
        // Returns the payurl text when payurl comes before completed, and null otherwise,
        // including when neither tag appears. Other elements are skipped whole.
        while ((tag = ((parser.getEventType() == XmlPullParser.START_TAG) ? parser.getName() : getNextTag(parser))) != null) {
            if (tag.equals("completed")) {
                return null;
            } else if (tag.equals("payurl")) {
                return getNextText(parser);
            }
            skipCurrentTag(parser);
        }
        return null;
    }

    public static AllProvidersInfo getAllProviders(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {
        String tag;
        ProviderInfo[] providerInfos = new ProviderInfo[0];
        AllProvidersInfo result = new AllProvidersInfo();
        XmlPullParser parser = getResponseData(mSettings, url);
        String defProv = "";
        // Collects the used and allowed provider lists and the default provider ID. setUsed then
        // combines the used list with that ID.
        while ((tag = getNextTag(parser)) != null) {
            if (tag.equals("used")) {
                providerInfos = getProviderInfo(parser);
            } else if (tag.equals("allowed")) {
                result.mAllowed = getProviderInfo(parser);
            } else if (tag.equals("defaultprovider")) {
                defProv = getNextText(parser);
            } else {
                skipCurrentTag(parser);
            }
        }
        result.setUsed(providerInfos, defProv);
        return result;
    }

    public static ProviderMetaDataEx getAddProviderMetaFields(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {
        String tag;
        ArrayList<XmlData> fields = new ArrayList<XmlData>();
        ArrayList<XmlData> oauthFields = new ArrayList<XmlData>();
        XmlPullParser parser = getResponseData(mSettings, url);
        boolean hasOAuth = false;
        // The aouthsupport flag is true when its text starts with "y". The fields and aouthfields
        // lists stay empty when their elements are absent.
        while ((tag = ((parser.getEventType() == XmlPullParser.START_TAG) ? parser.getName() : getNextTag(parser))) != null) {
            if (tag.equals("fields")) {
                fields = getListData(parser);
            } else if (tag.equals("aouthsupport")) {
                String s = getNextText(parser);
                hasOAuth = s.startsWith("y");
            } else if (tag.equals("aouthfields")) {
                oauthFields = getListData(parser);
            } else {
                skipCurrentTag(parser);
            }
        }
        return getProviderMetaFields(hasOAuth, fields, oauthFields);
    }

    /**
     * One ProviderMetaData is built per field record. OAuth fields are added only when hasOAuth is
     * true, so mOAuthParams stays empty otherwise, even if records were passed.
     */
    public static ProviderMetaDataEx getProviderMetaFields(boolean hasOAuth, ArrayList<XmlData> fields, ArrayList<XmlData> oauthFields) throws XmlPullParserException, IOException, SMEServerError {
        ProviderMetaDataEx result = new ProviderMetaDataEx();
        result.mParams = new ArrayList<ProviderMetaData>();
        result.mOAuthParams = new ArrayList<ProviderMetaData>();

        for (int i = 0; i < fields.size(); i++) {
            result.mParams.add(new ProviderMetaData(fields.get(i)));
        }

        result.mHasOAuth = hasOAuth;
        if (!result.mHasOAuth) {
            return result;
        }

        for (int i = 0; i < oauthFields.size(); i++) {
            result.mOAuthParams.add(new ProviderMetaData(oauthFields.get(i)));
        }

        return result;
    }

    public static ProviderInfo getNewProviderInfo(SettingsStore mSettings, String url) throws IOException, XmlPullParserException, SMEServerError {
        // Returns null when the response has no provider element; otherwise the provider record is
        // read with the strict text reader.
        XmlPullParser parser = getResponseData(mSettings, url);
        if (!goToTag(parser, "provider")) {
            return null;
        }

        return new ProviderInfo(getCurrnetTagData(parser));
    }

    public static String getSyncTaskID(SettingsStore pSettings, String pURL) throws IOException, XmlPullParserException, SMEServerError {
        // Goes straight to HttpRequest, so there is no status check, token retry or logging.
        // goToTag starts on the root response tag and searches its whole content for taskid.
        XmlPullParser parser = getParser(new ByteArrayInputStream(HttpRequest.getRequestBytes(pURL, pSettings.isHackedSSL())));
        if (!goToTag(parser, "taskid")) {
            return null;
        }
        return getNextTextEx(parser);

    }

    public static FilesFilterData getFilesFilter(SettingsStore mSettings, String url) throws IOException, XmlPullParserException, SMEServerError {
        FilesFilterData result = new FilesFilterData();
        String tag;
        XmlPullParser parser = getResponseData(mSettings, url);
        // Scans the response for the filter fields. The current tag is reused when the parser
        // already sits on a start tag.
        while ((tag = ((parser.getEventType() == XmlPullParser.START_TAG) ? parser.getName() : getNextTag(parser))) != null) {
            if (tag.equals("isfilter")) {
                // Only a count of exactly 1 sets mIsInUse; non-numeric text throws
                // NumberFormatException.
                int count = Integer.parseInt(getNextText(parser));
                result.mIsInUse = (count == 1);
            } else if (tag.equals("fl_target")) {
                result.mTarget = getNextText(parser);
            } else if (tag.equals("fl_type")) {
                result.mType = getNextText(parser);
            } else if (tag.equals("fl_data")) {
                result.mData = getNextText(parser);
            } else if (tag.equals("filter")) {
                // Rather than skipping filter, this steps onto its first child. The loop condition
                // then picks that child up as the current start tag, so fl_target, fl_type and
                // fl_data inside filter are read.
                getNextTag(parser);
            } else {
                skipCurrentTag(parser);
            }
        }
        return result;
    }

    public static String getRequestTokenInit(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {

        XmlPullParser parser = getResponseData(mSettings, url);
        // Returns null when the response has no requesttoken element.
        if (!goToTag(parser, "requesttoken")) {
            return null;
        }
        return getNextText(parser);
    }

    public static String getOAuthToken(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {

        XmlPullParser parser = getResponseData(mSettings, url);
        // Returns null when the response has no oauthtoken element.
        if (!goToTag(parser, "oauthtoken")) {
            return null;
        }
        return getNextText(parser);
    }

    public static XmlData getUserInfoOptions(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {
        XmlPullParser parser = getResponseData(mSettings, url);
        // Returns null when the us_options element is absent, or when it has no children.
        if (!goToTag(parser, "us_options")) {
            return null;
        }
        return getCurrnetTagDataEx(parser);
    }

    public static XmlData getUserInfoTwiter(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {
        XmlPullParser parser = getResponseData(mSettings, url);
        // The second goToTag starts on the integrations start tag, so it searches inside
        // integrations for twitter.
        if (!goToTag(parser, "integrations")) {
            return null;
        }
        if (!goToTag(parser, "twitter")) {
            return null;
        }
        return getCurrnetTagDataEx(parser);
    }

    /**
     * Each child of buckets becomes one bucket named by the child's text, and the child tag names
     * are not kept. Every bucket starts with mUsed set to "n". An empty buckets element gives no
     * buckets.
     */
    static BucketInfo[] getBucketsList(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Reads the children of the current buckets element as name and text pairs.
        XmlData data = getCurrnetTagData(parser);
        if (data == null) {
            return new BucketInfo[0];
        }
        // The array length comes from getElementsCount, so the loop calls next on the tag iterator
        // once per stored entry.
        BucketInfo[] result = new BucketInfo[data.getElementsCount()];
        Iterator<String> names = data.getTags();
        for (int i = 0; i < result.length; i++) {
            result[i] = new BucketInfo();
            result[i].mName = data.getValue(names.next());
            result[i].mUsed = "n";
        }
        return result;
    }

    // ----------------- buckets ------------------------------------
    public static BucketsInfo getProviderBuckets(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {
        // mBuckets and mDefaultBucketName are set only when their elements appear. The current
        // start tag is reused for the same reason as in getCloudDir.
        String tag;
        BucketsInfo result = new BucketsInfo();
        XmlPullParser parser = getResponseData(mSettings, url);
        while ((tag = ((parser.getEventType() == XmlPullParser.START_TAG) ? parser.getName() : getNextTag(parser))) != null) {
            if (tag.equals("buckets")) {
                result.mBuckets = getBucketsList(parser);
            } else if (tag.equals("defaultbucketsuggest")) {
                result.mDefaultBucketName = getNextText(parser);
            } else {
                skipCurrentTag(parser);
            }
        }
        return result;
    }

    public static XmlPullParser getResponseDataPost(SettingsStore mSettings, String pURL, String pPostData) throws IOException, XmlPullParserException, SMEServerError {
        // Posts pPostData and checks the status like getResponseData, but without logging. On
        // "Token expired", the same body is posted again to the URL with the refreshed token. A
        // failure on the second attempt propagates.
        XmlPullParser result = getParser(new ByteArrayInputStream(HttpRequest.getRequestBytesPOST(pURL, pPostData, mSettings.isHackedSSL())));
        try {
            checkResponseHeader(result, pURL);
        } catch (SMEServerError e) {
            if (!e.getMessage().contains("Token expired")) {
                throw e;
            }
            resendAuth(mSettings);
            pURL = replaceToken(mSettings, pURL);
            result = getParser(new ByteArrayInputStream(HttpRequest.getRequestBytesPOST(pURL, pPostData, mSettings.isHackedSSL())));
            checkResponseHeader(result, pURL);
        }
        return result;
    }
    // -----------file details ------------------------------------

    static void getAndAddValue(XmlData data, ArrayList<FileProp> props, String tag, String name) {
        // A row is added only for a non-empty value, so absent fields produce no row. name is the
        // label shown, and tag is the XML field read.
        String value = data.getValueSafe(tag);
        if ((value != null) && (value.length() > 0)) {
            props.add(new FileProp(name, value));
        }
    }

    static void getCreatorDetails(XmlPullParser parser, ArrayList<FileProp> props) throws XmlPullParserException, IOException {
        // Adds a section heading row with an empty value, then the creator's name and email when
        // present.
        XmlData data = getCurrnetTagDataEx(parser);
        props.add(new FileProp("Creator:", ""));
        getAndAddValue(data, props, "name", "Name");
        getAndAddValue(data, props, "email", "eMail");
    }

    static void getFileDetails(XmlPullParser parser, ArrayList<FileProp> props) throws XmlPullParserException, IOException {
        // Adds a heading row followed by the name, dates and size of the file, each only when
        // non-empty.
        XmlData data = getCurrnetTagDataEx(parser);
        props.add(new FileProp("File Details:", ""));
        getAndAddValue(data, props, "fi_name", "Name");
        getAndAddValue(data, props, "fi_created", "Created");
        getAndAddValue(data, props, "fi_modified", "Modified");
        getAndAddValue(data, props, "fi_size", "Size");
        // FileInfoForm.isOrg reads these under their own names.
        getAndAddValue(data, props, "fi_public", "fi_public");
        getAndAddValue(data, props, "fi_orgid", "fi_orgid");
        getAndAddValue(data, props, "fi_orgfolderid", "fi_orgfolderid");
    }

    public static ArrayList<FileProp> getFileDetials(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        String tag;
        ArrayList<FileProp> result = new ArrayList<FileProp>();
        // Rows are produced in the order tags appear in the response. Text tags and unrecognised
        // tags fall through to getNextTag. Because an unrecognised element is not skipped, its
        // children are visited as tags too. The geoinfo, geostorageinfo, provider and shared
        // blocks are read and discarded.
        while ((tag = parser.getName()) != null) {
            // block readers leave the parser on the following tag already
            if (tag.equals("file")) {
                getFileDetails(parser, result);
                continue;
            } else if (tag.equals("filepath")) {
                result.add(new FileProp("Path", getNextText(parser)));
            } else if (tag.equals("creator")) {
                getCreatorDetails(parser, result);
                continue;
            } else if (tag.equals("geoinfo")) {
                getCurrnetTagDataEx(parser);
                continue;
            } else if (tag.equals("geostorageinfo")) {
                getCurrnetTagDataEx(parser);
                continue;
            } else if (tag.equals("provider")) {
                getCurrnetTagDataEx(parser);
                continue;
            } else if (tag.equals("shared")) {
                getCurrnetTagDataEx(parser);
                continue;
            } else if (tag.equals("lockedusername")) {
                result.add(new FileProp("Locked by", getNextText(parser)));
            }
            // Reached after a text read or an unknown tag; end of document returns the rows
            // gathered so far.
            tag = getNextTag(parser);
            if (tag == null) {
                return result;
            }
        }
        return result;
    }

    // ----------------- file comments ------------------------------------

    static ArrayList<XmlData> getListElements(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Same traversal as getListDataEx. Records are read with the tolerant text reader, and
        // records without children are dropped.
        ArrayList<XmlData> result = new ArrayList<XmlData>();
        if(getFirstChild(parser) == null) {
            return result;
        }
        int base = parser.getDepth();
        XmlData record = getCurrnetTagDataEx(parser);
        if ((record != null) && !record.isEmpty()) {
            result.add(record);
        }
        while (base == parser.getDepth()) {
            record = getCurrnetTagDataEx(parser);
            if ((record != null) && !record.isEmpty()) {
                result.add(record);
            }
        }
        return result;
    }

    public static CommentData[] getFileCommnets(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        ArrayList<XmlData> lst;
        // A response without a comments element yields an empty array.
        if (goToTag(parser, "comments")) {
            lst = getListElements(parser);
        } else {
            lst = new ArrayList<XmlData>();
        }
        CommentData[] result = new CommentData[lst.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new CommentData(lst.get(i));
        }
        return result;
    }

    public static CommentData getFileComment(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        // Returns null when there is no comment element; otherwise the comment record is read with
        // the tolerant text reader.
        if (!goToTag(parser, "comment")) {
            return null;
        }
        return new CommentData(getCurrnetTagDataEx(parser));
    }

    public static CloudFileInfo getUploadedFile(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        // Same as the SettingsStore overload but reads from a parser the caller already has.
        if (!goToTag(parser, "file")) {
            return null;
        }
        return new CloudFileInfo(getCurrnetTagDataEx(parser));
    }

    static CloudFileInfo getCloudFile(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        String tag;
        // Only the first filelist is used. Its own children become the file's fields, and other
        // elements before it are skipped whole.
        while ((tag = ((parser.getEventType() == XmlPullParser.START_TAG) ? parser.getName() : getNextTag(parser))) != null) {
            if (tag.equals("filelist")) {
                return getFile(parser);
            } else {
                skipCurrentTag(parser);
            }
        }
        return null;
    }

    public static CloudFileInfo getCloudFile(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {
        return getCloudFile(getResponseData(mSettings, url));
    }

    public static OrgSharingOptions getOrgSharingOptions(SettingsStore mSettings, String pURL) throws XmlPullParserException, IOException, SMEServerError {
        XmlPullParser parser = getResponseData(mSettings, pURL);
        // A missing orgoptions element yields options built from an empty XmlData rather than
        // null.
        if (!goToTag(parser, "orgoptions")) {
            return new OrgSharingOptions(new XmlData());

        }
        return new OrgSharingOptions(getCurrnetTagDataEx(parser));
    }

    public static OrgSharingOptions getOrgSharingOptions(XmlPullParser parser) throws XmlPullParserException, IOException, SMEServerError {
        // Same handling as the overload above, for a parser the caller already holds.
        if (!goToTag(parser, "orgoptions")) {
            return new OrgSharingOptions(new XmlData());

        }
        return new OrgSharingOptions(getCurrnetTagDataEx(parser));
    }

    public static boolean hasUserInfoSOLR(SettingsStore mSettings, String pURL) throws XmlPullParserException, IOException, SMEServerError {
        XmlPullParser pr = getResponseData(mSettings, pURL);
        // getFirstChild steps into the first body element; one without children gives false. The
        // loop then searches the rest of the document for solr at any depth, and only text exactly
        // "y" gives true.
        if(getFirstChild(pr) == null) {
            return false;
        }
        String tag;
        while ((tag = getNextTag(pr)) != null) {
            if (tag.equals("solr")) {
                return "y".equals(getNextText(pr));
            }
        }
        return false;
    }

    // --------------- cached results
    public static XmlPullParserEx getCachedParser(Context mContext, String pDirID, SettingsStore pSettings, String pURL) throws Exception {
        // A listing cached for pDirID is reused. Otherwise the response stream is downloaded and
        // stored through FoldersCache.addListing, and a failure to store it is ignored.
        File xmlFile = FoldersCache.getListingByID(mContext, pDirID);
        if (xmlFile == null) {
            InputStream in = HttpRequest.getRequestBytesEx(pURL, pSettings.isHackedSSL());
            try {
                xmlFile = FoldersCache.addListing(mContext, pDirID, in);
            } catch (Exception e) {
                // just skip saving data
            }
        }
        InputStream in = new FileInputStream(xmlFile);
        // At log level 5 the whole file is read to log it. The consumed stream is then replaced
        // with an in-memory copy of the same bytes for parsing.
        if (pSettings.getLogLevel() == 5) {
            byte[] b = FileUtils.readStream(in);
            in = new ByteArrayInputStream(b);
            SMELogger.addLog(pSettings.getContext(), 5, new String(b));
        }

        try {
            return getParserEx(in);
        } catch(Exception e) {
            // A listing that fails to parse is deleted so the same file is not parsed again on the
            // next call.
            in.close();
            xmlFile.delete();
            throw e;
        }
    }

    public static XmlPullParserEx getCachedResponseData(Context mContext, String pDirID, SettingsStore mSettings, String url) throws  Exception {
        // A cached or freshly downloaded listing gets the same status check as a direct request.
        XmlPullParserEx result = getCachedParser(mContext, pDirID, mSettings, url);
        try {
            checkResponseHeader(result.getParser(), url);
        } catch (SMEServerError e) {
            // Any server error drops the cached listing so an error response is not served from
            // cache later. The parser is closed before deciding whether to retry.
            FoldersCache.removeListingByID(mContext, pDirID);
            if (result != null) {
                result.close();
            }
            if (!e.getMessage().contains("Token expired")) {
                throw e;
            }
            // The listing was removed above, so this second getCachedParser call downloads and
            // stores a fresh copy using the new token.
            resendAuth(mSettings);
            url = replaceToken(mSettings, url);
            result = getCachedParser(mContext, pDirID, mSettings, url);
            try {
                checkResponseHeader(result.getParser(), url);
            } catch (Exception e2) {
                if (result != null) {
                    result.close();
                }
                throw e2;
            }
        }
        return result;
    }

    public static XmlPullParser getResponseData(SettingsStore mSettings, String url) throws IOException, XmlPullParserException, SMEServerError {
        // The response is fetched in full before parsing, so the same bytes can be logged and then
        // parsed.
        byte[] buf = HttpRequest.getRequestBytes(url, mSettings.isHackedSSL());
        try {
            if (mSettings.getLogLevel() == 5) {
                SMELogger.addLog(mSettings.getContext(), 5, "calling:");
                // The regex masks the token value in the logged URL. For example,
                // "x?token=abc&y=1" is logged as "x?token=***&y=1".
                SMELogger.addLog(mSettings.getContext(), 5, url.replaceAll("token=[^&]*", "token=***"));
                SMELogger.addLog(mSettings.getContext(), 5, "results:");
                SMELogger.addLog(mSettings.getContext(), 5, new String(buf));
            }
        } catch (Exception e) {
            // A failure while logging is itself logged and does not stop the request from being
            // parsed.
            SMELogger.addLog(mSettings.getContext(), "E231", e);
        }

        XmlPullParser result = getParser(new ByteArrayInputStream(buf));
        try {
            checkResponseHeader(result, url);
        } catch (SMEServerError e) {
            // Only an error message containing "Token expired" leads to a retry; every other
            // server error propagates.
            if (!e.getMessage().contains("Token expired")) {
                throw e;
            }
            resendAuth(mSettings);
            url = replaceToken(mSettings, url);
            // The retry response is not logged. A failure on this second check propagates to the
            // caller.
            result = getParser(new ByteArrayInputStream(HttpRequest.getRequestBytes(url, mSettings.isHackedSSL())));
            checkResponseHeader(result, url);
        }
        return result;
    }

    public static FileListData getCloudDir(SettingsStore mSettings, String pURL, String pDirID, boolean pIsSortted) throws XmlPullParserException, IOException, SMEServerError {
        // Always requests the listing directly, without using the folder cache.
        return getCloudDir(getResponseData(mSettings, pURL), pDirID, pIsSortted);
    }

    public static FileListData getCloudDirEx(SettingsStore mSettings, String url, String pDirID, boolean pIsSortted, boolean pMakeNew) throws Exception {
        Context mContext = mSettings.getContext();
        boolean isCache = mSettings.useCache();
        // pMakeNew drops the cached listing first. With the cache in use, that forces a fresh
        // download.
        if (pMakeNew) {
            FoldersCache.removeListingByID(mSettings.getContext(), pDirID);
        }
        XmlPullParserEx pr = null;
        try {
            XmlPullParser parser = null;
            if (isCache) {
                pr = getCachedResponseData(mContext, pDirID, mSettings, url);
                parser = pr.getParser();
            } else {
                parser = getResponseData(mSettings, url);
            }
            FileListData result = getCloudDir(parser, pDirID, pIsSortted);
            // Only the cached path holds an XmlPullParserEx, and its stream is closed as soon as
            // the listing has been read.
            if (pr != null) {
                pr.close();
            }
            return result;
        } catch (Exception e) {
            if (pr != null) {
                pr.close();
            }
            // Any failure also removes the cached listing when caching is on, so a listing that
            // failed to read is not reused.
            if (isCache) {
                FoldersCache.removeListingByID(mContext, pDirID);
            }
            throw e;
        }
    }

    public static boolean isFreeAccount(XmlPullParser pr) throws XmlPullParserException, IOException, SMEServerError {
        // The result defaults to true when the first body element has no children or when
        // account_type is absent. Only the exact text "personal" is checked.
        if(getFirstChild(pr) == null) {
            return true;
        }
        String tag;
        while ((tag = getNextTag(pr)) != null) {
            if (tag.equals("account_type")) {
                return "personal".equals(getNextText(pr));
            }
        }
        return true;
    }

    public static ArrayList<String> getFilesIDs(XmlPullParser pr) throws XmlPullParserException, IOException, SMEServerError {
        ArrayList<String> result = new ArrayList<String>();
        if (!goToTag(pr, "files")) {
            return result;
        }
        String tag;
        while ((tag = getNextTag(pr)) != null) {
            // Only tags named "n" followed by a digit, such as "n1" or "n12", contribute their
            // text; "name" or a bare "n" are ignored. The scan runs to the end of the document,
            // not just to the end of files.
            if (tag.startsWith("n") && (tag.length() > 1) && Character.isDigit(tag.charAt(1))) {
                result.add(getNextText(pr));
            }
        }
        return result;
    }

    public static CloudFileInfo[] getFilesList(XmlPullParser pr) throws XmlPullParserException, IOException, SMEServerError {
        // Files come back in sorted form, and an empty array is returned when files is absent.
        if (!goToTag(pr, "files")) {
            return new CloudFileInfo[0];
        }
        return getFiles(pr, true);
    }

    public static boolean isOrgUser(SettingsStore mSettings, String url) throws XmlPullParserException, IOException, SMEServerError {
        XmlPullParser parser = getResponseData(mSettings, url);
        // Only the text "1" counts as an organisation user. A missing us_isorg element gives
        // false.
        if (!goToTag(parser, "us_isorg")) {
            return false;
        }
        return "1".equals(getNextTextEx(parser));
    }

    public static FileListData getTrashFolder(SettingsStore mSettings, String url, String pDirID) throws Exception {
        FileListData result;
        try {
            // The trash listing is read like a folder listing, always sorted and never cached.
            XmlPullParser pr = getResponseData(mSettings, url);
            result = getCloudDir(pr, pDirID, true);
        } catch (Exception e) {
            throw e;
        }
        return result;
    }


    public static XmlData getDirectData(XmlPullParser parser) throws XmlPullParserException, IOException {
        String tag;
        XmlData result = new XmlData();
        // Expects the parser on a start tag, as the header check leaves it. That element and each
        // following sibling are read as name and text pairs. For example, after status, with
        // sibling token and expires elements, reading token ends on its end tag at depth 2.
        // getNextChild then finds expires at depth 2, and the end of document gives null.
        if ((tag = parser.getName()) == null) {
            return null;
        }
        result.addTag(tag, getNextText(parser));
        while ((tag = getNextChild(parser)) != null) {
            result.addTag(tag, getNextText(parser));
        }
        return result;
    }



    // ----------- token api -------------------------

    public static XmlData getTempTokenData(XmlPullParser pr) throws XmlPullParserException, IOException {
        // The token calls below all read the flat fields that follow the header through
        // getDirectData.
        return getDirectData(pr);
    }

    public static XmlData getTokenStatus(XmlPullParser pr) throws XmlPullParserException, IOException {
        return getDirectData(pr);
    }

    public static XmlData getTokenByAuth(XmlPullParser pr) throws XmlPullParserException, IOException {
        return getDirectData(pr);
    }


    public static CloudFileInfo getFileInfo(XmlPullParser pr) throws XmlPullParserException, IOException, SMEServerError {
        // Returns null when there is no file element; otherwise the file record is read with the
        // tolerant text reader.
        if (!goToTag(pr, "file")) {
            return null;
        }
        return new CloudFileInfo(getCurrnetTagDataEx(pr));
    }

    public static XmlData getUserInfo(XmlPullParser pr) throws XmlPullParserException, IOException, SMEServerError {
        // Returns null when userinfo is absent or has no children; otherwise its direct children
        // are read as name and text pairs.
        if (!goToTag(pr, "userinfo")) {
            return null;
        }
        return getCurrnetTagDataEx(pr);
    }
}
