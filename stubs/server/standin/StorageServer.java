/*
 * Stand-in for the storage server the app is a client of: the server at SettingsStore.getSrvAdr()
 * that answers api/rpc.php, the REST-style api/<any>/<function>/<arg> calls, the uploader
 * (cgi-bin/uploader/uploader1.cgi) and the index.php pages. That server cannot be had here, so
 * this small working replacement is used by the tests and to start the app. It is plain Java
 * (JDK and com.sun.net.httpserver only), listens on 127.0.0.1 on a free port, and is written from
 * the app's side of the protocol: ServerCalls and HttpRequest build the requests, XmlPullParsing
 * reads the replies.
 *
 * It does the real work: accounts it is given, tokens it hands out at gettoken, one folder on
 * disk per account holding the cloud files, and a persistent id map (file path <-> id) per
 * account. Root folder id is "0"; other ids are unique across the accounts, never end in '0'
 * (ServerCalls.getSyncFolderID reads such an id as missing) and have two or more characters.
 *
 * Layout of dataDir: <login>/files/ (the account's cloud files), <login>/trash/<id>/<name> (deleted
 * items, their ids kept) and <login>/ids.properties (the id map). Tokens, pending uploads, the
 * account's options and the files' extra record leaves live in memory: after a restart the app
 * gets "Token expired" and logs in again.
 *
 * A function is one small method; dispatch() maps function names to them. The transport
 * (routing, parameters, decoding, escaping, reply envelope) is shared.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * handle parses the query and then, for API calls, the body, keeping the first value of a name.
 * Uploader posts and index.php pages skip the XML envelope, and getFile answers raw bytes. Every
 * other call goes through call(), which holds the server's lock around dispatch so the functions
 * touch the shared maps one at a time. In a finally, call() saves the id map of the account that
 * account(r) tied to the request, and a Fail becomes a status and statusmessage reply. Account.id
 * numbers a path from the shared mNextId the first time it is seen, and move carries the ids along
 * to the new paths beneath.
 */
public class StorageServer {

	static final String ROOT_ID = "0";

	/** pr_id and pr_name of the server's own storage, every account's first (default) provider. */
	static final String OWN_PR_ID = "1";
	static final String OWN_PR_NAME = "Server storage";

	/**
	 * Provider types an account may add (getProviders "allowed"): pr_id, pr_name, its fields as
	 * "name:label:type" (type t text, p password, c checkbox; t and p are required), "oauth" when
	 * it signs in through the provider's page instead, and the buckets its storage holds.
	 */
	static final String[][] ADDABLE_PROVIDERS = {
			{ "2", "WebDAV", "url:Server address:t,login:Login:t,password:Password:p", "", "" },
			{ "3", "FTP/FTPS/SFTP", "host:Host:t,login:Login:t,password:Password:p,passive:Passive mode:c", "", "" },
			{ "4", "Amazon S3", "accesskey:Access key:t,secretkey:Secret key:p", "", "photos,backup,logs" },
			{ "5", "Box.net", "", "oauth", "" } };

	/**
	 * Some readers (XmlPullParsing.getAllProviders, a group's gr_users, a shared folder's branch)
	 * call getNextTag after a list or as their first step, which passes over the element the
	 * parser stands on. An empty element is put in those places.
	 */
	static final String SPACER = "<spacer></spacer>";

	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
			.withZone(ZoneId.systemDefault());

	final File mDataDir;
	final Map<String, Account> mAccounts = new HashMap<>();
	final Map<String, Account> mTokens = new HashMap<>();
	final Map<String, Account> mAutoLoginCodes = new HashMap<>();
	/** OAuth login: temporary token -> permanent token (null until signed in on the token's page). */
	final Map<String, String> mTempAuthTokens = new HashMap<>();
	/** OAuth login: permanent token -> its account. */
	final Map<String, Account> mAuthTokens = new HashMap<>();
	/** getApplianceInfo's oauthloginsupport: "y" turns the app's OAuth login on. */
	public String mOAuthLoginSupport = "n";
	/** Upload code -> the pending upload (doInitUpload, then the uploader's POST, then doCompleteUpload). */
	final Map<String, Upload> mUploads = new HashMap<>();
	final SecureRandom mRandom = new SecureRandom();
	/** Groups of users (doCreateGroup), and what their members shared with them. */
	final List<Group> mGroups = new ArrayList<>();
	int mNextGroupId = 11;
	final List<Share> mShares = new ArrayList<>();
	/** Logins by their us_id (its position, counted from 1). */
	final List<String> mUserIds = new ArrayList<>();
	/** The next file id number, shared by the accounts so that an id names one file. */
	int mNextId = 11;
	HttpServer mServer;
	ExecutorService mExecutor;

	public StorageServer(File dataDir) {
		mDataDir = dataDir;
	}

	/** Adds (or replaces) an account and makes its folder. Ids kept from an earlier run are loaded. */
	public synchronized void addAccount(String login, String password) {
		Account a = new Account(login, password, new File(mDataDir, dirName(login)));
		a.mFiles.mkdirs();
		a.loadIds();
		mAccounts.put(login, a);
	}

	/** An account's state, for a test to set its options (Account.mOptions) or read what it holds. */
	public synchronized Account account(String login) {
		return mAccounts.get(login);
	}

	/** Forgets every session token, as a server does when they expire: the app is answered "Token expired". */
	public synchronized void expireTokens() {
		mTokens.clear();
	}

	/** The folder holding the account's cloud files (root folder "0"). */
	public File getAccountFolder(String login) {
		return new File(new File(mDataDir, dirName(login)), "files");
	}

