/*
 * Robolectric tests of the vehicle inspection flow: each test registers a user with a local
 * BackendServer set to tier t5, grants camera and storage permissions, and walks from the home
 * drawer through the fleet list, VAN 1 and its Daily check template to the question list. Each
 * answer screen is built by hand from the intent the inspection started for a result. openQuestion
 * stores that intent in the static asked field and submit feeds the answer back through it, so the
 * two are called in pairs, one question at a time. Tests then read what backend.state received,
 * the history's offline queue, photo orientation and number validation.
 */
package com.calsatra.push;

import static com.calsatra.push.MoreScreensSupport.laidOut;
import static com.calsatra.push.MoreScreensSupport.findText;
import static com.calsatra.push.MoreScreensSupport.tapDrawerEntry;
import static com.calsatra.push.MoreScreensSupport.tapRowOf;
import static com.calsatra.push.ScreensSupport.nextStarted;
import static com.calsatra.push.ScreensSupport.open;
import static com.calsatra.push.ScreensSupport.registerThroughLauncher;
import static com.calsatra.push.ScreensSupport.type;
import static com.calsatra.push.ScreensSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.SeekBar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.calsatra.push.activity.FailedItemsController;
import com.calsatra.push.activity.HistoryController;
import com.calsatra.push.activity.HomeController;
import com.calsatra.push.activity.InspectionController;
import com.calsatra.push.activity.InspectionDetailsController;
import com.calsatra.push.activity.VehicleDetailsController;
import com.calsatra.push.activity.VehiclesController;
import com.calsatra.push.inspection.CheckValue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * A vehicle picked from the fleet, its daily check filled with each answer type, a comment
 * and a photo, the failed items shown, and the inspection uploaded with its photo.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectionsJobTest {
    /**
     * Started fresh for each test; backend.state holds the tier setting and records the uploaded
     * inspections and photos.
     */
    private BackendServer backend;

    @Before
    public void registerWithTheFleet() throws Exception {
        // FileProvider keeps the roots of its first use for the process, and every test's app has
        // files of its own
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        backend = ScreensSupport.startBackend();
        // vehicles and inspections (data collection) come with the fifth tier
        backend.state.tierLevel = "t5";
        // Permissions are granted on the application after registration, before any screen asks
        // for the camera or storage.
        registerThroughLauncher(backend, "joe@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScreensSupport.locateInLondon();
    }

    @After
    public void stopBackend() {
        ScreensSupport.tearDown(backend);
    }

    /** The answer screen last opened. */
    private static Intent asked;

    /**
     * The next screen started for a result of this class name (or action): Robolectric keeps one
     * queue for the whole application, which also holds the screens the earlier ones started.
     */
    private static Intent nextForResult(Activity from, String classOrAction) {
        // Drains Robolectric's queue until a match: every intent that does not match is discarded
        // for good, so a later call cannot find it, and an empty queue ends in an AssertionError.
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
            Intent intent = next.intent;
            // The action is matched first; && binds tighter than ||, so the component check runs
            // only for intents that name a component.
            if (classOrAction.equals(intent.getAction())
                    || intent.getComponent() != null && classOrAction.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("nothing started: " + classOrAction);
    }

    /** The daily check of VAN 1, from the drawer, with its questions loaded. */
    private static InspectionController startTheDailyCheck() {
        HomeController home = open(HomeController.class);
        tapDrawerEntry(home, home.getString(R.string.vehicle));
        VehiclesController fleet = open(VehiclesController.class, nextStarted(home, VehiclesController.class));
        RecyclerView groups = fleet.findViewById(R.id.vehicleRecycler);
        // Rows appear after the data loads, so each wait lays the list out again before looking
        // for the text.
        waitFor(() -> findText(laidOut(groups), "VAN 1") != null);
        tapRowOf(groups, "VAN 1");
        VehicleDetailsController van = open(VehicleDetailsController.class, nextStarted(fleet, VehicleDetailsController.class));
        RecyclerView templates = van.findViewById(R.id.templateRecycler);
        waitFor(() -> findText(laidOut(templates), "Daily check") != null);
        tapRowOf(templates, "Daily check");
        InspectionController inspection = open(InspectionController.class, nextStarted(van, InspectionController.class));
        RecyclerView sections = inspection.findViewById(R.id.rvQuestionSection);
        waitFor(() -> findText(laidOut(sections), "Brakes") != null);
        return inspection;
    }

    /** Opens a question's answer screen from its row. */
    private static InspectionDetailsController openQuestion(InspectionController inspection, String title) {
        tapRowOf(laidOut(inspection.findViewById(R.id.rvQuestionSection)), title);
        Intent intent = nextForResult(inspection, InspectionDetailsController.class.getName());
        // Kept for submit, where receiveResult finds the request code by this very intent.
        asked = intent;
        // Built by hand rather than through open(), so its context can be changed before setup()
        // runs onCreate.
        ActivityController<InspectionDetailsController> screen = Robolectric.buildActivity(InspectionDetailsController.class, intent);
        // On a device an activity's context has a display (it sizes the photo by it); Robolectric's
        // has none unless it is marked as an activity's (ContextImpl.CONTEXT_TYPE_ACTIVITY).
        ReflectionHelpers.setField(screen.get().getBaseContext(), "mContextType", 2);
        // setup() takes the screen through create, start and resume and returns it.
        return screen.setup().get();
    }

    /** Submits the answer and hands it back to the inspection, as the system returns a result. */
    private static void submit(InspectionController inspection, InspectionDetailsController question) {
        question.findViewById(R.id.btnSubmit).performClick();
        // Idling lets the click's work finish, so the result code and data are set before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The answer screen's result is passed to the inspection as if the system returned it; the
        // second idle lets the inspection handle it.
        shadowOf(inspection).receiveResult(asked, shadowOf(question).getResultCode(), shadowOf(question).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera app writes its picture where it was asked to, and returns. */
    private static void takePhoto(InspectionDetailsController question) throws Exception {
        // ORIENTATION_NORMAL leaves the picture as stored.
        takePhoto(question, ExifInterface.ORIENTATION_NORMAL);
    }

    /** As above, the camera holding the picture turned as EXIF's orientation says. */
    private static void takePhoto(InspectionDetailsController question, int orientation) throws Exception {
        question.findViewById(R.id.layoutAddPhoto).performClick();
        // Clicking the add-photo area must start an image capture for a result, and its intent is
        // needed to return the result.
        Intent camera = nextForResult(question, MediaStore.ACTION_IMAGE_CAPTURE);
        // The picture's path is built here, not read from the capture intent: the app's external
        // files directory, then FieldCheck/dc/.
        String path = question.getExternalFilesDir(null) + "/FieldCheck/dc/";
        // A solid-colour 40 by 30 bitmap is compressed to JPEG at quality 90; its width and height
        // are what the rotation test checks.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF336699);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File written = null;
        // The loop keeps the last entry listed under dc, and the file is q-lights/1.jpeg inside
        // it; the directory must exist with at least one entry, or written stays null.
        for (File inspectionDir : new File(path).listFiles()) {
            written = new File(inspectionDir, "q-lights/1.jpeg");
        }
        try (FileOutputStream out = new FileOutputStream(written)) {
            out.write(jpeg.toByteArray());
        }
        // The EXIF orientation is set on the file on disk, after the JPEG bytes are written.
        ExifInterface exif = new ExifInterface(written.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        // RESULT_OK comes with no data intent: the picture is already on disk where the app looks
        // for it.
        shadowOf(question).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anInspectionWithEachAnswerTypeACommentAndAPhotoIsUploaded() throws Exception {
        InspectionController inspection = startTheDailyCheck();

        // yes/no: the lights fail, which asks for a comment and a photo
        InspectionDetailsController lights = openQuestion(inspection, "Lights work");
        // layoutNo records the failing answer; the comment and photo are then given on the same
        // screen before submitting.
        lights.findViewById(R.id.layoutNo).performClick();
        type(lights, R.id.etComment, "Left headlight out");
        takePhoto(lights);
        submit(inspection, lights);

        // a number, typed with a decimal comma, below its threshold
        InspectionDetailsController tyre = openQuestion(inspection, "Tyre tread depth (mm)");
        // The comma is read as a decimal separator: the upload is checked below for 1.2.
        type(tyre, R.id.etValue, "1,2");
        submit(inspection, tyre);


        // a percentage in steps of five
        InspectionDetailsController fuel = openQuestion(inspection, "Fuel level");
        SeekBar level = fuel.findViewById(R.id.sbPercent);
        // Robolectric cannot drag the bar, so its listener is called directly in the order a touch
        // would: start, change, stop.
        shadowOf(level).getOnSeekBarChangeListener().onStartTrackingTouch(level);
        // Progress 12 in steps of five is 60 per cent, the value the upload is checked for.
        shadowOf(level).getOnSeekBarChangeListener().onProgressChanged(level, 12, true);
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        submit(inspection, fuel);

        // pass/fail/not applicable
        InspectionDetailsController brakes = openQuestion(inspection, "Brakes");
        brakes.findViewById(R.id.layoutPass).performClick();
        submit(inspection, brakes);

        // all answered: submitting shows the failed items first
        RecyclerView sections = laidOut(inspection.findViewById(R.id.rvQuestionSection));
        // The submit button lives in the row at adapter position 2; that holder only exists once
        // the list is laid out, which laidOut does above.
        sections.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A failing answer makes the submit start FailedItemsController for a result instead of
        // uploading at once.
        Intent failedIntent = nextForResult(inspection, FailedItemsController.class.getName());
        FailedItemsController failed = open(FailedItemsController.class, failedIntent);
        RecyclerView items = laidOut(failed.findViewById(R.id.rvFailedItems));
        // The failing lights bring this advice into the failed items list.
        assertTrue(findText(items, "Take the vehicle off the road") != null);
        failed.findViewById(R.id.btnFragmentOk).performClick();
        // Confirming and handing the result back lets the inspection go on to the upload.
        shadowOf(inspection).receiveResult(failedIntent, shadowOf(failed).getResultCode(), shadowOf(failed).getResultIntent());

        // The wait ends when the backend has recorded a photo; the inspection itself is read after
        // that.
        waitFor(() -> !backend.state.photos.isEmpty());
        // Only one inspection was sent, so the first recorded one is it.
        JSONObject uploaded = backend.state.inspections.values().iterator().next();
        assertEquals("veh-van-1", uploaded.optString("vehicle"));
        assertEquals("tpl-daily", uploaded.optString("template"));
        String sent = uploaded.toString();
        // Checks the comment, the tyre depth typed as 1,2 and sent as 1.2, and the fuel level 60.
        assertTrue(sent, sent.contains("Left headlight out") && sent.contains("1.2") && sent.contains("60"));
        // the photo taken for the lights, as a JPEG
        byte[] sentPhoto = backend.state.photos.values().iterator().next().get("q-lights");
        // A JPEG starts with the bytes 0xFF 0xD8, so this checks that the upload is a JPEG of real
        // size, more than 100 bytes.
        assertTrue(sentPhoto.length > 100 && (sentPhoto[0] & 0xFF) == 0xFF && (sentPhoto[1] & 0xFF) == 0xD8);
        // The inspection screen closes itself after the upload.
        waitFor(inspection::isFinishing);
    }
    @Test
    public void aSavedInspectionIsContinuedFromTheHistoryWithItsAnswersInTheirSections() {
        InspectionController inspection = startWithTheLightsWorking();
        // leaving with answers asks whether to keep them
        inspection.onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Choosing to keep the answers closes the inspection, which then appears in the history.
        assertTrue(inspection.isFinishing());

        VehiclesController fleet = open(VehiclesController.class);
        Toolbar bar = fleet.findViewById(R.id.vehiclesToolbar);
        shadowOf(Looper.getMainLooper()).idle();
        // The history entry is chosen by calling onOptionsItemSelected with the toolbar's menu
        // item; it returns true when the screen handles it.
        assertTrue(fleet.onOptionsItemSelected(bar.getMenu().findItem(R.id.action_history)));
        HistoryController history = open(HistoryController.class, nextStarted(fleet, HistoryController.class));
        RecyclerView pending = laidOut(history.findViewById(R.id.rv_history));
        tapRowOf(pending, "Daily check");
        // The history starts the inspection for a result, so the intent comes from that queue, not
        // from nextStarted.
        InspectionController again = open(InspectionController.class, nextForResult(history, InspectionController.class.getName()));

        RecyclerView sections = laidOut(again.findViewById(R.id.rvQuestionSection));
        // each section shows its own questions only, once
        assertEquals(1, countText(sections, "Lights work"));
        assertEquals(1, countText(sections, "Brakes"));
        // Tyre tread is in the first section's row and Fuel level in the second's.
        assertTrue(findText(sections.findViewHolderForAdapterPosition(0).itemView, "Tyre tread depth (mm)") != null);
        assertTrue(findText(sections.findViewHolderForAdapterPosition(1).itemView, "Fuel level") != null);
        // The screen's private answers map, keyed by question id, is read by reflection: only the
        // lights were answered before leaving.
        java.util.Map<String, CheckValue> answers = ReflectionHelpers.getField(again, "answers");
        assertEquals(Boolean.TRUE, answers.get("q-lights").getValue());
        // The quote marks and the backslash in the comment come back unchanged after saving and
        // loading.
        assertEquals("Both \"dipped\" and\\or main", answers.get("q-lights").getComment());
        assertEquals(1, answers.size());

        // submitted with the answers given since, it uploads those too
        answerTheRestAndSubmit(again);
        // The upload is done when the success toast appears.
        waitFor(() -> again.getString(R.string.inspection_upload_success).equals(ShadowToast.getTextOfLatestToast()));
        String sent = backend.state.inspections.values().iterator().next().toString();
        // The upload holds both the answer saved before leaving and the tyre depth 4.5 given after
        // reopening.
        assertTrue(sent, sent.contains("q-lights") && sent.contains("4.5"));
    }

    /** The daily check, its lights answered as working. */
    private static InspectionController startWithTheLightsWorking() {
        InspectionController inspection = startTheDailyCheck();
        InspectionDetailsController lights = openQuestion(inspection, "Lights work");
        lights.findViewById(R.id.layoutYes).performClick();
        // The comment holds quote marks and a backslash, which the saved-inspection test expects
        // back unchanged.
        type(lights, R.id.etComment, "Both \"dipped\" and\\or main");
        submit(inspection, lights);
        return inspection;
    }

    /** Answers the tyres, fuel and brakes with nothing failed, and submits. */
    private static void answerTheRestAndSubmit(InspectionController inspection) {
        // Answers that fail nothing: 4.5 mm of tread, fuel progress 16, brakes passed.
        InspectionDetailsController tyre = openQuestion(inspection, "Tyre tread depth (mm)");
        type(tyre, R.id.etValue, "4.5");
        submit(inspection, tyre);
        InspectionDetailsController fuel = openQuestion(inspection, "Fuel level");
        SeekBar level = fuel.findViewById(R.id.sbPercent);
        // Only the change and stop callbacks are sent here, without a start.
        shadowOf(level).getOnSeekBarChangeListener().onProgressChanged(level, 16, true);
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        submit(inspection, fuel);
        InspectionDetailsController brakes = openQuestion(inspection, "Brakes");
        brakes.findViewById(R.id.layoutPass).performClick();
        submit(inspection, brakes);
        // Submits from the row at position 2; with nothing failed, no failed-items screen comes
        // first.
        laidOut(inspection.findViewById(R.id.rvQuestionSection)).findViewHolderForAdapterPosition(2)
                .itemView.findViewById(R.id.btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anInspectionSubmittedOfflineWaitsInTheHistoryAndIsUploadedFromThere() {
        InspectionController inspection = startWithTheLightsWorking();
        // nothing failed, so it goes straight to the upload: offline, it is kept for later
        Smart24.setPushEnabled(false);
        answerTheRestAndSubmit(inspection);
        // The screen closes at once and tells the user it will upload later, and the backend has
        // no inspection yet.
        assertTrue(inspection.isFinishing());
        assertEquals(inspection.getString(R.string.will_upload_later), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.state.inspections.isEmpty());

        // Sending is switched back on before the history is opened, so its upload button can reach
        // the backend.
        Smart24.setPushEnabled(true);
        HistoryController history = open(HistoryController.class);
        RecyclerView rows = laidOut(history.findViewById(R.id.rv_history));
        View row = findText(rows, "Daily check");
        // Climbs from the title's TextView to the ancestor that holds the row's button; for a
        // pending inspection that button reads upload.
        while (row.findViewById(R.id.btnUpDel) == null) {
            row = (View) row.getParent();
        }
        TextView upload = row.findViewById(R.id.btnUpDel);
        assertEquals(history.getString(R.string.upload), upload.getText().toString());
        upload.performClick();

        // The history shows the success toast once the backend has the inspection.
        waitFor(() -> history.getString(R.string.inspection_upload_success).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject uploaded = backend.state.inspections.values().iterator().next();
        assertEquals("veh-van-1", uploaded.optString("vehicle"));
        assertTrue(uploaded.toString(), uploaded.toString().contains("4.5"));
    }

    @Test
    public void aPhotoTakenSidewaysIsShownUpright() throws Exception {
        InspectionController inspection = startTheDailyCheck();
        InspectionDetailsController lights = openQuestion(inspection, "Lights work");
        // stored 40 wide and 30 high, turned a quarter clockwise
        takePhoto(lights, ExifInterface.ORIENTATION_ROTATE_90);

        // The photo view's drawable is taken as a BitmapDrawable to read the size it shows.
        Bitmap shown = ((BitmapDrawable) ((ImageView) lights.findViewById(R.id.iv_photo)).getDrawable()).getBitmap();
        // Turned a quarter, the 40 by 30 picture is shown 30 wide and 40 high.
        assertEquals(30, shown.getWidth());
        assertEquals(40, shown.getHeight());
    }

    @Test
    public void aNumberErasedDownToItsDecimalPointIsAnInvalidValue() {
        InspectionController inspection = startTheDailyCheck();
        InspectionDetailsController tyre = openQuestion(inspection, "Tyre tread depth (mm)");
        type(tyre, R.id.etValue, ".5");
        // the 5 taken back with the delete key
        ((TextView) tyre.findViewById(R.id.etValue)).getEditableText().delete(1, 2);

        // Deleting index 1 to 2 of ".5" leaves only ".", which the field reports as invalid with a
        // toast and by disabling submit.
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
        assertTrue(!tyre.findViewById(R.id.btnSubmit).isEnabled());
    }

    private static int countText(View root, String text) {
        // Counts the root itself when it is a TextView with exactly this text, then every
        // descendant depth first; a RecyclerView's children are only its laid-out rows, so rows
        // off the screen are not counted.
        int count = root instanceof TextView && text.equals(((TextView) root).getText().toString()) ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                count += countText(((ViewGroup) root).getChildAt(i), text);
            }
        }
        return count;
    }
}
