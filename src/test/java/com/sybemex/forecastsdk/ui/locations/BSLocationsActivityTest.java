/*
 * Tests the saved-locations list. setUp gives the SDK the application context, creates the
 * GPSManager singleton and replaces the favorites with Norman and New York. It then builds
 * BSLocationsActivity and takes the list as the first child of the content view.
 * shadowOf(list).populateItems lays the adapter's rows out as real children, so getChildAt and the
 * counts work. Row 0 is the device-location header, so saved locations start at row 1.
 * BSFavLocManager is a singleton, and clearing it in setUp is what keeps the counts stable between
 * tests.
 */
package com.sybemex.forecastsdk.ui.locations;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.ui.locations.addLocation.BSAddLocationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The saved locations list (BSLocationsActivity over BSLocationsAdapter). */
@RunWith(RobolectricTestRunner.class)
public class BSLocationsActivityTest {
    private BSLocationsActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        // The context is set before any manager is used.
        ApplicationContextManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Called only to create the singleton; the result is discarded.
        GPSManager.getInstance();
        BSFavLocManager.getInstance().clearLocations();
        BSFavLocManager.getInstance().addLocation(new BSFavoriteLocationModel(35.22, -97.44, "a1-b-c-d-e", "Norman"));
        BSFavLocManager.getInstance().addLocation(new BSFavoriteLocationModel(40.71, -74.01, "a2-b-c-d-e", "New York"));
        activity = Robolectric.buildActivity(BSLocationsActivity.class).setup().get();
        // The cast relies on the activity's content view having the ListView as its first child.
        list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Without this the list has no child views and getChildCount is 0.
        shadowOf(list).populateItems();
    }

    private String nickname(int row) {
        // row is a child index, so row 0 is the header and not a saved location.
        return ((TextView) list.getChildAt(row).findViewById(R.id.location_nickname_text_view)).getText().toString();
    }

    @Test
    public void listShowsTheSavedLocationsAndDeletingOneRemovesIt() {
        // row 0 is the device location header
        assertEquals(3, list.getChildCount());
        assertEquals("Norman", nickname(1));
        assertEquals("New York", nickname(2));

        // Row 1 is Norman, the first saved location.
        list.getChildAt(1).findViewById(R.id.deleteButtonLayout).performClick();
        // The rows are laid out again so the children reflect the adapter after the delete.
        shadowOf(list).populateItems();

        assertEquals(2, list.getChildCount());
        assertEquals("New York", nickname(1));
        // Two saved, one deleted, one left.
        assertEquals(1, BSFavLocManager.getInstance().countLocations());
    }

    @Test
    public void deletingALocationThatIsNotSavedAnswersWithAFailure() {
        // Records which callback ran: null on success, the error on failure.
        CompletableFuture<Throwable> answer = new CompletableFuture<>();
        // This uuid is not among the two saved locations.
        BSFavLocManager.getInstance().deleteLocation("a9-b-c-d-e", true, new CompletionHandler() {
            @Override public void onSuccess() { answer.complete(null); }
            @Override public void onFailure(Throwable error) { answer.complete(error); }
        });

        // The future is already done right after the call, so the callback ran before
        // deleteLocation returned.
        assertTrue("no answer from deleteLocation", answer.isDone());
        assertNotNull(answer.getNow(null));
        // Both saved locations remain after the failed delete.
        assertEquals(2, BSFavLocManager.getInstance().countLocations());
    }

    @Test
    public void tappingALocationSelectsItAndAnswersOk() {
        // Position 2 is New York, because position 0 is the header.
        shadowOf(list).performItemClick(2);

        // The tap is recorded as the selection in BSActiveLocationManager.
        assertEquals("a2-b-c-d-e", BSActiveLocationManager.getInstance().getSelectedLocation().getUuid());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void editingALocationRenamesIt() {
        list.getChildAt(1).findViewById(R.id.editButtonLayout).performClick();
        // The edit button starts BSAddLocationActivity for a result, and the intent it started is
        // built into the editor, so the editor works on Norman (a1-b-c-d-e).
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        BSAddLocationActivity editor = Robolectric.buildActivity(BSAddLocationActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.location_name_field)).setText("Home");
        editor.findViewById(R.id.save_location_button).performClick();

        assertEquals("Home", BSFavLocManager.getInstance().getLocationForId("a1-b-c-d-e").getNickName());
        // Renaming updates the entry in place: the count stays at 2.
        assertEquals(2, BSFavLocManager.getInstance().countLocations());
    }
}
