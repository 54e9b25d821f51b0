/*
 * Runs the two content providers of one Robolectric app through the app's ContentResolver: one
 * keeps key/value prefs under the tools URI, the other keeps install referrer rows under the
 * referrers URI. The first test calls insert, query, update and delete on both directly. The
 * second goes through ToolsDataManager and checks the change notifications it causes and that each
 * cursor the provider returned ends up closed.
 */
package com.seltevel.tools.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
  /**
   * The two URIs have different authorities, so the resolver sends them to separate providers.
   */
  private static final Uri TOOLS = Uri.parse("content://com.seltevel.toolsprovider/tools");
  private static final Uri REFERRERS = Uri.parse("content://com.seltevel.tutoprovider/referrers");

  private final Context context = RuntimeEnvironment.getApplication();
  private final ContentResolver resolver = context.getContentResolver();

  /**
   * Returns column 0 of the first row, or null for an empty cursor, and closes the cursor in both
   * cases; try on an existing variable needs Java 9 or later.
   */
  private static String single(Cursor c) {
    try (c) {
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  @Test
  public void bothProvidersKeepTheirRowsInOneApp() {
    ContentValues pref = new ContentValues();
    pref.put("pref_key", "volume");
    pref.put("pref_value", "3");
    assertNotNull(resolver.insert(TOOLS, pref));

    ContentValues click = new ContentValues();
    click.put("bundle_id", "com.example.game");
    click.put("production_app_id", 42);
    click.put("referrer", "utm_source=seltevel");
    click.put("timestamp", 1700000000L);
    assertNotNull(resolver.insert(REFERRERS, click));

    String[] volume = {"volume"};
    assertEquals("3", single(resolver.query(TOOLS, new String[] {"pref_value"}, "pref_key=?", volume, null)));
    pref.put("pref_value", "5");
    assertEquals(1, resolver.update(TOOLS, pref, "pref_key=?", volume));
    assertEquals("5", single(resolver.query(TOOLS, new String[] {"pref_value"}, "pref_key=?", volume, null)));
    assertEquals(1, resolver.delete(TOOLS, "pref_key=?", volume));
    // The all-rows query gives null because the table is empty after the delete.
    assertEquals(null, single(resolver.query(TOOLS, null, null, null, null)));

    String[] game = {"com.example.game"};
    assertEquals("utm_source=seltevel",
        single(resolver.query(REFERRERS, new String[] {"referrer"}, "bundle_id=?", game, null)));
    assertEquals(1, resolver.delete(REFERRERS, "bundle_id=?", game));
    assertEquals(null, single(resolver.query(REFERRERS, null, null, null, null)));

    // The test expects getType on the referrers URI to throw, not to return a MIME type.
    assertThrows(IllegalArgumentException.class, () -> resolver.getType(REFERRERS));
  }

  /** Keeps each cursor that it hands out */
  public static class RecordingToolsProvider extends ToolsProvider {
    final List<Cursor> cursors = new ArrayList<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      Cursor c = super.query(uri, projection, selection, args, order);
      cursors.add(c);
      return c;
    }
  }

  @Test
  public void toolsDataManagerSetsReadsAndRemovesAPref() {
    // Sets up the recording subclass for the tools authority, so the tools queries in this test
    // reach this instance and land in its cursors list.
    RecordingToolsProvider provider = Robolectric.setupContentProvider(RecordingToolsProvider.class, "com.seltevel.toolsprovider");
    List<Uri> changes = new ArrayList<>();
    // Descendants is true, so both the table URI and item URIs under it are caught; with a null
    // handler, onChange runs while the notify call is still in progress, so changes is filled
    // before the assertion.
    resolver.registerContentObserver(TOOLS, true, new ContentObserver(null) {
      @Override
      public void onChange(boolean self, Uri uri) {
        changes.add(uri);
      }
    });
    ToolsDataManager.setPrefValue(context, "volume", "3");
    assertEquals("3", ToolsDataManager.getPrefValue(context, "volume"));
    ToolsDataManager.setPrefValue(context, "volume", "5");
    // Expects the first set to insert row 1 and notify its item URI, and the second to update and
    // notify the table URI.
    assertEquals(List.of(Uri.parse(TOOLS + "/1"), TOOLS), changes);
    assertEquals("5", ToolsDataManager.getPrefValue(context, "volume"));
    try (Cursor all = resolver.query(TOOLS, null, null, null, null)) {
      // One row shows that the second set updated the pref and did not add a second row.
      assertEquals(1, all.getCount());
    }

    ToolsDataManager.removePref(context, "volume");
    // A missing key is expected to read as an empty string, not null.
    assertEquals("", ToolsDataManager.getPrefValue(context, "volume"));
    // Seven is the number of queries that reached the provider in this test, the direct all-rows
    // query included.
    assertEquals(7, provider.cursors.size());
    for (Cursor c : provider.cursors) assertTrue(c.isClosed());
  }
}
