package ta.smestorageg.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ta.smestorageg.files.FilesUi.*;
import static ta.smestorageg.forms.SharingUi.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.dataobjects.BusinessGroup;

/** Groups, sharing with a group or one of its members, and the shared files screens. */
@RunWith(RobolectricTestRunner.class)
public class SharingGroupsTest {

	SharingUi mUi;

	@Before
	public void setUp() throws Exception {
		mUi = new SharingUi();
		mUi.mScreens.mServer.addAccount("bob", "bob123");
		mUi.put("demo", "Docs/in.txt", "in");
		mUi.put("demo", "a.txt", "aaa");
	}

	@After
	public void tearDown() {
		mUi.mScreens.stop();
	}

	/** Makes a group of the logged-in user and bob, as the group's web pages do (the app has no invitation screen). */
	static String team(SettingsStore ss, String member) throws Exception {
		// Creates a group named Team, takes the id of the first group listed, which is the new one
		// while the user has no other group, and invites member by a mail address built from its
		// name; the id is returned for sharing calls.
		ServerCalls.createNewGroup(ss, "Team", "");
		String id = ServerCalls.getGroupsList(ss)[0].gr_id;
		ServerCalls.doInviteToGroup(ss, id, member + "@localhost", null, null);
		return id;
	}

	@Test
	public void groupsAreCreatedRenamedShowTheirUsersAndAreDeleted() throws Exception {
		mUi.logIn("demo", "demo123");
		GroupsForm groups = mUi.open(R.string.groups);
		menu(groups);
		pick(R.string.NewGroup);
		// A name of one space is refused with a name-empty message.
		ok(dialog(), R.id.nameFld, " ", R.id.descrFld, "");
		assertTrue(message(dialog()).contains("Name is empty"));
		menu(groups);
		pick(R.string.NewGroup);
		ok(dialog(), R.id.nameFld, "Team", R.id.descrFld, "Our team");
		groups = loaded(mUi.follow(groups));
		assertRows(groups, "Team");
		// The second account is invited straight on the server so the group has two users to list.
		ServerCalls.doInviteToGroup(groups.getSettings(), groups.mGroups[0].gr_id, "bob@localhost", null, null);
		tap(groups, "Team");
		// Index 1 of the group's action list renames it, and the form then restarts.
		choose(1);
		ok(dialog(), R.id.new_name, "Crew");
		groups = loaded(mUi.follow(groups));
		assertRows(groups, "Crew");
		tap(groups, "Crew");
		choose(0);
		// Index 0 lists the users, the owner first.
		assertRows(loaded(mUi.follow(groups)), "demo", "bob");
		tap(groups, "Crew");
		// Index 2 deletes the group after confirmation, leaving no groups.
		choose(2);
		ok(dialog());
		assertRows(loaded(mUi.follow(groups)));
	}

	@Test
	public void folderAndFileAreSharedWithTheGroupAndAMemberAndListed() throws Exception {
		mUi.put("demo", "Pics/p.txt", "p");
		CloudsFileExplorer ex = mUi.explorer();
		String group = team(ex.getSettings(), "bob");
		// Pics is shared with the group straight on the server, so the group's data also lists a
		// folder shared outside the app.
		ServerCalls.doShareFolderWithGroup(ex.getSettings(), group, 0, null,
				ServerCalls.getFileIdByName(ex.getSettings(), "Pics", "0"), "0", false);
		longTap(ex, "Docs");
		pick(R.string.SharewithGroup);
		// shareWithTeam picks Team for Docs. Returning the result to the explorer makes it share
		// the folder and show the Fileshared toast, which is reset so the next toast check sees
		// only the new one.
		GroupsForm groups = mUi.shareWithTeam(ex);
		Screens.returnResult(groups, ex);
		toast(R.string.Fileshared);
		ShadowToast.reset();
		tap(ex, "a.txt");
		pick(R.string.Share___);
		pick(R.string.SharewithGroup);
		groups = loaded(mUi.follow(ex));
		tap(groups, "Team");
		// For a.txt the group's user list is opened and one member chosen; the message dialog then
		// takes a note with an empty expiry.
		choose(0);
		UsersForm users = loaded(mUi.follow(groups));
		tap(users, "bob");
		Screens.returnResult(users, groups);
		ok(dialog(), R.id.msgFld, "For you", R.id.ExpFld, "");
		Screens.returnResult(groups, ex);
		toast(R.string.Fileshared);
		ex.finish();

		GroupsForm mine = mUi.open(R.string.groups);
		tap(mine, "Team");
		choose(3);
		GroupDataForm data = loaded(mUi.follow(mine));
		assertRows(data, "Docs", "Pics", "a.txt");
		tap(data, "Docs");
		GroupDataForm docs = loaded(mUi.follow(data));
		assertRows(docs, "in.txt");
		// Back at the group's top level, a sibling folder opens under its own root.
		docs.finish();
		tap(data, "Pics");
		assertRows(loaded(mUi.follow(data)), "p.txt");
		assertRows(mUi.open(R.string.files_i_share), "Docs", "Pics", "a.txt");
	}

	@Test
	public void sharedWithMeListsWhatOthersSharedWithMe() throws Exception {
		mUi.put("bob", "Plans/p.txt", "plan from bob");
		mUi.put("bob", "note.txt", "note from bob");
		mUi.put("bob", "own.txt", "o");
		MainActivity main = mUi.logIn("bob", "bob123");
		SettingsStore ss = main.getSettings();
		String group = team(ss, "demo");
		BusinessGroup team = ServerCalls.getGroupsList(ss)[0];
		// The folder and note.txt go to the group and to the member at index 1, who is demo as the
		// assertions below show; own.txt goes to index 0.
		ServerCalls.doShareFolderWithGroup(ss, group, 0, null, ServerCalls.getFileIdByName(ss, "Plans", "0"), "0", false);
		ServerCalls.doShareFileWithGroup(ss, group, 0, null, ServerCalls.getFileIdByName(ss, "note.txt", "0"),
				team.mUsers[1].getUserID());
		// Shared with bob alone: demo does not see it.
		ServerCalls.doShareFileWithGroup(ss, group, 0, null, ServerCalls.getFileIdByName(ss, "own.txt", "0"),
				team.mUsers[0].getUserID());
		menu(main);
		// Logging out lets the demo account log in within the same Screens.
		pick(R.string.LogOut);

		mUi.logIn("demo", "demo123");
		SharedFilesForm shared = mUi.open(R.string.my_share);
		assertRows(shared, "Plans", "note.txt");
		longTap(shared, "note.txt");
		pick(R.string.Download);
		// downloaded reads the local copy, so its content shows that the other account's file was
		// fetched.
		assertEquals("note from bob", downloaded("note.txt"));
		tap(shared, "Plans");
		SharedFilesForm plans = loaded(mUi.follow(shared));
		assertRows(plans, "p.txt");
		longTap(plans, "p.txt");
		pick(R.string.Download);
		assertEquals("plan from bob", downloaded("p.txt"));
		assertRows(mUi.open(R.string.files_i_share));
	}
}
