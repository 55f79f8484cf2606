/*
 * Shows the key/value pairs of each ExtendedUpdateResponse from a BLUETOOTH_SERVICE_UPDATE
 * broadcast as lines in a list. onCreate binds an ArrayAdapter over summaryList and registers the
 * receiver. The receiver takes the Packet from the PAYLOAD_EXTRA extra and passes it to
 * payloadUpdated. onDestroy unregisters the receiver.
 */
package com.fennotor.android.display;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fennotor.bluetooth.protocol.ExtendedUpdateResponse;
import com.fennotor.bluetooth.protocol.Packet;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class RawActivity extends Activity {

  private ListView summaryListView = null;
  private ArrayList<String> summaryList = new ArrayList<>();
  private ArrayAdapter<String> summaryAdapter = null;
  /**
   * Registered without a handler, so onReceive runs on the main thread and payloadUpdated can
   * change the adapter directly.
   */
  private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      Packet payload = (Packet) intent.getSerializableExtra("PAYLOAD_EXTRA");
      payloadUpdated(payload);
    }
  };

  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.raw);

    summaryListView = (ListView) findViewById(R.id.summaryListView);
    summaryAdapter =
        new ArrayAdapter<>(this, R.layout.summary_list_item,
            R.id.summary_list_textView, summaryList);

    summaryListView.setAdapter(summaryAdapter);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("BLUETOOTH_SERVICE_UPDATE");
    registerReceiver(broadcastReceiver, intentFilter);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(broadcastReceiver);
  }

  public void payloadUpdated(Packet payload) {

    // Null and other Packet types are ignored, which leaves the previous lines on screen.
    if (payload instanceof ExtendedUpdateResponse) {

      ExtendedUpdateResponse updatePayload = (ExtendedUpdateResponse) payload;

      // The list is rebuilt from scratch on each update, in the map's key iteration order; a key
      // speed with value 12 shows as "speed: 12".
      summaryAdapter.clear();
      Map<String, Object> valueMap = updatePayload.getValueMap();
      Set<String> keySet = valueMap.keySet();

      for (String key : keySet) {
        Object value = valueMap.get(key);

        String outputString = key + ": " + value;
        summaryAdapter.add(outputString);
      }
    }
  }
}
