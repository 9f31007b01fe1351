/*
 * Robolectric tests that drive the upload queue, settings, media store and first-run registration
 * screens against a TestBackend and check what reaches the server's disk. Each test first calls
 * startApp or firstRegistration, which assign the shared backend field that tearDown stops. Most
 * checks compare the local bytes with the server's copy, count the multipart data requests logged
 * by UploadWorker, or inspect the failure notification. Waiting is done by polling through
 * waitFor, so steps that start uploads must come before the arrived or idle calls that wait on
 * them.
 */
package com.belvator.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.belvator.backup.TestBackend.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.veltaro.activity.login_mobile;
import com.veltaro.activity.setting_activity;
import com.veltaro.utility.commonFunction;
import com.veltaro.widget.UploadActivity;

import device.MediaStoreProvider;

/** Jobs J13, J14 and J6: uploads from the upload queue, their notification and the network, the first-run gallery upload. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class UploadTest {
	/**
	 * Assigned afresh by startApp or firstRegistration in every test and stopped in tearDown;
	 * tearDown would fail on a test that never sets it.
	 */
	private TestBackend backend;
	private final veltaroApp app = (veltaroApp) RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Polls until the wall clock passes the end time, so idle(5) waits about half a second; the
	 * 100L keeps the product in long arithmetic.
	 */
	static void idle(int tenths) throws InterruptedException {
		long end = System.currentTimeMillis() + tenths * 100L;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** The device's network: a ConnectivityManager.TYPE_..., or none (-1). */
	void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type leaves no active network, which the app sees as offline; any other type
		// becomes a connected network of that type.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * A new start of the app's process (an earlier test's upload singletons are dropped) on Wi-Fi; the device
	 * binds the upload service as Android does, and the user is stored and logged in.
	 */
	void startApp(int segmentSize, String user) throws Exception {
		backend = new TestBackend(segmentSize);
		backend.register(user, "secret01");
		// Wi-Fi is set before logging in, so the uploads that follow in each test start on a
		// connected network.
		network(ConnectivityManager.TYPE_WIFI);
		backend.logIn(user);
	}

	File localFile(String name, int size) throws Exception {
		// The file chooser opens on this folder, so local files must be written here to be listed.
		File dl = new File(Environment.getExternalStorageDirectory(), "Download");
		dl.mkdirs();
		byte[] data = new byte[size];
		// Seeding with the size makes the content repeatable: two files of 20000 bytes hold the
		// same bytes.
		new Random(size).nextBytes(data);
		return Files.write(new File(dl, name).toPath(), data).toFile();
	}

	/** The server's copy (the device name is "robolectric"), once it is there or after ten seconds. */
	File arrived(String user, String name) throws InterruptedException {
		File f = new File(backend.data, "users/" + user + "/files/robolectric/" + name);
		// The result of waitFor is ignored; if the file never appears, the caller's later read of
		// it fails instead.
		waitFor(f::isFile);
		return f;
	}

	long dataRequests() {
		// Each logged line with this prefix stands for one data request, so the count shows how
		// many segments were sent.
		return ShadowLog.getLogsForTag("UploadWorker").stream().filter(l -> l.msg.startsWith("Multipart send -Letto:")).count();
	}

	/** The upload queue (main's menu_u opens it): its upload button, the choice at index, the dialog it leads to. */
	Object choose(UploadActivity queue, int index) throws InterruptedException {
		queue.findViewById(R.id.button_upload).performClick();
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(choice).clickOnItem(index);
		// A one-element array lets the lambda below store the value it finds.
		Object[] next = { null };
		// Index 0 is expected to start an activity for a result; any other index is expected to
		// open a dialog other than the choice dialog itself, so polling goes on until one of these
		// appears.
		waitFor(() -> (next[0] = index == 0 ? shadowOf(queue).getNextStartedActivityForResult()
				: ShadowDialog.getLatestDialog() == choice ? null : ShadowDialog.getLatestDialog()) != null);
		return next[0];
	}

	/** "Any file" and the file in the file chooser (it opens on the Download folder). */
	UploadActivity uploadAnyFile(String name) throws Exception {
		UploadActivity queue = Robolectric.buildActivity(UploadActivity.class).setup().get();
		Dialog chooser = (Dialog) choose(queue, 4);
		// The chooser's list is the first child of the dialog's content view.
		ListView files = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		// Clicks every row whose item equals the name; if none matches, nothing is uploaded.
		for (int i = 0; i < files.getCount(); i++)
			if (name.equals(files.getItemAtPosition(i)))
				files.performItemClick(null, i, i);
		return queue;
	}

	@Test
	public void aChosenFileArrivesWholeAndEndsFinishedInTheQueue() throws Exception {
		startApp(65536, "carol01");
		File local = localFile("notes.bin", 20000);
		UploadActivity queue = uploadAnyFile("notes.bin");
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(arrived("carol01", "notes.bin").toPath()));
		// Half a second of idling gives any extra data request time to be logged before counting.
		idle(5);
		// 20000 bytes fit in one 65536-byte segment, so exactly one data request is expected.
		assertEquals(1, dataRequests());
		ListView list = (ListView) queue.findViewById(R.id.listView1);
		// Position 0 holds the header, so the uploaded file is expected at position 1.
		View row = list.getAdapter().getView(1, null, list); // after the "recent" header
		assertEquals("notes.bin", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.textView2)).getText().toString().startsWith(app.getString(R.string.uploaded)));
	}

	@Test
	public void aPictureLargerThanTheServerSegmentArrivesInSegments() throws Exception {
		startApp(65536, "dan0001");
		File local = localFile("photo.jpg", 150000);
		UploadActivity queue = Robolectric.buildActivity(UploadActivity.class).setup().get();
		IntentForResult pick = (IntentForResult) choose(queue, 0);
		Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// The picker intent is wrapped as an extra of the started intent; its inner intent must
		// ask for image content.
		assertEquals(10003, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", get.getAction() + " " + get.getType());
		// Simulates the picker returning the local file's URI with RESULT_OK.
		shadowOf(queue).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(arrived("dan0001", "photo.jpg").toPath()));
		// 150000 bytes with 65536-byte segments make 65536 + 65536 + 18928, which is three
		// requests.
		assertEquals(3, dataRequests());
	}

	@Test
	public void offlineAnUploadFailsInTheNotificationAndGoesOutWhenTheNetworkReturns() throws Exception {
		startApp(65536, "erin001");
		network(-1);
		// The broadcast makes the app notice the changed network; setting the shadow alone sends
		// no event.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		File local = localFile("offline.txt", 3000);
		uploadAnyFile("offline.txt");
		// Two seconds pass with no network, then the file must still be absent on the server.
		idle(20);
		assertFalse(new File(backend.data, "users/erin001/files/robolectric/offline.txt").exists());
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
		assertTrue(n.extras.getString(Notification.EXTRA_INFO_TEXT).startsWith(app.getString(R.string.upload_fail)));
		// Tapping the notification must open main with showupload set to true.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(main.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("showupload", false));

		network(ConnectivityManager.TYPE_WIFI);
		// Restoring Wi-Fi and broadcasting again is all it takes here; no new upload is started
		// before the file arrives.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(arrived("erin001", "offline.txt").toPath()));
	}

	@Test
	public void aDeviceNameWithAnAmpersandDoesNotSendTheFileAgain() throws Exception {
		startApp(65536, "gil0001");
		setting_activity settings = Robolectric.buildActivity(setting_activity.class).setup().get();
		// The device name is changed straight through the preference listener, and the server
		// folder below uses it as written.
		settings.onPreferenceChange(settings.findPreference("upload_device"), "Anna & Bob");
		File local = localFile("named.bin", 20000);
		uploadAnyFile("named.bin");
		File named = new File(backend.data, "users/gil0001/files/Anna & Bob/named.bin");
		waitFor(named::isFile);
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(named.toPath()));
		// One second of idling before counting, so that sending the file a second time would show
		// as a second request.
		idle(10);
		assertEquals(1, dataRequests());
	}

	@Test
	public void aNewPhotoInTheMediaStoreIsUploaded() throws Exception {
		File media = Files.createTempDirectory(new File("target").toPath(), "media").toFile();
		// The property is set before the provider is registered under the "media" authority.
		System.setProperty("device.media", media.getPath());
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		startApp(65536, "ivy0001");
		byte[] photo = new byte[500];
		new Random(5).nextBytes(photo);
		Files.write(new File(media, "new.jpg").toPath(), photo);
		// Signals a change on the external images URI, as a new photo would.
		app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		assertArrayEquals(photo, Files.readAllBytes(arrived("ivy0001", "new.jpg").toPath()));
	}

	/**
	 * A free registration on the login screen (as the welcome screen opens it), up to the step offering the gallery
	 * upload; the gallery holds a.jpg, b.png, clip.mp4, notes.txt and the given number of photos more.
	 */
	login_mobile firstRegistration(String user, int morePhotos) throws Exception {
		File media = Files.createTempDirectory(new File("target").toPath(), "media").toFile();
		// File sizes are the name length times 1000 bytes, for example 5000 for a.jpg and 9000 for
		// notes.txt.
		for (String name : new String[] { "a.jpg", "b.png", "clip.mp4", "notes.txt" })
			Files.write(new File(media, name).toPath(), new byte[name.length() * 1000]);
		for (int i = 0; i < morePhotos; i++)
			Files.write(new File(media, "p" + i + ".jpg").toPath(), new byte[10]);
		System.setProperty("device.media", media.getPath());
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// A segment size of 1048576 bytes is larger than any gallery file written here.
		backend = new TestBackend(1048576);
		network(ConnectivityManager.TYPE_WIFI);
		backend.startApp(null);
		// The mode extra "freereg" opens the login screen on free registration.
		login_mobile login = Robolectric.buildActivity(login_mobile.class, new Intent(app, login_mobile.class).putExtra("mode", "freereg")).setup().get();
		StartTest.send(login, user, "secret01", "secret01");
		ViewFlipper steps = (ViewFlipper) login.findViewById(R.id.flipperLayout);
		// Child 2 of the flipper is the step that offers the gallery upload.
		assertTrue(waitFor(() -> steps.getDisplayedChild() == 2));
		return login;
	}

	@Test
	public void theGalleryUploadOverAnyNetworkSendsEveryPictureAndVideo() throws Exception {
		login_mobile login = firstRegistration("fay@example.com", 0);
		// The device is switched to a mobile network, so the upload can only go out if the option
		// chosen below allows it.
		network(ConnectivityManager.TYPE_MOBILE);
		login.findViewById(R.id.buttonfirstupd).performClick();
		login.findViewById(R.id.radioumts).performClick(); // Wi-Fi and mobile network
		login.findViewById(R.id.buttonfirstupd2).performClick();
		// The server folder encodes the user name, with @ as %40 and the dot as %2E.
		File folder = arrived("fay%40example%2Ecom", "clip.mp4").getParentFile(); // the server's folder of fay@example.com
		idle(10);
		String[] sent = folder.list();
		Arrays.sort(sent);
		// notes.txt is not sent; only the two pictures and the video reach the server.
		assertEquals("[a.jpg, b.png, clip.mp4]", Arrays.toString(sent));
	}

	@Test
	public void aGalleryOfMoreThanAHundredPhotosIsSentWhole() throws Exception {
		login_mobile login = firstRegistration("hal@example.com", 100);
		// No network option is clicked here, and the device stays on the Wi-Fi set by
		// firstRegistration.
		login.findViewById(R.id.buttonfirstupd).performClick();
		login.findViewById(R.id.buttonfirstupd2).performClick();
		File folder = arrived("hal%40example%2Ecom", "a.jpg").getParentFile();
		boolean whole = false;
		// Each waitFor call returns whether the condition held, so six tries allow about a minute;
		// 103 is the three base media files plus the 100 extra photos.
		for (int i = 0; i < 6 && !whole; i++) // up to a minute
			whole = waitFor(() -> folder.list().length == 103);
		idle(10);
		assertTrue(whole);
	}

	@Test
	public void skippingTheGalleryUploadSendsNothing() throws Exception {
		login_mobile login = firstRegistration("gus@example.com", 0);
		login.findViewById(R.id.buttonfirstskip).performClick();
		idle(20);
		// Skipping must go on to the main activity.
		assertEquals(commonFunction.getMAIN_ACTIVITY(), shadowOf(login).getNextStartedActivity().getAction());
		String[] sent = new File(backend.data, "users/gus%40example%2Ecom/files").list();
		// If the server never created the user's files folder, list returns null, which counts as
		// zero files sent.
		assertEquals(0, sent == null ? 0 : sent.length);
	}
}
