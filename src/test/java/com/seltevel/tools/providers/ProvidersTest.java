package com.seltevel.tools.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
  private static final Uri TOOLS = Uri.parse("content://com.seltevel.toolsprovider/tools");
  private static final Uri REFERRERS = Uri.parse("content://com.seltevel.tutoprovider/referrers");

  private final Context context = RuntimeEnvironment.getApplication();
  private final ContentResolver resolver = context.getContentResolver();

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
    assertEquals(null, single(resolver.query(TOOLS, null, null, null, null)));

    String[] game = {"com.example.game"};
    assertEquals("utm_source=seltevel",
        single(resolver.query(REFERRERS, new String[] {"referrer"}, "bundle_id=?", game, null)));
    assertEquals(1, resolver.delete(REFERRERS, "bundle_id=?", game));
    assertEquals(null, single(resolver.query(REFERRERS, null, null, null, null)));

    assertThrows(IllegalArgumentException.class, () -> resolver.getType(REFERRERS));
  }

  @Test
  public void toolsDataManagerSetsReadsAndRemovesAPref() {
    ToolsDataManager.setPrefValue(context, "volume", "3");
    assertEquals("3", ToolsDataManager.getPrefValue(context, "volume"));
    ToolsDataManager.setPrefValue(context, "volume", "5");
    assertEquals("5", ToolsDataManager.getPrefValue(context, "volume"));
    assertEquals(1, resolver.query(TOOLS, null, null, null, null).getCount());

    ToolsDataManager.removePref(context, "volume");
    assertEquals("", ToolsDataManager.getPrefValue(context, "volume"));
  }
}
