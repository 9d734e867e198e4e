/*
 * Maps storage provider names to a pair of drawable resource IDs, one for the provider in lists
 * and one for its folders. fillProvidersNames must run first: it records each used provider's ID
 * with its lowercased name and rebuilds the name-to-icons table. getProviderIcon looks icons up by
 * name, and getFolderIcon looks them up by provider ID through the recorded names; both uppercase
 * the name before the lookup. Both fall back to a default drawable when any step fails, including
 * calls made before fillProvidersNames has run, while the static tables are still null.
 */
package ta.smestorageg.utils;

import java.util.Hashtable;

import ta.smestorageg.lib.R;
import ta.smestorageg.xml.dataobjects.AllProvidersInfo;

public class IconsLoader {

	/**
	 * Maps provider ID to lowercased provider name, for the used providers only. It is null until
	 * the first fillProvidersNames call and is replaced as a whole on each call.
	 */
	static Hashtable<Integer, String> mUsedProvidersNames;

	/**
	 * Maps uppercase provider name to its icon pair. Lookups uppercase their input, so a key
	 * containing any lowercase letter could never be found.
	 */
	static Hashtable<String, IconsPack> mIcons;

	/**
	 * Holds the two drawable resource IDs for one provider: the icon shown for the provider itself
	 * and the one shown for its folders.
	 */
	static class IconsPack {

		int mProviderIcon;

		int mFolderIcon;

		IconsPack(int providerIcon, int folderIcon) {
			mProviderIcon = providerIcon;
			mFolderIcon = folderIcon;
		}
	}

