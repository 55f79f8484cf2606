package com.fennotor.android.display.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fennotor.android.display.DateUtils;
import com.fennotor.android.utils.Logger;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The PeriodAdapter is a derivation of the Android BaseAdapter class that implements the
 * SwipeAdapter interface to provide data for period-based views that can be swiped
 * in the horizontal direction - like charts that exist on a timeline.
 */
public abstract class PeriodAdapter extends BaseAdapter implements SwipeAdapter {
  private final Logger logger = Logger.getInstance(PeriodAdapter.class);

  private LayoutInflater mLayoutInflater;
  private int resourceId;
  private SortedMap<String, View> viewBuffer;
  private int firstValidIndex = 0;
  private int lastValidIndex = 0;

  /**
   * Constructs a PeriodAdapter for use with graph views such as a bar chart.
   * @param context The context associated with the activity or service that is containing
   *                the PeriodAdapter.
   * @param resourceId The XML resource id of the template for each view used in scrolling
   *                   through the SwipeView.
   * @param firstValidDate The first date that is valid for displaying graphics. All dates
   *                       received by this PeriodAdapter before the firstValidDate will be
   *                       considered invalid.
   * @param lastValidDate The last date that is valid for displaying graphics. All dates received
   *                      by this PeriodAdapter after the lastValidDate will be considered invalid.
   */
  public PeriodAdapter(Context context, int resourceId, String firstValidDate,
                       String lastValidDate) {
    this.resourceId = resourceId;
    mLayoutInflater = (LayoutInflater) context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
    viewBuffer = new TreeMap<String, View>();
    firstValidIndex = DateUtils.getDateOffset(firstValidDate);
    lastValidIndex = DateUtils.getDateOffset(lastValidDate);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    logger.d("Getting view for position: " + position);
    // The adapter position is treated as a day offset and turned back into a date string, so it
    // matches the keys that fillBuffer uses.
    String date = DateUtils.getCanonical(position);
    View view = getViewFromBuffer(date);
    if (view == null) view = createView(date);
    return view;
  }

  /**
   * Makes sure views exist for the seed day and its two neighbours, then drops the others.
   */
  public void fillBuffer(String seedDate) {
    logger.d("Filling buffer from date " + seedDate);
    View view = getViewFromBuffer(seedDate);
    if (view == null) view = createView(seedDate);
    String nextDate = DateUtils.getCanonical(seedDate, -1);
    view = getViewFromBuffer(nextDate);
    if (view == null) view = createView(nextDate);
    nextDate = DateUtils.getCanonical(seedDate, 1);
    view = getViewFromBuffer(nextDate);
    if (view == null) view = createView(nextDate);
    pruneViewBuffer(seedDate);
  }

  private View createView(String date) {
    View view =  mLayoutInflater.inflate(resourceId, null, false);
    addViewToBuffer(date, view);
    // Added to the buffer before init, so a lookup during initView already finds the view.
    initView(view, date);
    return view;
  }

  private synchronized void addViewToBuffer(String date, View view) {
    viewBuffer.put(date, view);
  }

  public synchronized View getViewFromBuffer(String date) {
    return viewBuffer.get(date);
  }

  private synchronized void pruneViewBuffer(String seedDate) {
    String fromDate = DateUtils.getCanonical(seedDate, -2);
    String toDate = DateUtils.getCanonical(seedDate, 2);
    // subMap keeps keys from two days before up to, but not including, two days after, so keys
    // must sort in date order.
    Map<String, View> subMap = viewBuffer.subMap(fromDate, toDate);
    // A copy is made only when something falls outside the window, so the buffer holds at most the
    // days near the seed.
    if (subMap.size() < viewBuffer.size())
      viewBuffer = new TreeMap<String, View>(subMap);
  }

  protected abstract void initView(View view, String date);

  //
  // BaseAdapter methods
  //

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public int getCount() {
    // Both ends are inclusive, so offsets 10 through 12 give a count of 3.
    return lastValidIndex - firstValidIndex + 1;
  }

  //
  // SwipeAdapter methods
  //

  @Override
  public boolean hasNext(int position) {
    return position < lastValidIndex;
  }

  @Override
  public boolean hasPrevious(int position) {
    return position > firstValidIndex;
  }

  @Override
  public boolean isValidPosition(int position) {
    return position <= lastValidIndex && position >= firstValidIndex;
  }
}