	/** Starts on 127.0.0.1 and a free port; returns the address as the app stores it. */
	public String start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "storage-server");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.start();
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mExecutor.shutdownNow();
			mServer = null;
		}
	}

	// ----------------------------------------------------------------------------------------
	// Functions: one method each, returning the reply payload (what follows <status>ok</status>)
	// or throwing Fail for an error reply.
	// ----------------------------------------------------------------------------------------

	String dispatch(Req r) throws Fail {
		switch (String.valueOf(r.mFunction)) {
			case "getApplianceInfo":
				return getApplianceInfo(r);
			case "gettoken":
				return gettoken(r);
			case "gettempauthtoken":
				return gettempauthtoken(r);
			case "getAuthTokenStatus":
				return getAuthTokenStatus(r);
			case "getTokenByAuthToken":
				return getTokenByAuthToken(r);
			case "doActivation":
				return doActivation(r);
			case "getUserInfo":
				return getUserInfo(r);
			case "getProviders":
				return getProviders(r);
			case "getFilesList":
				return getFilesList(r);
			case "getFilesByQuickFilter":
				return getFilesByQuickFilter(r);
			case "createNewEmptyFile":
				return createNewEmptyFile(r);
			case "douploadFromWeb":
				return douploadFromWeb(r);
			case "getDocumentAnnotationsUrl":
				return getDocumentAnnotationsUrl(r);
			case "doSetDefaultProvider":
				return doSetDefaultProvider(r);
			case "doProviderSyncInBackground":
				return doProviderSyncInBackground(r);
			case "doProviderSync":
				return doProviderSync(r);
			case "doRemoveProvider":
				return doRemoveProvider(r);
			case "getAddProviderMetaFields":
				return getAddProviderMetaFields(r);
			case "getRequestTokenInit":
				return getRequestTokenInit(r);
			case "getOAuthToken":
				return getOAuthToken(r);
			case "doAddProvider":
				return doAddProvider(r);
			case "getUserBackgroundTasks":
				return getUserBackgroundTasks(r);
			case "restartBackgroundTask":
				return restartBackgroundTask(r);
			case "deleteBackgroundTask":
				return deleteBackgroundTask(r);
			case "doInitUpload":
				return doInitUpload(r);
			case "doCompleteUpload":
				return doCompleteUpload(r);
			case "doCreateNewFolder":
				return doCreateNewFolder(r);
			case "checkPathExists":
				return checkPathExists(r);
			case "getfileFullInfo":
				return getfileFullInfo(r);
			case "doRenameFile":
			case "doRenameFolder":
				return doRename(r);
			case "doDeleteFile":
			case "doDeleteFolder":
				return doDelete(r);
			case "postToAuditLogs":
				return postToAuditLogs(r);
			case "doFavouriteFile":
				return doFavouriteFile(r);
			case "getMyFavouriteFiles":
				return getMyFavouriteFiles(r);
			case "doPublicFile":
				return doPublicFile(r);
			case "getFileURL":
				return getFileURL(r);
			case "getFileTinyURL":
				return getFileTinyURL(r);
			case "getFileComments":
				return getFileComments(r);
			case "addFileComment":
				return addFileComment(r);
			case "lockfile":
			case "unlockfile":
				return lock(r);
			case "addFilesToClipboard":
				return addFilesToClipboard(r);
			case "getClipboardFiles":
				return getClipboardFiles(r);
			case "removeFilesFromClipboard":
				return removeFilesFromClipboard(r);
			case "doClearClipboard":
				return doClearClipboard(r);
			case "doCopyFile":
			case "doCopyFolders":
				return doCopy(r);
			case "getFolderContentsFromTrash":
				return getFolderContentsFromTrash(r);
			case "doRestoreFromTrash":
				return doRestoreFromTrash(r);
			case "doDeleteFromTrash":
				return doDeleteFromTrash(r);
			case "emptyTrashInBackground":
				return emptyTrashInBackground(r);
			case "getGroupsList":
				return getGroupsList(r);
			case "doCreateGroup":
				return doCreateGroup(r);
			case "doRenameGroup":
				return doRenameGroup(r);
			case "doDeleteGroup":
				return doDeleteGroup(r);
			case "doInviteToGroup":
				return doInviteToGroup(r);
			case "doShareFileWithGroup":
			case "doShareFolderWithGroup":
				return doShare(r);
			case "getSharedBygroup":
				return getSharedBygroup(r);
			case "getAllShared":
				return getAllShared(r);
			case "getFilesFilter":
				return getFilesFilter(r);
			case "doSetFilesFilter":
				return doSetFilesFilter(r);
			case "doDeleteFilesFilter":
				return doDeleteFilesFilter(r);
			default:
				throw new Fail("Unknown function: " + r.mFunction);
		}
	}

	/** Read by SplashForm with getDirectData: flat leaves. */
	String getApplianceInfo(Req r) {
		return el("oauthloginsupport", mOAuthLoginSupport);
	}

	/**
	 * us_login, us_pwd, and logindata {"2fa_code":"..."} for an account that holds a 2FA code.
	 * An account not yet activated cannot log in.
	 */
	String gettoken(Req r) throws Fail {
		Account a = mAccounts.get(r.get("us_login"));
		if (a == null || !a.mPassword.equals(r.get("us_pwd"))) {
			throw new Fail("Wrong login or password");
		}
		if (a.mActivationCode != null) {
			throw new Fail("The account is not activated yet");
		}
		if (a.m2FACode != null) {
			String data = r.get("logindata");
			if (data == null) {
				throw new Fail("login_fail_2fa_enabled", "Two-factor login: enter the code from your authenticator app");
			}
			if (!data.replace(" ", "").contains("\"2fa_code\":\"" + a.m2FACode + "\"")) {
				throw new Fail("Wrong two-factor code");
			}
		}
		return newLogin(a);
	}

	/** A new session of the account: the reply of gettoken and getTokenByAuthToken. */
	String newLogin(Account a) {
		String token = newCode();
		String autoLogin = newCode();
		mTokens.put(token, a);
		mAutoLoginCodes.put(autoLogin, a);
		String last = a.mLastLogin;
		a.mLastLogin = DATE.format(Instant.now());
		// getLoginToken reads every element of the reply as a flat leaf.
		return el("token", token) + el("autologincode", autoLogin) + el("lastlogin", last)
				+ (a.mNotice == null ? "" : el("notice", a.mNotice));
	}

	/** REST gettempauthtoken/<b64 app name and version>: authurl (the sign-in page), token. */
	String gettempauthtoken(Req r) {
		String temp = newCode();
		mTempAuthTokens.put(temp, null);
		return el("authurl", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/index.php?p=authlogin&token=" + temp) + el("token", temp);
	}

	/** REST getAuthTokenStatus/<b64 temporary token>: type, token, endon (Unix seconds). */
	String getAuthTokenStatus(Req r) throws Fail {
		String temp = b64(r.mArg);
		if (!mTempAuthTokens.containsKey(temp)) {
			throw new Fail("Unknown token");
		}
		String permanent = mTempAuthTokens.get(temp);
		long endOn = Instant.now().getEpochSecond() + 30 * 24 * 3600;
		return el("type", permanent == null ? "temporary" : "permanent") + el("token", permanent == null ? temp : permanent)
				+ el("endon", endOn);
	}

	/** REST getTokenByAuthToken/<b64 permanent token>: as gettoken. */
	String getTokenByAuthToken(Req r) throws Fail {
		Account a = mAuthTokens.get(b64(r.mArg));
		if (a == null) {
			throw new Fail("The sign-in is not valid");
		}
		return newLogin(a);
	}

	/** activationcode: activates the registered account that was sent this code. */
	String doActivation(Req r) throws Fail {
		for (Account a : mAccounts.values()) {
			if (a.mActivationCode != null && a.mActivationCode.equals(r.get("activationcode"))) {
				a.mActivationCode = null;
				return el("completed", "y");
			}
		}
		throw new Fail("Wrong activation code");
	}

	/**
	 * The sign-in service's page for a temporary OAuth token (index.php?p=authlogin&token=):
	 * a form for login and password; asked with the right ones, it makes the token permanent.
	 */
	String authLoginPage(Req r) {
		String temp = r.get("token");
		if (temp == null || !mTempAuthTokens.containsKey(temp)) {
			return "Unknown or expired sign-in request.";
		}
		Account a = mAccounts.get(r.get("us_login"));
		if (a != null && a.mPassword.equals(r.get("us_pwd")) && a.mActivationCode == null) {
			String permanent = newCode();
			mAuthTokens.put(permanent, a);
			mTempAuthTokens.put(temp, permanent);
			return "You are signed in as " + esc(a.mLogin) + ". Return to the app.";
		}
		return (r.get("us_login") == null ? "" : "<p>Wrong login or password</p>")
				+ "<form method=\"get\" action=\"index.php\"><input type=\"hidden\" name=\"p\" value=\"authlogin\">"
				+ "<input type=\"hidden\" name=\"token\" value=\"" + esc(temp) + "\">"
				+ "<input name=\"us_login\"><input name=\"us_pwd\" type=\"password\"><input type=\"submit\"></form>";
	}

	/**
	 * The web application's registration page (index.php?p=register), where the sign-up site hands
	 * the new user: us_login, us_pwd, us_email make an account that waits for its activation code
	 * (mailed: kept on the account).
	 */
	String registerPage(Req r) {
		String login = r.get("us_login");
		String pwd = r.get("us_pwd");
		if (login == null || login.isEmpty() || pwd == null || pwd.isEmpty() || mAccounts.containsKey(login)) {
			return (login == null ? "" : "<p>This login cannot be registered</p>")
					+ "<form method=\"get\" action=\"index.php\"><input type=\"hidden\" name=\"p\" value=\"register\">"
					+ "<input name=\"us_login\"><input name=\"us_pwd\" type=\"password\"><input name=\"us_email\">"
					+ "<input type=\"submit\"></form>";
		}
		addAccount(login, pwd);
		Account a = mAccounts.get(login);
		a.mActivationCode = newCode().substring(0, 8);
		return "Thank you. The activation code was sent to " + esc(String.valueOf(r.get("us_email"))) + ".";
	}

	/**
	 * Read by getUserInfo (userinfo block), isOrgUser (us_isorg), hasUserInfoSOLR and
	 * isFreeAccount (solr, account_type: searched after the first child of the first element, so
	 * neither may be that child), getUserInfoOptions (us_options), getUserInfoTwiter
	 * (integrations/twitter) and getOrgSharingOptions (orgoptions, must have children).
	 */
	String getUserInfo(Req r) throws Fail {
		Account a = account(r);
		Map<String, String> o = a.mOptions;
		return "<userinfo>" + el("us_name", a.mLogin) + el("us_isorg", o.get("us_isorg")) + el("solr", o.get("solr"))
				+ el("account_type", "business") + "</userinfo>"
				+ "<us_options>" + el("emailkeyword", a.mLogin) + "</us_options>"
				+ "<integrations><twitter>" + el("allowlinks", o.get("allowlinks")) + "</twitter></integrations>"
				+ "<orgoptions>" + el("pwdrequireforshare", o.get("pwdrequireforshare"))
				+ el("forceshareexpiretime", o.get("forceshareexpiretime"))
				+ el("sharedinfofields", o.get("sharedinfofields")) + "</orgoptions>";
	}

	/**
	 * used records, allowed records, defaultprovider. getAllProviders steps over the first
	 * element and the one after each list, hence the spacers.
	 */
	String getProviders(Req r) throws Fail {
		Account a = account(r);
		StringBuilder b = new StringBuilder(SPACER).append("<used>");
		for (Provider p : a.mProviders) {
			b.append("<provider>").append(el("pi_id", p.mPiId)).append(el("pr_id", p.mPrId))
					.append(el("pr_name", p.mName)).append(el("hideinview", "n"))
					.append(el("pi_rootfolder", p.mRootFolder)).append(el("pr_fileslisttype", "1"))
					.append(el("defaultfolder", "")).append("</provider>");
		}
		b.append("</used>").append(SPACER).append("<allowed>");
		for (String[] t : ADDABLE_PROVIDERS) {
			b.append("<provider>").append(el("pr_id", t[0])).append(el("pr_name", t[1])).append("</provider>");
		}
		b.append("</allowed>").append(SPACER).append(el("defaultprovider", a.mDefaultProvider));
		return b.toString();
	}

	/** fi_id (root "0" or a folder id); limitlonglists, ignorefilter, commentstatus, options. */
	String getFilesList(Req r) throws Fail {
		Account a = account(r);
		File dir = a.file(r.get("fi_id"));
		if (dir == null || !dir.isDirectory()) {
			throw new Fail("No such folder: " + r.get("fi_id"));
		}
		StringBuilder b = new StringBuilder("<filelist>");
		for (File f : "y".equals(r.get("ignorefilter")) ? list(dir) : filtered(a, list(dir))) {
			b.append("<file>").append(fileFields(a, f)).append("</file>");
		}
		return b.append("</filelist>").toString();
	}

	/**
	 * fi_name (or fi_extension for type x) and type: e name holds the exact phrase, s starts
	 * with, d ends with (with or without its extension), a holds all words, o holds any word,
	 * x has the extension; n name or content, c content (offered when solr is on), where the
	 * record's matched leaf shows the hit in em tags. Case is ignored; the whole account is
	 * searched. Reply: filelist records.
	 */
	String getFilesByQuickFilter(Req r) throws Fail {
		Account a = account(r);
		String type = String.valueOf(r.get("type"));
		String text = String.valueOf("x".equals(type) ? r.get("fi_extension") : r.get("fi_name")).trim().toLowerCase();
		if (text.isEmpty() || "esdaoxnc".indexOf(type) < 0 || type.length() != 1) {
			throw new Fail("Invalid search: " + type);
		}
		String[] words = text.split("\\s+");
		StringBuilder b = new StringBuilder("<filelist>");
		List<File> all = new ArrayList<>();
		walk(a.mFiles, all);
		for (File f : all) {
			String name = f.getName().toLowerCase();
			int dot = name.lastIndexOf('.');
			String base = dot > 0 ? name.substring(0, dot) : name;
			String content = "n".equals(type) || "c".equals(type) ? content(f) : "";
			boolean hit = switch (type) {
				case "e" -> name.contains(text);
				case "s" -> name.startsWith(text);
				case "d" -> name.endsWith(text) || base.endsWith(text);
				case "a" -> Arrays.stream(words).allMatch(name::contains);
				case "o" -> Arrays.stream(words).anyMatch(name::contains);
				case "x" -> dot > 0 && name.substring(dot + 1).equals(text.startsWith(".") ? text.substring(1) : text);
				case "n" -> name.contains(text) || content.toLowerCase().contains(text);
				default -> content.toLowerCase().contains(text);
			};
			if (hit) {
				b.append("<file>").append(fileFields(a, f));
				int at = content.toLowerCase().indexOf(text);
				if (at >= 0) {
					b.append(el("matched", content.substring(Math.max(0, at - 40), at) + "<em>"
							+ content.substring(at, at + text.length()) + "</em>"
							+ content.substring(at + text.length(), Math.min(content.length(), at + text.length() + 40))));
				}
				b.append("</file>");
			}
		}
		return b.append("</filelist>").toString();
	}

	/**
	 * fi_name, fi_pid, optional fi_tags and encryptphrase: a pending upload whose bytes the
	 * uploader takes under the returned code.
	 */
	String doInitUpload(Req r) throws Fail {
		Account a = account(r);
		File dir = a.file(r.get("fi_pid"));
		if (dir == null || !dir.isDirectory()) {
			throw new Fail("No such folder: " + r.get("fi_pid"));
		}
		Upload u = new Upload(a, new File(dir, name(r.get("fi_name"))), r.get("encryptphrase"), r.get("fi_tags"));
		String code = newCode();
		mUploads.put(code, u);
		return el("uploadcode", code);
	}

	/** uploadcode: the bytes the uploader took become the file (a same-named file is replaced). */
	String doCompleteUpload(Req r) throws Fail {
		Account a = account(r);
		Upload u = mUploads.get(r.get("uploadcode"));
		if (u == null || u.mAccount != a || u.mData == null) {
			throw new Fail("Nothing was uploaded under this code");
		}
		mUploads.remove(r.get("uploadcode"));
		try (OutputStream out = new FileOutputStream(u.mTarget)) {
			out.write(u.mData);
		} catch (IOException e) {
			throw new Fail(e.toString());
		}
		String id = a.id(u.mTarget);
		a.attrs(id).remove("fi_encrypted");
		a.mPhrases.remove(id);
		if (u.mPhrase != null && !u.mPhrase.isEmpty()) {
			a.attrs(id).put("fi_encrypted", "1");
			a.mPhrases.put(id, u.mPhrase);
		}
		if (u.mTags != null) {
			a.attrs(id).put("fi_tags", u.mTags);
		}
		return "<file>" + fileFields(a, u.mTarget) + "</file>";
	}

	/** fi_pid (the root when left out), fi_name, fi_description. */
	String doCreateNewFolder(Req r) throws Fail {
		Account a = account(r);
		File parent = a.file(r.get("fi_pid") == null ? ROOT_ID : r.get("fi_pid"));
		if (parent == null || !parent.isDirectory()) {
			throw new Fail("No such folder: " + r.get("fi_pid"));
		}
		File dir = new File(parent, name(r.get("fi_name")));
		if (dir.exists()) {
			throw new Fail("A file or folder with this name already exists");
		}
		dir.mkdir();
		String description = r.get("fi_description");
		if (description != null) {
			a.attrs(a.id(dir)).put("fi_description", description);
		}
		return "";
	}

	/** path (a name or a '/' separated path) under pid: exists y|n and the objectid. */
	String checkPathExists(Req r) throws Fail {
		Account a = account(r);
		File parent = a.file(r.get("pid"));
		File f = parent == null || r.get("path") == null ? null : new File(parent, r.get("path"));
		boolean exists = f != null && f.exists() && a.inFiles(f);
		return el("exists", exists ? "y" : "n") + el("objectid", exists ? a.id(f) : "");
	}

	/**
	 * fi_id (the account's own, or shared with it): the file record, its path, the creator and,
	 * for a locked file, who locked it.
	 */
	String getfileFullInfo(Req r) throws Fail {
		Account a = owner(account(r), r.get("fi_id"));
		File f = a.file(r.get("fi_id"));
		if (f == null) {
			throw new Fail("No such file: " + r.get("fi_id"));
		}
		String path = "/" + a.mFiles.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		String locker = a.attrs(a.id(f)).get("locker");
		return "<file>" + fileFields(a, f) + "</file>" + el("filepath", path)
				+ "<creator>" + el("name", a.mLogin) + el("email", a.mLogin + "@localhost") + "</creator>"
				+ (locker == null || locker.isEmpty() ? "" : el("lockedusername", mUserIds.get(Integer.parseInt(locker) - 1)));
	}

	/** doRenameFile, doRenameFolder: fi_id, fi_name, optional fi_description and fi_tags. */
	String doRename(Req r) throws Fail {
		Account a = account(r);
		File f = a.file(r.get("fi_id"));
		if (f == null || ROOT_ID.equals(r.get("fi_id")) || !a.inFiles(f)) {
			throw new Fail("No such file: " + r.get("fi_id"));
		}
		if ("1".equals(a.attrs(r.get("fi_id")).get("fi_access"))) {
			throw new Fail("The file is read-only");
		}
		File to = new File(f.getParentFile(), name(r.get("fi_name")));
		if (!to.equals(f) && to.exists()) {
			throw new Fail("A file or folder with this name already exists");
		}
		a.move(f, to);
		Map<String, String> attrs = a.attrs(r.get("fi_id"));
		if (r.get("fi_description") != null) {
			attrs.put("fi_description", r.get("fi_description"));
		}
		if (r.get("fi_tags") != null) {
			attrs.put("fi_tags", r.get("fi_tags"));
		}
		return "";
	}

	/**
	 * doDeleteFile, doDeleteFolder: fi_id. The item moves to the account's trash
	 * (trash/<id>/<name>), keeping its id; mTrashedFrom remembers the folder it came from.
	 */
	String doDelete(Req r) throws Fail {
		Account a = account(r);
		String id = r.get("fi_id");
		File f = a.file(id);
		if (f == null || ROOT_ID.equals(id) || !a.inFiles(f)) {
			throw new Fail("No such file: " + id);
		}
		if ("1".equals(a.attrs(id).get("fi_access"))) {
			throw new Fail("The file is read-only");
		}
		a.mTrashedFrom.put(id, a.id(f.getParentFile()));
		File to = new File(new File(a.mTrash, id), f.getName());
		to.getParentFile().mkdirs();
		a.move(f, to);
		return "";
	}

	/** audittext, securecode, logtype: kept in the account's audit log. */
	String postToAuditLogs(Req r) throws Fail {
		Account a = account(r);
		a.mAuditLog.add(r.get("logtype") + ": " + r.get("audittext"));
		return "";
	}

	/** The uploader's POST: multipart, one part "datafile", under the code doInitUpload gave. */
	void upload(HttpExchange ex, String code) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int b = type.indexOf("boundary=");
		byte[] data = b < 0 ? null : part(body, ("--" + type.substring(b + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1));
		synchronized (this) {
			Upload u = mUploads.get(code);
			if (u == null || data == null) {
				send(ex, 400, "text/plain", new byte[0]);
				return;
			}
			u.mData = data;
		}
		send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
	}

	/** The bytes of the first multipart part (after its headers' blank line, before the next boundary). */
	static byte[] part(byte[] body, byte[] boundary) {
		int start = indexOf(body, boundary, 0);
		int headersEnd = start < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		int end = headersEnd < 0 ? -1 : indexOf(body, ("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
		return end < 0 ? null : Arrays.copyOfRange(body, headersEnd + 4, end);
	}

	static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/**
	 * getFile: fi_id (the account's own, or shared with it) and, for an encrypted file, its
	 * encryptphrase. The raw bytes; an error is a non-200 reply with X-PROVIDER-DOWNLOAD-ERROR:
	 * base64(message), as HttpRequest reads it.
	 */
	void getFile(HttpExchange ex, Req r) throws IOException {
		byte[] data;
		synchronized (this) {
			Account a = mTokens.get(r.get("token"));
			a = a == null ? null : owner(a, r.get("fi_id"));
			File f = a == null ? null : a.file(r.get("fi_id"));
			String phrase = a == null ? null : a.mPhrases.get(r.get("fi_id"));
			String error = a == null ? "Token expired" : f == null || f.isDirectory() ? "File not found"
					: phrase != null && !phrase.equals(r.get("encryptphrase")) ? "Wrong encryption password" : null;
			if (error != null) {
				ex.getResponseHeaders().set("X-PROVIDER-DOWNLOAD-ERROR",
						Base64.getEncoder().encodeToString(error.getBytes(StandardCharsets.UTF_8)));
				send(ex, 403, "text/plain", new byte[0]);
				return;
			}
			data = Files.readAllBytes(f.toPath());
		}
		if (r.get("thumbnail") != null && (data = thumbnail(data, r.get("thumbnail"))) == null) {
			ex.getResponseHeaders().set("X-PROVIDER-DOWNLOAD-ERROR",
					Base64.getEncoder().encodeToString("No thumbnail for this file".getBytes(StandardCharsets.UTF_8)));
			send(ex, 415, "text/plain", new byte[0]);
			return;
		}
		send(ex, 200, "application/octet-stream", data);
	}

	/**
	 * The provider's sign-in for a request token (processtoken, pr_id): a plain stand-in where
	 * asking for the page signs in and authorizes the token. Its pages go start, signin, done,
	 * each refreshing to the next; null (404) for an unknown token.
	 */
	String oauthlogin(Req r) {
		String token = r.get("processtoken");
		for (Account a : mAccounts.values()) {
			if (a.mRequestTokens.containsKey(token)) {
				if (a.mRequestTokens.get(token).isEmpty()) {
					a.mRequestTokens.put(token, newCode());
				}
				String next = "start".equals(r.get("action")) ? "signin" : "signin".equals(r.get("action")) ? "done" : null;
				return next == null ? "Signed in. You may go back to the app."
						: "<meta http-equiv=\"refresh\" content=\"0;url=index.php?p=oauthlogin&amp;processtoken=" + token
								+ "&amp;pr_id=" + esc(String.valueOf(r.get("pr_id"))) + "&amp;action=" + next + "\">Signing in...";
			}
		}
		return null;
	}

	/** index.php pages, by their parameter p: HTML, or 404 for a page this server has not. */
	void page(HttpExchange ex, Req r) throws IOException {
		String html;
		synchronized (this) {
			switch (String.valueOf(r.get("p"))) {
				case "authlogin":
					html = authLoginPage(r);
					break;
				case "register":
					html = registerPage(r);
					break;
				case "oauthlogin":
					html = oauthlogin(r);
					break;
				default:
					html = null;
			}
		}
		if (html == null) {
			send(ex, 404, "text/plain", new byte[0]);
		} else {
			send(ex, 200, "text/html; charset=utf-8", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * fi_name, fi_extension, fi_pid, contenttype (txt: content is the text; link: an HTML page
	 * that sends the browser on to the URL in content). Reply: the new file's record.
	 */
	String createNewEmptyFile(Req r) throws Fail {
		Account a = account(r);
		File dir = a.file(r.get("fi_pid"));
		if (dir == null || !dir.isDirectory() || !a.inFiles(dir)) {
			throw new Fail("No such folder: " + r.get("fi_pid"));
		}
		if ("1".equals(a.attrs(r.get("fi_pid")).get("fi_access"))) {
			throw new Fail("The folder is read-only");
		}
		String content = String.valueOf(r.get("content"));
		if ("link".equals(r.get("contenttype"))) {
			// the address stands as it is in the refresh tag (a quote would end it, so it is %22)
			content = "<html><head><meta http-equiv=\"REFRESH\" content=\"0;url=" + content.replace("\"", "%22")
					+ "\"></head><body>Opening <b>" + esc(content) + "</b></body></html>";
		}
		File f = new File(dir, name(r.get("fi_name") + "." + r.get("fi_extension")));
		if (f.exists()) {
			throw new Fail("A file or folder with this name already exists");
		}
		try {
			Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new Fail(e.toString());
		}
		return "<file>" + fileFields(a, f) + "</file>";
	}

	/**
	 * fi_pid, url: the server fetches the URL (from this machine only) into the folder, named
	 * after the URL's last path element.
	 */
	String douploadFromWeb(Req r) throws Fail {
		Account a = account(r);
		File dir = a.file(r.get("fi_pid"));
		if (dir == null || !dir.isDirectory() || !a.inFiles(dir)) {
			throw new Fail("No such folder: " + r.get("fi_pid"));
		}
		try {
			java.net.URL url = new java.net.URI(String.valueOf(r.get("url"))).toURL();
			if (!url.getProtocol().startsWith("http") || !java.net.InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
				throw new Fail("Only addresses on this machine can be fetched");
			}
			String path = url.getPath();
			File f = new File(dir, name(path.substring(path.lastIndexOf('/') + 1)));
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) url.openConnection();
			if (c.getResponseCode() != 200) {
				throw new Fail("The address answered " + c.getResponseCode());
			}
			try (InputStream in = c.getInputStream()) {
				Files.write(f.toPath(), in.readAllBytes());
			}
			return "<file>" + fileFields(a, f) + "</file>";
		} catch (IOException | java.net.URISyntaxException | IllegalArgumentException e) {
			throw new Fail("Cannot fetch " + r.get("url") + ": " + e);
		}
	}

	/** fi_id, autologin=y: the address of the file's annotations page, with the autologin code. */
	String getDocumentAnnotationsUrl(Req r) throws Fail {
		Account a = account(r);
		File f = a.file(r.get("fi_id"));
		if (f == null || f.isDirectory() || !a.inFiles(f)) {
			throw new Fail("No such file: " + r.get("fi_id"));
		}
		String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/index.php?p=annotations&fi_id=" + a.id(f);
		if ("y".equals(r.get("autologin"))) {
			for (Map.Entry<String, Account> e : mAutoLoginCodes.entrySet()) {
				if (e.getValue() == a) {
					url += "&autologin=" + e.getKey();
				}
			}
		}
		return el("url", url);
	}

	/** An image scaled to the given width (PNG), or null when the bytes are no image. */
	static byte[] thumbnail(byte[] data, String width) throws IOException {
		java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
		if (image == null) {
			return null;
		}
		int w = Math.max(1, Integer.parseInt(width));
		int h = Math.max(1, image.getHeight() * w / image.getWidth());
		java.awt.image.BufferedImage thumb = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(thumb, "png", out);
		return out.toByteArray();
	}

	/** pi_id of a used provider. */
	String doSetDefaultProvider(Req r) throws Fail {
		Account a = account(r);
		a.mDefaultProvider = provider(a, r.get("pi_id")).mPiId;
		return "";
	}

	/** pi_id; starts the provider's sync as a background task and answers its id. */
	String doProviderSyncInBackground(Req r) throws Fail {
		Account a = account(r);
		Provider p = provider(a, r.get("pi_id"));
		return el("taskid", addTask(a, "Sync " + p.mName, "Synchronizing " + p.mName, p).mId);
	}

	/** pi_id; syncs the provider at once. */
	String doProviderSync(Req r) throws Fail {
		Account a = account(r);
		syncProvider(a, provider(a, r.get("pi_id")));
		return "";
	}

	/**
	 * pi_id; the provider and its folder go at once, the server's own storage stays. The default
	 * falls back to the own storage. A task records the removal.
	 */
	String doRemoveProvider(Req r) throws Fail {
		Account a = account(r);
		Provider p = provider(a, r.get("pi_id"));
		if (OWN_PR_ID.equals(p.mPrId)) {
			throw new Fail("The server's own storage cannot be removed");
		}
		a.mProviders.remove(p);
		deleteTree(a.file(p.mRootFolder));
		if (p.mPiId.equals(a.mDefaultProvider)) {
			a.mDefaultProvider = a.mProviders.get(0).mPiId;
		}
		return el("taskid", addTask(a, "Remove " + p.mName, "Removing " + p.mName, null).mId);
	}

	/** pr_id of an allowed type: its fields records (name, label, description, type). */
	String getAddProviderMetaFields(Req r) throws Fail {
		account(r);
		String[] t = providerType(r.get("pr_id"));
		StringBuilder b = new StringBuilder("<fields>");
		for (String[] f : fieldsOf(t)) {
			b.append("<field>").append(el("name", f[0])).append(el("label", f[1]))
					.append(el("description", "")).append(el("type", f[2])).append("</field>");
		}
		b.append("</fields>").append(el("aouthsupport", t[3].isEmpty() ? "n" : "y"));
		return b.append("<aouthfields></aouthfields>").toString();
	}

	/** pr_id; a request token that the sign-in page (index.php?p=oauthlogin) authorizes. */
	String getRequestTokenInit(Req r) throws Fail {
		Account a = account(r);
		providerType(r.get("pr_id"));
		String token = newCode();
		a.mRequestTokens.put(token, "");
		return el("requesttoken", token);
	}

	/** requesttoken; an OAuth token once the page authorized it, empty before. */
	String getOAuthToken(Req r) throws Fail {
		Account a = account(r);
		String oauth = a.mRequestTokens.get(r.get("requesttoken"));
		if (oauth == null) {
			throw new Fail("Unknown request token");
		}
		return el("oauthtoken", oauth);
	}

	/**
	 * Step 0 (pr_id, data "name=value" lines, oauthtoken) checks the sign-in and answers the
	 * storage's buckets (an empty buckets element when it holds none); step 1 (defaultbucket,
	 * buckets) keeps the used ones; step 3 adds the provider with a folder of its own in the
	 * cloud files.
	 */
	String doAddProvider(Req r) throws Fail {
		Account a = account(r);
		String[] t = providerType(r.get("pr_id"));
		Provider p = a.mNewProvider;
		switch (String.valueOf(r.get("step"))) {
			case "0":
				Map<String, String> data = new HashMap<>();
				for (String line : String.valueOf(r.get("data")).split("\n")) {
					int eq = line.indexOf('=');
					if (eq > 0) {
						data.put(line.substring(0, eq), line.substring(eq + 1).trim());
					}
				}
				for (String[] f : fieldsOf(t)) {
					if (!f[2].equals("c") && data.getOrDefault(f[0], "").isEmpty()) {
						throw new Fail(f[1] + " is required");
					}
				}
				String oauth = r.get("oauthtoken");
				if (!t[3].isEmpty() && (oauth == null || oauth.isEmpty() || !a.mRequestTokens.containsValue(oauth))) {
					throw new Fail("Authorization denied");
				}
				a.mNewProvider = new Provider(null, t[0], t[1], null);
				StringBuilder b = new StringBuilder("<buckets>");
				if (t[4].isEmpty()) {
					return b.append("</buckets>").toString();
				}
				String[] buckets = t[4].split(",");
				for (int i = 0; i < buckets.length; i++) {
					b.append(el("bucket" + i, buckets[i]));
				}
				return b.append("</buckets>").append(el("defaultbucketsuggest", buckets[0])).toString();
			case "1":
				if (p == null || !p.mPrId.equals(t[0])) {
					throw new Fail("Sign in to the provider first");
				}
				List<String> used = new ArrayList<>();
				for (String name : String.valueOf(r.get("buckets")).split(",")) {
					if (Arrays.asList(t[4].split(",")).contains(name)) {
						used.add(name);
					}
				}
				if (!used.contains(r.get("defaultbucket"))) {
					throw new Fail("The default bucket must be one of the buckets in use");
				}
				p.mBuckets = used;
				return "";
			case "3":
				if (p == null || !p.mPrId.equals(t[0]) || (!t[4].isEmpty() && p.mBuckets.isEmpty())) {
					throw new Fail("The provider's sign-in is not complete");
				}
				int piId = 1;
				for (Provider q : a.mProviders) {
					piId = Math.max(piId, Integer.parseInt(q.mPiId) + 1);
				}
				File dir = new File(a.mFiles, t[1].replaceAll("[^A-Za-z0-9. -]", "_"));
				for (int i = 2; dir.exists(); i++) {
					dir = new File(a.mFiles, dir.getName().replaceAll(" \\d+$", "") + " " + i);
				}
				dir.mkdirs();
				Provider added = new Provider(String.valueOf(piId), t[0], t[1], a.id(dir));
				added.mBuckets = p.mBuckets;
				a.mProviders.add(added);
				a.mNewProvider = null;
				return "<provider>" + el("pi_id", added.mPiId) + el("pr_id", added.mPrId) + el("pr_name", added.mName)
						+ el("pi_rootfolder", added.mRootFolder) + "</provider>";
			default:
				throw new Fail("Unknown step: " + r.get("step"));
		}
	}

	/** tasks records; each listing moves a running task a quarter on, until it is done. */
	String getUserBackgroundTasks(Req r) throws Fail {
		Account a = account(r);
		StringBuilder b = new StringBuilder("<tasks>");
		for (Task t : a.mTasks) {
			if (t.mProcent < 100 && (t.mProcent += 25) >= 100 && t.mProvider != null) {
				syncProvider(a, t.mProvider);
			}
			boolean done = t.mProcent >= 100;
			b.append("<task>").append(el("bt_id", t.mId)).append(el("bt_title", t.mTitle))
					.append(el("bt_message", t.mMessage)).append(el("bt_statustext", done ? "Done" : "Running"))
					.append(el("bt_procent", t.mProcent)).append(el("bt_status", done ? "c" : "r"))
					.append(el("status", done ? "Completed" : "Running")).append(el("bt_added", t.mAdded))
					.append("</task>");
		}
		return b.append("</tasks>").toString();
	}

	/** bt_id; the task runs again from the start. */
	String restartBackgroundTask(Req r) throws Fail {
		task(account(r), r.get("bt_id")).mProcent = 0;
		return "";
	}

	/** bt_id of a completed task. */
	String deleteBackgroundTask(Req r) throws Fail {
		Account a = account(r);
		Task t = task(a, r.get("bt_id"));
		if (t.mProcent < 100) {
			throw new Fail("The task is still running");
		}
		a.mTasks.remove(t);
		return "";
	}

	// ----------------------------------------------------------------------------------------
	// Sharing and organising: favourites, public, links, comments, locks, clipboard, copies,
	// trash, groups and shares, files filter
	// ----------------------------------------------------------------------------------------

	/** fi_id, fi_favorite 1|0. */
	String doFavouriteFile(Req r) throws Fail {
		Account a = account(r);
		cloudFile(a, r.get("fi_id"));
		a.attrs(r.get("fi_id")).put("fi_favorite", "1".equals(r.get("fi_favorite")) ? "1" : "0");
		return "";
	}

	/** The account's favourite files and folders that are not in the trash: files records. */
	String getMyFavouriteFiles(Req r) throws Fail {
		Account a = account(r);
		List<File> all = new ArrayList<>();
		walk(a.mFiles, all);
		StringBuilder b = new StringBuilder("<files>");
		for (File f : all) {
			if ("1".equals(a.attrs(a.id(f)).get("fi_favorite"))) {
				b.append("<file>").append(fileFields(a, f)).append("</file>");
			}
		}
		return b.append("</files>").toString();
	}

	/** fi_id, fi_public 1|0. */
	String doPublicFile(Req r) throws Fail {
		Account a = account(r);
		cloudFile(a, r.get("fi_id"));
		a.attrs(r.get("fi_id")).put("fi_public", "1".equals(r.get("fi_public")) ? "1" : "0");
		return "";
	}

	/**
	 * fi_id, password, days, hours, minutes, infoname, inforeason, infoemail: a link the account
	 * keeps. The organisation's options rule: pwdrequireforshare asks a password, a forced expiry
	 * time replaces the one given, sharedinfofields names the info the link needs.
	 */
	String getFileURL(Req r) throws Fail {
		Account a = account(r);
		File f = cloudFile(a, r.get("fi_id"));
		Map<String, String> o = a.mOptions;
		String password = r.get("password") == null ? "" : r.get("password");
		if ("y".equals(o.get("pwdrequireforshare")) && password.isEmpty()) {
			throw new Fail("A password is required to share");
		}
		for (String info : new String[] { "name", "reason", "email" }) {
			String v = r.get("info" + info);
			if (o.get("sharedinfofields").contains(info) && (v == null || v.isEmpty())) {
				throw new Fail("The share's " + info + " is required");
			}
		}
		String[] exp = o.get("forceshareexpiretime").split(":");
		long minutes = Arrays.stream(exp).mapToLong(Long::parseLong).sum() > 0
				? Long.parseLong(exp[0]) * 1440 + Long.parseLong(exp[1]) * 60 + Long.parseLong(exp[2])
				: number(r.get("days")) * 1440 + number(r.get("hours")) * 60 + number(r.get("minutes"));
		return link(a, f, password, minutes, r.get("infoname"), r.get("inforeason"), r.get("infoemail"))[0];
	}

	/** fi_id, password: a link without expiry, in its long and short form. */
	String getFileTinyURL(Req r) throws Fail {
		Account a = account(r);
		String[] urls = link(a, cloudFile(a, r.get("fi_id")), r.get("password"), 0, null, null, null);
		return urls[0] + urls[1];
	}

	/** fi_id: comments records (comment, commentedat, us_name), oldest first. */
	String getFileComments(Req r) throws Fail {
		Account a = account(r);
		cloudFile(a, r.get("fi_id"));
		StringBuilder b = new StringBuilder("<comments>");
		for (String c : a.mComments.getOrDefault(r.get("fi_id"), List.of())) {
			b.append("<item>").append(c).append("</item>");
		}
		return b.append("</comments>").toString();
	}

	/** fi_id, emailnotification, comment: the new comment block; the file's record gets hascomments. */
	String addFileComment(Req r) throws Fail {
		Account a = account(r);
		cloudFile(a, r.get("fi_id"));
		if (r.get("comment") == null || r.get("comment").trim().isEmpty()) {
			throw new Fail("The comment is empty");
		}
		String c = el("comment", r.get("comment")) + el("commentedat", DATE.format(Instant.now())) + el("us_name", a.mLogin);
		a.mComments.computeIfAbsent(r.get("fi_id"), k -> new ArrayList<>()).add(c);
		a.attrs(r.get("fi_id")).put("hascomments", "y");
		return "<comment>" + c + "</comment>";
	}

	/** lockfile, unlockfile: fi_id of an organisation file; locker is the us_id of who locked it. */
	String lock(Req r) throws Fail {
		Account a = account(r);
		File f = cloudFile(a, r.get("fi_id"));
		Map<String, String> attrs = a.attrs(r.get("fi_id"));
		if (f.isDirectory() || !"2".equals(attrs.get("fi_public")) || attrs.get("fi_orgid") == null) {
			throw new Fail("Only organisation files can be locked");
		}
		String locker = attrs.getOrDefault("locker", "0");
		if (!"0".equals(locker) && !locker.equals(usId(a))) {
			throw new Fail("The file is locked by another user");
		}
		if ("lockfile".equals(r.mFunction)) {
			attrs.put("locker", usId(a));
		} else {
			attrs.remove("locker");
		}
		return "";
	}

	/** fi_id (a comma list), returnonlyids: the clipboard's files, as getClipboardFiles. */
	String addFilesToClipboard(Req r) throws Fail {
		Account a = account(r);
		for (String id : ids(r.get("fi_id"))) {
			cloudFile(a, id);
			a.mClipboard.add(id);
		}
		return getClipboardFiles(r);
	}

	/** returnonlyids y: n0, n1 ... leaves of the ids, else the files' records; files gone from the cloud drop out. */
	String getClipboardFiles(Req r) throws Fail {
		Account a = account(r);
		StringBuilder b = new StringBuilder("<files>");
		int n = 0;
		for (String id : a.mClipboard) {
			File f = a.file(id);
			if (f != null && a.inFiles(f)) {
				b.append("y".equals(r.get("returnonlyids")) ? el("n" + n++, id) : "<file>" + fileFields(a, f) + "</file>");
			}
		}
		return b.append("</files>").toString();
	}

	/** fi_id, a comma list. */
	String removeFilesFromClipboard(Req r) throws Fail {
		account(r).mClipboard.removeAll(ids(r.get("fi_id")));
		return "";
	}

	String doClearClipboard(Req r) throws Fail {
		account(r).mClipboard.clear();
		return "";
	}

	/**
	 * doCopyFile: fi_id (a comma list of files), fi_pid; doCopyFolders: fi_id (folders), dir_id.
	 * A same-named item in the target stops the copy unless force=y replaces it.
	 */
	String doCopy(Req r) throws Fail {
		Account a = account(r);
		boolean folders = "doCopyFolders".equals(r.mFunction);
		String target = folders ? r.get("dir_id") : r.get("fi_pid");
		File dir = a.file(target);
		if (dir == null || !dir.isDirectory() || !a.inFiles(dir)) {
			throw new Fail("No such folder: " + target);
		}
		for (String id : ids(r.get("fi_id"))) {
			File f = cloudFile(a, id);
			File to = new File(dir, f.getName());
			if (f.isDirectory() != folders) {
				throw new Fail(f.getName() + (folders ? " is not a folder" : " is a folder"));
			}
			if (to.exists() && !"y".equals(r.get("force"))) {
				throw new Fail(f.getName() + " already exists in the folder");
			}
			if (to.toPath().startsWith(f.toPath())) {
				throw new Fail("A folder cannot be copied into itself");
			}
			deleteTree(to);
			copyTree(f, to);
		}
		return "";
	}

	/**
	 * fi_id "0": the items deleted from the cloud (their own ids, fi_pid the folder they were in);
	 * a trashed folder's id: its contents. from, count page the list.
	 */
	String getFolderContentsFromTrash(Req r) throws Fail {
		Account a = account(r);
		StringBuilder b = new StringBuilder("<filelist>");
		List<String> records = new ArrayList<>();
		if (ROOT_ID.equals(r.get("fi_id"))) {
			for (Map.Entry<String, String> e : a.mTrashedFrom.entrySet()) {
				File f = a.file(e.getKey());
				records.add(fileFields(a, f).replace(el("fi_pid", a.id(f.getParentFile())), el("fi_pid", e.getValue())));
			}
		} else {
			File dir = a.file(r.get("fi_id"));
			if (dir == null || !dir.isDirectory() || a.inFiles(dir)) {
				throw new Fail("No such folder in the trash: " + r.get("fi_id"));
			}
			for (File f : list(dir)) {
				records.add(fileFields(a, f));
			}
		}
		int from = (int) Math.min(number(r.get("from")), records.size());
		int count = r.get("count") == null ? records.size() : (int) number(r.get("count"));
		for (String rec : records.subList(from, Math.min(records.size(), from + count))) {
			b.append("<file>").append(rec).append("</file>");
		}
		return b.append("</filelist>").toString();
	}

	/** fi_id of a deleted item: back into the folder it was deleted from (the root when that is gone). */
	String doRestoreFromTrash(Req r) throws Fail {
		Account a = account(r);
		String id = r.get("fi_id");
		if (!a.mTrashedFrom.containsKey(id) || a.file(id) == null) {
			throw new Fail("Only an item deleted itself can be restored: " + id);
		}
		File f = a.file(id);
		File dir = a.file(a.mTrashedFrom.get(id));
		File to = new File(dir == null || !a.inFiles(dir) ? a.mFiles : dir, f.getName());
		if (to.exists()) {
			throw new Fail("A file or folder with this name already exists");
		}
		a.move(f, to);
		f.getParentFile().delete();
		a.mTrashedFrom.remove(id);
		return "";
	}

	/** fi_id of an item in the trash: gone for good. */
	String doDeleteFromTrash(Req r) throws Fail {
		Account a = account(r);
		File f = a.file(r.get("fi_id"));
		if (f == null || a.inFiles(f)) {
			throw new Fail("No such item in the trash: " + r.get("fi_id"));
		}
		deleteTree(a.mTrashedFrom.remove(r.get("fi_id")) == null ? f : f.getParentFile());
		return "";
	}

	/** Deletes everything in the trash for good. */
	String emptyTrashInBackground(Req r) throws Fail {
		Account a = account(r);
		deleteTree(a.mTrash);
		a.mTrashedFrom.clear();
		return "";
	}

	/**
	 * The groups the account is a member of: grouplist of group records whose gr_users list (us_id,
	 * us_name) comes last, followed by a spacer (getGroup steps over the element after it).
	 */
	String getGroupsList(Req r) throws Fail {
		Account a = account(r);
		StringBuilder b = new StringBuilder("<grouplist>");
		for (Group g : mGroups) {
			if (g.mMembers.contains(a)) {
				b.append("<group>").append(el("gr_id", g.mId)).append(el("gr_creator", g.mCreator.mLogin))
						.append(el("gr_title", g.mTitle)).append(el("gr_description", g.mDescription))
						.append(el("gr_permissions", "0")).append(el("gr_private", "n")).append("<gr_users>");
				for (Account m : g.mMembers) {
					b.append("<user>").append(el("us_id", usId(m))).append(el("us_name", m.mLogin)).append("</user>");
				}
				b.append("</gr_users>").append(SPACER).append("</group>");
			}
		}
		return b.append("</grouplist>").toString();
	}

	/** gr_title, gr_description: a group with the account as its creator and first member. */
	String doCreateGroup(Req r) throws Fail {
		Account a = account(r);
		Group g = new Group(String.valueOf(mNextGroupId++), a, name(r.get("gr_title")));
		g.mDescription = r.get("gr_description") == null ? "" : r.get("gr_description");
		mGroups.add(g);
		return "";
	}

	/** gr_id, gr_title: its creator renames a group. */
	String doRenameGroup(Req r) throws Fail {
		ownGroup(r).mTitle = name(r.get("gr_title"));
		return "";
	}

	/** gr_id: its creator deletes a group, and what was shared with it. */
	String doDeleteGroup(Req r) throws Fail {
		Group g = ownGroup(r);
		mGroups.remove(g);
		mShares.removeIf(s -> s.mGroup == g);
		return "";
	}

	/** gr_id, friend_email (a login, or login@host), from_name, text: the user joins the group. */
	String doInviteToGroup(Req r) throws Fail {
		Group g = ownGroup(r);
		String mail = String.valueOf(r.get("friend_email"));
		Account friend = mAccounts.get(mail.contains("@") ? mail.substring(0, mail.indexOf('@')) : mail);
		if (friend == null) {
			throw new Fail("No user with this e-mail: " + mail);
		}
		if (!g.mMembers.contains(friend)) {
			g.mMembers.add(friend);
		}
		return "";
	}

	/**
	 * doShareFileWithGroup, doShareFolderWithGroup: fi_id, gr_id, us_id (a member, "0" the whole
	 * group), gr_expired (days), gr_comment.
	 */
	String doShare(Req r) throws Fail {
		Account a = account(r);
		File f = cloudFile(a, r.get("fi_id"));
		if (f.isDirectory() != "doShareFolderWithGroup".equals(r.mFunction)) {
			throw new Fail(f.isDirectory() ? "This is a folder" : "This is not a folder");
		}
		Group g = group(r.get("gr_id"));
		String user = r.get("us_id") == null ? "0" : r.get("us_id");
		if (!g.mMembers.contains(a) || !"0".equals(user) && g.mMembers.stream().noneMatch(m -> usId(m).equals(user))) {
			throw new Fail("Not a member of the group");
		}
		Share s = new Share(a, r.get("fi_id"), g, user, r.get("gr_comment"));
		if (number(r.get("gr_expired")) > 0) {
			s.mExpires = Instant.now().plusSeconds(number(r.get("gr_expired")) * 86400);
		}
		mShares.add(s);
		return "";
	}

	/**
	 * gr_id; fi_id "0": files records of what is shared with the group (when the account is in
	 * it), else the contents of the shared folder fi_id or of fi_id2 inside it.
	 */
	String getSharedBygroup(Req r) throws Fail {
		Account a = account(r);
		Group g = group(r.get("gr_id"));
		if (!g.mMembers.contains(a)) {
			throw new Fail("Not a member of the group");
		}
		StringBuilder b = new StringBuilder("<files>");
		for (Share s : shares(a)) {
			File f = s.mOwner.file(s.mFileId);
			if (s.mGroup != g) {
				continue;
			}
			if (ROOT_ID.equals(r.get("fi_id"))) {
				b.append("<file>").append(fileFields(s.mOwner, f)).append("</file>");
			} else if (s.mFileId.equals(r.get("fi_id")) && f.isDirectory()) {
				File dir = r.get("fi_id2") == null ? f : s.mOwner.file(r.get("fi_id2"));
				if (dir == null || !dir.isDirectory() || !dir.toPath().startsWith(f.toPath())) {
					throw new Fail("No such shared folder: " + r.get("fi_id2"));
				}
				for (File c : list(dir)) {
					b.append("<file>").append(fileFields(s.mOwner, c)).append("</file>");
				}
				break;
			}
		}
		return b.append("</files>").toString();
	}

	/**
	 * foruser: files others shared with the account; foruserfolders: folders others shared with
	 * it, each with its branch (the folder's contents, then a spacer); byuser: what the account
	 * shared.
	 */
	String getAllShared(Req r) throws Fail {
		Account a = account(r);
		StringBuilder files = new StringBuilder("<foruser>");
		StringBuilder folders = new StringBuilder("<foruserfolders>");
		StringBuilder mine = new StringBuilder("<byuser>");
		for (Share s : shares(a)) {
			File f = s.mOwner.file(s.mFileId);
			String record = fileFields(s.mOwner, f) + el("gr_title", s.mGroup.mTitle) + el("us_name", s.mOwner.mLogin);
			if (s.mOwner == a) {
				mine.append("<file>").append(record).append("</file>");
			} else if (!f.isDirectory()) {
				files.append("<file>").append(record).append("</file>");
			} else {
				folders.append("<folder>").append(record).append("<branch>");
				for (File c : list(f)) {
					folders.append("<file>").append(fileFields(s.mOwner, c)).append("</file>");
				}
				folders.append("</branch>").append(SPACER).append("</folder>");
			}
		}
		return files.append("</foruser>").append(folders).append("</foruserfolders>").append(mine).append("</byuser>").toString();
	}

	/** isfilter 1|0 and the filter (fl_target f|b, fl_type a|s|n, fl_data); an unset one reads f, a, "". */
	String getFilesFilter(Req r) throws Fail {
		String[] f = account(r).mFilter;
		return el("isfilter", f == null ? 0 : 1) + "<filter>" + el("fl_target", f == null ? "f" : f[0])
				+ el("fl_type", f == null ? "a" : f[1]) + el("fl_data", f == null ? "" : f[2]) + "</filter>";
	}

	/**
	 * fl_target f (files) or b (folders); fl_type a: names starting with the letter fl_data ("_":
	 * with no letter), s: names or tags holding fl_data, n: the items numbered fl_data "min,max"
	 * in the folder's list.
	 */
	String doSetFilesFilter(Req r) throws Fail {
		Account a = account(r);
		String target = r.get("fl_target"), type = r.get("fl_type"), data = r.get("fl_data");
		if (!"f".equals(target) && !"b".equals(target) || data == null || data.isEmpty()
				|| !("a".equals(type) && data.matches("[A-Za-z_]") || "s".equals(type) || "n".equals(type) && data.matches("\\d+,\\d+"))) {
			throw new Fail("Invalid filter");
		}
		a.mFilter = new String[] { target, type, data };
		return "";
	}

	String doDeleteFilesFilter(Req r) throws Fail {
		account(r).mFilter = null;
		return "";
	}

	/** The files of a folder listing the account's filter lets through (items of the other kind pass). */
	static List<File> filtered(Account a, List<File> files) {
		String[] f = a.mFilter;
		List<File> result = new ArrayList<>();
		int n = 0;
		for (File c : files) {
			if (f == null || c.isDirectory() != "b".equals(f[0])) {
				result.add(c);
				continue;
			}
			String name = c.getName().toLowerCase();
			String tags = a.attrs(a.id(c)).getOrDefault("fi_tags", "").toLowerCase();
			String[] range = f[2].split(",");
			n++;
			if ("a".equals(f[1]) && ("_".equals(f[2]) ? !Character.isLetter(name.charAt(0)) : name.startsWith(f[2].toLowerCase()))
					|| "s".equals(f[1]) && (name.contains(f[2].toLowerCase()) || tags.contains(f[2].toLowerCase()))
					|| "n".equals(f[1]) && n >= Integer.parseInt(range[0]) && n <= Integer.parseInt(range[1])) {
				result.add(c);
			}
		}
		return result;
	}

	/** A file or folder of the account's cloud (not the trash) by its id. */
	static File cloudFile(Account a, String id) throws Fail {
		File f = a.file(id);
		if (f == null || ROOT_ID.equals(id) || !a.inFiles(f)) {
			throw new Fail("No such file: " + id);
		}
		return f;
	}

	/** A comma list of ids. */
	static List<String> ids(String list) {
		return list == null ? List.of() : Arrays.asList(list.split(","));
	}

	/** A number parameter; 0 when left out. */
	static long number(String s) throws Fail {
		try {
			return s == null || s.isEmpty() ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			throw new Fail("Not a number: " + s);
		}
	}

	static void copyTree(File from, File to) throws Fail {
		try {
			if (from.isDirectory()) {
				to.mkdir();
				for (File c : list(from)) {
					copyTree(c, new File(to, c.getName()));
				}
			} else {
				Files.copy(from.toPath(), to.toPath());
			}
		} catch (IOException e) {
			throw new Fail(e.toString());
		}
	}

	/** A new link of the account's file: its url and shorturl leaves. */
	String[] link(Account a, File f, String password, long minutes, String name, String reason, String email) {
		String code = newCode().substring(0, 10);
		a.mLinks.put(code, new String[] { a.id(f), password == null ? "" : password,
				minutes == 0 ? "" : DATE.format(Instant.now().plusSeconds(minutes * 60)), name, reason, email });
		String base = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
		return new String[] { el("url", base + "index.php?p=link&code=" + code), el("shorturl", base + "s/" + code) };
	}

	/** A user's id in groups and locks: a number of its own. */
	String usId(Account a) {
		if (!mUserIds.contains(a.mLogin)) {
			mUserIds.add(a.mLogin);
		}
		return String.valueOf(mUserIds.indexOf(a.mLogin) + 1);
	}

	Group group(String id) throws Fail {
		for (Group g : mGroups) {
			if (g.mId.equals(id)) {
				return g;
			}
		}
		throw new Fail("No such group: " + id);
	}

	/** The request's group (gr_id), when the request's account created it. */
	Group ownGroup(Req r) throws Fail {
		Account a = account(r);
		Group g = group(r.get("gr_id"));
		if (g.mCreator != a) {
			throw new Fail("Only the group's creator can change it");
		}
		return g;
	}

	/** The live shares the account made or may see: its own, and those of its groups for it or the whole group. */
	List<Share> shares(Account a) {
		List<Share> result = new ArrayList<>();
		for (Share s : mShares) {
			File f = s.mOwner.file(s.mFileId);
			boolean live = f != null && s.mOwner.inFiles(f) && (s.mExpires == null || s.mExpires.isAfter(Instant.now()));
			if (live && (s.mOwner == a || s.mGroup.mMembers.contains(a) && ("0".equals(s.mUserId) || s.mUserId.equals(usId(a))))) {
				result.add(s);
			}
		}
		return result;
	}

	/**
	 * The account whose file the id names for the account: its own, else the owner of a file, or
	 * of a folder holding it, that was shared with the account.
	 */
	Account owner(Account a, String id) {
		if (a.file(id) != null) {
			return a;
		}
		for (Share s : shares(a)) {
			File f = s.mOwner.file(id);
			if (f != null && f.toPath().startsWith(s.mOwner.file(s.mFileId).toPath())) {
				return s.mOwner;
			}
		}
		return a;
	}

	// ----------------------------------------------------------------------------------------
	// Shared helpers for the functions
	// ----------------------------------------------------------------------------------------

	/** The account of the request's token; an unknown token gets the reply the app re-logs in on. */
	Account account(Req r) throws Fail {
		Account a = mTokens.get(r.get("token"));
		if (a == null) {
			throw new Fail("Token expired");
		}
		r.mAccount = a;
		return a;
	}

	/** The leaves of a file record (CloudFileInfo). */
	static String fileFields(Account a, File f) {
		boolean dir = f.isDirectory();
		return el("fi_id", a.id(f)) + el("fi_name", f.getName()) + el("fi_pid", a.id(f.getParentFile()))
				+ el("fi_type", dir ? "1" : "0") + el("fi_size", dir ? 0 : f.length())
				+ el("fi_modified", DATE.format(Instant.ofEpochMilli(f.lastModified()))) + leaves(a.attrs(a.id(f)));
	}

	/** Text-only elements of a map's entries. */
	static String leaves(Map<String, String> values) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet()) {
			b.append(el(e.getKey(), e.getValue()));
		}
		return b.toString();
	}

	/** A folder's entries, sorted by name. */
	static List<File> list(File dir) {
		File[] files = dir.listFiles();
		List<File> result = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
		result.sort((x, y) -> x.getName().compareTo(y.getName()));
		return result;
	}

	/** Every file and folder under dir, depth first. */
	static void walk(File dir, List<File> to) {
		for (File f : list(dir)) {
			to.add(f);
			if (f.isDirectory()) {
				walk(f, to);
			}
		}
	}

	/** Used provider of a pi_id. */
	static Provider provider(Account a, String piId) throws Fail {
		for (Provider p : a.mProviders) {
			if (p.mPiId.equals(piId)) {
				return p;
			}
		}
		throw new Fail("No such provider: " + piId);
	}

	/** Allowed provider type of a pr_id. */
	static String[] providerType(String prId) throws Fail {
		for (String[] t : ADDABLE_PROVIDERS) {
			if (t[0].equals(prId)) {
				return t;
			}
		}
		throw new Fail("No such provider type: " + prId);
	}

	/** A type's fields as {name, label, type}. */
	static List<String[]> fieldsOf(String[] type) {
		List<String[]> fields = new ArrayList<>();
		for (String f : type[2].split(",")) {
			if (!f.isEmpty()) {
				fields.add(f.split(":"));
			}
		}
		return fields;
	}

	/** A sync brings the provider's folder and a folder per used bucket in. */
	static void syncProvider(Account a, Provider p) {
		File dir = a.file(p.mRootFolder);
		if (dir != null) {
			for (String b : p.mBuckets) {
				new File(dir, b).mkdirs();
			}
		}
	}

	/** A file's text (UTF-8); "" for a folder or an unreadable file. */
	static String content(File f) {
		try {
			return f.isFile() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			return "";
		}
	}

	Task addTask(Account a, String title, String message, Provider p) {
		Task t = new Task(String.valueOf(a.mNextTaskId++), title, message, p);
		t.mAdded = DATE.format(Instant.now());
		a.mTasks.add(t);
		return t;
	}

	static Task task(Account a, String id) throws Fail {
		for (Task t : a.mTasks) {
			if (t.mId.equals(id)) {
				return t;
			}
		}
		throw new Fail("No such task: " + id);
	}

	static void deleteTree(File f) {
		if (f == null) {
			return;
		}
		for (File c : list(f)) {
			deleteTree(c);
		}
		f.delete();
	}

	/** URL-safe random text for tokens and codes (they go into URLs unencoded). */
	String newCode() {
		byte[] b = new byte[16];
		mRandom.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x & 0xff));
		}
		return s.toString();
	}

	/** A REST argument: Base64 text (the app's Base64.encodeBytes of the text's bytes). */
	static String b64(String arg) throws Fail {
		try {
			return new String(java.util.Base64.getMimeDecoder().decode(arg), StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			throw new Fail("Bad argument");
		}
	}

	/** A file or folder name as given, kept to one path element. */
	static String name(String n) throws Fail {
		if (n == null || n.trim().isEmpty() || n.contains("/") || n.equals(".") || n.equals("..")) {
			throw new Fail("Name is empty or not allowed");
		}
		return n;
	}

	static String dirName(String login) {
		return login.replaceAll("[^A-Za-z0-9._@-]", "_");
	}

	// ----------------------------------------------------------------------------------------
	// Transport
	// ----------------------------------------------------------------------------------------

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> params = new LinkedHashMap<>();
			addParams(params, ex.getRequestURI().getRawQuery());
			if (path.endsWith("cgi-bin/uploader/uploader1.cgi")) {
				// the upload code is the whole query
				upload(ex, ex.getRequestURI().getRawQuery());
				return;
			}
			if (path.endsWith("index.php")) {
				page(ex, new Req(null, null, params));
				return;
			}
			// XML calls come as POST with the query string moved into a form body.
			addParams(params, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			String function = params.get("function");
			String arg = null;
			int api = path.indexOf("/api/");
			if (!path.endsWith("api/rpc.php")) {
				// REST style: api/<any>/<function>/<arg>; the Base64 argument may hold '/', '+', '='
				int fn = api < 0 ? -1 : path.indexOf('/', api + 5);
				int end = fn < 0 ? -1 : path.indexOf('/', fn + 1);
				if (end < 0) {
					send(ex, 404, "text/plain", new byte[0]);
					return;
				}
				function = path.substring(fn + 1, end);
				arg = path.substring(end + 1);
			}
			if ("getFile".equals(function)) {
				getFile(ex, new Req(function, arg, params));
				return;
			}
			send(ex, 200, "text/xml; charset=utf-8", call(new Req(function, arg, params)).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Runs a function and wraps its result in the reply envelope. */
	String call(Req r) {
		String payload;
		try {
			synchronized (this) {
				try {
					payload = dispatch(r);
				} finally {
					if (r.mAccount != null) {
						r.mAccount.saveIds();
					}
				}
			}
		} catch (Fail f) {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + el("status", f.mStatus)
					+ el("statusmessage", f.getMessage()) + "</response>";
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>ok</status>" + payload + "</response>";
	}

	static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(data);
			}
		}
	}

	/** Adds name=value pairs of a query or form body; the first value of a name wins. */
	static void addParams(Map<String, String> to, String s) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			to.putIfAbsent(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	/**
	 * Lenient URL decoding: the app encodes text with URLEncoder (space as '+', UTF-8 bytes as
	 * %XX) but sends some values as they are, so a '%' not followed by two hex digits stays.
	 */
	static String decode(String s) {
		StringBuilder out = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
				continue;
			}
			if (bytes.size() > 0) {
				out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				bytes.reset();
			}
			out.append(c == '+' ? ' ' : c);
		}
		out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		return out.toString();
	}

	static boolean isHex(char c) {
		return "0123456789abcdefABCDEF".indexOf(c) >= 0;
	}

	/** A text-only element, escaped. */
	static String el(String tag, Object value) {
		return "<" + tag + ">" + esc(String.valueOf(value)) + "</" + tag + ">";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** One call: function name, the REST argument (null for rpc.php) and the merged parameters. */
	static class Req {
		final String mFunction;
		final String mArg;
		final Map<String, String> mParams;
		Account mAccount;

		Req(String function, String arg, Map<String, String> params) {
			mFunction = function;
			mArg = arg;
			mParams = params;
		}

		String get(String name) {
			return mParams.get(name);
		}
	}

	/** An error reply: status other than "ok" and a statusmessage. */
	static class Fail extends Exception {
		final String mStatus;

		Fail(String message) {
			this("error", message);
		}

		Fail(String status, String message) {
			super(message);
			mStatus = status;
		}
	}

	/** A pending upload: where it goes, its encryption phrase and tags, and the bytes once posted. */
	static class Upload {
		final Account mAccount;
		final File mTarget;
		final String mPhrase;
		final String mTags;
		byte[] mData;

		Upload(Account account, File target, String phrase, String tags) {
			mAccount = account;
			mTarget = target;
			mPhrase = phrase;
			mTags = tags;
		}
	}

	static class Provider {
		final String mPiId;
		final String mPrId;
		final String mName;
		final String mRootFolder;
		List<String> mBuckets = new ArrayList<>();

		Provider(String piId, String prId, String name, String rootFolder) {
			mPiId = piId;
			mPrId = prId;
			mName = name;
			mRootFolder = rootFolder;
		}
	}

	/** A group: its creator, title, description and members. */
	static class Group {
		final String mId;
		final Account mCreator;
		String mTitle;
		String mDescription;
		final List<Account> mMembers = new ArrayList<>();

		Group(String id, Account creator, String title) {
			mId = id;
			mCreator = creator;
			mTitle = title;
			mMembers.add(creator);
		}
	}

	/** A file or folder its owner shared with a group, for one member (mUserId) or all ("0"). */
	static class Share {
		final Account mOwner;
		final String mFileId;
		final Group mGroup;
		final String mUserId;
		final String mComment;
		Instant mExpires;

		Share(Account owner, String fileId, Group group, String userId, String comment) {
			mOwner = owner;
			mFileId = fileId;
			mGroup = group;
			mUserId = userId;
			mComment = comment;
		}
	}

	/** A background task: it is done once mProcent reaches 100; a provider's sync then runs. */
	static class Task {
		final String mId;
		final String mTitle;
		final String mMessage;
		final Provider mProvider;
		int mProcent;
		String mAdded;

		Task(String id, String title, String message, Provider provider) {
			mId = id;
			mTitle = title;
			mMessage = message;
			mProvider = provider;
		}
	}

	public class Account {
		final String mLogin;
		final String mPassword;
		final File mFiles;
		/** Deleted items: trash/<id>/<name>, their ids kept. */
		final File mTrash;
		/** Trashed id -> the id of the folder it was deleted from. */
		final Map<String, String> mTrashedFrom = new LinkedHashMap<>();
		/** What getUserInfo tells of the account; a test may change them. */
		public final Map<String, String> mOptions = new HashMap<>(Map.of("us_isorg", "0", "solr", "n",
				"allowlinks", "n", "pwdrequireforshare", "n", "forceshareexpiretime", "0:0:0", "sharedinfofields", ""));
		/** File id -> extra leaves of its record (fi_favorite, fi_public, fi_description, fi_tags, locker ...). */
		final Map<String, Map<String, String>> mAttrs = new HashMap<>();
		/** File id -> the phrase an encrypted upload was given. */
		final Map<String, String> mPhrases = new HashMap<>();
		public final List<String> mAuditLog = new ArrayList<>();
		/** What gettoken tells at login: "2", the account has yet to add a storage provider. */
		public String mNotice;
		final File mIdsFile;
		/** id -> path relative to mFiles ('/' separated), plus "next" -> the next id number. */
		final Properties mIds = new Properties();
		final Map<String, String> mPathIds = new HashMap<>();
		boolean mIdsChanged;
		final List<Provider> mProviders = new ArrayList<>();
		String mDefaultProvider;
		String mLastLogin = "";
		/** The two-factor code gettoken asks for, or null when the account has no 2FA. */
		public String m2FACode;
		/** The code doActivation takes, while the registered account is not yet activated. */
		public String mActivationCode;
		final List<Task> mTasks = new ArrayList<>();
		int mNextTaskId = 101;
		/** The provider being added (doAddProvider steps 0 to 3). */
		Provider mNewProvider;
		/** Request token -> OAuth token ("" until the sign-in page authorizes it). */
		final Map<String, String> mRequestTokens = new HashMap<>();
		/** The cloud clipboard's file ids. */
		public final java.util.Set<String> mClipboard = new java.util.LinkedHashSet<>();
		/** File id -> its comments' leaves (comment, commentedat, us_name). */
		final Map<String, List<String>> mComments = new HashMap<>();
		/** Link code -> file id, password, expiry, name, reason, e-mail. */
		final Map<String, String[]> mLinks = new HashMap<>();
		/** The files filter: fl_target, fl_type, fl_data; null when none is set. */
		String[] mFilter;

		Account(String login, String password, File dir) {
			mLogin = login;
			mPassword = password;
			mFiles = new File(dir, "files");
			mIdsFile = new File(dir, "ids.properties");
			mTrash = new File(dir, "trash");
			mProviders.add(new Provider("1", OWN_PR_ID, OWN_PR_NAME, ROOT_ID));
			mDefaultProvider = "1";
		}

		/** The id of a file or folder under mFiles, given one the first time it is seen. */
		String id(File f) {
			String path = relative(f);
			if (path.isEmpty()) {
				return ROOT_ID;
			}
			String id = mPathIds.get(path);
			if (id == null) {
				id = String.valueOf(mNextId++);
				mIds.setProperty(id, path);
				mPathIds.put(path, id);
				mIdsChanged = true;
			}
			return id;
		}

		/** The extra leaves of a file's record, made on first use. */
		public Map<String, String> attrs(String id) {
			return mAttrs.computeIfAbsent(id, k -> new LinkedHashMap<>());
		}

		/** Whether a file stands among the cloud files (not in the trash). */
		boolean inFiles(File f) {
			return f.toPath().normalize().startsWith(mFiles.toPath());
		}

		/** Moves a file or folder, its id and the ids below it going along. */
		void move(File from, File to) throws Fail {
			String fromPath = relative(from);
			String toPath = relative(to);
			if (!from.renameTo(to)) {
				throw new Fail("Cannot move " + from.getName());
			}
			for (String path : new ArrayList<>(mPathIds.keySet())) {
				if (path.equals(fromPath) || path.startsWith(fromPath + "/")) {
					String id = mPathIds.remove(path);
					String moved = toPath + path.substring(fromPath.length());
					mPathIds.put(moved, id);
					mIds.setProperty(id, moved);
				}
			}
			mIdsChanged = true;
		}

		String relative(File f) {
			return mFiles.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		}

		/** The file or folder of an id, or null when the id is unknown or its file is gone. */
		File file(String id) {
			if (ROOT_ID.equals(id)) {
				return mFiles;
			}
			String path = id == null || id.equals("next") ? null : mIds.getProperty(id);
			if (path == null) {
				return null;
			}
			File f = new File(mFiles, path);
			return f.exists() ? f : null;
		}

		void loadIds() {
			if (!mIdsFile.exists()) {
				return;
			}
			try (InputStream in = new FileInputStream(mIdsFile)) {
				mIds.load(in);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			for (String id : mIds.stringPropertyNames()) {
				if (id.equals("next")) {
					mNextId = Math.max(mNextId, Integer.parseInt(mIds.getProperty(id)));
				} else {
					mPathIds.put(mIds.getProperty(id), id);
				}
			}
		}

		void saveIds() {
			if (!mIdsChanged) {
				return;
			}
			mIds.setProperty("next", String.valueOf(mNextId));
			try (OutputStream out = new FileOutputStream(mIdsFile)) {
				mIds.store(out, null);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			mIdsChanged = false;
		}
	}
}