	/**
	 * Rebuilds both tables from scratch, so a provider no longer in getUsed() loses its ID entry.
	 * A used provider with a null name throws here because toLowerCase is called on it, and that
	 * exception is not caught.
	 */
	public static void fillProvidersNames(AllProvidersInfo allProvidersInfo) {

		mUsedProvidersNames = new Hashtable<Integer, String>();

		// Entries are added in array order, so if two used providers share an ID, the later one's
		// name wins. For example, an entry with ID 7 named Dropbox is stored as 7 mapped to
		// dropbox.
		for (int i = 0; i < allProvidersInfo.getUsed().length; ++i) {
			mUsedProvidersNames.put(new Integer(allProvidersInfo.getUsed()[i].getID()),
					allProvidersInfo.getUsed()[i].getName().toLowerCase());
		}

		// The icon table does not depend on allProvidersInfo; every call rebuilds it with the same
		// fixed entries.
		mIcons = new Hashtable<String, IconsLoader.IconsPack>();

		mIcons.put("SME", new IconsPack(R.drawable.ic_list_provider_sme, R.drawable.ic_list_folder));
		mIcons.put("AMAZON S3", new IconsPack(R.drawable.ic_list_provider_amazons3, R.drawable.ic_list_folder_s3));
		// Several names share one pair, as the Amazon S3 variants do here, so distinct provider
		// names in the data can still show identical icons.
		mIcons.put("AMAZON S3 DES-CBC3-SHA", new IconsPack(
				R.drawable.ic_list_provider_amazons3,
				R.drawable.ic_list_folder_s3));
		mIcons.put("AMAZON S3 RC4-MD5", new IconsPack(R.drawable.ic_list_provider_amazons3,
				R.drawable.ic_list_folder_s3));
		mIcons.put("GMAIL", new IconsPack(R.drawable.ic_list_provider_gmail, R.drawable.ic_list_folder_gmail));

		mIcons.put("BOX.NET", new IconsPack(R.drawable.ic_list_provider_boxnet, R.drawable.ic_list_folder_boxnet));

		mIcons.put("ANYEMAIL", new IconsPack(R.drawable.ic_list_provider_email, R.drawable.ic_list_folder_email));
		mIcons.put("RACKSPACE CLOUDFILES", new IconsPack(R.drawable.ic_list_provider_rackspace,
				R.drawable.ic_list_folder_rackspace));
		mIcons.put("GOOGLE DOCS", new IconsPack(
				R.drawable.ic_list_provider_google_docs, R.drawable.ic_list_folder_google_docs));
		mIcons.put("FTP/FTPS/SFTP", new IconsPack(R.drawable.ic_list_provider_ftp,
				R.drawable.ic_list_folder_ftp));
		mIcons.put("WEBDAV", new IconsPack(R.drawable.ic_list_provider_webdav, R.drawable.ic_list_folder_webdav));
		mIcons.put("IDISK/MOBILEME", new IconsPack(
				R.drawable.ic_list_provider_mobileme, R.drawable.ic_list_folder_mobileme));
		mIcons.put("GOOGLE APPS EMAIL", new IconsPack(
				R.drawable.ic_list_provider_gmail, R.drawable.ic_list_folder_gmail));
		mIcons.put("SKYDRIVE", new IconsPack(R.drawable.ic_list_provider_skydrive, R.drawable.ic_list_folder_skydrive));
		mIcons.put("SKYDRIVE API", new IconsPack(R.drawable.ic_list_provider_skydrive_api,
				R.drawable.ic_list_folder_skydrive_api));
		mIcons.put("LIVEMESH", new IconsPack(R.drawable.ic_list_provider_mesh, R.drawable.ic_list_folder_mesh));
		mIcons.put("MEZEO", new IconsPack(R.drawable.ic_list_provider_mezeo, R.drawable.ic_list_folder_mezeo));
		mIcons.put("DROPBOX", new IconsPack(R.drawable.ic_list_provider_dropbox, R.drawable.ic_list_folder_dropbox));
		mIcons.put("GOOGLE STORAGE", new IconsPack(
				R.drawable.ic_list_provider_google_storage, R.drawable.ic_list_folder_zimbra));
		mIcons.put("WINDOWS AZURE", new IconsPack(
				R.drawable.ic_list_provider_azure, R.drawable.ic_list_folder_filesanywhere));
		mIcons.put("SAFESYNC", new IconsPack(R.drawable.ic_list_provider_safesync,
				R.drawable.ic_list_folder_google_storage));
		mIcons.put("AMAZON CLOUD DRIVE", new IconsPack(
				R.drawable.ic_list_provider_amazon_clouddrive, R.drawable.ic_list_folder_azure));
		mIcons.put("ZIMBRA", new IconsPack(R.drawable.ic_list_provider_zimbra, R.drawable.ic_list_folder_amazon));
		mIcons.put("FILESANYWHERE", new IconsPack(
				R.drawable.ic_list_provider_filesanywhere, R.drawable.ic_list_folder_gsites));
		mIcons.put("CLOUDME", new IconsPack(R.drawable.ic_list_provider_cloudme, R.drawable.ic_list_folder_spoint));
		mIcons.put("SHAREPOINT", new IconsPack(R.drawable.ic_list_provider_spoint, R.drawable.ic_list_folder_cloudme));
		mIcons.put("GOOGLE SITES", new IconsPack(
				R.drawable.ic_list_provider_google_sites, R.drawable.ic_list_folder_safesync));
		mIcons.put("OPENSTACK", new IconsPack(R.drawable.ic_list_provider_openstack,
				R.drawable.ic_list_folder_openstack));
		mIcons.put("ALFRESCO ON-PREMISE", new IconsPack(R.drawable.ic_list_provider_alfresco,
				R.drawable.ic_list_folder_alfresco));
		mIcons.put("OPEN S3 - S3 COMPATIBLE CLOUD", new IconsPack(
				R.drawable.ic_list_provider_opens3, R.drawable.ic_list_folder_opens3));
		mIcons.put("OFFICE 365", new IconsPack(R.drawable.ic_list_provider_office365, R.drawable.ic_list_folder_office365));
		mIcons.put("IKEEPINCLOUD", new IconsPack(R.drawable.ic_list_provider_ikoula, R.drawable.ic_list_folder_ikoula));
		mIcons.put("POGOPLUG", new IconsPack(R.drawable.ic_list_provider_pogoplug, R.drawable.ic_list_folder_pogoplug));
		mIcons.put("EMC ATMOS", new IconsPack(R.drawable.ic_list_provider_atmos, R.drawable.ic_list_folder_atmos));
		mIcons.put("SUGARSYNC", new IconsPack(R.drawable.ic_list_provider_sugarsync, R.drawable.ic_list_folder_sugarsync));
		mIcons.put("UBUNTU ONE", new IconsPack(R.drawable.ic_list_provider_ubuntuone, R.drawable.ic_list_folder_ubuntuone));
		mIcons.put("HUDDLE", new IconsPack(R.drawable.ic_list_provider_huddle, R.drawable.ic_list_folder_huddle));
		mIcons.put("BASECAMP", new IconsPack(R.drawable.ic_list_provider_basecamp, R.drawable.ic_list_folder_basecamp));
		mIcons.put("HP CLOUD", new IconsPack(R.drawable.ic_list_provider_hpcloud, R.drawable.ic_list_folder_hpcloud));
		mIcons.put("HOSTINGSOLUTIONS.IT", new IconsPack(R.drawable.ic_list_provider_hosting_solutions, R.drawable.ic_list_folder_hosting_solutions));
		mIcons.put("GOOGLE DRIVE", new IconsPack(R.drawable.ic_list_provider_google_drive, R.drawable.ic_list_folder_google_drive));
		mIcons.put("ICLOUD", new IconsPack(R.drawable.ic_list_provider_icloud, R.drawable.ic_list_folder_icloud));
		mIcons.put("DUMP TRUCK", new IconsPack(R.drawable.ic_list_provider_dumptruck, R.drawable.ic_list_provider_dumptruck_folder));
		mIcons.put("CLOUDIAN", new IconsPack(R.drawable.ic_list_provider_cloudian, R.drawable.ic_list_folder_cloudian));
		mIcons.put("COPY.COM", new IconsPack(R.drawable.ic_list_provider_copy, R.drawable.ic_list_folder_copy));
		mIcons.put("EVERNOTE", new IconsPack(R.drawable.ic_list_provider_evernote, R.drawable.ic_list_folder_evernote));
		mIcons.put("MEMSET MEMSTORE", new IconsPack(R.drawable.ic_list_provider_memset, R.drawable.ic_list_folder_memset));		
		mIcons.put("ONEDRIVE (SKYDRIVE)", new IconsPack(R.drawable.ic_list_provider_onedrive, R.drawable.ic_list_folder_onedrive));
		mIcons.put("THINKON", new IconsPack(R.drawable.ic_list_provider_thinkon, R.drawable.ic_list_folder_thinkon));
		mIcons.put("SALESFORCE", new IconsPack(R.drawable.ic_list_provider_salesforce, R.drawable.ic_list_folder_salesforce));
		mIcons.put("AMPLIDATA", new IconsPack(R.drawable.ic_list_provider_amplidata, R.drawable.ic_list_folder_amplidata));
		mIcons.put("SCALITY", new IconsPack(R.drawable.ic_list_provider_scality, R.drawable.ic_list_folder_scality));
		mIcons.put("IBM CONNECTION FILES", new IconsPack(R.drawable.ic_list_provider_ibmfiles, R.drawable.ic_list_folder_ibmfiles));
		mIcons.put("CEPH", new IconsPack(R.drawable.ic_list_provider_ceph, R.drawable.ic_list_folder_ceph));
		mIcons.put("CLEVERSAFE", new IconsPack(R.drawable.ic_list_provider_cleversafe, R.drawable.ic_list_folder_cleversafe));
		mIcons.put("CMIS", new IconsPack(R.drawable.ic_list_provider_cmis, R.drawable.ic_list_folder_cmis));
		mIcons.put("EGNYTE", new IconsPack(R.drawable.ic_list_provider_egnyte, R.drawable.ic_list_folder_egnyte));
		mIcons.put("HP HELION", new IconsPack(R.drawable.ic_list_provider_hphelion, R.drawable.ic_list_folder_hphelion));
		mIcons.put("ICLOUD (NON DRIVE)", new IconsPack(R.drawable.ic_list_provider_icloud, R.drawable.ic_list_folder_icloud));
		mIcons.put("ICLOUD DRIVE", new IconsPack(R.drawable.ic_list_provider_iclouddrive, R.drawable.ic_list_folder_iclouddrive));
		mIcons.put("JIVE", new IconsPack(R.drawable.ic_list_provider_jive, R.drawable.ic_list_folder_jive));
		mIcons.put("LEONOVUS CLOUD", new IconsPack(R.drawable.ic_list_provider_leonovus, R.drawable.ic_list_folder_leonovus));
		mIcons.put("MIRANTIS", new IconsPack(R.drawable.ic_list_provider_mirantis, R.drawable.ic_list_folder_mirantis));
		mIcons.put("OFFICE 365 (OLD ACCOUNTS)", new IconsPack(R.drawable.ic_list_provider_office365, R.drawable.ic_list_folder_office365));
		mIcons.put("ONEDRIVE (FREE)", new IconsPack(R.drawable.ic_list_provider_onedrive, R.drawable.ic_list_folder_onedrive));
		mIcons.put("SOFTLAYER", new IconsPack(R.drawable.ic_list_provider_softlayer, R.drawable.ic_list_folder_softlayer));
		mIcons.put("SWIFTSTACK", new IconsPack(R.drawable.ic_list_provider_swiftstack, R.drawable.ic_list_folder_swiftstack));
		mIcons.put("GLASSCUBES", new IconsPack(R.drawable.ic_list_provider_glasscubes, R.drawable.ic_list_folder_glasscubes));
		
		
		
	}

	/**
	 * Returns the provider drawable for a name, matched without regard to case by uppercasing it;
	 * Dropbox becomes DROPBOX and yields ic_list_provider_dropbox. For an unknown name, get
	 * returns null and reading mProviderIcon from it throws. A null name or a null table throws as
	 * well. Every such exception is caught, and ic_list_provider_default is returned instead.
	 */
	public static int getProviderIcon(String provider) {
		int provIcon;
		try {
			provIcon = mIcons.get(provider.toUpperCase()).mProviderIcon;
		} catch (Exception ex) {
			provIcon = R.drawable.ic_list_provider_default;
		}
		return provIcon;
	}

	/**
	 * Resolves the folder icon in two steps: provider ID to name through mUsedProvidersNames, then
	 * name to icon pair through mIcons. With ID 7 recorded as dropbox, the name becomes DROPBOX
	 * and ic_list_folder_dropbox is returned. An ID never recorded, a name with no icon entry, or
	 * a call before fillProvidersNames each end in a caught exception and the plain
	 * ic_list_folder.
	 */
	public static int getFolderIcon(int providerID) {
		int folderIcon;
		try {
			// The stored name is lowercase, so it is uppercased again to match the mIcons keys;
			// providerID is autoboxed to match the Integer keys.
			String provider = mUsedProvidersNames.get(providerID).toUpperCase();
			folderIcon = mIcons.get(provider).mFolderIcon;
		} catch (Exception ex) {
			folderIcon = R.drawable.ic_list_folder;
		}
		return folderIcon;
	}

}
